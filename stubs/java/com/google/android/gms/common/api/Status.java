/* Stand-in for a Google Play services call status: see ConnectionResult. */
package com.google.android.gms.common.api;

public class Status {
    public static final Status SUCCESS = new Status();

    public boolean isSuccess() {
        return true;
    }

    public String getStatusMessage() {
        return null;
    }

    public int getStatusCode() {
        return 0;
    }
}
