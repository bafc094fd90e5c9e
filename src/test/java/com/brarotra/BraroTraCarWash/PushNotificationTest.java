/*
 * Checks push registration against the test backend and OneSignal. The player ID and messaging
 * token are stored in preferences at start-up, but they are posted to savedevicetokenplayerid only
 * once a device ID exists. That ID is either created through LoadingActivity or already stored.
 * After the post, the app's subscription setting and device ID must appear as OneSignal tags. A
 * third test follows an incoming notification from its broadcast to the opened flag on the
 * AppManager singleton.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brarotra.BraroTraCarWash.activities.LoadingActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.onesignal.OneSignal;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import backend.BackendServer;

public class PushNotificationTest extends AppTestCase {

    @Test
    public void pushIdsAreStoredAndPostedOnceTheDeviceIsCreated() {
        startAppWithPushRegistration("P-1", "T-1");

        assertEquals("P-1", preferences().getString("com.brarotra.BraroTraCarWash.KEY_ONESIGNAL_PLAYER_ID", ""));
        assertEquals("T-1", preferences().getString("com.brarotra.BraroTraCarWash.KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN", ""));
        // No device ID exists yet, so the token must not be saved; the log check proves that no
        // save was even attempted.
        assertTrue(ShadowLog.getLogsForTag("INFO").stream().noneMatch(log -> log.msg.startsWith("Save Device Token")));

        // LoadingActivity creates the device and loads content; D-PUSH is the ID that the later
        // token post and deviceId tag must carry.
        BackendServer.answer("createappuserdevice", "{\"error\": false, \"deviceId\": \"D-PUSH\"}");
        BackendServer.answer("getappcontent", "{\"styles\": {}, \"settings\": {\"activeSubscription\": \"Y\"}, \"locations\": []}");
        Robolectric.buildActivity(LoadingActivity.class).setup();

        waitFor(() -> BackendServer.last("savedevicetokenplayerid") != null);
        BackendServer.Request saved = BackendServer.last("savedevicetokenplayerid");
        assertEquals("POST", saved.method);
        assertEquals("YOUR_APP_ID", saved.param("appid"));
        assertEquals("D-PUSH", saved.param("deviceid"));
        assertEquals("T-1", saved.param("devicetoken"));
        assertEquals("P-1", saved.param("playerid"));
        // The Y comes from the settings in the getappcontent answer above, so waiting on it also
        // places this check after content has loaded.
        waitFor(() -> "Y".equals(OneSignal.getTags().optString("activeSubscription")));
        assertEquals("D-PUSH", OneSignal.getTags().optString("deviceId"));
    }

    @Test
    public void pushIdsArePostedAtOnceWhenTheDeviceExists() {
        // With a device ID already stored, no LoadingActivity run is needed and the post goes out
        // straight from start-up.
        preferences().edit().putString("com.brarotra.BraroTraCarWash.KEY_DEVICE_ID", "D-OLD").commit();

        startAppWithPushRegistration("P-2", "T-2");

        waitFor(() -> BackendServer.last("savedevicetokenplayerid") != null);
        assertEquals("D-OLD", BackendServer.last("savedevicetokenplayerid").param("deviceid"));
        assertEquals("P-2", BackendServer.last("savedevicetokenplayerid").param("playerid"));
    }

    @Test
    public void receivedNotificationIsBroadcastAndOpenedOneIsMarked() {
        OneSignal.receiveNotification("Your wash is ready");

        assertTrue(shadowOf(AppManager.getInstance()).getBroadcastIntents().stream().map(Intent::getAction)
                .anyMatch("com.brarotra.BraroTraCarWash.PUSH_NOTIFICATION_RECEIVED"::equals));
        // Receiving alone must leave the flag false; only opening the notification sets it.
        assertFalse(AppManager.getInstance().openedPushNotification);

        OneSignal.openNotification("Your wash is ready");

        assertTrue(AppManager.getInstance().openedPushNotification);
    }

    /** Push registration is done before the app starts: runs AppManager.onCreate again after it. */
    private static void startAppWithPushRegistration(String playerId, String pushToken) {
        OneSignal.setDeviceState(playerId, pushToken);
        // Stops the queue that the first onCreate started before onCreate runs a second time with
        // the push IDs set.
        AppManager.getInstance().httpRequestQueue.stop();
        AppManager.getInstance().onCreate();
    }
}
