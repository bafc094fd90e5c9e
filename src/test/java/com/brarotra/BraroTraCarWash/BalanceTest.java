/*
 * Drives the BalanceMoneris and BalanceRealex screens through the shared account-screen base. Each
 * test signs in and sets what getappcontent and monerisgetcustomer answer. It then shows a screen
 * with one content object, while a second, refreshed object arrives through getappcontent. The
 * helpers read the card balance, the text lines inside each reload button and the payment amount
 * that a tap selects. The tests then follow the chosen reload into the next screen's id and
 * parameters, and check that the download-credit alert stays the same dialog across the refresh.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;

import backend.BackendServer;

public class BalanceTest extends AccountScreenTestCase {

    /**
     * Container of the reload buttons on the screen last shown, set by showBalance, so reloadText
     * and chooseReload need a showBalance call first.
     */
    private ViewGroup reloadButtons;

    private void showBalance(String id, JSONObject content, JSONObject refreshed) {
        signIn();
        // The answers are set before show because the screen may ask for them as it opens. The
        // refreshed content is what getappcontent returns, so a test can tell first from refreshed
        // content by its balance.
        BackendServer.answer("getappcontent", refreshed.toString());
        BackendServer.answer("monerisgetcustomer", "{\"customerId\": \"C-1\"}");
        show(content, id, null);
        reloadButtons = tabs.findViewById(R.id.reload_buttons_container);
    }

    /** Shows the screen with a $2.00 download credit in the content, and a $30.00 balance in the content refreshed. */
    private void showBalanceWithDownloadCredit(String id) throws Exception {
        JSONObject content = content();
        content.getJSONObject("balance").put("downloadCredit", "2.00");
        // Parsing a string builds a separate object, so the 30.00 balance below leaves the first
        // content at its own balance, while both keep the 2.00 credit.
        JSONObject refreshed = new JSONObject(content.toString());
        refreshed.getJSONObject("balance").put("balanceAmount", "30.00");
        showBalance(id, content, refreshed);
    }

    private String reloadText(int button, int line) {
        // Each reload button is a ViewGroup whose children are text lines: child 0 holds the
        // amount and child 1 the bonus, for example $25 and + $5 FREE.
        return ((TextView) ((ViewGroup) reloadButtons.getChildAt(button)).getChildAt(line)).getText().toString();
    }

    /** Taps the reload button at that place and returns the amount to pay that the screen then shows. */
    private String chooseReload(int button, int paymentAmountId) {
        reloadButtons.getChildAt(button).performClick();
        return text(paymentAmountId);
    }

    private String text(int id) {
        return ((TextView) tabs.findViewById(id)).getText().toString();
    }

    @Test
    public void monerisShowsCardAndReloadAmountsAndHandsTheChosenOneToPayment() {
        showBalance("BalanceMoneris", content(), content());

        assertEquals("Wash Card", text(R.id.text_virtual_card_name));
        assertEquals("$12.50", text(R.id.text_virtual_card_balance));
        // The content gives two reload amounts, and the payment button stays disabled until one is
        // chosen.
        assertEquals(2, reloadButtons.getChildCount());
        assertEquals("$10", reloadText(0, 0));
        assertEquals("$25", reloadText(1, 0));
        assertEquals("+ $5 FREE", reloadText(1, 1));
        assertFalse(tabs.findViewById(R.id.button_balance_moneris_select_payment_method).isEnabled());

        // Choosing the second button joins its amount and bonus into one payment text. The
        // handed-on parameters carry the amount with cents, 25.00, and the bonus as a plain 5.
        assertEquals("$25 (+ $5 FREE)", chooseReload(1, R.id.text_balance_moneris_payment_amount));
        tabs.findViewById(R.id.button_balance_moneris_select_payment_method).performClick();

        assertEquals("BalanceMonerisPayment", tabs.lastId());
        HashMap params = tabs.lastParams();
        assertEquals("25.00", params.get("com.brarotra.BraroTraCarWash.KEY_BALANCE_RELOAD_AMOUNT"));
        assertEquals("5", params.get("com.brarotra.BraroTraCarWash.KEY_BALANCE_RELOAD_BONUS_AMOUNT"));
        // The customer lookup answers asynchronously, so the test waits for the request before
        // reading the email it carried.
        waitFor(() -> BackendServer.last("monerisgetcustomer") != null);
        assertEquals("ann@example.com", BackendServer.last("monerisgetcustomer").param("email"));
    }

    @Test
    public void monerisDownloadCreditAlertShowsOnce() throws Exception {
        showBalanceWithDownloadCredit("BalanceMoneris");

        AlertDialog alert = latestAlert();
        assertEquals("Congratulations, Ann!", title(alert));
        assertEquals("You just earned a FREE $2.00 credit on your Wash Card for signing up and being a valued customer!", message(alert));
        waitFor(() -> text(R.id.text_virtual_card_balance).equals("$30.00"));
        // Once the refreshed balance shows, the latest alert is still the same dialog, so the
        // refresh raised no second alert.
        assertSame(alert, latestAlert());
        assertTrue(preferences().getBoolean("com.brarotra.BraroTraCarWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false));
    }

    /** The Moneris screen opens, with no credit alert, when the content gives no download credit. */
    @Test
    public void monerisOpensWhenTheContentHasNoDownloadCredit() throws Exception {
        JSONObject content = content();
        content.getJSONObject("balance").remove("downloadCredit");
        showBalance("BalanceMoneris", content, content);

        assertEquals("$12.50", text(R.id.text_virtual_card_balance));
        assertNull(latestAlert());
    }

    @Test
    public void realexShowsBonusReloadAmountsAndHandsTheChosenOneToItsPaymentPage() throws Exception {
        showBalanceWithDownloadCredit("BalanceRealex");

        AlertDialog alert = latestAlert();
        assertEquals("Congratulations, Ann!", title(alert));
        waitFor(() -> text(R.id.text_virtual_card_balance).equals("$30.00"));
        assertSame(alert, latestAlert());
        // This screen gets the same reload data as BalanceMoneris but labels the bonus BONUS
        // rather than FREE.
        assertEquals("+ $5 BONUS", reloadText(1, 1));
        assertFalse(tabs.findViewById(R.id.button_balance_realex_pay).isEnabled());

        assertEquals("$25 (+ $5 BONUS)", chooseReload(1, R.id.text_balance_realex_payment_amount));
        tabs.findViewById(R.id.button_balance_realex_pay).performClick();

        assertEquals("BalanceRealexHostedPaymentPage", tabs.lastId());
        assertEquals("25.00", tabs.lastParams().get("com.brarotra.BraroTraCarWash.KEY_BALANCE_RELOAD_AMOUNT"));
        assertEquals("5", tabs.lastParams().get("com.brarotra.BraroTraCarWash.KEY_BALANCE_RELOAD_BONUS_AMOUNT"));
    }

    /** Both balance screens show the card when the content has no background image. */
    @Test
    public void balanceScreensShowTheCardWithoutABackgroundImage() throws Exception {
        JSONObject content = content();
        content.getJSONObject("styles").remove("viewBackgroundImageUrl");
        // showBalance runs again for each id, and the id is the assertion message, so a failure
        // names the screen.
        for (String id : new String[] {"BalanceMoneris", "BalanceRealex"}) {
            showBalance(id, content, content);
            assertEquals(id, "$12.50", text(R.id.text_virtual_card_balance));
        }
    }
}
