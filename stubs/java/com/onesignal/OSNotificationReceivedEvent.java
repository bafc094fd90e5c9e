/* Stand-in for OneSignal's received-notification event: see OneSignal. */
package com.onesignal;

public class OSNotificationReceivedEvent {
    private final OSNotification notification;

    OSNotificationReceivedEvent(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }

    /** The stand-in shows no notification, so there is nothing to hand it on to. */
    public void complete(OSNotification notification) {
    }
}
