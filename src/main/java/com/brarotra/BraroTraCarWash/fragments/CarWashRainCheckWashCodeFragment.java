/*
 * Shows a rain-check wash code, its creation time and, when the styles JSON enables it, a barcode
 * image. onViewCreated takes the program and POS settings from the fragment arguments, then lets
 * any code saved in shared preferences override them. If nothing was saved, it asks the web
 * service for a new code through Volley, and the response listener saves the result for later
 * re-creations. refreshView renders the current fields and is called after each restore or fetch.
 * Confirming the Finished button clears the saved values and switches back to the rain check
 * fragment, while onStart and onStop raise and then restore screen brightness for scanning.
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brarotra.BraroTraCarWash.R;
import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are shared state: onViewCreated and the web service listener write them, and
 * refreshView reads them to fill the views.
 */
public class CarWashRainCheckWashCodeFragment extends Fragment {

    /**
     * Set on attach and cleared in onDetach. It is used for Picasso, dialogs and animations, so a
     * callback that arrives after detach finds null here.
     */
    Context context;

    // View Elements
    TextView programName,
            thankYou,
            washCodeValue,
            washCodeTimestamp;

    /**
     * Shown only when the styles value displayWashBarcode is exactly Y. Its width may be shrunk
     * after the image loads.
     */
    ImageView barcodeImageViewTopScreen;

    Button finishedButton;

    // Attributes
    String sRainCheckWashId,
            sCarWashProgramName,
            sWashCode,
            sBarcodeValue,
            sPosType,
            sBarcodeType,
            sBarcodePercentWidth;

    /**
     * Creation time in epoch milliseconds. A value of 0 means no code has been received yet, and
     * refreshView then hides the timestamp text.
     */
    long washCodeTimestampUTC;

    /**
     * Saved in onStart before brightness is forced to full, and written back in onStop. onStop
     * therefore depends on onStart having run first.
     */
    float currentScreenBrightness;
    
    /**
     * Both attach overloads store the same context through onAttachToContext, so the field is set
     * whichever overload the platform version invokes.
     */
    @Override

    public void onAttach(Context context) {

        super.onAttach(context);
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onAttach(Context)...");
        onAttachToContext(context);

    }

    /**
     * Older platform versions only call this Activity overload, so it is still overridden to
     * capture the host as the context.
     */
    @SuppressWarnings("deprecation")

    @Override

    public void onAttach(Activity activity) {

        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);

    }

    /**
     * Single place where the context field is assigned, shared by both attach overloads.
     */
    private void onAttachToContext(Context context) {

        this.context = context;

    }

    @Override

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onCreate...");

    }

    /**
     * The last argument is false because the fragment manager adds the returned view to the
     * container itself.
     */
    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_rain_check_wash_code, container, false);

    }

    @Override

    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onViewCreated...");

        // Initialize View Elements
        String homeViewImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeViewImageUrl");
        // The logo URL comes from the styles JSON. Picasso loads it asynchronously into the header
        // image.
        ImageView appLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_rain_check_app_logo);
        Picasso.with(context).load(homeViewImageUrl).into(appLogoImageView);

        programName = (TextView) view.findViewById(R.id.text_car_wash_rain_check_program_name);

        // Defaults used when neither the arguments nor storage supply values. The dots act as a
        // placeholder code until a fetched code replaces them.
        sWashCode = ".....";
        sBarcodeValue = "";
        washCodeTimestampUTC = 0;
        sPosType = "";
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";

        // Get Parameters From Bundle
        Bundle arguments = getArguments();
        // The arguments carry a serialized map keyed by full preference-style names. A missing map
        // leaves the defaults above in place.
        @SuppressWarnings("unchecked") HashMap<String, String> parametersMap = (HashMap<String, String>) arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        if (parametersMap != null) {
            sRainCheckWashId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_RAIN_CHECK_WASH_ID");
            sCarWashProgramName = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_RAIN_CHECK_WASH_PACKAGE_NAME");
            // For each optional setting, a missing key keeps the same default as above (empty POS
            // type, code39, 0.9), so these fields are never null after this block.
            sPosType = (parametersMap.get("com.brarotra.BraroTraCarWash.KEY_RAIN_CHECK_POS_TYPE") == null) ? "" : parametersMap.get("com.brarotra.BraroTraCarWash.KEY_RAIN_CHECK_POS_TYPE");
            sBarcodeType = (parametersMap.get("com.brarotra.BraroTraCarWash.KEY_RAIN_CHECK_BARCODE_TYPE") == null) ? "code39" : parametersMap.get("com.brarotra.BraroTraCarWash.KEY_RAIN_CHECK_BARCODE_TYPE");
            sBarcodePercentWidth = (parametersMap.get("com.brarotra.BraroTraCarWash.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH") == null) ? "0.9" : parametersMap.get("com.brarotra.BraroTraCarWash.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH");
        }

        // Get Any Stored Parameters (to Always Display Latest Rain Check Code Retrieved)
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Read back what the last successful fetch saved. Defaults match the initial values so
        // that an empty store changes nothing.
        String storedWashCode = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_RAIN_CHECK", "");
        String storedBarcodeValue = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_WASH_BARCODE_RAIN_CHECK", "");
        long storedWashCodeTimestampUTC = sharedPreferences.getLong("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_RAIN_CHECK_TIMESTAMP", 0);
        String storedRainCheckWashId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_RAIN_CHECK_WASH_ID", "");
        String storedCarWashProgramName = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_RAIN_CHECK_WASH_PACKAGE_NAME", "");
        String storedPosType = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_RAIN_CHECK_POS_TYPE", "");
        String storedBarcodeType = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_RAIN_CHECK_BARCODE_TYPE", "code39");
        String storedBarcodePercentWidth = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH", "0.9");
        // A stored non-empty code wins over the arguments, so re-creating the view shows the saved
        // code instead of requesting a new one.
        if (!storedWashCode.isEmpty()) {
            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + storedWashCode + "], Rain Check Wash ID [" + storedRainCheckWashId + "], Program Name [" + storedCarWashProgramName + "]");
            sWashCode = storedWashCode;
            sBarcodeValue = storedBarcodeValue;
            washCodeTimestampUTC = storedWashCodeTimestampUTC;
            sRainCheckWashId = storedRainCheckWashId;
            sCarWashProgramName = storedCarWashProgramName;
            sPosType = storedPosType;
            sBarcodeType = storedBarcodeType;
            sBarcodePercentWidth =  storedBarcodePercentWidth;
        }

        thankYou = (TextView) view.findViewById(R.id.text_car_wash_rain_check_thank_you);
        washCodeValue = (TextView) view.findViewById(R.id.text_car_wash_rain_check_wash_code);
        washCodeTimestamp = (TextView) view.findViewById(R.id.text_car_wash_rain_check_wash_code_timestamp);
        barcodeImageViewTopScreen = (ImageView) view.findViewById(R.id.img_car_wash_rain_check_barcode_top_screen);

        String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // Only the exact text Y shows the barcode. Any other value, including an empty one,
        // collapses the view with GONE so it takes no space.
        int barcodeImageViewVisibility = ((!displayWashBarcode.isEmpty()) && (displayWashBarcode.equals("Y"))) ? View.VISIBLE : View.GONE;
        barcodeImageViewTopScreen.setVisibility(barcodeImageViewVisibility);

        TextView instructions = (TextView) view.findViewById(R.id.text_car_wash_rain_check_instructions);

        // Format view based on POS Type if provided
        if ((!sPosType.isEmpty()) && ("drb".equals(sPosType))) {
            String instructionsVal;

            // Specific formatting for DRB
            instructionsVal = "Scan or enter this wash code";
            instructions.setText(instructionsVal);
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if ((!sPosType.isEmpty()) && ("ics".equals(sPosType))) {
            String instructionsVal, washCodeInstructionsIcs;

            // Specific formatting for ICS
            washCodeInstructionsIcs = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
            // The styles JSON can override the instruction text for this POS type. An empty value
            // falls back to the built-in sentence.
            instructionsVal = (washCodeInstructionsIcs.isEmpty()) ? "Scan barcode at top of screen or select enter wash code button to manually enter this code" : washCodeInstructionsIcs;
            instructions.setText(instructionsVal);
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if ((!sPosType.isEmpty()) && ("washify".equals(sPosType))) {
            String instructionsVal;

            // Specific formatting for WASHIFY
            instructionsVal = "Scan barcode at top of screen or enter this wash code";
            instructions.setText(instructionsVal);
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if ((!sPosType.isEmpty()) && ("unitec".equals(sPosType))) {
            String instructionsVal;

            // Specific formatting for UNITEC
            instructionsVal = "Scan barcode at top of screen";
            instructions.setText(instructionsVal);
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if ((!sPosType.isEmpty()) && ("hamilton".equals(sPosType))) {
            String instructionsVal;

            // Specific formatting for HAMILTON
            instructionsVal = "Please scan or enter code at kiosk";
            instructions.setText(instructionsVal);
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppManager.getInstance().getPixelValueFromDpValue(30));
        }

        finishedButton = (Button) view.findViewById(R.id.button_car_wash_rain_check_finished);
        // Finished does not leave at once: it asks for confirmation, because leaving clears the
        // saved code.
        finishedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed FINISHED...");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Confirm Button Press
                AlertDialog buttonPressAlert = new AlertDialog.Builder(context).create();

                // Get Button Press Alert Title and Message From JSON (or Use Defaults if Not Found)
                String tempTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
                // Title and message come from the styles JSON, and an empty string selects the
                // built-in text.
                tempTitle = (tempTitle.isEmpty()) ? "Finished Your Wash?" : tempTitle;

                String tempMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");
                tempMessage = (tempMessage.isEmpty()) ? "Have you already entered your wash code on the kiosk? Tap \"Yes\" if your wash is complete and you have used your code." : tempMessage;

                buttonPressAlert.setTitle(tempTitle);
                buttonPressAlert.setMessage(tempMessage);

                // No only closes the dialog, so the code and its saved copy stay.
                buttonPressAlert.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                // Yes runs displayNextView, which clears storage before switching fragments.
                buttonPressAlert.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // On Yes Confirm, Return to Car Wash Screen
                                displayNextView();
                            }
                        });

                buttonPressAlert.show();
            }
        });

        // Update View Elements as Necessary
        refreshView();

        // Get Wash Code for Car Wash Program Rain Check First Time Screen Call Unless It Is a Refresh
        if (storedWashCode.isEmpty()) {
            // A request is made only when nothing was restored. Otherwise the stored code would be
            // replaced each time the view is rebuilt.
            getCarWashCodeRainCheck(sRainCheckWashId);
        }

        // Set View Styling From JSON
        TextView thankYouTextView = (TextView) view.findViewById(R.id.text_car_wash_rain_check_thank_you);
        TextView instructionsTextView = (TextView) view.findViewById(R.id.text_car_wash_rain_check_instructions);

        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String rgbMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        // A color is usable only if it is non-empty, is not the literal text null, and contains
        // rgb, which getColorWithRGB parses.
        boolean hasTopLeftColor = ((buttonEnabledBackgroundColorTopLeft != null) && (!"null".equals(buttonEnabledBackgroundColorTopLeft)) && (!buttonEnabledBackgroundColorTopLeft.isEmpty()) && (buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0)) ? true : false;
        boolean hasBottomRightColor = ((buttonEnabledBackgroundColorBottomRight != null) && (!"null".equals(buttonEnabledBackgroundColorBottomRight)) && (!buttonEnabledBackgroundColorBottomRight.isEmpty()) && (buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0)) ? true : false;
        // Both gradient colors must be valid to build the gradient. Otherwise a single membership
        // button color is tried, and if that also fails the layout's background stays.
        if (hasTopLeftColor && hasBottomRightColor) {
            int topLeft = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
            int bottomRight = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);

            @SuppressWarnings ("ResourceType")
            int[] buttonGradient = { topLeft, bottomRight };
            // The two colors run top to bottom, with 8 dp rounded corners to match the
            // single-color case.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonGradient);
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);

            finishedButton.setBackground(gradientDrawable);
        }
        else if (!rgbMembershipButtonColor.isEmpty() && (rgbMembershipButtonColor.indexOf("rgb") >= 0)) {
            int buttonBackgroundColor = AppManager.getInstance().getColorWithRGB(rgbMembershipButtonColor);

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(buttonBackgroundColor);

            finishedButton.setBackground(gradientDrawable);
        }

        // Animations
        Animation fadeTopAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation fadeLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
        appLogoImageView.startAnimation(fadeTopAnimation);
        thankYouTextView.startAnimation(fadeLeftAnimation);
        programName.startAnimation(fadeLeftAnimation);
        instructionsTextView.startAnimation(fadeLeftAnimation);
        finishedButton.startAnimation(slideBottomFadeInAnimation);

    }

    /**
     * Brightness is only raised when a barcode is displayed, since scanners read a bright screen
     * more easily.
     */
    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onStart...");
        super.onStart();

        // Increase Brightness to Maximum to Display Barcode Image for Better Scanning if Enabled
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        // The current value is captured even when it is not changed, so onStop's restore is always
        // a no-op or an undo.
        currentScreenBrightness = layoutParams.screenBrightness;

        String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if ((!displayWashBarcode.isEmpty()) && (displayWashBarcode.equals("Y"))) {
            // BRIGHTNESS_OVERRIDE_FULL is full brightness on the 0 to 1 scale of screenBrightness.
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            getActivity().getWindow().setAttributes(layoutParams);
        }

    }

    /**
     * Writes back the brightness saved in onStart, undoing the full-brightness override when the
     * fragment is no longer visible.
     */
    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onStop...");
        super.onStop();

        // Reset Brightness to Previous Value
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        layoutParams.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(layoutParams);
    }

    /**
     * Clearing the context lets late Picasso or dialog code see that the fragment is gone.
     */
    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onDetach...");
        super.onDetach();

        // Set to Null When Removing Fragment to Not Try and Set Fragment Views That Are Not Created Anymore
        context = null;

    }

    /**
     * Pushes the fields into the views. The barcode image, its size and the timestamp alert all
     * depend on the current sBarcodeValue, sBarcodeType and washCodeTimestampUTC.
     */
    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        // Display Program Name, Wash Code and Barcode
        programName.setText(sCarWashProgramName);
        washCodeValue.setText(sWashCode);

        // Load Barcode data from JSON
        String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // An image is requested only when barcodes are enabled and a barcode value exists. With
        // the empty value of a first run, nothing is loaded until the fetch succeeds.
        if ((!displayWashBarcode.isEmpty()) && (displayWashBarcode.equals("Y")) && (!sBarcodeValue.isEmpty())) {
            // Load Barcode Image From Barcode Web App
            try {
                // The barcode value is URL-encoded into a generator URL along with the barcode
                // type. For qrcode the URL is replaced by a different endpoint keyed by app id.
                String imageUrl = "https://www.mobile-backend.example/lib/barcode/barcode.php?text=" + URLEncoder.encode(sBarcodeValue, "UTF-8") + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";
                if (sBarcodeType.equals("qrcode")) {
                    imageUrl = "https://www.mobile-backend.example/lib/qrcode/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&code=" + sBarcodeValue;
                }
                Log.i("INFO", "Barcode Image URL [" + imageUrl + "]");

                // A loading drawable shows until the download finishes. The callback only resizes,
                // and a failure is just logged.
                Picasso.with(context).load(imageUrl).placeholder(R.drawable.barcode_image_loading).into(barcodeImageViewTopScreen, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.i("INFO", "Barcode Image Load Callback Success");

                        // Resize ImageView to Percent Width Provided When Percentage is Less Than the View Already Allows For
                        if ((getActivity() != null) && (Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9"))) {
                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                            int windowWidth = displayMetrics.widthPixels;

                            // Example: a 1080 px wide window with a percent width of 0.5 gives 540
                            // px. A value of 0.9 or more skips this block entirely.
                            int updatedWidth = (int) (windowWidth * Double.valueOf(sBarcodePercentWidth));
                            Log.i("INFO", "Barcode Image... Window Width [" + windowWidth + "], Full Screen Percentage [" +sBarcodePercentWidth + "], Updated Width [" + updatedWidth + "]");

                            barcodeImageViewTopScreen.getLayoutParams().width = updatedWidth;

                            // Setting Height Equal to Width for QR Codes Only
                            if (sBarcodeType.equals("qrcode")) {

                                // QR codes are square, so height matches the computed width.
                                // Linear barcodes keep their layout height.
                                barcodeImageViewTopScreen.getLayoutParams().height = updatedWidth;

                            }

                            // Changing the layout params alone does not redraw, so a new layout
                            // pass is requested to apply the size.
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
        Log.i("INFO", "Display Barcode [" + displayWashBarcode + "], Barcode Value [" + sBarcodeValue + "]");

        // Only Display Timestamp When a Wash Code Timestamp Is Set
        if (washCodeTimestampUTC > 0) {
            washCodeTimestamp.setVisibility(View.VISIBLE);

            // Convert Timestamp to Human Readable Format d MMM yyyy 'at' h:mm a
            String formattedDateString = new SimpleDateFormat("d MMM yyyy 'at' h:mm a").format(new Date(washCodeTimestampUTC));
            washCodeTimestamp.setText("Created on " + formattedDateString);

            // Check Last Generated Timestamp, Display Alert if Timestamp Greater Than 6 Hours Ago (21,600,000 Milliseconds) to Alert User if Barcode Code Has Likely Already Been Used
            // May Also Happen if Old Code Generated and App Was Closed Before User Viewed
            double currentTimestamp = System.currentTimeMillis();
            // Example: a code created at 9:00 and shown again at 15:01 is past the six-hour limit,
            // so the alert shows. Because restores call this too, an old saved code alerts each
            // time the view is rebuilt.
            if (currentTimestamp > (washCodeTimestampUTC + (60 *  60 * 6 * 1000))) {
                // Display Alert
                AlertDialog oldWashCodeAlert = new AlertDialog.Builder(context).create();
                String alertTitle = "Old Wash Code Alert";
                oldWashCodeAlert.setTitle(alertTitle);
                String alertMessage = "The wash code displayed on this screen was generated on " + formattedDateString + "." +
                        "\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen to exit this screen.";
                oldWashCodeAlert.setMessage(alertMessage);

                oldWashCodeAlert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                oldWashCodeAlert.show();
            }
            Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + currentTimestamp + "]");
        }
        else {
            washCodeTimestamp.setVisibility(View.GONE);
        }

    }

    /**
     * Clears every stored rain-check value. An empty wash code makes the next onViewCreated
     * request a fresh code instead of restoring. commit writes synchronously, so the values are
     * cleared before the fragment switch that follows.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_RAIN_CHECK", "");
        editor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_BARCODE_RAIN_CHECK", "");
        editor.putLong("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_RAIN_CHECK_TIMESTAMP", 0);
        editor.putString("com.brarotra.BraroTraCarWash.KEY_RAIN_CHECK_WASH_ID", "");
        editor.putString("com.brarotra.BraroTraCarWash.KEY_RAIN_CHECK_WASH_PACKAGE_NAME", "");
        editor.putString("com.brarotra.BraroTraCarWash.KEY_RAIN_CHECK_POS_TYPE", "");
        editor.putString("com.brarotra.BraroTraCarWash.KEY_RAIN_CHECK_BARCODE_TYPE", "");
        editor.putString("com.brarotra.BraroTraCarWash.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH", "");
        editor.commit();
    }

    /**
     * Shows a server or network error. It prefers the saved context and falls back to the
     * activity, because the listener can fire after onDetach has cleared the context.
     */
    private void displayWashCodeErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Wash Code Error Alert [" + errorMessage + "]");
        
        // Display Error Dialog
        AlertDialog errorDialog;

        // Check for Context Before Showing Alert with Context
        if (context != null) {
            errorDialog = new AlertDialog.Builder(context).create();
        }
        else {
            // When the fragment has no context, the activity is tried. With no activity either,
            // no window can host the dialog, so the alert is skipped.
            if (getActivity() == null) {
                return;
            }
            Context alertPopupContext = getActivity();
            errorDialog = new AlertDialog.Builder(alertPopupContext).create();
        }
        
        String alertTitle = "Oops!";
        errorDialog.setTitle(alertTitle);
        
        String alertMessage = errorMessage;
        errorDialog.setMessage(alertMessage);

        // Cancel leaves the screen for the rain check fragment without clearing storage. Contact
        // Support opens email or the dialer.
        errorDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Redirect to Car Wash Rain Check View
                        ((TabsActivity) getActivity()).displayFragment("CarWashRainCheck", "", false, null);
                    }
                });

        errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Contact Support",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        contactSupport();
                    }
                });

        errorDialog.show();
    }

    /**
     * Chooses the contact channel from styles.contactUsMethod. Only the exact value email sends
     * mail, and any other value, including empty, dials the configured phone number.
     */
    private void contactSupport() {
        JSONObject appContent = AppManager.getInstance().appContent;
        String contactUsMethod = appContent.optJSONObject("styles").optString("contactUsMethod");
        Log.i("INFO", "Contact Support [" + contactUsMethod + "]");

        // Branch Out Depending on App "Contact Us" Method
        if ((!contactUsMethod.isEmpty()) && (contactUsMethod.equals("email"))) {
            String sEmailAddress = appContent.optJSONObject("contact").optString("emailAddress");

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/email");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { sEmailAddress });
            // Leading blank lines leave room for the user's text above a footer with the device
            // maker, model and OS release.
            String emailBody = "\n\n\n\n\n\n\n\n\n\n\n\n" +
                    "-------------------------------------\n" +
                    "To help us debug issues:\n" +
                    Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.2";
            emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
            // A chooser lets the user pick a mail app instead of forcing one.
            startActivity(Intent.createChooser(emailIntent, "Send Email"));
        }
        else {
            String sPhoneNumber = appContent.optJSONObject("contact").optString("phoneNumber");
            // ACTION_DIAL fills in the dialer without placing the call, so no call permission is
            // needed.
            Intent callPhoneNumberIntent = new Intent(Intent.ACTION_DIAL);
            callPhoneNumberIntent.setData(Uri.parse("tel:" + sPhoneNumber));
            startActivity(callPhoneNumberIntent);
        }
    }

    /**
     * Clears storage before switching, so returning to this screen fetches a new code rather than
     * restoring the finished one.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View");

        resetStoredParameters();
                        
        // Used TabsActivity Interface to Switch Fragments
        ((TabsActivity) getActivity()).displayFragment("CarWashRainCheck", "", false, null);
    }

    /**
     * Requests a new code for the given rain-check id, using the user's email and location stored
     * in preferences. Success updates the fields, refreshes the view and saves everything for
     * later restores. Failure shows displayWashCodeErrorAlert.
     */
    private void getCarWashCodeRainCheck(final String rainCheckWashId) {
        Log.i("INFO", "Get Car Wash Code Rain Check... Rain Check Wash ID [" + rainCheckWashId + "]");

        // Get User's Email Address and Location ID
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Missing entries become empty strings and are still sent as empty query parameters.
        String userEmail = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");

        // Web Service HTTP Request & JSON Request
        String httpUrl = "https://www.mobile-backend.example/ws/mobile/getcarwashcoderaincheck.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(userEmail) + "&raincheckwashid=" + rainCheckWashId;

        Response.Listener<JSONObject> washCodeResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code Rain Check) = [" + response.toString() + "]");

                try {
                    // Get JSON Data From Response
                    boolean errorValue = response.getBoolean("error");

                    // The server signals failure with error true and supplies the message shown to
                    // the user.
                    if (errorValue) {
                        String errorMessageValue = response.getString("errorMessage");
                        displayWashCodeErrorAlert(errorMessageValue);
                    }
                    else {
                        final String washCodeValue = response.getString("washCode");
                        final String barcodeValue = response.getString("barcodeValue");

                        // Update the Wash Code and Barcode Displayed
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("INFO", "Main UI Thread... Update Wash Code Value [" + washCodeValue + "], Barcode Value [" + barcodeValue + "]");
                                    sWashCode = washCodeValue;
                                    sBarcodeValue = barcodeValue;
                                    washCodeTimestampUTC = System.currentTimeMillis();

                                    refreshView();
                                }
                            });
                        }
                        else {
                            Log.i("INFO", "Update Wash Code Value [" + washCodeValue + "], Barcode Value [" + barcodeValue + "]");
                            sWashCode = washCodeValue;
                            sBarcodeValue = barcodeValue;
                            washCodeTimestampUTC = System.currentTimeMillis();

                            refreshView();
                        }

                        // Store User Parameters in Shared Preferences
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_RAIN_CHECK", washCodeValue);
                        editor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_BARCODE_RAIN_CHECK", barcodeValue);
                        editor.putLong("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_RAIN_CHECK_TIMESTAMP", washCodeTimestampUTC);
                        editor.putString("com.brarotra.BraroTraCarWash.KEY_RAIN_CHECK_WASH_ID", rainCheckWashId);
                        editor.putString("com.brarotra.BraroTraCarWash.KEY_RAIN_CHECK_WASH_PACKAGE_NAME", sCarWashProgramName);
                        editor.putString("com.brarotra.BraroTraCarWash.KEY_RAIN_CHECK_POS_TYPE", sPosType);
                        editor.putString("com.brarotra.BraroTraCarWash.KEY_RAIN_CHECK_BARCODE_TYPE", sBarcodeType);
                        editor.putString("com.brarotra.BraroTraCarWash.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
                        editor.commit();
                    }
                }
                catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };

        // Network, timeout and HTTP errors all end here, and the user gets a generic message with
        // the Cancel and Contact Support choices.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Rain Check)... Error Message [" + error.getMessage() + "]");

                displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        // Build Request Header
        final String X_BEACON_MOBILE_ACCESS_TOKEN = "X-Beacon-Mobile-Access-Token";

        // A null body makes this a GET. Afterward caching is turned off, and the retry policy's -1
        // retries makes the first failure go straight to errorListener without resending.
        JsonObjectRequest request = new JsonObjectRequest(httpUrl, null, washCodeResponseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Add Headers Here That Should Be Added to Every Web Service Request
                // Web Service Access Token
                Map<String, String> headers = new HashMap<>();
                // The access token from AppManager is attached as a header on this request.
                headers.put(X_BEACON_MOBILE_ACCESS_TOKEN, AppManager.getInstance().getAccessToken());

                return headers;
            }
        };

        // Set Cache to Off
        request.setShouldCache(false);

        // Set Retry Policy
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add Request to HTTP Request Queue
        AppManager.getInstance().httpRequestQueue.add(request);

        // The request runs asynchronously on the shared queue, so this log line precedes either
        // listener.
        Log.i("INFO", "Invoked Web Service at URL [" + httpUrl + "]");
    }
}
