/*
 * Covers geofencing from start to finish: the loading activity fetches content and starts
 * GeofenceConfigurationService, which registers the content's geofence, or removes the old one
 * when the content has none. Delivering an enter transition starts
 * GeofenceTransitionsIntentService, which posts requestgeonotification with the stored app, device
 * and location ids. Started services do not run on their own here, so the tests pick each one from
 * the started-service queue and run it.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;

import com.brarotra.BraroTraCarWash.activities.LoadingActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.brarotra.BraroTraCarWash.utilities.GeofenceConfigurationService;
import com.brarotra.BraroTraCarWash.utilities.GeofenceTransitionsIntentService;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import backend.BackendServer;

public class GeofenceTest extends AppTestCase {

    /**
     * The %s adds a top-level field after the locations list, such as a geofence object, or
     * nothing at all.
     */
    private static final String CONTENT = "{\"styles\": {}, \"settings\": {\"activeSubscription\": \"N\"}, \"locations\": [{\"locationId\": \"L-GEO\"}, {\"locationId\": \"L-OTHER\"}]%s}";

    @Before
    public void grantLocationAndStoreIds() {
        // Fine location is granted before each test, ahead of any attempt to register a geofence.
        shadowOf(AppManager.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        preferences().edit()
                .putString("com.brarotra.BraroTraCarWash.KEY_DEVICE_ID", "D-GEO")
                .putString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "L-GEO")
                .commit();
    }

    /**
     * Play services keeps geofences beyond the app: they are dropped.
     */
    @After
    public void removeGeofencesAndRequests() {
        AppManager app = AppManager.getInstance();
        // Removal uses an intent equal to the one the app registers with, so that geofences left
        // by one test do not carry into the next.
        LocationServices.GeofencingApi.removeGeofences(null, PendingIntent.getService(app, 0,
                new Intent(app, GeofenceTransitionsIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
    }

    @Test
    public void contentGeofenceIsRegisteredAndEnteringItRequestsGeoNotification() throws Exception {
        // The geofence lies at 40.1, -75.2 with a 150 m radius.
        BackendServer.answer("getappcontent", String.format(CONTENT, ", \"geofence\": {\"latitude\": \"40.1\", \"longitude\": \"-75.2\", \"radiusMeters\": \"150\"}"));
        BackendServer.answer("requestgeonotification", "{\"error\": false}");

        Robolectric.buildActivity(LoadingActivity.class).setup();
        runStartedService(GeofenceConfigurationService.class);
        waitFor(() -> logged("Add Geofence Request Completed"));

        List<Geofence> geofences = LocationServices.GeofencingApi.getGeofences();
        assertEquals(1, geofences.size());
        // The request id joins latitude, longitude and radius with "-", so the negative longitude
        // gives "40.1" + "-" + "-75.2" + "-" + "150" = "40.1--75.2-150".
        assertEquals("40.1--75.2-150", geofences.get(0).getRequestId());
        assertEquals(40.1, geofences.get(0).getLatitude(), 0);
        assertEquals(-75.2, geofences.get(0).getLongitude(), 0);
        assertEquals(150f, geofences.get(0).getRadius(), 0);

        // The enter transition makes the transitions service start, and that service is then run
        // by hand.
        LocationServices.GeofencingApi.deliverTransition(AppManager.getInstance(), Geofence.GEOFENCE_TRANSITION_ENTER, new Location("gps"));
        runStartedService(GeofenceTransitionsIntentService.class);

        waitFor(() -> BackendServer.last("requestgeonotification") != null);
        BackendServer.Request request = BackendServer.last("requestgeonotification");
        assertEquals("POST", request.method);
        assertEquals("YOUR_APP_ID", request.param("appid"));
        assertEquals("D-GEO", request.param("deviceid"));
        // The location id is the stored L-GEO, not one taken from the content's list.
        assertEquals("L-GEO", request.param("locationid"));
    }

    @Test
    public void contentWithoutGeofenceRemovesTheOldOneAndRegistersNone() {
        // The two contents are served in turn: the first run gets the geofence and the restart
        // gets none.
        BackendServer.answer("getappcontent",
                String.format(CONTENT, ", \"geofence\": {\"latitude\": \"41.5\", \"longitude\": \"-73.9\", \"radiusMeters\": \"80\"}"),
                String.format(CONTENT, ""));

        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        runStartedService(GeofenceConfigurationService.class);
        waitFor(() -> logged("Add Geofence Request Completed"));
        assertEquals(1, LocationServices.GeofencingApi.getGeofences().size());

        // The restart fetches the content again, receives the version without a geofence and
        // starts the configuration service once more.
        activity.getAppContent("com.brarotra.BraroTraCarWash.SOURCE_RESTART");
        runStartedService(GeofenceConfigurationService.class);
        waitFor(() -> logged("No Geofence Defined by User"));

        assertTrue(LocationServices.GeofencingApi.getGeofences().isEmpty());
    }

    /** Runs the next started service of that class as Android would: created, then started. */
    private static void runStartedService(Class<? extends Service> service) {
        // A one-element array lets the lambda keep the matching intent, since the lambda cannot
        // assign to a local variable.
        Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent intent = shadowOf(AppManager.getInstance()).getNextStartedService();
            // getNextStartedService takes each intent off the queue, so intents for other services
            // are dropped while the search goes on.
            if (intent != null && intent.getComponent().getClassName().equals(service.getName())) {
                started[0] = intent;
            }
            return started[0] != null;
        });
        // The service is created and then started with flags 0 and start id 1, the way Android
        // would run it.
        Robolectric.buildService(service, started[0]).create().startCommand(0, 1);
    }

    private static boolean logged(String text) {
        // Matches by prefix in the INFO log, so messages that carry extra text after the prefix
        // still count.
        return ShadowLog.getLogsForTag("INFO").stream().anyMatch(log -> log.msg.startsWith(text));
    }
}
