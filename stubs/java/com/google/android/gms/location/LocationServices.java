/*
 * Stand-in for Google Play services location. Play services is a host program on the phone that
 * does not run here: see GeofencingApi.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();
}
