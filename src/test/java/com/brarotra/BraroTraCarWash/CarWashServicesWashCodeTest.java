/*
 * Tests the wash code screen that comes after a purchase: each test signs in, opens the screen
 * with the parameters a payment screen would pass, and answers its backend calls with canned JSON.
 * An order reference id makes the screen fetch the code with getcarwashcodepurchase, while a
 * transaction id makes it use the preauthorize call and then poll the transaction status until it
 * is complete. The tests check the text that is shown, the request parameters and headers, the
 * code stored in preferences, and how the Finished button sends the user back to the services
 * screen.
 */
package com.brarotra.BraroTraCarWash;

import static com.brarotra.BraroTraCarWash.CarWashServicesTest.PREFIX;
import static com.brarotra.BraroTraCarWash.CarWashServicesTest.latestMessage;
import static com.brarotra.BraroTraCarWash.CarWashServicesTest.latestTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.fragments.CarWashServicesFragment;
import com.brarotra.BraroTraCarWash.utilities.AppManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

import backend.BackendServer;

public class CarWashServicesWashCodeTest extends AppTestCase {

    TabsActivity tabs;

    @Before
    public void signIn() throws Exception {
        tabs = CarWashServicesTest.signInAndOpenTabs();
        // Turning on displayWashBarcode makes the screen request a barcode image, which the first
        // test checks through the "barcode" request.
        AppManager.getInstance().appContent.getJSONObject("styles").put("displayWashBarcode", "Y");
    }

    /** The parameters that a payment screen passes with a paid order. */
    static HashMap<String, String> paidOrder() {
        // Holds an order reference id and no transaction id, so the screen uses the purchase call
        // and never polls.
        HashMap<String, String> params = new HashMap<>();
        params.put(PREFIX + "KEY_SELECTED_SERVICE_ID", "S-1");
        params.put(PREFIX + "KEY_SELECTED_PROGRAM_ID", "P-1");
        params.put(PREFIX + "KEY_SELECTED_PROGRAM_NAME", "Deluxe Wash");
        params.put(PREFIX + "KEY_ORDER_REFERENCE_ID", "O-9");
        params.put(PREFIX + "KEY_TIME_CHARGE", "N");
        return params;
    }

    View show(HashMap<String, String> params) {
        return CarWashServicesTest.show(tabs, "CarWashServicesWashCode", params).getView();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void orderIdGetsCodeAndShowsAndStoresIt() {
        BackendServer.answer("getcarwashcodepurchase", "{\"error\": false, \"washCode\": \"12345\", \"freeVacuumCode\": \"678\", \"barcodeValue\": \"B-12345\"}");

        View view = show(paidOrder());
        // The code arrives asynchronously, so the test waits for it to appear on screen before
        // checking the request.
        waitFor(() -> text(view, R.id.text_car_wash_services_wash_code).equals("12345"));

        BackendServer.Request request = BackendServer.last("getcarwashcodepurchase");
        assertEquals("O-9", request.param("orderid"));
        assertEquals("P-1", request.param("programid"));
        // T-1 is the access token stored by signInAndOpenTabs and is sent as a header.
        assertEquals("T-1", request.header("X-Beacon-Mobile-Access-Token"));
        assertEquals("Free Vacuum 678", text(view, R.id.text_car_wash_services_free_vacuum_code));
        assertEquals("Deluxe Wash", text(view, R.id.text_car_wash_services_program_name));
        waitFor(() -> BackendServer.last("barcode") != null);
        assertEquals("B-12345", BackendServer.last("barcode").param("text"));
        // The code, the vacuum code, the barcode and a timestamp are stored, so that reopening the
        // services screen goes straight back to this code.
        assertEquals("12345", preferences().getString(PREFIX + "KEY_WASH_CODE_PURCHASE", ""));
        assertEquals("678", preferences().getString(PREFIX + "KEY_WASH_CODE_PURCHASE_FREE_VACUUM", ""));
        assertEquals("B-12345", preferences().getString(PREFIX + "KEY_WASH_BARCODE_PURCHASE", ""));
        assertTrue(preferences().getLong(PREFIX + "KEY_WASH_CODE_PURCHASE_TIMESTAMP", 0) > 0);
    }

    @Test
    public void finishedYesWithLightShowActivatesItClearsCodeAndReturnsToServices() {
        BackendServer.answer("getcarwashcodepurchase", "{\"error\": false, \"washCode\": \"12345\", \"freeVacuumCode\": \"\", \"barcodeValue\": \"B-12345\"}");
        BackendServer.answer("activatelightshow", "{}");
        HashMap<String, String> params = paidOrder();
        // A light show id changes the Finished button's label and adds a confirmation before the
        // screen is left.
        params.put(PREFIX + "KEY_LIGHT_SHOW_ID", "LS-3");

        View view = show(params);
        // The button is tapped only after the code is stored, so the test can see that tapping
        // clears it.
        waitFor(() -> !preferences().getString(PREFIX + "KEY_WASH_CODE_PURCHASE", "").isEmpty());
        Button finished = view.findViewById(R.id.button_car_wash_services_finished);
        assertEquals("Start Light Show", finished.getText().toString());
        finished.performClick();
        assertEquals("Start Your Light Show?", latestTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> tabs.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof CarWashServicesFragment);

        // The default "x" makes the assertion pass only if the key holds an empty string; a
        // removed key would fail it.
        assertEquals("", preferences().getString(PREFIX + "KEY_WASH_CODE_PURCHASE", "x"));
        assertEquals("", preferences().getString(PREFIX + "KEY_WASH_BARCODE_PURCHASE", "x"));
        waitFor(() -> BackendServer.last("activatelightshow") != null);
        BackendServer.Request activation = BackendServer.last("activatelightshow");
        assertEquals("POST", activation.method);
        assertEquals("LS-3", activation.param("lightshowid"));
        assertEquals("O-9", activation.param("orderid"));
        assertEquals("sam@mail.example", activation.param("email"));
    }

    @Test
    public void transactionIdPollsStatusUntilCompleteThenEnablesFinished() {
        BackendServer.answer("getcarwashcodepurchasepreauthorize", "{\"error\": false, \"washCode\": \"555\", \"barcodeValue\": \"B-555\"}");
        // The answers are served in order, first "N" and then "Y", so exactly two polls are needed
        // to finish.
        BackendServer.answer("gettransactionstatus", "{\"transactionComplete\": \"N\"}",
                "{\"transactionComplete\": \"Y\", \"totalAmount\": \"10.00\", \"chargeAmount\": \"10.00\", \"accountBalance\": \"0.00\", \"accountBalanceUpdated\": \"0.00\", \"couponAmount\": \"0.00\"}");
        BackendServer.answer("getappcontent", CarWashServicesTest.content(""));
        HashMap<String, String> params = paidOrder();
        // Replacing the order id with a transaction id moves the screen to the preauthorize and
        // polling path.
        params.remove(PREFIX + "KEY_ORDER_REFERENCE_ID");
        params.put(PREFIX + "KEY_TRANSACTION_ID", "TX-5");

        View view = show(params);
        Button finished = view.findViewById(R.id.button_car_wash_services_finished);
        assertEquals("Start Cleaning", finished.getText().toString());
        // Finished is disabled until the transaction reports complete.
        assertFalse(finished.isEnabled());
        waitFor(() -> text(view, R.id.text_car_wash_services_wash_code).equals("555"));
        assertEquals("TX-5", BackendServer.last("getcarwashcodepurchasepreauthorize").param("transactionid"));
        waitFor(finished::isEnabled);

        assertEquals("Transaction Complete!", latestTitle());
        // The amount in the message is totalAmount, "10.00", with a "$" in front.
        assertEquals("Thank you for your purchase! Total amount charged is $10.00.", latestMessage());
        assertEquals("Finished", finished.getText().toString());
        // Polling stops at the first "Y", so there are two polls and not more.
        assertEquals(2, BackendServer.requests("gettransactionstatus").size());
        assertEquals("TX-5", BackendServer.last("gettransactionstatus").param("id"));
    }

    @Test
    public void errorAnswerShowsServersMessage() {
        BackendServer.answer("getcarwashcodepurchase", "{\"error\": true, \"errorMessage\": \"This order was already redeemed.\"}");

        show(paidOrder());
        // The error answer arrives in the background, so the test waits until a dialog exists
        // before reading it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals("Oops!", latestTitle());
        assertEquals("This order was already redeemed.", latestMessage());
        // Nothing is stored when the server reports an error.
        assertEquals("", preferences().getString(PREFIX + "KEY_WASH_CODE_PURCHASE", ""));
    }
}
