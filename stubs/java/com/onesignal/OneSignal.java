/*
 * Stand-in for the OneSignal push service, which is not to be had here. There is no push
 * registration, so the device state's ids stay null until a test's own call sets them. It keeps
 * the tags sent and the handlers registered, and a test's call can hand a notification to them.
 */
package com.onesignal;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class OneSignal {
    public enum LOG_LEVEL { NONE, VERBOSE }

    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    public interface OSRemoteNotificationReceivedHandler {
        void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent);
    }

    private static final OSDeviceState deviceState = new OSDeviceState();
    private static JSONObject tags = new JSONObject();
    private static OSNotificationOpenedHandler openedHandler;
    private static OSRemoteNotificationReceivedHandler receivedHandler;
    private static Context context;

    /**
     * Does nothing here, unlike OneSignal, which sets its logcat and on-screen alert levels.
     */
    public static void setLogLevel(LOG_LEVEL logLevel, LOG_LEVEL visualLevel) {
    }

    public static void initWithContext(Context appContext) {
        context = appContext;
    }

    /**
     * Ignored here; OneSignal needs this id before it registers the device.
     */
    public static void setAppId(String appId) {
    }

    public static OSDeviceState getDeviceState() {
        return deviceState;
    }

    /**
     * Merged only into the local tags, unlike OneSignal, which sends them to its server.
     */
    public static synchronized void sendTags(JSONObject newTags) {
        for (Iterator<String> keys = newTags.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                tags.put(key, newTags.opt(key));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        openedHandler = handler;
    }

    public static void setRemoteNotificationReceivedHandler(OSRemoteNotificationReceivedHandler handler) {
        receivedHandler = handler;
    }

    /** The tags sent so far, merged as the service keeps them. */
    public static synchronized JSONObject getTags() {
        try {
            return new JSONObject(tags.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A test's call: the ids that a push registration would give. */
    public static void setDeviceState(String userId, String pushToken) {
        deviceState.userId = userId;
        deviceState.pushToken = pushToken;
    }

    /** A test's call: a new install, with no tags sent and no push registration. */
    public static synchronized void reset() {
        tags = new JSONObject();
        setDeviceState(null, null);
    }

    /** A test's call: a notification arrives. */
    public static void receiveNotification(String body) {
        receivedHandler.remoteNotificationReceived(context, new OSNotificationReceivedEvent(new OSNotification(body)));
    }

    /** A test's call: the user opens a notification. */
    public static void openNotification(String body) {
        openedHandler.notificationOpened(new OSNotificationOpenedResult(new OSNotification(body)));
    }
}
