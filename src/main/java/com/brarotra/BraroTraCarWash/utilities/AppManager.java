/*
 * Acts as the app-wide Application object. At process start it sets up push messaging, the Volley
 * request queue, the card SDK endpoint and text to speech, and it then offers shared state and
 * helpers to the rest of the app through getInstance(). Most helpers read one of two sources: IDs
 * stored in one SharedPreferences file (device, location, email, token), or the appContent JSON
 * sections 'styles', 'locations', 'app' and 'balance'. Several helpers post JSON to the backend,
 * and their listeners only log or set a preference flag. Others format dates and currency, style
 * views, blur bitmaps, round-trip menu options and wash extras through a delimiter format, and
 * look up English or Italian text from a static table. Image preloading runs on AsyncTask and
 * fills a concurrent URL-to-Bitmap cache, while two push handlers flag opened notifications and
 * rebroadcast received ones.
 */
package com.brarotra.BraroTraCarWash.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bolt.consumersdk.CCConsumer;
import com.onesignal.OSDeviceState;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;
import com.stripe.android.model.Card;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an Application subclass, one instance lives for the whole process once the framework creates
 * it. Its public fields are shared state without synchronisation, so any activity or fragment
 * holding the instance can read and overwrite them directly.
 */
public class AppManager extends Application  {
    /**
     * Parsed app configuration that most helpers read through its 'styles', 'locations', 'app' and
     * 'balance' sections. Nothing in this class assigns it, so it stays null until a caller sets
     * it. Methods that dereference it without a null check need it loaded first.
     */
    public JSONObject appContent = null;
    public JSONObject networkAppContent = null;
    public org.json.JSONArray menuItems = null;
    public JSONArray pushNotificationHistory = null;
    public JSONObject stripeCustomer = null;
    public JSONObject openEdgeCustomer = null;
    public JSONObject monerisCustomer = null;
    /**
     * Created in onCreate before any request method can run. Every web-service call in this class
     * adds to this one queue. Volley dispatches the requests on worker threads and delivers the
     * listener callbacks on the main thread.
     */
    public RequestQueue httpRequestQueue = null;
    public Card creditDebitCard = null;
    /**
     * Starts as an empty list rather than null, so callers can add to it or iterate it without a
     * check. ArrayList is not synchronised, so it should only be used from one thread.
     */
    public ArrayList<ShoppingCartItem> shoppingCartItems = new ArrayList<ShoppingCartItem>();
    public TextToSpeech textToSpeech = null;
    /**
     * Becomes true only inside the engine's init callback when the status is SUCCESS. speakText
     * checks it, so text passed in before initialisation finishes, or after a failed init, is
     * logged but never spoken.
     */
    private boolean textToSpeechReady = false;
    /**
     * Set to true by PushNotificationOpenedHandler when a notification is opened. Nothing in this
     * class resets it, so once set it stays true for the rest of the process.
     */
    public boolean openedPushNotification = false;
    /**
     * Keyed by image URL. A ConcurrentHashMap allows reads and writes from different threads
     * without extra locking. It rejects null keys and null values, which is why DownloadBitmapTask
     * only stores bitmaps that decoded successfully.
     */
    public ConcurrentHashMap<String, Bitmap> bitmapCache = new ConcurrentHashMap<>();

    /**
     * Assigned as the first step of onCreate, so getInstance() returns null before that, including
     * while the static initializer below runs.
     */
    private static AppManager instance;
    /**
     * Maps a string key to an inner map from language code ("en" or "it") to display text. The
     * static block below replaces this empty map with a fully built one when the class loads,
     * before any instance exists.
     */
    private static Map<String, Map<String, String>> localizedStrings = new HashMap<>();

    /**
     * Instance methods in this class also go through this accessor. Once onCreate has run it
     * returns the same object as this, so every helper works on the one process-wide instance.
     */
    public static AppManager getInstance() {
        return instance;
    }

    /**
     * Runs once per process, before any activity is created. The order of steps matters. instance
     * must be set before the push-token block calls getInstance(). httpRequestQueue must exist
     * before saveDeviceTokenPlayerId adds a request to it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        httpRequestQueue = Volley.newRequestQueue(getApplicationContext());
        Log.i("INFO", "Inside Application onCreate()... Current SDK [" + Build.VERSION.SDK_INT + "]");
        // The registered callbacks only log each activity's lifecycle transitions. This gives a
        // logcat trace of screen changes across the whole app.
        registerActivityLifecycleCallbacks(new AppManagerActivityLifecycleCallbacks());
        // Enable Verbose Logging for OneSignal
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);
        // Initialize OneSignal
        OneSignal.initWithContext(this);
        // setAppId follows initWithContext. The two handlers are attached right after it, so
        // notifications that arrive or are opened during this launch reach the inner classes at
        // the end of this class.
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");
        OneSignal.setNotificationOpenedHandler(new PushNotificationOpenedHandler());
        OneSignal.setRemoteNotificationReceivedHandler(new PushNotificationReceivedHandler());
        // Get OneSignal Session Keys
        OSDeviceState deviceState = OneSignal.getDeviceState();
        // The device state is read right after init. On a first launch the player ID or the push
        // token may not be assigned yet; the check below then skips both the save and the server
        // call, and this method does not retry.
        String oneSignalPlayerId = deviceState.getUserId();
        String oneSignalDeviceToken = deviceState.getPushToken();
        Log.i("INFO", "----------------------------------------------------------------");
        Log.i("INFO", "OneSignal Player ID [" + oneSignalPlayerId + "], Device Token [" + oneSignalDeviceToken + "]");
        Log.i("INFO", "----------------------------------------------------------------");
        // Both values must be non-null and non-empty. If either one is missing, neither the stored
        // preferences nor the server record is updated.
        if (oneSignalPlayerId != null && !oneSignalPlayerId.isEmpty() && oneSignalDeviceToken != null && !oneSignalDeviceToken.isEmpty()) {
            // Save OneSignal Session Keys on Device
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The player ID and the push token are stored under separate keys. Later code can then
            // read them from preferences without asking the push SDK again.
            editor.putString("com.brarotra.BraroTraCarWash.KEY_ONESIGNAL_PLAYER_ID", oneSignalPlayerId);
            editor.putString("com.brarotra.BraroTraCarWash.KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN", oneSignalDeviceToken);
            // commit() writes to disk synchronously on the calling thread and returns whether the
            // write succeeded. Here it runs on the main thread during startup, and its result is
            // ignored.
            editor.commit();
            // Store/Refresh Device Token and OneSignal Player ID on Server
            String deviceId = AppManager.getInstance().getAppUserDeviceId();
            // An empty string is the preference default, so it means no device ID has been stored
            // yet. In that case the server call is skipped, but the keys saved above stay on the
            // device.
            if (deviceId.equals("")) {
                Log.i("INFO", "Can't Save Device Token and Player ID on Server Yet... Missing Device ID");
            } else {
                // Call Web Service to Store Push Notification Session Keys
                AppManager.getInstance().saveDeviceTokenPlayerId(oneSignalDeviceToken, oneSignalPlayerId);
            }
        }
        // Points the card-processing SDK at its API host during startup, before any screen can
        // make a card call through it.
        CCConsumer.getInstance().getApi().setEndPoint("https://drb.cardconnect.com");
        // Set Up Text to Speech
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                Log.i("INFO", "Text to Speech Initialization Complete... Status [" + status + "]");
                if (status == TextToSpeech.SUCCESS) {
                    textToSpeechReady = true;
                }
            }
        });
        // Sets US English as the speech language for everything later passed to speakText.
        textToSpeech.setLanguage(Locale.US);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.i("INFO", "Inside Application onLowMemory()...");
    }

    /**
     * Android only calls onTerminate in emulated process environments and never on production
     * devices, so this log line does not appear on real phones.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.i("INFO", "Inside Application onTerminate()...");
    }

    /**
     * Sends the push token and player ID to the backend together with the stored device ID and the
     * fixed app ID. The four values become a flat JSON body. Because JsonObjectRequest gets a
     * non-null body and no method argument, Volley sends it as a POST. Both listeners only log, so
     * the caller gets no success or failure signal and no local state changes.
     */
    public void saveDeviceTokenPlayerId(String deviceToken, String playerId) {
        Log.i("INFO", "Save Device Token [" + deviceToken + "] and OneSignal Player ID [" + playerId + "]");
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = AppManager.getInstance().getAppUserDeviceId();
        // A String-to-String map makes new JSONObject(params) produce one string field per entry,
        // for example {"appid":…, "deviceid":…, "devicetoken":…, "playerid":…}.
        Map<String, String> params = new HashMap<>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("deviceid", deviceId);
        params.put("devicetoken", deviceToken);
        params.put("playerid", playerId);
        // Runs on the main thread once the server answers with parseable JSON. The body is only
        // logged and no fields are checked.
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Device Token and Player ID) = [" + response.toString() + "]");
            }
        };
        // Called for network failures, timeouts, non-2xx replies and bodies that don't parse as
        // JSON. error.getMessage() can be null for some of these, which then prints as "null".
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Device Token and Player ID)... Error Message [" + error.getMessage() + "]");
            }
        };
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.backend.example/ws/app/savedevicetokenplayerid.php", new JSONObject(params), successListener, errorListener);
        // Turns off Volley's response cache, so each call reaches the server instead of being
        // answered from an earlier stored response.
        jsonObjectRequest.setShouldCache(false);
        // The request is only queued here. The network call and both listeners run after this
        // method has already returned.
        httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://www.backend.example/ws/app/savedevicetokenplayerid.php], Post Parameters [" + params.toString() + "]");
    }

    /**
     * Posts a free-form debug message to the backend, but only when the styles section sets
     * sendDebugEmailEnabled to exactly "Y". Any other value, including "y" or a missing key, makes
     * the call do nothing. It reads appContent directly, so the configuration must be loaded
     * first.
     */
    public void sendDebugMessage(String debugMessage) {
        String sendDebugEmailEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("sendDebugEmailEnabled");
        if (!sendDebugEmailEnabled.isEmpty() && sendDebugEmailEnabled.equals("Y")) {
            Log.i("INFO", "Send Debug Message [" + debugMessage + "]");
            Map<String, String> params = new HashMap<>();
            // Only the message goes into the body. Unlike the other requests here, no app ID or
            // device ID is sent with it.
            params.put("debugmessage", debugMessage);
            Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i("INFO", "Web Service Response (Send Debug Message) = [" + response.toString() + "]");
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("INFO", "Error in Web Service Response (Send Debug Message)... Error Message [" + error.getMessage() + "]");
                }
            };
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.backend.example/ws/app/senddebugmessage.php", new JSONObject(params), successListener, errorListener);
            jsonObjectRequest.setShouldCache(false);
            httpRequestQueue.add(jsonObjectRequest);
            Log.i("INFO", "Invoked Web Service at URL [https://www.backend.example/ws/app/senddebugmessage.php], Post Parameters [" + params.toString() + "]");
        }
    }

    /**
     * Method to Create Customer ID with Stripe
     */
    public void createStripeCustomerId() {
        // Both a saved location ID and an email address are needed. If either preference is
        // missing, it reads as the empty default, and the method returns without sending anything.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
        Log.i("INFO", "Create Stripe Customer ID... Email [" + emailAddress + "], Location ID [" + locationId + "]");
        if (!locationId.isEmpty() && !emailAddress.isEmpty()) {
            // Prepare Post Parameters
            Map<String, String> params = new HashMap<>();
            // The body carries the app ID, the location ID and the email. The server is expected
            // to reply with a JSON object holding a boolean "error".
            params.put("appid", AppManager.getInstance().getAppId());
            params.put("locationid", locationId);
            params.put("email", emailAddress);
            // Prepare Listener for Valid Server Response
            Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i("INFO", "Web Service Response (Create Stripe Customer ID) = [" + response.toString() + "]");
                    try {
                        // Parse JSON Response
                        boolean error = response.getBoolean("error");
                        if (!error) {
                            // Update Preference for Stripe Customer ID
                            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // The flag is only ever set to true here. A reply with error true, a
                            // parse failure or a network error leaves any earlier stored value as
                            // it was.
                            editor.putBoolean("com.brarotra.BraroTraCarWash.KEY_STRIPE_CUSTOMER_ID_CREATED", true);
                            editor.commit();
                        }
                    } catch (JSONException e) {
                        Log.i("INFO", "Error Parsing JSON (Create Stripe Customer ID)... Message [" + e.getMessage() + "]");
                    }
                }
            };
            // Prepare Listener for Error Server Response
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("INFO", "Error in Web Service Response (Create Stripe Customer ID)... Error Message [" + error.getMessage() + "]");
                }
            };
            // Configure Request
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.backend.example/ws/app/stripecreatecustomerid.php", new JSONObject(params), successListener, errorListener);
            // Disable Caching
            jsonObjectRequest.setShouldCache(false);
            // Add to Request Queue
            AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
            Log.i("INFO", "Invoked Web Service at URL [https://www.backend.example/ws/app/stripecreatecustomerid.php], Post Parameters [" + params.toString() + "]");
        }
    }

    /**
     * Reports a scanned NFC tag ID to the backend together with the app, device and location IDs.
     * Unlike createStripeCustomerId it does not require the stored IDs, so empty strings are sent
     * when none are saved. The response is only logged.
     */
    public void processNfcTag(String nfcId) {
        Log.i("INFO", "Process NFC Tag... NFC ID [" + nfcId + "]");
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = AppManager.getInstance().getAppUserDeviceId();
        String locationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
        Map<String, String> params = new HashMap<>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("deviceid", deviceId);
        params.put("locationid", locationId);
        params.put("nfcid", nfcId);
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process NFC Tag) = [" + response.toString() + "]");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process NFC Tag)... Error Message [" + error.getMessage() + "]");
            }
        };
        // Built and queued exactly like the other requests: a POST with a JSON body and no
        // response caching.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.backend.example/ws/app/processnfctag.php", new JSONObject(params), successListener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://www.backend.example/ws/app/processnfctag.php], Post Parameters [" + params.toString() + "]");
    }

    /**
     * Returns the stored access token, or "" when none was saved. Callers therefore test isEmpty()
     * rather than null.
     */
    public String getAccessToken() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String accessToken = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_ACCESS_TOKEN", "");
        return accessToken;
    }

    /**
     * Returns "" when no device ID is stored. onCreate treats that empty value as "not yet
     * available" and skips the server save.
     */
    public String getAppUserDeviceId() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_DEVICE_ID", "");
        return deviceId;
    }

    /**
     * Returns the publishable key of the location whose locationId matches the stored
     * KEY_LOCATION_ID. The loop has no break, so if several entries share that ID the last one
     * wins. With no match, or while appContent is null, the result is "". For example, a stored ID
     * "7" and locations [{locationId "3"}, {locationId "7", key K}] give K.
     */
    public String getStripePublishableKey() {
        String stripePublishableKey = "";
        if (AppManager.getInstance().appContent != null) {
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            String locationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
            JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
            for (int index = 0; index < locations.length(); index++) {
                JSONObject location = locations.optJSONObject(index);
                // optString returns "" for a missing locationId. A location without an ID
                // therefore matches only when no location ID is stored either.
                if (location.optString("locationId").equals(locationId)) {
                    stripePublishableKey = location.optString("stripeApiPublishableKey");
                }
            }
        }
        Log.i("INFO", "Get Stripe Publishable API Key [" + stripePublishableKey + "]");
        return stripePublishableKey;
    }

    /**
     * Uses the same lookup as getStripePublishableKey, with the last match winning, but reads the
     * matched location's emailAddress.
     */
    public String getSupportEmailAddress() {
        String supportEmailAddress = "";
        if (AppManager.getInstance().appContent != null) {
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            String locationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
            JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
            for (int index = 0; index < locations.length(); index++) {
                JSONObject location = locations.optJSONObject(index);
                if (location.optString("locationId").equals(locationId)) {
                    supportEmailAddress = location.optString("emailAddress");
                }
            }
        }
        // This fallback applies when no location matched or the matched location has an empty
        // emailAddress. The app-wide supportEmailAddress from the 'app' section is then used.
        if (supportEmailAddress.isEmpty()) {
            supportEmailAddress = AppManager.getInstance().appContent.optJSONObject("app").optString("supportEmailAddress");
        }
        Log.i("INFO", "Support Email Address [" + supportEmailAddress + "]");
        return supportEmailAddress;
    }
    /**
     * Counts distinct groupId values across all locations, using a HashSet to drop duplicates. For
     * example, groupIds "A", "A", "B" give 2. A location without a groupId adds "" (optString's
     * default), which counts as one more group.
     */
    public int getLocationGroupCount() {
        Set<String> groupIds = new HashSet<String>();
        JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
        for (int index = 0; index < locations.length(); index++) {
            JSONObject location = locations.optJSONObject(index);
            groupIds.add(location.optString("groupId"));
        }
        Log.i("INFO", "Get Location Group Count [" + groupIds.size() + "]");
        return groupIds.size();
    }

    /**
     * Converts density-independent pixels to physical pixels as dp × densityDpi / 160, cutting off
     * the fraction. For example, 10 dp at 480 dpi is 30 px, and 3 dp at 240 dpi is 4.5, returned
     * as 4. The 160d literal forces floating-point division; integer division would make 240/160
     * equal 1.
     */
    public int getPixelValueFromDpValue(int dpValue) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int pixelValue = (int) (dpValue * (metrics.densityDpi / 160d));
        return pixelValue;
    }

    /**
     * Returns a blurred bitmap made with RenderScript's built-in Gaussian blur, or null when the
     * input is null. The input allocation wraps the source bitmap and the output allocation wraps
     * result. forEach writes the blurred pixels into output, and copyTo moves them back into
     * result. A new RenderScript context is created on every call.
     */
    public Bitmap blurImage(Bitmap image) {
        // Check Parameters
        if (image == null) {
            return null;
        }
        // Blur Image Using Render Script
        Bitmap result = Bitmap.createBitmap(image);
        RenderScript renderScript = RenderScript.create(this);
        Allocation input = Allocation.createFromBitmap(renderScript, image);
        Allocation output = Allocation.createFromBitmap(renderScript, result);
        // U8_4 means four 8-bit channels per pixel, which is the layout of ARGB_8888 bitmaps that
        // the blur intrinsic works on.
        ScriptIntrinsicBlur intrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        // ScriptIntrinsicBlur accepts radii above 0 up to 25, so 25 gives the strongest blur a
        // single pass allows.
        intrinsicBlur.setRadius(25f);
        intrinsicBlur.setInput(input);
        intrinsicBlur.forEach(output);
        output.copyTo(result);
        return result;
    }

    /**
     * Shows a one-time alert about a sign-up credit. It reads balance.downloadCreditReceived as
     * text and parses it with Double.valueOf, so the value must be numeric text. The dialog
     * appears only when the amount is above zero and the stored
     * KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED flag is still false.
     */
    public void checkDisplayDownloadCreditPrompt(Context context) {
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean downloadCreditAlertDisplayed = sharedPreferences.getBoolean("com.brarotra.BraroTraCarWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);
        String downloadCreditReceivedString = AppManager.getInstance().appContent.optJSONObject("balance").optString("downloadCreditReceived");
        Double downloadCreditReceived = Double.valueOf(downloadCreditReceivedString);
        // Both conditions are needed. A zero credit never shows the alert, and once the flag is
        // stored the alert never shows again, whatever the amount.
        if (downloadCreditReceived > 0.0 && !downloadCreditAlertDisplayed) {
            // Display Alert
            String firstName = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_FIRST_NAME", "");
            // With a stored first name, the title is an English greeting built here as
            // "Congratulations, <name>!". Without one, the localized Congratulations string is
            // used instead.
            String title = firstName.isEmpty() ? getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CONGRATULATIONS") : "Congratulations, " + firstName + "!";
            String walletName = AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName");
            // The amount keeps the exact text from the config and is not reformatted. For example,
            // currency USD and "5.00" give "You earned a FREE $5.00 credit on your <walletName>
            // …".
            String message = "You earned a FREE " + getInstance().getCurrencySymbol() + downloadCreditReceivedString + " credit on your " + walletName + " for signing up and being a valued customer!";
            // context must be an Activity context. An AlertDialog needs a window token, and the
            // Application context has none.
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
            // Save in User Preferences
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("com.brarotra.BraroTraCarWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            editor.commit();
        }
    }

    /**
     * Picks a symbol from the configured currencyCode and overrides the configured currencySymbol
     * for five known codes. Each line replaces the value only when its own code matches, so the
     * order of the lines doesn't change the result. For example, code "GBP" gives the pound sign
     * whatever currencySymbol says, and code "JPY" keeps the configured currencySymbol.
     */
    public String getCurrencySymbol() {
        String currencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        // USD, CAD and AUD all map to the same dollar sign, so amounts in these currencies look
        // alike on screen.
        currencySymbol = currencyCode.equals("USD") ? "$" : currencySymbol;
        currencySymbol = currencyCode.equals("CAD") ? "$" : currencySymbol;
        currencySymbol = currencyCode.equals("AUD") ? "$" : currencySymbol;
        currencySymbol = currencyCode.equals("GBP") ? "\u00A3" : currencySymbol;
        currencySymbol = currencyCode.equals("EUR") ? "\u20AC" : currencySymbol;
        return currencySymbol;
    }

    /**
     * Uses the same table for an explicit code, but an unknown code gives "" instead of a
     * configured fallback. For example, "EUR" gives the euro sign and "CHF" gives "".
     */
    public String getCurrencySymbol(String currencyCode) {
        String currencySymbol = "";
        currencySymbol = currencyCode.equals("USD") ? "$" : currencySymbol;
        currencySymbol = currencyCode.equals("CAD") ? "$" : currencySymbol;
        currencySymbol = currencyCode.equals("AUD") ? "$" : currencySymbol;
        currencySymbol = currencyCode.equals("GBP") ? "\u00A3" : currencySymbol;
        currencySymbol = currencyCode.equals("EUR") ? "\u20AC" : currencySymbol;
        return currencySymbol;
    }

    /**
     * Turns a timestamp written as "EEE MMM dd HH:mm:ss Z yyyy" into a relative phrase based on
     * whole elapsed seconds. Beyond nine days it switches to an absolute "month day, year" date.
     * If parsing fails the input string is returned unchanged, because timestamp is only
     * reassigned inside the try block.
     */
    public String getTwitterDisplayDate(String timestamp) {
        // The formatter uses the device's default locale, so day and month names in the input are
        // matched against that locale's names.
        final SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy");
        try {
            //Date/time pattern of input date
            java.util.Date date = sdf.parse(timestamp);
            // Elapsed seconds, with the fraction dropped by integer division. A timestamp in the
            // future gives a negative difference, which falls into the first branch as "just now".
            long difference =(new java.util.Date().getTime() - date.getTime())/1000;
            if(difference <= 1){
                timestamp = "just now";
            }else if(difference < 20){                          //20 seconds
                // Covers 2 to 19 seconds, so 12 seconds gives "12 seconds ago".
                timestamp = difference + " seconds ago";
            }else if(difference < 40){                          //40 seconds
                timestamp = "half a minute ago";
            }else if(difference < 60){                          //60 seconds
                timestamp = "less than a minute ago";
            }else if(difference <= 90){                         //90 seconds
                timestamp = "one minute ago";
            }else if(difference <= 3540){                       //59 minutes
                // Covers 91 to 3540 seconds, rounded down to whole minutes. For example, 150 s
                // gives "2 minutes ago" and 3540 s gives "59 minutes ago".
                timestamp = (int)(difference / 60d) + " minutes ago";
            }else if(difference <= 5400){                       //90 minutes
                timestamp = "1 hour ago";
            }else if(difference <= 86400){                      //24 hours
                // Covers 5401 to 86400 seconds, rounded down to whole hours. For example, 7200 s
                // gives "2 hours ago" and 86400 s gives "24 hours ago".
                timestamp = (int)(difference / 3600d) + " hours ago";
            }else if(difference <= 129600){					    //1 1/2 days
                timestamp = "1 day ago";
            }else if(difference < 604800){         			    //7 days
                // Covers 129601 to 604799 seconds, rounded down to whole days. For example, 200000
                // s gives "2 days ago".
                timestamp = (int)(difference / 86400d) + " days ago";
            }else if(difference <= 777600){          		    //9  days
                // Covers 604800 to 777600 seconds, which is seven to nine days.
                timestamp = "1 week ago";
            }else{                                              //Date/time pattern of desired output date
                final SimpleDateFormat sdfOutput = new SimpleDateFormat("MMMM d, yyyy");
                // Anything older is shown as an absolute date with the full month name, the day
                // and the year, formatted in the default locale.
                timestamp = sdfOutput.format(date);
            }
        } catch (ParseException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
        return timestamp;
    }

    /**
     * Turns a Unix timestamp in seconds, given as text, into a short age label. It uses seconds,
     * minutes, hours, days or weeks, each rounded down, with a one-letter suffix. For example, 45
     * s ago gives "45s", 125 gives "2m", 7300 gives "2h", 200000 gives "2d" and 1300000 gives
     * "2w". Any exception, such as non-numeric input, is logged and "" is returned.
     */
    public String getInstagramDisplayDate(String timestamp) {
        String result = "";
        try {
            // Multiplies by 1000 because Date takes milliseconds while the input counts seconds.
            Date date = new Date(Long.valueOf(timestamp) * 1000);
            long differenceInSeconds =(new java.util.Date().getTime() - date.getTime())/1000;
            if (differenceInSeconds < 60) { // seconds
                result = differenceInSeconds + "s";
            } else if (differenceInSeconds < 3600) {
                result = (int)(differenceInSeconds / 60d) + "m";
            } else if (differenceInSeconds < 86400) {
                result = (int)(differenceInSeconds / 3600d) + "h";
            } else if (differenceInSeconds < 604800) {
                result = (int)(differenceInSeconds / 86400d) + "d";
            } else {
                result = (int)(differenceInSeconds / 604800d) + "w";
            }
        } catch (Exception e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
        return result;
    }

    /**
     * Maps a configured font family name to its asset file name, rebuilding the map on every call.
     * Keys are case-sensitive and must match exactly, for example "OpenSansBold" gives
     * "OpenSans-Bold.ttf". Unknown names return null, and the configure methods below check for
     * that before loading a typeface.
     */
    public String getFontFileName(String fontName) {
        Map map = new HashMap<>();
        map.put("OpenSansBold", "OpenSans-Bold.ttf");
        map.put("OpenSansBoldItalic", "OpenSans-BoldItalic.ttf");
        map.put("OpenSansExtraBold", "OpenSans-ExtraBold.ttf");
        map.put("OpenSansExtraBoldItalic", "OpenSans-ExtraBoldItalic.ttf");
        map.put("OpenSansItalic", "OpenSans-Italic.ttf");
        map.put("OpenSansLight", "OpenSans-Light.ttf");
        map.put("OpenSansLightItalic", "OpenSans-LightItalic.ttf");
        map.put("OpenSansRegular", "OpenSans-Regular.ttf");
        map.put("OpenSansSemibold", "OpenSans-Semibold.ttf");
        map.put("OpenSansSemiboldItalic", "OpenSans-SemiboldItalic.ttf");
        map.put("RussoOne", "RussoOne.ttf");
        map.put("BaiJamjuree-Bold", "BaiJamjuree-Bold.ttf");
        map.put("RingsideCompressed-Ultra", "RingsideCompressed-Ultra.otf");
        // The raw Map type is why the lookup needs an explicit String cast. A missing key gives
        // null, and the cast passes null through.
        String fontFileName = (String) map.get(fontName);
        Log.i("INFO", "Got Font File Name [" + fontFileName + "] for Font Family [" + fontName + "]");
        return fontFileName;
    }

    /**
     * Applies configured styles to a navigation bar: title colour, title font, transparent
     * background and arrow tint. Each one is applied only when its style key is set, and otherwise
     * the view keeps its layout values. Colour values must use the rgb(...) form that
     * getColorWithRGB parses. navigationBarArrowImageView may be null for bars without an arrow.
     */
    public void configureNavigationBarAppearance(Context context, RelativeLayout navigationBarLayout, TextView navigationBarTitleLabel, ImageView navigationBarArrowImageView) {
        // Title Color
        String navigationBarTitleColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("navigationBarTitleColor");
        // A value that doesn't contain "rgb", such as a hex colour, is ignored instead of being
        // parsed.
        if (!navigationBarTitleColor.isEmpty() && navigationBarTitleColor.indexOf("rgb") >= 0) {
            navigationBarTitleLabel.setTextColor(getInstance().getColorWithRGB(navigationBarTitleColor));
        }
        // Navigation Bar Font
        String navigationBarFontFamily = AppManager.getInstance().appContent.optJSONObject("styles").optString("navigationBarFont");
        if (!navigationBarFontFamily.isEmpty()) {
            String navigationBarFontFileName = getInstance().getFontFileName(navigationBarFontFamily);
            if (navigationBarFontFileName != null) {
                // Loads the typeface from the fonts folder of the app's assets. A new Typeface is
                // created on every call.
                navigationBarTitleLabel.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + navigationBarFontFileName));
            }
        }
        // Navigation Bar Background Color
        String navigationBarBackgroundClear = AppManager.getInstance().appContent.optJSONObject("styles").optString("navigationBarBackgroundClear");
        // Only "Y" clears the background. Any other value leaves the layout's own background in
        // place.
        if (!navigationBarBackgroundClear.isEmpty() && navigationBarBackgroundClear.equals("Y")) {
            // Alpha 0 makes the bar fully transparent, so the RGB part has no visible effect.
            navigationBarLayout.setBackgroundColor(Color.argb(0, 255, 255, 255));
        }
        // Navigation Bar Arrow Color
        if (navigationBarArrowImageView != null) {
            String navigationBarArrowColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("navigationBarArrowColor");
            if (!navigationBarArrowColor.isEmpty() && navigationBarArrowColor.indexOf("rgb") >= 0) {
                // setColorFilter with a plain colour tints the drawable in SRC_ATOP mode, so the
                // arrow takes the configured colour but keeps its shape and transparency.
                navigationBarArrowImageView.setColorFilter(getInstance().getColorWithRGB(navigationBarArrowColor));
            }
        }
    }

    /**
     * Does the same font lookup as the navigation bar for a single button. A missing key or an
     * unknown font name leaves the button's current typeface.
     */
    public void configureActionButtonFont(Context context, Button actionButton) {
        // Action Button Font
        String actionButtonFontFamily = AppManager.getInstance().appContent.optJSONObject("styles").optString("actionButtonFont");
        if (!actionButtonFontFamily.isEmpty()) {
            String actionButtonFontFileName = getInstance().getFontFileName(actionButtonFontFamily);
            if (actionButtonFontFileName != null) {
                actionButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + actionButtonFontFileName));
            }
        }
    }

    /**
     * Does the same font lookup for a header label. With no headerFont configured, or a name
     * missing from the font map, the label keeps its typeface.
     */
    public void configureHeaderFont(Context context, TextView headerLabel) {
        // Header Font
        String headerFontFamily = AppManager.getInstance().appContent.optJSONObject("styles").optString("headerFont");
        if (!headerFontFamily.isEmpty()) {
            String headerFontFileName = getInstance().getFontFileName(headerFontFamily);
            if (headerFontFileName != null) {
                headerLabel.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" +  headerFontFileName));
            }
        }
    }

    /**
     * Replaces the back arrow with a remote image when styles.leftArrowImageUrl contains "http".
     * Picasso downloads the image and sets it asynchronously, so the view keeps its current image
     * until the load finishes, and keeps it if the load fails.
     */
    public void configureBackButtonImage(Context context, ImageView backButtonImageView) {
        // Left Arrow Image
        String leftArrowImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("leftArrowImageUrl");
        if (!leftArrowImageUrl.isEmpty() && leftArrowImageUrl.indexOf("http") >= 0) {
            Picasso.with(context).load(leftArrowImageUrl).into(backButtonImageView);
        }
    }


    /**
     * Parses "rgb(r,g,b)" into a packed colour int. It strips the prefix and the closing bracket,
     * then splits on commas. For example, "rgb(255,128,0)" gives 255, 128 and 0, and Color.rgb
     * turns them into opaque orange, 0xFFFF8000.
     */
    public int getColorWithRGB(String colorRGB) {
        Log.i("INFO", "Get Color from RGB [" + colorRGB + "]");
        colorRGB = colorRGB.replace("rgb(", "");
        colorRGB = colorRGB.replace(")", "");
        // Integer.parseInt doesn't trim, so the numbers must not have spaces around them.
        // Color.rgb expects each channel in the range 0 to 255.
        String[] colors = colorRGB.split(",");
        int red = Integer.parseInt(colors[0]);
        int green = Integer.parseInt(colors[1]);
        int blue = Integer.parseInt(colors[2]);
        int rgb = Color.rgb(red, green, blue);
        return rgb;
    }

    /**
     * Logs a JSON object pretty-printed with four-space indents, falling back to the compact form
     * if toString(4) throws. The text goes out in 4000-character pieces. For example, 9500
     * characters become three log entries of 4000, 4000 and 1500. Exactly 8000 characters give two
     * entries, since the loop stops once 4000 or fewer remain.
     */
    public void printFormattedJsonObject(JSONObject jsonObject) {
        String jsonString = jsonObject.toString();
        try {
            jsonString = jsonObject.toString(4);
        } catch (JSONException e) {
        }
        while (jsonString.length() > 4000) {
            Log.i("INFO", jsonString.substring(0, 4000));
            jsonString = jsonString.substring(4000);
        }
        // The remainder is at most 4000 characters here. It would only be empty if the JSON text
        // itself were empty.
        if (jsonString.length() > 0) {
            Log.i("INFO", jsonString);
        }
    }

    /**
     * Array version of printFormattedJsonObject, with the same indent, the same fallback to
     * compact text and the same 4000-character chunks.
     */
    public void printFormattedJsonArray(JSONArray jsonArray) {
        String jsonString = jsonArray.toString();
        try {
            jsonString = jsonArray.toString(4);
        } catch (JSONException e) {
        }
        while (jsonString.length() > 4000) {
            Log.i("INFO", jsonString.substring(0, 4000));
            jsonString = jsonString.substring(4000);
        }
        if (jsonString.length() > 0) {
            Log.i("INFO", jsonString);
        }
    }

    /**
     * Returns the minimum charge amount for the processor set in Constants.PAYMENT_PROCESSOR. It
     * gives 0.50 for STRIPE, 0.10 for the two other named processors, and 0 when the constant
     * matches none of the three. The checks are independent ifs, but a single constant value can
     * match only one of them.
     */
    public double getMinimumChargeAmount() {
        double minimumChargeAmount = 0;
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE) {
            minimumChargeAmount = 0.50;
        }
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) {
            minimumChargeAmount = 0.10;
        }
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) {
            minimumChargeAmount = 0.10;
        }
        return minimumChargeAmount;
    }

    /**
     * Returns the name of the location that matches the stored location ID. Unlike the key and
     * email lookups, it returns on the first match. It gives "" while appContent is null or when
     * nothing matches.
     */
    public String getFavoriteLocationName() {
        String locationName = "";
        if (AppManager.getInstance().appContent != null) {
            String locationId = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
            JSONArray locationsArray = AppManager.getInstance().appContent.optJSONArray("locations");
            for (int index = 0; index < locationsArray.length(); index++) {
                JSONObject location = locationsArray.optJSONObject(index);
                if (location.optString("locationId").equals(locationId)) {
                    locationName = location.optString("locationName");
                    return locationName;
                }
            }
        }
        return locationName;
    }

    /**
     * Method to Deserialize Menu Item Option Values
     */
    public ArrayList<MenuItemOptionValue> deserializeMenuItemOptionValues(String serializedData) {
        // Parses the format written by serializeMenuItemOptionValues. Items are joined by
        // "<VALUES>", fields inside an item are joined by "<PARAMS>", and each field is written as
        // "name:value". For example,
        // "categoryId:1<PARAMS>itemId:2<PARAMS>optionId:3<PARAMS>valueId:4<PARAMS>title:Large<PARAMS>price:1.50"
        // gives one option value.
        ArrayList<MenuItemOptionValue> menuItemOptionValues = new ArrayList<>();
        String[] menuItemOptionValueItems = new String[0];
        // String.split takes a regex, but these delimiters contain no regex metacharacters, so
        // they match literally. When the delimiter is absent, the whole string is treated as a
        // single item.
        if (serializedData.contains("<VALUES>")) {
            menuItemOptionValueItems = serializedData.split("<VALUES>");
        } else {
            menuItemOptionValueItems = new String[] { serializedData };
        }
        for (String menuItemOptionValueItem : menuItemOptionValueItems) {
            String categoryId = "";
            String itemId = "";
            String optionId = "";
            String valueId = "";
            String title = "";
            String price = "";
            final String[] params = menuItemOptionValueItem.split("<PARAMS>");
            for (final String param : params) {
                // The isEmpty guard keeps the first non-empty value when a field appears more than
                // once. The order of fields inside an item doesn't matter.
                if (param.startsWith("categoryId:") && categoryId.isEmpty()) {
                    categoryId = param.replace("categoryId:", "");
                }
                if (param.startsWith("itemId:") && itemId.isEmpty()) {
                    itemId = param.replace("itemId:", "");
                }
                if (param.startsWith("optionId:") && optionId.isEmpty()) {
                    optionId = param.replace("optionId:", "");
                }
                if (param.startsWith("valueId:") && valueId.isEmpty()) {
                    valueId = param.replace("valueId:", "");
                }
                if (param.startsWith("title:") && title.isEmpty()) {
                    title = param.replace("title:", "");
                }
                if (param.startsWith("price:") && price.isEmpty()) {
                    price = param.replace("price:", "");
                }
            }
            // All six fields are required. An item missing any of them, or with an empty value, is
            // dropped without notice, so an empty input string gives an empty list.
            if (!categoryId.isEmpty() && !itemId.isEmpty() && !optionId.isEmpty() && !valueId.isEmpty() && !title.isEmpty() && !price.isEmpty()) {
                menuItemOptionValues.add(new MenuItemOptionValue(categoryId, itemId, optionId, valueId, title, price));
            }
        }
        return menuItemOptionValues;
    }

    /**
     * Method to Serialize Menu Item Option Values
     */
    public String serializeMenuItemOptionValues(ArrayList<MenuItemOptionValue> menuItemOptionValues) {
        ArrayList<String> menuItemOptionValueItems = new ArrayList<String>();
        for (MenuItemOptionValue menuItemOptionValue : menuItemOptionValues) {
            // Field values must not contain "<PARAMS>" or "<VALUES>", or deserializing would split
            // them apart. A getter that returns null is written as the text "null" by string
            // concatenation.
            String menuItemOptionValueItem = "categoryId:" + menuItemOptionValue.getCategoryId() + "<PARAMS>itemId:" + menuItemOptionValue.getItemId() + "<PARAMS>optionId:" + menuItemOptionValue.getOptionId() + "<PARAMS>valueId:" + menuItemOptionValue.getValueId() + "<PARAMS>title:" + menuItemOptionValue.getTitle() + "<PARAMS>price:" + menuItemOptionValue.getPrice();
            menuItemOptionValueItems.add(menuItemOptionValueItem);
        }
        // TextUtils.join on an empty list gives "", which deserializes back to an empty list.
        String serializedData = TextUtils.join("<VALUES>", menuItemOptionValueItems);
        return serializedData;
    }

    /**
     * Method to Deserialize Car Wash Extras
     */
    public ArrayList<CarWashExtraItem> deserializeCarWashExtras(String serializedData) {
        // Uses the same delimiter format as the menu option values, with eleven named fields per
        // extra. Unknown field names in the input are ignored.
        ArrayList<CarWashExtraItem> carWashExtraItems = new ArrayList<>();
        String[] carWashExtraItemStrings = new String[0];
        if (serializedData.contains("<VALUES>")) {
            carWashExtraItemStrings = serializedData.split("<VALUES>");
        } else {
            carWashExtraItemStrings = new String[] { serializedData };
        }
        for (String carWashExtraItemString : carWashExtraItemStrings) {
            String extraId = "";
            String extraName = "";
            String extraDescription = "";
            String price = "";
            String textColor = "";
            String gradientTopColor = "";
            String gradientBottomColor = "";
            String downgrade = "";
            String tagIds = "";
            String applySalesTax = "";
            String salesTaxAmount = "";
            // Each item's fields are matched by prefix. Prefixes are distinct here, so, for
            // example, "price:" cannot match "salesTaxAmount:".
            final String[] params = carWashExtraItemString.split("<PARAMS>");
            for (final String param : params) {
                if (param.startsWith("extraId:") && extraId.isEmpty()) {
                    extraId = param.replace("extraId:", "");
                }
                if (param.startsWith("extraName:") && extraName.isEmpty()) {
                    extraName = param.replace("extraName:", "");
                }
                if (param.startsWith("extraDescription:") && extraDescription.isEmpty()) {
                    extraDescription = param.replace("extraDescription:", "");
                }
                if (param.startsWith("price:") && price.isEmpty()) {
                    price = param.replace("price:", "");
                }
                if (param.startsWith("textColor:") && textColor.isEmpty()) {
                    textColor = param.replace("textColor:", "");
                }
                if (param.startsWith("gradientTopColor:") && gradientTopColor.isEmpty()) {
                    gradientTopColor = param.replace("gradientTopColor:", "");
                }
                if (param.startsWith("gradientBottomColor:") && gradientBottomColor.isEmpty()) {
                    gradientBottomColor = param.replace("gradientBottomColor:", "");
                }
                if (param.startsWith("downgrade:") && downgrade.isEmpty()) {
                    downgrade = param.replace("downgrade:", "");
                }
                if (param.startsWith("tagIds:") && tagIds.isEmpty()) {
                    tagIds = param.replace("tagIds:", "");
                }
                if (param.startsWith("applySalesTax:") && applySalesTax.isEmpty()) {
                    applySalesTax = param.replace("applySalesTax:", "");
                }
                if (param.startsWith("salesTaxAmount:") && salesTaxAmount.isEmpty()) {
                    salesTaxAmount = param.replace("salesTaxAmount:", "");
                }
            }
            // Nine fields are required. extraDescription and tagIds may be empty, so an extra with
            // no description or tags is still kept.
            if (!extraId.isEmpty() && !extraName.isEmpty() && !price.isEmpty() && !textColor.isEmpty() && !gradientTopColor.isEmpty() && !gradientBottomColor.isEmpty() && !downgrade.isEmpty() && !applySalesTax.isEmpty() && !salesTaxAmount.isEmpty()) {
                carWashExtraItems.add(new CarWashExtraItem(extraId, extraName, extraDescription, price, textColor, gradientTopColor, gradientBottomColor, downgrade, tagIds, applySalesTax, salesTaxAmount));
            }
        }
        return carWashExtraItems;
    }

    /**
     * Method to Serialize Car Wash Extras
     */
    public String serializeCarWashExtras(ArrayList<CarWashExtraItem> carWashExtraItems) {
        ArrayList<String> carWashExtraItemStrings = new ArrayList<String>();
        for (CarWashExtraItem carWashExtraItem : carWashExtraItems) {
            // Writes all eleven fields, including the optional description and tags, so every
            // extra built by the deserializer survives a round trip.
            String carWashExtraItemString = "extraId:" + carWashExtraItem.getExtraId() + "<PARAMS>extraName:" + carWashExtraItem.getExtraName() + "<PARAMS>extraDescription:" + carWashExtraItem.getExtraDescription() + "<PARAMS>price:" + carWashExtraItem.getPrice() + "<PARAMS>textColor:" + carWashExtraItem.getTextColor() + "<PARAMS>gradientTopColor:" + carWashExtraItem.getGradientTopColor() + "<PARAMS>gradientBottomColor:" + carWashExtraItem.getGradientBottomColor() + "<PARAMS>downgrade:" + carWashExtraItem.getDowngrade() + "<PARAMS>tagIds:" + carWashExtraItem.getTagIds() + "<PARAMS>applySalesTax:" + carWashExtraItem.getApplySalesTax() + "<PARAMS>salesTaxAmount:" + carWashExtraItem.getSalesTaxAmount();
            carWashExtraItemStrings.add(carWashExtraItemString);
        }
        // Extras are joined with the same "<VALUES>" separator that deserializeCarWashExtras
        // splits on.
        String serializedData = TextUtils.join("<VALUES>", carWashExtraItemStrings);
        return serializedData;
    }

    /**
     * Method to Localize Language of Value
     */
    public static String getLocalizedString(String key) {
        // English is the default only while appContent is null. Once it is loaded,
        // app.languageCode decides the language, and a missing code reads as "".
        String languageCode = "en";
        if (AppManager.getInstance().appContent != null) {
            languageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");
        }
        // Returns null when the key exists but has no text for the chosen language, for example
        // "fr" or an empty code. Only "en" and "it" are filled in by the static block.
        Map<String, String> map = localizedStrings.get(key);
        String localizedValue = map.get(languageCode);
        return localizedValue;
    }

    /**
     * Method to Speak Text to User
     */
    public void speakText(String message) {
        Log.i("INFO", "Speak Text [" + message + "]");
        // QUEUE_ADD adds the message after anything still being spoken instead of cutting it off.
        // Messages that arrive before the engine is ready are logged but not spoken.
        if (textToSpeechReady) {
            textToSpeech.speak(message, TextToSpeech.QUEUE_ADD, null);
        }
    }

    /**
     * Returns true only for an http URL that already has a cached bitmap. An empty string or a
     * value without "http" returns false without touching the cache.
     */
    public boolean bitmapCacheContainsImage(String stringUrl) {
        boolean result = false;
        if (!stringUrl.isEmpty() && stringUrl.indexOf("http") >= 0) {
            if (bitmapCache.get(stringUrl) != null) {
                result = true;
            }
        }
        Log.i("INFO", "Bitmap Cache Contains [" + stringUrl + "] ... [" + result + "]");
        return result;
    }

    /**
     * Starts a background download for each of eight puzzle-game image URLs in styles that
     * contains "http" and isn't cached yet. AsyncTask.execute runs the tasks one after another on
     * its serial background executor. A bitmapCacheContainsImage call made right after this can
     * still return false until the matching download completes.
     */
    public void preloadImages() {
        Log.i("INFO", "Preload Images...");
        String puzzleGameBackgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGameBackgroundImageUrl");
        String puzzleGameTitleImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGameTitleImageUrl");
        String puzzleGamePiece1RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece1RetinaImageUrl");
        String puzzleGamePiece2RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece2RetinaImageUrl");
        String puzzleGamePiece3RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece3RetinaImageUrl");
        String puzzleGamePiece4RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece4RetinaImageUrl");
        String puzzleGamePiece5RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece5RetinaImageUrl");
        String puzzleGamePiece6RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece6RetinaImageUrl");
        // The same check-and-start block repeats for each of the eight URLs. An empty or non-http
        // value is skipped, and so is an already cached one.
        if (!puzzleGameBackgroundImageUrl.isEmpty() && puzzleGameBackgroundImageUrl.indexOf("http") >= 0) {
            if (bitmapCache.get(puzzleGameBackgroundImageUrl) == null) {
                new DownloadBitmapTask().execute(puzzleGameBackgroundImageUrl);
            }
        }
        if (!puzzleGameTitleImageUrl.isEmpty() && puzzleGameTitleImageUrl.indexOf("http") >= 0) {
            if (bitmapCache.get(puzzleGameTitleImageUrl) == null) {
                new DownloadBitmapTask().execute(puzzleGameTitleImageUrl);
            }
        }
        if (!puzzleGamePiece1RetinaImageUrl.isEmpty() && puzzleGamePiece1RetinaImageUrl.indexOf("http") >= 0) {
            if (bitmapCache.get(puzzleGamePiece1RetinaImageUrl) == null) {
                new DownloadBitmapTask().execute(puzzleGamePiece1RetinaImageUrl);
            }
        }
        if (!puzzleGamePiece2RetinaImageUrl.isEmpty() && puzzleGamePiece2RetinaImageUrl.indexOf("http") >= 0) {
            if (bitmapCache.get(puzzleGamePiece2RetinaImageUrl) == null) {
                new DownloadBitmapTask().execute(puzzleGamePiece2RetinaImageUrl);
            }
        }
        if (!puzzleGamePiece3RetinaImageUrl.isEmpty() && puzzleGamePiece3RetinaImageUrl.indexOf("http") >= 0) {
            if (bitmapCache.get(puzzleGamePiece3RetinaImageUrl) == null) {
                new DownloadBitmapTask().execute(puzzleGamePiece3RetinaImageUrl);
            }
        }
        if (!puzzleGamePiece4RetinaImageUrl.isEmpty() && puzzleGamePiece4RetinaImageUrl.indexOf("http") >= 0) {
            if (bitmapCache.get(puzzleGamePiece4RetinaImageUrl) == null) {
                new DownloadBitmapTask().execute(puzzleGamePiece4RetinaImageUrl);
            }
        }
        if (!puzzleGamePiece5RetinaImageUrl.isEmpty() && puzzleGamePiece5RetinaImageUrl.indexOf("http") >= 0) {
            if (bitmapCache.get(puzzleGamePiece5RetinaImageUrl) == null) {
                new DownloadBitmapTask().execute(puzzleGamePiece5RetinaImageUrl);
            }
        }
        if (!puzzleGamePiece6RetinaImageUrl.isEmpty() && puzzleGamePiece6RetinaImageUrl.indexOf("http") >= 0) {
            if (bitmapCache.get(puzzleGamePiece6RetinaImageUrl) == null) {
                new DownloadBitmapTask().execute(puzzleGamePiece6RetinaImageUrl);
            }
        }
    }

    /**
     * Fixed identifier sent as "appid" in every backend request above.
     */
    public String getAppId() {
        return "YOUR_APP_ID";
    }

    /**
     * Downloads one URL for each execute() call. doInBackground runs on a worker thread and
     * onPostExecute on the main thread, and AsyncTask makes the imageUrl written in the first
     * visible in the second. A task can only be executed once, so preloadImages creates a new task
     * for every URL.
     */
    private class DownloadBitmapTask extends AsyncTask<String, Void, Bitmap> {
        private String imageUrl;

        @Override
        protected Bitmap doInBackground(String... params) {
            imageUrl = params[0];
            Bitmap bitmap = null;
            try {
                // Any failure, such as a malformed URL or a network error, leaves bitmap null.
                // decodeStream also returns null for data it can't decode.
                bitmap = BitmapFactory.decodeStream(new URL(imageUrl).openStream());
            } catch (Exception e) {
                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            Log.i("INFO", "Saving Bitmap to Cache from URL [" + imageUrl + "]");
            // Failed downloads are not cached, so a later preloadImages call tries those URLs
            // again.
            if (result != null) {
                bitmapCache.put(imageUrl, result);
            }
        }
    }

    static {
        // Log Initialization and Configure Localized Strings
        Log.i("INFO", "Inside Static Initializer for App Manager");
        // Replaces the empty map from the field initializer. This runs when the class loads, so
        // the table is filled before onCreate or any getLocalizedString call.
        localizedStrings = new HashMap<>();
        // Welcome Screen
        Map<String, String> translations = new HashMap<>();
        translations.put("en", "Welcome");
        translations.put("it", "Benvenuto");
        // Every entry follows the same steps: assign a fresh HashMap to translations, add the "en"
        // and "it" texts, then store it under its key. Because of the fresh map, no two keys share
        // an inner map.
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_WELCOME", translations);
        // Welcome Screen -- Line 1
        translations = new HashMap<>();
        translations.put("en", "Ready to experience the");
        translations.put("it", "Pronto a sperimentare");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_WELCOME_FRAGMENT_GREETING_LINE_1", translations);
        // Welcome Screen -- Line 2
        translations = new HashMap<>();
        translations.put("en", "future of car washing?");
        translations.put("it", "il futuro del Car Wash?");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_WELCOME_FRAGMENT_GREETING_LINE_2", translations);
        // Welcome Screen -- Get Started
        translations = new HashMap<>();
        translations.put("en", "Get Started");
        translations.put("it", "Iniziamo");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_WELCOME_FRAGMENT_GET_STARTED", translations);
        // Request Location Screen -- Page Title
        translations = new HashMap<>();
        translations.put("en", "Location Verification");
        translations.put("it", "Verifica Della Posizione");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_REQUEST_LOCATION_FRAGMENT_PAGE_TITLE", translations);
        // Request Location Screen -- Description
        translations = new HashMap<>();
        // The embedded \n breaks set where the English text wraps on screen. The Italian text has
        // none and is left to wrap on its own.
        translations.put("en", "In order to activate some of our\ncar wash services in the app, we need\nto verify when you are physically onsite.");
        translations.put("it", "Per usufruire appieno di tutti i servizi di car wash nell'App ed usufruire di future iniziative dedicate ai clienti che utilizzeranno l'App presso il Centro, dai il consenso per la geolocalizzazione.");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_REQUEST_LOCATION_FRAGMENT_PAGE_DESCRIPTION", translations);
        // Request Location Screen -- No Button
        translations = new HashMap<>();
        translations.put("en", "No Thanks");
        translations.put("it", "No Grazie");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_REQUEST_LOCATION_FRAGMENT_BUTTON_NO", translations);
        // Request Location Screen -- Yes Button
        translations = new HashMap<>();
        translations.put("en", "Yes, Confirm My Location");
        translations.put("it", "Si, Do Il Mio Consenso");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_REQUEST_LOCATION_FRAGMENT_BUTTON_YES", translations);

        // Home Dashboard -- Wallet Balance Label
        translations = new HashMap<>();
        translations.put("en", "Wallet Balance");
        translations.put("it", "Saldo Disponibile");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_HOME_DASHBOARD_FRAGMENT_WALLET_BALANCE", translations);
        // Home Dashboard -- Reward Points Label
        translations = new HashMap<>();
        translations.put("en", "Reward Points");
        translations.put("it", "Punti Premio");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_HOME_DASHBOARD_FRAGMENT_REWARD_POINTS", translations);
        // Home Dashboard -- Welcome Label
        translations = new HashMap<>();
        translations.put("en", "Welcome");
        translations.put("it", "Benvenuto");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_HOME_DASHBOARD_FRAGMENT_WELCOME", translations);

        // Menu Item -- More Label
        translations = new HashMap<>();
        translations.put("en", "More");
        translations.put("it", "Altro");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_MENU_ITEM_MORE", translations);

        // My Subscriptions -- Summary Title
        translations = new HashMap<>();
        translations.put("en", "Member Summary");
        translations.put("it", "Riepilogo Sottoscrizioni");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_TITLE", translations);
        // My Subscriptions -- Vehicle and Plan Label
        translations = new HashMap<>();
        translations.put("en", "Vehicle and Plan");
        translations.put("it", "Veicolo e Piano");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_VEHICLE_PLAN_TITLE", translations);
        // My Subscriptions -- Member Overview Description
        translations = new HashMap<>();
        translations.put("en", "Your membership summary");
        translations.put("it", "Il tuo riepilogo sottoscrizioni");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_OVERVIEW", translations);
        // My Subscriptions -- Welcome Label
        translations = new HashMap<>();
        translations.put("en", "Welcome");
        translations.put("it", "Benvenuto");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_WELCOME", translations);
        // My Subscriptions -- Change Plan Button
        translations = new HashMap<>();
        translations.put("en", "Change Plan");
        translations.put("it", "Cambia Piano");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CHANGE_PLAN", translations);
        // My Subscriptions -- Cancel Plan Button
        translations = new HashMap<>();
        translations.put("en", "Cancel Plan");
        translations.put("it", "Cancella Piano");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CANCEL_PLAN", translations);

        // Positioning Instructions -- Title
        translations = new HashMap<>();
        translations.put("en", "License Plate Scanning");
        translations.put("it", "Scansione Targa");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_TITLE", translations);
        // Positioning Instructions -- Welcome Label
        translations = new HashMap<>();
        translations.put("en", "Welcome");
        translations.put("it", "Benvenuto");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_WELCOME", translations);

        // Vehicle and Plan -- Change Plan -- Update Plan Button
        translations = new HashMap<>();
        translations.put("en", "Update Plan");
        translations.put("it", "Aggiorna Piano");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_UPDATE_PLAN", translations);

        // Change Plan -- Cancel Plan Label
        translations = new HashMap<>();
        // The line break splits this label over two lines in both languages.
        translations.put("en", "Cancel\nPlan");
        translations.put("it", "Cancella\nPiano");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CANCEL_PLAN", translations);
        // Change Plan -- Continue Button
        translations = new HashMap<>();
        translations.put("en", "Continue");
        translations.put("it", "Continua");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CONTINUE", translations);

        // Cancel Plan -- Cancel Plan Button
        translations = new HashMap<>();
        translations.put("en", "Cancel Plan");
        translations.put("it", "Cancella Piano");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCEL_PLAN", translations);
        // Cancel Plan -- Email Table Header
        translations = new HashMap<>();
        // Some labels are the same in both languages, but each one still needs an "it" value,
        // since getLocalizedString returns null for a missing language.
        translations.put("en", "EMAIL");
        translations.put("it", "EMAIL");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_EMAIL", translations);
        // Cancel Plan -- Vehicle Table Header
        translations = new HashMap<>();
        translations.put("en", "VEHICLE");
        translations.put("it", "VEICOLO");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_VEHICLE", translations);
        // Cancel Plan -- Plan Table Header
        translations = new HashMap<>();
        translations.put("en", "PLAN");
        translations.put("it", "PIANO");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_PLAN", translations);
        // Cancel Plan -- Cancel My Plan Button
        translations = new HashMap<>();
        translations.put("en", "Cancel My Plan");
        translations.put("it", "Annulla il Mio Piano");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_BUTTON", translations);
        // Cancel Plan -- Cancellation Overview Description
        translations = new HashMap<>();
        translations.put("en", "We are sorry to see you go!\n\nTo cancel your wash club plan,\nenter the email linked to your\nplan and tap the button below.");
        translations.put("it", "Ci dispiace vederti andare!\n\nPer cancellare il tuo piano\nunlimited, inserisci l'email\ncollegata al tuo piano e clicca\nil pulsante sottostante.");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCELLATION_OVERVIEW", translations);

        // Change Plan -- Update Billing Label
        translations = new HashMap<>();
        translations.put("en", "Update Billing");
        translations.put("it", "Aggiorna Fatturazione");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_UPDATE_BILLING", translations);

        // Update Card -- Update Plan Button
        translations = new HashMap<>();
        translations.put("en", "Update Plan");
        translations.put("it", "Registra");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_REGISTER", translations);
        // Update Card -- Payment Overview
        translations = new HashMap<>();
        translations.put("en", "Ready to get cleaning?\nJust select your payment\nmethod and pay below!");
        translations.put("it", "Pronto per il lavaggio?\nBasta selezionare il tuo\nmetodo di pagamento e cliccare\nil pulsante sottostante!");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PAYMENT_OVERVIEW", translations);
        // Update Card -- Card Label
        translations = new HashMap<>();
        translations.put("en", "CARD");
        translations.put("it", "CARTA");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_CARD", translations);
        // Update Card -- Vehicle Label
        translations = new HashMap<>();
        translations.put("en", "VEHICLE");
        translations.put("it", "VEICOLO");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_VEHICLE", translations);
        // Update Card -- Plan Label
        translations = new HashMap<>();
        translations.put("en", "PLAN");
        translations.put("it", "PIANO");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PLAN", translations);
        // Update Card -- Total Label
        translations = new HashMap<>();
        translations.put("en", "TOTAL");
        translations.put("it", "TOTALE");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_TOTAL", translations);

        // Purchase Credit -- Select Reload Amount Label
        translations = new HashMap<>();
        translations.put("en", "Select reload amount above");
        translations.put("it", "Seleziona un importo qui sopra");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_BALANCE_STRIPE_FRAGMENT_SELECT_RELOAD", translations);
        // Purchase Credit -- Stripe Call to Action
        translations = new HashMap<>();
        translations.put("en", "Want to add value to your card?\nSelect a reload amount and pay!");
        translations.put("it", "Vuoi risparmiare sui singoli servizi?\nSeleziona un importo e guadagna credito bonus!");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_BALANCE_STRIPE_FRAGMENT_CALL_TO_ACTION", translations);
        // Purchase Credit -- Bonus Label
        translations = new HashMap<>();
        translations.put("en", "BONUS");
        translations.put("it", "BONUS");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_BALANCE_STRIPE_FRAGMENT_BONUS", translations);
        // Purchase Credit -- Card Label
        translations = new HashMap<>();
        translations.put("en", "CARD");
        translations.put("it", "CARTA");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_BALANCE_STRIPE_FRAGMENT_CARD", translations);
        // Purchase Credit -- Total Label
        translations = new HashMap<>();
        translations.put("en", "TOTAL");
        translations.put("it", "TOTALE");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_BALANCE_STRIPE_FRAGMENT_TOTAL", translations);

        // Select Program -- Select Wash Type Question
        translations = new HashMap<>();
        translations.put("en", "Select your wash type below");
        translations.put("it", "Seleziona il tipo di lavaggio");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_SERVICES_SELECT_PROGRAM_FRAGMENT_QUESTION", translations);

        // Rewards Points -- Rewards Points Label
        translations = new HashMap<>();
        translations.put("en", "My Reward Points");
        translations.put("it", "I Miei Punti Premio");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_LOYALTY_POINTS_FRAGMENT_TITLE", translations);
        // Rewards Points -- Chart Label
        translations = new HashMap<>();
        translations.put("en", "Reward Chart");
        translations.put("it", "Tabella Premi");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_LOYALTY_POINTS_FRAGMENT_CHART_TITLE", translations);
        // Rewards Points -- Label
        translations = new HashMap<>();
        translations.put("en", "Ready to Redeem?");
        translations.put("it", "Pronto a Riscattare?");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_LOYALTY_POINTS_FRAGMENT_READY_TO_REDEEM", translations);

        // Purchase Gift Card -- Gift Card Title
        translations = new HashMap<>();
        translations.put("en", "eGift Cards");
        translations.put("it", "eGift Cards");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_GIFT_CARD", translations);
        // Purchase Gift Card -- Stripe Call to Action
        translations = new HashMap<>();
        translations.put("en", "Select your gift amount and pay!");
        translations.put("it", "Seleziona l'importo da regalare ed esegui il pagamento!");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_CALL_TO_ACTION", translations);
        // Purchase Gift Card -- Recipient Label
        translations = new HashMap<>();
        translations.put("en", "RECIPIENT");
        translations.put("it", "DESTINATARIO");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_RECIPIENT", translations);
        // Purchase Gift Card -- Card Label
        translations = new HashMap<>();
        translations.put("en", "CARD");
        translations.put("it", "CARTA");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_CARD", translations);
        // Purchase Gift Card -- Delivery Date Label
        translations = new HashMap<>();
        translations.put("en", "DELIVERY DATE");
        translations.put("it", "DATA DI CONSEGNA");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_GIFT_CARD_DELIVERY_DATE", translations);
        // Purchase Gift Card -- Choose Date Label
        translations = new HashMap<>();
        translations.put("en", "Choose date");
        translations.put("it", "Scegli la data");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_CHOOSE_DATE", translations);
        // Purchase Gift Card -- Total Label
        translations = new HashMap<>();
        translations.put("en", "TOTAL");
        translations.put("it", "TOTALE");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_TOTAL", translations);
        // Purchase Gift Card -- Select Amount Label
        translations = new HashMap<>();
        translations.put("en", "Select gift amount above");
        translations.put("it", "Seleziona un importo qui sopra");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_SELECT_AMOUNT", translations);
        // Purchase Gift Card -- Enter Email Label
        translations = new HashMap<>();
        translations.put("en", "Enter gift recipient email");
        translations.put("it", "Inserisci l'indirizzo email");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_ENTER_EMAIL", translations);
        // Purchase Gift Card -- Header Title
        translations = new HashMap<>();
        translations.put("en", "Enter Recipient Email");
        translations.put("it", "Inserisci l'E-mail del Destinatario");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_TITLE", translations);
        // Purchase Gift Card -- Recipient Email Address Label
        translations = new HashMap<>();
        translations.put("en", "Recipient Email Address");
        translations.put("it", "Indirizzo E-mail del Destinatario");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_RECIPIENT_EMAIL", translations);

        // Referral Code -- Title
        translations = new HashMap<>();
        translations.put("en", "Earn Free Money");
        translations.put("it", "Guadagna Soldi Bonus");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_REFERRAL_CODE_FRAGMENT_TITLE", translations);
        // Referral Code -- Referral History Button
        translations = new HashMap<>();
        translations.put("en", "View My Completed Referrals");
        translations.put("it", "Guarda i Tuoi Passaparola Completati");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_REFERRAL_CODE_FRAGMENT_REFERRAL_HISTORY", translations);
        // Referral Code -- Send Promo Code Button
        translations = new HashMap<>();
        translations.put("en", "SEND YOUR PROMO CODE");
        translations.put("it", "INVIA IL TUO CODICE PROMO");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_REFERRAL_CODE_FRAGMENT_SEND_PROMO_CODE", translations);

        // Locations -- Address Label
        translations = new HashMap<>();
        translations.put("en", "Address");
        translations.put("it", "Indirizzo");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CONTACT_FRAGMENT_ADDRESS", translations);
        // Locations -- Get Directions Button
        translations = new HashMap<>();
        translations.put("en", "Get Directions");
        translations.put("it", "Ottieni Indicazioni Stradali");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CONTACT_FRAGMENT_GET_DIRECTIONS", translations);
        // Locations -- Phone Label
        translations = new HashMap<>();
        translations.put("en", "Phone");
        translations.put("it", "Telefono");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CONTACT_FRAGMENT_PHONE", translations);
        // Locations -- Call Us Button
        translations = new HashMap<>();
        translations.put("en", "Call Us");
        translations.put("it", "Chiamaci");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CONTACT_FRAGMENT_CALL_US", translations);
        // Locations -- Hours Label
        translations = new HashMap<>();
        translations.put("en", "Hours");
        translations.put("it", "Ore");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CONTACT_FRAGMENT_HOURS", translations);
        // Locations -- Email Label
        translations = new HashMap<>();
        translations.put("en", "Email");
        translations.put("it", "Email");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CONTACT_FRAGMENT_EMAIL", translations);
        // Locations -- Email Us Button
        translations = new HashMap<>();
        translations.put("en", "Email Us");
        translations.put("it", "Inviaci Una Email");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CONTACT_FRAGMENT_EMAIL_US", translations);
        // Locations -- Website Label
        translations = new HashMap<>();
        translations.put("en", "Website");
        translations.put("it", "Website");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CONTACT_FRAGMENT_WEBSITE", translations);
        // Locations -- Open Button
        translations = new HashMap<>();
        translations.put("en", "Open");
        translations.put("it", "Apri");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CONTACT_FRAGMENT_OPEN", translations);

        // Fleet Washing -- Title
        translations = new HashMap<>();
        translations.put("en", "Fleet Wash Program");
        translations.put("it", "Servizi a Flotte Aziendali");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_FLEET_FRAGMENT_TITLE", translations);
        // Fleet Washing -- Contact Us Button
        translations = new HashMap<>();
        translations.put("en", "Contact Us");
        translations.put("it", "Contattaci");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_FLEET_FRAGMENT_CONTACT_US", translations);

        // Sidebar Menu -- Menu Options
        translations = new HashMap<>();
        translations.put("en", "Wash History");
        translations.put("it", "Cronologia di Utilizzo");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_MENU_ITEM_USAGE_HISTORY", translations);
        translations = new HashMap<>();
        translations.put("en", "Messages");
        translations.put("it", "Messaggi");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_MENU_ITEM_MESSAGES", translations);
        translations = new HashMap<>();
        translations.put("en", "Rate This App");
        translations.put("it", "Valuta la Nostra App");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_MENU_ITEM_RATE_THIS_APP", translations);
        translations = new HashMap<>();
        translations.put("en", "Tell a Friend");
        translations.put("it", "Condividi con un Amico");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_MENU_ITEM_TELL_FRIEND", translations);
        translations = new HashMap<>();
        translations.put("en", "Settings");
        translations.put("it", "Impostazioni");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_MENU_ITEM_SETTINGS", translations);

        // Settings -- Section Labels
        translations = new HashMap<>();
        translations.put("en", "ACCOUNT");
        translations.put("it", "ACCOUNT");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_SETTINGS_FRAGMENT_ACCOUNT", translations);
        translations = new HashMap<>();
        translations.put("en", "NOTIFICATIONS");
        translations.put("it", "NOTIFICHE");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_SETTINGS_FRAGMENT_NOTIFICATIONS", translations);
        translations = new HashMap<>();
        translations.put("en", "HELP");
        translations.put("it", "AIUTO");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_SETTINGS_FRAGMENT_HELP", translations);
        // Settings -- Button Labels
        translations = new HashMap<>();
        translations.put("en", "Enter Your Phone Number");
        translations.put("it", "Inserisci il Tuo Numero di Telefono");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER", translations);
        translations = new HashMap<>();
        translations.put("en", "Update Phone Number");
        translations.put("it", "Aggiorna Numero di Telefono");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_SETTINGS_FRAGMENT_UPDATE_PHONE_NUMBER", translations);
        translations = new HashMap<>();
        translations.put("en", "Update Your Card");
        translations.put("it", "Aggiorna la Tua Carta");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_SETTINGS_FRAGMENT_UPDATE_YOUR_CARD", translations);
        translations = new HashMap<>();
        translations.put("en", "Update Card");
        translations.put("it", "Aggiorna la Tua Carta");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_SETTINGS_FRAGMENT_UPDATE_CARD", translations);
        translations = new HashMap<>();
        translations.put("en", "Change Your Password");
        translations.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_SETTINGS_FRAGMENT_CHANGE_YOUR_PASSWORD", translations);
        translations = new HashMap<>();
        translations.put("en", "Change Password");
        translations.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_SETTINGS_FRAGMENT_CHANGE_PASSWORD", translations);

        // Rewards Points -- Redeem Button
        translations = new HashMap<>();
        translations.put("en", "Redeem");
        translations.put("it", "Riscatta");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_LOYALTY_POINTS_FRAGMENT_BUTTON_REDEEM", translations);
        // Rewards Points -- Points Label
        translations = new HashMap<>();
        translations.put("en", "Points");
        translations.put("it", "Punti");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_LOYALTY_POINTS_FRAGMENT_POINTS", translations);
        // My Subscriptions -- Start Washing Button Label
        translations = new HashMap<>();
        translations.put("en", "Start Washing");
        translations.put("it", "Istruzioni Corsia Automatica");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_START_WASHING", translations);

        // Purchase Gift Card -- Bonus Label
        translations = new HashMap<>();
        translations.put("en", "BONUS");
        translations.put("it", "BONUS");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_BONUS", translations);
        // Purchase Gift Card -- Bonus For You Label
        translations = new HashMap<>();
        translations.put("en", "BONUS for You");
        translations.put("it", "BONUS per Te");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_BONUS_FOR_YOU", translations);
        // Settings -- Manage Devices Button
        translations = new HashMap<>();
        translations.put("en", "Manage Devices");
        translations.put("it", "Gestisci i Dispositivi");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_SETTINGS_FRAGMENT_MANAGE_DEVICES", translations);
        // Settings -- Push Notifications Label
        translations = new HashMap<>();
        translations.put("en", "Push Notifications");
        translations.put("it", "Notifiche Push");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_SETTINGS_FRAGMENT_PUSH_NOTIFICATIONS", translations);
        // Settings -- Contact Support Button
        translations = new HashMap<>();
        translations.put("en", "Contact Support");
        translations.put("it", "Contatto di Supporto");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_SETTINGS_FRAGMENT_CONTACT_SUPPORT", translations);
        // Settings -- Version Label
        translations = new HashMap<>();
        translations.put("en", "Version");
        translations.put("it", "Versione");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_SETTINGS_FRAGMENT_VERSION", translations);
        // Settings -- Sign Out Button
        translations = new HashMap<>();
        translations.put("en", "Sign Out");
        translations.put("it", "Disconnettiti");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_SETTINGS_FRAGMENT_SIGN_OUT", translations);

        // Select Payment -- Payment Overview
        translations = new HashMap<>();
        translations.put("en", "Ready to get washing?\nJust select your payment\nmethod and pay below!");
        translations.put("it", "Pronto per il lavaggio?\nBasta inserire le informazioni\ne pagare di seguito!");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_PAYMENT_OVERVIEW", translations);
        // Select Payment -- Card Label
        translations = new HashMap<>();
        translations.put("en", "CARD");
        translations.put("it", "CARTA");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_CARD", translations);
        // Select Payment -- Service Label
        translations = new HashMap<>();
        translations.put("en", "SERVICE");
        translations.put("it", "SERVIZIO");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SERVICE", translations);
        // Select Payment -- Total Label
        translations = new HashMap<>();
        translations.put("en", "TOTAL");
        translations.put("it", "TOTALE");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_TOTAL", translations);
        // Select Payment -- Referral Code Label
        translations = new HashMap<>();
        translations.put("en", "REFERRAL CODE");
        translations.put("it", "CODICE PASSAPAROLA");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE", translations);
        // Select Payment -- Coupon Code Label
        translations = new HashMap<>();
        translations.put("en", "COUPON CODE");
        translations.put("it", "CODICE COUPON");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE", translations);
        // Select Payment -- Vehicle Label
        translations = new HashMap<>();
        translations.put("en", "VEHICLE");
        translations.put("it", "VEICOLO");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_VEHICLE", translations);
        // Select Payment -- Referral Alert Title
        translations = new HashMap<>();
        translations.put("en", "Enter Referral Code");
        translations.put("it", "Inserisci il Codice di Riferimento");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_TITLE", translations);
        // Select Payment -- Referral Alert Body
        translations = new HashMap<>();
        translations.put("en", "Please enter your friend's referral code below and you will both save money");
        translations.put("it", "Inserisci il codice di riferimento del tuo amico qui sotto e risparmierai entrambi");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_BODY", translations);
        // Select Payment -- Coupon Code Alert Title
        translations = new HashMap<>();
        translations.put("en", "Enter Coupon Code");
        translations.put("it", "Inserisci il Codice Coupon");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_TITLE", translations);
        // Select Payment -- Coupon Code Alert Body
        translations = new HashMap<>();
        translations.put("en", "Please enter a valid coupon code below to save money on your wash program");
        translations.put("it", "Inserisci un codice coupon valido di seguito per risparmiare sul programma di lavaggio");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_BODY", translations);

        // My Vehicles -- Title
        translations = new HashMap<>();
        translations.put("en", "My Vehicles");
        translations.put("it", "I Miei Veicoli");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_VEHICLES_FRAGMENT_TITLE", translations);
        // My Vehicles -- Done Button
        translations = new HashMap<>();
        translations.put("en", "Done");
        translations.put("it", "Fatto");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_VEHICLES_FRAGMENT_DONE", translations);
        // My Vehicles -- Overview Description
        translations = new HashMap<>();
        translations.put("en", "Select or add a vehicle");
        translations.put("it", "Seleziona o aggiungi un veicolo");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_VEHICLES_FRAGMENT_OVERVIEW", translations);
        // My Vehicles -- Vehicle Title Label
        translations = new HashMap<>();
        translations.put("en", "Vehicle");
        translations.put("it", "VEICOLO");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_VEHICLES_FRAGMENT_VEHICLE_TITLE", translations);
        // My Vehicles -- Add Vehicle Button
        translations = new HashMap<>();
        translations.put("en", "Add Vehicle");
        translations.put("it", "Aggiungi Veicolo");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_VEHICLES_ADD_VEHICLE", translations);

        // Vehicle and Plan -- Add Vehicle Button and No Orders Label
        translations = new HashMap<>();
        translations.put("en", "Add New Plan");
        translations.put("it", "Nuovo Piano Unlimited");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_VEHICLE_PLAN_BUTTON_TEXT_ADD_VEHICLE", translations);

        // Select Plan -- Title
        translations = new HashMap<>();
        translations.put("en", "Select Plan");
        translations.put("it", "Seleziona Piano");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_TITLE", translations);
        // Select Plan -- Continue Button Label
        translations = new HashMap<>();
        translations.put("en", "Continue");
        translations.put("it", "Continua");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_CONTINUE", translations);

        // Add Billing -- Title Bar
        translations = new HashMap<>();
        translations.put("en", "Add Billing");
        translations.put("it", "Aggiungi Fatturazione");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TITLE", translations);
        // Add Billing -- Payment Overview
        translations = new HashMap<>();
        translations.put("en", "Ready to get cleaning?\nJust select your payment\nmethod and pay below!");
        translations.put("it", "Pronto per il lavaggio?\nBasta selezionare il tuo\nmetodo di pagamento e cliccare\nil pulsante sottostante!");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PAYMENT_OVERVIEW", translations);
        // Add Billing -- Card Label
        translations = new HashMap<>();
        translations.put("en", "CARD");
        translations.put("it", "CARTA");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_CARD", translations);
        // Add Billing -- Vehicle Label
        translations = new HashMap<>();
        translations.put("en", "VEHICLE");
        translations.put("it", "VEICOLO");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_VEHICLE", translations);
        // Add Billing -- Plan Label
        translations = new HashMap<>();
        translations.put("en", "PLAN");
        translations.put("it", "PIANO");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PLAN", translations);
        // Add Billing -- Total Label
        translations = new HashMap<>();
        translations.put("en", "TOTAL");
        translations.put("it", "TOTALE");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TOTAL", translations);
        // Add Billing -- Coupon Code Label
        translations = new HashMap<>();
        translations.put("en", "COUPON CODE");
        translations.put("it", "CODICE COUPON");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE", translations);
        // Add Billing -- Referral Code Label
        translations = new HashMap<>();
        translations.put("en", "REFERRAL CODE");
        translations.put("it", "CODICE PASSAPAROLA");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE", translations);

        // Add Billing -- Register Button Label
        translations = new HashMap<>();
        translations.put("en", "Purchase Plan");
        translations.put("it", "Registrati");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REGISTER", translations);
        translations = new HashMap<>();
        translations.put("en", "Select your vehicle");
        translations.put("it", "Seleziona il tuo veicolo");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_SELECT_VEHICLE", translations);
        // Add Billing -- Enter to Save Label
        translations = new HashMap<>();
        translations.put("en", "Enter to save");
        translations.put("it", "Invio per salvare");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_ENTER_TO_SAVE", translations);
        translations = new HashMap<>();
        translations.put("en", "Per Month");
        translations.put("it", "Al Mese");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PER_MONTH", translations);
        // Add Billing -- Referral Alert Title
        translations = new HashMap<>();
        translations.put("en", "Enter Referral Code");
        translations.put("it", "Inserisci il Codice di Riferimento");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_TITLE", translations);
        // Add Billing -- Referral Alert Body
        translations = new HashMap<>();
        translations.put("en", "Please enter your friend's referral code below and you will both save money");
        translations.put("it", "Inserisci il codice di riferimento del tuo amico qui sotto e risparmierai entrambi");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_BODY", translations);
        // Add Billing -- Coupon Code Alert Title
        translations = new HashMap<>();
        translations.put("en", "Enter Coupon Code");
        translations.put("it", "Inserisci il Codice Coupon");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_TITLE", translations);
        // Add Billing -- Coupon Code Alert Body
        translations = new HashMap<>();
        translations.put("en", "Please enter a valid coupon code below to save money on your wash program");
        translations.put("it", "Inserisci un codice coupon valido di seguito per risparmiare sul programma di lavaggio");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_BODY", translations);

        // Update Billing -- Per Month Label
        translations = new HashMap<>();
        translations.put("en", "Per Month");
        translations.put("it", "Per Mese");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PER_MONTH", translations);

        // Referral History -- Title
        translations = new HashMap<>();
        translations.put("en", "Completed Referrals");
        translations.put("it", "Referral Completati");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_REFERRAL_HISTORY_FRAGMENT_TITLE", translations);
        // Referral History -- No Referrals Label
        translations = new HashMap<>();
        translations.put("en", "No Completed\nReferrals Yet");
        translations.put("it", "Nessun Referral\nCompletato Ancora");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_REFERRAL_HISTORY_FRAGMENT_NO_REFERRALS", translations);

        // Select Payment -- Enter to Save Label
        translations = new HashMap<>();
        translations.put("en", "Enter to save");
        translations.put("it", "Invio per salvare");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ENTER_TO_SAVE", translations);

        // Select Payment -- Select Vehicle Label
        translations = new HashMap<>();
        translations.put("en", "Select your vehicle");
        translations.put("it", "Seleziona il tuo veicolo");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SELECT_VEHICLE", translations);

        // Cancel Plan -- Enter Account Email Label
        translations = new HashMap<>();
        translations.put("en", "Enter account email");
        translations.put("it", "Inserisci l'email dell'account");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_ENTER_ACCOUNT_EMAIL", translations);

        // Purchase Gift Card -- Instructions
        translations = new HashMap<>();
        translations.put("en", "Please enter the email address of the recipient for this gift card. The recipient will receive their eGift Card on this email account.");
        translations.put("it", "Inserisci l'indirizzo e-mail del destinatario per questa carta regalo. Il destinatario ricevera la sua eGift Card su questo account di posta elettronica.");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_RECIPIENT_MESSAGE", translations);

        // Add Vehicle -- Title
        translations = new HashMap<>();
        translations.put("en", "Add New Vehicle");
        translations.put("it", "Aggiungi Nuovo Veicolo");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_TITLE", translations);
        // Add Vehicle -- Instructions
        translations = new HashMap<>();
        translations.put("en", "Enter the details of your vehicle below");
        translations.put("it", "Inserisci i dettagli del tuo veicolo qui sotto");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_INSTRUCTIONS", translations);
        // Add Vehicle -- Save Button
        translations = new HashMap<>();
        translations.put("en", "Save");
        translations.put("it", "Salva");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SAVE", translations);
        // Add Vehicle -- Select Make Label
        translations = new HashMap<>();
        translations.put("en", "Select Make");
        translations.put("it", "Seleziona Marca");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_MAKE", translations);
        // Add Vehicle -- Select Model Label
        translations = new HashMap<>();
        translations.put("en", "Select Model");
        translations.put("it", "Seleziona il Modello");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_MODEL", translations);
        // Add Vehicle -- Select Color Label
        translations = new HashMap<>();
        translations.put("en", "Select Color");
        translations.put("it", "Seleziona il Colore");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_COLOR", translations);
        // Add Vehicle -- Enter License Plate Label
        translations = new HashMap<>();
        translations.put("en", "Enter License Plate Number");
        translations.put("it", "Immettere il Numero di Targa");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_ENTER_LICENSE_PLATE", translations);

        // Select Payment -- Order Confirmation Message
        translations = new HashMap<>();
        // Part 1 ends with a space and part 2 starts with a period, leaving room for a value
        // placed between the two parts.
        translations.put("en", "Thank you for your purchase! Your order was successfully processed, and your order reference ID is ");
        translations.put("it", "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo, l'ID del tuo ordine e ");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_1", translations);
        translations = new HashMap<>();
        translations.put("en", ". The attendant will scan your phone to verify your purchase.");
        translations.put("it", ". Riceverai il ticket del servizio direttamente nella tua casella email.");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_2", translations);
        // Select Payment -- Order Complete Title
        translations = new HashMap<>();
        translations.put("en", "Order Complete!");
        translations.put("it", "Ordine Completato!");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_COMPLETE", translations);

        // Vehicle and Plan -- Change Plan -- Plate Label
        translations = new HashMap<>();
        translations.put("en", "Plate");
        translations.put("it", "Targa");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_PLATE", translations);
        // Vehicle and Plan -- Change Plan -- Next Billing Date Label
        translations = new HashMap<>();
        translations.put("en", "Next Billing Date");
        translations.put("it", "Prossima Data di Fatturazione");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_NEXT_BILLING_DATE", translations);
        // Vehicle and Plan -- Change Plan -- Cancellation Date Label
        translations = new HashMap<>();
        translations.put("en", "Cancellation Date");
        translations.put("it", "Data di Annullamento");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CANCELLATION_DATE", translations);

        // Rewards Points -- Error Message Part 1
        translations = new HashMap<>();
        // Same two-part pattern: the trailing space in part 1 and the leading space in part 2
        // frame a value placed between them.
        translations.put("en", "Not enough points yet! You need ");
        translations.put("it", "Ancora non abbastanza punti! Per riscattare sono necessari ");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_1", translations);
        // Rewards Points -- Error Message Part 2
        translations = new HashMap<>();
        translations.put("en", " more points to redeem.");
        translations.put("it", " punti in piu.");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_2", translations);
        // Rewards Points -- Redeem Balance Message Part 1
        translations = new HashMap<>();
        // Another two-part message, with the same spacing around a value inserted between part 1
        // and part 2.
        translations.put("en", "Just click 'Yes' below if you would like to add ");
        translations.put("it", "Fai clic su 'Si' di seguito se desideri aggiungere ");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_1", translations);
        // Rewards Points -- Redeem Balance Message Part 2
        translations = new HashMap<>();
        translations.put("en", " to your account balance (wallet).");
        translations.put("it", " al saldo del tuo account (portafoglio).");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_2", translations);

        // Purchase Credit -- Please Select Card Header
        translations = new HashMap<>();
        translations.put("en", "Please select a card");
        translations.put("it", "Seleziona una carta");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_BALANCE_STRIPE_FRAGMENT_SELECT_CARD", translations);
        // Purchase Credit -- Pay With Header
        translations = new HashMap<>();
        // The trailing space lets a payment name follow directly after "Pay with ".
        translations.put("en", "Pay with ");
        translations.put("it", "Paga con ");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_BALANCE_STRIPE_FRAGMENT_PAY_WITH", translations);

        // Purchase Gift Card -- Instruction Message
        translations = new HashMap<>();
        translations.put("en", "Please enter the email address of the recipient for this app gift card. The recipient will receive it on this email address.");
        translations.put("it", "Inserisci l'indirizzo e-mail del destinatario per questa carta regalo. Il destinatario ricevera la sua eGift Card su questo account di posta elettronica.");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_MESSAGE", translations);

        // Account Sign Up -- Your Account Balance Label
        translations = new HashMap<>();
        translations.put("en", "Your Account Balance");
        translations.put("it", "Il Tuo Credito Prepagato");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_BALANCE_STRIPE_FRAGMENT_ACCOUNT_OVERVIEW_TITLE", translations);
        // Account Sign Up -- Your Account Balance Description
        translations = new HashMap<>();
        translations.put("en", "Create your account to make\npurchases within the app\nat your convenience.");
        translations.put("it", "Crea il tuo account e acquista credito da utilizzare a tuo piacimento su piu targhe.");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_BALANCE_STRIPE_FRAGMENT_ACCOUNT_OVERVIEW_DESCRIPTION", translations);

        // Purchase Credit -- Pay With Header Label
        translations = new HashMap<>();
        translations.put("en", "Pay with ");
        translations.put("it", "Paga con ");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_PAY_WITH", translations);

        // Select Payment -- Please Select Card Header
        translations = new HashMap<>();
        translations.put("en", "Please select a card");
        translations.put("it", "Prego selezionare una carta");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_PLEASE_SELECT_CARD", translations);

        // Purchase Credit -- Processing Label
        translations = new HashMap<>();
        translations.put("en", "Processing...");
        translations.put("it", "In Lavorazione...");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_PROCESSING", translations);

        // Purchase Credit -- Payment Successful Label
        translations = new HashMap<>();
        translations.put("en", "Payment Successful");
        translations.put("it", "Pagamento Riuscito");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_PAYMENT_SUCCESSFUL", translations);

        // Purchase Credit -- Pay Label
        translations = new HashMap<>();
        translations.put("en", "Pay");
        translations.put("it", "Pagare");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_PAY", translations);

        // Purchase -- Buy using Reloadable Balance Label
        translations = new HashMap<>();
        translations.put("en", "Buy Using Wallet");
        translations.put("it", "Acquista Usando Credito Prepagato");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_BUY_USING_BALANCE", translations);
        // Purchase -- Buy using Coupon Label
        translations = new HashMap<>();
        translations.put("en", "Buy Using Coupon");
        translations.put("it", "Acquista Usando Il Coupon");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_BUY_USING_COUPON", translations);
        // Purchase -- Use Coupon and Reloadable Balance Label
        translations = new HashMap<>();
        translations.put("en", "Use Coupon & Balance");
        translations.put("it", "Acquista Usando Credito Prepagato i Coupon");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_BUY_USING_BALANCE_COUPON", translations);

        // Select Program -- Use Label
        translations = new HashMap<>();
        translations.put("en", "Use");
        translations.put("it", "Usa");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_USE", translations);
        // Select Program -- Balance Label
        translations = new HashMap<>();
        translations.put("en", "Balance");
        translations.put("it", "Prepagato");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_BALANCE", translations);
        // Select Program -- Coupon Label
        translations = new HashMap<>();
        translations.put("en", "Coupon");
        translations.put("it", "Coupon");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_COUPON", translations);

        // Referral Code -- Error Message
        translations = new HashMap<>();
        translations.put("en", "Please be sure to enter a referral code in order to save it.");
        translations.put("it", "Assicurati di inserire un codice di riferimento per salvarlo.");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_REFERRAL_CODE_ERROR", translations);

        // Common -- Congratulations Label
        translations = new HashMap<>();
        translations.put("en", "Congratulations!");
        translations.put("it", "Congratulazioni!");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CONGRATULATIONS", translations);
        // Common -- Congratulations with Comma Label
        translations = new HashMap<>();
        // Unlike STRING_CONGRATULATIONS, this ends with a comma and a space so a name can follow
        // it.
        translations.put("en", "Congratulations, ");
        translations.put("it", "Congratulazioni, ");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CONGRATULATIONS_COMMA", translations);
        // Is this Email Correct? -- Is Email Correct Label
        translations = new HashMap<>();
        translations.put("en", "Is This Email Correct?");
        translations.put("it", "Questa Email e Corretta?");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_IS_THIS_EMAIL_CORRECT", translations);
        // Is this Email Correct? -- No Label
        translations = new HashMap<>();
        translations.put("en", "No");
        translations.put("it", "No");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_NO", translations);
        // Is this Email Correct? -- Yes Label
        translations = new HashMap<>();
        translations.put("en", "Yes");
        translations.put("it", "Si");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_YES", translations);

        // Change Password -- Title Bar
        translations = new HashMap<>();
        translations.put("en", "Change Password");
        translations.put("it", "Cambia la Password");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CHANGE_PASSWORD", translations);
        // Change Password -- Current Password Label
        translations = new HashMap<>();
        translations.put("en", "Current Password");
        translations.put("it", "Password Attuale");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CURRENT_PASSWORD", translations);
        // Change Password -- New Password Label
        translations = new HashMap<>();
        translations.put("en", "New Password");
        translations.put("it", "Nuova Password");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_NEW_PASSWORD", translations);
        // Change Password -- Confirm New Password Label
        translations = new HashMap<>();
        translations.put("en", "Confirm New Password");
        translations.put("it", "Conferma la Nuova Password");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CONFIRM_NEW_PASSWORD", translations);
        // Change Password -- Change Your Password Button Label
        translations = new HashMap<>();
        translations.put("en", "Change Your Password");
        translations.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CHANGE_YOUR_PASSWORD", translations);

        // Update Card -- Title
        translations = new HashMap<>();
        translations.put("en", "Update Card");
        translations.put("it", "Aggiorna Tua Carta");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_UPDATE_CARD", translations);
        // Update Card -- Add New Card Button Label
        translations = new HashMap<>();
        translations.put("en", "Add New Card Details");
        translations.put("it", "Aggiungi Nuovi Dettagli della Carta");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_ADD_NEW_CARD_DETAILS", translations);

        // Usage History -- No Usage Yet Label
        translations = new HashMap<>();
        translations.put("en", "No Usage Yet");
        translations.put("it", "Ancora Nessun Utilizzo");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_NO_USAGE_YET", translations);
        // Instructions -- Tap Here to Continue Label
        translations = new HashMap<>();
        translations.put("en", "Tap Here\nto Continue");
        translations.put("it", "Tocca Qui\nper Continuare");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_TAP_HERE_TO_CONTINUE", translations);
        // Instructions -- Camera or Photo Permission Error
        translations = new HashMap<>();
        translations.put("en", "Unable to Access Camera\nOr Save Photos\n\nPlease Check Your\nApp Permissions to\nUse This Feature\nby Tapping Here");
        translations.put("it", "Impossibile Accedere alla\nFotocamera o Salvare le Foto.\nControlla le Autorizzazioni\nper Utilizzare Questa\nFunzione Toccando Qui");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CAMERA_PERMISSION_ERROR", translations);

        // No Internet Connection -- Title Label
        translations = new HashMap<>();
        translations.put("en", "No Internet Connection");
        translations.put("it", "Nessuna Connessione Internet");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_NO_INTERNET_CONNECTION_TITLE", translations);
        // No Internet Connection -- Message Label
        translations = new HashMap<>();
        translations.put("en", "This app requires an active Internet connection to function. Please try again once your connection is restored.");
        translations.put("it", "Questa app richiede una connessione Internet attiva per funzionare. Riprova una volta ripristinata la connessione.");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_NO_INTERNET_CONNECTION_MESSAGE", translations);

        // Referral Credit Received -- Subject Label
        translations = new HashMap<>();
        translations.put("en", "Here's a free credit on ");
        translations.put("it", "Ecco un credito gratuito per ");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_REFERRAL_CREDIT_EMAIL_SUBJECT", translations);

        // Common -- Error Label
        translations = new HashMap<>();
        translations.put("en", "Error");
        translations.put("it", "Errore");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_ERROR", translations);
        // Common -- Referral Code Label
        translations = new HashMap<>();
        translations.put("en", "Referral Code");
        translations.put("it", "Codice Passaparola");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_REFERRAL_CODE", translations);
        // Common -- Done Button Label
        translations = new HashMap<>();
        translations.put("en", "Done");
        translations.put("it", "Fatto");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_DONE", translations);
        // Common -- Cancel Button Label
        translations = new HashMap<>();
        translations.put("en", "Cancel");
        translations.put("it", "Cancella");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CANCEL", translations);
        // Common -- Save Card Label
        translations = new HashMap<>();
        translations.put("en", "Save Card");
        translations.put("it", "Salva Carta");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_SAVE_CARD", translations);

        // Order Complete -- Order Complete Title
        translations = new HashMap<>();
        translations.put("en", "Order Complete!");
        translations.put("it", "Ordine Completato!");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_ORDER_COMPLETE", translations);
        // Order Complete -- Order Confirmation Message
        translations = new HashMap<>();
        translations.put("en", "Thank you for your purchase! Your order was successfully processed, and your order reference ID is ");
        translations.put("it", "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo, l'ID del tuo ordine e ");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_BALANCE_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE", translations);

        // Alert Messages -- Loading Vehicles Error Message
        translations = new HashMap<>();
        translations.put("en", "Loading vehicles... please wait a second and try again.");
        translations.put("it", "Database veicoli in caricamento... attendi un istante e riprova.");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_LOADING_VEHICLES_ERROR_MESSAGE", translations);

        // Common Alerts -- Is This Email Correct Label
        translations = new HashMap<>();
        translations.put("en", "Is This Email Correct?");
        translations.put("it", "Questa Email e Corretta?");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_IS_EMAIL_CORRECT", translations);

        // Common -- Current Stored Card Label
        translations = new HashMap<>();
        translations.put("en", "Current Stored Card");
        translations.put("it", "Carta Memorizzata");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CURRENT_STORED_CARD", translations);

        // Account Sign Up -- Main Title for Sign Up and Sign In
        translations = new HashMap<>();
        translations.put("en", "Sign Up or Sign Into Your Account");
        translations.put("it", "Iscriviti o Accedi al Tuo Account");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_SIGN_UP_OR_SIGN_IN", translations);

        // Share -- Email Body Text
        translations = new HashMap<>();
        translations.put("en", "Check out this great new app I'm using");
        translations.put("it", "Dai un'occhiata a questa nuova fantastica app che sto usando");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_SHARE_EMAIL_BODY", translations);

        // Ratings -- Prompt Header
        translations = new HashMap<>();
        translations.put("en", "How do you like this app so far");
        translations.put("it", "Ti piace quest'app finora");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_RATE_APP_HOW_DO_YOU_LIKE", translations);
        // Ratings -- Negative Response Button
        translations = new HashMap<>();
        translations.put("en", "It's OK");
        translations.put("it", "E' OK");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_ITS_OK", translations);
        // Ratings -- Positive Response Button
        translations = new HashMap<>();
        translations.put("en", "It's Great!");
        translations.put("it", "E' GRANDE!");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_ITS_GREAT", translations);
        // Ratings -- We'd Love to Hear More
        translations = new HashMap<>();
        translations.put("en", "We'd love to hear more");
        translations.put("it", "Ci piacerebbe saperne di piu");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_RATE_LOVE_TO_HEAR_MORE", translations);
        // Ratings -- Negative Rating Prompt Body
        translations = new HashMap<>();
        // The two literals are joined at compile time into one string, and the space between the
        // sentences sits at the end of the first literal.
        translations.put("en", "Sorry to hear this app is not quite meeting your expectations. " + "Would you mind telling us how we can make it better?");
        translations.put("it", "Ci dispiace sapere che questa app non soddisfa le tue aspettative. " + "Ti dispiacerebbe dirci come possiamo migliorarla?");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_NEGATIVE_RATING_PROMPT_BODY", translations);
        // Ratings -- Not Now Button
        translations = new HashMap<>();
        translations.put("en", "Not Now");
        translations.put("it", "Non Adesso");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_NOT_NOW", translations);
        // Ratings -- Give Feedback Button
        translations = new HashMap<>();
        translations.put("en", "Give Feedback");
        translations.put("it", "Scrivici");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_GIVE_FEEDBACK", translations);
        // Ratings -- Excellent Button
        translations = new HashMap<>();
        translations.put("en", "Excellent");
        translations.put("it", "Eccellente");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_EXCELLENT", translations);
        // Ratings -- Give Rating
        translations = new HashMap<>();
        translations.put("en", "Give Rating");
        translations.put("it", "Scrivi Recensione");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_GIVE_RATING", translations);
        // Ratings -- Positive Rating Prompt Body
        translations = new HashMap<>();
        // The double \n sequences leave a blank line between the three paragraphs of this prompt.
        translations.put("en", "So glad you've had a great experience so far!\n\n" + "Would you mind doing us a small favor and rate us on the App Store?\n\n" + "Your positive feedback is really important and helps us to keep improving this app.");
        translations.put("it", "Siamo cosi felici che tu abbia avuto un'ottima esperienza finora!\n\n" + "Ti dispiacerebbe farci un piccolo favore e votarci sull'App Store?\n\n" + "Il tuo feedback positivo e davvero importante e ci aiuta a continuare a migliorare quest'APP.");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_POSITIVE_RATING_PROMPT_BODY", translations);

        // Cancel Plan -- Cancellation Complete
        translations = new HashMap<>();
        translations.put("en", "Cancellation Complete");
        translations.put("it", "Cancellazione Completata");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CANCELLATION_COMPLETE", translations);

        // Reset Password -- Title Bar
        translations = new HashMap<>();
        translations.put("en", "Reset Your Password");
        translations.put("it", "Resetta la tua Password");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_RESET_YOUR_PASSWORD", translations);

        // Reset Password -- Instructions Label
        translations = new HashMap<>();
        translations.put("en", "Just enter the email address for your\naccount and we will email you a reset\npassword.");
        translations.put("it", "Inserisci l'indirizzo email del tuo account e ti invieremo una email per il reset della password.");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_RESET_YOUR_PASSWORD_DESCRIPTION", translations);
        // Reset Password -- Email Address Header Label
        translations = new HashMap<>();
        translations.put("en", "Email Address");
        translations.put("it", "Indirizzo Email");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_EMAIL_ADDRESS", translations);
        // Reset Password -- Confirm Email Address Header Label
        translations = new HashMap<>();
        translations.put("en", "Confirm Email Address");
        translations.put("it", "Conferma l'Indirizzo E-mail");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CONFIRM_EMAIL_ADDRESS", translations);
        // Reset Password -- Password Header Label
        translations = new HashMap<>();
        translations.put("en", "Password");
        translations.put("it", "Password");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_PASSWORD", translations);
        // Reset Password -- Confirm Password Header Label
        translations = new HashMap<>();
        translations.put("en", "Confirm Password");
        translations.put("it", "Conferma Password");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_CONFIRM_PASSWORD", translations);
        // Reset Password -- Reset My Password Button Label
        translations = new HashMap<>();
        translations.put("en", "Reset My Password");
        translations.put("it", "Resetta la Password");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_RESET_MY_PASSWORD", translations);
        // Reset Password -- Your Password is Reset Label
        translations = new HashMap<>();
        translations.put("en", "Your Password is Reset");
        translations.put("it", "La Tua Password e Resettata");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_YOUR_PASSWORD_IS_RESET", translations);
        // Reset Password -- Forgot Your Password Button
        translations = new HashMap<>();
        translations.put("en", "Forgot Your Password?");
        translations.put("it", "Hai Dimenticato la Password?");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_FORGOT_YOUR_PASSWORD", translations);

        // Account Sign Up -- Sign In Button Label
        translations = new HashMap<>();
        translations.put("en", "Sign In");
        translations.put("it", "Accedi");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_SIGN_IN", translations);
        // Account Sign Up -- Sign Up Button Label
        translations = new HashMap<>();
        translations.put("en", "Sign Up");
        translations.put("it", "Iscriviti");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_SIGN_UP", translations);
        // Account Sign In -- Join Now Label
        translations = new HashMap<>();
        translations.put("en", "Create New Account");
        translations.put("it", "Crea Account");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_JOIN_NOW", translations);

        // Account Overview Messages -- Your Membership Awaits Label
        translations = new HashMap<>();
        translations.put("en", "Your Membership Awaits");
        translations.put("it", "La Tua Iscrizione Attende");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_YOUR_MEMBERSHIP_AWAITS", translations);
        // Account Overview Messages -- Join our member wash program and enjoy the convenience and hassle-free clean car experience.
        translations = new HashMap<>();
        translations.put("en", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean car experience.");
        translations.put("it", "Unisciti al nostro programma Unlimited e goditi la comodita e l'esperienza di un auto sempre pulita.");
        // Member-club and single-wash variants of the overview and sign-in texts are stored under
        // separate keys, so each flow can pick its own wording.
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_MEMBER_CLUB", translations);
        // Account Sign Up -- Member Sign Up Label
        translations = new HashMap<>();
        translations.put("en", "Member Sign Up");
        translations.put("it", "Iscrizione Membro");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_MEMBER_SIGN_UP", translations);
        // Account Sign Up -- Just enter your info below so we know where to send your member updates.
        translations = new HashMap<>();
        translations.put("en", "Just enter your info below so we\nknow where to send your member updates.");
        translations.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare gli aggiornamenti dei membri.");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB", translations);
        // Account Sign Up -- Just enter your login info below to access your member perks.
        translations = new HashMap<>();
        translations.put("en", "Just enter your login info below\nto access your member perks.");
        translations.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai premi dei membri.");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB", translations);

        // Begin Flow -- Start Washing Now Button Label
        translations = new HashMap<>();
        translations.put("en", "Start Washing Now");
        translations.put("it", "Inizia a Lavare Ora");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_START_WASHING_NOW", translations);

        // Account Overview Messages
        translations = new HashMap<>();
        translations.put("en", "Create your wash account and\nenjoy our convenient and hassle-free\nclean car experience.");
        translations.put("it", "Crea il tuo account e goditi la comodita e l'esperienza di un auto sempre pulita.");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SINGLE_WASH", translations);
        // Account Overview Messages -- Sign Up Now Button Label
        translations = new HashMap<>();
        translations.put("en", "Sign Up Now");
        translations.put("it", "Iscriviti Ora");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_SIGN_UP_NOW", translations);

        // Account Overview -- Access Your Wash Account Label
        translations = new HashMap<>();
        translations.put("en", "Just enter your login info below\nto access your wash account.");
        translations.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere al tuo account di lavaggio.");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SINGLE_WASH", translations);

        // Account Overview Messages -- Your eGift Account Label
        translations = new HashMap<>();
        translations.put("en", "Your eGift Account");
        translations.put("it", "Il tuo eGift Account");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_YOUR_EGIFT_ACCOUNT", translations);
        // Account Overview Messages -- Gift Card Description
        translations = new HashMap<>();
        translations.put("en", "Create your account to send\nelectronic gift cards\nat your convenience.");
        translations.put("it", "Crea il tuo account per inviare buoni regalo elettronici a tuo piacimento.");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_GIFT_CARD", translations);
        // Account Sign Up -- Account Sign Up Label
        translations = new HashMap<>();
        translations.put("en", "Account Sign Up");
        translations.put("it", "Registrazione dell'Account");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_SIGN_UP", translations);
        // Account Sign Up -- Just enter your info below so we know where to send your gift receipts.
        translations = new HashMap<>();
        translations.put("en", "Just enter your info below so we\nknow where to send your gift receipts.");
        translations.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare le ricevute del regalo.");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_GIFT_CARD", translations);
        // Account Sign Up -- Just enter your login info below to send a gift card now.
        translations = new HashMap<>();
        translations.put("en", "Just enter your login info below\nto send a gift card now.");
        translations.put("it", "Inserisci le tue informazioni di accesso qui sotto per inviare un buono regalo ora.");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_GIFT_CARD", translations);

        // Account Sign Up -- Your Bonus Awaits Label
        translations = new HashMap<>();
        translations.put("en", "Your Bonus Awaits");
        translations.put("it", "Il Tuo Bonus Attende");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_YOUR_BONUS_AWAITS", translations);
        // Account Overview Messages -- Referral Code Description
        translations = new HashMap<>();
        translations.put("en", "Join our referral program and\nearn FREE credit on your purchases\nfor every new customer you bring in.");
        translations.put("it", "Unisciti al nostro programma passaparola e guadagna credito GRATUITO per ogni nuovo cliente che porti.");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_REFERRAL_CODE", translations);
        // Account Sign Up -- Just enter your info below so we know where to send your bonus awards.
        translations = new HashMap<>();
        translations.put("en", "Just enter your info below so we\nknow where to send your bonus awards.");
        translations.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare i premi bonus.");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_REFERRAL_CODE", translations);

        // Account Sign Up -- Just enter your info below so we know where to send your rewards.
        translations = new HashMap<>();
        translations.put("en", "Just enter your info below so we\nknow where to send your rewards.");
        translations.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare i tuoi premi.");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_BALANCE", translations);
        // Account Sign Up -- Just enter your login info below to access your rewards.
        translations = new HashMap<>();
        translations.put("en", "Just enter your login info below\nto access your rewards.");
        translations.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai tuoi premi.");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_BALANCE", translations);

        // Account Sign In -- Your Points Balance Label (Rewards)
        translations = new HashMap<>();
        translations.put("en", "Your Points Balance");
        translations.put("it", "Il Tuo Saldo Punti");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_YOUR_POINTS_BALANCE", translations);
        // Account Overview Messages -- Create your account to earn loyalty points on every purchase.
        translations = new HashMap<>();
        translations.put("en", "Create your account to earn\nloyalty reward points on\nevery in-app purchase.");
        translations.put("it", "Crea il tuo account per guadagnare punti fedelta su ogni acquisto in-app.");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_LOYALTY_POINTS", translations);
        // Account Sign In -- Just enter your login info below to access your reward points.
        translations = new HashMap<>();
        translations.put("en", "Just enter your login info below\nto access your reward points.");
        translations.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai tuoi punti premio.");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_LOYALTY_POINTS", translations);

        // Account Sign In -- Fleet Sign In Description
        translations = new HashMap<>();
        translations.put("en", "Just enter the fleet account\nlogin info that was sent to you\nto start washing.");
        translations.put("it", "Inserirsci i dati di accesso dell'account flotta aziendale che ti sono state inviate per acquistare i lavaggi.");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_FLEET", translations);
        // Account Overview Messages -- Your Account Label
        translations = new HashMap<>();
        translations.put("en", "Your Account");
        translations.put("it", "Il Tuo Account");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_YOUR_ACCOUNT", translations);
        // Account Overview Messages -- Create a free account for easy access to premium features in our app.
        translations = new HashMap<>();
        translations.put("en", "Create a free account for easy\naccess to premium features\nin our app.");
        translations.put("it", "Crea un account gratuito per accedere facilmente alle funzioni premium della nostra app.");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SETTINGS_SIGN_IN", translations);

        // Account Sign Up -- Just enter your info below to create your account.
        translations = new HashMap<>();
        translations.put("en", "Just enter your info below to\ncreate your account.");
        translations.put("it", "Inserisci le tue informazioni qui sotto per crea il tuo account.");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_SETTINGS_SIGN_IN", translations);
        // Account Sign In -- Just enter your login info below to access your account.
        translations = new HashMap<>();
        translations.put("en", "Just enter your login info below\nto access your account.");
        translations.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere al tuo account.");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SETTINGS_SIGN_IN", translations);

        // Account Sign Up -- First Name Label
        translations = new HashMap<>();
        translations.put("en", "First Name");
        translations.put("it", "Nome di Battesimo");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_FIRST_NAME", translations);
        // Account Sign Up -- Sign Me Up Button Label
        translations = new HashMap<>();
        translations.put("en", "Sign Me Up");
        translations.put("it", "Iscrivimi");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_SIGN_ME_UP", translations);

        // View Coupon -- How to Redeem Coupon Header
        translations = new HashMap<>();
        translations.put("en", "How to Redeem");
        translations.put("it", "Come Riscattare");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_HOW_TO_REDEEM", translations);
        // View Coupon -- Details Label
        translations = new HashMap<>();
        translations.put("en", "Coupon Details");
        translations.put("it", "Dettagli del Coupon");
        localizedStrings.put("com.brarotra.BraroTraCarWash.STRING_COUPON_DETAILS", translations);
    }
    /**
     * A static nested class, so it holds no reference to the AppManager instance. Each callback
     * only logs the activity's class name relative to the app package, as returned by
     * getLocalClassName().
     */
    private static final class AppManagerActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            Log.i("INFO", "App Manager Lifecycle... Activity Created [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Destroyed [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Paused [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Resumed [" + activity.getLocalClassName() + "]");
        }

        /**
         * Called while the activity's state is being saved, for example before a configuration
         * change recreates it.
         */
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Log.i("INFO", "App Manager Lifecycle... Activity Save Instance State [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Started [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Stopped [" + activity.getLocalClassName() + "]");
        }
    }

    /**
     * A non-static inner class, so it can set the outer instance's openedPushNotification field.
     * onCreate creates it after instance has been assigned.
     */
    class PushNotificationOpenedHandler implements OneSignal.OSNotificationOpenedHandler {
        @Override
        public void notificationOpened(OSNotificationOpenedResult result) {
            // Logs the notification body and the full notification before setting the flag. No
            // screen is opened from this handler.
            Log.i("INFO", "Opened OneSignal Push Notification... Payload Body [" + result.getNotification().getBody() + "], Raw Payload [" + result.getNotification().toString() + "]");
            openedPushNotification = true;
        }
    }

    /**
     * Runs for each incoming remote notification. It sends an app-wide broadcast with a custom
     * action so that registered receivers can react, then hands the notification back to the SDK
     * unchanged.
     */
    class PushNotificationReceivedHandler implements OneSignal.OSRemoteNotificationReceivedHandler {
        @Override
        public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent) {
            OSNotification notification = notificationReceivedEvent.getNotification();
            Log.i("INFO", "Received OneSignal Push Notification... Raw [" + notification.toString() + "], Payload Body [" + notification.getBody() + "]");
            // An implicit intent carrying only an action. Any receiver registered for that action
            // gets it, and no extras from the notification are attached.
            Intent intent = new Intent();
            intent.setAction("com.brarotra.BraroTraCarWash.PUSH_NOTIFICATION_RECEIVED");
            // Calls the outer Application's sendBroadcast.
            sendBroadcast(intent);
            // complete() ends this handler's processing. Passing back the unmodified notification
            // lets the SDK go on and show it as received.
            notificationReceivedEvent.complete(notification);
        }
    }
}
