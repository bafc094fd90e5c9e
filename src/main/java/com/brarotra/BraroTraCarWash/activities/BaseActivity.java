/*
 * Keeps the app's copy of its back-end data current and gives subclasses a shared set of back-end
 * calls. When an activity restarts, applicationDidBecomeActive checks connectivity and then queues
 * requests for app content, menu items and push history, and it either registers the device or
 * logs an access. Every call goes on the shared Volley queue held by AppManager, and each callback
 * stores its result in an AppManager field; most also persist it or announce it with a broadcast.
 * The location id, email and device id are read when each request is built, so a call made before
 * they are stored sends empty values.
 */
package com.brarotra.BraroTraCarWash.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.onesignal.OneSignal;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.brarotra.BraroTraCarWash.utilities.GeofenceConfigurationManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity for the app's screens. Its lifecycle overrides only log, except onRestart, which
 * starts the refresh cycle. Its public methods each build one request, queue it asynchronously and
 * return at once, so callers learn of results only through AppManager fields and the broadcasts
 * the callbacks send.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null bundle means a fresh creation; a non-null one means the activity is being
        // recreated from saved state.
        Log.i("INFO", "Inside BaseActivity onCreate... savedInstanceState is null [" + (savedInstanceState == null) + "]");
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.i("INFO", "Inside BaseActivity onStart...");
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.i("INFO", "Inside BaseActivity onPause...");
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        Log.i("INFO", "Inside BaseActivity onRestart...");

        // The refresh runs only on onRestart, so it runs when a stopped activity comes back. The
        // first start of an activity goes through onCreate and onStart, and neither of them calls
        // applicationDidBecomeActive.
        applicationDidBecomeActive("com.brarotra.BraroTraCarWash.SOURCE_RESTART");
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i("INFO", "Inside BaseActivity onResume...");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.i("INFO", "Inside BaseActivity onSaveInstanceState...");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Log.i("INFO", "Inside BaseActivity onRestoreInstanceState...");
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.i("INFO", "Inside BaseActivity onStop...");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.i("INFO", "Inside BaseActivity onDestroy...");
    }

    /**
     * The source string travels into the app-content and menu-item broadcasts, so receivers can
     * tell a restart refresh from one caused by a location or balance change. When the device is
     * offline, nothing is requested and no broadcast is sent.
     */
    public void applicationDidBecomeActive(String source) {
        Log.i("INFO", "Application Did Become Active... Source [" + source + "]");

        // Test if an Internet connection is active
        if (isInternetActive()) {
            // With no app id, every request is skipped, but the became-active broadcast still goes
            // out because it sits outside this check.
            if (!AppManager.getInstance().getAppId().isEmpty()) {
                // Retrieve most recent app content from the Web Server
                getAppContent(source);
                // The three fetches are queued independently, and their responses may arrive in
                // any order. Each one reads the location id and email from preferences at the
                // moment it is called.
                getMenuItems(source);
                getPushNotificationHistory();

                // If the app user device has not yet been created on the back end, create it
                String deviceId = AppManager.getInstance().getAppUserDeviceId();
                // A device with no stored id is registered first, and its access is not logged on
                // that pass. Later passes find the id that createAppUserDevice stored and call
                // logAccess instead.
                if (deviceId.isEmpty())
                    createAppUserDevice();
                else {
                    Log.i("INFO", "Loaded Device ID [" + deviceId + "]");
                    logAccess();
                }
            }

            // Broadcast a message letting the app know that the app has become active.
            Intent intent = new Intent();
            intent.setAction("com.brarotra.BraroTraCarWash.APPLICATION_DID_BECOME_ACTIVE");
            // This broadcast is sent as soon as the requests are queued, before any response
            // arrives, so its receivers cannot rely on refreshed AppManager data yet.
            sendBroadcast(intent);
        }
        else {
            // Present Alert View:  No Internet Connection
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("No Internet Connection");
            alertDialog.setMessage("This app requires an active Internet connection to function. Please try again once your connection is restored.");
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                    (dialog, which) -> dialog.dismiss());
            alertDialog.show();
        }
    }

    /**
     * Returns a boolean value indicating if the device's Internet connectivity is active
     * @return A boolean value indicating if the device's Internet connectivity is active
     */
    public boolean isInternetActive() {
        // Starts false, so any path that cannot confirm a network reports no connection.
        boolean internetActive = false;
        // The manufacturer check skips the connectivity query entirely and reports a connection
        // for matching devices.
        boolean samsung = Build.MANUFACTURER.toLowerCase().equals("samsung");

        if (!samsung) {
            ConnectivityManager connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Below API 23, getActiveNetwork is unavailable, so the older NetworkInfo query is
            // used. A connecting network already counts as active.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
                    internetActive = true;
            } else {
                // When there is no active network, the capabilities lookup yields null and the
                // result stays false.
                Network network = connectivityManager.getActiveNetwork();
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);

                // NET_CAPABILITY_INTERNET says the network claims internet access. It does not
                // prove that the back end is reachable.
                if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                    internetActive = true;
            }
        }
        else
            // Samsung devices are always treated as having an active Internet connection
            internetActive = true;

        Log.i("INFO", "Internet Active [" + internetActive + "], Manufacturer [" + Build.MANUFACTURER + "], Model [" + Build.MODEL + "]");

        return internetActive;
    }

    /**
     * Returns a boolean value indicating if the provided email address is valid
     * @param emailAddress An email address to check for validity
     * @return A boolean value indicating if the provided email address is valid
     */
    public boolean isValidEmail(String emailAddress) {
        Log.i("INFO", "Checking for Email Validity [" + emailAddress + "]");

        Pattern pattern = Patterns.EMAIL_ADDRESS;
        Matcher matcher = pattern.matcher(emailAddress);

        return matcher.matches();
    }

    /**
     * Computes an HMAC-SHA256 of the blueprint keyed with the given string and returns it in
     * Base64. updateAccountBalance sends the result so the back end can recompute the same hash
     * over the same fields.
     */
    private String generateHashHMAC(String blueprint, String key) {
        Log.i("INFO", "Generate Hash HMAC... Blueprint [" + blueprint + "]");

        String hash = "";
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // Both key and message are encoded as UTF-8. The back end must use the same encoding,
            // or non-ASCII emails will produce mismatched hashes.
            SecretKeySpec secret = new SecretKeySpec(key.getBytes("UTF-8"), mac.getAlgorithm());
            mac.init(secret);
            byte[] digest = mac.doFinal(blueprint.getBytes("UTF-8"));

            // A SHA-256 digest is 32 bytes, which encodes to 44 Base64 characters. NO_WRAP keeps
            // the result on one line so it can sit in a JSON field.
            hash = Base64.encodeToString(digest, Base64.NO_WRAP);

            Log.i("INFO", "Generated Hash HMAC [" + hash + "]");
        } catch (Exception e) {
            // On any exception the method returns the empty string it started with, and
            // updateAccountBalance sends that empty hash unchanged.
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        return hash;
    }

    /**
     * Invokes a web service to create an app user device based on the app user device's information
     */
    public void createAppUserDevice() {
        // Registers the device with the back end and records the id it returns. This is the only
        // place here that writes the device id that the other calls read back through AppManager.
        Log.i("INFO", "Create App User Device...");

        // Build the data parameters string
        Map<String, String> data = new HashMap<>();
        data.put("appid", AppManager.getInstance().getAppId());
        data.put("ostype", "android");
        data.put("osversion", Build.VERSION.RELEASE);
        // The same app version text appears in logAccess and in the balance blueprint. Changing it
        // in one place alone makes the back end see different versions for one device.
        data.put("appversion", "1.2");
        data.put("devicemodel", Build.MANUFACTURER + " " + Build.MODEL);

        // Initialize Web Service Success and Failure Callbacks
        Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Create App User Device) = [" + response.toString() + "]");

                try {
                    // A response without an "error" field throws here and lands in the catch, so
                    // nothing is stored and the device stays unregistered until the next attempt.
                    boolean error = response.getBoolean("error");

                    if (!error) {
                        // Parse web service call results
                        String deviceId = response.getString("deviceId");

                        Log.i("INFO", "Got Device ID [" + deviceId + "]");

                        SharedPreferences preferences = getApplicationContext().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("com.brarotra.BraroTraCarWash.KEY_DEVICE_ID", deviceId);
                        // commit writes synchronously, so the id is on disk before the tags and
                        // token handling below run, and before any later call reads it through
                        // AppManager.
                        editor.commit();

                        // Update OneSignal with the Device Id
                        JSONObject tags = new JSONObject();
                        tags.put("deviceId", deviceId);
                        // Tags the push subscription with the new id so that pushes can be
                        // targeted to this device record.
                        OneSignal.sendTags(tags);

                        // Save Device ID to Firebase Crashlytics
                        FirebaseCrashlytics.getInstance().setCustomKey("deviceId", deviceId);

                        // If a Device Token and Player ID are already stored, save them now that
                        // the Device ID is available
                        String deviceToken = preferences.getString("com.brarotra.BraroTraCarWash.KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN", "");
                        String playerId = preferences.getString("com.brarotra.BraroTraCarWash.KEY_ONESIGNAL_PLAYER_ID", "");
                        // A token and player id saved before the device existed are forwarded only
                        // when both are present. If either is missing, forwarding is left to
                        // whatever later stores them.
                        if (!deviceToken.equals("") && !playerId.equals(""))
                            AppManager.getInstance().saveDeviceTokenPlayerId(deviceToken, playerId);
                    } else
                        Log.i("INFO", "Error Creating App User Device...");
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Create App User Device)... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener onFailure = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handle web service invocation error
                Log.i("INFO", "Error in Web Service Response (Create App User Device)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Create the JSON Object Request
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://api.mobile-platform.example/ws/mobile/createappuserdevice.php", new JSONObject(data), onSuccess, onFailure);
        // Passing a JSON body makes the request a POST. With caching off, Volley neither serves
        // nor stores a cached response. No retry policy is set here, so Volley's default timeout
        // and retry apply, unlike most calls below.
        jsonObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + "https://api.mobile-platform.example/ws/mobile/createappuserdevice.php" + "], Post Parameters [" + data.toString() + "]");
    }

    /**
     * Checks connectivity synchronously by waiting for a real back-end response, which
     * isInternetActive does not do. Call it off the main thread: Volley posts the response to the
     * main thread by default, so a main-thread caller would not see completion until the wait
     * timed out.
     */
    private boolean testInternetConnection() {
        Log.i("INFO", "Test Internet Connection");

        boolean isInternetActive = false;

        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        // The future serves as both the success and the error listener. Any Volley error therefore
        // surfaces as an ExecutionException from get.
        JsonObjectRequest request = new JsonObjectRequest("https://api.mobile-platform.example/ws/mobile/testinternetconnection.php", null, future, future);
        AppManager.getInstance().httpRequestQueue.add(request);

        Log.i("INFO", "Added URL Request to Queue for URL [" + "https://api.mobile-platform.example/ws/mobile/testinternetconnection.php" + "]");

        try {
            // The wait is capped at 10 000 ms. Only a response parsed within that window sets the
            // result to true.
            JSONObject response = future.get(10000L, TimeUnit.MILLISECONDS);

            Log.i("INFO", "Web Service Response (Test Internet Connection) [Length " + response.length() + "]:");
            AppManager.getInstance().printFormattedJsonObject(response);

            // Reached only when get returned a parsed object. Interruption, an HTTP or parse
            // error, and timeouts all fall through and leave the result false.
            isInternetActive = true;
        } catch (InterruptedException e) {
            Log.i("INFO", "InterruptedException [" + e.getMessage() + "]");
        } catch (ExecutionException e) {
            Log.i("INFO", "ExecutionException [" + e.getMessage() + "]");
        } catch (TimeoutException e) {
            Log.i("INFO", "TimeoutException [" + e.getMessage() + "]");
        }

        return isInternetActive;
    }

    /**
     * Invokes a web service call to obtain the current network content.
     * @param source The source of this function invocation
     */
    public void getNetworkAppContent(String source) {
        // Fetches the network-level content and keeps it in memory only; it is not written to
        // preferences the way app content is. Receivers learn of the new data from the broadcast,
        // which carries the caller's source.
        Log.i("INFO", "Get Network App Content... Source [" + source + "]");

        // Initialize Web Service Success and Failure Callbacks
        Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Network App Content) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);

                // This replaces the previous object wholesale, and it is not cleared on failure,
                // so a failed call leaves the old content in place.
                AppManager.getInstance().networkAppContent = response;

                // Broadcast a message letting the app know that the web service call has completed
                Intent intent = new Intent();
                intent.setAction("com.brarotra.BraroTraCarWash.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED");
                // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in packages
                // that are in the stopped state.
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra("com.brarotra.BraroTraCarWash.SOURCE", source);
                sendBroadcast(intent);
            }
        };

        Response.ErrorListener onFailure = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handle web service invocation error
                Log.i("INFO", "Error in Web Service Response (Get Network App Content)... Error Message [" + error.getMessage() + "]");
            }
        };

        String url = "https://api.mobile-platform.example/ws/mobile/getnetworkappcontent.php?networkappid=xxxxxxxxxxxx";

        // Create the JSON Object Request
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, onSuccess, onFailure);
        jsonObjectRequest.setShouldCache(false);
        // With a retry count of -1, Volley does not attempt the request again after a failure. The
        // same policy is repeated on most of the calls below.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Invokes a web service call to obtain the current app content
     * @param source The source of this function invocation
     */
    public void getAppContent(String source) {
        // Central refresh of the per-user content. The callback stores and persists the response,
        // then takes one of two paths. On a first run with exactly one location, it selects that
        // location and starts a fresh refresh cycle. Otherwise it finishes normally: images are
        // preloaded, the subscription tag is synced, the broadcast is sent and the geofence is
        // configured.
        Log.i("INFO", "Get App Content... Source [" + source + "]");

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = preferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String deviceId = AppManager.getInstance().getAppUserDeviceId();
        String locationId = preferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");

        // Only the email is URL-encoded. The app id, device id and location id are appended as
        // stored, and on first run the device and location ids are empty.
        String url = "https://api.mobile-platform.example/ws/mobile/getappcontent.php" + "?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(email) + "&deviceid=" + deviceId + "&locationid=" + locationId;

        // Initialize Web Service Success and Failure Callbacks
        Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get App Content) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);

                final SharedPreferences preferences = getApplicationContext().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();

                // The content is stored and persisted before any field is parsed, so it is saved
                // even if the parsing below throws.
                AppManager.getInstance().appContent = response;
                editor.putString("JSON_APP_CONTENT", response.toString());
                editor.commit();

                try {
                    JSONArray locations = AppManager.getInstance().appContent.getJSONArray("locations");
                    // locationId is the value captured when this request was built, not the
                    // current preference. Example: a first run sends an empty location, and the
                    // server lists one location "L7". The callback then takes the auto-select
                    // branch even if another path stored a location in the meantime.
                    if (locations.length() == 1 && "".equals(locationId)) {
                        // If only one location has been assigned to this application and no location has been selected yet,
                        // automatically set the location to that location
                        for (int i = 0; i < locations.length(); i++) {
                            JSONObject location = locations.getJSONObject(i);

                            // If the single entry has no locationId, the loop ends without storing
                            // anything. The method still returns below, so that response produces
                            // no broadcast.
                            String mostRecentLocationId = location.optString("locationId");
                            if (!mostRecentLocationId.isEmpty()) {
                                editor.putString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", mostRecentLocationId);
                                editor.commit();

                                // If working with the Stripe API, create the Stripe Customer Record for this location
                                if (!AppManager.getInstance().getStripePublishableKey().isEmpty())
                                    AppManager.getInstance().createStripeCustomerId();

                                // Update the app user's Tags in OneSignal
                                try {
                                    JSONObject tags = new JSONObject();
                                    tags.put("locationId", mostRecentLocationId);
                                    OneSignal.sendTags(tags);
                                } catch (JSONException e) {
                                    Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                                }

                                // Save the App User's selected Location Id to the back end database
                                saveLocationId(mostRecentLocationId);

                                // Reload App Content and Menu Items now that the Location Id has been set
                                getAppContent("com.brarotra.BraroTraCarWash.SOURCE_UPDATED_LOCATION_REFRESH");
                                // The follow-up calls read the location id that was just
                                // committed, so these second fetches are scoped to that location.
                                // The second app-content callback sees a non-empty captured
                                // location and takes the normal path.
                                getMenuItems("com.brarotra.BraroTraCarWash.SOURCE_UPDATED_LOCATION_REFRESH");
                                getPushNotificationHistory();

                                // The list has one entry here, so the break only leaves the loop
                                // once the location is handled.
                                break;
                            }
                        }

                        // Returning skips preloading, tag sync, the broadcast and the geofence for
                        // this response. The app-content request queued above performs them when
                        // it completes.
                        return;
                    }

                    // Pre-load images
                    AppManager.getInstance().preloadImages();

                    // Update OneSignal tags if activeSubscription has been updated
                    String activeSubscription = AppManager.getInstance().appContent.getJSONObject("settings").getString("activeSubscription");
                    // A missing "settings" object or "activeSubscription" field throws before this
                    // point. The catch then skips the broadcast and geofence setup for this
                    // response.
                    String activeSubscriptionInSharedPreferences = preferences.getString("com.brarotra.BraroTraCarWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "");
                    // The tag is sent when no value is stored or the stored value differs. Stored
                    // "no" with new "yes" sends "yes" and saves it, while an unchanged value sends
                    // nothing. An empty subscription value is re-sent on every refresh, because
                    // what gets saved is still empty.
                    if (activeSubscriptionInSharedPreferences.equals("") || !activeSubscription.equals(activeSubscriptionInSharedPreferences)) {
                        try {
                            // Update the app user's Tags in OneSignal
                            JSONObject tags = new JSONObject();
                            tags.put("activeSubscription", activeSubscription);
                            OneSignal.sendTags(tags);
                        } catch (JSONException e) {
                            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                        }

                        // The new value is saved only after the tag has been sent, so the next
                        // refresh compares against what was last pushed.
                        editor.putString("com.brarotra.BraroTraCarWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", activeSubscription);
                        editor.commit();
                    }

                    // Broadcast a message letting the app know that the web service call has completed
                    Intent intent = new Intent();
                    // Sent before geofence configuration starts, so receivers may run while the
                    // geofence is still being set up.
                    intent.setAction("com.brarotra.BraroTraCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    intent.putExtra("com.brarotra.BraroTraCarWash.SOURCE", source);
                    sendBroadcast(intent);

                    // Configure the geofence in the background
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on AsyncTask's shared background executor, keeping geofence
                            // setup off the main thread that Volley uses for callbacks.
                            GeofenceConfigurationManager geofenceConfigurationManager = GeofenceConfigurationManager.getInstance();
                            geofenceConfigurationManager.configureGeofence();
                        }
                    });
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener onFailure = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handle web service invocation error
                Log.i("INFO", "Error in Web Service Response (Get App Content)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Create the JSON Object Request
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, onSuccess, onFailure);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Invokes a web service call to obtain the current menu items
     * @param source The source of this function invocation
     */
    public void getMenuItems(String source) {
        // Fetches the menu for the stored location and email as a JSON array. The callback stores
        // it, persists it and announces it with the caller's source. An empty location id is sent
        // as-is.
        Log.i("INFO", "Get Menu Items... Source [" + source + "]");

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = preferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
        String email = preferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
        // As in getAppContent, only the email is encoded; the app id and location id are appended
        // as stored.
        String url = "https://api.mobile-platform.example/ws/mobile/getmenuitems.php" + "?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(email);

        // Initialize Web Service Success and Failure Callbacks
        Response.Listener<JSONArray> onSuccess = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Menu Items) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonArray(response);

                // The in-memory copy and the persisted copy below are both replaced with the same
                // response, so they stay in step after each success.
                AppManager.getInstance().menuItems = response;

                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
                editor.putString("JSON_MENU_ITEMS", response.toString());
                editor.commit();

                // Broadcast a message letting the app know that the web service call has completed
                Intent intent = new Intent();
                intent.setAction("com.brarotra.BraroTraCarWash.WEB_SERVICE_MENU_ITEMS_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra("com.brarotra.BraroTraCarWash.SOURCE", source);
                // The source lets receivers tell a restart refresh from a location-change reload.
                sendBroadcast(intent);
            }
        };

        Response.ErrorListener onFailure = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handle web service invocation error
                Log.i("INFO", "Error in Web Service Response (Get Menu Items)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Create the JSON Array Request
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, onSuccess, onFailure);
        jsonArrayRequest.setShouldCache(false);
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Invokes a web service call to obtain the app content's history of push notifications
     */
    public void getPushNotificationHistory() {
        // Fetches the push history for this device, email and location. The result is kept in
        // memory only, with no preference copy. The broadcast carries no source extra, unlike the
        // content and menu broadcasts.
        Log.i("INFO", "Get Push Notification History...");

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String deviceId = AppManager.getInstance().getAppUserDeviceId();
        String email = preferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
        // All three values are read at call time. Right after a first-run registration the device
        // id may still be empty, because the create-device response may not have arrived yet.
        String locationId = preferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");

        // Build the request URL
        String url = "https://api.mobile-platform.example/ws/mobile/getpushnotificationhistory.php" + "?appid=" + AppManager.getInstance().getAppId() + "&deviceid=" + deviceId + "&email=" + Uri.encode(email) + "&locationid=" + locationId;

        // Initialize Web Service Success and Failure Callbacks
        Response.Listener<JSONArray> onSuccess = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Push Notification History) = [" + response.toString() + "]");

                // This overwrites the earlier history only on success. A failure leaves the
                // previous array in place.
                AppManager.getInstance().pushNotificationHistory = response;

                // Broadcast a message letting the app know that the web service call has completed
                Intent intent = new Intent();
                intent.setAction("com.brarotra.BraroTraCarWash.WEB_SERVICE_PUSH_NOTIFICATION_HISTORY_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(intent);
            }
        };

        Response.ErrorListener onFailure = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handle web service invocation error
                Log.i("INFO", "Error in Web Service Response (Get Push Notification History)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Create the JSON Array Request
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, onSuccess, onFailure);
        jsonArrayRequest.setShouldCache(false);
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Invokes a web service to log an access to the app by the user's device
     */
    public void logAccess() {
        // Reports that this device opened the app. The response is only logged, so neither success
        // nor failure changes any app state.
        Log.i("INFO", "Log Access...");

        getApplicationContext().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Reached from applicationDidBecomeActive only when this id is non-empty, so the access is
        // tied to an existing device record.
        String deviceId = AppManager.getInstance().getAppUserDeviceId();

        // Build the data parameters string
        Map<String, String> data = new HashMap<>();
        data.put("appid", AppManager.getInstance().getAppId());
        // Sent as a JSON body, which makes Volley issue a POST.
        data.put("deviceid", deviceId);
        data.put("appversion", "1.2");
        data.put("osversion", Build.VERSION.RELEASE);

        // Initialize Web Service Success and Failure Callbacks
        Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Log Access) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener onFailure = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handle web service invocation error
                Log.i("INFO", "Error in Web Service Response (Log Access)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Create the JSON Object Request
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://api.mobile-platform.example/ws/mobile/logaccess.php", new JSONObject(data), onSuccess, onFailure);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + "https://api.mobile-platform.example/ws/mobile/logaccess.php" + "], Post Parameters [" + data.toString() + "]");
    }

    /**
     * Invokes a web service to record a user action for the current user
     */
    public void recordUserActionId(String actionId) {
        // Reports one user action to the back end, scoped to the stored location, device and
        // email. The response is only logged.
        Log.i("INFO", "Record User Action ID [" + actionId + "]");

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = AppManager.getInstance().getAppUserDeviceId();
        String email = preferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = preferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");

        // Build the data parameters string
        Map<String, String> data = new HashMap<>();
        data.put("appid", AppManager.getInstance().getAppId());
        data.put("locationid", locationId);
        data.put("deviceid", deviceId);
        data.put("email", email);
        // The action id is passed through unchanged; this method does no checking of its value.
        data.put("actionid", actionId);

        // Initialize Web Service Success and Failure Callbacks
        Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Record User Action) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener onFailure = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handle web service invocation error
                Log.i("INFO", "Error in Web Service Response (Record User Action)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Create the JSON Object Request
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://api.mobile-platform.example/ws/mobile/recorduseraction.php", new JSONObject(data), onSuccess, onFailure) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls getHeaders when the request executes, so the access token is read
                // from AppManager at send time, not when the request is queued.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + "https://api.mobile-platform.example/ws/mobile/recorduseraction.php" + "], Post Parameters [" + data.toString() + "]");
    }

    /**
     * Invokes a web service to save the user's location Id to the back end database
     */
    public void saveLocationId(String locationId) {
        // Stores the chosen location on the back end for this device and email. getAppContent
        // calls it after auto-selecting a single location. The payload carries the location,
        // device id and email, and no app id.
        Log.i("INFO", "Save Location ID [" + locationId + "]");

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = AppManager.getInstance().getAppUserDeviceId();
        String email = preferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");

        // Build the data parameters string
        Map<String, String> data = new HashMap<>();
        // The location comes from the argument, not from preferences, so callers can send a
        // location before or after storing it locally.
        data.put("locationid", locationId);
        data.put("deviceid", deviceId);
        data.put("email", email);

        // Initialize Web Service Success and Failure Callbacks
        Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Location ID) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener onFailure = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handle web service invocation error
                Log.i("INFO", "Error in Web Service Response (Save Location ID)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Create the JSON Object Request
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://api.mobile-platform.example/ws/mobile/savelocationid.php", new JSONObject(data), onSuccess, onFailure);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + "https://api.mobile-platform.example/ws/mobile/savelocationid.php" + "], Post Parameters [" + data.toString() + "]");
    }

    /**
     * Invokes a web service call to obtain the current user's Stripe customer record
     */
    public void stripeGetCustomer() {
        Log.i("INFO", "Stripe Get Customer...");

        // Uses the stored location id, which is empty when none has been chosen yet.
        stripeGetCustomer(getApplicationContext().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", ""));
    }

    /**
     * Invokes a web service call to obtain the current user's Stripe customer record
     */
    public void stripeGetCustomer(String locationId) {
        // The overload lets a caller query a specific location without first saving it as the
        // current one.
        Log.i("INFO", "Stripe Get Customer... Location ID [" + locationId + "]");

        String email = getApplicationContext().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");

        // Only the email is encoded; the location id is appended exactly as passed.
        String url = "https://api.mobile-platform.example/ws/mobile/stripegetcustomer.php" + "?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(email) + "&locationid=" + locationId;

        // Initialize Web Service Success and Failure Callbacks
        Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Stripe Get Customer) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);

                // The customer record replaces the previous one only on success. The broadcast
                // below carries no source, so receivers cannot tell which location was queried.
                AppManager.getInstance().stripeCustomer = response;

                // Broadcast a message letting the app know that the web service call has completed
                Intent intent = new Intent();
                intent.setAction("com.brarotra.BraroTraCarWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(intent);
            }
        };

        Response.ErrorListener onFailure = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handle web service invocation error
                Log.i("INFO", "Error in Web Service Response (Stripe Get Customer)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Create the JSON Object Request
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, onSuccess, onFailure);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Invokes a web service call to obtain the current user's OpenEdge customer record
     */
    public void openEdgeGetCustomer() {
        Log.i("INFO", "OpenEdge Get Customer...");

        // Same pattern as stripeGetCustomer: the no-argument form defaults to the stored location
        // id.
        openEdgeGetCustomer(getApplicationContext().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", ""));
    }

    /**
     * Invokes a web service call to obtain the current user's OpenEdge customer record
     */
    public void openEdgeGetCustomer(String locationId) {
        // Builds a GET for this processor's customer record. The result is stored in
        // openEdgeCustomer and announced by broadcast.
        Log.i("INFO", "OpenEdge Get Customer... Location ID [" + locationId + "]");

        String email = getApplicationContext().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");

        String url = "https://api.mobile-platform.example/ws/mobile/openedgegetcustomer.php" + "?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(email) + "&locationid=" + locationId;

        // Initialize Web Service Success and Failure Callbacks
        Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (OpenEdge Get Customer) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);

                // Overwritten only on success; a failed call keeps the earlier record.
                AppManager.getInstance().openEdgeCustomer = response;

                // Broadcast a message letting the app know that the web service call has completed
                Intent intent = new Intent();
                intent.setAction("com.brarotra.BraroTraCarWash.WEB_SERVICE_OPENEDGE_CUSTOMER_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(intent);
            }
        };

        Response.ErrorListener onFailure = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handle web service invocation error
                Log.i("INFO", "Error in Web Service Response (OpenEdge Get Customer)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Create the JSON Object Request
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, onSuccess, onFailure);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Invokes a web service call to obtain the current user's Moneris customer record
     */
    public void monerisGetCustomer() {
        // Unlike the other customer lookups, this one has no overload that takes a location, so it
        // always uses the stored id.
        Log.i("INFO", "Moneris Get Customer...");

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = preferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = preferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");

        // Only the email is URL-encoded in the query string.
        String url = "https://api.mobile-platform.example/ws/mobile/monerisgetcustomer.php" + "?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(email) + "&locationid=" + locationId;

        // Initialize Web Service Success and Failure Callbacks
        Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Moneris Get Customer) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);

                AppManager.getInstance().monerisCustomer = response;

                // Broadcast a message letting the app know that the web service call has completed
                Intent intent = new Intent();
                intent.setAction("com.brarotra.BraroTraCarWash.WEB_SERVICE_MONERIS_CUSTOMER_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(intent);
            }
        };

        Response.ErrorListener onFailure = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handle web service invocation error
                Log.i("INFO", "Error in Web Service Response (Moneris Get Customer)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Create the JSON Object Request
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, onSuccess, onFailure);
        jsonObjectRequest.setShouldCache(false);
        // No retry policy is set, so Volley's default timeout and retry behaviour apply to this
        // lookup.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Invokes a web service to update the user's account balance in the back end database
     */
    public void updateAccountBalance(String amount) {
        // Sends a balance change together with a keyed hash over the device, app, email, version
        // and amount, so the back end can check that these fields arrived unchanged. On a reported
        // success it refreshes app content, which is where the new balance reaches the app.
        Log.i("INFO", "Update Account Balance [" + amount + "]");

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = AppManager.getInstance().getAppUserDeviceId();
        String email = preferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");

        // Build the data parameters string
        Map<String, String> data = new HashMap<>();

        // Generate a Hash-Based Message Authentication Code to validate the payload data in the backend service
        String blueprint = deviceId + "." + AppManager.getInstance().getAppId() + "." + email + ".1.2." + amount;
        String hash = generateHashHMAC(blueprint, AppManager.getInstance().getAppId());

        // The payload sends the same device id, amount, app id and email that went into the
        // blueprint. Any change here must be matched in the blueprint, or the back end's
        // recomputed hash will differ.
        data.put("deviceid", deviceId);
        data.put("amount", amount);
        data.put("hash", hash);
        data.put("appid", AppManager.getInstance().getAppId());
        data.put("email", email);

        // Initialize Web Service Success and Failure Callbacks
        Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Update Account Balance) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");

                    // Only an explicit false triggers the refresh. A true flag or a missing field
                    // leaves the app content as it was.
                    if (!error) {
                        // Repull the app user's app content web service call
                        getAppContent("com.brarotra.BraroTraCarWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Update Account Balance)... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener onFailure = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handle web service invocation error
                Log.i("INFO", "Error in Web Service Response (Update Account Balance)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Create the JSON Object Request
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://api.mobile-platform.example/ws/mobile/updatebalance.php", new JSONObject(data), onSuccess, onFailure);
        // As with the other writes, Volley does not retry after a failure, so a lost response is
        // not followed by a second balance update.
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + "https://api.mobile-platform.example/ws/mobile/updatebalance.php" + "], Post Parameters [" + data.toString() + "]");
    }
}
