/*
 * Drives the pet wash activation screen against a stubbed backend and checks what the transaction
 * dialog shows for each server outcome. Each test first queues answers for the notify and status
 * endpoints, then calls activate, which signs in, shows the screen with fixed program, plan,
 * machine and pet parameters, presses ACTIVATE and stores the dialog that opened. The status and
 * close helpers read that stored dialog, so they only work after activate has run. The cases
 * covered are a completed sale, a cancellation, a service error message, a notify answer that is
 * not JSON, and a status endpoint that keeps failing.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

import backend.BackendServer;

public class PetWashNayaxTest extends AccountScreenTestCase {

    /**
     * Set by activate from the latest shown dialog; it stays null until then, so status() and
     * close() must not be called before activate.
     */
    private Dialog dialog;

    /**
     * Uses the base test case's default content, which has a logo.
     */
    private void activate() {
        activate(content());
    }

    /** Shows the screen with this content as the pet wash program list hands it over, and presses ACTIVATE. */
    private void activate(JSONObject content) {
        // Signing in comes first because the notify request is later checked to carry the member's
        // email.
        signIn();
        // Each value below is asserted as a notify request parameter: machine NX-7 as nayaxid,
        // program P-3, plan PL-2 and pet PET-5.
        HashMap<String, Object> params = new HashMap<>();
        params.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME", "Pet Wash Deluxe");
        params.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_PRICE", "12.00");
        params.put("com.brarotra.BraroTraCarWash.KEY_NAYAX_MACHINE_ID", "NX-7");
        params.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID", "P-3");
        params.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID", "PL-2");
        params.put("com.brarotra.BraroTraCarWash.KEY_PET_ID", "PET-5");
        show(content, "PetWashMemberClubNayax", params);
        // Confirms the parameters reached the screen before the button is pressed.
        assertEquals("Pet Wash Deluxe", status(R.id.text_pet_wash_member_club_program_name, tabs.getWindow().getDecorView()));

        tabs.findViewById(R.id.button_activate_nayax_machine).performClick();
        // Taken right after the click, so the latest dialog is the one this press opened.
        dialog = ShadowDialog.getLatestDialog();
        // The button stays disabled while a transaction runs; the Close tests check that it
        // becomes enabled again.
        assertFalse(tabs.findViewById(R.id.button_activate_nayax_machine).isEnabled());
    }

    /**
     * The view with this id must be a TextView under the given root.
     */
    private static String status(int id, View root) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String status() {
        // Reads from the dialog's own window, not from the tab screen behind it.
        return status(R.id.nayax_transaction_status_description, dialog.getWindow().getDecorView());
    }

    private Button close() {
        return dialog.findViewById(R.id.button_nayax_transaction_status_close);
    }

    @Test
    public void activateNotifiesTheMachineAndPollsUntilTheSaleIsReceived() {
        // The notify answer's transactionId TX-9 is the id every later status poll must send.
        BackendServer.answer("notifymemberpet", "{\"error\": false, \"transactionId\": \"TX-9\"}");
        // Two answers in turn: the first poll sees NOTIFY_SENT and keeps polling, a later one sees
        // SALE_RECEIVED, so at least two status requests are made.
        BackendServer.answer("gettransactionstatus", "{\"currentStep\": \"NOTIFY_SENT\"}", "{\"currentStep\": \"SALE_RECEIVED\"}");
        BackendServer.answer("getappcontent", content().toString());
        activate();

        // Polling runs asynchronously, so the test waits for the thank-you text instead of
        // asserting it at once.
        waitFor(() -> status().startsWith("Thank you"));

        BackendServer.Request notify = BackendServer.last("notifymemberpet");
        assertEquals("POST", notify.method);
        assertEquals("NX-7", notify.param("nayaxid"));
        assertEquals("P-3", notify.param("programid"));
        assertEquals("PL-2", notify.param("planid"));
        assertEquals("PET-5", notify.param("petid"));
        assertEquals("ann@example.com", notify.param("email"));
        assertTrue(BackendServer.requests("gettransactionstatus").size() >= 2);
        assertEquals("TX-9", BackendServer.last("gettransactionstatus").param("id"));
        assertEquals("Thank you for stopping by today. We look forward to seeing you soon!", status());
        assertEquals(View.VISIBLE, close().getVisibility());
        // A completed sale leads to a getappcontent request; after a cancellation none is queued.
        waitFor(() -> !BackendServer.requests("getappcontent").isEmpty());

        // Closing after a sale moves on to the member club summary.
        close().performClick();
        assertEquals("PetWashMemberClubSummary", tabs.lastId());
    }

    /** The screen opens and notifies the machine when the content has no logo. */
    @Test
    public void activateWorksWithoutALogo() throws Exception {
        // Notify fails, so no status polling happens; the point is only that the screen opens and
        // reports without a logo.
        BackendServer.answer("notifymemberpet", "{\"error\": true, \"errorMessage\": \"Machine is busy\"}");
        JSONObject content = content();
        content.getJSONObject("carwashmembership").remove("carWashLogoImageUrl");
        activate(content);

        waitFor(() -> status().equals("Machine is busy"));
    }

    @Test
    public void cancelReceivedShowsTheCancellation() {
        BackendServer.answer("notifymemberpet", "{\"error\": false, \"transactionId\": \"TX-9\"}");
        // A single CANCEL_RECEIVED answer ends polling at the first poll.
        BackendServer.answer("gettransactionstatus", "{\"currentStep\": \"CANCEL_RECEIVED\"}");
        activate();

        waitFor(() -> status().equals("Transaction cancelled..."));

        assertEquals(View.VISIBLE, close().getVisibility());
        // Unlike a sale, a cancellation does not ask for the app content again.
        assertEquals(0, queued("getappcontent"));
    }

    @Test
    public void serviceErrorShowsItsMessage() {
        // The notify errorMessage is shown as the dialog text exactly as received.
        BackendServer.answer("notifymemberpet", "{\"error\": true, \"errorMessage\": \"Machine is busy\"}");
        activate();

        waitFor(() -> status().equals("Machine is busy"));

        assertEquals(View.VISIBLE, close().getVisibility());
    }

    /** Close after a failed notify gives the Activate button back, enabled and with its own text. */
    @Test
    public void closeAfterFailedNotifyLetsActivateBePressedAgain() {
        // An HTML body cannot be parsed as JSON, so the dialog shows the generic unexpected-error
        // text.
        BackendServer.answer("notifymemberpet", "<html><body>502 Bad Gateway</body></html>");
        activate();

        waitFor(() -> status().startsWith("An unexpected error occurred"));
        close().performClick();

        Button activateButton = tabs.findViewById(R.id.button_activate_nayax_machine);
        assertEquals("ACTIVATE", activateButton.getText().toString());
        assertTrue(activateButton.isEnabled());
    }

    /** A status endpoint that keeps failing shows Close, which gives the Activate button back. */
    @Test
    public void failingStatusPollsLetTheMemberCloseTheDialog() {
        BackendServer.answer("notifymemberpet", "{\"error\": false, \"transactionId\": \"TX-9\"}");
        // Every status poll gets HTML, so none of them ever reports a final step.
        BackendServer.answer("gettransactionstatus", "<html><body>502 Bad Gateway</body></html>");
        activate();

        // Close shows up even though no final step has arrived.
        waitFor(() -> close().getVisibility() == View.VISIBLE);
        close().performClick();

        assertTrue(tabs.findViewById(R.id.button_activate_nayax_machine).isEnabled());
        // Polling goes on behind the closed dialog until the machine reports a final step.
        BackendServer.answer("gettransactionstatus", "{\"currentStep\": \"CANCEL_RECEIVED\"}");
        // The stop-timer log line only appears once CANCEL_RECEIVED arrives, which shows that
        // polling ends.
        waitFor(() -> QrCodeOrderTest.logged("Stop Status Check Timer"));
    }
}
