/*
 * Stand-in for Firebase Crashlytics, which is not to be had here. It sends nothing and drops the
 * custom keys that the app sets.
 */
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCustomKey(String key, String value) {
    }
}
