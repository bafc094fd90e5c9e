/*
 * Tests the tab host's bottom bar and screen switching, with content and menu items written
 * straight into AppManager before each test. The signed-in flag and first name in preferences
 * decide what the RFID instructions screen shows. A screen id that has no fragment class leaves
 * the current screen in place.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.fragments.CarWashRfidInstructionsFragment;
import com.brarotra.BraroTraCarWash.utilities.AppManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class TabsTest extends AppTestCase {

    @Before
    public void loadContent() throws Exception {
        // The RFID screen reads its description from carwashmembership.carWashRfidInstructions;
        // the empty styles object is still present because the screens look it up.
        AppManager.getInstance().appContent = new JSONObject("{\"styles\": {}, \"carwashmembership\": {\"carWashRfidInstructions\": \"Hold your tag to the reader.\"}}");
        // Each menu item becomes one bar button in array order, so index 0 is Home and index 1 is
        // RFID.
        AppManager.getInstance().menuItems = new JSONArray("[{\"menuItemId\": \"7\", \"fragmentId\": \"HomeDashboard\", \"title\": \"Home\"},"
                + " {\"menuItemId\": \"8\", \"fragmentId\": \"CarWashRfidInstructions\", \"title\": \"RFID\"}]");
    }

    /**
     * The wait's condition is already true, so the call only gives waitFor its turn before the
     * container is read; the result is whatever fragment sits in the container afterwards, or
     * null.
     */
    private static Fragment shownFragment(TabsActivity tabs) {
        waitFor(() -> true);
        return tabs.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void signedInTheRfidTabShowsTheWelcomeAndInstructions() {
        // With the signed-in flag set, the welcome line is built from the first name, so Alex
        // gives "Welcome, Alex!".
        preferences().edit().putBoolean("com.brarotra.BraroTraCarWash.KEY_USER_LOGGED_IN", true)
                .putString("com.brarotra.BraroTraCarWash.KEY_USER_FIRST_NAME", "Alex").commit();
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        LinearLayout bar = tabs.getBottomButtonBar();
        assertEquals(2, bar.getChildCount());
        // Every bar button is a LinearLayout whose first child is the title TextView.
        assertEquals("RFID", ((TextView) ((LinearLayout) bar.getChildAt(1)).getChildAt(0)).getText().toString());

        // One click both marks the button selected and displays the screen for that menu item,
        // which the next three assertions check.
        bar.getChildAt(1).performClick();

        Fragment fragment = shownFragment(tabs);
        assertTrue(fragment instanceof CarWashRfidInstructionsFragment);
        assertTrue(bar.getChildAt(1).isSelected());
        assertEquals("Welcome, Alex!", ((TextView) tabs.findViewById(R.id.text_car_wash_rfid_instructions_welcome)).getText().toString());
        assertEquals("Hold your tag to the reader.", ((TextView) tabs.findViewById(R.id.text_car_wash_rfid_instructions_description)).getText().toString());
    }

    @Test
    public void screensOutsideThisCodeBaseLeaveTheCurrentScreen() {
        // Preferences start empty here, so this runs signed out on the first tab.
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        // The first tab, HomeDashboard, has no screen here.
        assertNull(shownFragment(tabs));

        preferences().edit().putBoolean("com.brarotra.BraroTraCarWash.KEY_USER_LOGGED_IN", true).commit();
        tabs.displayFragment("CarWashRfidInstructions", "RFID", false, null);
        Fragment rfid = shownFragment(tabs);
        // AccountOverview has no fragment here, so the request is dropped and the very same RFID
        // instance stays in the container.
        tabs.displayFragment("AccountOverview", "Welcome", false, null);
        assertSame(rfid, shownFragment(tabs));

        // Signed out, the RFID screen hands over to AccountOverview, which is not here.
        preferences().edit().putBoolean("com.brarotra.BraroTraCarWash.KEY_USER_LOGGED_IN", false).commit();
        // Signed out, the RFID screen still comes up but leaves its welcome line empty instead of
        // greeting anyone.
        tabs.getBottomButtonBar().getChildAt(1).performClick();
        assertTrue(shownFragment(tabs) instanceof CarWashRfidInstructionsFragment);
        assertEquals("", ((TextView) tabs.findViewById(R.id.text_car_wash_rfid_instructions_welcome)).getText().toString());

        // A screen with no back handling of its own leaves back to Android.
        tabs.onBackPressed();
        // The RFID fragment does not consume back, so TabsActivity passes the press on to the
        // default handling and finishes.
        assertTrue(tabs.isFinishing());
    }
}
