/*
 * Stand-in for Google Play services (common). Play services is a host program on the phone that
 * does not run here: this stand-in connects at once.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    public boolean isSuccess() {
        // This is always true; the library's result holds an error code and is true only for
        // SUCCESS.
        return true;
    }

    public String getErrorMessage() {
        return null;
    }
}
