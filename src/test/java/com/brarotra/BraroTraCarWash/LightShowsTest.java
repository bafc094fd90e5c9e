/*
 * Checks the light show list reached from the car wash services flow. It requests shows for the
 * stored location and fills a list with name and description rows. A tap writes the chosen show id
 * into the shared parameters map and moves on to the Stripe payment screen. An empty answer hides
 * the list and shows a message in its place.
 */
package com.brarotra.BraroTraCarWash;

import static com.brarotra.BraroTraCarWash.CarWashServicesTest.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brarotra.BraroTraCarWash.activities.TabsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;

import backend.BackendServer;

public class LightShowsTest extends AppTestCase {

    TabsActivity tabs;
    /**
     * Passed by reference to the screen, which writes the chosen light show id back into it, so
     * the tap test reads its result from this map.
     */
    HashMap<String, String> params = new HashMap<>();

    @Before
    public void signIn() throws Exception {
        tabs = CarWashServicesTest.signInAndOpenTabs();
        // Location 1 is the id the getlightshows request is expected to carry.
        preferences().edit().putString(PREFIX + "KEY_LOCATION_ID", "1").commit();
        // The program chosen on the screen before.
        params.put(PREFIX + "KEY_SELECTED_SERVICE_ID", "S-1");
        params.put(PREFIX + "KEY_SELECTED_PROGRAM_ID", "P-1");
        params.put(PREFIX + "KEY_SELECTED_PROGRAM_NAME", "Deluxe Wash");
    }

    /**
     * Reads the text of the TextView with the given id under the given view; a view of another
     * type there throws ClassCastException.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsEachShowAndTappingOnePassesItsId() {
        BackendServer.answer("getlightshows", "[{\"lightShowId\": \"LS-1\", \"showName\": \"Aurora\", \"showDescription\": \"Greens and blues\", \"showImageUrl\": \"https://www.service.example/aurora.png\"},"
                + "{\"lightShowId\": \"LS-2\", \"showName\": \"Sunset\", \"showDescription\": \"Warm reds\", \"showImageUrl\": \"https://www.service.example/sunset.png\"}]");

        View view = CarWashServicesTest.show(tabs, "CarWashServicesLightShows", params).getView();
        ListView list = view.findViewById(R.id.listview_light_shows);
        // The adapter is set only after the asynchronous answer arrives, so counting rows any
        // earlier would fail.
        waitFor(() -> list.getAdapter() != null);

        assertEquals("1", BackendServer.last("getlightshows").param("locationid"));
        assertEquals(2, list.getAdapter().getCount());
        // Builds row 1, the second show (Sunset), straight from the adapter, so the check does not
        // depend on the list having laid out its children.
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Sunset", text(second, R.id.text_light_show_name));
        assertEquals("Warm reds", text(second, R.id.text_light_show_description));
        second.performClick();
        assertEquals("LS-2", params.get(PREFIX + "KEY_LIGHT_SHOW_ID"));
        // The INFO log line is the evidence that the next screen was requested.
        assertTrue(ShadowLog.getLogsForTag("INFO").stream().anyMatch(log -> log.msg.startsWith("Display Fragment [CarWashServicesPaymentStripe]")));
    }

    @Test
    public void emptyAnswerShowsNoLightShowsAvailable() {
        BackendServer.answer("getlightshows", "[]");

        View view = CarWashServicesTest.show(tabs, "CarWashServicesLightShows", params).getView();
        // Both conditions matter: the request must have gone out, and the message must have left
        // its Loading... placeholder, or the empty-answer text may not be set yet.
        waitFor(() -> BackendServer.last("getlightshows") != null && !text(view, R.id.text_car_wash_services_light_shows_info_message).equals("Loading..."));

        assertEquals("No Light Shows Available", text(view, R.id.text_car_wash_services_light_shows_info_message));
        assertEquals(View.GONE, view.findViewById(R.id.listview_light_shows).getVisibility());
    }
}
