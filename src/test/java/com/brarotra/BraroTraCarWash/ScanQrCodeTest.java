/*
 * Covers the member QR code screen. It shows the title passed in, a welcome with the user's first
 * name, instructions from content and the user ID from settings. A user ID equal to the string
 * "null" shows as empty and makes the screen refetch content with the stored email, filling in the
 * ID when it arrives. The QR code request carries the stored email unchanged. Back goes to the
 * home dashboard instead of closing the activity.
 */
package com.brarotra.BraroTraCarWash;

import static com.brarotra.BraroTraCarWash.CarWashServicesTest.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import backend.BackendServer;

public class ScanQrCodeTest extends AppTestCase {

    TabsActivity tabs;

    @Before
    public void signIn() throws Exception {
        tabs = CarWashServicesTest.signInAndOpenTabs();
        // Replaces carwashmembership with an object holding only the instructions the screen
        // shows.
        AppManager.getInstance().appContent.put("carwashmembership", new org.json.JSONObject().put("carWashScanQrCodeInstructions", "Show this code at the entrance."));
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    View show() {
        tabs.displayFragment("CarWashScanQrCode", "My QR Code", false, null);
        // The fragment does not appear at once, so the container is polled until it holds one.
        waitFor(() -> tabs.getFragmentManager().findFragmentById(R.id.fragment_container) != null);
        return tabs.getFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    @Test
    public void signedInShowsWelcomeInstructionsAndUserId() {
        View view = show();

        assertEquals("My QR Code", text(view, R.id.top_toolbar_car_wash_scan_qr_code_title));
        assertEquals("Welcome, Sam!", text(view, R.id.text_car_wash_scan_qr_code_welcome));
        assertEquals("Show this code at the entrance.", text(view, R.id.text_car_wash_scan_qr_code_instructions));
        assertEquals("1001", text(view, R.id.text_car_wash_scan_qr_code_id));
    }

    @Test
    public void nullUserIdAsksForContentAndRefreshesWhenItArrives() throws Exception {
        // The literal string "null", not a JSON null, is what makes the screen refetch.
        AppManager.getInstance().appContent.getJSONObject("settings").put("userId", "null");
        // Copies the content through its string form, so the edit below changes only the answer
        // and not the live content.
        org.json.JSONObject refreshed = new org.json.JSONObject(AppManager.getInstance().appContent.toString());
        refreshed.getJSONObject("settings").put("userId", "1002");
        BackendServer.answer("getappcontent", refreshed.toString());

        View view = show();
        assertEquals("", text(view, R.id.text_car_wash_scan_qr_code_id));
        waitFor(() -> text(view, R.id.text_car_wash_scan_qr_code_id).equals("1002"));

        assertEquals("sam@mail.example", BackendServer.last("getappcontent").param("email"));
    }

    /** The QR code is asked for with the stored email exactly as the user typed it. */
    @Test
    public void qrCodeRequestCarriesAnEmailWithAPlusSign() {
        preferences().edit().putString(PREFIX + "KEY_USER_EMAIL_ADDRESS", "ann+car@mail.example").commit();

        show();
        waitFor(() -> BackendServer.last("getqrcode") != null);

        assertEquals("ann+car@mail.example", BackendServer.last("getqrcode").param("email"));
    }

    @Test
    public void backGoesToTheScreensOwnHandler() {
        show();
        // Clears earlier logs so that only a display caused by the back press can match.
        ShadowLog.clear();

        tabs.onBackPressed();

        // Back must not finish the activity; the screen itself switches to HomeDashboard.
        assertFalse(tabs.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("INFO").stream().anyMatch(log -> log.msg.startsWith("Display Fragment [HomeDashboard]")));
    }
}
