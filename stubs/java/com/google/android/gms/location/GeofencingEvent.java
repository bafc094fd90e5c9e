/* Stand-in for a Play services geofencing event, read from the intent that GeofencingApi fills in. */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    static final String EXTRA_LOCATION = "com.google.android.gms.location.EXTRA_LOCATION";
    static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.EXTRA_REQUEST_IDS";

    private final int transition;
    private final Location location;
    private final List<Geofence> geofences = new ArrayList<>();

    private GeofencingEvent(Intent intent) {
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        location = intent.getParcelableExtra(EXTRA_LOCATION);
        for (String requestId : intent.getStringArrayListExtra(EXTRA_REQUEST_IDS)) {
            // Each geofence is rebuilt from its request id alone, so its region reads as zero.
            geofences.add(new Geofence.Builder().setRequestId(requestId).build());
        }
    }

    /** Null for an intent that carries no transition. */
    public static GeofencingEvent fromIntent(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_TRANSITION) ? new GeofencingEvent(intent) : null;
    }

    /**
     * There is never an error here; the library reports some through the event, such as geofencing
     * not being available.
     */
    public boolean hasError() {
        return false;
    }

    public int getErrorCode() {
        return -1;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public Location getTriggeringLocation() {
        return location;
    }

    public List<Geofence> getTriggeringGeofences() {
        return geofences;
    }
}
