/*
 * Runs the member check-in step for a car wash. On opening it first looks in shared preferences
 * for a pending automatic QR-code order or a running QR-code timer, and if it finds one it
 * redirects through TabsActivity. Otherwise it binds the check-in screen. Tapping check in
 * verifies permission and location settings, then registers one listener with both the network and
 * GPS providers. The first fix is compared against the radius of each configured location. A match
 * shows a YES/NO confirmation, and YES may first post the selection to a server menu check before
 * displayNextView routes onward.
 */
package com.brarotra.BraroTraCarWash.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.onesignal.OneSignal;
import com.brarotra.BraroTraCarWash.R;
import com.brarotra.BraroTraCarWash.activities.BaseActivity;
import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.brarotra.BraroTraCarWash.utilities.CarWashExtraItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMemberClubPostCheckInFragment extends Fragment {

    /**
     * Set by either onAttach overload and cleared in onDetach. Dialogs and Picasso loads use it,
     * so a callback that arrives after detach sees null here; only the not-close alert falls back
     * to getActivity for that case.
     */
    Context context;
    FrameLayout frameLayout;

    TextView infoMessageText;
    ImageView locationImage;
    Button checkInButton;

    Button yesButton;
    Button noButton;
    TextView locationNoticeText;
    TextView userConfirmationText;

    /**
     * Both are created in onViewCreated only when no pending QR order or timer redirects first, so
     * they stay null on those paths, which is why onDestroyView checks them.
     */
    LocationManager locationManager;
    LocationListener locationListener;
    /**
     * Copied from the matched location entry when a fix falls within its radius; refreshView does
     * not clear them.
     */
    String locationImageUrl, locationName;

    /**
     * Becomes true once a fix matches a location whose id differs from the saved KEY_LOCATION_ID.
     * The YES button then runs the server menu check instead of going straight to displayNextView.
     * This class never sets it back to false.
     */
    boolean locationChanged = false;

    /**
     * The status dialog and the three views below are created together in
     * displayLocationChangeStatusDialog. They are later written by the menu-check response and
     * error listeners, so that dialog must exist before the request is queued.
     */
    AlertDialog locationChangeStatusDialog;
    Button closeDialogButton;
    ProgressBar progressBar;
    TextView responseMessage;
    /**
     * Copied from the menu-check response before the UI changes, and read by the dialog's close
     * button to choose between staying, continuing and returning to the services list. Both start
     * false and keep their earlier values when a response fails to parse or the request errors.
     */
    boolean menuCheckError = false;
    boolean menuCheckCanProceed = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platform versions call this Activity overload instead of the Context one. It routes to
     * the same setter, so context ends up with the same value whichever overload runs, or if both
     * do.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onCreate...");
    }

    /**
     * Only inflates the layout. All binding waits for onViewCreated, because that method may
     * redirect away before any view is used.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onCreateView...");
        View view = layoutInflater.inflate(R.layout.fragment_car_wash_member_club_post_check_in, container, false);
        return view;
    }

    /**
     * Runs two redirect checks before binding anything, and a pending automatic QR-code order wins
     * over a running timer. Either one returns early, so none of the views, listeners or the
     * location manager below are set up on those paths.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onViewCreated...");

        SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // An empty reference id means no automatic QR-code order is outstanding; any non-empty
        // value resumes that flow.
        String orderReferenceId = sharedPrefs.getString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");

        if (!orderReferenceId.isEmpty()) {
            String programId = sharedPrefs.getString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", "");
            String programName = sharedPrefs.getString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", "");
            String planId = sharedPrefs. getString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", "");
            String vehicleId = sharedPrefs.getString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", "");
            String posType = sharedPrefs.getString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "");

            // The restored selection is repackaged under the same KEY_SELECTED_* keys the
            // arguments map uses. The discount-club flag is fixed at Y because this branch only
            // runs when a club order reference exists.
            HashMap<String, Object> parametersMap = new HashMap<>();
            parametersMap.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID", programId);
            parametersMap.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME", programName);
            parametersMap.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID", planId);
            parametersMap.put("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID", vehicleId);
            parametersMap.put("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "Y");
            parametersMap.put("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", orderReferenceId);
            parametersMap.put("com.brarotra.BraroTraCarWash.KEY_POS_TYPE", posType);
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
            return;
        }

        // Checked only when no automatic order is pending; a non-empty timer program id means a
        // QR-code timer was left running.
        String timerProgramId = sharedPrefs.getString("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "");
        if (!timerProgramId.isEmpty()) {
            String programName = sharedPrefs.getString("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", "");
            String planId = sharedPrefs. getString("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", "");
            String vehicleId = sharedPrefs.getString("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", "");
            orderReferenceId = sharedPrefs.getString("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
            String transactionId = sharedPrefs.getString("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");
            boolean countUpTimerStarted = sharedPrefs.getBoolean("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false);

            HashMap<String, Object> parametersMap = new HashMap<>();
            // The timer may belong to a non-club wash. The flag becomes Y only when a club order
            // reference id was saved; an empty reference gives N and an empty reference id in the
            // map.
            String discountClubStr = "N";
            if (!orderReferenceId.isEmpty()) {
                discountClubStr = "Y";
            }
            parametersMap.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID", timerProgramId);
            parametersMap.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME", programName);
            parametersMap.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID", planId);
            parametersMap.put("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID", vehicleId);
            parametersMap.put("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", discountClubStr);
            parametersMap.put("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", orderReferenceId);
            parametersMap.put("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", transactionId);
            // The saved count-up flag picks which timer screen resumes, so a timer that had
            // already switched to counting up reopens in that mode.
            if (countUpTimerStarted) {
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimerCountUp", "", false, parametersMap);
            }
            else {
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
            }

            return;
        }

        // The logo URL comes from the carwashmembership section of the app content, and Picasso
        // loads it into the header image.
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        ImageView logoImage = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        Picasso.with(context).load(carWashLogoImageUrl).into(logoImage);

        locationNoticeText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_location_notice);
        locationImage = (ImageView) view.findViewById(R.id.img_car_wash_member_club_location);
        userConfirmationText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_user_confirmation);
        checkInButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in);
        yesButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in_yes);
        noButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in_no);
        infoMessageText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_info_message);
        locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
        // Handles one fix in four steps. It reports a miss using the raw device position, then
        // applies any override, then matches again to drive the UI, and finally unregisters itself
        // so one CHECK IN tap yields one evaluation.
        locationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {

                Log.i("INFO", "Location Manager New Location Received... Current Latitude ["+location.getLatitude()+"], Current Longitude ["+location.getLongitude()+"]");

                // Starts at Float.MAX_VALUE so the first usable entry always lowers it; if no
                // entry has usable coordinates, the debug report shows that maximum.
                float closestDistanceToCarWashLocation = Float.MAX_VALUE;
                boolean locationFound = false;
                for (int i = 0; i < AppManager.getInstance().appContent.optJSONArray("locations").length(); i++) {
                    JSONObject locationObject = AppManager.getInstance().appContent.optJSONArray("locations").optJSONObject(i);
                    String locationLatitude = locationObject.optString("latitude");
                    String locationLongitude = locationObject.optString("longitude");
                    String detectionRadiusMeters = locationObject.optString("detectionRadiusMeters");
                    // Entries that lack a latitude, longitude or radius are skipped rather than
                    // treated as far away.
                    if (locationLatitude != null && locationLongitude != null && !locationLatitude.isEmpty() && !locationLongitude.isEmpty() && !detectionRadiusMeters.isEmpty()) {
                        Location carWashLocation = new Location("");
                        carWashLocation.setLatitude(Double.valueOf(locationLatitude));
                        carWashLocation.setLongitude(Double.valueOf(locationLongitude));
                        float distance = location.distanceTo(carWashLocation);
                        if (distance < closestDistanceToCarWashLocation) {
                            closestDistanceToCarWashLocation = distance;
                        }
                        // The radius test is inclusive, so with detectionRadiusMeters "150" a fix
                        // 150.0 m away counts as found. The loop stops at that first hit, which
                        // means the closest distance is a true minimum over all entries only when
                        // nothing matched.
                        if (distance <= Float.valueOf(detectionRadiusMeters)) {
                            locationFound = true;
                            break;
                        }
                    }
                }
                // This pre-check uses the device's own coordinates, before the override below, so
                // the debug report shows where the phone actually was. It only reports a miss and
                // does not decide the outcome.
                if (!locationFound) {
                    SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    String locationId = sharedPrefs.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
                    String emailAddress = sharedPrefs.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
                    // Fields are separated by HTML line breaks. A fix 412.7 m from the nearest
                    // entry, for example, ends with Closest Distance to Car Wash Location [412.7
                    // Meters].
                    String message = "Member Check In Failed:<br /><br />App ID ["+AppManager.getInstance().getAppId()+"]<br /><br />Location ID ["+locationId+"]<br /><br />Email ["+emailAddress+"]<br /><br />Current Latitude ["+location.getLatitude()+"]<br /><br />Current Longitude ["+location.getLongitude()+"]<br /><br />Closest Distance to Car Wash Location ["+closestDistanceToCarWashLocation+" Meters]";
                    AppManager.getInstance().sendDebugMessage(message);
                }

                // Coordinates configured in the app content replace the device location
                String latitudeOverrideStr = AppManager.getInstance().appContent.optJSONObject("styles").optString("latitudeOverrideMember");
                String longitudeOverrideStr = AppManager.getInstance().appContent.optJSONObject("styles").optString("longitudeOverrideMember");
                // Both override values must be non-empty; one alone leaves the device fix
                // unchanged.
                if (!latitudeOverrideStr.isEmpty() && !longitudeOverrideStr.isEmpty()) {
                    Log.i("INFO", "Latitude Override Member ["+latitudeOverrideStr+"], Longitude Override Member ["+longitudeOverrideStr+"]");
                    location.setLatitude(Double.valueOf(latitudeOverrideStr));
                    location.setLongitude(Double.valueOf(longitudeOverrideStr));
                }

                // locationId and comingSoon are overwritten for every entry the loop visits. After
                // a full pass with no match they hold the last entry's values, and the reset after
                // the loop clears them.
                String locationId = null;
                String locationName = null;
                String comingSoon = "N";
                boolean closeToLocation = false;
                JSONArray locationsArray = AppManager.getInstance().appContent.optJSONArray("locations");
                // This second pass decides the outcome. At the first entry whose radius contains
                // the (possibly overridden) fix, it stores the name and image and swaps the
                // check-in controls for the YES/NO confirmation. It then breaks, so the local
                // variables keep that entry's values.
                for (int i = 0; i < locationsArray.length(); i++) {
                    JSONObject locationObject = locationsArray.optJSONObject(i);
                    String locationLatitude = locationObject.optString("latitude");
                    String locationLongitude = locationObject.optString("longitude");
                    String locationImageUrl = locationObject.optString("locationImageUrl");
                    locationId = locationObject.optString("locationId");
                    locationName = locationObject.optString("locationName");
                    comingSoon = locationObject.optString("comingSoon");
                    String detectionRadiusMeters = locationObject.optString("detectionRadiusMeters");
                    if (locationLatitude != null && locationLongitude != null && !locationLatitude.isEmpty() && !locationLongitude.isEmpty() && !detectionRadiusMeters.isEmpty()) {
                        Location carWashLocation = new Location("");
                        carWashLocation.setLatitude(Double.valueOf(locationLatitude));
                        carWashLocation.setLongitude(Double.valueOf(locationLongitude));
                        float distance = location.distanceTo(carWashLocation);
                        Log.i("INFO", "Distance from Current Location to Location ["+locationName+"] at Latitude ["+locationLatitude+"], Longitude ["+locationLongitude+"] is ["+distance+"] Meters, Detection Radius Meters [" + detectionRadiusMeters + "]");
                        if (distance <= Float.valueOf(detectionRadiusMeters)) {
                            closeToLocation = true;
                            CarWashMemberClubPostCheckInFragment.this.locationName = locationName;
                            CarWashMemberClubPostCheckInFragment.this.locationImageUrl = locationImageUrl;
                            Log.i("INFO", "Success! We Are Close to Location [" + locationName + "]...");
                            locationNoticeText.setVisibility(View.VISIBLE);
                            locationImage.setVisibility(View.VISIBLE);
                            userConfirmationText.setVisibility(View.VISIBLE);
                            yesButton.setVisibility(View.VISIBLE);
                            noButton.setVisibility(View.VISIBLE);
                            checkInButton.setVisibility(View.GONE);
                            infoMessageText.setVisibility(View.GONE);
                            // The placeholder drawable shows while Picasso fetches the location
                            // image.
                            Picasso.with(context).load(locationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(locationImage);
                            break;
                        }
                    }
                }
                // Without this reset, an unmatched fix would carry the last entry's id forward and
                // be handled as a match below.
                if (!closeToLocation) {
                    locationId = null;
                    comingSoon = "N";
                }


                if (locationId != null) {
                    // A coming-soon match has already switched the screen to the confirmation
                    // controls above. refreshView hides them again, so the user cannot confirm a
                    // location that is not yet available.
                    if (comingSoon.equals("Y")) {
                        AlertDialog alertDialog = new AlertDialog.Builder(CarWashMemberClubPostCheckInFragment.this.context).create();
                        alertDialog.setTitle("Sorry!");
                        alertDialog.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                        refreshView();
                    } else {
                        CarWashMemberClubPostCheckInFragment.this.getActivity();
                        SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        String savedLocationId = sharedPrefs.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
                        // Only a change of location triggers the refresh chain. Checking in again
                        // at the saved location skips it and leaves locationChanged as it was.
                        if (!savedLocationId.equals(locationId)) {
                            locationChanged = true;
                            SharedPreferences.Editor editor = sharedPrefs.edit();
                            editor.putString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", locationId);
                            // commit writes synchronously, so the new id is stored before the
                            // activity calls below reload content for it.
                            editor.commit();

                            // A customer is created only when AppManager reports a non-empty
                            // publishable key.
                            if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                                AppManager.getInstance().createStripeCustomerId();
                            }

                            // Tags the OneSignal registration with the new location id. Building
                            // the tag object can throw JSONException, which is only logged, so the
                            // remaining refresh calls still run.
                            try {
                                JSONObject tags = new JSONObject();
                                tags.put("locationId", locationId);
                                OneSignal.sendTags(tags);
                            }
                            catch (JSONException e) {
                                Log.e("ERROR", "Exception ["+e.getClass().getSimpleName()+"] Occurred... Message ["+e.getMessage()+"]");
                            }

                            ((BaseActivity) CarWashMemberClubPostCheckInFragment.this.getActivity()).saveLocationId(locationId);
                            ((BaseActivity) CarWashMemberClubPostCheckInFragment.this.getActivity()).getAppContent("com.brarotra.BraroTraCarWash.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                            ((BaseActivity) CarWashMemberClubPostCheckInFragment.this.getActivity()).getMenuItems("com.brarotra.BraroTraCarWash.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                            ((BaseActivity) CarWashMemberClubPostCheckInFragment.this.getActivity()).getPushNotificationHistory();
                        }
                    }
                } else {
                    // context is null after onDetach, so the activity is used instead to build the
                    // alert.
                    Context alertContext = null;
                    if (CarWashMemberClubPostCheckInFragment.this.context != null) {
                        alertContext = CarWashMemberClubPostCheckInFragment.this.context;
                    }
                    else {
                        alertContext = CarWashMemberClubPostCheckInFragment.this.getActivity();
                    }
                    AlertDialog alertDialog = new android.app.AlertDialog.Builder(alertContext).create();
                    alertDialog.setTitle("Sorry!");
                    alertDialog.setMessage("It looks like you are not close enough to the wash. " +
                            "Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    refreshView();
                }

                // Removing the listener here makes the check one-shot across both providers;
                // tapping CHECK IN again registers it anew.
                locationManager.removeUpdates(locationListener);
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
            }

            @Override
            public void onProviderEnabled(String s) {
            }

            @Override
            public void onProviderDisabled(String s) {
            }
        };

        // CHECK IN starts the permission and settings checks; requestCurrentLocation disables the
        // button while a fix is awaited.
        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CHECK IN...");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                requestCurrentLocation();
            }
        });

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed YES...");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // After a location change, the menu, prices or activation method at the new site
                // may differ, so YES asks the server first; otherwise it continues directly.
                if (locationChanged) {
                    processCarWashMenuLocationChangeExtras();
                } else {
                    displayNextView();
                }
            }
        });

        // NO is handled like an unmatched fix: the same alert is shown and the screen returns to
        // its check-in state.
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed NO...");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                AlertDialog alertDialog = new android.app.AlertDialog.Builder(CarWashMemberClubPostCheckInFragment.this.context).create();
                alertDialog.setTitle("Sorry!");
                alertDialog.setMessage("It looks like you are not close enough to the wash. " +
                        "Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
                refreshView();
            }
        });

        // Puts the screen into its initial check-in state and applies the configured styles.
        refreshView();
    }

    /**
     * Stops any pending location request so no fix reaches the listener after the views it updates
     * are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onDetach...");
        super.onDetach();
        // Cleared so that later callbacks can detect detachment; the not-close alert handles it by
        // falling back to getActivity.
        this.context = null;
    }

    /**
     * Returns the screen to its check-in state: the confirmation controls are hidden and CHECK IN
     * is shown and re-enabled. Texts and colours are read again from the app content's styles on
     * every call, so updated content is picked up.
     */
    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        locationNoticeText.setVisibility(View.GONE);
        locationImage.setVisibility(View.GONE);
        userConfirmationText.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);
        checkInButton.setVisibility(View.VISIBLE);
        infoMessageText.setVisibility(View.VISIBLE);

        String checkInButtonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInButtonTitle");
        if (checkInButtonTitle.isEmpty()) {
            checkInButtonTitle = "Check In";
        }
        // Re-enabled because requestCurrentLocation disables it while a fix is awaited.
        checkInButton.setEnabled(true);
        checkInButton.setText(checkInButtonTitle);

        String checkInMessageText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessage");
        if (checkInMessageText.isEmpty()){
            checkInMessageText = "Tap below when\nyou are ready\nto start your wash!";
        }
        infoMessageText.setText(checkInMessageText);

        String textColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // Only strings containing rgb are passed to getColorWithRGB; any other value leaves the
        // layout's colours in place.
        if (!textColor.isEmpty() && textColor.indexOf("rgb") >= 0) {
            int textColorValue = AppManager.getInstance().getColorWithRGB(textColor);
            locationNoticeText.setTextColor(textColorValue);
            userConfirmationText.setTextColor(textColorValue);
        }

        String checkInMessageBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessageBackgroundColor");
        if (!checkInMessageBackgroundColor.isEmpty() && checkInMessageBackgroundColor.indexOf("rgb") >= 0) {
            int messageBackgroundColorValue = AppManager.getInstance().getColorWithRGB(checkInMessageBackgroundColor);
            GradientDrawable shape = new GradientDrawable();
            // The 8 dp corner radius is converted to pixels because GradientDrawable takes pixel
            // values.
            shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setColor(messageBackgroundColorValue);
            infoMessageText.setBackground(shape);
        }

        String buttonBackgroundColorTop = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonBackgroundColorBottom = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");
        boolean carWashButtonGradientTopExists = false;
        boolean carWashButtonGradientBottomExists = false;
        // A gradient needs both ends, and each must be non-empty, must not be the literal text
        // null, and must contain rgb.
        if (buttonBackgroundColorTop != null && !"null".equals(buttonBackgroundColorTop) && !buttonBackgroundColorTop.isEmpty() && buttonBackgroundColorTop.indexOf("rgb") >= 0) {
            carWashButtonGradientTopExists = true;
        }
        if (buttonBackgroundColorBottom != null && !"null".equals(buttonBackgroundColorBottom) && !buttonBackgroundColorBottom.isEmpty() && buttonBackgroundColorBottom.indexOf("rgb") >= 0) {
            carWashButtonGradientBottomExists = true;
        }
        // Button colour is chosen in priority order: a two-stop gradient, then the action button
        // colour, then the membership button colour. A valid top with an empty bottom, for
        // example, falls through to the action colour. Only CHECK IN and YES are styled, and they
        // share one drawable instance.
        if (carWashButtonGradientTopExists && carWashButtonGradientBottomExists) {
            int topButtonColorValue = AppManager.getInstance().getColorWithRGB(buttonBackgroundColorTop);
            int bottomButtonColorValue = AppManager.getInstance().getColorWithRGB(buttonBackgroundColorBottom);
            int[] allColors = {topButtonColorValue, bottomButtonColorValue};
            GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, allColors);
            shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            shape.setShape(GradientDrawable.RECTANGLE);
            checkInButton.setBackground(shape);
            yesButton.setBackground(shape);
        } else if (!carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0) {
            int buttonColorValue = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setColor(buttonColorValue);
            checkInButton.setBackground(shape);
            yesButton.setBackground(shape);
        } else if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
            int buttonColorValue = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setColor(buttonColorValue);
            checkInButton.setBackground(shape);
            yesButton.setBackground(shape);
        }
    }

    /**
     * Checks run in order: permission, then location services, then high accuracy. Each failure
     * shows its own prompt and stops the chain, and updates are requested only when all three
     * pass.
     */
    private void requestCurrentLocation() {
        Log.i("INFO", "Request Current Location...");
        boolean accessFineLocationPermissionGranted = true;
        // Runtime permissions exist only from Android 6.0; earlier versions grant them at install,
        // so the flag stays true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION);
            if (result != PackageManager.PERMISSION_GRANTED) {
                accessFineLocationPermissionGranted = false;
            }
        }
        // Both settings are read even when permission is missing, so that all three results can be
        // logged together.
        boolean isLocationServicesAvailable = isLocationServicesAvailable();
        boolean isHighAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();
        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted ["+accessFineLocationPermissionGranted+"], Location Services Available ["+isLocationServicesAvailable+"], High Accuracy Location Mode Enabled ["+isHighAccuracyLocationModeEnabled+"]");
        if (accessFineLocationPermissionGranted) {
            if (isLocationServicesAvailable) {
                if (isHighAccuracyLocationModeEnabled) {
                    // Zero minimum time and distance ask each provider for fixes as soon as it can
                    // produce them; the listener unregisters after the first one.
                    final long MIN_TIME_MILLISECONDS = 0L;
                    final float MIN_DISTANCE_METERS = 0.0f;
                    // The network and GPS providers feed the same listener, so whichever delivers
                    // first decides the check.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_MILLISECONDS, MIN_DISTANCE_METERS, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MILLISECONDS, MIN_DISTANCE_METERS, locationListener);
                    infoMessageText.setText("Requesting Location...");
                    checkInButton.setEnabled(false);
                } else {
                    displayLocationModeHighAccuracyAlert();
                }
            } else {
                displayLocationServicesAvailableAlert();
            }
        } else {
            // Request code 10000 is matched in onRequestPermissionsResult, which calls this method
            // again once permission is granted.
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
        }
    }

    /**
     * On KitKat and later, any LOCATION_MODE other than off counts as available, and a missing
     * setting keeps the default off and returns false. Earlier versions count any non-empty list
     * of allowed providers.
     */
    private boolean isLocationServicesAvailable() {
        boolean locationServicesAvailable = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected ["+locationMode+"]");
            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode ["+e.getMessage()+"]");
            }
            if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                locationServicesAvailable = true;
            } else {
                locationServicesAvailable = false;
            }
        } else {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found ["+locationProviders+"]");
            locationServicesAvailable = !TextUtils.isEmpty(locationProviders);
        }
        Log.i("INFO", "Location Services Available ["+locationServicesAvailable+"]");
        return locationServicesAvailable;
    }

    /**
     * Stricter than isLocationServicesAvailable on KitKat and later: only
     * LOCATION_MODE_HIGH_ACCURACY returns true, so a sensors-only or battery-saving mode leads to
     * the high-accuracy prompt. Before KitKat it reuses the non-empty providers test, so any
     * enabled provider passes.
     */
    private boolean isHighAccuracyLocationModeEnabled() {
        boolean highAccuracyLocationModeEnabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected ["+locationMode+"]");
            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode ["+e.getMessage()+"]");
            }
            if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                if (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                    highAccuracyLocationModeEnabled = true;
                }
            }
        } else {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found ["+locationProviders+"]");
            highAccuracyLocationModeEnabled = !TextUtils.isEmpty(locationProviders);
        }
        Log.i("INFO", "High Accuracy Location Mode Enabled ["+highAccuracyLocationModeEnabled+"]");
        return highAccuracyLocationModeEnabled;
    }

    /**
     * Shown when location is off. OK dismisses the alert and opens the system location settings,
     * so the user can enable location and come back.
     */
    private void displayLocationServicesAvailableAlert() {
        Log.i("INFO", "Display Location Services Available Alert...");
        AlertDialog alertDialog = new android.app.AlertDialog.Builder(CarWashMemberClubPostCheckInFragment.this.context).create();
        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(android.app.AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.show();
    }

    /**
     * Shown when location is on but not in high-accuracy mode; OK opens the same system location
     * settings screen.
     */
    private void displayLocationModeHighAccuracyAlert() {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");
        AlertDialog alertDialog = new android.app.AlertDialog.Builder(CarWashMemberClubPostCheckInFragment.this.context).create();
        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(android.app.AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.show();
    }

    /**
     * Builds the progress dialog for the menu check. Back presses and outside touches cannot
     * cancel it, and the close button stays hidden until a response or error reveals it, so the
     * user can leave only through the close handler.
     */
    private void displayLocationChangeStatusDialog() {

        Log.i("INFO", "Display Location Change Status Dialog");
        // Plays the click sound through the fragment's root view.
        this.getView().playSoundEffect(SoundEffectConstants.CLICK);

       locationChangeStatusDialog = new AlertDialog.Builder(this.context).create();
        // Inflated with no parent because the dialog supplies the container.
        View alertDialogView = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_location_change_status, null);

        locationChangeStatusDialog.setView(alertDialogView);
        locationChangeStatusDialog.setCancelable(false);
        locationChangeStatusDialog.setCanceledOnTouchOutside(false);

        responseMessage = (TextView) alertDialogView.findViewById(R.id.location_change_status_description);
        progressBar = (ProgressBar) alertDialogView.findViewById(R.id.progress_spinner_location_change_status);
        progressBar.setVisibility(View.VISIBLE);

        closeDialogButton = (Button) alertDialogView.findViewById(R.id.button_location_change_status_close);
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CLOSE");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                CarWashMemberClubPostCheckInFragment.this.locationChangeStatusDialog.dismiss();
                // On error the dialog closes and the user stays on this screen. Otherwise,
                // canProceed true continues to the next view and false returns to the
                // CarWashServices list.
                if (!CarWashMemberClubPostCheckInFragment.this.menuCheckError) {
                    if (CarWashMemberClubPostCheckInFragment.this.menuCheckCanProceed) {
                        displayNextView();
                    } else {
                        ((TabsActivity) CarWashMemberClubPostCheckInFragment.this.getActivity()).displayFragment("CarWashServices", "", false, null);
                    }
                }
            }
        });

        locationChangeStatusDialog.show();
    }

    /**
     * Routes onward after confirmation, using the arguments map. A non-empty extras list goes to
     * the extras payment step; otherwise the activation method picks the screen, and any
     * unrecognised value goes to the wash-code screen.
     */
    private void displayNextView() {

        Log.i("INFO", "Display Next View");

        // Expects the fragment arguments to hold the map under BUNDLE_PARAMETERS_MAP, and on the
        // no-extras path to hold a non-null activation method.
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String programExtras = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_EXTRAS");
        boolean hasCarWashExtras = false;
        // A null extras string and one that deserialises to an empty list both count as no extras.
        if (programExtras != null) {
            ArrayList<CarWashExtraItem> itemArrayList = AppManager.getInstance().deserializeCarWashExtras(programExtras);
            if (!itemArrayList.isEmpty()) {
                hasCarWashExtras = true;
            }
        }
        if (hasCarWashExtras) {
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubExtrasStripe", "", false, parametersMap);
        }
        else {
            // With no extras step there is no extras order, so the reference id is set to empty
            // for the next screen.
            parametersMap.put("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID", "");
            String activationMethod = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_ACTIVATION_METHOD");
            if (activationMethod.equals("qrcodeautomatic")) {
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
            } else if (activationMethod.equals("qrcodetimer")) {
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
            } else if (activationMethod.equals("attendant")) {
                ((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, parametersMap);
            } else {
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubWashCode", "", false, parametersMap);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        // Only request code 10000, from requestCurrentLocation, is handled; any other code is
        // ignored.
        switch (requestCode) {
            case 10000:
                // An empty result array is treated as a denial. On a grant the whole check chain
                // runs again, so the location settings checks still apply.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");
                    requestCurrentLocation();
                } else {
                    Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");
                    AlertDialog alertDialog = new android.app.AlertDialog.Builder(CarWashMemberClubPostCheckInFragment.this.context).create();
                    alertDialog.setTitle("Cannot Access Your Location");
                    alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
                    alertDialog.setButton(android.app.AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    });
                    alertDialog.show();
                }
                break;
        }
    }

    /**
     * Must run after displayLocationChangeStatusDialog, because the listeners below write into
     * that dialog's views. It posts the selected program, extras and activation method for the
     * newly saved location, then applies the server's verdict to the arguments map.
     */
    private void processCarWashMenuLocationChangeExtras() {
        Log.i("INFO", "Process Car Wash Menu Location Change Extras");
        displayLocationChangeStatusDialog();

        // This is the map displayNextView reads, and the response listener's puts go into it.
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String programId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID");
        String extras = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_EXTRAS");
        String activationMethod = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_ACTIVATION_METHOD");
        String posType = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_POS_TYPE");
        String extrasIds = "";
        SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The location callback has just saved this id, so the check targets the new site.
        String locationId = sharedPrefs.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");

        if (extras != null) {
            ArrayList<CarWashExtraItem> itemArrayList = AppManager.getInstance().deserializeCarWashExtras(extras);
            ArrayList<String> extraIdArrayList = new ArrayList<>();
            for (CarWashExtraItem extraItem : itemArrayList) {
                // Each extra is encoded as id|price|tax and the list is joined with commas; two
                // extras, for example, give "12|3.00|0.25,15|5.00|0.40". Null extras send an empty
                // string.
                extraIdArrayList.add(extraItem.getExtraId()+"|"+extraItem.getPrice()+"|"+extraItem.getSalesTaxAmount());
            }
            extrasIds = TextUtils.join(",", extraIdArrayList);
        }

        Map<String, String> params = new HashMap<>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", locationId);
        params.put("programid", programId);
        params.put("extras", extrasIds);
        params.put("method", activationMethod);
        params.put("postype", posType);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Process Car Wash Menu Location Change) = [" + response.toString() + "]");

                try {
                    // Every field is read with a throwing getter, so any missing field lands in
                    // the catch block and shows the generic error instead of proceeding.
                    boolean error = response.getBoolean("error");
                    boolean canProceed = response.getBoolean("canProceed");
                    boolean priceAdjustment = response.getBoolean("priceAdjustment");
                    String responseExtras = response.getString("extras");
                    String responseMessageStr = response.getString("responseMessage");
                    String responseActivationMethod = response.getString("activationMethod");
                    String responsePosType = response.getString("posType");
                    // Stored before any UI change so the close handler acts on this response.
                    menuCheckError = error;
                    menuCheckCanProceed = canProceed;

                    responseMessage.setText(responseMessageStr);
                    if (error) {
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                    } else {
                        if (canProceed) {
                            // The server may return a different activation method or POS type for
                            // this location; they replace the originals so that displayNextView
                            // routes with them.
                            parametersMap.put("com.brarotra.BraroTraCarWash.KEY_ACTIVATION_METHOD", responseActivationMethod);
                            parametersMap.put("com.brarotra.BraroTraCarWash.KEY_POS_TYPE", responsePosType);
                            // With a price adjustment, the dialog stays open on the server's
                            // message so the user sees the change before closing. Without one, it
                            // closes and continues at once.
                            if (priceAdjustment) {
                                if (!responseExtras.isEmpty()) {
                                    ArrayList<CarWashExtraItem> carWashExtraItemsArrayList = new ArrayList<>();
                                    // Each returned item is id|price with an optional third part
                                    // for tax; "7|4.50", for example, gives id 7, price 4.50 and
                                    // the default tax 0.00.
                                    String[] extraIdsArray = responseExtras.split(",");
                                    for (String extraIdStr : extraIdsArray) {
                                        String[] extraIdPartsArray = extraIdStr.split("\\|");
                                        String extraId = extraIdPartsArray[0];
                                        String extraPrice = extraIdPartsArray[1];
                                        String salesTaxStr = "0.00";
                                        if (extraIdPartsArray.length > 2) {
                                            salesTaxStr = extraIdPartsArray[2];
                                        }
                                        String jsonStr = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_EXTRAS");
                                        if (jsonStr != null) {
                                            // Only returned ids found in the original selection
                                            // are rebuilt, keeping name, colours and tags but
                                            // taking the new price and tax. Extras absent from the
                                            // response are left out of the new list.
                                            ArrayList<CarWashExtraItem> itemArrayList = AppManager.getInstance().deserializeCarWashExtras(jsonStr);
                                            for (int i = 0; i < itemArrayList.size(); i++) {
                                                CarWashExtraItem existingItem = itemArrayList.get(i);
                                                if (existingItem.getExtraId().equals(extraId)) {
                                                    CarWashExtraItem newItem = new CarWashExtraItem(extraId, existingItem.getExtraName(), existingItem.getExtraDescription(), extraPrice, existingItem.getTextColor(), existingItem.getGradientTopColor(), existingItem.getGradientBottomColor(), existingItem.getDowngrade(), existingItem.getTagIds(), existingItem.getApplySalesTax(), salesTaxStr);
                                                    carWashExtraItemsArrayList.add(newItem);
                                                }
                                            }
                                        }
                                    }
                                    // If nothing matched, the original extras string stays in the
                                    // map unchanged.
                                    if (!carWashExtraItemsArrayList.isEmpty()) {
                                        String serializedExtras = AppManager.getInstance().serializeCarWashExtras(carWashExtraItemsArrayList);
                                        parametersMap.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_EXTRAS", serializedExtras);
                                    }
                                }
                                progressBar.setVisibility(View.GONE);
                                closeDialogButton.setVisibility(View.VISIBLE);
                            } else {
                                locationChangeStatusDialog.dismiss();
                                displayNextView();
                            }
                        } else {
                            // canProceed is false here, so closing the dialog sends the user to
                            // CarWashServices.
                            progressBar.setVisibility(View.GONE);
                            closeDialogButton.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Car Wash Menu Location Change Extras)... Message ["+e.getMessage()+"]");
                    responseMessage.setText("An unexpected error occurred when attempting to check for menu differences at your current location. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        // Network or server failures show the generic message and reveal the close button;
        // menuCheckError and menuCheckCanProceed are not updated here.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Car Wash Menu Location Change Extras)... Error Message [" + error.getMessage() + "]");
                responseMessage.setText("An unexpected error occurred when attempting to check for menu differences at your current location. Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        String url = "https://www.app-backend.example/ws/mobile/processcarwashmenulocationchangeextras.php";
        // With a non-null body, Volley's JsonObjectRequest sends a POST carrying the params as a
        // JSON object.
        JsonObjectRequest postRequest = new JsonObjectRequest(url, new JSONObject(params), responseListener, errorListener);
        // Caching is off so every check reaches the server.
        postRequest.setShouldCache(false);
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on AppManager's shared request queue; the listeners run when the response
        // arrives, after this method has returned.
        AppManager.getInstance().httpRequestQueue.add(postRequest);

        Log.i("INFO", "Invoked Web Service at URL ["+url+"], Post Parameters ["+params.toString()+"]");
    }
}
