/*
 * Shows a fleet-account car wash code to the customer and tracks it until the wash is done.
 * onViewCreated gathers state from the fragment arguments and replaces it with a code stored in
 * SharedPreferences if one exists. Otherwise it requests a new code from the wash code web
 * service; the reply is shown through refreshView and saved so the screen can be restored later.
 * When the code comes with a pre-authorization transaction id, a Timer polls the transaction
 * status service every 1.5 seconds, and a completed status stops the timer and enables the button.
 * Finishing clears the stored state and switches the tab activity to the check-in fragment, while
 * onStart and onStop raise and restore window brightness around the barcode.
 */
package com.brarotra.BraroTraCarWash.fragments;

import android.annotation.SuppressLint;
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashFleetWashCodeFragment extends Fragment {

    /**
     * Host context, set by both onAttach overloads and set to null in onDetach; dialogs, Picasso
     * loads and animations in this class are built from it.
     */
    Context context;
    /**
     * Window brightness as it was when onStart ran, written back by onStop.
     */
    float currentScreenBrightness;

    /**
     * State of the current wash code. onViewCreated fills these from defaults, then from the
     * fragment arguments, then replaces all of them with the stored copy when a stored code
     * exists. A successful fetch sets the code, barcode and transaction id and persists the whole
     * set.
     */
    String sCarWashProgramName, sCarWashServiceId, sCarWashProgramId, sWashCode, sPreAuthorizationTransactionId, sBarcodeValue,
            sPosType, sBarcodeType, sBarcodePercentWidth;
    /**
     * Creation time of the wash code in epoch milliseconds. 0 means no code has been issued yet,
     * and refreshView then hides the timestamp label.
     */
    long washCodeTimestampUTC;
    TextView programName, washCodeValue, thankYou, companyNameText, washCodeTimestamp;
    ImageView barcodeImageViewTopScreen;
    Button finishedButton;
    /**
     * Polling timer for the transaction status. It is non-null only between setupStatusCheckTimer
     * and stopStatusCheckTimer.
     */
    Timer timer;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onAttach(Context)...");
        // Both onAttach overloads forward here, so the context field is set whichever one the
        // platform calls; a second call simply stores the same host again.
        onAttachToContext(context);

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);

    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_fleet_wash_code,
                container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onViewCreated...");

        //update app logo
        String logoImageURL = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("carWashLogoImageUrl");
        final ImageView imgLogo = (ImageView) view.findViewById(R.id.img_car_wash_fleet_app_logo);
        // Picasso loads the logo asynchronously; the image view stays empty until the download
        // completes.
        Picasso.with(this.context).load(logoImageURL).into(imgLogo);

        programName = (TextView) view.findViewById(R.id.text_car_wash_fleet_program_name);

        //default values
        sWashCode = ".....";
        // These defaults hold when neither the arguments nor the stored preferences supply a
        // value. The "....." code is what shows on screen until a fetched code arrives.
        sBarcodeValue = "";
        sPreAuthorizationTransactionId = "";
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";
        washCodeTimestampUTC = 0;
        sPosType = "";

        Bundle bundle = getArguments();
        // The arguments carry a serialized map under BUNDLE_PARAMETERS_MAP. For the POS type,
        // barcode type and width, a missing key keeps the default instead of storing null.
        HashMap parameterPassed = (HashMap) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        if(parameterPassed != null) {
            sCarWashServiceId = (String)parameterPassed.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_SERVICE_ID");
            sCarWashProgramId = (String)parameterPassed.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID");
            sCarWashProgramName = (String)parameterPassed.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME");
            sPosType = (parameterPassed.get("com.brarotra.BraroTraCarWash.KEY_POS_TYPE") == null) ?
                    "" : (String) parameterPassed.get("com.brarotra.BraroTraCarWash.KEY_POS_TYPE");
            sBarcodeType = (parameterPassed.get("com.brarotra.BraroTraCarWash.KEY_BARCODE_TYPE") == null) ?
                    "code39" : (String)parameterPassed.get("com.brarotra.BraroTraCarWash.KEY_BARCODE_TYPE");
            sBarcodePercentWidth = (parameterPassed.get("com.brarotra.BraroTraCarWash.KEY_BARCODE_PERCENT_WIDTH") == null) ?
                    "0.9" : (String)parameterPassed.get("com.brarotra.BraroTraCarWash.KEY_BARCODE_PERCENT_WIDTH");
        }

        // Stored wash state, written by getCarWashCodeFleet after a successful fetch and cleared
        // by resetStoredParameters. The defaults passed here match the defaults set above.
        SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String washCode = sharedPrefs.getString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_FLEET", "");
        String barcodeValue = sharedPrefs.getString("com.brarotra.BraroTraCarWash.KEY_WASH_BARCODE_FLEET", "");
        long washTimestampUTC = sharedPrefs.getLong("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_FLEET_TIMESTAMP", 0);
        String selectedServiceId = sharedPrefs.getString("com.brarotra.BraroTraCarWash.KEY_SELECTED_SERVICE_ID", "");
        String selectedProgramId = sharedPrefs.getString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID", "");
        String selectedProgramName = sharedPrefs.getString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME", "");
        String preAuthorizationTransactionId = sharedPrefs.getString("com.brarotra.BraroTraCarWash.KEY_TRANSACTION_ID", "");
        String posType = sharedPrefs.getString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_FLEET_POS_TYPE", "");
        String barcodeType = sharedPrefs.getString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_FLEET_BARCODE_TYPE", "code39");
        String barcodePercentWidth = sharedPrefs.getString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_FLEET_BARCODE_PERCENT_WIDTH", "0.9");

        // A non-empty stored code means a code was issued and not yet finished, so the whole
        // stored set replaces the argument values, program id and name included. Returning to this
        // screen therefore shows the same code instead of requesting another.
        if(!washCode.isEmpty()) {
            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + washCode + "], Program ID [" + selectedProgramId + "], Program Name [" + selectedProgramName + "]");
            sWashCode = washCode;
            sBarcodeValue = barcodeValue;
            washCodeTimestampUTC = washTimestampUTC;
            sCarWashServiceId = selectedServiceId;
            sCarWashProgramId = selectedProgramId;
            sCarWashProgramName = selectedProgramName;
            sPreAuthorizationTransactionId = preAuthorizationTransactionId;
            sPosType = posType;
            sBarcodeType = barcodeType;
            sBarcodePercentWidth = barcodePercentWidth;
            // Polling resumes only for a stored code with a pending transaction. The views are
            // looked up below this call, but the first tick runs 1500 ms later, after they are
            // assigned.
            if(!sPreAuthorizationTransactionId.isEmpty())
                setupStatusCheckTimer();
        }

        thankYou = (TextView) view.findViewById(R.id.text_car_wash_fleet_thank_you);
        washCodeValue = (TextView) view.findViewById(R.id.text_car_wash_fleet_wash_code);
        washCodeTimestamp = (TextView) view.findViewById(R.id.text_car_wash_fleet_wash_code_timestamp);

        barcodeImageViewTopScreen = (ImageView) view.findViewById(R.id.img_car_wash_fleet_barcode_top_screen);
        String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // The barcode image shows only when the styles value is exactly "Y"; any other or missing
        // value hides it with GONE, so it takes no space in the layout.
        int barcodeVisibility = (!displayWashBarcode.isEmpty() && displayWashBarcode.equals("Y")) ? View.VISIBLE : View.GONE;
        barcodeImageViewTopScreen.setVisibility(barcodeVisibility);
        TextView instructions = (TextView) view.findViewById(R.id.text_car_wash_fleet_instructions);

		/* Special instructions for time-charged washes */
        if(parameterPassed != null && ((String)parameterPassed.get("com.brarotra.BraroTraCarWash.KEY_TIME_CHARGE")).equals("Y")) {
            instructions.setText("Please have the cashier scan this code");
        }

        // These branches run after the time-charge instruction is set, so a matched POS type
        // replaces that text. Each matched type sets its own instruction and resizes the code
        // text; an empty or unlisted type leaves both as they are.
        if(!sPosType.isEmpty() && "drb".equals(sPosType)) {
            instructions.setText("Scan or enter this wash code");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if(!sPosType.isEmpty() && "ics".equals(sPosType)) {
            //instructions may be overridden by the app content, otherwise scanning is presented as optional
            String instructionText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
            // A non-empty washCodeInstructionsIcs value from the app content takes precedence over
            // the built-in sentence.
            instructions.setText(!instructionText.isEmpty() ? instructionText :
                    "Scan barcode at top of screen or select enter wash code button to manually enter this code");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if(!sPosType.isEmpty() && "washify".equals(sPosType)) {
            //For a Washify POS, direct user to scan code on screen or enter into barcode reader
            instructions.setText("Scan barcode at top of screen or enter this wash code");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if(!sPosType.isEmpty() && "unitec".equals(sPosType)) {
            instructions.setText("Scan barcode at top of screen");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if(!sPosType.isEmpty() && "hamilton".equals(sPosType)) {
            instructions.setText("Please scan or enter code at kiosk");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppManager.getInstance().getPixelValueFromDpValue(30));
        }

        String companyNameText = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("companyName");
        // The local companyNameText string shadows the field, so the field is reached through
        // this.
        this.companyNameText = (TextView) view.findViewById(R.id.text_car_wash_fleet_company_name);
        // An empty companyName gives "Fleet Account"; otherwise the name follows in parentheses.
        String text = (companyNameText.isEmpty()) ? "Fleet Account" : "Fleet Account (" + companyNameText + ")";
        this.companyNameText.setText(text);

        finishedButton = (Button) view.findViewById(R.id.button_car_wash_fleet_finished);
        finishedButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed FINISHED...");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // A program id of exactly "vacuum" skips the confirmation: stored state is cleared
                // and the check-in fragment is shown at once.
                if(sCarWashProgramId.equals("vacuum")) {
                    //when purchasing a pure Vacuum service, there is no wash so the wash code fragment should not be displayed;
                    //redirect to the Car Wash Fleet Check In Fragment
                    resetStoredParameters();
                    ((TabsActivity)getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
                } else {
                    //rather than redirecting to main screen, a message should be displayed to confirm they are done with the wash
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                    String alertTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
                    // An empty title or message from the app content falls back to the built-in
                    // text.
                    alertTitle = (alertTitle.isEmpty()) ? "Finished Your Wash?" : alertTitle;
                    String alertMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");
                    alertMessage = (alertMessage.isEmpty()) ? "Have you already entered your wash code into the teller? Tap \"Yes\" if your wash is complete and you have used your code." : alertMessage;

                    alertDialog.setTitle(alertTitle);
                    alertDialog.setMessage(alertMessage);
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // Only Yes clears the stored code and leaves. No just dismisses, so the code
                    // stays both on screen and in storage.
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            displayNextView();
                        }
                    });
                    alertDialog.show();
                }
            }
        });

        // Runs before any fetch, so a fresh screen first shows the "....." placeholder and no
        // barcode, while a restored screen shows its stored code straight away.
        refreshView();

        // The local washCode read from storage decides the fetch, not the field, which holds the
        // placeholder when nothing was stored.
        if(washCode.isEmpty())
            getCarWashCodeFleet(sCarWashProgramId, sCarWashServiceId); //no stored wash code, so query web service for a new one

        final TextView thankYouText = (TextView) view.findViewById(R.id.text_car_wash_fleet_thank_you);
        final TextView instructionsText = (TextView) view.findViewById(R.id.text_car_wash_fleet_instructions);

        String backgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String backgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

        // A color counts as defined only if it is non-empty, is not the text "null" (which
        // org.json's optString returns for a JSON null) and contains "rgb".
        boolean bTopLeftColorIsDefined = backgroundColorTopLeft != null && !"null".equals(backgroundColorTopLeft)
                && !backgroundColorTopLeft.isEmpty() && backgroundColorTopLeft.indexOf("rgb") >= 0;
        boolean bBottomRightColorIsDefined = backgroundColorBottomRight != null && !"null".equals(backgroundColorBottomRight)
                && !backgroundColorBottomRight.isEmpty() && backgroundColorBottomRight.indexOf("rgb") >= 0;

        // Both gradient ends must be defined for the two-color background. Otherwise a single
        // membership color is tried, and if that is not usable either, the layout's own background
        // stays.
        if(bTopLeftColorIsDefined && bBottomRightColorIsDefined) {
            int[] colors = {AppManager.getInstance().getColorWithRGB(backgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(backgroundColorBottomRight)};
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradient.setShape(GradientDrawable.RECTANGLE);
            finishedButton.setBackground(gradient);
        } else if(!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
            int backgroundColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
            GradientDrawable gradient = new GradientDrawable();
            gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradient.setShape(GradientDrawable.RECTANGLE);
            gradient.setColor(backgroundColor);
            finishedButton.setBackground(gradient);
        }

        //perform animations
        Animation AnimationFadeInTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation AnimationFadeInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation AnimationFadeInBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        // The left-slide animation object is shared by three views, so they slide in together.
        imgLogo.startAnimation(AnimationFadeInTop);
        thankYouText.startAnimation(AnimationFadeInLeft);
        programName.startAnimation(AnimationFadeInLeft);
        instructionsText.startAnimation(AnimationFadeInLeft);
        finishedButton.startAnimation(AnimationFadeInBottom);

        AppManager.getInstance().configureActionButtonFont(context, finishedButton);

        /* Once the layout is complete, the layout needs to be updated for small screens to avoid
         * text overlap.
         */
        final RelativeLayout contentContainer = (RelativeLayout) view.findViewById(R.id.container_car_wash_fleet_wash_code);
        // The positions read in checkSmallScreenLayout are valid only after layout, so the check
        // waits for the first global layout pass.
        contentContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Ensure you call it only once:
                        checkSmallScreenLayout();
                        // Removing the listener keeps later layout passes from running the check
                        // again.
                        contentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onStart...");
        super.onStart();

        // The current brightness is saved before being forced to BRIGHTNESS_OVERRIDE_FULL so that
        // onStop can put it back. If the saved value is the platform's "no override" value,
        // restoring it hands control back to the system setting.
        WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
        // The brightness is saved whether or not it is about to be changed, so onStop always has a
        // value to restore.
        currentScreenBrightness = params.screenBrightness;
        String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if(!displayWashBarcode.isEmpty() && displayWashBarcode.equals("Y")) {
            // Brightness is forced only when the barcode image is enabled; otherwise the window
            // attributes are left untouched.
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            getActivity().getWindow().setAttributes(params);
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onStop...");
        super.onStop();

        WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
        // Restores unconditionally; when onStart did not force brightness, this writes back the
        // same value it read.
        params.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(params);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onDetach...");
        super.onDetach();

        // Clearing the context and stopping the timer ends polling once the fragment leaves its
        // activity. processTransactionStatusUpdate also checks getActivity, so a reply still in
        // flight does not touch the UI.
        this.context = null;
        stopStatusCheckTimer();
    }

    /* Private Methods */

    private void refreshView() {
        // Pushes the current field values into the views: program name and code, the barcode
        // image, the button state and the timestamp label with its six-hour age check. It is
        // called on each view creation and after each successful fetch.
        Log.i("INFO", "Refresh View...");

        programName.setText(sCarWashProgramName);
        washCodeValue.setText(sWashCode);

        String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // The barcode loads only when it is enabled and a barcode value exists. Before a fetch the
        // value is empty, so no image request is made then.
        if(!displayWashBarcode.isEmpty() && displayWashBarcode.equals("Y") && !sBarcodeValue.isEmpty()) {
            try {
                // The value is URL-encoded into the query, and the barcode type selects the
                // symbology through codetype.
                String imageURLString = "https://www.vendor.example/lib/barcode/barcode.php?text=" +
                        URLEncoder.encode(sBarcodeValue, "UTF-8") + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";

                // A "qrcode" type switches to the QR endpoint, keyed by the app id and the raw
                // value.
                if(sBarcodeType.equals("qrcode"))
                    imageURLString = "https://www.vendor.example/lib/qrcode/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&code=" + sBarcodeValue;

                Log.i("INFO", "Barcode Image URL ["+imageURLString+"]");

                // Picasso shows the loading drawable until the image arrives, then calls back on
                // success or error.
                Picasso.with(context).load(imageURLString).placeholder(R.drawable.barcode_image_loading).into(barcodeImageViewTopScreen, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.i("INFO", "Barcode Image Load Callback Success");
                        // Widths below 0.9 shrink the image to that fraction of the screen width,
                        // and 0.9 or more keeps the layout width. For example, 0.5 on a
                        // 1080-pixel-wide screen gives 540 pixels, and a QR code also gets a
                        // height of 540 so it stays square.
                        if(Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9")) {
                            DisplayMetrics displaymetrics = new DisplayMetrics();
                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                            int screenWidth = displaymetrics.widthPixels;
                            int width = (int) (Double.valueOf(sBarcodePercentWidth) * screenWidth);
                            Log.i("INFO", "Barcode Image... Window Width ["+screenWidth+"], Full Screen Percentage ["+sBarcodePercentWidth+"], Updated Width ["+width+"]");
                            barcodeImageViewTopScreen.getLayoutParams().width = width;
                            if (sBarcodeType.equals("qrcode")) {
                                barcodeImageViewTopScreen.getLayoutParams().height = width;
                            }

                            // requestLayout makes the changed layout params take effect.
                            barcodeImageViewTopScreen.requestLayout();
                        }
                    }
                    @Override
                    public void onError() {
                        Log.i("INFO", "Barcode Image Load Callback Error");
                    }
                });
            } catch(Exception e) {
                // An exception from encoding or from starting the load is logged, and the rest of
                // refreshView still runs.
                Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
            }
        }
        Log.i("INFO", "Display Barcode ["+displayWashBarcode+"], Barcode Value ["+sBarcodeValue+"]");

        // A non-empty transaction id means the pre-authorized transaction is still open and the
        // status poll is waiting for it to complete.
        boolean transactionPending = !sPreAuthorizationTransactionId.isEmpty();

        if(transactionPending) {
            /* Get passed in parameters */
            Bundle bundle = getArguments();
            HashMap parameterPassed = (HashMap) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

            // A time-charged wash tells the user to show the phone to the cashier; other pending
            // transactions show "Start Cleaning".
            if(parameterPassed != null && ((String)parameterPassed.get("com.brarotra.BraroTraCarWash.KEY_TIME_CHARGE")).equals("Y"))
                finishedButton.setText("Show Phone to Cashier");
            else
                finishedButton.setText("Start Cleaning");
        }

        // The button stays disabled while a transaction is pending. processTransactionStatusUpdate
        // enables it again when the server reports completion.
        finishedButton.setEnabled(!transactionPending);

        if(washCodeTimestampUTC > 0) {
            washCodeTimestamp.setVisibility(View.VISIBLE);
            // Formats the day, abbreviated month, year and 12-hour time using the default locale
            // and time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");
            String dateString = sdf.format(new Date(washCodeTimestampUTC));
            washCodeTimestamp.setText("Created on " + dateString);

            double millis = System.currentTimeMillis();

            // 21600000 ms is 6 × 60 × 60 × 1000, which is six hours. A code stamped at T raises
            // the alert once the clock passes T + 21,600,000. A code just fetched carries the
            // current time and does not alert on that refresh, while an old stored code alerts on
            // each refreshView call.
            if(millis > washCodeTimestampUTC + 21600000L) {
                //alert user if the wash code was generated more than 6 hours ago
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Old Wash Code Alert");
                alertDialog.setMessage("The wash code displayed on this screen was generated on " + dateString + ".\n\nIf this is a previously used code, please " +
                        "tap the \"Finished\" button on this screen and generate a new code.");
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
            Log.i("INFO", "Wash Code Generated Timestamp ["+washCodeTimestampUTC+"], Current Timestamp ["+millis+"]");
        } else {
            // With no creation time, the label is removed from the layout with GONE.
            washCodeTimestamp.setVisibility(View.GONE);
        }
    }

    private void checkSmallScreenLayout() {
        Log.i("INFO", "Check Small Screen Layout...");

        // getTop and getBottom come from the finished layout pass.
        int companyTopY = companyNameText.getTop();
        int washCodeBottomY = washCodeValue.getBottom();
        Log.i("INFO", "Global Layout Complete... Company Name Text Top Y [" + companyTopY + "], Wash Code Bottom Y [" + washCodeBottomY + "]");
        //only hide the "Thank You" label and company name label if their vertical positions overlap with the wash code
        if(washCodeBottomY > companyTopY && companyNameText.getVisibility() == View.VISIBLE) {
            thankYou.setVisibility(View.GONE);
            companyNameText.setVisibility(View.GONE);
        }
    }

    private void resetStoredParameters() {
        // Clears each key that getCarWashCodeFleet stores and leaves the review-prompt counters
        // alone. With an empty stored code, the next onViewCreated ignores the rest and fetches a
        // new code. commit writes synchronously, before any navigation that follows.
        Log.i("INFO", "Reset Stored Parameters");

        //reset stored parameters for the wash transaction
        SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_FLEET", "");
        editor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_BARCODE_FLEET", "");
        editor.putLong("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_FLEET_TIMESTAMP", 0);
        editor.putString("com.brarotra.BraroTraCarWash.KEY_SELECTED_SERVICE_ID", "");
        editor.putString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID", "");
        editor.putString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME", "");
        editor.putString("com.brarotra.BraroTraCarWash.KEY_TRANSACTION_ID", "");
        editor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_FLEET_POS_TYPE", "");
        editor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_FLEET_BARCODE_TYPE", "");
        editor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_FLEET_BARCODE_PERCENT_WIDTH", "");
        editor.commit();
    }

    private void displayWashCodeErrorAlert(String message) {
        Log.i("INFO", "Display Wash Code Error Alert [" + message + "]");

        // This alert can be raised from a network callback after onDetach has cleared the
        // context. With no activity there is nowhere to show it, so it is dropped.
        if(getActivity() == null)
            return;
        // The context field is null after onDetach, so the activity serves as the dialog context
        // in that case.
        Context alertContext = (context == null) ? getActivity() : context;
        AlertDialog alertDialog = new AlertDialog.Builder(alertContext).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(message);
        // Cancel leaves for the check-in fragment. The stored code is still empty on this path, so
        // there is nothing to clear.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((TabsActivity)getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
            }
        });
        // Contact Support dismisses the dialog and opens email or the phone dialer, depending on
        // contactUsMethod.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                contactSupport();
            }
        });
        alertDialog.show();
    }

    private void contactSupport() {
        String method = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");
        Log.i("INFO", "Contact Support ["+method+"]");

        // Any method other than "email", including an empty one, falls through to the phone
        // dialer.
        if(!method.isEmpty() && method.equals("email")) {
            String emailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
            // ACTION_SEND goes through a chooser so the user picks a mail app. The body starts
            // with blank lines, so the device details sit below where the user types.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/email");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ emailAddress });
            intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n"+Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.2");
            startActivity(Intent.createChooser(intent, "Send Email"));
        } else {
            String phoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call
            // itself.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(callIntent);
        }
    }

    private void setupStatusCheckTimer() {
        Log.i("INFO", "Setup Status Check Timer");

        // The null check makes repeated calls harmless, so only one timer polls at a time.
        if(timer == null) {
            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };

            // Timer runs the task on its own background thread, first after 1500 ms and then 1500
            // ms after each run. Each tick only enqueues a request and returns, so requests go out
            // every 1.5 s whether or not earlier ones have answered.
            timer.schedule(task, 1500L, 1500L);
        }
    }

    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");

        if(timer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is set to null to let
            // setupStatusCheckTimer build a new one.
            timer.cancel();
            timer = null;
        }
    }

    private void processTransactionStatusUpdate(final JSONObject json) {
        Log.i("INFO", "Process Transaction Status Update");

        // A status reply that arrives after the fragment is detached is dropped.
        if(getActivity() == null)
            return;

        // The dialog and button changes are posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Log.i("INFO", "UI Thread Run Method");
                // Only "Y" in transactionComplete acts. Any other value or a missing field leaves
                // the screen unchanged, and polling continues.
                boolean transactionComplete = json.optString("transactionComplete").equals("Y");
                if(transactionComplete) {
                    String totalAmount = json.optString("totalAmount");
                    // For example, a totalAmount of "12.50" with the symbol "$" reads "charged
                    // $12.50". The amount is inserted exactly as the server sends it.
                    String message = "Your company's fleet account has been charged " + AppManager.getInstance().getCurrencySymbol() + totalAmount +
                            " for your total wash time. Thank you for your visit!";
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Transaction Complete!");
                    alertDialog.setMessage(message);
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            displayNextView();
                        }
                    });
                    alertDialog.show();

                    // Stopping the timer ends polling. The button becomes an enabled "Finished",
                    // so if the dialog is dismissed without OK, the user can still leave through
                    // the Finished confirmation.
                    stopStatusCheckTimer();
                    finishedButton.setText("Finished");
                    finishedButton.setEnabled(true);
                }
            }
        });
    }

    private void displayNextView() {
        Log.i("INFO", "Display Next View");

        // Clearing storage before navigating means a later visit fetches a fresh code instead of
        // restoring this one.
        resetStoredParameters();
        ((TabsActivity)getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
    }

    @SuppressLint("SimpleDateFormat")
    private void getCarWashCodeFleet(String programId, String serviceId) {
        Log.i("INFO", "Get Car Wash Code... Program ID ["+programId+"], Service ID ["+serviceId+"]");

        // Requests a new wash code for the given program and service. The query carries the app
        // id, the stored location and user email, today's date as yyyy-MM-dd and the optional
        // pre-authorization amount, with each free-text value passed through Uri.encode.
        SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String currentEmailAddress = sharedPrefs.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPrefs.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
        // The date comes from the device clock in its default time zone; it is made of digits and
        // dashes, so it needs no encoding.
        String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String preAuthorizationAmount = "";

        //if passed in parameters, set the pre-authorization amount
        Bundle bundle = getArguments();
        HashMap parameterPassed = (HashMap) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        if(parameterPassed != null) {
            // Without a pre-authorization amount in the arguments, an empty preauthamount is sent.
            if(parameterPassed.get("com.brarotra.BraroTraCarWash.KEY_PRE_AUTHORIZATION_AMOUNT") != null)
                preAuthorizationAmount = (String)parameterPassed.get("com.brarotra.BraroTraCarWash.KEY_PRE_AUTHORIZATION_AMOUNT");
        }

        String webServiceUrl = "https://www.vendor.example/ws/mobile/getcarwashcodefleet.php?appid=" + AppManager.getInstance().getAppId() +
                "&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(currentEmailAddress) + "&programid=" + Uri.encode(programId) +
                "&serviceid=" + Uri.encode(serviceId) + "&localtime=" + currentDate + "&preauthamount=" + Uri.encode(preAuthorizationAmount);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code Fleet) = ["+response.toString()+"]");
                try {
                    // getBoolean and getString throw JSONException when a field is missing or has
                    // the wrong type. The catch below then logs it, and nothing is shown or
                    // stored.
                    boolean isError = response.getBoolean("error");

                    if(isError) {
                        String errorMessage = response.getString("errorMessage");
                        // The server's own errorMessage text is what the user sees in the alert.
                        displayWashCodeErrorAlert(errorMessage);
                    } else {
                        final String washCode = response.getString("washCode");
                        final String barcodeValue = response.getString("barcodeValue");
                        final String transactionId = response.getString("transactionId");

                        // With no activity to post to, the fields are set and refreshView runs on
                        // the callback's thread.
                        if(getActivity() == null) {
                            Log.i("INFO", "Update Wash Code Value ["+washCode+"], Barcode Value ["+barcodeValue+"]");
                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            sPreAuthorizationTransactionId = transactionId;
                            washCodeTimestampUTC = System.currentTimeMillis();
                            refreshView();
                        } else  {

                            // While attached, the field updates and refresh are posted to the UI
                            // thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value ["+washCode+"], Barcode Value ["+barcodeValue+"], Transaction ID ["+transactionId+"]");
                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    sPreAuthorizationTransactionId = transactionId;
                                    washCodeTimestampUTC = System.currentTimeMillis();
                                    refreshView();
                                }
                            });
                        }


                        // This reads the field, not the local transactionId.
                        // Activity.runOnUiThread runs its action at once only when called on the
                        // UI thread. The field updates above must therefore have run on this
                        // thread before this line, both for the timer to start and for the new
                        // timestamp to be persisted below.
                        // Once detached, the stored transaction id lets onViewCreated resume polling.
                        if(getActivity() != null && !sPreAuthorizationTransactionId.isEmpty())
                            setupStatusCheckTimer();

                        // Persisted so that onViewCreated can restore this code if the screen is
                        // rebuilt before the wash is finished.
                        SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_FLEET", washCode);
                        editor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_BARCODE_FLEET", barcodeValue);
                        editor.putLong("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_FLEET_TIMESTAMP", washCodeTimestampUTC);
                        editor.putString("com.brarotra.BraroTraCarWash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        editor.putString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        editor.putString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        editor.putString("com.brarotra.BraroTraCarWash.KEY_TRANSACTION_ID", sPreAuthorizationTransactionId);
                        editor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_FLEET_POS_TYPE", sPosType);
                        editor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_FLEET_BARCODE_TYPE", sBarcodeType);
                        editor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_FLEET_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);

                        // Only codes whose program id does not contain "vacuum" count. For
                        // example, both counters at 2 become 3. Unlike the Finished button's exact
                        // match, any id containing "vacuum" is skipped here. Restored codes never
                        // reach this point, because the fetch runs only when no code is stored.
                        if(!sCarWashProgramId.contains("vacuum")) {
                            //only add to value if wash was requested
                            int washInteractionCount = sharedPrefs.getInt("com.brarotra.BraroTraCarWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                            washInteractionCount += 1;
                            editor.putInt("com.brarotra.BraroTraCarWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", washInteractionCount);
                            washInteractionCount = sharedPrefs.getInt("com.brarotra.BraroTraCarWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
                            washInteractionCount += 1;
                            editor.putInt("com.brarotra.BraroTraCarWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", washInteractionCount);
                        }
                        // commit applies all the puts together, counters included, in one
                        // synchronous write.
                        editor.commit();
                    }
                } catch(JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Fleet)... Error Message ["+error.getMessage()+"]");

                // Network and HTTP failures show a fixed message instead of the Volley error text.
                String errorMessage = "An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                displayWashCodeErrorAlert(errorMessage);
            }
        };

        // With a null body, Volley sends a GET; the override adds the access token header to the
        // request.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(webServiceUrl, null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String,String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is off, so each request reaches the server and returns a new code.
        jsObjRequest.setShouldCache(false);
        // DefaultRetryPolicy(0, -1, DEFAULT_BACKOFF_MULT) sets no socket timeout. The retry count starts at zero and
        // may not exceed -1, so the request is sent once and never resent after a failure or
        // timeout.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsObjRequest);

        Log.i("INFO", "Invoked Web Service at URL ["+webServiceUrl+"]");
    }

    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");

        // Runs on the Timer thread at each tick and reads sPreAuthorizationTransactionId as it
        // stands at that moment.
        Map params = new HashMap();
        String transactionStatusUrl = "https://www.vendor.example/ws/exacta/gettransactionstatus.php";
        //simply add the transactionId to map that will be instantiated into JSON
        params.put("id", sPreAuthorizationTransactionId);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");
                // Each successful reply goes to processTransactionStatusUpdate, which acts only on
                // a completed status.
                processTransactionStatusUpdate(response);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed poll is only logged; the timer keeps running, so the next tick tries
                // again.
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
            }
        };


        // A non-null JSON body makes Volley send a POST with {"id": transaction id} as the body.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(transactionStatusUrl, new JSONObject(params), listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String,String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is off, so each poll reaches the server and reflects the current status.
        jsObjRequest.setShouldCache(false);
        // Same policy as the wash code request: each poll is sent once, with no socket timeout and
        // no resend.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsObjRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + transactionStatusUrl + "], Post Parameters [" + params.toString() + "]");
    }

}
