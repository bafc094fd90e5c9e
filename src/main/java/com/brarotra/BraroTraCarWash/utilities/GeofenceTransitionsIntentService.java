/*
 * Handles the geofence transition PendingIntent that Play services fires. On an enter transition
 * that carries a location, it posts a notification request to a web service. The JSON body holds
 * the app id, the device id and the last visited location id from shared preferences. The request
 * goes through the Volley queue held by AppManager, and the response or error is only logged.
 */
package com.brarotra.BraroTraCarWash.utilities;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GeofenceTransitionsIntentService extends IntentService {
  public GeofenceTransitionsIntentService() {
    super(GeofenceTransitionsIntentService.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Log.i("INFO", "Geofence Intent Service Was Triggered!");

    // A null event is treated below in the same way as an event that reports an error.
    GeofencingEvent event = GeofencingEvent.fromIntent(intent);

    if(event != null && event.getTriggeringLocation() != null) {
      event.getTriggeringGeofences().get(0);
    }

    if(event == null || event.hasError()) {
      Log.e("ERROR", "Geofencing Event Error Code ["+(event != null ? event.getErrorCode() : "null")+"]");
    }
    else if(event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
      // An enter event without a triggering location sends nothing.
      if(event.getTriggeringLocation() != null) {
        Log.i("INFO", "Entered Geofence at Location [" + event.getTriggeringLocation().toString() + "]");
        requestGeoNotification();
      }
    }
  }

  /**
   * Assembles the POST parameters from AppManager and shared preferences, then queues the request
   * and returns without waiting for a reply.
   */
  private void requestGeoNotification() {
    Log.i("INFO", "Send Request to Geo Notification Service");
    SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

    String deviceId = AppManager.getInstance().getAppUserDeviceId();
    // Falls back to the empty string when no location id has been stored, and that empty value is
    // still sent.
    String lastVisitedLocationId = prefs.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");

    final Map<String, String> postParams = new HashMap<String, String>();
    postParams.put("appid", AppManager.getInstance().getAppId());
    postParams.put("deviceid", deviceId);
    postParams.put("locationid", lastVisitedLocationId);

    Response.Listener<JSONObject> jsonListener = new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject jsonObj) {
        Log.i("INFO", "Web Service Response (Request Geo Notification) = ["+jsonObj.toString()+"]");
      }
    };

    Response.ErrorListener errorListener= new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError e) {
        Log.i("INFO", "Error in Web Service Response (Request Geo Notification)... Error Message ["+e.getMessage()+"]");
      }
    };

    String requestUrl = "https://www.appvendor.example/ws/mobile/requestgeonotification.php";
    // Volley's JsonObjectRequest sends a POST when the body object is non-null, so this request is
    // a POST carrying the three parameters as JSON.
    JsonObjectRequest request = new JsonObjectRequest(requestUrl, new JSONObject(postParams), jsonListener, errorListener);
    // Turns off Volley's response cache for this request.
    request.setShouldCache(false);

    // Returns at once; the listeners above run later, after onHandleIntent may already have
    // returned.
    AppManager.getInstance().httpRequestQueue.add(request);

    Log.i("INFO", "Invoked Web Service at URL ["+requestUrl+"], Post Parameters ["+postParams.toString()+"]");
  }
}
