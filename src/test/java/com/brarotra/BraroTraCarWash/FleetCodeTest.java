/*
 * Tests the fleet wash code screen through the helpers of WashCodeTestCase: a fleet program's
 * parameters go in, a canned getcarwashcodefleet answer comes back, and the tests check what is
 * shown, what is stored and whether transaction status polling starts. A non-empty transactionId
 * starts polling, which ends on the first complete status, enables Finished and shows the charged
 * amount. Also covered are the vacuum program, which finishes without asking, and an answer that
 * arrives after the screen has been left.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;

import com.brarotra.BraroTraCarWash.utilities.AppManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

import backend.BackendServer;

public class FleetCodeTest extends WashCodeTestCase {

    @Before
    public void setUp() throws Exception {
        // The fleet section supplies the company name, and the "$" currency symbol is used in the
        // charged-amount message.
        start("{\"app\":{\"languageCode\":\"en\",\"currencyCode\":\"USD\",\"currencySymbol\":\"$\"},\"styles\":{},"
                + "\"carwashfleet\":{\"carWashLogoImageUrl\":\"https://www.vendor.example/fleet-logo.png\",\"companyName\":\"Acme Logistics\"}}");
    }

    /** The parameters that the fleet check-in screen passes for the chosen program. */
    private HashMap<String, String> fleetWash(String programId) {
        // The pre-authorization amount is sent as the preauthamount parameter of the code request.
        HashMap<String, String> params = new HashMap<>();
        params.put(KEY + "KEY_SELECTED_SERVICE_ID", "S-2");
        params.put(KEY + "KEY_SELECTED_PROGRAM_ID", programId);
        params.put(KEY + "KEY_SELECTED_PROGRAM_NAME", "Fleet Wash");
        params.put(KEY + "KEY_TIME_CHARGE", "N");
        params.put(KEY + "KEY_PRE_AUTHORIZATION_AMOUNT", "20.00");
        return params;
    }

    private Button finished() {
        return (Button) view(R.id.button_car_wash_fleet_finished);
    }

    @Test
    public void showsFleetCodeWithCompanyName() {
        // An empty transactionId means there is nothing to poll, so Finished is enabled at once.
        BackendServer.answer("getcarwashcodefleet", "{\"error\":false,\"washCode\":\"7731\",\"barcodeValue\":\"F7731\",\"transactionId\":\"\"}");

        showCode("CarWashFleetWashCode", fleetWash("P-5"), R.id.text_car_wash_fleet_wash_code, "7731");

        BackendServer.Request request = BackendServer.last("getcarwashcodefleet");
        assertEquals("P-5", request.param("programid"));
        assertEquals("S-2", request.param("serviceid"));
        assertEquals("20.00", request.param("preauthamount"));
        // The company name is shown in parentheses after "Fleet Account".
        assertEquals("Fleet Account (Acme Logistics)", text(R.id.text_car_wash_fleet_company_name));
        // Once laid out, the screen hides the company name and thank-you only if the code overlaps them.
        waitFor(() -> QrCodeOrderTest.logged("Check Small Screen Layout"));
        assertTrue(view(R.id.text_car_wash_fleet_company_name).isShown());
        assertTrue(view(R.id.text_car_wash_fleet_thank_you).isShown());
        assertEquals("Fleet Wash", text(R.id.text_car_wash_fleet_program_name));
        assertTrue(finished().isEnabled());
        assertEquals("7731", stored("KEY_WASH_CODE_FLEET"));
        // Even after the time of the first poll has passed, no status request is queued.
        runPastFirstPoll();
        assertEquals(0, queued("gettransactionstatus"));
    }

    @Test
    public void transactionIsPolledUntilCompleteThenShowsChargedAmount() {
        BackendServer.answer("getcarwashcodefleet", "{\"error\":false,\"washCode\":\"7731\",\"barcodeValue\":\"\",\"transactionId\":\"TX-9\"}");
        // The first poll gets "N" and the second "Y", so polling stops after two requests.
        BackendServer.answer("gettransactionstatus", "{\"transactionComplete\":\"N\"}", "{\"transactionComplete\":\"Y\",\"totalAmount\":\"12.50\"}");

        showCode("CarWashFleetWashCode", fleetWash("P-5"), R.id.text_car_wash_fleet_wash_code, "7731");
        assertEquals("Start Cleaning", finished().getText().toString());
        assertFalse(finished().isEnabled());

        AlertDialog complete = alert("Transaction Complete!");
        // The amount is written as "$" followed by totalAmount, here 12.50.
        assertTrue(message(complete).contains("charged $12.50 "));
        assertEquals(2, BackendServer.requests("gettransactionstatus").size());
        BackendServer.Request poll = BackendServer.last("gettransactionstatus");
        assertEquals("POST", poll.method);
        assertEquals("TX-9", poll.param("id"));
        assertEquals("Finished", finished().getText().toString());
        assertTrue(finished().isEnabled());
    }

    @Test
    public void vacuumFinishesWithoutAsking() {
        BackendServer.answer("getcarwashcodefleet", "{\"error\":false,\"washCode\":\"9001\",\"barcodeValue\":\"\",\"transactionId\":\"\"}");
        // With program id "vacuum", Finished needs no confirmation: it clears the stored code and
        // returns to fleet check-in.
        show("CarWashFleetWashCode", fleetWash("vacuum"));
        waitFor(() -> stored("KEY_WASH_CODE_FLEET").equals("9001"));

        finished().performClick();

        // No dialog of any kind was shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("", stored("KEY_WASH_CODE_FLEET"));
        assertTrue(displayed("CarWashFleetCheckIn"));
    }

    /** A code answer that arrives after the screen was left starts no transaction status polling. */
    @Test
    public void answerAfterLeavingTheScreenStartsNoPolling() throws Exception {
        BackendServer.answer("getcarwashcodefleet", "{\"error\":false,\"washCode\":\"7731\",\"barcodeValue\":\"\",\"transactionId\":\"TX-9\"}");
        BackendServer.answer("gettransactionstatus", "{\"transactionComplete\":\"N\"}");
        // A carwashmembership section is added to the content before the RFID instructions screen
        // is opened below.
        AppManager.getInstance().appContent.put("carwashmembership", new JSONObject());

        tabs.displayFragment("CarWashFleetWashCode", "", false, fleetWash("P-5"));
        // Running the pending transactions attaches the screen now, so its code request is queued
        // before the screen is left.
        tabs.getFragmentManager().executePendingTransactions();
        assertEquals(1, queued("getcarwashcodefleet"));
        // The screen is replaced while the code request is still waiting for its answer.
        tabs.displayFragment("CarWashRfidInstructions", "RFID", false, null);
        tabs.getFragmentManager().executePendingTransactions();

        // The answer is still handled and stored after the screen has been left.
        waitFor(() -> stored("KEY_WASH_CODE_FLEET").equals("7731"));
        runPastFirstPoll();
        // No poll is scheduled, because the screen that would poll is gone.
        assertEquals(0, queued("gettransactionstatus"));
    }
}
