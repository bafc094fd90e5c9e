/*
 * Stand-in for Play services' geofencing, which does not run here. It keeps the geofences that it
 * is given under their PendingIntent, and a test's call delivers a transition to them, as the
 * phone would when it enters a region.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {
    private final Map<PendingIntent, List<Geofence>> registered = new LinkedHashMap<>();

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        registered.remove(pendingIntent);
        return new PendingResult<>(Status.SUCCESS);
    }

    /**
     * Geofences are only appended, so an id added twice is kept and reported twice; the library
     * replaces a geofence registered under the same request id.
     */
    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        registered.computeIfAbsent(pendingIntent, key -> new ArrayList<>()).addAll(request.getGeofences());
        return new PendingResult<>(Status.SUCCESS);
    }

    /** The geofences registered now. */
    public synchronized List<Geofence> getGeofences() {
        List<Geofence> geofences = new ArrayList<>();
        registered.values().forEach(geofences::addAll);
        return geofences;
    }

    /** A test's call: the device crosses every registered geofence with this transition. */
    public synchronized void deliverTransition(Context context, int transition, Location location) throws PendingIntent.CanceledException {
        for (Map.Entry<PendingIntent, List<Geofence>> entry : registered.entrySet()) {
            ArrayList<String> requestIds = new ArrayList<>();
            entry.getValue().forEach(geofence -> requestIds.add(geofence.getRequestId()));
            Intent fillIn = new Intent();
            fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
            fillIn.putExtra(GeofencingEvent.EXTRA_LOCATION, location);
            fillIn.putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, requestIds);
            entry.getKey().send(context, 0, fillIn);
        }
    }
}
