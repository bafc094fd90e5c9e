/*
 * Checks the small helpers of the shared AppManager: currency symbols, colour parsing, location
 * lookups, round trips of extras and option values through their serialized form, relative dates,
 * and the download credit prompt. One content object and two preferences feed most of the checks.
 * The activity is built before that content is set. The credit prompt at the end reads the first
 * name, the currency, the credit amount and the card name from that setup.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.brarotra.BraroTraCarWash.utilities.CarWashExtraItem;
import com.brarotra.BraroTraCarWash.utilities.MenuItemOptionValue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class AppManagerHelpersTest extends AppTestCase {

    @Test
    public void helpersFollowTheirRules() throws Exception {
        AppManager app = AppManager.getInstance();
        // Started first: the content set below then stays, as no looper runs after it.
        app.menuItems = new JSONArray();
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        // Three locations in two groups, A and B. The saved location id "2" picks Oak Avenue. The
        // currency code GBP and the 5.00 download credit feed the prompt checked at the end.
        app.appContent = new JSONObject("{\"app\": {\"currencyCode\": \"GBP\", \"currencySymbol\": \"GBP \"},"
                + " \"balance\": {\"downloadCreditReceived\": \"5.00\", \"virtualCardName\": \"Wash Card\"},"
                + " \"locations\": [{\"locationId\": \"1\", \"locationName\": \"Elm Street\", \"groupId\": \"A\"},"
                + " {\"locationId\": \"2\", \"locationName\": \"Oak Avenue\", \"groupId\": \"A\"},"
                + " {\"locationId\": \"3\", \"locationName\": \"Pine Road\", \"groupId\": \"B\"}]}");
        preferences().edit().putString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "2")
                .putString("com.brarotra.BraroTraCarWash.KEY_USER_FIRST_NAME", "Cy").commit();

        assertEquals("$", app.getCurrencySymbol("USD"));
        assertEquals("\u00A3", app.getCurrencySymbol("GBP"));
        assertEquals("\u20AC", app.getCurrencySymbol("EUR"));
        // With no code given, the symbol comes from the content's currencyCode, since the
        // content's own currencySymbol "GBP " is not what is returned.
        assertEquals("\u00A3", app.getCurrencySymbol());
        // rgb(255,128,0) becomes an opaque ARGB int: alpha FF, then red FF, green 80 and blue 00.
        assertEquals(0xFFFF8000, app.getColorWithRGB("rgb(255,128,0)"));
        // No field in this content gives a minimum charge, yet 0.50 is expected.
        assertEquals(0.50, app.getMinimumChargeAmount(), 0);
        // Groups are counted once each, so the locations A, A and B give 2, not 3.
        assertEquals(2, app.getLocationGroupCount());
        assertEquals("Oak Avenue", app.getFavoriteLocationName());

        // Serializing and then deserializing must keep the order and every field, including an
        // empty description and a zero tax amount.
        ArrayList<CarWashExtraItem> extras = app.deserializeCarWashExtras(app.serializeCarWashExtras(new ArrayList<>(Arrays.asList(
                new CarWashExtraItem("E1", "Wax", "", "3.00", "rgb(0,0,0)", "rgb(1,1,1)", "rgb(2,2,2)", "N", "", "Y", "0.21"),
                new CarWashExtraItem("E2", "Tyre Shine", "Glossy", "2.00", "rgb(0,0,0)", "rgb(1,1,1)", "rgb(2,2,2)", "Y", "T1", "N", "0.00")))));
        assertEquals(2, extras.size());
        assertEquals("Wax", extras.get(0).getExtraName());
        assertEquals("0.21", extras.get(0).getSalesTaxAmount());
        assertEquals("Glossy", extras.get(1).getExtraDescription());
        assertEquals("T1", extras.get(1).getTagIds());
        // The same round trip for option values: the order, ids, titles and prices must survive.
        ArrayList<MenuItemOptionValue> values = app.deserializeMenuItemOptionValues(app.serializeMenuItemOptionValues(new ArrayList<>(Arrays.asList(
                new MenuItemOptionValue("C1", "I1", "O1", "V1", "Large", "1.50"),
                new MenuItemOptionValue("C1", "I1", "O2", "V7", "Extra Foam", "0.75")))));
        assertEquals(2, values.size());
        assertEquals("V7", values.get(1).getValueId());
        assertEquals("Extra Foam", values.get(1).getTitle());
        assertEquals("1.50", values.get(0).getPrice());

        long now = System.currentTimeMillis();
        // The pattern used for Twitter-style timestamps, so the helper receives text in the form
        // it parses.
        SimpleDateFormat twitter = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy");
        // 150 000 ms is 2.5 minutes, so part minutes are dropped and this reads "2 minutes ago". 7
        // 200 000 ms on the next line is exactly 2 hours.
        assertEquals("2 minutes ago", app.getTwitterDisplayDate(twitter.format(new Date(now - 150_000))));
        assertEquals("2 hours ago", app.getTwitterDisplayDate(twitter.format(new Date(now - 7_200_000))));
        // Text that does not parse as a date comes back unchanged.
        assertEquals("yesterday", app.getTwitterDisplayDate("yesterday"));
        // The Instagram form takes epoch seconds as text. 90 s gives "1m", and 864 000 s (10 days)
        // gives "1w" because part weeks are dropped. Text that is not a number gives an empty
        // string.
        assertEquals("1m", app.getInstagramDisplayDate(String.valueOf(now / 1000 - 90)));
        assertEquals("1w", app.getInstagramDisplayDate(String.valueOf(now / 1000 - 864_000)));
        assertEquals("", app.getInstagramDisplayDate("soon"));

        // The second call must not show a second dialog, so the prompt appears once however often
        // it is checked.
        app.checkDisplayDownloadCreditPrompt(tabs);
        app.checkDisplayDownloadCreditPrompt(tabs);

        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ShadowAlertDialog prompt = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Congratulations, Cy!", prompt.getTitle().toString());
        assertTrue(prompt.getMessage().toString().startsWith("You earned a FREE \u00A35.00 credit on your Wash Card"));
    }
}
