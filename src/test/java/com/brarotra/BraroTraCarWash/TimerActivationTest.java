/*
 * Tests QR-code timer activation from the member club timer screen. Each test scripts the
 * processrequestmember answer, then scanBay3 opens the screen with the parameters check-in would
 * pass, presses SCAN, scans bay 3 and waits for the status dialog. The test then checks the status
 * text and the request's path and fields. It also checks where closing the dialog leads and what
 * the timer preferences hold: count-up on a transaction, home tab and cleared order on success
 * without one, back to the timer on error.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.widget.TextView;

import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;

import backend.BackendServer;

public class TimerActivationTest extends AppTestCase {

    /**
     * Preference key where the timer screen keeps the selected program; it is set on opening, kept
     * on error and blanked on success without a transaction.
     */
    private static final String TIMER_PROGRAM_ID = "com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID";

    @Before
    public void signedInPhoneWithCamera() throws Exception {
        // The single HomeDashboard menu item is the first tab that success without a transaction
        // returns to.
        AppManager.getInstance().appContent = new JSONObject(QrCodeActivationTest.CONTENT);
        AppManager.getInstance().menuItems = new JSONArray("[{\"menuItemId\":\"M1\",\"fragmentId\":\"HomeDashboard\",\"title\":\"Home\"}]");
        // Email, token and location are the values the activation request is signed and routed
        // with.
        preferences().edit().putString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "ann@mail.example")
                .putString("com.brarotra.BraroTraCarWash.KEY_ACCESS_TOKEN", "TOKEN")
                .putString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "L1").commit();
        // With camera permission already granted, SCAN goes straight to scanning and no permission
        // prompt appears.
        shadowOf(AppManager.getInstance()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Opens the timer screen with the parameters post check-in passes, presses SCAN, scans bay 3 and returns the status dialog. */
    private Dialog scanBay3() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID", "P1");
        params.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME", "Self Serve");
        params.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID", "PL1");
        params.put("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID", "V1");
        params.put("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "N");
        params.put("com.brarotra.BraroTraCarWash.KEY_ACTIVATION_METHOD", "qrcodetimer");
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        // An empty title is passed because the flow under test does not depend on the bar title.
        tabs.displayFragment("CarWashMemberClubQrCodeTimer", "", false, params);
        waitFor(() -> tabs.findViewById(R.id.button_car_wash_member_club_scan_qr_code) != null);
        // Opening the screen has already stored the program id P1 from the parameters.
        assertEquals("P1", preferences().getString(TIMER_PROGRAM_ID, ""));
        tabs.findViewById(R.id.button_car_wash_member_club_scan_qr_code).performClick();
        // The scanned code names the bay after the underscore, and the request carries it as
        // qrcodeid BAY3.
        QrCodeActivationTest.scan(tabs, "https://www.app-backend.example/carwashqrcode_BAY3");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The close button appears only once the answer has been handled, so the status text is
        // final when this returns.
        waitFor(() -> dialog.findViewById(R.id.button_qr_code_status_close).isShown());
        // The timer screen was logged as displayed when it opened, so clearing the log here lets
        // displayed() see only screens shown after closing the dialog.
        ShadowLog.clear();
        return dialog;
    }

    private static String status(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.qr_code_status_description)).getText().toString();
    }

    @Test
    public void scannedBayStartsTimerAndCloseStartsCountUp() {
        // A transactionId in the answer is what makes closing the dialog start the count-up rather
        // than end the order.
        BackendServer.answer("processrequestmember", "{\"error\":false,\"transactionId\":\"TT1\",\"responseMessage\":\"Timer started\"}");

        Dialog dialog = scanBay3();

        assertEquals("Timer started", status(dialog));
        BackendServer.Request request = BackendServer.last("processrequestmember");
        // The request path names the timer activation, which keeps it apart from other member
        // requests under the same answer name.
        assertTrue(request.path, request.path.contains("/timeractivation/"));
        assertEquals("BAY3", request.param("qrcodeid"));
        assertEquals("P1", request.param("programid"));
        dialog.findViewById(R.id.button_qr_code_status_close).performClick();
        assertTrue(preferences().getBoolean("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false));
        assertTrue(QrCodeActivationTest.displayed("CarWashMemberClubQrCodeTimerCountUp"));
    }

    @Test
    public void successWithoutTransactionClearsOrderAndShowsFirstTab() {
        // Success with no transactionId means the bay was turned on without a timed transaction to
        // follow.
        BackendServer.answer("processrequestmember", "{\"error\":false,\"responseMessage\":\"Bay on\"}");

        scanBay3().findViewById(R.id.button_qr_code_status_close).performClick();

        // The default "x" makes this pass only when an empty string was actually stored, not when
        // the key was removed.
        assertEquals("", preferences().getString(TIMER_PROGRAM_ID, "x"));
        // Likewise, the default true means the count-up flag must have been stored as false.
        assertFalse(preferences().getBoolean("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", true));
        assertTrue(QrCodeActivationTest.displayed("HomeDashboard"));
    }

    @Test
    public void errorShowsMessageAndCloseReturnsToTimer() {
        // On error the dialog shows responseMessage, and the order is kept so the member can scan
        // again.
        BackendServer.answer("processrequestmember", "{\"error\":true,\"responseMessage\":\"Bay busy\"}");

        Dialog dialog = scanBay3();

        assertEquals("Bay busy", status(dialog));
        dialog.findViewById(R.id.button_qr_code_status_close).performClick();
        assertTrue(QrCodeActivationTest.displayed("CarWashMemberClubQrCodeTimer"));
        assertEquals("P1", preferences().getString(TIMER_PROGRAM_ID, ""));
    }
}
