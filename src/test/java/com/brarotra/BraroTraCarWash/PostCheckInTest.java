/*
 * Tests what happens after a member checks in at a car wash and confirms with Yes. The setup
 * stores content, a signed-in session and location access. checkInAndPressYes opens the post
 * check-in screen, reports a location fix, waits for the Yes button and presses it. displayed then
 * reads the fragment log to see which screen followed. When the stored location matches the one
 * found from the fix, Yes routes by activation method; when the two differ, the selected extras
 * are posted for the new location and their prices are rewritten from the answer.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.brarotra.BraroTraCarWash.utilities.CarWashExtraItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;

import backend.BackendServer;

public class PostCheckInTest extends AppTestCase {

    private TabsActivity tabs;

    @Before
    public void signedInPhoneWithLocation() throws Exception {
        AppManager.getInstance().appContent = new JSONObject(MemberCheckInTest.CONTENT);
        AppManager.getInstance().menuItems = new JSONArray();
        preferences().edit().putBoolean("com.brarotra.BraroTraCarWash.KEY_USER_LOGGED_IN", true)
                .putString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "ann@mail.example")
                .putString("com.brarotra.BraroTraCarWash.KEY_ACCESS_TOKEN", "TOKEN").commit();
        // Grants location access so the check-in can request a fix.
        CarWashServicesTest.allowLocation();
    }

    /** Parameters as the member club's service selection passes them. */
    private static HashMap<String, Object> params(String activationMethod) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID", "P1");
        params.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME", "Ultimate");
        params.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID", "PL1");
        params.put("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID", "V1");
        params.put("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "N");
        params.put("com.brarotra.BraroTraCarWash.KEY_POS_TYPE", "");
        params.put("com.brarotra.BraroTraCarWash.KEY_ACTIVATION_METHOD", activationMethod);
        return params;
    }

    private void checkInAndPressYes(HashMap<String, Object> params) {
        tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        tabs.displayFragment("CarWashMemberClubPostCheckIn", "", false, params);
        waitFor(() -> tabs.findViewById(R.id.button_car_wash_member_club_check_in) != null);
        tabs.findViewById(R.id.button_car_wash_member_club_check_in).performClick();
        // The fix at latitude 40.0005, longitude -75.0 is reported after the press, and the Yes
        // button appears only once that fix has been handled.
        CarWashServicesTest.reportFix(40.0005, -75.0);
        waitFor(() -> tabs.findViewById(R.id.button_car_wash_member_club_check_in_yes).isShown());
        // Logs are cleared so that displayed sees only the fragments shown after Yes.
        ShadowLog.clear();
        tabs.findViewById(R.id.button_car_wash_member_club_check_in_yes).performClick();
        // Draining the main looper lets the chosen fragment be displayed and logged before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean displayed(String id) {
        // Matches the log line written when a fragment is displayed, using its id in brackets.
        return ShadowLog.getLogsForTag("INFO").stream().anyMatch(log -> log.msg.startsWith("Display Fragment [" + id + "]"));
    }

    @Test
    public void yesRoutesByActivationMethod() {
        preferences().edit().putString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "L2").commit();
        // Each activation method paired with the screen Yes should lead to; attendant leads to the
        // QR scan screen.
        String[][] routes = {
                {"qrcodeautomatic", "CarWashMemberClubQrCodeAutomatic"},
                {"qrcodetimer", "CarWashMemberClubQrCodeTimer"},
                {"attendant", "CarWashScanQrCode"},
                {"code", "CarWashMemberClubWashCode"}};
        for (String[] route : routes) {
            // The timer screen stores its order, which would resume it on the next visit.
            preferences().edit().remove("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID").commit();
            checkInAndPressYes(params(route[0]));
            // The method name is the assertion message, so a failure shows which route broke.
            assertTrue(route[0], displayed(route[1]));
        }
        // With matching locations, no extras are posted at all.
        assertEquals(0, queued("processcarwashmenulocationchangeextras"));
    }

    @Test
    public void locationChangePostsExtrasAndRewritesTheirPrices() {
        // Stored location L1 differs from L2 found at the fix, which forces the location change
        // path.
        preferences().edit().putString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "L1").commit();
        BackendServer.answer("getappcontent", MemberCheckInTest.CONTENT);
        BackendServer.answer("getmenuitems", "[]");
        // The answer prices E1 at 5.00 with 0.40 tax and switches the activation method to
        // qrcodetimer.
        BackendServer.answer("processcarwashmenulocationchangeextras", "{\"error\":false,\"canProceed\":true,\"priceAdjustment\":true,"
                + "\"extras\":\"E1|5.00|0.40\",\"responseMessage\":\"Prices differ here\",\"activationMethod\":\"qrcodetimer\",\"posType\":\"\"}");
        ArrayList<CarWashExtraItem> extras = new ArrayList<>();
        // The extra starts at a price of 3.00 with 0.24 tax.
        extras.add(new CarWashExtraItem("E1", "Wax", "Hot wax", "3.00", "rgb(0,0,0)", "rgb(255,255,255)", "rgb(200,200,200)", "N", "", "Y", "0.24"));
        HashMap<String, Object> params = params("code");
        // Extras travel as a serialized string; the posted form is id, price and tax joined by
        // bars.
        params.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_EXTRAS", AppManager.getInstance().serializeCarWashExtras(extras));

        checkInAndPressYes(params);

        waitFor(() -> BackendServer.last("processcarwashmenulocationchangeextras") != null);
        BackendServer.Request request = BackendServer.last("processcarwashmenulocationchangeextras");
        assertEquals("L2", request.param("locationid"));
        // The posted extras still carry the old price and tax.
        assertEquals("E1|3.00|0.24", request.param("extras"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor(() -> dialog.findViewById(R.id.button_location_change_status_close).isShown());
        // The params map itself is rewritten, so deserializing its extras gives the answer's price
        // and tax.
        CarWashExtraItem rewritten = AppManager.getInstance().deserializeCarWashExtras((String) params.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_EXTRAS")).get(0);
        assertEquals("5.00", rewritten.getPrice());
        assertEquals("0.40", rewritten.getSalesTaxAmount());
        // The activation method in the params is also replaced by the one from the answer.
        assertEquals("qrcodetimer", params.get("com.brarotra.BraroTraCarWash.KEY_ACTIVATION_METHOD"));

        dialog.findViewById(R.id.button_location_change_status_close).performClick();
        // Closing the dialog moves on to the Stripe extras screen.
        assertTrue(displayed("CarWashMemberClubExtrasStripe"));
    }
}
