/*
 * Checks how the loading activity handles content that lists a single location: it picks that
 * location, stores it, tags it in OneSignal, saves it on the backend and reloads the content and
 * menu items for it. A Stripe customer is created only when both a stored email and a Stripe
 * publishable key are present. Each test starts with a stored device id, and the backend answers
 * only what the test sets up.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brarotra.BraroTraCarWash.activities.LoadingActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.onesignal.OneSignal;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import backend.BackendServer;

public class FirstLocationTest extends AppTestCase {

    /**
     * The %s is placed inside the single location object, so a test can add fields such as a
     * Stripe key or nothing at all.
     */
    private static final String ONE_LOCATION = "{\"styles\": {}, \"settings\": {\"activeSubscription\": \"N\"}, \"locations\": [{\"locationId\": \"L-7\", \"locationName\": \"Elm Street\"%s}]}";

    @Before
    public void storeDevice() {
        preferences().edit().putString("com.brarotra.BraroTraCarWash.KEY_DEVICE_ID", "D-LOC").commit();
    }

    @Test
    public void onlyLocationIsChosenSavedAndContentReloaded() {
        preferences().edit().putString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "ann@mail.example").commit();
        BackendServer.answer("getappcontent", String.format(ONE_LOCATION, ", \"stripeApiPublishableKey\": \"pk_test_7\""));

        // With no stored location id, the activity chooses the only listed location by itself.
        Robolectric.buildActivity(LoadingActivity.class).setup();

        // Two content requests and two menu requests are expected: the first load, then the reload
        // with the chosen location id.
        waitFor(() -> BackendServer.requests("getappcontent").size() == 2 && BackendServer.requests("getmenuitems").size() == 2
                && BackendServer.last("savelocationid") != null && BackendServer.last("stripecreatecustomerid") != null);
        assertEquals("L-7", preferences().getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", ""));
        assertEquals("L-7", OneSignal.getTags().optString("locationId"));
        BackendServer.Request saved = BackendServer.last("savelocationid");
        assertEquals("POST", saved.method);
        assertEquals("L-7", saved.param("locationid"));
        assertEquals("D-LOC", saved.param("deviceid"));
        assertEquals("ann@mail.example", saved.param("email"));
        assertEquals("L-7", BackendServer.last("getappcontent").param("locationid"));
        assertEquals("L-7", BackendServer.last("getmenuitems").param("locationid"));
        BackendServer.Request stripe = BackendServer.last("stripecreatecustomerid");
        // The app id parameter has to be exactly "YOUR_APP_ID".
        assertEquals("YOUR_APP_ID", stripe.param("appid"));
        assertEquals("L-7", stripe.param("locationid"));
        assertEquals("ann@mail.example", stripe.param("email"));
    }

    @Test
    public void noStripeCustomerWithoutEmailOrKey() {
        BackendServer.answer("getappcontent", String.format(ONE_LOCATION, ", \"stripeApiPublishableKey\": \"pk_test_7\""));
        Robolectric.buildActivity(LoadingActivity.class).setup();
        waitFor(() -> BackendServer.last("savelocationid") != null);

        // The location id is removed so that the second run chooses and saves again; this time an
        // email is stored but the content has no Stripe key.
        preferences().edit().remove("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID")
                .putString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "ann@mail.example").commit();
        // reset() clears the first run's recorded requests and answers.
        BackendServer.reset();
        BackendServer.answer("getappcontent", String.format(ONE_LOCATION, ""));
        Robolectric.buildActivity(LoadingActivity.class).setup();
        // One "Save Location ID" log is written per run, so a count of two means the second run
        // has saved.
        waitFor(() -> ShadowLog.getLogsForTag("INFO").stream().filter(log -> log.msg.startsWith("Save Location ID")).count() == 2);

        // The check uses the log because the recorded requests were reset; no line may mention the
        // Stripe call.
        assertTrue(ShadowLog.getLogsForTag("INFO").stream().noneMatch(log -> log.msg.contains("stripecreatecustomerid")));
    }
}
