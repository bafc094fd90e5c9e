/*
 * Exercises QR code activation of an automatic wash bay: the member opens the automatic screen,
 * presses SCAN, and the faked camera reports a code ending in bay id BAY7, which is sent as
 * qrcodeid. The setup method stores a signed-in member in preferences and grants camera permission
 * before each test; scan and displayed are static helpers that take no state from this class. The
 * POS type given to scanBay7 picks the flow: an empty value or "washddi" sends one
 * processrequestmember request, while "exacta" triggers the bay and then polls a transaction
 * status endpoint until it reports completion. Successful activation clears the stored discount
 * club order id.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.google.android.gms.vision.CameraSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;

import backend.BackendServer;

public class QrCodeActivationTest extends AppTestCase {

    /**
     * Minimal app content: a language code, empty styles and a logo URL.
     */
    static final String CONTENT = "{\"app\":{\"languageCode\":\"en\"},\"styles\":{},"
            + "\"carwashmembership\":{\"carWashLogoImageUrl\":\"https://www.app-backend.example/logo.png\"}}";

    /**
     * Set by scanBay7; calling it a second time replaces it with a new activity.
     */
    private TabsActivity tabs;

    /**
     * Runs before each test; commit() writes the preferences at once, so they are in place before
     * any activity is built.
     */
    @Before
    public void signedInPhoneWithCamera() throws Exception {
        AppManager.getInstance().appContent = new JSONObject(CONTENT);
        AppManager.getInstance().menuItems = new JSONArray();
        preferences().edit().putString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "ann@mail.example")
                .putString("com.brarotra.BraroTraCarWash.KEY_ACCESS_TOKEN", "TOKEN")
                .putString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "L1").commit();
        // Camera permission is granted up front so the scan screen can start the camera.
        shadowOf(AppManager.getInstance()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The scan screen's camera surface comes up, and the camera sees a QR code with this value. */
    static void scan(TabsActivity tabs, String value) {
        // The camera view only appears after SCAN has opened the scan screen, so the test waits
        // for it.
        waitFor(() -> tabs.findViewById(R.id.live_camera_view) != null);
        SurfaceView cameraView = tabs.findViewById(R.id.live_camera_view);
        SurfaceHolder holder = shadowOf(cameraView).getFakeSurfaceHolder();
        // Each callback registered on the fake holder is told the surface exists, as the platform
        // would when the view is laid out.
        for (SurfaceHolder.Callback callback : shadowOf(cameraView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        CameraSource.scanQrCode(value);
        // Idling the main looper runs any main-thread work queued by the detection before the
        // caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean displayed(String id) {
        // Matches on the log prefix, so an earlier display of the same fragment in the same test
        // also counts.
        return ShadowLog.getLogsForTag("INFO").stream().anyMatch(log -> log.msg.startsWith("Display Fragment [" + id + "]"));
    }

    /** Opens the automatic screen with the parameters post check-in passes, presses SCAN and scans bay 7. */
    private Dialog scanBay7(String posType) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID", "P1");
        params.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME", "Ultimate");
        params.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID", "PL1");
        params.put("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID", "V1");
        params.put("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "Y");
        params.put("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "O1");
        // The POS type picks the endpoint family the tests assert on.
        params.put("com.brarotra.BraroTraCarWash.KEY_POS_TYPE", posType);
        params.put("com.brarotra.BraroTraCarWash.KEY_ACTIVATION_METHOD", "qrcodeautomatic");
        params.put("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID", "");
        tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        tabs.displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, params);
        waitFor(() -> tabs.findViewById(R.id.button_car_wash_member_club_scan_qr_code) != null);
        // Opening the screen stores order id O1 in preferences; the success tests later expect it
        // cleared to an empty string.
        assertEquals("O1", preferences().getString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", ""));
        tabs.findViewById(R.id.button_car_wash_member_club_scan_qr_code).performClick();
        // The trailing BAY7 of this value is what the activation request sends as qrcodeid.
        scan(tabs, "https://www.app-backend.example/carwashqrcode_BAY7");
        // The latest dialog is the status dialog opened by the scan.
        return ShadowDialog.getLatestDialog();
    }

    private static String status(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.qr_code_status_description)).getText().toString();
    }

    @Test
    public void scannedBayIsActivatedAndOrderCleared() {
        // With an empty POS type, activation goes through processrequestmember, and its
        // responseMessage becomes the dialog text.
        BackendServer.answer("processrequestmember", "{\"error\":false,\"responseMessage\":\"Pull forward\"}");

        Dialog dialog = scanBay7("");

        waitFor(() -> status(dialog).equals("Pull forward"));
        BackendServer.Request request = BackendServer.last("processrequestmember");
        // The path is passed as the message so a failure shows which endpoint was called.
        assertTrue(request.path, request.path.contains("/iotdevice/automaticwashactivation/"));
        assertEquals("BAY7", request.param("qrcodeid"));
        assertEquals("O1", request.param("discountcluborderid"));
        // The default "x" lets the assertion tell a cleared empty value apart from a missing key.
        assertEquals("", preferences().getString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "x"));

        dialog.findViewById(R.id.button_qr_code_status_close).performClick();
        // Closing after success moves on to the member club summary.
        assertTrue(displayed("CarWashMemberClubSummary"));

        // The POS type chooses the endpoint.
        scanBay7("washddi");
        // The first run's request is still recorded, so the second shows up as a count of 2.
        waitFor(() -> BackendServer.requests("processrequestmember").size() == 2);
        assertTrue(BackendServer.last("processrequestmember").path.contains("/washddi/"));
    }

    @Test
    public void exactaTriggersBayThenPollsStatus() {
        // transactionId X9 is the id the status polls must send.
        BackendServer.answer("washbaytriggermember", "{\"error\":false,\"responseMessage\":\"Starting\",\"transactionId\":\"X9\"}");
        // The first poll says the transaction is not complete and shows Waiting; the second
        // completes with success and the final message.
        BackendServer.answer("getwashbaytriggertransactionstatus",
                "{\"transactionComplete\":\"N\",\"responseMessage\":\"Waiting\"}",
                "{\"transactionComplete\":\"Y\",\"washActivationSuccess\":\"Y\",\"responseMessage\":\"Enjoy your wash\"}");

        Dialog dialog = scanBay7("exacta");

        waitFor(() -> status(dialog).equals("Enjoy your wash"));
        assertEquals("BAY7", BackendServer.last("washbaytriggermember").param("qrcodeid"));
        assertTrue(BackendServer.last("washbaytriggermember").path.contains("/exacta/"));
        assertEquals("X9", BackendServer.last("getwashbaytriggertransactionstatus").param("id"));
        // The exacta flow never uses processrequestmember.
        assertEquals(0, queued("processrequestmember"));
        assertEquals("", preferences().getString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "x"));
    }

    /** A status endpoint that keeps failing shows Close, which takes the member back to scan again. */
    @Test
    public void failingStatusPollsLetTheMemberCloseTheDialog() {
        BackendServer.answer("washbaytriggermember", "{\"error\":false,\"responseMessage\":\"Starting\",\"transactionId\":\"X9\"}");
        // Every status poll gets HTML, so the transaction never reports completion.
        BackendServer.answer("getwashbaytriggertransactionstatus", "<html><body>502 Bad Gateway</body></html>");

        Dialog dialog = scanBay7("exacta");

        waitFor(() -> dialog.findViewById(R.id.button_qr_code_status_close).getVisibility() == View.VISIBLE);
        dialog.findViewById(R.id.button_qr_code_status_close).performClick();
        // Closing after a failed poll returns to the automatic scan screen rather than the
        // summary.
        assertTrue(displayed("CarWashMemberClubQrCodeAutomatic"));
    }
}
