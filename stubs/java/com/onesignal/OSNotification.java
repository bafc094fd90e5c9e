/* Stand-in for a OneSignal notification: see OneSignal. */
package com.onesignal;

public class OSNotification {
    private final String body;

    OSNotification(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "OSNotification{body=" + body + "}";
    }
}
