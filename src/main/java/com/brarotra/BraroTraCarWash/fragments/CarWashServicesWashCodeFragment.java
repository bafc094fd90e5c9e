/*
 * Shows a purchased wash code, with an optional barcode image, and lets the customer confirm when
 * they are done. onViewCreated starts from built-in defaults and then the fragment's argument map.
 * A wash code saved in shared preferences overrides both. Only when no code was saved does it ask
 * the web service for a new one, by order reference or, for a pre-authorized charge, by
 * transaction ID. Each successful response sets the fields, calls refreshView and saves the code,
 * so coming back to this screen restores it without a new request. Confirming Finished clears the
 * saved values and returns to the main services fragment.
 */
package com.brarotra.BraroTraCarWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brarotra.BraroTraCarWash.R;
import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.brarotra.BraroTraCarWash.utilities.CarWashExtraItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String, list and timestamp fields hold the state that refreshView draws. onViewCreated,
 * restoring from preferences and the network callbacks all write these fields first and then call
 * refreshView to show them.
 */
public class CarWashServicesWashCodeFragment extends Fragment {

    /**
     * Set in onAttachToContext and cleared in onDetach. Picasso loads and most dialogs are built
     * with it, so they need the fragment to be attached.
     */
    Context context;

    /**
     * The defaults are assigned in onViewCreated, not here, so the fields stay null until that
     * method runs. sWashCode starts as "....." and is shown until a real code arrives.
     * sBarcodeType defaults to "code39" and sBarcodePercentWidth to "0.9", which refreshView
     * parses as a double.
     */
    String sWashCode, sCarWashServiceId, sCarWashProgramId, sCarWashProgramName, sBarcodeValue, sPosType, sBarcodeType, sFreeVacuumCode, sBarcodePercentWidth;
    /**
     * Starts as an empty list rather than null, so refreshView can call isEmpty on it before any
     * extras are deserialized.
     */
    ArrayList<CarWashExtraItem> selectedCarWashExtras = new ArrayList<CarWashExtraItem>();
    /**
     * Creation time of the shown code in epoch milliseconds. 0 means no code has been received
     * yet, and refreshView then hides the timestamp label and skips the age check.
     */
    long washCodeTimestampUTC;

    TextView washCodeValue;
    TextView freeVacuumCodeValue;
    TextView washCodeTimestamp;
    TextView programName;
    TextView thankYou;
    Button finishedButton;
    ImageView barcodeImageViewTopScreen;

    /**
     * Non-null only while status polling is active. setupStatusCheckTimer creates it and
     * stopStatusCheckTimer cancels it and sets it back to null.
     */
    Timer timer;
    /**
     * The window brightness captured in onStart, so that onStop can put it back after the barcode
     * override.
     */
    float currentScreenBrightness;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_services_wash_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onViewCreated...");

        // Expects the fragment to have been created with arguments. The map itself may be absent,
        // which is why later reads check it for null.
        final HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");
        final ImageView appLogo = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);

        Picasso.with(context).load(carWashLogoImageUrl).into(appLogo);

        barcodeImageViewTopScreen = (ImageView) view.findViewById(R.id.img_car_wash_services_barcode_top_screen);
        String displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // The barcode view is shown only when the style flag is exactly "Y". Any other value,
        // including an empty one, sets it to GONE, although a later POS-type branch can force it
        // visible.
        int barcodeTopScreenVisibility = (!displayBarcode.isEmpty() && displayBarcode.equals("Y")) ? View.VISIBLE : View.GONE;
        barcodeImageViewTopScreen.setVisibility(barcodeTopScreenVisibility);

        washCodeValue = (TextView) view.findViewById(R.id.text_car_wash_services_wash_code);
        // Placeholder shown by the first refreshView until a real code comes back from the service
        // or is restored from preferences.
        sWashCode = ".....";
        sFreeVacuumCode = "";
        sBarcodeValue = "";
        washCodeTimestampUTC = 0;
        sPosType = "";
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";
        String sOrderReferenceId = "";
        String sTransactionId = "";

        if (parametersMap != null) {
            sCarWashServiceId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_SERVICE_ID");
            sCarWashProgramId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID");
            sCarWashProgramName = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME");
            sOrderReferenceId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_ORDER_REFERENCE_ID");
            sTransactionId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_TRANSACTION_ID");
            // A missing POS type, barcode type or percent width falls back to the same defaults
            // set above, so the argument map never turns these fields into null.
            sPosType = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_POS_TYPE") == null ? "" : parametersMap.get("com.brarotra.BraroTraCarWash.KEY_POS_TYPE");
            sBarcodeType = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_BARCODE_TYPE") == null ? "code39" : parametersMap.get("com.brarotra.BraroTraCarWash.KEY_BARCODE_TYPE");
            sBarcodePercentWidth = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_BARCODE_PERCENT_WIDTH") == null ? "0.9" : parametersMap.get("com.brarotra.BraroTraCarWash.KEY_BARCODE_PERCENT_WIDTH");
            String serializedCarWashExtras = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_EXTRAS");

            // The extras arrive as one serialized string. Without that key the empty list from the
            // field initializer stays in place.
            if (serializedCarWashExtras != null) {
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(serializedCarWashExtras);
            }
        }

        // Check if a wash code was saved in shared preferences that we should use.
        final SharedPreferences mSharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Each read supplies a default. The barcode type and width defaults match the built-in
        // ones, so a partly written preference set still gives usable values.
        String savedWashCode = mSharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_PURCHASE", "");
        String savedFreeVacuumCode = mSharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", "");
        String savedBarcodeValue = mSharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_WASH_BARCODE_PURCHASE", "");
        long savedWashCodeTimestamp = mSharedPreferences.getLong("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_PURCHASE_TIMESTAMP", 0);
        String savedProgramId = mSharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID", "");
        String savedServiceId = mSharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_SELECTED_SERVICE_ID", "");
        String savedProgramName = mSharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME", "");
        String savedPosType = mSharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_PURCHASE_POS_TYPE", "");
        String savedBarcodeType = mSharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", "code39");
        String savedBarcodePercentWidth = mSharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", "0.9");
        String savedProgramExtras = mSharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_EXTRAS", "");

        // A non-empty saved wash code means an earlier code was never finished. All display fields
        // then come from preferences and replace the argument values, which keeps the screen the
        // same as when the code was first issued.
        if (!savedWashCode.isEmpty()) {
            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + savedWashCode + "], Barcode Value [" + savedBarcodeValue + "], Program ID [" + savedProgramId + "], Program Name [" + savedProgramName + "]");
            sWashCode = savedWashCode;
            sFreeVacuumCode = savedFreeVacuumCode;
            sBarcodeValue = savedBarcodeValue;
            washCodeTimestampUTC = savedWashCodeTimestamp;
            sCarWashServiceId = savedServiceId;
            sCarWashProgramId = savedProgramId;
            sCarWashProgramName = savedProgramName;
            sPosType = savedPosType;
            sBarcodeType = savedBarcodeType;
            sBarcodePercentWidth = savedBarcodePercentWidth;

            // Extras are replaced only when a serialized string was saved. Otherwise any extras
            // taken from the arguments stay.
            if (!savedProgramExtras.isEmpty()) {
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(savedProgramExtras);
            }
        }

        final TextView instructions = (TextView) view.findViewById(R.id.text_car_wash_services_instructions);

        // Time-charge purchases get cashier wording first. The POS-type branches below run
        // afterwards and overwrite it. For example, a time charge "Y" with POS type "drb" ends
        // with the text "Scan or enter this wash code".
        if (parametersMap != null && parametersMap.get("com.brarotra.BraroTraCarWash.KEY_TIME_CHARGE").equals("Y")) {
            instructions.setText("Please have the cashier scan this code");
        }

        // At most one branch matches, chosen by an exact POS-type value. An unknown or empty type
        // keeps the layout's default instructions and text size.
        if (!sPosType.isEmpty() && "drb".equals(sPosType)) {
            instructions.setText("Scan or enter this wash code");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if (!sPosType.isEmpty() && "ics".equals(sPosType)) {
            // The ICS wording can come from app content. The hard-coded sentence is used only when
            // that style string is empty.
            String instructionText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
            if (instructionText.isEmpty()) instructionText = "Scan barcode at top of screen or select enter wash code button to manually enter this code";
            instructions.setText(instructionText);
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if (!sPosType.isEmpty() && "sonnys".equals(sPosType)) {
            instructions.setText("Scan barcode at top of screen or enter this wash code");
            // This branch makes the barcode view visible even when displayWashBarcode is not "Y".
            // refreshView still loads an image only when that flag is "Y".
            barcodeImageViewTopScreen.setVisibility(View.VISIBLE);
        }
        else if (!sPosType.isEmpty() && "washify".equals(sPosType)) {
            instructions.setText("Scan barcode at top of screen or enter this wash code");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if (!sPosType.isEmpty() && "unitec".equals(sPosType)) {
            instructions.setText("Scan barcode at top of screen");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if (!sPosType.isEmpty() && "hamilton".equals(sPosType)) {
            instructions.setText("Please scan or enter code at kiosk");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppManager.getInstance().getPixelValueFromDpValue(30));
        }

        thankYou = (TextView) view.findViewById(R.id.text_car_wash_services_thank_you);
        programName = (TextView) view.findViewById(R.id.text_car_wash_services_program_name);
        freeVacuumCodeValue = (TextView) view.findViewById(R.id.text_car_wash_services_free_vacuum_code);
        washCodeTimestamp = (TextView) view.findViewById(R.id.text_car_wash_services_wash_code_timestamp);
        // Empty when there are no arguments or no light-show key. A non-empty ID changes the
        // dialog wording and button label and, on confirmation, triggers activateLightShow.
        final String sLightShowId = (parametersMap != null && parametersMap.get("com.brarotra.BraroTraCarWash.KEY_LIGHT_SHOW_ID") != null) ? parametersMap.get("com.brarotra.BraroTraCarWash.KEY_LIGHT_SHOW_ID") : "";

        finishedButton = (Button) view.findViewById(R.id.button_car_wash_services_finished);
        final String sTransactionIdValue = sTransactionId;
        finishedButton.setOnClickListener(new View.OnClickListener() {
            // The dialog text is chosen when the button is tapped, not when it is created, so it
            // reflects sCarWashProgramId as restored or loaded at that moment.
            public void onClick(final View v) {
                Log.i("INFO", "Pressed FINISHED...");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                final AlertDialog wash_code_dialog;
                wash_code_dialog = new AlertDialog.Builder(context).create();

                // Precedence is time charge, then a program ID equal to "vacuum", then a light
                // show, then the default wording. A non-empty custom style title replaces
                // whichever one was chosen.
                String alertTitle = (parametersMap != null && parametersMap.get("com.brarotra.BraroTraCarWash.KEY_TIME_CHARGE").equals("Y")) ? "Cashier Finished?" : (sCarWashProgramId.equals("vacuum") ? "Finished Your Vacuum?" : (!sLightShowId.isEmpty() ? "Start Your Light Show?" : "Finished Your Wash?"));
                String customDialogTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
                if (!customDialogTitle.isEmpty()) {
                    alertTitle = customDialogTitle;
                }

                // The message uses the same precedence as the title, and a custom style message
                // likewise overrides it.
                String alertMessage = (parametersMap != null && parametersMap.get("com.brarotra.BraroTraCarWash.KEY_TIME_CHARGE").equals("Y")) ? "Has the cashier already scanned your app to finalize the payment? Tap \"Yes\" if the cashier already scanned or entered the code on this screen." : (sCarWashProgramId.equals("vacuum") ? "Have you already entered your vacuum code into the kiosk? Tap \"Yes\" if your vacuum is complete and you have used your code." : (!sLightShowId.isEmpty() ? "Have you already entered or scanned your wash code? Tap \"Yes\" if your wash is queued and you are now ready to start your light show inside the car wash." : "Have you already entered or scanned your wash code? Tap \"Yes\" if your wash is complete and you have used your code."));
                String customDialogMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");
                if (!customDialogMessage.isEmpty()) {
                    alertMessage = customDialogMessage;
                }

                wash_code_dialog.setTitle(alertTitle);
                wash_code_dialog.setMessage(alertMessage);
                wash_code_dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Only "Yes" moves on. displayNextView clears the saved code and leaves the
                // screen, while "No" just closes the dialog and the code stays.
                wash_code_dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        displayNextView();
                    }
                });
                wash_code_dialog.show();
            }
        });

        // A non-empty transaction ID marks a pre-authorized charge. That choice decides the button
        // text, whether the button starts disabled, and which service call supplies the code.
        boolean isPreAuthorizedWashCode = false;
        if (sTransactionIdValue != null && !sTransactionIdValue.isEmpty()) {
            isPreAuthorizedWashCode = true;
        }

        // The pre-authorized label takes priority over the light-show label. With neither, the
        // layout's own button text is kept.
        if (isPreAuthorizedWashCode) {
            if (parametersMap != null && parametersMap.get("com.brarotra.BraroTraCarWash.KEY_TIME_CHARGE").equals("Y")) {
                finishedButton.setText("Show Phone to Cashier");
            }
            else {
                finishedButton.setText("Start Cleaning");
            }
        }
        else if (!sLightShowId.isEmpty()) {
            finishedButton.setText("Start Light Show");
        }

        finishedButton.setEnabled(!isPreAuthorizedWashCode); // Pre-authorized codes need to wait until the transaction status reports completion.

        // Draws the initial or restored state before any request goes out, so the placeholder or
        // the saved code is visible at once.
        refreshView();

        // Request a car wash code and barcode value based on order reference ID or pre-authorized transaction ID when none was saved.
        if (savedWashCode.isEmpty()) {
            // A restored code skips the network entirely. Otherwise the transaction ID decides the
            // endpoint, and the plain request uses the order reference ID.
            if (sTransactionIdValue != null && !sTransactionIdValue.isEmpty()) {
                getCarWashCodePreAuthorization(sCarWashProgramId, sCarWashServiceId, sTransactionIdValue);
            }
            else {
                getCarWashCode(sCarWashProgramId, sCarWashServiceId, sOrderReferenceId);
            }
        }

        // Button styling has three levels: a two-colour gradient when both gradient colours are
        // valid, else a solid rounded fill from the membership colour, else the layout's default
        // background.
        String gradientColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String gradientColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        // A colour counts as valid only if it is non-null, not the literal text "null", non-empty,
        // and contains "rgb". Each string is then turned into a colour int by getColorWithRGB.
        boolean validStartColor = (gradientColorTopLeft != null && !"null".equals(gradientColorTopLeft) && !gradientColorTopLeft.isEmpty() && gradientColorTopLeft.indexOf("rgb") >= 0) ? true : false;
        boolean validEndColor = (gradientColorBottomRight != null && !"null".equals(gradientColorBottomRight) && !gradientColorBottomRight.isEmpty() && gradientColorBottomRight.indexOf("rgb") >= 0) ? true : false;

        if (validStartColor && validEndColor) {
            int startColor = AppManager.getInstance().getColorWithRGB(gradientColorTopLeft);
            int endColor = AppManager.getInstance().getColorWithRGB(gradientColorBottomRight);
            int[] colors = {startColor, endColor};
            // TOP_BOTTOM runs from the first colour at the top to the second at the bottom, with
            // 8dp corners converted to pixels.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            finishedButton.setBackground(gradientDrawable);
        }
        else if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
            int color = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(color);
            finishedButton.setBackground(gradientDrawable);
        }

        // Configure custom font for button.
        AppManager.getInstance().configureActionButtonFont(context, finishedButton);

        // Set up animations.
        Animation slideInDown = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInFromBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
        appLogo.startAnimation(slideInDown);
        thankYou.startAnimation(slideInLeft);
        programName.startAnimation(slideInLeft);
        instructions.startAnimation(slideInLeft);
        finishedButton.startAnimation(slideInFromBottom);

        final RelativeLayout container = (RelativeLayout) view.findViewById(R.id.container_car_wash_services_wash_code);
        // Views report their positions only after layout. This listener waits for the first layout
        // pass, checks for overlap once, and then removes itself so later layout passes do not
        // repeat the check.
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkSmallScreenLayout();

                container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onStart() {
        // Runs each time the fragment becomes visible. refreshView therefore also re-runs the age
        // check on an old code.
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onStart...");
        super.onStart();
        refreshView();

        // Temporarily set screen brightness to 100% if viewing barcode.
        WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
        // The current brightness must be saved before the override below. Saving it afterwards
        // would make onStop restore full brightness.
        currentScreenBrightness = layout.screenBrightness;
        String displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if (!displayBarcode.isEmpty() && displayBarcode.equals("Y")) {
            // BRIGHTNESS_OVERRIDE_FULL forces full brightness for this window only, while the
            // barcode is on screen.
            layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            getActivity().getWindow().setAttributes(layout);
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onStop...");
        super.onStop();

        // Revert screen brightness back to the value saved in onStart.
        WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
        // Restores the value saved in onStart whether or not the override was applied, which is
        // harmless because the value is unchanged when it was not.
        layout.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(layout);
    }

    @Override
    public void onDetach() {
        // Clearing context here means network callbacks that arrive afterwards fall back to
        // getActivity in displayWashCodeErrorAlert. Stopping the timer ends the polling.
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onDetach...");
        super.onDetach();
        context = null;

        // Stop the timer that is polling for an update on the transaction status of a pre-authorized charge.
        stopStatusCheckTimer();
    }

    /**
     * Rebuilds every view from the fields: the program name with its extras, the code, the free
     * vacuum code, the barcode image and the timestamp. It is safe to call repeatedly, but each
     * call with an old timestamp shows the age alert again.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        String carWashExtrasNames = "";

        if (!selectedCarWashExtras.isEmpty()) {
            ArrayList<String> extraNames = new ArrayList<String>();
            for (CarWashExtraItem extra : selectedCarWashExtras) {
                extraNames.add(extra.getExtraName());
            }
            // Joins the extra names with commas. For example, program "Deluxe" with extras "Wax"
            // and "Tire Shine" is shown as "Deluxe (+ Wax, Tire Shine)".
            carWashExtrasNames = TextUtils.join(", ", extraNames);
        }

        String programNameText = carWashExtrasNames.isEmpty() ? sCarWashProgramName : sCarWashProgramName + " (+ " + carWashExtrasNames + ")";
        programName.setText(programNameText);

        washCodeValue.setText(sWashCode);

        // An empty free vacuum code hides its label. Pre-authorized codes never set one, so the
        // label stays hidden for them unless a value was restored.
        if (sFreeVacuumCode.isEmpty()) {
            freeVacuumCodeValue.setVisibility(View.GONE);
        }
        else {
            freeVacuumCodeValue.setText("Free Vacuum " + sFreeVacuumCode);
            freeVacuumCodeValue.setVisibility(View.VISIBLE);
        }

        String displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // The image is requested only when the style flag is "Y" and a barcode value exists. The
        // placeholder code "....." never reaches this point because its barcode value is empty.
        if (!displayBarcode.isEmpty() && displayBarcode.equals("Y") && !sBarcodeValue.isEmpty()) {

            try {
                // For linear barcodes the value is URL-encoded and the type is passed as the code
                // type. The encoding can throw, which is why this is inside the try block.
                String barcodeImageURL = "https://www.washservices.example/lib/barcode/barcode.php?text=" + URLEncoder.encode(sBarcodeValue, "UTF-8") + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";

                // QR codes use a separate image service keyed by the app ID, and the value is sent
                // there without encoding.
                if (sBarcodeType.equals("qrcode")) {
                    barcodeImageURL = "https://www.washservices.example/lib/qrcode/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&code=" + sBarcodeValue;
                }
                Log.i("INFO", "Barcode Image URL [" + barcodeImageURL + "]");

                // The loading drawable is shown until the image arrives. The callback resizes the
                // view only after a successful load.
                Picasso.with(context).load(barcodeImageURL).placeholder(R.drawable.barcode_image_loading).into(barcodeImageViewTopScreen, new Callback() {

                    @Override
                    public void onSuccess() {
                        Log.i("INFO", "Barcode Image Load Callback Success");

                        // Widths of 0.9 or more keep the layout's own width. Only smaller
                        // fractions resize the view to that share of the screen width.
                        if (Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9")) {
                            DisplayMetrics metrics = new DisplayMetrics();
                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            int windowWidth = metrics.widthPixels;

                            // For example, a 1080 px wide screen with width "0.5" gives (int)(1080
                            // × 0.5) = 540 px.
                            int updatedWidth = (int) (windowWidth * Double.valueOf(sBarcodePercentWidth));
                            Log.i("INFO", "Barcode Image... Window Width [" + windowWidth + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + updatedWidth + "]");
                            barcodeImageViewTopScreen.getLayoutParams().width = updatedWidth;

                            // If the barcode is a QR Code, also adjust the height to maintain the dimensions of a square image.
                            if (sBarcodeType.equals("qrcode")) {
                                // QR images get the same height as their width so they stay
                                // square, for example 540 × 540. Linear barcodes keep their layout
                                // height.
                                barcodeImageViewTopScreen.getLayoutParams().height = updatedWidth;
                            }

                            // Changing the layout params alone does not resize the view until a
                            // new layout pass, which requestLayout asks for.
                            barcodeImageViewTopScreen.requestLayout();
                        }
                    }

                    @Override
                    public void onError() {
                        Log.i("INFO", "Barcode Image Load Callback Error");
                    }

                });
            }
            catch (Exception e) {
                Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
            }
        }
        Log.i("INFO", "Display Barcode [" + displayBarcode + "], Barcode Value [" + sBarcodeValue + "]");

        if (washCodeTimestampUTC > 0) {
            washCodeTimestamp.setVisibility(View.VISIBLE);
            // The pattern gives the day, short month, year, "at", then the 12-hour time with
            // AM/PM, in the device's default time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");
            Date date = new Date(washCodeTimestampUTC);
            String dateString = formatter.format(date);
            washCodeTimestamp.setText("Created on " + dateString);

            // Check if this is an old wash code, over 6 hours from current time.
            double currentTimestampUTC = System.currentTimeMillis();
            // 21,600,000 ms is 6 × 60 × 60 × 1000, that is six hours. A code older than that gets
            // a warning dialog that asks the user to finish it and get a new one.
            if (currentTimestampUTC > (washCodeTimestampUTC + 21600000)) {
                final AlertDialog wash_timestamp_dialog;
                wash_timestamp_dialog = new AlertDialog.Builder(context).create();
                wash_timestamp_dialog.setTitle("Old Wash Code Alert");
                wash_timestamp_dialog.setMessage("The wash code displayed on this screen was generated on " + dateString + ".\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen and generate a new code.");
                wash_timestamp_dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                wash_timestamp_dialog.show();
            }

            Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + currentTimestampUTC + "]");
        }
        else {
            washCodeTimestamp.setVisibility(View.GONE);
        }
    }

    private void checkSmallScreenLayout() {
        // Used once after the first layout, from the global layout listener in onViewCreated.
        Log.i("INFO", "Check Small Screen Layout...");

        int timestampLabelTopY = washCodeTimestamp.getTop();
        int washCodeBottomY = washCodeValue.getBottom();
        Log.i("INFO", "Global Layout Complete... Wash Code Timestamp Label Top Y [" + timestampLabelTopY + "], Wash Code Bottom Y [" + washCodeBottomY + "]");

        // The views overlap when the code's bottom edge lies below the timestamp's top edge, for
        // example 620 against 600. Hiding the thank-you label is the response, and only when the
        // timestamp is visible.
        if ((washCodeBottomY > timestampLabelTopY) && (washCodeTimestamp.getVisibility() == View.VISIBLE)) {
            thankYou.setVisibility(View.GONE);
        }
    }

    /**
     * Called after the user confirms Finished or accepts the completion dialog. It fires the
     * light-show request, clears the saved code and then leaves the screen.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View...");

        // The argument map is read again because onViewCreated kept it only as a local variable.
        final HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sLightShowId = (parametersMap != null && parametersMap.get("com.brarotra.BraroTraCarWash.KEY_LIGHT_SHOW_ID") != null) ? parametersMap.get("com.brarotra.BraroTraCarWash.KEY_LIGHT_SHOW_ID") : "";

        // activateLightShow is sent before the stored values are reset. Its response is only
        // logged, and it arrives after this fragment has already been replaced.
        if (!sLightShowId.isEmpty()) {
            activateLightShow();
        }

        // Clearing the stored values before navigating means the next time this screen opens, the
        // saved-code check finds an empty code and requests a new one.
        resetStoredParameters();

        // Navigate back to the primary Car Wash Services view.
        ((TabsActivity) getActivity()).displayFragment("CarWashServices", "", false, null);
    }

    /**
     * Overwrites every key that the two code requests write, including the extras written only by
     * getCarWashCode, with empty values, and writes 0 to the timestamp.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences sharedPref = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

        sharedPrefEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_PURCHASE", "");
        sharedPrefEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", "");
        sharedPrefEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_BARCODE_PURCHASE", "");
        sharedPrefEditor.putLong("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_PURCHASE_TIMESTAMP", 0);
        sharedPrefEditor.putString("com.brarotra.BraroTraCarWash.KEY_SELECTED_SERVICE_ID", "");
        sharedPrefEditor.putString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID", "");
        sharedPrefEditor.putString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME", "");
        sharedPrefEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_PURCHASE_POS_TYPE", "");
        // These two are stored as "" rather than their "code39" and "0.9" defaults. They are read
        // back only when a saved wash code is non-empty, and that code is cleared alongside them.
        sharedPrefEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", "");
        sharedPrefEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", "");
        sharedPrefEditor.putString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_EXTRAS", "");

        // commit writes to disk synchronously before navigation, so the next screen reads the
        // cleared values.
        sharedPrefEditor.commit();
    }

    /**
     * The context falls back from the attached context to the activity; with neither, no alert is
     * shown. Cancel returns to the main services screen, and getActivity must be a TabsActivity
     * when it is tapped.
     */
    private void displayWashCodeErrorAlert(String message) {
        Log.i("INFO", "Display Wash Code Error Alert [" + message + "]");

        // Fall back to the activity when the fragment's context has been cleared.
        Context curContext = (this.context != null) ? this.context : this.getActivity();
        if (curContext == null) {
            return;
        }

        final AlertDialog errorAlert;
        errorAlert = new AlertDialog.Builder(curContext).create();

        errorAlert.setTitle("Oops!");
        errorAlert.setMessage(message);
        // Cancel leaves the wash code screen for the main services screen but does not call
        // resetStoredParameters, so any saved code is still restored next time.
        errorAlert.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((TabsActivity) getActivity()).displayFragment("CarWashServices", "", false, null);
            }
        });
        // Contact Support only starts an email or dial intent. The wash code screen stays
        // underneath.
        errorAlert.setButton(AlertDialog.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                contactSupport();
            }
        });
        errorAlert.show();
    }

    /**
     * The contact method comes from the app content styles. Only the exact value "email" sends
     * email; every other value, including an empty one, opens the dialer.
     */
    private void contactSupport() {

        String contactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");
        Log.i("INFO", "Contact Support [" + contactUsMethod + "]");

        if (!contactUsMethod.isEmpty() && contactUsMethod.equals("email")) {
            String emailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/email");

            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});
            // The body starts with blank lines so the user types above a footer with the device
            // maker, model and OS release.
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.2");
            // The chooser lets the user pick the email app instead of the system picking one.
            startActivity(Intent.createChooser(emailIntent, "Send Email"));
        }
        else {
            String phoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(callIntent);
        }
    }

    /**
     * Started only from the pre-authorization response. The null check keeps a second call from
     * creating another timer with its own polling task.
     */
    private void setupStatusCheckTimer() {
        Log.i("INFO", "Setup Status Check Timer");

        if (timer == null) {

            timer = new Timer();

            // Timer tasks run on the timer's background thread, not the UI thread.
            // getTransactionStatus only queues a request, and processTransactionStatusUpdate moves
            // UI work back to the UI thread.
            TimerTask update = new TimerTask() {

                @Override
                public void run() {
                    getTransactionStatus();
                }
            };

            // Check every 1.5 seconds.
            timer.schedule(update, 1500L, 1500L);
        }
    }

    /**
     * Cancelling and then setting the field to null lets setupStatusCheckTimer start fresh later.
     * Calling this when no timer exists does nothing.
     */
    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Handles every polling response. Only transactionComplete equal to "Y" acts; any other value,
     * or a missing field, which optString reads as "", leaves the timer polling.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");

        // A detached fragment has no activity, and the response is dropped. onDetach has already
        // stopped the timer in that case.
        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {

                public void run() {
                    Log.i("INFO", "UI Thread Run Method");

                    String transactionComplete = jsonResponse.optString("transactionComplete");
                    if (transactionComplete.equals("Y")) {

                        String totalAmount = jsonResponse.optString("totalAmount");
                        String chargeAmount = jsonResponse.optString("chargeAmount");
                        String accountBalance = jsonResponse.optString("accountBalance");
                        String accountBalanceUpdated = jsonResponse.optString("accountBalanceUpdated");
                        String couponAmount = jsonResponse.optString("couponAmount");

                        // getPurchaseDescription parses the amount strings as doubles, so each
                        // field must be present and numeric.
                        String description = getPurchaseDescription(totalAmount, chargeAmount, accountBalance, accountBalanceUpdated, couponAmount);

                        final AlertDialog completion_dialog;
                        // The dialog's OK button goes through displayNextView, the same exit path
                        // as confirming Finished.
                        completion_dialog = new AlertDialog.Builder(context).create();
                        completion_dialog.setTitle("Transaction Complete!");
                        completion_dialog.setMessage(description);
                        completion_dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                displayNextView();
                            }
                        });
                        completion_dialog.show();

                        // Refresh the app content to get the updated account balance.
                        ((TabsActivity) getActivity()).getAppContent("com.brarotra.BraroTraCarWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        // Stop the checking timer since the status has indicated the preauthorized charge has been completed.
                        stopStatusCheckTimer();

                        // Update the state of the finished button now that the charge has been completed.
                        finishedButton.setText("Finished");
                        // Enabling the button here ends the waiting state that onViewCreated set
                        // for pre-authorized codes. Pressing it afterwards still asks for
                        // confirmation.
                        finishedButton.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * All five amounts arrive as strings and must parse as doubles. A field missing from the
     * response reads as "" through optString and does not parse. balanceApplied is true when the
     * balance changed, meaning some of it was spent. Example: balance "20.00" and updated "12.50"
     * give 7.50 used. Locale.US keeps the decimal separator a period.
     */
    private String getPurchaseDescription(String totalAmount, String chargeAmount, String accountBalance, String accountBalanceUpdated, String couponAmount) {
        Log.i("INFO", "Get Purchase Description... Total [" + totalAmount + "], Charge [" + chargeAmount + "], Balance [" + accountBalance + "], Balance Updated [" + accountBalanceUpdated + "]");

        String description = "";

        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        boolean balanceApplied = (Double.valueOf(accountBalance).doubleValue() != Double.valueOf(accountBalanceUpdated).doubleValue()) ? true : false; // Account balance was used to cover a portion or the entire purchase charge.
        boolean couponApplied = Double.valueOf(couponAmount) > 0 ? true : false;
        // A charge above zero means money was still taken after any balance and coupon. That
        // splits the messages into payment and no-payment groups, each with four cases.
        boolean paymentRequired = (Double.valueOf(chargeAmount) > 0) ? true : false;

        if (paymentRequired) {
            if (balanceApplied && couponApplied) {
                // For example, balance 20.00 and updated 12.50 give 7.50 used, which is reported
                // together with the coupon and the remaining charge.
                double balanceUsed = Double.valueOf(accountBalance) - Double.valueOf(accountBalanceUpdated);
                description = "We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", balanceUsed) + " from your account balance to this order plus " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount)) + " from your coupon. The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + " and your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated)) + ".";
            }
            else if (balanceApplied) {
                double balanceUsed = Double.valueOf(accountBalance) - Double.valueOf(accountBalanceUpdated);
                description = "We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", balanceUsed) + " from your account balance to this order. The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + " and your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated)) + ".";
            }
            else if (couponApplied) {
                description = "We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount)) + " from your coupon to this order. The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + ".";
            }
            else {
                description = "Thank you for your purchase! Total amount charged is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + ".";
            }
        }
        else {
            // With no charge, the total was covered by balance or coupon. These messages quote the
            // starting balance and the order total instead of a computed difference.
            if (balanceApplied && couponApplied) {
                description = "Your account balance of " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalance)) + " plus the coupon for " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount)) + " was enough to fully cover this " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(totalAmount)) + " order, so no additional payment is needed. Your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated)) + ".";
            }
            else if (balanceApplied) {
                // For example, starting balance 25.00, total 10.00 and updated 15.00 produce three
                // lines: 25.00, 10.00 and 15.00. Here "Balance Used Today" is the total, not the
                // difference.
                description = "Starting Wallet Balance: " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalance)) + "\nBalance Used Today: " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(totalAmount)) + "\nCurrent Wallet Balance: " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated));
            }
            else if (couponApplied) {
                description = "Your coupon for " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount)) + " was enough to fully cover this " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(totalAmount)) + " order, so no additional payment is needed.";
            }
            else {
                // With no charge, no balance change and no coupon, the completion dialog shows
                // only its title.
                description = "";
            }
        }

        return description;
    }

    /**
     * Requests a code for a regular purchase identified by its order reference. It runs once from
     * onViewCreated when no code was saved, and its listeners update the view, save state, or show
     * the error alert.
     */
    private void getCarWashCode(final String sProgramId, final String sServiceId, final String sOrderReferenceId) {
        Log.i("INFO", "Get Car Wash Code... Program ID [" + sProgramId + "], Service ID [" + sServiceId + "], Order Reference ID [" + sOrderReferenceId + "]");

        SharedPreferences sharedPref = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmailAddress = sharedPref.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPref.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");

        // The device's local calendar date, as yyyy-MM-dd, is sent as the local time parameter.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        final String localDate = dateFormat.format(date);

        // Only the email is encoded. The IDs and the date are put into the query as they are.
        String REQUEST_URL = "https://www.washservices.example/ws/mobile/getcarwashcodepurchase.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + sLocationId + "&email=" + Uri.encode(sEmailAddress) + "&programid=" + sProgramId + "&orderid=" + sOrderReferenceId + "&localtime=" + localDate;

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code) = [" + jsonResponse.toString() + "]");

                try {
                    // getBoolean throws if "error" is missing or not a boolean. The catch below
                    // then only logs it, and no alert is shown.
                    boolean errorOccurred = jsonResponse.getBoolean("error");

                    if (errorOccurred) {
                        String errorMessage = jsonResponse.getString("errorMessage");
                        displayWashCodeErrorAlert(errorMessage);
                    }
                    else {
                        // All three fields must be present for the success path. If one is
                        // missing, the JSONException skips both the view update and the save.
                        final String washCode = jsonResponse.getString("washCode");
                        final String freeVacuumCode = jsonResponse.getString("freeVacuumCode");
                        final String barcodeValue = jsonResponse.getString("barcodeValue");

                        // The field updates and refreshView run on the UI thread when an activity
                        // is available. Without one they run inline.
                        if (getActivity() != null) {

                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "], Free Vacuum Code [" + freeVacuumCode + "]");
                                    sWashCode = washCode;
                                    sFreeVacuumCode = freeVacuumCode;
                                    sBarcodeValue = barcodeValue;
                                    washCodeTimestampUTC = System.currentTimeMillis();
                                    refreshView();
                                }
                            });
                        }
                        else {
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                            sWashCode = washCode;
                            sFreeVacuumCode = freeVacuumCode;
                            sBarcodeValue = barcodeValue;
                            washCodeTimestampUTC = System.currentTimeMillis();
                            refreshView();
                        }

                        // Store the car wash code so that it can be accessed by other views.
                        final HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                        // The extras are saved in the same serialized form they arrived in, so a
                        // later restore can pass them straight to deserializeCarWashExtras.
                        String sSelectedCarWashExtras = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_EXTRAS") == null ? "" : parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_EXTRAS");

                        final SharedPreferences mSharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        final SharedPreferences.Editor mSharedPreferencesEditor = mSharedPreferences.edit();

                        mSharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_PURCHASE", washCode);
                        mSharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", freeVacuumCode);
                        mSharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_BARCODE_PURCHASE", barcodeValue);
                        // The saved timestamp is the one just set from System.currentTimeMillis,
                        // so a restored code keeps its original age for the six-hour check.
                        mSharedPreferencesEditor.putLong("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_PURCHASE_TIMESTAMP", washCodeTimestampUTC);
                        mSharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        mSharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        mSharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        mSharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_PURCHASE_POS_TYPE", sPosType);
                        mSharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", sBarcodeType);
                        mSharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
                        mSharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_EXTRAS", sSelectedCarWashExtras);

                        // Increment the counters for review prompt triggering.
                        if (!sCarWashProgramId.contains("vacuum")) {
                            // Each review counter goes up by one per issued code, starting from 0,
                            // but only when the program ID does not contain "vacuum". The Finished
                            // dialog instead tests for an exact "vacuum".
                            int yelpReviewInteractionCount = mSharedPreferences.getInt("com.brarotra.BraroTraCarWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0) + 1;
                            mSharedPreferencesEditor.putInt("com.brarotra.BraroTraCarWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", yelpReviewInteractionCount);

                            int googleReviewInteractionCount = mSharedPreferences.getInt("com.brarotra.BraroTraCarWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0) + 1;
                            mSharedPreferencesEditor.putInt("com.brarotra.BraroTraCarWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", googleReviewInteractionCount);
                        }

                        // The saved code and both counters are written in one commit.
                        mSharedPreferencesEditor.commit();
                    }
                }
                catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };

        // Network or HTTP failures show a generic message with Cancel and Contact Support choices
        // instead of leaving the placeholder on screen.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message [" + error.getMessage() + "]");

                String errorMessage = "An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                displayWashCodeErrorAlert(errorMessage);
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, REQUEST_URL, null, responseListener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is turned off so each call reaches the server. A cached response could return an
        // old code or an old transaction status.
        jsonObjectRequest.setShouldCache(false);
        // A zero timeout and a negative retry count mean a failed request is not retried. The
        // error listener gets the first failure.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The shared queue sends the request on its own threads and delivers the response to the
        // listeners later, so this method returns before any code arrives.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        // Log request URL.
        Log.i("INFO", "Invoked Web Service at URL [" + REQUEST_URL + "]");
    }

    /**
     * Requests a code tied to a pre-authorized transaction. It differs from getCarWashCode by
     * sending the transaction ID, by expecting no free vacuum code, and by starting status polling
     * after a successful response.
     */
    private void getCarWashCodePreAuthorization(final String sProgramId, final String sServiceId, final String sTransactionId) {
        Log.i("INFO", "Get Car Wash Code Pre Authorization... Program ID [" + sProgramId + "], Service ID [" + sServiceId + "], Transaction ID [" + sTransactionId + "]");

        SharedPreferences sharedPref = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmailAddress = sharedPref.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPref.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        // Same local date format as in getCarWashCode.
        String localDate = dateFormat.format(date);

        String REQUEST_URL = "https://www.washservices.example/ws/mobile/getcarwashcodepurchasepreauthorize.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + sLocationId + "&email=" + Uri.encode(sEmailAddress) + "&programid=" + sProgramId + "&transactionid=" + sTransactionId + "&localtime=" + localDate;

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code Pre Authorization) = [" + jsonResponse.toString() + "]");

                try {
                    boolean errorOccurred = jsonResponse.getBoolean("error");

                    if (errorOccurred) {
                        String errorMessage = jsonResponse.getString("errorMessage");
                        displayWashCodeErrorAlert(errorMessage);
                    }
                    else {
                        // Only the wash code and barcode value are read here. sFreeVacuumCode
                        // keeps its earlier value, which is empty for a newly opened screen.
                        final String washCode = jsonResponse.getString("washCode");
                        final String barcodeValue = jsonResponse.getString("barcodeValue");

                        if (getActivity() != null) {

                            getActivity().runOnUiThread(new Runnable() {

                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    washCodeTimestampUTC = System.currentTimeMillis();
                                    refreshView();
                                }
                            });
                        }
                        else {
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            washCodeTimestampUTC = System.currentTimeMillis();
                            refreshView();
                        }

                        // The status timer starts only after a code came back without error. An
                        // error response or a parse failure leaves the Finished button disabled
                        // with no polling. Nor does it start once the fragment has detached.
                        if (getActivity() != null) {
                            setupStatusCheckTimer();
                        }

                        // Get the shared preferences editor and its stored yelp interaction count value.
                        final SharedPreferences mSharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        // Only one review counter is incremented on this path, and it is not
                        // skipped for vacuum programs.
                        int yelpReviewInteractionCount = mSharedPreferences.getInt("com.brarotra.BraroTraCarWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0) + 1;
                        final SharedPreferences.Editor mSharedPreferencesEditor = mSharedPreferences.edit();

                        // Store the car wash code so that it can be accessed by other views.
                        mSharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_PURCHASE", washCode);
                        // No free vacuum code or extras are written here. Whatever is under those
                        // keys stays until resetStoredParameters clears it.
                        mSharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_BARCODE_PURCHASE", barcodeValue);
                        mSharedPreferencesEditor.putLong("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_PURCHASE_TIMESTAMP", washCodeTimestampUTC);
                        mSharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        mSharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        mSharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        mSharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_PURCHASE_POS_TYPE", sPosType);
                        mSharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", sBarcodeType);
                        mSharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);

                        // Store the incremented yelp review counter now that the car wash code has been retrieved.
                        mSharedPreferencesEditor.putInt("com.brarotra.BraroTraCarWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", yelpReviewInteractionCount);

                        // commit saves the code so that reopening the screen restores it. A
                        // restore has no transaction in the arguments unless they still carry one,
                        // and then the status is polled only if this request runs again.
                        mSharedPreferencesEditor.commit();
                    }
                }
                catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Pre Authorization)... Error Message [" + error.getMessage() + "]");

                String errorMessage = "An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                displayWashCodeErrorAlert(errorMessage);
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, REQUEST_URL, null, responseListener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        // Log request URL.
        Log.i("INFO", "Invoked Web Service at URL [" + REQUEST_URL + "]");
    }

    /**
     * Called on each timer tick from the background thread. It reads the transaction ID from the
     * arguments and posts it to the status service.
     */
    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");

        String REQUEST_URL = "https://www.washservices.example/ws/exacta/gettransactionstatus.php";

        final HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Assumes the argument map and its transaction ID exist, which holds because the timer is
        // only started for a pre-authorized code taken from these arguments.
        String sTransactionId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_TRANSACTION_ID");

        Map<String,String> paramMap = new HashMap<String,String>();
        paramMap.put("id", sTransactionId);

        // The POST body is a JSON object with a single "id" field.
        JSONObject jsonParams = new JSONObject(paramMap);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");

                // Each response goes to processTransactionStatusUpdate, which ignores it until the
                // status reports completion.
                processTransactionStatusUpdate(jsonResponse);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged. The next timer tick sends the request again.
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, REQUEST_URL, jsonParams, responseListener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        // Log request URL and parameters.
        Log.i("INFO", "Invoked Web Service at URL [" + REQUEST_URL + "], Post Parameters [" + paramMap.toString() + "]");
    }

    /**
     * Sends one request with the app ID, email, order ID and light-show ID. Both listeners only
     * log, so neither outcome changes the screen.
     */
    private void activateLightShow() {
        Log.i("INFO", "Activate Light Show");

        // Get the light show ID, current user email address, and order ID.
        final HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The order reference may be null for a pre-authorized purchase. JSONObject then receives
        // a null value for that key.
        String sOrderReferenceId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_ORDER_REFERENCE_ID");
        String sLightShowId = (parametersMap != null && parametersMap.get("com.brarotra.BraroTraCarWash.KEY_LIGHT_SHOW_ID") != null) ? parametersMap.get("com.brarotra.BraroTraCarWash.KEY_LIGHT_SHOW_ID") : "";

        SharedPreferences mSharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmailAddress = mSharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");

        Map<String,String> paramMap = new HashMap<String, String>();
        paramMap.put("appid", AppManager.getInstance().getAppId());
        paramMap.put("email", sEmailAddress);
        paramMap.put("orderid", sOrderReferenceId);
        paramMap.put("lightshowid", sLightShowId);

        // The four values are sent as a JSON body rather than as query parameters.
        JSONObject jsonParams = new JSONObject(paramMap);

        String REQUEST_URL = "https://www.washservices.example/ws/mobile/activatelightshow.php";

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Activate Light Show) = [" + jsonResponse.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Activate Light Show)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, REQUEST_URL, jsonParams, responseListener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        // Log request URL and parameters.
        Log.i("INFO", "Invoked Web Service at URL [" + REQUEST_URL + "], Post Parameters [" + paramMap.toString() + "]");
    }
}
