/*
 * Exercises the network app flow, in which a user picks one car wash from a list of locations and
 * then starts washing there. Locations come from network content, either fetched by the loading
 * activity or placed straight into the app manager, and the choice is stored in preferences as an
 * app id and location id pair. The summary activity reads that pair and either shows the chosen
 * location or sends the user to the locations list. Start Washing fetches app content and menu
 * items for the location before opening the tabs activity. Choosing a location of another app
 * clears the stored session, while this app's own id keeps it.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brarotra.BraroTraCarWash.activities.LoadingActivity;
import com.brarotra.BraroTraCarWash.activities.NetworkAppLocationsActivity;
import com.brarotra.BraroTraCarWash.activities.NetworkAppSummaryActivity;
import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;

public class NetworkAppTest extends AppTestCase {

    /**
     * Prefix shared by every preference key the app uses; the tests append the key name to it.
     */
    private static final String KEY = "com.brarotra.BraroTraCarWash.";

    /**
     * Two locations: the first carries this app's id and the second a different one, so the tests
     * can reach both the keep-session path and the clear-session path.
     */
    private static final String NETWORK_APP_CONTENT = "{\"networkapp\": {\"networkAppName\": \"Wash Network\", \"distanceUnit\": \"mi\"},"
            + " \"styles\": {\"buttonEnabledBackgroundColorTopLeft\": \"rgb(0,122,255)\", \"buttonEnabledBackgroundColorBottomRight\": \"rgb(0,90,200)\"},"
            + " \"locations\": ["
            + "{\"appId\": \"YOUR_APP_ID\", \"locationId\": \"1\", \"imageUrl\": \"https://api.mobile-platform.example/images/l1.png\", \"locationName\": \"East Wash\", \"address\": \"1 East Road\", \"city\": \"Dover\", \"state\": \"DE\"},"
            + "{\"appId\": \"OTHER_APP_ID\", \"locationId\": \"7\", \"imageUrl\": \"https://api.mobile-platform.example/images/l7.png\", \"locationName\": \"West Wash\", \"address\": \"7 West Road\", \"city\": \"Dover\", \"state\": \"DE\"}]}";

    /**
     * Minimal app content, served when Start Washing fetches content for the chosen location.
     */
    private static final String APP_CONTENT = "{\"styles\": {}, \"settings\": {\"activeSubscription\": \"N\"}, \"locations\": []}";

    @Test
    public void loaderRequestsNetworkContent() {
        BackendServer.answer("getnetworkappcontent", NETWORK_APP_CONTENT);

        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // Finishing alone does not prove that the network content was stored, so the test waits
        // for both conditions.
        waitFor(() -> activity.isFinishing() && AppManager.getInstance().networkAppContent != null);

        assertNotNull(BackendServer.last("getnetworkappcontent"));
        // Both locations from the answer are kept, including the one belonging to the other app.
        assertEquals(2, AppManager.getInstance().networkAppContent.optJSONArray("locations").length());
    }

    @Test
    public void chooseSecondLocationAndStartWashing() throws Exception {
        AppManager.getInstance().networkAppContent = new JSONObject(NETWORK_APP_CONTENT);
        signIn();

        // Nothing chosen yet: the summary opens the locations list.
        NetworkAppSummaryActivity first = Robolectric.buildActivity(NetworkAppSummaryActivity.class).setup().get();
        // With no stored choice, the summary at once starts the locations activity.
        Intent toLocations = shadowOf(first).getNextStartedActivity();
        assertEquals(NetworkAppLocationsActivity.class.getName(), toLocations.getComponent().getClassName());

        // The locations screen is built from the very intent the summary started, so it receives
        // whatever extras that intent carries.
        NetworkAppLocationsActivity locations = Robolectric.buildActivity(NetworkAppLocationsActivity.class, toLocations).setup().get();
        ListView list = locations.findViewById(R.id.listview_network_app_locations);
        // Row index 1 is West Wash, the location that carries the other app's id.
        View secondRow = list.getAdapter().getView(1, null, list);
        assertEquals("7 West Road", ((TextView) secondRow.findViewById(R.id.text_network_app_locations_item_address)).getText().toString());
        // Clicking the row stores the choice, finishes the list and starts a fresh summary.
        list.performItemClick(secondRow, 1, 1);

        assertTrue(locations.isFinishing());
        // The next summary is built from the intent that the list started.
        NetworkAppSummaryActivity summary = Robolectric.buildActivity(NetworkAppSummaryActivity.class, shadowOf(locations).getNextStartedActivity()).setup().get();
        ListView selected = summary.findViewById(R.id.listview_selected_car_washes);
        assertEquals(1, selected.getAdapter().getCount());
        assertEquals("West Wash", ((TextView) selected.getAdapter().getView(0, null, selected).findViewById(R.id.text_network_app_location_name)).getText().toString());
        // Once a choice exists, the select button reads Change rather than Select.
        assertEquals("Change Your Car Wash", ((Button) summary.findViewById(R.id.button_network_app_summary_select_car_wash)).getText().toString());
        Button startWashing = summary.findViewById(R.id.button_network_app_summary_start_washing);
        assertTrue(startWashing.isEnabled());

        // Start Washing requests both content and menu items, and each one needs an answer before
        // the tabs activity is opened.
        BackendServer.answer("getappcontent", APP_CONTENT);
        BackendServer.answer("getmenuitems", "[]");
        startWashing.performClick();
        // The tabs activity is started only after those requests complete, so the test waits for
        // the started intent.
        waitFor(() -> shadowOf(summary).peekNextStartedActivity() != null);

        assertEquals(TabsActivity.class.getName(), shadowOf(summary).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(AppManager.getInstance().appContent);
        assertNotNull(AppManager.getInstance().menuItems);
        // The chosen location id 7 becomes the active location and is sent with both requests.
        assertEquals("7", preferences().getString(KEY + "KEY_LOCATION_ID", ""));
        assertEquals("7", BackendServer.last("getappcontent").param("locationid"));
        assertEquals("7", BackendServer.last("getmenuitems").param("locationid"));
        // Another app than this one: the user's session is cleared.
        assertFalse(preferences().getBoolean(KEY + "KEY_USER_LOGGED_IN", true));
        // The stored email is blanked to an empty string, and the content request then carries an
        // empty email.
        assertEquals("", preferences().getString(KEY + "KEY_USER_EMAIL_ADDRESS", "?"));
        assertEquals("", BackendServer.last("getappcontent").param("email"));
    }

    @Test
    public void startWashingAtThisAppKeepsTheSession() throws Exception {
        AppManager.getInstance().networkAppContent = new JSONObject(NETWORK_APP_CONTENT);
        signIn();
        // The stored choice points at this app's own location 1.
        choose("YOUR_APP_ID", "1");

        NetworkAppSummaryActivity summary = Robolectric.buildActivity(NetworkAppSummaryActivity.class).setup().get();
        summary.findViewById(R.id.button_network_app_summary_start_washing).performClick();

        // These are checked right after the click: the session flag and email survive, and
        // location 1 becomes the active location.
        assertTrue(preferences().getBoolean(KEY + "KEY_USER_LOGGED_IN", false));
        assertEquals("ann@mail.example", preferences().getString(KEY + "KEY_USER_EMAIL_ADDRESS", ""));
        assertEquals("1", preferences().getString(KEY + "KEY_LOCATION_ID", ""));
    }

    /** Coming back to the summary from the tabs screen enables both buttons again. */
    @Test
    public void buttonsAreEnabledAgainWhenTheSummaryResumes() throws Exception {
        AppManager.getInstance().networkAppContent = new JSONObject(NETWORK_APP_CONTENT);
        signIn();
        choose("YOUR_APP_ID", "1");
        BackendServer.answer("getappcontent", APP_CONTENT);
        BackendServer.answer("getmenuitems", "[]");

        // The controller is kept so the same activity can later be stopped and brought back
        // through its lifecycle.
        ActivityController<NetworkAppSummaryActivity> controller = Robolectric.buildActivity(NetworkAppSummaryActivity.class).setup();
        NetworkAppSummaryActivity summary = controller.get();
        Button selectCarWash = summary.findViewById(R.id.button_network_app_summary_select_car_wash);
        Button startWashing = summary.findViewById(R.id.button_network_app_summary_start_washing);
        startWashing.performClick();
        waitFor(() -> shadowOf(summary).peekNextStartedActivity() != null);
        // Start Washing disables itself while the tabs activity is being opened.
        assertFalse(startWashing.isEnabled());
        controller.pause().stop();

        // Returning to the summary runs restart, start and resume, and that path must turn both
        // buttons back on.
        controller.restart().start().resume();

        assertTrue(selectCarWash.isEnabled());
        assertTrue(startWashing.isEnabled());
    }

    @Test
    public void startWashingWaitsForTheMenuItems() throws Exception {
        AppManager.getInstance().networkAppContent = new JSONObject(NETWORK_APP_CONTENT);
        // No session is stored here, and the choice belongs to the other app.
        choose("OTHER_APP_ID", "7");
        BackendServer.answer("getappcontent", APP_CONTENT);
        // A menu answer that is not JSON must keep the tabs activity from starting, even though
        // the content loaded.
        BackendServer.answer("getmenuitems", "not json");

        NetworkAppSummaryActivity summary = Robolectric.buildActivity(NetworkAppSummaryActivity.class).setup().get();
        summary.findViewById(R.id.button_network_app_summary_start_washing).performClick();
        // The test waits for both requests and then drains the main looper, so any reaction to the
        // bad answer has run before the check.
        waitFor(() -> AppManager.getInstance().appContent != null && BackendServer.last("getmenuitems") != null);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(summary).getNextStartedActivity());
    }

    @Test
    public void choiceNoLongerInTheNetworkShowsNoCarWashSelected() throws Exception {
        AppManager.getInstance().networkAppContent = new JSONObject(NETWORK_APP_CONTENT);
        // Location 9 is not in the network content, so the stored choice matches no row.
        choose("OTHER_APP_ID", "9");

        NetworkAppSummaryActivity summary = Robolectric.buildActivity(NetworkAppSummaryActivity.class).setup().get();

        // The selected list is hidden and the info message takes its place.
        assertEquals(View.GONE, summary.findViewById(R.id.listview_selected_car_washes).getVisibility());
        assertTrue(((TextView) summary.findViewById(R.id.text_network_app_summary_info_message)).getText().toString().startsWith("No Car Wash\nSelected Yet."));
        assertEquals("Select Your Car Wash", ((Button) summary.findViewById(R.id.button_network_app_summary_select_car_wash)).getText().toString());
        // Without a choice that matches, Start Washing stays disabled.
        assertFalse(summary.findViewById(R.id.button_network_app_summary_start_washing).isEnabled());
    }

    /**
     * Stores a signed-in session with email, first name and access token; commit writes
     * synchronously, so the activity reads these values at once.
     */
    private static void signIn() {
        preferences().edit()
                .putBoolean(KEY + "KEY_USER_LOGGED_IN", true)
                .putString(KEY + "KEY_USER_EMAIL_ADDRESS", "ann@mail.example")
                .putString(KEY + "KEY_USER_FIRST_NAME", "Ann")
                .putString(KEY + "KEY_ACCESS_TOKEN", "T-1")
                .commit();
    }

    /**
     * Stores a location choice directly, as picking a row in the list would, without going through
     * the list.
     */
    private static void choose(String appId, String locationId) {
        preferences().edit()
                .putString(KEY + "KEY_APP_ID_SELECTED", appId)
                .putString(KEY + "KEY_LOCATION_ID_SELECTED", locationId)
                .commit();
    }
}
