/*
 * Covers the startup path through LoadingActivity. The loader fetches app content and menu items,
 * registers a device when none is stored or logs access with the stored device id, then opens
 * WelcomeActivity or, once onboarding is completed, TabsActivity. The @Before answers give each
 * backend call used here a reply. Single tests pause the request queue, preload content or strip
 * network capabilities to check that the loader still moves on exactly once and sends no content
 * request offline.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;

import com.brarotra.BraroTraCarWash.activities.LoadingActivity;
import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.activities.WelcomeActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import backend.BackendServer;

public class LaunchTest extends AppTestCase {

    @Before
    public void answer() {
        // Content with one location and a menu with one entry, answered for every test in the
        // class.
        BackendServer.answer("getappcontent", "{\"app\": {\"languageCode\": \"en\"}, \"styles\": {}, \"settings\": {\"activeSubscription\": \"N\"}, \"locations\": [{\"locationId\": \"1\"}]}");
        BackendServer.answer("getmenuitems", "[{\"menuItemId\": \"1\", \"fragmentId\": \"HomeDashboard\", \"title\": \"Home\"}]");
        BackendServer.answer("createappuserdevice", "{\"error\": false, \"deviceId\": \"D-1\"}");
        BackendServer.answer("logaccess", "{\"error\": false}");
    }

    @Test
    public void firstLaunchLoadsContentCreatesDeviceAndOpensWelcome() {
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();

        // The test waits for the loader to finish and for the device id to be stored, since the
        // device reply may arrive after the loader leaves.
        waitFor(() -> activity.isFinishing() && preferences().contains("com.brarotra.BraroTraCarWash.KEY_DEVICE_ID"));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        BackendServer.Request created = BackendServer.last("createappuserdevice");
        assertEquals("POST", created.method);
        assertEquals("YOUR_APP_ID", created.param("appid"));
        assertEquals("android", created.param("ostype"));
        assertEquals("D-1", preferences().getString("com.brarotra.BraroTraCarWash.KEY_DEVICE_ID", ""));
    }

    @Test
    public void getStartedCompletesOnboardingAndTheNextLaunchLogsAccessAndOpensTabs() {
        // Menu items are set ahead because the tabs opened by Get Started read them.
        AppManager.getInstance().menuItems = new JSONArray();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals("Get Started", ((Button) welcome.findViewById(R.id.button_welcome_get_started)).getText().toString());

        welcome.findViewById(R.id.button_welcome_get_started).performClick();

        assertTrue(preferences().getBoolean("com.brarotra.BraroTraCarWash.KEY_USER_COMPLETED_ONBOARDING", false));
        assertEquals(TabsActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        // A stored device id marks a returning install. The loader then logs access with that id
        // and queues no createappuserdevice request, which is what the zero count shows.
        preferences().edit().putString("com.brarotra.BraroTraCarWash.KEY_DEVICE_ID", "D-7").commit();
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        waitFor(loading::isFinishing);

        assertEquals(TabsActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
        assertEquals("D-7", BackendServer.last("logaccess").param("deviceid"));
        assertEquals(0, queued("createappuserdevice"));
    }

    /** A loader stopped before its content arrives opens the next screen once it is started again. */
    @Test
    public void loaderLeftBeforeTheContentArrivesMovesOnWhenReturnedTo() {
        // A slow network: no request goes out until the loader has stopped.
        AppManager.getInstance().httpRequestQueue.stop();
        // The loader is paused and stopped before any reply exists, and the replies then land
        // while it is stopped.
        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class).setup();
        controller.pause().stop();
        AppManager.getInstance().httpRequestQueue.start();
        waitFor(() -> AppManager.getInstance().appContent != null && AppManager.getInstance().menuItems != null);

        // Restarting brings the stopped loader back, and it must notice the content that already
        // arrived and open Welcome.
        controller.restart();

        assertTrue(controller.get().isFinishing());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Content broadcasts that follow the one that finished the loader start no second screen. */
    @Test
    public void loaderThatAlreadyHoldsTheContentOpensTheNextScreenOnce() {
        // Content and menu items are present before launch, and the test waits until both
        // responses are logged so that later content broadcasts have been delivered.
        AppManager.getInstance().appContent = new JSONObject();
        AppManager.getInstance().menuItems = new JSONArray();
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();

        waitFor(() -> QrCodeOrderTest.logged("Web Service Response (Get Menu Items)") && QrCodeOrderTest.logged("Web Service Response (Get App Content)"));

        assertEquals(WelcomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A second read returns null, so no second activity was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutNetworkTheLoaderSaysSoAndRequestsNoAppContent() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppManager.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network gets empty capabilities, so the app sees no internet connection.
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());

        Robolectric.buildActivity(LoadingActivity.class).setup();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet Connection", shadowOf(alert).getTitle().toString());
        // No getappcontent request was queued while offline.
        assertEquals(0, queued("getappcontent"));
    }
}
