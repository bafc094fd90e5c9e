/*
 * Registers one geofence with the Play services location API, using coordinates read from the
 * app's JSON content, once for each intent the service receives. onHandleIntent builds a
 * GoogleApiClient, connects synchronously and then waits on a one-count latch. Meanwhile an
 * asynchronous chain runs: onConnected, the removeGeofences callback, addGeofence, then the
 * addGeofences callback. The exits of that chain count the latch down, which lets the worker
 * finish so that onDestroy can disconnect the client. Both calls use the same PendingIntent, so
 * removing first makes a later run replace the earlier geofence instead of adding another beside
 * it.
 */
package com.brarotra.BraroTraCarWash.utilities;

import android.Manifest;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class GeofenceConfigurationService extends IntentService implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {
  /**
   * Created fresh for each intent in onHandleIntent. The connection callbacks and the geofencing
   * calls use it, and onDestroy disconnects it if it is still connected.
   */
  private GoogleApiClient googleApiClient;
  /**
   * Volatile because it is assigned on the worker thread while the callbacks that count it down
   * may run on another thread. With a count of 1, the first countDown releases the wait, and any
   * further countDown calls have no effect.
   */
  private volatile CountDownLatch configurationDone;

  public GeofenceConfigurationService() {
    // IntentService uses this name for its worker thread.
    super(GeofenceConfigurationService.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Log.i("INFO", "Geofence Configuration Service Started...");

    googleApiClient = new GoogleApiClient.Builder(getApplicationContext())
        .addApi(LocationServices.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this).build();

    // Must exist before blockingConnect, because onConnected can fire and count down while the
    // connect is still running.
    configurationDone = new CountDownLatch(1);

    // Blocks the worker thread until the connection attempt ends. Further work continues in
    // onConnected or onConnectionFailed, and this thread then waits for that work to end.
    if(googleApiClient.blockingConnect().isSuccess()) {
      try {
        // Waits with no timeout, so the worker stays here until some callback counts down.
        // IntentService handles queued intents one at a time, so later intents wait as well.
        configurationDone.await();
      } catch(InterruptedException ex) {
        // Restores the interrupt flag for the worker thread; the method then returns without
        // waiting for the configuration to finish.
        Thread.currentThread().interrupt();
      }
    }
  }

  @Override
  public void onDestroy() {
    Log.i("INFO", "Geofence Configuration Service Destroyed...");

    // A failed blockingConnect leaves the client unconnected, so disconnect is called only after a
    // successful connect.
    if(googleApiClient.isConnected()) {
      googleApiClient.disconnect();
    }

    super.onDestroy();
  }

  @Override
  public void onConnected(@Nullable Bundle bundle) {
    Log.i("INFO", "Google API Services Connection Success");

    // Runtime permission checks apply only from API 23 (M); on older versions the install-time
    // grant is enough.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Without fine location the method returns quietly, and no geofence is removed or added.
      if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        configurationDone.countDown();
        return;
      }
    }

    Log.i("INFO", "Ready to Remove Existing Geofence");

    // If the connection dropped before this point, the latch is released at once and no request is
    // made.
    if(googleApiClient.isConnected()) {
      // Removing by PendingIntent clears every geofence registered under it. The callback calls
      // addGeofence whatever the status, so a failed removal still goes on to add.
      LocationServices.GeofencingApi.removeGeofences(googleApiClient, getGeofenceTransitionPendingIntent())
          .setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
              Log.i("INFO", "Remove Geofence Request Completed... Success ["+status.isSuccess()+"], Message ["+status.getStatusMessage()+"], Code ["+status.getStatusCode()+"]");
              addGeofence();
            }
          });
    } else {
      configurationDone.countDown();
    }
  }

  @Override
  public void onConnectionSuspended(int cause) {
    Log.i("INFO", "Google API Services Connection Suspended... Cause ["+cause+"]");
    // Counting down here releases the waiting worker, which would otherwise wait for results that
    // may not arrive over a suspended connection.
    configurationDone.countDown();
  }

  @Override
  public void onConnectionFailed(@NonNull ConnectionResult result) {
    // No countDown is needed here: a failed connect makes blockingConnect report failure, so
    // onHandleIntent never reaches await.
    Log.i("INFO", "Google API Services Connection Failed... Error ["+result.getErrorMessage()+"]");
  }

  /**
   * Runs inside the removeGeofences callback. It repeats the permission check because addGeofences
   * needs fine location as well.
   */
  private void addGeofence() {
    Log.i("INFO", "Add New Geofence");

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        configurationDone.countDown();
        return;
      }
    }

    // These stay null if any JSON lookup throws, for example when the "geofence" object or a key
    // is missing. That case then leads to the no-geofence exit below.
    String latitude = null, longitude = null, radiusMeters = null;

    try {
      latitude = AppManager.getInstance().appContent.getJSONObject("geofence").getString("latitude");
      longitude = AppManager.getInstance().appContent.getJSONObject("geofence").getString("longitude");
      radiusMeters = AppManager.getInstance().appContent.getJSONObject("geofence").getString("radiusMeters");
      Log.i("INFO", "Got Geofence Data from JSON App Content... Latitude ["+latitude+"], Longitude ["+longitude+"], Radius Meters ["+radiusMeters+"]");
    }
    catch(Exception ex) {
      Log.e("ERROR", "Exception Occurred Getting Geofence Parameters... Message ["+ex.getMessage()+"]");
    }

    // A JSON null stored under a key comes back from getString as the text "null", so that literal
    // counts as unset too.
    if(latitude == null || longitude == null || radiusMeters == null
        || latitude.equals("null") || longitude.equals("null") || radiusMeters.equals("null")) {
      Log.i("INFO", "No Geofence Defined by User... Nothing to Monitor...");
      configurationDone.countDown();
      return;
    }

    Log.i("INFO", "Ready to Add New Geofence... Latitude ["+latitude+"], Longitude ["+longitude+"], Radius Meters ["+radiusMeters+"]");

    GeofencingRequest geofencingRequest;
    try {
      geofencingRequest = getGeofencingRequest(latitude, longitude, radiusMeters);
    } catch(NumberFormatException ex) {
      Log.e("ERROR", "Invalid Geofence Parameters... Message ["+ex.getMessage()+"]");
      configurationDone.countDown();
      return;
    }

    // The callback counts down whatever the status, so the worker is released on success and on
    // failure.
    LocationServices.GeofencingApi.addGeofences(googleApiClient, geofencingRequest, getGeofenceTransitionPendingIntent())
        .setResultCallback(new ResultCallback<Status>() {
          @Override
          public void onResult(@NonNull Status status) {
            Log.i("INFO", "Add Geofence Request Completed... Success ["+status.isSuccess()+"], Message ["+status.getStatusMessage()+"], Code ["+status.getStatusCode()+"]");
            configurationDone.countDown();
          }
        });
  }

  /**
   * Builds a request holding one circular geofence that fires on entry and never expires.
   * INITIAL_TRIGGER_ENTER makes a device that is already inside the circle when the geofence is
   * added get an enter transition right away.
   */
  private GeofencingRequest getGeofencingRequest(String latitude, String longitude, String radiusMeters) {
    GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

    builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

    List<Geofence> geofences = new ArrayList<Geofence>();
    // Built from the raw strings, so "45.5", "-73.6" and "200" give "45.5--73.6-200". The same
    // inputs always give the same request id.
    String tag = latitude + "-" + longitude + "-" + radiusMeters;

    // A non-numeric value throws NumberFormatException, which addGeofence catches.
    double lat = Double.parseDouble(latitude);
    double lon = Double.parseDouble(longitude);
    // The radius is in meters. For example, "200" parses to 200.0f, and "abc" throws before any
    // Geofence is built.
    float radius = Float.parseFloat(radiusMeters);

    Geofence geofence = new Geofence.Builder()
        .setRequestId(tag)
        .setCircularRegion(lat, lon, radius)
        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
        .setExpirationDuration(Geofence.NEVER_EXPIRE)
        .build();

    geofences.add(geofence);

    Log.i("INFO", "Creating Geofencing Request... Latitude ["+lat+"], Longitude ["+lon+"], Radius Meters ["+radius+"]");
    builder.addGeofences(geofences);

    return builder.build();
  }

  private PendingIntent getGeofenceTransitionPendingIntent() {
    // The intent and request code 0 never change, so every call resolves to the same
    // PendingIntent. removeGeofences depends on that to match the earlier registration. It must be
    // mutable (FLAG_MUTABLE from S on), so that Play services can fill in the transition event.
    Intent intent = new Intent(getApplicationContext(), GeofenceTransitionsIntentService.class);
    return PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
  }
}
