/* Stand-in for OneSignal's device state: see OneSignal. */
package com.onesignal;

public class OSDeviceState {
    String userId;
    String pushToken;

    public String getUserId() {
        return userId;
    }

    public String getPushToken() {
        return pushToken;
    }
}
