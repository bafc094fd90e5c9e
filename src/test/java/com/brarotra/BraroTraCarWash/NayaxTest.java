/*
 * Checks the activate flow on the CarWashMemberClubNayax screen. activate() sets content and
 * preferences, opens TabsActivity with program, plan and machine parameters, taps ACTIVATE and
 * returns the status dialog that opens. The screen posts notifymember with the machine id, email
 * and location id, then polls gettransactionstatus with the returned transaction id and shows each
 * step's message. The tests count queued status requests past the first poll interval to show when
 * polling has stopped. The failure tests give error answers or non-JSON HTML and check that Close
 * appears and gives back the ACTIVATE button.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

import backend.BackendServer;

public class NayaxTest extends AppTestCase {

    /**
     * Set by activate and used afterwards to find the ACTIVATE button behind the dialog.
     */
    private TabsActivity tabs;

    private Dialog activate() throws Exception {
        AppManager.getInstance().appContent = new JSONObject("{\"app\":{\"languageCode\":\"en\"},\"styles\":{},\"carwashmembership\":{\"carWashLogoImageUrl\":\"https://www.app-backend.example/logo.png\"}}");
        AppManager.getInstance().menuItems = new JSONArray();
        // The email and location id stored here are the values notifymember is expected to carry.
        preferences().edit().putString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "ann@mail.example")
                .putString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "L1").commit();
        tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        HashMap<String, String> params = new HashMap<>();
        params.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID", "P1");
        params.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME", "Vacuum");
        params.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID", "PL1");
        params.put("com.brarotra.BraroTraCarWash.KEY_NAYAX_MACHINE_ID", "NX9");
        tabs.displayFragment("CarWashMemberClubNayax", "", false, params);
        // The button exists only once the fragment view is attached, so the test waits for it
        // before tapping.
        waitFor(() -> tabs.findViewById(R.id.button_activate_nayax_machine) != null);
        tabs.findViewById(R.id.button_activate_nayax_machine).performClick();
        // The latest dialog after the tap is the transaction status dialog.
        return ShadowDialog.getLatestDialog();
    }

    private static String status(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.nayax_transaction_status_description)).getText().toString();
    }

    @Test
    public void activatePostsNotifyThenPollsUntilSale() throws Exception {
        BackendServer.answer("notifymember", "{\"error\":false,\"transactionId\":\"T7\"}");
        // The answers are handed out in order. The first poll sees AUTHORIZATION_RECEIVED with its
        // message, and the next sees SALE_RECEIVED, which ends the transaction.
        BackendServer.answer("gettransactionstatus",
                "{\"currentStep\":\"AUTHORIZATION_RECEIVED\",\"responseMessage\":\"Select your item\"}",
                "{\"currentStep\":\"SALE_RECEIVED\"}");
        BackendServer.answer("getappcontent", "{\"app\":{\"languageCode\":\"en\"},\"styles\":{},\"carwashmembership\":{\"carWashLogoImageUrl\":\"https://www.app-backend.example/logo.png\"}}");

        Dialog dialog = activate();

        waitFor(() -> BackendServer.last("notifymember") != null);
        BackendServer.Request notify = BackendServer.last("notifymember");
        assertEquals("NX9", notify.param("nayaxid"));
        assertEquals("ann@mail.example", notify.param("email"));
        assertEquals("L1", notify.param("locationid"));
        waitFor(() -> status(dialog).equals("Select your item"));
        assertEquals("T7", BackendServer.last("gettransactionstatus").param("id"));
        waitFor(() -> status(dialog).startsWith("Thank you for stopping by"));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.button_nayax_transaction_status_close).getVisibility());
        waitFor(() -> BackendServer.last("getappcontent") != null);
        // The poll count taken after the sale must not grow past the next poll interval, showing
        // that the timer stopped.
        int polls = queued("gettransactionstatus");
        runPastFirstPoll();
        assertEquals(polls, queued("gettransactionstatus"));
    }

    @Test
    public void errorAnswerShowsErrorMessage() throws Exception {
        BackendServer.answer("notifymember", "{\"error\":true,\"errorMessage\":\"Machine offline\"}");

        Dialog dialog = activate();

        waitFor(() -> status(dialog).equals("Machine offline"));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.button_nayax_transaction_status_close).getVisibility());
        // An error on notify yields no transaction id, so no status poll is sent even after the
        // first interval.
        runPastFirstPoll();
        assertEquals(0, queued("gettransactionstatus"));
    }

    /** Close after a failed notify gives the Activate button back, enabled and with its own text. */
    @Test
    public void closeAfterFailedNotifyLetsActivateBePressedAgain() throws Exception {
        // An HTML body is not JSON, so the reply cannot be parsed and the generic error message
        // shows.
        BackendServer.answer("notifymember", "<html><body>502 Bad Gateway</body></html>");

        Dialog dialog = activate();
        Button activateButton = tabs.findViewById(R.id.button_activate_nayax_machine);
        waitFor(() -> status(dialog).startsWith("An unexpected error occurred"));
        dialog.findViewById(R.id.button_nayax_transaction_status_close).performClick();

        assertEquals("ACTIVATE", activateButton.getText().toString());
        assertTrue(activateButton.isEnabled());
    }

    /** A status endpoint that keeps failing shows Close, which gives the Activate button back. */
    @Test
    public void failingStatusPollsLetTheMemberCloseTheDialog() throws Exception {
        BackendServer.answer("notifymember", "{\"error\":false,\"transactionId\":\"T7\"}");
        BackendServer.answer("gettransactionstatus", "<html><body>502 Bad Gateway</body></html>");

        Dialog dialog = activate();
        waitFor(() -> dialog.findViewById(R.id.button_nayax_transaction_status_close).getVisibility() == View.VISIBLE);
        dialog.findViewById(R.id.button_nayax_transaction_status_close).performClick();

        assertTrue(tabs.findViewById(R.id.button_activate_nayax_machine).isEnabled());
        // Polling goes on behind the closed dialog until the machine reports a final step.
        BackendServer.answer("gettransactionstatus", "{\"currentStep\": \"CANCEL_RECEIVED\"}");
        // CANCEL_RECEIVED is a final step, and the logged line shows the timer stopping after the
        // dialog closed.
        waitFor(() -> QrCodeOrderTest.logged("Stop Status Check Timer"));
    }
}
