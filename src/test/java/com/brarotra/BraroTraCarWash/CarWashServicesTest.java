/*
 * Exercises the CarWashServices screen in a Robolectric TabsActivity with simulated GPS. Each test
 * starts signed in through preferences, with two-location content held in the AppManager
 * singleton. Check-in tests grant location, tap CHECK IN and push a location reading. They then
 * check what follows from where that reading falls against each location's coordinates and
 * detection radius: a stored and tagged location id with backend calls, a Sorry alert, or a
 * not-yet-available alert. Other tests cover location mode off, a stored wash code purchase that
 * jumps straight to the wash code screen, and the two rating prompts raised by a preset
 * interaction counter.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.fragments.CarWashServicesWashCodeFragment;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

import backend.BackendServer;

public class CarWashServicesTest extends AppTestCase {

    /**
     * Every preference key and parameter key in these tests starts with this package prefix.
     */
    static final String PREFIX = "com.brarotra.BraroTraCarWash.";

    /** Content of a car wash with two locations; the second one is coming soon. */
    static String content(String googleReviewsUrl) {
        // Only the Google URL varies. Passing an empty string gives no Google link, which is the
        // case where the Yelp prompt shows instead.
        return "{\"app\": {\"languageCode\": \"en\", \"currencyCode\": \"USD\"},"
                + "\"styles\": {\"enforceSingleWashLocationCheck\": \"Y\", \"viewBackgroundImageUrl\": \"https://www.service.example/background.png\"},"
                + "\"settings\": {\"activeSubscription\": \"N\", \"userId\": \"1001\"},"
                + "\"carwashservices\": {\"carWashLogoImageUrl\": \"https://www.service.example/logo.png\"},"
                + "\"googlereviews\": {\"googleReviewsUrl\": \"" + googleReviewsUrl + "\"},"
                + "\"yelpreviews\": {\"yelpReviewUrl\": \"www.yelp.example/biz/main-street-car-wash\"},"
                + "\"locations\": ["
                + "{\"locationId\": \"1\", \"locationName\": \"Main Street Car Wash\", \"locationImageUrl\": \"https://www.service.example/main.png\", \"latitude\": \"39.7817\", \"longitude\": \"-89.6501\", \"detectionRadiusMeters\": \"150\"},"
                + "{\"locationId\": \"2\", \"locationName\": \"Oak Avenue Car Wash\", \"locationImageUrl\": \"https://www.service.example/oak.png\", \"latitude\": \"39.8500\", \"longitude\": \"-89.5000\", \"detectionRadiusMeters\": \"100\", \"comingSoon\": \"Y\"}]}";
    }

    /**
     * A fresh activity opened for each test by signInAndStart.
     */
    TabsActivity tabs;

    /** Leaves the preferences that a sign-in leaves, sets the content and opens the tabs. */
    static TabsActivity signInAndOpenTabs() throws Exception {
        // commit writes synchronously, so the activity built below can read these values when it
        // is created.
        preferences().edit()
                .putBoolean(PREFIX + "KEY_USER_LOGGED_IN", true)
                .putString(PREFIX + "KEY_USER_EMAIL_ADDRESS", "sam@mail.example")
                .putString(PREFIX + "KEY_USER_FIRST_NAME", "Sam")
                .putString(PREFIX + "KEY_ACCESS_TOKEN", "T-1")
                .commit();
        // Content and menu items go straight into the AppManager singleton that the tabs read,
        // with an empty menu.
        AppManager.getInstance().appContent = new JSONObject(content(""));
        AppManager.getInstance().menuItems = new JSONArray();
        // setup() takes the activity through create, start and resume and makes it visible before
        // it is returned.
        return Robolectric.buildActivity(TabsActivity.class).setup().get();
    }

    /** Shows the screen by its id, as the screen before it does, and returns it. */
    static Fragment show(TabsActivity tabs, String id, HashMap params) {
        // Just after displayFragment, the container may hold no fragment, or a fragment with no
        // view yet, so the wait holds until both exist.
        tabs.displayFragment(id, "", false, params);
        waitFor(() -> tabs.getFragmentManager().findFragmentById(R.id.fragment_container) != null
                && tabs.getFragmentManager().findFragmentById(R.id.fragment_container).getView() != null);
        return tabs.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static String latestTitle() {
        // Reads whichever alert dialog was shown last, so it is called right after the action that
        // raises the alert.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Before
    public void signInAndStart() throws Exception {
        tabs = signInAndOpenTabs();
    }

    Fragment show(String id) {
        return show(tabs, id, null);
    }

    /** Taps CHECK IN and lets the phone report a fix at the given place. */
    void checkInAt(double latitude, double longitude) {
        checkInAt(tabs, latitude, longitude);
    }

    /** As a signed-in user with location on and allowed, taps CHECK IN and lets the phone report a fix. */
    static View checkInAt(TabsActivity tabs, double latitude, double longitude) {
        // Permission and location mode are set before the tap, and the reading is pushed after it,
        // so the reading comes once the screen has asked for location.
        allowLocation();
        View view = show(tabs, "CarWashServices", null).getView();
        view.findViewById(R.id.button_car_wash_services_check_in).performClick();
        reportFix(latitude, longitude);
        // The condition is already true. The call is used only to let the work started by the
        // reading run before the view is returned.
        waitFor(() -> true);
        return view;
    }

    /** Turns location on, at high accuracy, and allows it to the app. */
    static void allowLocation() {
        shadowOf(AppManager.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    /** Lets the phone's GPS report a fix at the given place, now. */
    static void reportFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The time is set to now so the reading is current rather than stale.
        fix.setTime(System.currentTimeMillis());
        // The shadow location manager hands the reading to the listeners registered for the GPS
        // provider.
        shadowOf((LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    @Test
    public void checkInInsideRadiusShowsLocationAndSavesNewLocation() {
        BackendServer.answer("savelocationid", "{}");
        BackendServer.answer("getappcontent", content(""));

        // 39.7820, -89.6500 is about 35 m from Main Street at 39.7817, -89.6501, well inside its
        // 150 m radius.
        checkInAt(39.7820, -89.6500);

        View view = tabs.getFragmentManager().findFragmentById(R.id.fragment_container).getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.img_car_wash_services_location).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.button_car_wash_services_check_in_yes).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.button_car_wash_services_check_in_no).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.button_car_wash_services_check_in).getVisibility());
        // A successful check-in stores location id 1 both in preferences and as a OneSignal tag.
        assertEquals("1", preferences().getString(PREFIX + "KEY_LOCATION_ID", ""));
        assertEquals("1", OneSignal.getTags().optString("locationId"));
        // The backend calls answer asynchronously, hence the wait. savelocationid must go as a
        // POST, and getappcontent is asked again for the new location.
        waitFor(() -> BackendServer.last("savelocationid") != null && BackendServer.last("getappcontent") != null);
        assertEquals("POST", BackendServer.last("savelocationid").method);
        assertEquals("1", BackendServer.last("savelocationid").param("locationid"));
        assertEquals("1", BackendServer.last("getappcontent").param("locationid"));
    }

    @Test
    public void fixOutsideEveryRadiusShowsSorry() {
        // 40.5000, -88.0000 lies roughly 160 km from Main Street and farther than 100 m from Oak
        // Avenue, so it falls outside every radius.
        checkInAt(40.5000, -88.0000);

        assertEquals("Sorry!", latestTitle());
        assertTrue(latestMessage().contains("not close enough"));
        assertEquals("", preferences().getString(PREFIX + "KEY_LOCATION_ID", ""));
    }

    /** Content without a background image or a logo still gives a check-in that works. */
    @Test
    public void checkInWorksWithoutBackgroundImageAndLogo() throws Exception {
        // appContent is the object set in signInAndOpenTabs, so removing keys here changes what
        // the screen reads when it is shown.
        AppManager.getInstance().appContent.getJSONObject("styles").remove("viewBackgroundImageUrl");
        AppManager.getInstance().appContent.getJSONObject("carwashservices").remove("carWashLogoImageUrl");

        checkInAt(40.5000, -88.0000);

        assertEquals("Sorry!", latestTitle());
    }

    @Test
    public void comingSoonLocationShowsNotYetAvailable() {
        // 39.8501, -89.5001 is about 14 m from Oak Avenue, inside its 100 m radius. That location
        // is marked coming soon, so nothing is stored and CHECK IN stays visible.
        checkInAt(39.8501, -89.5001);

        assertTrue(latestMessage().contains("not yet available"));
        assertEquals("", preferences().getString(PREFIX + "KEY_LOCATION_ID", ""));
        View view = tabs.getFragmentManager().findFragmentById(R.id.fragment_container).getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.button_car_wash_services_check_in).getVisibility());
    }

    @Test
    public void locationModeOffAsksToTurnOnLocationServices() {
        shadowOf(AppManager.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted while the mode is off, so the only thing that fails is the
        // location-services check.
        Settings.Secure.putInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);

        show("CarWashServices").getView().findViewById(R.id.button_car_wash_services_check_in).performClick();

        assertEquals("Turn on Location Services", latestTitle());
    }

    @Test
    public void storedWashCodePurchaseOpensWashCodeAtOnce() {
        // A stored purchase code makes the services screen hand over to the wash code screen. The
        // test therefore waits on the fragment type rather than using show.
        preferences().edit().putString(PREFIX + "KEY_WASH_CODE_PURCHASE", "12345").commit();

        tabs.displayFragment("CarWashServices", "", false, null);
        waitFor(() -> tabs.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof CarWashServicesWashCodeFragment);

        View view = tabs.getFragmentManager().findFragmentById(R.id.fragment_container).getView();
        assertEquals("12345", ((android.widget.TextView) view.findViewById(R.id.text_car_wash_services_wash_code)).getText().toString());
    }

    @Test
    public void googlePromptShowsWhenGoogleReviewsUrlIsSet() throws Exception {
        AppManager.getInstance().appContent = new JSONObject(content("https://reviews.example/main-street"));
        // The counter is preset to 5. After the first answer it must read 6, one step for that
        // interaction.
        preferences().edit().putInt(PREFIX + "KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 5).commit();

        show("CarWashServices");

        assertEquals("How has your experience been so far, Sam?", latestTitle());
        // The positive button answers the first question, and the follow-up alert then asks for a
        // Google rating.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertTrue(latestMessage().contains("rate us on Google Reviews"));
        assertEquals(6, preferences().getInt(PREFIX + "KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0));
    }

    @Test
    public void yelpPromptShowsWithoutGoogleReviewsUrlAndOpensYelpPage() {
        preferences().edit().putInt(PREFIX + "KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 5).commit();

        show("CarWashServices");

        assertEquals("How has your experience been so far, Sam?", latestTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        AlertDialog excellent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(excellent).getMessage().toString().contains("rate us on Yelp"));
        excellent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        Intent page = shadowOf(tabs).getNextStartedActivity();
        assertEquals("http://www.yelp.example/biz/main-street-car-wash", page.getDataString());
        assertTrue(preferences().getBoolean(PREFIX + "KEY_YELP_REVIEW_PROMPT_USER_RESPONDED", false));
    }
}
