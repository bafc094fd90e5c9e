/*
 * Decides which member-club screen to show and, when no earlier state applies, uses GPS to check
 * that the user is near a configured car wash before moving on to service selection. onViewCreated
 * checks saved preferences in a fixed order: a pending automatic discount-club order, then a
 * running QR-code timer, then the "check in after menu" style flag with a saved location id. Only
 * if none of these leads elsewhere does it build the check-in screen. Pressing check in runs
 * requestCurrentLocation, which checks permission and location mode and then registers
 * locationListener. The listener matches a fix against each location's detection radius, shows a
 * yes/no confirmation or a "not close enough" alert, and then unregisters itself. refreshView
 * returns the screen to its starting state, and displayNextView passes the chosen location to the
 * service-selection screen.
 */
package com.brarotra.BraroTraCarWash.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.onesignal.OneSignal;
import com.brarotra.BraroTraCarWash.R;
import com.brarotra.BraroTraCarWash.activities.BaseActivity;
import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.brarotra.BraroTraCarWash.utilities.GoogleReviewsManager;
import com.brarotra.BraroTraCarWash.utilities.YelpReviewManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A legacy android.app.Fragment whose view fields are bound in onViewCreated and then shared with
 * the location listener, the button handlers and refreshView, so all of them must run after
 * onViewCreated has bound the views.
 */
public class CarWashMemberClubCheckInFragment extends Fragment {

    /**
     * Container whose background is replaced with the downloaded background image once Picasso
     * finishes loading it.
     */
    FrameLayout frameLayout;
    TextView userConfirmationText;
    TextView infoMessageText;
    ImageView locationImage;
    TextView locationNoticeText;
    Button checkInButton;
    Button yesButton;
    Button noButton;
    /**
     * Obtained from the application-level AppManager in onViewCreated; requestCurrentLocation
     * registers locationListener with it, and the listener and onDestroyView unregister it.
     */
    LocationManager locationManager;
    LocationListener locationListener;
    /**
     * Set either from the saved location id in onViewCreated or by the matching location in
     * onLocationChanged; displayNextView forwards it with locationImageUrl.
     */
    String locationName;
    String locationImageUrl;
    /**
     * Set on attach and cleared in onDetach; the dialog builders use it, and the listener's
     * dialogs fall back to the activity when it is null.
     */
    Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onCreate...");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onCreateView...");

        View view = inflater.inflate(R.layout.fragment_car_wash_member_club_check_in, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onViewCreated...");

        // The same preference file is read again inside the location listener, and written there
        // when the user checks in at a different location.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // An empty default means no automatic discount-club order is pending, so this branch is
        // skipped.
        String orderReferenceId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");

        if (!orderReferenceId.isEmpty()) {
            String programId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", "");
            String programName = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", "");
            String planId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", "");
            String vehicleId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", "");
            String posType = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "");

            HashMap<String, Object> hashMap = new HashMap<String, Object>();
            hashMap.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID", programId);
            hashMap.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME", programName);
            hashMap.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID", planId);
            hashMap.put("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID", vehicleId);
            // Hard-coded to "Y" because this branch only runs when an order reference id exists.
            hashMap.put("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "Y");
            hashMap.put("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", orderReferenceId);
            hashMap.put("com.brarotra.BraroTraCarWash.KEY_POS_TYPE", posType);

            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, hashMap);

            return;
        }

        // Second check is for a QR-code timer that has already started; a non-empty program id
        // means the user should return to that timer screen.
        String programId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "");

        if (!programId.isEmpty()) {
            String programName = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", "");
            String planId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", "");
            String vehicleId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", "");
            String discountClubOrderReferenceId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
            String transactionId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");
            boolean countUpStarted = sharedPreferences.getBoolean("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false);

            HashMap<String, Object> hashMap = new HashMap<String, Object>();
            // The discount-club flag comes from whether an order reference was saved: an empty
            // reference gives "N", and any non-empty value such as "R123" gives "Y".
            String discountClubFlag = discountClubOrderReferenceId.isEmpty() ? "N" : "Y";
            hashMap.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID", programId);
            hashMap.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME", programName);
            hashMap.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID", planId);
            hashMap.put("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID", vehicleId);
            hashMap.put("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", discountClubFlag);
            hashMap.put("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", discountClubOrderReferenceId);
            hashMap.put("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", transactionId);

            // The saved count-up flag defaults to false, so a timer with no stored flag opens the
            // countdown variant rather than the count-up one.
            if (countUpStarted) {
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimerCountUp", "", false, hashMap);
            } else {
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, hashMap);
            }

            return;
        }

        // When the style "memberWashCheckInAfterMenu" is "Y", a location chosen earlier is reused
        // and GPS check-in is skipped entirely.
        String checkInAfterMenu = AppManager.getInstance().appContent.optJSONObject("styles").optString("memberWashCheckInAfterMenu");
        JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");

        if ((!checkInAfterMenu.isEmpty()) && (checkInAfterMenu.equals("Y"))) {
            // The saved location id is looked up in the configured locations; if no entry has that
            // id, the loop ends without returning and the normal GPS check-in screen is built
            // instead.
            String locationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
            for (int i = 0; i < locations.length(); i++) {
                JSONObject locationObject = locations.optJSONObject(i);
                String searchId = locationObject.optString("locationId");
                String searchName = locationObject.optString("locationName");
                String searchImageUrl = locationObject.optString("locationImageUrl");
                if (locationId.equals(searchId)) {
                    locationName = searchName;
                    locationImageUrl = searchImageUrl;
                    displayNextView();
                    return;
                }
            }
        }

        // The background is loaded into an ImageView that is never added to the layout, and only
        // its drawable is copied into the frame layout on success; on failure the layout keeps its
        // layout-defined background.
        String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");

        final ImageView backgroundImage = new ImageView(view.getContext());
        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_member_club_check_in_container);
        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
            @Override
            public void onSuccess() {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                frameLayout.setBackground(backgroundImage.getDrawable());
            }

            @Override
            public void onError() {
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        String logoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        ImageView logoImage = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        Picasso.with(context).load(logoImageUrl).into(logoImage);

        locationNoticeText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_location_notice);
        locationImage = (ImageView) view.findViewById(R.id.img_car_wash_member_club_location);
        userConfirmationText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_user_confirmation);
        checkInButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in);
        yesButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in_yes);
        noButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in_no);
        infoMessageText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_info_message);

        // The listener created below is only registered when the user presses check in; creating
        // it here means it can reach the view fields bound just above.
        locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The fix is processed in two passes over the locations: the first only finds the
                // closest distance and whether any radius contains the fix, for the failure
                // report, and the second picks the location to check in at.
                Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");

                boolean insideBoundedRegion = false;
                // Starts at Float.MAX_VALUE, so if no location has coordinates and a radius, the
                // failure report shows that value as the closest distance.
                float minDistance = Float.MAX_VALUE;

                for (int i = 0; i < AppManager.getInstance().appContent.optJSONArray("locations").length(); i++) {
                    JSONObject object = AppManager.getInstance().appContent.optJSONArray("locations").optJSONObject(i);
                    String searchLatitude = object.optString("latitude");
                    String searchLongitude = object.optString("longitude");
                    String detectionRadiusMeters = object.optString("detectionRadiusMeters");
                    // Entries missing latitude, longitude or detection radius are skipped in both
                    // passes, so they can never be matched.
                    if ((searchLatitude != null) && (searchLongitude != null) && (!searchLatitude.isEmpty()) && (!searchLongitude.isEmpty()) && (!detectionRadiusMeters.isEmpty())) {
                        Location locationA = new Location("");
                        locationA.setLatitude(Double.valueOf(searchLatitude));
                        locationA.setLongitude(Double.valueOf(searchLongitude));
                        Location locationB = location;
                        float distanceInMeters = locationB.distanceTo(locationA);
                        if (distanceInMeters < minDistance) {
                            minDistance = distanceInMeters;
                        }
                        // The radius test is inclusive. For example, a fix 150.0 m away from a
                        // location with radius "150" counts as inside, which stops the scan and
                        // suppresses the failure report.
                        if (distanceInMeters <= Float.valueOf(detectionRadiusMeters)) {
                            insideBoundedRegion = true;
                            break;
                        }
                    }
                }

                // Report the failed check-in when no location is within its detection radius
                if (!insideBoundedRegion) {
                    SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    String locationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
                    String email = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
                    String debugMessage = "Member Check In Failed:"+
                            "<br /><br />App ID [" + AppManager.getInstance().getAppId()+ "]" +
                            "<br /><br />Location ID [" + locationId + "]" +
                            "<br /><br />Email [" + email + "]" +
                            "<br /><br />Current Latitude [" + location.getLatitude() + "]" +
                            "<br /><br />Current Longitude [" + location.getLongitude() + "]" +
                            "<br /><br />Closest Distance to Car Wash Location [" + minDistance + " Meters]";
                    AppManager.getInstance().sendDebugMessage(debugMessage);
                }

                // When both override styles are set, the fix is moved to those coordinates before
                // matching, so the second pass tests the override position rather than the real
                // one.
                String latitudeOverride = AppManager.getInstance().appContent.optJSONObject("styles").optString("latitudeOverrideMember");
                String longitudeOverride = AppManager.getInstance().appContent.optJSONObject("styles").optString("longitudeOverrideMember");
                if ((!latitudeOverride.isEmpty()) && (!longitudeOverride.isEmpty())) {
                    Log.i("INFO", "Latitude Override Member [" + latitudeOverride + "], Longitude Override Member [" + longitudeOverride + "]");
                    location.setLatitude(Double.valueOf(latitudeOverride));
                    location.setLongitude(Double.valueOf(longitudeOverride));
                }

                // A null id after the loop means no location matched; comingSoon keeps "N" unless
                // the matched entry has its own flag.
                String locationId = null;
                String comingSoon = "N";

                JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");

                for (int i = 0; i < locations.length(); i++) {
                    JSONObject locationObj = locations.optJSONObject(i);
                    String latitude = locationObj.optString("latitude");
                    String longitude = locationObj.optString("longitude");
                    String imageUrl = locationObj.optString("locationImageUrl");
                    String id = locationObj.optString("locationId");
                    String name = locationObj.optString("locationName");
                    String comingSoonFlag = locationObj.optString("comingSoon");
                    String detectionRadiusMeters = locationObj.optString("detectionRadiusMeters");
                    if ((latitude != null) && (longitude != null) && (!latitude.isEmpty()) && (!longitude.isEmpty()) && (!detectionRadiusMeters.isEmpty())) {
                        Location locationA = new Location("");
                        locationA.setLatitude(Double.valueOf(latitude));
                        locationA.setLongitude(Double.valueOf(longitude));
                        Location locationB = location;
                        float distanceInMeters = locationB.distanceTo(locationA);
                        Log.i("INFO", "Distance from Current Location to Location [" + name + "] at Latitude [" + latitude + "], Longitude [" + longitude + "] is [" + distanceInMeters + "] Meters, Detection Radius Meters [" + detectionRadiusMeters + "]");
                        // The first location in array order whose radius contains the fix wins,
                        // even if a later one is closer. For example, with A at 80 m (radius 100)
                        // listed before B at 10 m (radius 100), A is chosen.
                        if (distanceInMeters <= Float.valueOf(detectionRadiusMeters)) {
                            locationId = id;
                            locationName = name;
                            locationImageUrl = imageUrl;
                            comingSoon = comingSoonFlag;
                            Log.i("INFO", "Success! We Are Close to Location [" + locationName + "]...");
                            // This switches the screen to the confirmation state: location notice,
                            // image and yes/no buttons are shown, and the check-in button and info
                            // text are hidden until refreshView reverses it.
                            locationNoticeText.setVisibility(View.VISIBLE);
                            locationImage.setVisibility(View.VISIBLE);
                            userConfirmationText.setVisibility(View.VISIBLE);
                            yesButton.setVisibility(View.VISIBLE);
                            noButton.setVisibility(View.VISIBLE);
                            checkInButton.setVisibility(View.GONE);
                            infoMessageText.setVisibility(View.GONE);
                            Picasso.with(context).load(locationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(locationImage);
                            break;
                        }
                    }
                }

                // A matched location either produces the "coming soon" alert or is kept for the
                // yes/no confirmation that is already on screen.
                if (locationId != null) {
                    if (comingSoon.equals("Y")) {
                        // The dialog context falls back from the stored context to the activity
                        // and then to the application instance, because the listener can fire
                        // after onDetach has cleared the field.
                        Context context = CarWashMemberClubCheckInFragment.this.context != null ? CarWashMemberClubCheckInFragment.this.context : getActivity() != null ? getActivity() : AppManager.getInstance();
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Sorry!");
                        alertDialog.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                        // A coming-soon location is never saved; refreshView hides the
                        // confirmation that was just shown and re-enables the check-in button.
                        refreshView();
                    } else {
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        String currentLocationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
                        // The follow-up steps run only when the matched location differs from the
                        // saved one: save the id, create a Stripe customer if a publishable key
                        // exists, tag the push-notification user, and have the activity reload
                        // content, menu items and notification history. Re-checking in at the same
                        // location skips all of this.
                        if (!currentLocationId.equals(locationId)) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", locationId);
                            // commit writes synchronously, so the new id is already stored before
                            // the activity calls below run.
                            editor.commit();
                            if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                                AppManager.getInstance().createStripeCustomerId();
                            }
                            try {
                                JSONObject tags = new JSONObject();
                                tags.put("locationId", locationId);
                                // The location id is sent as a OneSignal tag; a JSONException
                                // while building the tag object is only logged and does not stop
                                // the activity calls that follow.
                                OneSignal.sendTags(tags);
                            } catch (JSONException e) {
                                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                            }

                            ((BaseActivity) getActivity()).saveLocationId(locationId);

                            ((BaseActivity) getActivity()).getAppContent("com.brarotra.BraroTraCarWash.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                            ((BaseActivity) getActivity()).getMenuItems("com.brarotra.BraroTraCarWash.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                            ((BaseActivity) getActivity()).getPushNotificationHistory();
                        }
                    }
                } else {
                    // The style "washClubCheckInGpsErrorMessage" replaces the built-in text; an
                    // empty or missing style falls back to the default message below.
                    String customMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInGpsErrorMessage");
                    if (customMessage.isEmpty()) {
                        customMessage = "It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.";
                    }
                    Context context = CarWashMemberClubCheckInFragment.this.context != null ? CarWashMemberClubCheckInFragment.this.context : getActivity();
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Sorry!");
                    alertDialog.setMessage(customMessage);
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    // Resets the screen so the user can press check in again after the alert.
                    refreshView();
                }

                // Removes the listener after a fix has been handled, so pressing check in again
                // registers it afresh with both providers.
                locationManager.removeUpdates(locationListener);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };

        // Check-in starts the permission and location-mode checks; the listener above does the
        // matching once a fix arrives.
        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CHECK IN...");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                requestCurrentLocation();
            }
        });

        // Confirms the location that onLocationChanged matched and stored in locationName and
        // locationImageUrl.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed YES...");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                displayNextView();
            }
        });

        // Declining the matched location gives the same "not close enough" message as a failed GPS
        // match, always using the built-in text, and resets the screen.
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed NO...");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Sorry!");
                alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
                refreshView();
            }
        });

        // Puts the screen into its initial check-in state and applies the configured colors before
        // any user action.
        refreshView();

        // A configured Google reviews URL selects the Google rating prompt; otherwise the Yelp
        // prompt check runs instead.
        String googleReviewUrl = AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl");
        if (!googleReviewUrl.isEmpty()) {
            GoogleReviewsManager googleReviewsManager = new GoogleReviewsManager(this, context);
            googleReviewsManager.checkDisplayGoogleReviewsRatingsPrompt();
        } else {
            YelpReviewManager yelpReviewManager = new YelpReviewManager(this, context);
            yelpReviewManager.checkDisplayYelpRatingsPrompt();
        }
    }

    @Override
    public void onDestroyView() {
        if ((locationManager != null) && (locationListener != null)) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onDetach...");

        super.onDetach();
        // Cleared after detaching; later dialog code falls back to getActivity() or the
        // application instance.
        context = null;
    }

    /**
     * Restores the initial check-in state (confirmation hidden, check-in button visible and
     * enabled, info message shown) and reapplies text, title and color styles each time it runs.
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
        // An empty "washClubCheckInButtonTitle" style falls back to "Check In"; the same
        // default-when-empty rule applies to the message below.
        String buttonTitle = (checkInButtonTitle.isEmpty()) ? "Check In" : checkInButtonTitle;
        // Re-enables the button that requestCurrentLocation disabled while waiting for a fix.
        checkInButton.setEnabled(true);
        checkInButton.setText(buttonTitle);

        String checkInMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessage");
        String message = (checkInMessage.isEmpty()) ? "Tap below when\nyou are ready\nto start your wash!" : checkInMessage;
        infoMessageText.setText(message);

        String carWashMembershipTextColorString = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // Color styles are applied only when they contain "rgb"; other values leave the layout's
        // colors unchanged.
        if ((!carWashMembershipTextColorString.isEmpty()) && (carWashMembershipTextColorString.indexOf("rgb") >= 0)) {
            int textColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColorString);
            locationNoticeText.setTextColor(textColor);
            userConfirmationText.setTextColor(textColor);
        }

        String checkInMessageBackgroundColorString = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessageBackgroundColor");
        if ((!checkInMessageBackgroundColorString.isEmpty()) && (checkInMessageBackgroundColorString.indexOf("rgb") >= 0)) {
            int backgroundColor = AppManager.getInstance().getColorWithRGB(checkInMessageBackgroundColorString);
            GradientDrawable drawable = new GradientDrawable();
            // The rounded rectangle uses an 8 dp corner radius, converted to pixels for the
            // current screen density; the button backgrounds below use the same radius.
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(backgroundColor);
            infoMessageText.setBackground(drawable);
        }

        String topLeftGradientColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String bottomRightGradientColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String carWashMembershipButtonColorString = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String carWashMembershipActionButtonColorString = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        boolean hasGradientColors = false;
        // Both gradient colors must be present, contain "rgb" and not be the literal string "null"
        // for the gradient to be used.
        if ((topLeftGradientColor != null) && (!"null".equals(topLeftGradientColor)) && (!topLeftGradientColor.isEmpty()) && (topLeftGradientColor.indexOf("rgb") >= 0) &&
                (bottomRightGradientColor != null) && (!"null".equals(bottomRightGradientColor)) && (!bottomRightGradientColor.isEmpty()) && (bottomRightGradientColor.indexOf("rgb") >= 0)) {
            hasGradientColors = true;
        }

        // Button background priority is gradient, then the action button color, then the plain
        // button color; if none is valid, the buttons keep their layout backgrounds. Only the
        // check-in and yes buttons are styled, and the no button is never changed.
        if (hasGradientColors) {
            int startColor = AppManager.getInstance().getColorWithRGB(topLeftGradientColor);
            int endColor = AppManager.getInstance().getColorWithRGB(bottomRightGradientColor);
            int[] colorsArray = { startColor, endColor };
            // The gradient runs top to bottom, starting with the top-left style color and ending
            // with the bottom-right one.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorsArray);
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);

            checkInButton.setBackground(gradientDrawable);
            yesButton.setBackground(gradientDrawable);
        } else if ((!carWashMembershipActionButtonColorString.isEmpty()) && (carWashMembershipActionButtonColorString.indexOf("rgb") >= 0)) {
            int buttonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColorString);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(buttonColor);
            checkInButton.setBackground(drawable);
            yesButton.setBackground(drawable);
        } else if ((!carWashMembershipButtonColorString.isEmpty()) && (carWashMembershipButtonColorString.indexOf("rgb") >= 0)) {
            int buttonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColorString);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(buttonColor);
            checkInButton.setBackground(drawable);
            yesButton.setBackground(drawable);
        }
    }

    @SuppressLint("MissingPermission")
    private void requestCurrentLocation() {
        Log.i("INFO", "Request Current Location...");

        // Starts as true because before Android M the permission is granted at install time, so
        // only M and later need the runtime check.
        boolean accessFineLocationPermissionGranted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION);
            if (result != PackageManager.PERMISSION_GRANTED) {
                accessFineLocationPermissionGranted = false;
            }
        }

        boolean servicesAvailable = isLocationServicesAvailable();
        boolean highAccuracyModeEnabled = isHighAccuracyLocationModeEnabled();

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + accessFineLocationPermissionGranted + "], Location Services Available [" + servicesAvailable + "], High Accuracy Location Mode Enabled [" + highAccuracyModeEnabled + "]");

        if (accessFineLocationPermissionGranted) {
            if (servicesAvailable) {

                if (!highAccuracyModeEnabled) {
                    // The high-accuracy alert only sends the user to settings; the user must press
                    // check in again afterwards.
                    displayLocationModeHighAccuracyAlert();
                } else {
                    // Both providers are registered with zero minimum time and distance, so
                    // whichever delivers a fix first triggers onLocationChanged, which then
                    // unregisters the listener from both.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                    infoMessageText.setText("Requesting Location...");
                    // Disabled so repeated presses cannot register the listener again while a fix
                    // is pending; refreshView re-enables it.
                    checkInButton.setEnabled(false);
                }

            } else {
                displayLocationServicesAvailableAlert();
            }

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permissionArray = { Manifest.permission.ACCESS_FINE_LOCATION };
                // Request code 10000 is matched in onRequestPermissionsResult, which retries this
                // method if permission is granted.
                requestPermissions(permissionArray, 10000);
            }
        }
    }

    /**
     * From KitKat on, any LOCATION_MODE other than off counts as available, and an unreadable
     * setting counts as off. On older versions, a non-empty allowed-providers list counts as
     * available.
     */
    private boolean isLocationServicesAvailable() {
        boolean locationProviderAvailable = false;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // If LOCATION_MODE cannot be read, the mode stays LOCATION_MODE_OFF,
            // so services are reported unavailable.
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }
            if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                locationProviderAvailable = true;
            }
        } else {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
            locationProviderAvailable = !TextUtils.isEmpty(locationProviders);
        }

        Log.i("INFO", "Location Services Available [" + locationProviderAvailable + "]");
        return locationProviderAvailable;
    }

    /**
     * From KitKat on, only LOCATION_MODE_HIGH_ACCURACY passes, so battery-saving or sensors-only
     * modes trigger the high-accuracy alert. Before KitKat this gives the same result as the
     * availability check.
     */
    private boolean isHighAccuracyLocationModeEnabled() {
        boolean highAccuracyLocationModeEnabled = false;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }
            if ((locationMode != Settings.Secure.LOCATION_MODE_OFF) && (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)) {
                highAccuracyLocationModeEnabled = true;
            }
        } else {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
            highAccuracyLocationModeEnabled = !TextUtils.isEmpty(locationProviders);
        }

        Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");
        return highAccuracyLocationModeEnabled;
    }

    /**
     * Shown when location services are off; OK opens the system location-source settings screen.
     */
    private void displayLocationServicesAvailableAlert() {
        Log.i("INFO", "Display Location Services Available Alert...");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                startActivity(myIntent);
            }
        });
        alertDialog.show();
    }

    /**
     * Shown when location is on but not in high-accuracy mode; OK also opens the location-source
     * settings screen.
     */
    private void displayLocationModeHighAccuracyAlert() {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                startActivity(myIntent);
            }
        });
        alertDialog.show();
    }

    /**
     * Adds the chosen location's name and image URL to the parameter map taken from this
     * fragment's arguments and passes that map to the service-selection screen.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View...");

        // Requires the arguments bundle to hold a HashMap under "BUNDLE_PARAMETERS_MAP"; the
        // entries put below are added to the map retrieved from it.
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        parametersMap.put("com.brarotra.BraroTraCarWash.KEY_LOCATION_NAME", locationName);
        parametersMap.put("com.brarotra.BraroTraCarWash.KEY_LOCATION_IMAGE_URL", locationImageUrl);

        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectService", "", false, parametersMap);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        if (requestCode == 10000) {
            // An empty results array, which can happen when the request is interrupted, is treated
            // the same as a denial.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");
                requestCurrentLocation();
            } else {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");

                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Cannot Access Your Location");
                alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                        startActivity(myIntent);
                    }
                });
                alertDialog.show();
            }
        }
    }
}
