/*
 * Runs the screen where a member cancels a car-wash plan for one vehicle, with the vehicle and
 * plan details taken from the fragment's argument map. The cancel button stays disabled until
 * verifiedAccountEmail is set, which happens only after the typed email matches the stored user
 * email and the user confirms it in a second dialog. refreshView maps that field onto the email
 * label and the button's state and background. A press then disables the button and posts the plan
 * and vehicle ids to a web service. A success reply shows a completion alert that leads to the
 * summary screen; any failure restores the button through refreshView so the user can press again.
 */
package com.brarotra.BraroTraCarWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.onesignal.OneSignal;
import com.brarotra.BraroTraCarWash.R;
import com.brarotra.BraroTraCarWash.activities.BaseActivity;
import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.brarotra.BraroTraCarWash.utilities.Constants;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMemberClubCancelPlanFragment extends Fragment {

    /**
     * Host context, set by either attach overload and cleared in onDetach; every dialog and
     * animation here is built from it, so they need the fragment to be attached.
     */
    Context context;
    FrameLayout frameLayout;
    TextView accountEmail;
    ImageView accountEmailButton;
    Button cancelPlanButton;
    /**
     * Null until the user confirms a matching email in the dialog; refreshView reads it to pick
     * the label text, the label colour and whether the button is enabled.
     */
    String verifiedAccountEmail = null;

    /**
     * On newer platform levels the base onAttach(Context) may also call the Activity overload, so
     * both can run; each only stores the same host, so running twice is harmless.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_member_club_cancel_plan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onViewCreated...");

        // The arguments must hold a serializable HashMap under BUNDLE_PARAMETERS_MAP with the
        // vehicle and plan keys as strings; the same map is read again in
        // displayCancelPlanSuccessAlert and cancelVehiclePlan.
        Bundle bundle = this.getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        String vehicleMake = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_MAKE");
        String vehicleModel = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_MODEL");
        String vehicleColor = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_COLOR");
        String licensePlateNumber = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_LICENSE_PLATE_NUMBER");
        String selectedPlanName = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_NAME");

        String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");
        // Picasso fills this ImageView, which is never added to the layout; it only holds the
        // loaded drawable until the callback copies it onto the frame layout.
        final ImageView backgroundImage = new ImageView(view.getContext());

        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_member_club_cancel_plan_container);

        // The load is asynchronous, so the frame layout keeps its layout-defined background until
        // onSuccess; on error nothing changes beyond the log line.
        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new com.squareup.picasso.Callback() {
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

        String bodyTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("bodyTextColor");
        // Black is the fallback; only a non-empty style value containing "rgb" is handed to
        // getColorWithRGB, and the result is applied to the overview text alone.
        int textColor = Constants.COLOR_BLACK;

        if (!bodyTextColor.isEmpty() && (bodyTextColor.indexOf("rgb") >= 0)) {
            textColor = AppManager.getInstance().getColorWithRGB(bodyTextColor);
        }

        ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_member_club_cancel_plan_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed BACK");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                TabsActivity tabsActivity = (TabsActivity) getActivity();
                // The unchanged parameter map is passed back so the update-plan screen gets the
                // same vehicle and plan keys it passed forward.
                tabsActivity.displayFragment("CarWashMemberClubUpdatePlan", "", false, parametersMap);
            }
        });

        TextView vehicleDescriptionText = (TextView) view.findViewById(R.id.text_car_wash_membership_vehicle_description);
        // Example: make "Make", model "Model", colour "Red" and plate "" give "Make Model Red";
        // plate "ABC123" gives "Make Model Red (ABC123)". The plate value must not be null, since
        // isEmpty is called on it.
        vehicleDescriptionText.setText(licensePlateNumber.isEmpty() ? vehicleMake + " " + vehicleModel + " " + vehicleColor : vehicleMake + " " + vehicleModel + " " + vehicleColor + " (" + licensePlateNumber + ")");

        TextView planNameText = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_name);
        planNameText.setText(selectedPlanName);

        accountEmail = (TextView) view.findViewById(R.id.text_car_wash_membership_email);
        // The email label and its chevron both open the same email dialog, so the whole row acts
        // as one control.
        accountEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed ACCOUNT EMAIL");

                enterAccountEmailButtonPressed();
            }
        });

        accountEmailButton = (ImageView) view.findViewById(R.id.img_chevron_car_wash_membership_email);
        accountEmailButton.setColorFilter(Color.rgb(255, 255, 255));
        accountEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed ACCOUNT EMAIL");

                enterAccountEmailButtonPressed();
            }
        });

        cancelPlanButton = (Button) view.findViewById(R.id.button_car_wash_member_club_cancel_plan);
        cancelPlanButton.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCEL_PLAN"));
        cancelPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed CANCEL PLAN");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Disabling before the request blocks a second submission; the button comes back
                // only through refreshView on failure, while success leaves it disabled with new
                // text.
                cancelPlanButton.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_PROCESSING"));
                cancelPlanButton.setEnabled(false);

                cancelVehiclePlan();
            }
        });

        // Runs after accountEmail and cancelPlanButton are assigned, because refreshView writes to
        // both; it also replaces the button text set above with the STRING_..._BUTTON string.
        refreshView();

        Animation animationSlideInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation animationSlideInBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        RelativeLayout bottomContainer = (RelativeLayout) view.findViewById(R.id.car_wash_member_club_cancel_plan_bottom_container);
        TextView overviewText = (TextView) view.findViewById(R.id.text_car_wash_member_club_cancel_plan_overview);

        overviewText.startAnimation(animationSlideInLeft);
        bottomContainer.startAnimation(animationSlideInBottom);

        TextView titleText = (TextView) view.findViewById(R.id.top_toolbar_car_wash_member_club_cancel_plan_title);
        TextView emailTitleText = (TextView) view.findViewById(R.id.text_car_wash_membership_email_title);
        TextView vehicleTitleText = (TextView) view.findViewById(R.id.text_car_wash_membership_vehicle_title);
        TextView planTitleText = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_title);

        titleText.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCEL_PLAN"));
        overviewText.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCELLATION_OVERVIEW"));
        emailTitleText.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_EMAIL"));
        vehicleTitleText.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_VEHICLE"));
        planTitleText.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_PLAN"));

        overviewText.setTextColor(textColor);
    }

    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onDetach...");

        super.onDetach();

        // Cleared so the fragment holds no reference to the host; any dialog built after this
        // point would get a null context.
        context = null;
    }

    /**
     * Derives the email row and the cancel button from verifiedAccountEmail alone, so calling it
     * again after any change or failure puts the screen back into a consistent state.
     */
    private void refreshView() {

        Log.i("", "Refresh View...");

        // A yellow prompt asks the user to enter an email while none is confirmed; once one is
        // confirmed, the address itself is shown in white.
        String accountEmailText = (verifiedAccountEmail == null) ? AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_ENTER_ACCOUNT_EMAIL") : verifiedAccountEmail;
        int accountEmailColor = (verifiedAccountEmail != null) ? Color.rgb(255, 255, 255) : Color.rgb(255, 255, 0);

        accountEmail.setText(accountEmailText);
        accountEmail.setTextColor(accountEmailColor);

        boolean enableButton = (verifiedAccountEmail != null) ? true : false;
        Drawable buttonBackgroundDrawable = null;

        // The disabled drawable is loaded first and is replaced below only when the button is
        // enabled; the two-argument getDrawable exists only from Lollipop on, hence the version
        // split.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            buttonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            buttonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        if (enableButton) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                buttonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                buttonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }

            // Check to see if there are gradient colors set in the app content
            String gradientColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String gradientColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            boolean gradientColorTopLeftFound = false;
            boolean gradientColorBottomRightFound = false;

            // optString gives "" for a missing key and the string "null" for a JSON null, so both
            // are ruled out before the "rgb" test; a value such as "#0078FF" fails that test and
            // leaves the enabled drawable in place.
            if (gradientColorTopLeft != null && !"null".equals(gradientColorTopLeft) && !gradientColorTopLeft.isEmpty() &&
                    (gradientColorTopLeft.indexOf("rgb") >= 0)) {
                gradientColorTopLeftFound = true;
            }

            if (gradientColorBottomRight != null && !"null".equals(gradientColorBottomRight) && !gradientColorBottomRight.isEmpty() &&
                    (gradientColorBottomRight.indexOf("rgb") >= 0)) {
                gradientColorBottomRightFound = true;
            }

            // The gradient replaces the enabled drawable only when both corner colours pass; if
            // just one passes, the plain enabled drawable is used.
            if (gradientColorTopLeftFound && gradientColorBottomRightFound) {

                int[] backgroundGradient = new int[2];
                backgroundGradient[0] = AppManager.getInstance().getColorWithRGB(gradientColorTopLeft);
                backgroundGradient[1] = AppManager.getInstance().getColorWithRGB(gradientColorBottomRight);

                GradientDrawable backgroundGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, backgroundGradient);
                buttonBackgroundDrawable = backgroundGradientDrawable;

                // An 8 dp corner radius is converted to pixels so the gradient's rounded corners
                // keep the same physical size at any screen density.
                float cornerRadius = AppManager.getInstance().getPixelValueFromDpValue(8);
                backgroundGradientDrawable.setCornerRadius(cornerRadius);
                backgroundGradientDrawable.setShape(GradientDrawable.RECTANGLE);
            }
        }

        // This text overwrites "Processing" or a server failure state; the button is enabled only
        // when an email has been confirmed.
        cancelPlanButton.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_BUTTON"));
        cancelPlanButton.setEnabled(enableButton);
        cancelPlanButton.setBackground(buttonBackgroundDrawable);
    }

    /**
     * Shows a custom dialog to type the account email; Done checks the email, then asks for a
     * second confirmation, and only that confirmation sets verifiedAccountEmail and refreshes the
     * screen.
     */
    private void enterAccountEmailButtonPressed() {

        Log.i("INFO", "Enter Account Email Button Pressed");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // create() builds the dialog without showing it, so the custom view and the button
        // listeners are attached before show() at the end.
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View alertDialogView = layoutInflater.inflate(R.layout.dialog_cancel_plan_member_email, null);
        alertDialog.setView(alertDialogView);

        final EditText accountEmailInput = (EditText) alertDialogView.findViewById(R.id.input_cancel_plan_member_email);

        // Reopening the dialog after a confirmation pre-fills the confirmed address so the user
        // can edit it instead of retyping it.
        if (verifiedAccountEmail != null) {
            accountEmailInput.setText(verifiedAccountEmail);
        }

        Button cancelButton = (Button) alertDialogView.findViewById(R.id.button_cancel_plan_member_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed Cancel");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();
            }
        });

        Button doneButton = (Button) alertDialogView.findViewById(R.id.button_cancel_plan_member_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The input is trimmed, so surrounding spaces neither fail validation nor break
                // the comparison with the stored address.
                final String sAccountEmail = accountEmailInput.getText().toString().trim();

                Log.i("INFO", "Pressed Done... Account Email [" + sAccountEmail + "]");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                // The stored user email is the reference; if none is stored, the empty default can
                // match no non-empty valid input, so every attempt shows the invalid alert.
                SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                String userEmailAddress = preferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");

                // Empty or malformed input and a well-formed address that differs from the stored
                // one both show the same alert, so the user is not told which check failed.
                if (sAccountEmail.isEmpty() || !((BaseActivity) getActivity()).isValidEmail(sAccountEmail)) {

                    displayInvalidAccountEmailAlert();

                } else if (!sAccountEmail.toLowerCase().equals(userEmailAddress.toLowerCase())) {

                    displayInvalidAccountEmailAlert();

                } else {

                    // Only the language code "it" switches this message to Italian; any other
                    // code, including a missing one, keeps the English text.
                    String appLanguageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");
                    String message = "Please confirm that\n\n\"" + sAccountEmail
                            + "\"\n\nis the correct email address under which this membership account is registered.";

                    if (appLanguageCode.equals("it")) {
                        message = "Conferma che\n\n\"" + sAccountEmail
                                + "\"\n\nsia l'indirizzo email corretto con il quale e registrato questo account.";
                    }

                    final AlertDialog confirmDialog = new AlertDialog.Builder(context).create();
                    confirmDialog.setTitle(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_IS_THIS_EMAIL_CORRECT"));
                    confirmDialog.setMessage(message);
                    confirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_NO"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_YES"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Both the confirmation dialog and the entry dialog close, so after
                            // Yes the user returns directly to the refreshed screen.
                            dialog.dismiss();

                            alertDialog.dismiss();

                            // Setting the field before refreshView is what enables the cancel
                            // button; "No" only closes the confirmation and leaves the entry
                            // dialog open for editing.
                            verifiedAccountEmail = sAccountEmail;

                            refreshView();
                        }
                    });

                    confirmDialog.show();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Shared by both validation failures in the Done handler; it only informs the user and leaves
     * verifiedAccountEmail unchanged.
     */
    private void displayInvalidAccountEmailAlert() {

        Log.i("INFO", "Display Invalid Account Email Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please enter the email address under which your plan was purchased. We will validate this email prior to cancelling your membership.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Called only when the service reply has error set to false; it marks the subscription
     * inactive on this device and then shows the completion message.
     */
    private void displayCancelPlanSuccessAlert() {

        Log.i("INFO", "Display Cancel Plan Success Alert");

        // refreshView is not called on this path, so the button stays disabled and shows this text
        // until the screen is left.
        cancelPlanButton.setText("Cancellation Successful");

        try {
            JSONObject tags = new JSONObject();
            tags.put("activeSubscription", "N");

            // The push-service tag activeSubscription is set to "N"; a JSONException from building
            // the tags is only logged, and the local preference below is still written.
            OneSignal.sendTags(tags);

        } catch (JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("com.brarotra.BraroTraCarWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "N");
        // commit writes synchronously, so the stored "N" is in place before the alert appears and
        // before the next screen can read it.
        editor.commit();

        // The vehicle description is rebuilt from the arguments with the same rule as in
        // onViewCreated, so the alert names the same vehicle as the screen.
        Bundle bundle = this.getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        String vehicleMake = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_MAKE");
        String vehicleModel = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_MODEL");
        String vehicleColor = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_COLOR");
        String licensePlateNumber = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_LICENSE_PLATE_NUMBER");

        String vehicleDescription = (licensePlateNumber.isEmpty()) ? vehicleMake + " " + vehicleModel + " " + vehicleColor : vehicleMake + " " + vehicleModel + " " + vehicleColor + " (" + licensePlateNumber + ")";
        String selectedPlanName = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_NAME");

        String appLanguageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");
        String message = "Your " + selectedPlanName + " plan for your " + vehicleDescription + " is now cancelled and billing has stopped.";

        if (appLanguageCode.equals("it")) {

            message = "Il piano " + selectedPlanName + " per la tua " + vehicleDescription + " e ora cancellato e la fatturazione e terminata.";
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // The message is localised as above, while the title comes from the localised string table
        // with "!" appended.
        alertDialog.setTitle(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CANCELLATION_COMPLETE") + "!");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Navigation happens only when the user taps OK, so the success message stays on
                // screen until it is acknowledged.
                displayNextView();
            }
        });
        alertDialog.show();
    }

    /**
     * Shows the given message in a dialog with a single OK button; callers call refreshView
     * separately to restore the cancel button.
     */
    private void displayErrorAlert(String errorMessage) {

        Log.i("INFO", "Display Error Alert... Message [" + errorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    public void displayNextView() {

        Log.i("INFO", "Display Next View...");

        TabsActivity tabsActivity = (TabsActivity) getActivity();
        // The summary screen gets null parameters, since it does not depend on the cancelled
        // plan's argument map.
        tabsActivity.displayFragment("CarWashMemberClubSummary", "", false, null);
    }

    /**
     * Builds the cancellation request from the stored email and the plan and vehicle ids, then
     * queues it; the reply comes back asynchronously on the two listeners below.
     */
    private void cancelVehiclePlan() {

        Log.i("INFO", "Cancel Vehicle Plan");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The stored email is sent rather than the typed one; the dialog has already checked that
        // both match apart from case.
        String email = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");

        Map<String, String> postParametersMap = new HashMap<String, String>();

        Bundle bundle = this.getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        // All three ids come from the argument map as strings; a missing key puts a null value
        // into the post body.
        String planId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID");
        String vehicleId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID");
        String vehiclePlanId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_PLAN_ID");

        postParametersMap.put("appid", AppManager.getInstance().getAppId());
        postParametersMap.put("email", email);
        postParametersMap.put("planid", planId);
        postParametersMap.put("vehicleid", vehicleId);
        postParametersMap.put("vehicleplanid", vehiclePlanId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Cancel Vehicle Plan) = [" + response.toString() + "]");

                try {
                    // The service reply must carry a boolean "error"; true also needs
                    // "errorMessage". Missing fields throw JSONException and lead to the generic
                    // alert below.
                    boolean error = response.getBoolean("error");
                    if (error) {

                        String errorMessage = response.getString("errorMessage");
                        displayErrorAlert(errorMessage);
                        refreshView();

                    } else {

                        displayCancelPlanSuccessAlert();
                    }

                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Cancel Vehicle Plan)... Message [" + e.getMessage() + "]");

                    displayErrorAlert("An unexpected error occurred when processing your request. Please contact us at support@vendor.example to resolve this issue.");
                    refreshView();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Cancel Vehicle Plan)... Error Message [" + error.getMessage() + "]");

                // Re-enable the cancel button so the user can try again
                refreshView();
            }
        };

        String url = "https://www.vendor.example/ws/mobile/cancelvehicleplan.php";

        // Volley sends this constructor as a POST when the JSON body is non-null, with the post
        // map serialized as the body.
        JsonObjectRequest httpRequest = new JsonObjectRequest(url, new JSONObject(postParametersMap), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Every call carries the app's access token in this header; getHeaders is asked
                // for it when the request is sent, not when it is built.
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Caching is off so a repeated cancellation always reaches the server rather than being
        // answered from a stored reply.
        httpRequest.setShouldCache(false);

        int maxTimeOut = 0;
        int maxRetry = -1;
        float backoffMultiplier = 1f;
        // Volley's DefaultRetryPolicy takes these as the initial timeout in milliseconds, the
        // retry count and the backoff multiplier.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(maxTimeOut, maxRetry, backoffMultiplier);
        httpRequest.setRetryPolicy(retryPolicy);

        // The request runs on the shared queue; this method returns at once, and the button stays
        // disabled until a listener runs.
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParametersMap.toString() + "]");
    }
}
