/*
 * Tests member check-in by location. Pressing the check-in button takes a position reading and
 * picks a location whose detection radius contains it. That location id is stored in preferences,
 * set as a OneSignal tag and sent through savelocationid, and a Yes button appears that opens
 * service selection with the location's name and image added to the parameters. A position outside
 * every radius shows an apology and leaves the stored location as it was. Stored order state makes
 * the screen resume a timer or automatic activation screen instead.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;

import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.fragments.CarWashMemberClubQrCodeAutomaticFragment;
import com.brarotra.BraroTraCarWash.fragments.CarWashMemberClubQrCodeTimerFragment;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;

import backend.BackendServer;

public class MemberCheckInTest extends AppTestCase {

    /**
     * One location, L2, at latitude 40.0 and longitude -75.0 with a 150 m detection radius and not
     * coming soon; the positions in the tests are measured from it.
     */
    static final String CONTENT = "{\"app\":{\"languageCode\":\"en\"},\"styles\":{\"viewBackgroundImageUrl\":\"https://www.app-backend.example/background.png\"},\"googlereviews\":{},\"settings\":{\"userId\":\"U1\"},\"yelpreviews\":{},"
            + "\"carwashmembership\":{\"carWashLogoImageUrl\":\"https://www.app-backend.example/logo.png\"},"
            + "\"locations\":[{\"locationId\":\"L2\",\"locationName\":\"Main Street\",\"locationImageUrl\":\"https://www.app-backend.example/main.png\","
            + "\"latitude\":\"40.0\",\"longitude\":\"-75.0\",\"detectionRadiusMeters\":\"150\",\"comingSoon\":\"N\"}]}";

    private TabsActivity tabs;
    private HashMap<String, Object> params;

    @Before
    public void signedInPhoneWithLocation() throws Exception {
        AppManager.getInstance().appContent = new JSONObject(CONTENT);
        AppManager.getInstance().menuItems = new JSONArray();
        // The stored location L1 differs from L2, so each test can tell whether a check-in
        // replaced it.
        preferences().edit().putBoolean("com.brarotra.BraroTraCarWash.KEY_USER_LOGGED_IN", true)
                .putString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "ann@mail.example")
                .putString("com.brarotra.BraroTraCarWash.KEY_USER_FIRST_NAME", "Ann")
                .putString("com.brarotra.BraroTraCarWash.KEY_ACCESS_TOKEN", "TOKEN")
                .putString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "L1").commit();
        CarWashServicesTest.allowLocation();
        params = new HashMap<>();
        // The chosen plan and vehicle, as the screen before check-in passes them; the Yes button
        // adds the location's name and image to this same map.
        params.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID", "PL1");
        params.put("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID", "V1");
    }

    private Fragment show() {
        // Each call builds a fresh TabsActivity, so the second call in the resume test reads the
        // preferences as changed since the first.
        tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        // The false argument shows the screen without a back button.
        tabs.displayFragment("CarWashMemberClubCheckIn", "", false, params);
        waitFor(() -> tabs.getFragmentManager().findFragmentById(R.id.fragment_container) != null);
        return tabs.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void checkInAt(double latitude, double longitude) {
        show();
        tabs.findViewById(R.id.button_car_wash_member_club_check_in).performClick();
        CarWashServicesTest.reportFix(latitude, longitude);
        // Runs the work that the reported position posted to the main looper, so its results are
        // on screen before the assertions.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void fixInsideRadiusShowsLocationStoresItAndYesOpensSelectService() throws Exception {
        // Content and menu answers are registered before check-in; the outside-every-radius test
        // registers none.
        BackendServer.answer("getappcontent", CONTENT);
        BackendServer.answer("getmenuitems", "[]");

        // 0.0005 degrees of latitude is about 0.0005 × 111,000 m ≈ 56 m north of L2, inside its
        // 150 m radius.
        checkInAt(40.0005, -75.0);

        assertEquals(View.VISIBLE, tabs.findViewById(R.id.button_car_wash_member_club_check_in_yes).getVisibility());
        assertEquals(View.GONE, tabs.findViewById(R.id.button_car_wash_member_club_check_in).getVisibility());
        assertEquals("L2", preferences().getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", ""));
        assertEquals("L2", OneSignal.getTags().optString("locationId"));
        // The savelocationid call is asynchronous, so it is awaited before its parameter is read.
        waitFor(() -> BackendServer.last("savelocationid") != null);
        assertEquals("L2", BackendServer.last("savelocationid").param("locationid"));

        tabs.findViewById(R.id.button_car_wash_member_club_check_in_yes).performClick();

        assertTrue(ShadowLog.getLogsForTag("INFO").stream().anyMatch(log -> log.msg.startsWith("Display Fragment [CarWashMemberClubSelectService]")));
        // The Yes handler writes into the same params map the test passed in, so the values can be
        // read from it here.
        assertEquals("Main Street", params.get("com.brarotra.BraroTraCarWash.KEY_LOCATION_NAME"));
        assertEquals("https://www.app-backend.example/main.png", params.get("com.brarotra.BraroTraCarWash.KEY_LOCATION_IMAGE_URL"));
    }

    /** A coming-soon location listed first, with no coordinates or radius, does not keep a fix from finding the nearby one. */
    @Test
    public void fixFindsTheNearbyLocationPastAComingSoonOneWithoutCoordinates() throws Exception {
        // The coming-soon location is inserted ahead of L2 in the array, so the search meets it
        // first.
        String content = CONTENT.replace("\"locations\":[", "\"locations\":[{\"locationId\":\"L3\",\"locationName\":\"Harbor Road\","
                + "\"locationImageUrl\":\"https://www.app-backend.example/harbor.png\",\"comingSoon\":\"Y\"},");
        // Replaces the content set in setup, which has no L3.
        AppManager.getInstance().appContent = new JSONObject(content);
        BackendServer.answer("getappcontent", content);
        BackendServer.answer("getmenuitems", "[]");

        checkInAt(40.0005, -75.0);

        assertEquals(View.VISIBLE, tabs.findViewById(R.id.button_car_wash_member_club_check_in_yes).getVisibility());
        assertEquals("L2", preferences().getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", ""));
    }

    @Test
    public void fixOutsideEveryRadiusShowsSorry() {
        // One degree of latitude north is about 111 km from L2, far beyond 150 m, so no location
        // matches.
        checkInAt(41.0, -75.0);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sorry!", shadowOf(dialog).getTitle().toString());
        // L1 is still stored, so an unmatched position writes no location.
        assertEquals("L1", preferences().getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", ""));
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.button_car_wash_member_club_check_in).getVisibility());
    }

    @Test
    public void storedOrdersResumeTheirActivationScreens() {
        // A stored timer program id makes the check-in screen open the timer activation screen.
        preferences().edit().putString("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "T1").commit();
        show();
        waitFor(() -> tabs.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof CarWashMemberClubQrCodeTimerFragment);

        // The timer key set above is still stored when the automatic order is added, and the
        // automatic screen is the one expected.
        preferences().edit().putString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "O1")
                .putString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "washddi").commit();
        show();
        waitFor(() -> tabs.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof CarWashMemberClubQrCodeAutomaticFragment);
        // The resumed screen receives the stored order reference, under the member discount club
        // key, in its BUNDLE_PARAMETERS_MAP argument.
        HashMap resumedParams = (HashMap) tabs.getFragmentManager().findFragmentById(R.id.fragment_container).getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        assertEquals("O1", resumedParams.get("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID"));
    }
}
