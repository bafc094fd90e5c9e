/*
 * Shows a member wash code for a chosen car wash program, fetched from a web service or restored
 * from shared preferences, together with an optional barcode image, the vehicle's details and the
 * program's extras. onViewCreated fills the fields in layers (defaults, then fragment arguments,
 * then stored values), styles the views from the app's JSON content, and calls refreshView, which
 * draws everything from those fields and may raise alerts. A successful getCarWashCode response
 * updates the same fields and saves them for later restore. If the response carries a transaction
 * id, a timer polls its status every 1.5 seconds until it reports completion or the fragment
 * detaches. Confirming Finished, or acknowledging completion, clears the stored values and
 * switches to the summary screen, so the next visit fetches a fresh code.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMemberClubWashCodeFragment extends Fragment {
    /**
     * The service id, program id and program name come from the arguments or, when an earlier code
     * is restored, from shared preferences.
     */
    String sCarWashServiceId;
    String sCarWashProgramId;
    String sCarWashProgramName;

    /**
     * Set on attach and cleared in onDetach; it serves as the context for Picasso and for the
     * dialogs.
     */
    Context context;
    ImageView barcodeImageViewTopScreen;
    TextView programName;
    TextView vehicleMakeModelColor, vehicleMakeModelColorUnderTopBarcode;
    TextView licensePlateNumber, licensePlateNumberUnderTopBarcode;
    TextView washCodeValue;
    TextView washCodeTimestamp;
    Button finishedButton;
    TextView thankYou;
    /**
     * Window brightness saved in onStart and written back in onStop.
     */
    float currentScreenBrightness;
    /**
     * Code text shown on screen; it holds "....." until a code is fetched or restored.
     */
    String sWashCode;
    /**
     * Value encoded in the barcode image; while it is empty no image is requested.
     */
    String sBarcodeValue;
    /**
     * Non-empty while a pre-authorised transaction is pending; it keeps the Finished button
     * disabled and is the id sent by status polling.
     */
    String sPreAuthorizationTransactionId;
    /**
     * The POS type selects the instruction text. The barcode type selects the image URL, with
     * "qrcode" using a separate service and any other value passed as the code type.
     */
    String sPosType;
    String sBarcodeType;
    /**
     * Fraction of the window width, kept as text and parsed when the barcode image loads; "0.9" or
     * more keeps the layout's width.
     */
    String sBarcodePercentWidth;
    String sVehicleId;
    /**
     * "Y" or "N" from the latest wash code response; it is not saved in preferences.
     */
    String sLimitReached;
    /**
     * Creation time in milliseconds since the epoch; 0 means no code exists yet.
     */
    long washCodeTimestampUTC;
    /**
     * Non-null only while status polling runs.
     */
    Timer timer;
    /**
     * Extras chosen with the program, listed after the program name; the list is empty by default.
     */
    ArrayList<CarWashExtraItem> selectedCarWashExtras = new ArrayList<>();

    /**
     * Both attach overloads route to one setter, so the context is stored whichever overload the
     * platform calls; where both are called, each simply stores its argument.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_wash_code, container, false);
    }

    /**
     * Fields are layered in order: defaults first, then argument values, then stored preferences
     * when a stored code exists. The views are then styled before refreshView draws them. A code
     * is requested only when none was restored. The "styles" and "carwashmembership" objects are
     * read through optJSONObject and used directly, so they are expected in the app content.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onViewCreated...");

        // Picasso loads the logo asynchronously; the slide-in animation below starts whether or
        // not the image has arrived.
        String beaconLogoUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership")
                .optString("carWashLogoImageUrl");

        ImageView logo = (ImageView)view.findViewById(R.id.img_car_wash_member_club_app_logo);
        Picasso.with(context).load(beaconLogoUrl).into(logo);

        this.programName = (TextView)view.findViewById(R.id.text_car_wash_member_club_program_name);
        // Defaults used when neither the arguments nor stored values supply a value; "....." is
        // the placeholder shown until a real code arrives.
        this.sWashCode = ".....";
        this.sBarcodeValue = "";
        this.sPreAuthorizationTransactionId = "";
        this.washCodeTimestampUTC = 0;
        this.sPosType = "";
        this.sBarcodeType = "code39";
        this.sBarcodePercentWidth = "0.9";
        this.sVehicleId = "";
        this.sLimitReached = "N";

        // getSerializable is called on the arguments bundle directly, so the bundle must exist;
        // only the map inside it may be absent.
        Bundle bundle = this.getArguments();
        @SuppressWarnings("unchecked") HashMap<String, Object> parameters = (HashMap<String, Object>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        if(parameters != null) {
            this.sCarWashServiceId = (String)parameters.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_SERVICE_ID");
            this.sCarWashProgramId = (String)parameters.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID");
            this.sCarWashProgramName = (String)parameters.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME");
            // A missing optional key keeps the same default set above, so none of these fields
            // becomes null. The ids and the name are taken as given and may be null.
            this.sPosType = (parameters.get("com.brarotra.BraroTraCarWash.KEY_POS_TYPE") == null) ? "" : (String)parameters.get("com.brarotra.BraroTraCarWash.KEY_POS_TYPE");
            this.sBarcodeType = (parameters.get("com.brarotra.BraroTraCarWash.KEY_BARCODE_TYPE") == null) ? "code39" : (String)parameters.get("com.brarotra.BraroTraCarWash.KEY_BARCODE_TYPE");
            this.sBarcodePercentWidth = (parameters.get("com.brarotra.BraroTraCarWash.KEY_BARCODE_PERCENT_WIDTH") == null) ? "0.9" : (String)parameters.get("com.brarotra.BraroTraCarWash.KEY_BARCODE_PERCENT_WIDTH");
            this.sVehicleId = (parameters.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID") == null) ? "" : (String)parameters.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID");
            // Extras arrive as one serialized string and are turned back into items; without that
            // string the list stays empty.
            String selectedCarWashProgramExtras = (String)parameters.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_EXTRAS");
            if(selectedCarWashProgramExtras != null) {
                this.selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(selectedCarWashProgramExtras);
            }
        }

        // Restore a previously generated wash code from the shared preferences...
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String storedWashCode = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE", "");
        String storedWashCodeBarcodeValue = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_WASH_BARCODE", "");
        long storedWashCodeTimestampUTC = sharedPreferences.getLong("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_MEMBER_TIMESTAMP", 0);
        String storedCarWashServiceId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_SELECTED_SERVICE_ID", "");
        String storedCarWashProgramId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID", "");
        String storedCarWashProgramName = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME", "");
        String storedPreAuthorizationTransactionId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_TRANSACTION_ID", "");
        String storedPosType = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_MEMBER_POS_TYPE", "");
        String storedBarcodeType = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_MEMBER_BARCODE_TYPE", "code39");
        String storedBarcodePercentWidth = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_MEMBER_BARCODE_PERCENT_WIDTH", "0.9");
        String storedSelectedProgramExtras = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_EXTRAS", "");
        String storedCarWashVehicleId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_MEMBER_CLUB_VEHICLE_ID", "");

        // A non-empty stored code means an earlier code was never finished. Its stored values then
        // replace both the defaults and the arguments, so the screen shows the earlier program
        // even if the arguments name a different one. Extras from the arguments stay when none
        // were stored.
        if(!storedWashCode.isEmpty()) {
            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + storedWashCode + "], Program ID [" + storedCarWashProgramId + "], Program Name [" + storedCarWashProgramName + "]");
            this.sWashCode = storedWashCode;
            this.sBarcodeValue = storedWashCodeBarcodeValue;
            this.washCodeTimestampUTC = storedWashCodeTimestampUTC;
            this.sCarWashServiceId = storedCarWashServiceId;
            this.sCarWashProgramId = storedCarWashProgramId;
            this.sCarWashProgramName = storedCarWashProgramName;
            this.sPreAuthorizationTransactionId = storedPreAuthorizationTransactionId;
            this.sPosType = storedPosType;
            this.sBarcodeType = storedBarcodeType;
            this.sBarcodePercentWidth = storedBarcodePercentWidth;
            this.sVehicleId = storedCarWashVehicleId;
            if(!storedSelectedProgramExtras.isEmpty()) {
                this.selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(storedSelectedProgramExtras);
            }
            // A stored transaction id means a pre-authorised wash was still pending when the
            // screen was left, so status polling resumes.
            if(!this.sPreAuthorizationTransactionId.isEmpty()) {
                this.setupStatusCheckTimer();
            }
        }

        this.vehicleMakeModelColor = (TextView)view.findViewById(R.id.text_car_wash_member_club_vehicle_make_model_color);
        this.licensePlateNumber = (TextView)view.findViewById(R.id.text_car_wash_member_club_license_plate_number);
        this.vehicleMakeModelColorUnderTopBarcode = (TextView)view.findViewById(R.id.text_car_wash_member_club_vehicle_make_model_color_under_top_barcode);
        this.licensePlateNumberUnderTopBarcode = (TextView)view.findViewById(R.id.text_car_wash_member_club_license_plate_number_under_top_barcode);
        this.washCodeValue = (TextView)view.findViewById(R.id.text_car_wash_member_club_wash_code);
        this.barcodeImageViewTopScreen = (ImageView)view.findViewById(R.id.img_car_wash_member_barcode_top_screen);
        String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        int visibility = View.GONE;
        // Only the exact value "Y" shows the barcode view; any other value, including a missing
        // key, leaves it gone.
        if(!displayWashBarcode.isEmpty() && displayWashBarcode.equals("Y")) {
            visibility = View.VISIBLE;
        }
        this.barcodeImageViewTopScreen.setVisibility(visibility);
        this.washCodeTimestamp = (TextView)view.findViewById(R.id.text_car_wash_member_club_wash_code_timestamp);
        TextView instructions = (TextView)view.findViewById(R.id.text_car_wash_member_club_instructions);

        // A time-charge flag of "Y" switches the instructions to the cashier wording. A missing
        // key or a missing map leaves the layout's text.
        String timeChargeFlag = "";
        if(parameters != null) {
            timeChargeFlag = (parameters.get("com.brarotra.BraroTraCarWash.KEY_TIME_CHARGE") != null) ? (String) parameters.get("com.brarotra.BraroTraCarWash.KEY_TIME_CHARGE") : "";
            if (timeChargeFlag.equals("Y")) {
                instructions.setText("Please have the cashier scan this code");
            }
        }
        // This chain runs after the time-charge text, so a matching POS type replaces that text;
        // for example, time charge "Y" with POS type "drb" ends with the drb wording. An empty or
        // unmatched type keeps the current text and size. For "ics", a configured instruction text
        // replaces the built-in one.
        if(!this.sPosType.isEmpty() && "drb".equals(this.sPosType)) {
            instructions.setText("Scan or enter this wash code");
            this.washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if(!this.sPosType.isEmpty() && "ics".equals(this.sPosType)) {
            String customInstructions = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
            instructions.setText(customInstructions.isEmpty() ? "Scan barcode at top of screen or select enter wash code button to manually enter this code" : customInstructions);
            this.washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if(!this.sPosType.isEmpty() && "washify".equals(this.sPosType)) {
            instructions.setText("Scan barcode at top of screen or enter this wash code");
            this.washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if(!this.sPosType.isEmpty() && "unitec".equals(this.sPosType)) {
            instructions.setText("Scan barcode at top of screen");
            this.washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if(!this.sPosType.isEmpty() && "hamilton".equals(this.sPosType)) {
            instructions.setText("Please scan or enter code at kiosk");
            this.washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppManager.getInstance().getPixelValueFromDpValue(30));
        }

        // The click handler reads the program id when the click happens, so the id may come from
        // stored preferences rather than from the arguments.
        this.finishedButton = (Button)view.findViewById(R.id.button_car_wash_member_club_finished);
        this.finishedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed FINISHED...");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // A program id equal to "vacuum" skips the confirmation and goes straight to the
                // summary after clearing the stored code. The review-counter check in
                // getCarWashCode tests with contains instead.
                if(sCarWashProgramId.equals("vacuum")){
                    resetStoredParameters();
                    TabsActivity a = (TabsActivity) getActivity();
                    a.displayFragment("CarWashMemberClubSummary", "", Boolean.FALSE, null);
                }
                else {
                    // The configured title and message replace the built-in ones only when they
                    // are non-empty.
                    AlertDialog alert = new AlertDialog.Builder(context).create();
                    String finishedAlertTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
                    finishedAlertTitle = finishedAlertTitle.isEmpty() ? "Finished Your Wash?" : finishedAlertTitle;
                    String finishedAlertMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");
                    finishedAlertMessage = finishedAlertMessage.isEmpty() ? "Have you already entered or scanned your wash code? Tap \"Yes\" if your wash is complete and you have used your code." : finishedAlertMessage;
                    String lightShowId = "";
                    // A light show id in the arguments replaces even the configured wording with
                    // light-show text.
                    if(parameters != null && parameters.get("com.brarotra.BraroTraCarWash.KEY_LIGHT_SHOW_ID") != null) {
                        lightShowId = (String) parameters.get("com.brarotra.BraroTraCarWash.KEY_LIGHT_SHOW_ID");
                    }
                    if(!lightShowId.isEmpty()) {
                        finishedAlertTitle = "Start Your Light Show?";
                        finishedAlertMessage = "Have you already entered or scanned your wash code? Tap \"Yes\" if your wash is queued and you are now ready to start your light show inside the car wash.";
                    }
                    alert.setTitle(finishedAlertTitle);
                    alert.setMessage(finishedAlertMessage);
                    alert.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // Only Yes moves on. No just dismisses the dialog and leaves the code and the
                    // stored values in place.
                    alert.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            displayNextView();
                        }
                    });
                    alert.show();
                }
            }
        });
        this.thankYou = (TextView)view.findViewById(R.id.text_car_wash_member_club_thank_you);

        // The Finished button's background can come from two gradient colours or from one flat
        // membership colour, all read as text from the styles.
        String washCodeTopLeftColorTemplate = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String washCodeBottomRightColorTemplate = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String carWashMembershipWashCodeButtonColorTemplate = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        // A colour counts only if it is non-empty, is not the text "null", and contains "rgb"
        // somewhere; the whole string is then passed to getColorWithRGB.
        boolean topLeftColorAvailable = washCodeTopLeftColorTemplate != null && (!"null".equals(washCodeTopLeftColorTemplate) && !washCodeTopLeftColorTemplate.isEmpty() && (washCodeTopLeftColorTemplate.indexOf("rgb") >= 0));
        boolean bottomRightColorAvailable = washCodeBottomRightColorTemplate != null && (!"null".equals(washCodeBottomRightColorTemplate) && !washCodeBottomRightColorTemplate.isEmpty() && (washCodeBottomRightColorTemplate.indexOf("rgb") >= 0));

        // Both gradient colours are needed. With only one, the flat membership colour is tried
        // next, and with neither the layout's own background stays. The corner radius is 8 dp
        // converted to pixels.
        if(topLeftColorAvailable && bottomRightColorAvailable) {
            int[] colors = new int[2];
            colors[0] = AppManager.getInstance().getColorWithRGB(washCodeTopLeftColorTemplate);
            colors[1] = AppManager.getInstance().getColorWithRGB(washCodeBottomRightColorTemplate);
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            this.finishedButton.setBackground(gradientDrawable);
        }
        else if(!carWashMembershipWashCodeButtonColorTemplate.isEmpty() && (carWashMembershipWashCodeButtonColorTemplate.indexOf("rgb") >= 0)) {
            int color = AppManager.getInstance().getColorWithRGB(carWashMembershipWashCodeButtonColorTemplate);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(color);
            this.finishedButton.setBackground(gradientDrawable);
        }

        // Draws the initial or restored state. For a new code this shows the "....." placeholder
        // until the response calls refreshView again.
        this.refreshView();

        // A code is requested only when none was restored, so reopening the screen does not ask
        // the server for another one.
        if(storedWashCode.isEmpty()) {
            this.getCarWashCode(this.sCarWashProgramId, this.sCarWashServiceId);
        }

        // All four vehicle labels start hidden. If the details are fetched, the response later
        // shows one pair of them.
        String displayMemberCodeVehicleInfo = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayMemberWashCodeVehicleInfo");
        this.vehicleMakeModelColor.setVisibility(View.GONE);
        this.licensePlateNumber.setVisibility(View.GONE);
        this.vehicleMakeModelColorUnderTopBarcode.setVisibility(View.GONE);
        this.licensePlateNumberUnderTopBarcode.setVisibility(View.GONE);
        if(displayMemberCodeVehicleInfo.equals("Y")) {
            this.getVehicleDetails();
        }

        // Animations
        Animation slideInFromTopAndFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInFromLeftAndFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInFromBottomAndFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
        logo.startAnimation(slideInFromTopAndFadeIn);
        this.programName.startAnimation(slideInFromLeftAndFadeIn);
        // One Animation object drives both the program name and the instructions, so the two views
        // move in step.
        instructions.startAnimation(slideInFromLeftAndFadeIn);
        this.finishedButton.startAnimation(slideInFromBottomAndFadeIn);

        // The listener waits for the first complete layout so that view positions are known. It
        // runs the overlap check once and then removes itself, so later layouts do not repeat the
        // check.
        final RelativeLayout relativeLayout = (RelativeLayout)view.findViewById(R.id.container_car_wash_member_club_wash_code);
        relativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkSmallScreenLayout();
                relativeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // An empty setting means nothing is spoken.
        String speakMemberWashCodeText = AppManager.getInstance().appContent.optJSONObject("styles").optString("speakTextMemberWashRedemptionWashCode");
        if(!speakMemberWashCodeText.isEmpty()) {
            AppManager.getInstance().speakText(speakMemberWashCodeText);
        }
    }

    /**
     * Runs on every start, so refreshView and its alerts can run again when the screen returns
     * from the background, on top of the call made in onViewCreated.
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onStart...");
        super.onStart();
        this.refreshView();
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        // The current brightness is saved before any change so onStop can put it back. It is saved
        // even when the barcode is off, in which case onStop writes back the unchanged value.
        this.currentScreenBrightness = layoutParams.screenBrightness;
        String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if(!displayWashBarcode.isEmpty() && displayWashBarcode.equals("Y")) {
            // BRIGHTNESS_OVERRIDE_FULL is the maximum brightness for this window. It overrides the
            // system setting only while this window is shown.
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            getActivity().getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * Writes back the brightness captured in the latest onStart, whether or not it was raised.
     */
    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onStop...");
        super.onStop();
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        layoutParams.screenBrightness = this.currentScreenBrightness;
        getActivity().getWindow().setAttributes(layoutParams);
    }

    /**
     * Polling stops here rather than in onStop, so status checks continue while the fragment is
     * stopped but still attached. Clearing the context matters because displayWashCodeErrorAlert
     * and the polling start in getCarWashCode both check it.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onDetach...");
        super.onDetach();
        this.context = null;
        this.stopStatusCheckTimer();
    }

    /*
     * Private Methods
     */

    @SuppressWarnings({"ConstantConditions", "unchecked"})
    private void refreshView() {
        // Redraws the screen from the fields alone: program name and extras, wash code, barcode
        // image, Finished button label and state, and creation time. It is called at view
        // creation, on every start and after a new code arrives, and each call can show the
        // old-code and limit alerts again.
        Log.i("INFO", "Refresh View...");

        String carWashProgramExtrasDescription = "";
        if(!this.selectedCarWashExtras.isEmpty()) {
            ArrayList<String> selectedCarWashExtraNames = new ArrayList<>();
            for(CarWashExtraItem extra : this.selectedCarWashExtras) {
                selectedCarWashExtraNames.add(extra.getExtraName());
            }
            carWashProgramExtrasDescription = TextUtils.join(", ", selectedCarWashExtraNames);
        }
        // For example, program "Deluxe" with extras "Wax" and "Tire Shine" gives "Deluxe (+ Wax,
        // Tire Shine)"; with no extras only the name is shown.
        String completeProgramDescription = carWashProgramExtrasDescription.isEmpty() ? this.sCarWashProgramName : this.sCarWashProgramName + " (+ " + carWashProgramExtrasDescription + ")";
        this.programName.setText(completeProgramDescription);

        this.washCodeValue.setText(this.sWashCode);

        String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // The image is requested only when barcodes are enabled and a barcode value exists, so the
        // "....." placeholder never triggers a download.
        if(!displayWashBarcode.isEmpty() && displayWashBarcode.equals("Y") && !this.sBarcodeValue.isEmpty()) {
            try {
                // The value is URL-encoded for the linear barcode URL; the encoding exception this
                // call declares is caught by the handler below.
                String encodedBarcodeValue = URLEncoder.encode(this.sBarcodeValue, "UTF-8");
                String barcodeImageUrl = "https://www.vendor.example/lib/barcode/barcode.php?text=" + encodedBarcodeValue + "&size=100&orientation=horizontal&codetype=" + this.sBarcodeType + "&sizefactor=5";
                // QR codes use a separate image service keyed by the app id, and that URL carries
                // the raw barcode value without the encoding above.
                if(this.sBarcodeType.equals("qrcode")) {
                    barcodeImageUrl = "https://www.vendor.example/lib/qrcode/getqrcode.php" + "?appid=" + AppManager.getInstance().getAppId() + "&code=" + this.sBarcodeValue;
                }
                Log.i("INFO", "Barcode Image URL [" + barcodeImageUrl + "]");
                // Picasso shows the loading drawable until the image arrives, then calls the
                // callback on the main thread.
                Picasso.with(this.context).load(barcodeImageUrl).placeholder(R.drawable.barcode_image_loading).into(this.barcodeImageViewTopScreen, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.i("INFO", "Barcode Image Load Callback Success");
                        // A width of 0.9 or more keeps the layout's size; a smaller fraction
                        // scales the view to that share of the window width. For example, 0.5 on a
                        // window 1080 pixels wide gives (int)(0.5 × 1080) = 540 pixels.
                        // Double.valueOf throws on text that is not a number.
                        if (Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9")) {
                            // Resize image to the configured percentage of the window width...
                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                            int windowWidth = displayMetrics.widthPixels;
                            int updatedWidth = (int) (Double.valueOf(sBarcodePercentWidth) * windowWidth);
                            Log.i("INFO", "Barcode Image... Window Width [" + windowWidth + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + updatedWidth + "]");
                            barcodeImageViewTopScreen.getLayoutParams().width = updatedWidth;
                            // QR images are square, so their height follows the new width; linear
                            // barcodes keep the layout's height.
                            if (sBarcodeType.equals("qrcode")) {
                                barcodeImageViewTopScreen.getLayoutParams().height = updatedWidth;
                            }
                            // Changing the layout params alone does not re-measure the view, so a
                            // new layout pass is requested.
                            barcodeImageViewTopScreen.requestLayout();
                        }
                    }

                    @Override
                    public void onError() {
                        Log.i("INFO", "Barcode Image Load Callback Error");
                    }
                });
            }
            catch(Exception e) {
                Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
            }
        }
        Log.i("INFO", "Display Barcode [" + displayWashBarcode + "], Barcode Value [" + this.sBarcodeValue + "]");

        // The arguments are read again because refreshView holds no reference to the map used in
        // onViewCreated.
        Bundle bundle = this.getArguments();
        HashMap<String, Object> parameters = (HashMap<String, Object>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String lightShowId = "";
        if(parameters != null && parameters.get("com.brarotra.BraroTraCarWash.KEY_LIGHT_SHOW_ID") != null) {
            lightShowId = (String) parameters.get("com.brarotra.BraroTraCarWash.KEY_LIGHT_SHOW_ID");
        }

        // A pending transaction sets the label by the time-charge flag; the light show label
        // applies only when there is no transaction. Otherwise the label keeps its current text,
        // such as the "Finished" set after completion.
        boolean preAuthorizationTransactionIdAvailable = !this.sPreAuthorizationTransactionId.isEmpty();
        if(preAuthorizationTransactionIdAvailable) {
            if (parameters != null && "Y".equals(parameters.get("com.brarotra.BraroTraCarWash.KEY_TIME_CHARGE"))) {
                this.finishedButton.setText("Show Phone to Cashier");
            }
            else {
                this.finishedButton.setText("Start Cleaning");
            }
        }
        else if(!lightShowId.isEmpty()) {
            this.finishedButton.setText("Start Light Show");
        }
        // The button stays disabled exactly while a transaction id is held;
        // processTransactionStatusUpdate enables it when completion arrives.
        this.finishedButton.setEnabled(!preAuthorizationTransactionIdAvailable);

        // A timestamp of 0 means no code has been created yet, so the label is hidden.
        if(this.washCodeTimestampUTC > 0) {
            this.washCodeTimestamp.setVisibility(View.VISIBLE);
            // The pattern gives the day, a short month name, the year, then a 12-hour time with AM
            // or PM, in the device's default locale and time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");
            String formattedTimestamp = sdf.format(new Date(this.washCodeTimestampUTC));
            this.washCodeTimestamp.setText("Created on " + formattedTimestamp);

            // 21600000 ms is 6 × 60 × 60 × 1000. A code made at time T triggers the warning once
            // now passes T + 21,600,000, so a code exactly six hours old does not warn yet.
            double now = System.currentTimeMillis();
            // Warn when the code is older than six hours
            if (now > (this.washCodeTimestampUTC + 21600000L)) {
                AlertDialog alert = new AlertDialog.Builder(context).create();
                alert.setTitle("Old Wash Code Alert");
                alert.setMessage("The wash code displayed on this screen was generated on " + formattedTimestamp + ".\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen and generate a new code.");
                alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }
            Log.i("INFO", "Wash Code Generated Timestamp [" + this.washCodeTimestampUTC + "], Current Timestamp [" + now + "]");
        }
        else {
            this.washCodeTimestamp.setVisibility(View.GONE);
        }

        // sLimitReached starts as "N" and becomes "Y" only from a wash code response, so a
        // restored code never shows this alert. The message appears only when it is enabled and
        // its text is non-empty.
        if(this.sLimitReached.equals("Y")) {
            String washClubLimitReachedMessageEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLimitReachedMessageEnabled");
            String washClubLimitReachedMessageText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLimitReachedMessageText");
            if(!washClubLimitReachedMessageEnabled.isEmpty() && washClubLimitReachedMessageEnabled.equals("Y") && !washClubLimitReachedMessageText.isEmpty()) {
                AlertDialog alert = new AlertDialog.Builder(context).create();
                alert.setTitle("Wash Code Alert");
                alert.setMessage(washClubLimitReachedMessageText);
                alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }
        }
    }

    /**
     * Hides the thank-you text when the wash code's bottom edge lies below the top edge of the
     * vehicle label and that label is visible. It runs after the first layout and again after
     * vehicle details are shown; nothing here makes the thank-you text visible again.
     */
    @SuppressWarnings("ConstantConditions")
    private void checkSmallScreenLayout() {
        Log.i("INFO", "Check Small Screen Layout...");

        // Check if the wash code overlaps the vehicle make, model, color label...
        int carMakeModelColorTopPosition = this.vehicleMakeModelColor.getTop();
        int washCodeBottomPosition = this.washCodeValue.getBottom();
        Log.i("INFO", "Global Layout Complete... Vehicle Make Model Color Label Top Y [" + carMakeModelColorTopPosition + "], Wash Code Bottom Y [" + washCodeBottomPosition + "]");
        // Both positions are read relative to each view's parent; for example, a code bottom at
        // 820 against a label top at 780 counts as overlap.
        if(washCodeBottomPosition > carMakeModelColorTopPosition) {
            // Hide the thank you text while the vehicle info is shown.
            if(this.vehicleMakeModelColor.getVisibility() == View.VISIBLE) {
                this.thankYou.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Leaves the wash code screen after the user confirms or the transaction completes. It starts
     * the light show if the arguments name one, clears the stored code, then has the host switch
     * to the summary; getActivity must return a TabsActivity here.
     */
    @SuppressWarnings("unchecked")
    private void displayNextView() {
        Log.i("INFO", "Display Next View...");
        Bundle bundle = this.getArguments();
        HashMap<String, Object> parameters = (HashMap<String, Object>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String lightShowId = "";
        if(parameters != null && parameters.get("com.brarotra.BraroTraCarWash.KEY_LIGHT_SHOW_ID") != null) {
            lightShowId = (String) parameters.get("com.brarotra.BraroTraCarWash.KEY_LIGHT_SHOW_ID");
        }
        // activateLightShow only queues a request, so the screen change below does not wait for
        // it. It reads sWashCode from the field, which the reset below does not touch.
        if(!lightShowId.isEmpty()) {
            this.activateLightShow();
        }
        // Clearing before leaving means the next onViewCreated finds no stored code and requests a
        // new one.
        this.resetStoredParameters();
        TabsActivity a = (TabsActivity) getActivity();
        a.displayFragment("CarWashMemberClubSummary", "", Boolean.FALSE, null);
    }

    /**
     * Each key written in getCarWashCode is overwritten with "" or 0 rather than removed, so later
     * reads return "" instead of their defaults; for example, the barcode width key reads "" and
     * not "0.9". onViewCreated restores nothing while the wash code key is empty, so those blanks
     * are never parsed. The review-prompt counters are left as they are.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE", "");
        editor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_BARCODE", "");
        editor.putLong("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_MEMBER_TIMESTAMP", 0);
        editor.putString("com.brarotra.BraroTraCarWash.KEY_SELECTED_SERVICE_ID", "");
        editor.putString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID", "");
        editor.putString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME", "");
        editor.putString("com.brarotra.BraroTraCarWash.KEY_TRANSACTION_ID", "");
        editor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_MEMBER_POS_TYPE", "");
        editor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_MEMBER_BARCODE_TYPE", "");
        editor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_MEMBER_BARCODE_PERCENT_WIDTH", "");
        editor.putString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_EXTRAS", "");
        editor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_MEMBER_CLUB_VEHICLE_ID", "");
        // commit writes synchronously, so the values are cleared before either caller switches
        // screens.
        editor.commit();
    }

    /**
     * The dialog context falls back from the attached context to the activity; with neither, no
     * alert is shown.
     * This alert can be raised from a network callback after onDetach has cleared the field.
     * Cancel goes to the summary screen without asking for the code again.
     */
    private void displayWashCodeErrorAlert(String message) {
        Log.i("INFO", "Display Wash Code Error Alert [" + message +"]");
        Context context_ = (this.context != null) ? this.context : this.getActivity();
        if(context_ == null) {
            return;
        }
        AlertDialog alert = new AlertDialog.Builder(context_).create();
        alert.setTitle("Oops!");
        alert.setMessage(message);
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The fragment may be detached by the time the user taps Cancel, so the host is
                // checked before switching screens.
                TabsActivity a = (TabsActivity) getActivity();
                if(a != null) {
                    a.displayFragment("CarWashMemberClubSummary", "", Boolean.FALSE, null);
                }
            }
        });
        alert.setButton(DialogInterface.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // After the support action the user stays on this screen with no code fetched,
                // still showing the "....." placeholder.
                contactSupport();
            }
        });
        alert.show();
    }

    /**
     * Opens an email composer or the phone dialer according to the configured contact method; any
     * value other than "email", including an empty one, takes the phone branch.
     */
    @SuppressWarnings({"ConstantConditions", "deprecation"})
    private void contactSupport() {
        String contactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");
        Log.i("INFO", "Contact Support [" + contactUsMethod + "]");
        if(!contactUsMethod.isEmpty() && contactUsMethod.equals("email")) {
            String emailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
            // The run of blank lines leaves room for the user's message above a footer giving the
            // device maker, model and Android release.
            String errorMessage = "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.2";
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The chooser lets the user pick an app to send with; EXTRA_EMAIL takes an array even
            // for a single address.
            intent.setType("text/email");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
            intent.putExtra(Intent.EXTRA_TEXT, errorMessage);
            startActivity(Intent.createChooser(intent, "Send Email"));
        }
        else {
            String phoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");
            // ACTION_DIAL only puts the number into the dialer; the user still places the call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(intent);
        }
    }

    /**
     * A new timer is created only if none exists, so repeated calls from onViewCreated and from
     * the code response never start a second one.
     */
    private void setupStatusCheckTimer() {
        Log.i("INFO", "Setup Status Check Timer");
        if(timer == null) {
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                public void run() {
                    getTransactionStatus();
                }
            };
            // The first check comes after 1.5 s and then every 1.5 s. The task runs on the Timer's
            // own background thread, which is why the status result is moved to the UI thread
            // before views are touched.
            timer.schedule(timerTask, 1500L, 1500L);
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is nulled to let
     * setupStatusCheckTimer build a new one.
     */
    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Handles one status response: anything other than transactionComplete "Y" is ignored and
     * polling continues. On completion it shows a thank-you alert, stops polling, and turns the
     * button into an enabled Finished button. Nothing happens while the fragment has no activity.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");
        if(this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");
                    if(jsonResponse.optString("transactionComplete").equals("Y")) {
                        String messageAdditionalInfo = "";
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        String firstName = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_FIRST_NAME", "");
                        // With a stored first name the message ends "... visit, <first name>!",
                        // and without one it ends "... visit!".
                        if(!firstName.isEmpty()) {
                            messageAdditionalInfo = ", " + firstName;
                        }
                        String message = "Your member wash is now complete. Thank you for your visit" + messageAdditionalInfo + "!";
                        AlertDialog alert = new AlertDialog.Builder(context).create();
                        alert.setTitle("Transaction Complete!");
                        alert.setMessage(message);
                        alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // OK leads to the same clean-up and summary screen as confirming
                                // Finished.
                                displayNextView();
                            }
                        });
                        alert.show();
                        // Polling stops once completion is seen, so later ticks send no more
                        // status requests.
                        stopStatusCheckTimer();
                        finishedButton.setText("Finished");
                        finishedButton.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Requests a new member wash code with a GET. On success it updates the fields, redraws,
     * starts polling if a transaction id came back, and saves everything needed to restore the
     * screen. A transport failure or the server's error flag shows the error alert; a success
     * reply with missing fields is only logged. The arguments map is read without a null check, so
     * it must be present.
     */
    @SuppressWarnings({"ConstantConditions", "unchecked"})
    private void getCarWashCode(String programId, String serviceId) {
        Log.i("INFO", "Get Car Wash Code... Program ID [" + programId + "], Service ID [" + serviceId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The user's email and location come from preferences, as "" when absent.
        String email = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String location = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");

        // The localtime parameter carries only the device's local date in yyyy-MM-dd form, with no
        // time of day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String currentLocalTime = sdf.format(new Date());

        Bundle bundle = this.getArguments();
        HashMap<String, Object> parameters = (HashMap<String, Object>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String planId = (String)parameters.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID");
        String vehiclePlanId = (String)parameters.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_PLAN_ID");
        String vehiclePlanEmailAddress = (String)parameters.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_PLAN_EMAIL_ADDRESS");
        final String vehicleId = (String)parameters.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID");
        String discountClubAmount = (String)parameters.get("com.brarotra.BraroTraCarWash.KEY_PRE_AUTHORIZATION_AMOUNT");
        String discountClubName = (String)parameters.get("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        String discountClubOrderReferenceId = (String)parameters.get("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
        String extrasOrderReferenceId = (parameters.get("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") != null) ? (String)parameters.get("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") : "";
        // A missing setting counts as "N". With linked accounts on, a non-empty vehicle plan email
        // replaces the user's own in the request.
        String linkedAccountsEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLinkedAccountsEnabled");
        linkedAccountsEnabled = linkedAccountsEnabled.isEmpty() ? "N" : AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLinkedAccountsEnabled");

        if(linkedAccountsEnabled.equals("Y") && (vehiclePlanEmailAddress != null && !vehiclePlanEmailAddress.isEmpty())) {
            email = vehiclePlanEmailAddress;
        }

        AppManager appManager = AppManager.getInstance();
        // The app's device id is sent as the deviceid parameter.
        String uid = appManager.getAppUserDeviceId();

        // Values other than the email are joined into the query without URL encoding, so each must
        // already be fit to appear in a query string. A null value is sent as the text "null".
        String webServiceURLString = "https://www.vendor.example/ws/mobile/getcarwashcodemember.php" + "?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + location + "&email=" + Uri.encode(email) + "&programid=" + programId + "&serviceid=" + serviceId + "&localtime=" + currentLocalTime + "&planid=" + planId + "&vehicleid=" + vehicleId + "&preauthamount=" + discountClubAmount + "&discountclub=" + discountClubName + "&discountcluborderid=" + discountClubOrderReferenceId + "&vehicleplanid=" + vehiclePlanId + "&extrasorderid=" + extrasOrderReferenceId + "&deviceid=" + uid;

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code) = [" + jsonResponse.toString() + "]");

                try {
                    // getBoolean throws if "error" is missing, which lands in the catch below and
                    // is only logged.
                    boolean error = jsonResponse.getBoolean("error");
                    if(error) {
                        String errorMessage = jsonResponse.getString("errorMessage");
                        displayWashCodeErrorAlert(errorMessage);
                    }
                    else {
                        // All four fields must be present; a missing one throws before any field
                        // or preference changes.
                        final String washCode = jsonResponse.getString("washCode");
                        final String barcodeValue = jsonResponse.getString("barcodeValue");
                        final String preAuthorizationTransactionId = jsonResponse.getString("transactionId");
                        final String limitReached = jsonResponse.getString("limitReached");
                        // runOnUiThread runs the update at once when called on the UI thread,
                        // where Volley delivers responses by default, so the fields read below
                        // already hold the new values. Without an activity the fields are updated
                        // directly instead.
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    sPreAuthorizationTransactionId = preAuthorizationTransactionId;
                                    sLimitReached = limitReached;
                                    washCodeTimestampUTC = System.currentTimeMillis();
                                    refreshView();
                                }
                            });
                        }
                        else {
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            sPreAuthorizationTransactionId = preAuthorizationTransactionId;
                            sLimitReached = limitReached;
                            washCodeTimestampUTC = System.currentTimeMillis();
                            refreshView();
                        }
                        // Polling starts only for a non-empty transaction id and only while the
                        // fragment still has a context, which onDetach clears.
                        if(!sPreAuthorizationTransactionId.isEmpty() && context != null) {
                            setupStatusCheckTimer();
                        }
                        Bundle bundle = getArguments();
                        HashMap<String, Object> parameters = (HashMap<String, Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
                        // Extras are saved in serialized form as given in the arguments, so
                        // onViewCreated can deserialize them on restore.
                        String selectedCarWashProgramExtras = (parameters.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_EXTRAS") == null) ? "" : (String)parameters.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_EXTRAS");

                        // Store wash code info in the shared preferences so it can be restored later...
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // These keys mirror those read in onViewCreated, so a later visit restores
                        // this exact screen until resetStoredParameters clears them.
                        editor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE", washCode);
                        editor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_BARCODE", barcodeValue);
                        editor.putLong("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_MEMBER_TIMESTAMP", washCodeTimestampUTC);
                        editor.putString("com.brarotra.BraroTraCarWash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        editor.putString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        editor.putString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        editor.putString("com.brarotra.BraroTraCarWash.KEY_TRANSACTION_ID", sPreAuthorizationTransactionId);
                        editor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_MEMBER_POS_TYPE", sPosType);
                        editor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_MEMBER_BARCODE_TYPE", sBarcodeType);
                        editor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_MEMBER_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
                        editor.putString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_EXTRAS", selectedCarWashProgramExtras);
                        // The vehicle id saved here is taken straight from the arguments rather
                        // than from sVehicleId.
                        editor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_MEMBER_CLUB_VEHICLE_ID", vehicleId);
                        // Programs whose id contains "vacuum" leave the two review-prompt
                        // interaction counters alone; any other new code adds 1 to each, so 3
                        // becomes 4.
                        if (!sCarWashProgramId.contains("vacuum")) {
                            int reviewPromptYelpInteractionCount = sharedPreferences.getInt("com.brarotra.BraroTraCarWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                            editor.putInt("com.brarotra.BraroTraCarWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", (reviewPromptYelpInteractionCount + 1));
                            int reviewPromptGoogleReviewsInteractionCount = sharedPreferences.getInt("com.brarotra.BraroTraCarWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
                            editor.putInt("com.brarotra.BraroTraCarWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", (reviewPromptGoogleReviewsInteractionCount + 1));
                        }
                        editor.commit();
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };

        // Network failures and error replies land here and show the generic error alert with its
        // support option.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message [" + error.getMessage() + "]");
                displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        // A null body makes this a GET; the access token header is added to the request.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceURLString, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is off so every call reaches the server.
        jsonObjectRequest.setShouldCache(false);
        // A retry count of -1 means Volley sends the request once without retrying; the initial
        // timeout is 0 ms.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURLString + "]");
    }

    /**
     * Called from the timer thread. It posts the current transaction id as JSON and passes each
     * reply to processTransactionStatusUpdate; errors are only logged, so the next tick simply
     * tries again.
     */
    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");
        Map<String, String> postParameters = new HashMap<>();
        // The id is read from the field on every tick, so each request uses the current value of
        // sPreAuthorizationTransactionId.
        postParameters.put("id", this.sPreAuthorizationTransactionId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");
                processTransactionStatusUpdate(jsonResponse);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
            }
        };

        // A non-null JSON body makes this a POST whose body carries the id under "id".
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.vendor.example/ws/exacta/gettransactionstatus.php", new JSONObject(postParameters), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [https://www.vendor.example/ws/exacta/gettransactionstatus.php], Post Parameters [" + postParameters.toString() + "]");
    }

    /**
     * Fetches make, model, colour and plate for sVehicleId, shows them either in the pair of
     * labels under the barcode or in the pair near the code, then runs the overlap check again. A
     * failed request or a reply missing a field leaves all four labels hidden.
     */
    private void getVehicleDetails() {
        Log.i("INFO", "Get Vehicle Details... Vehicle ID [" + this.sVehicleId + "]");

        // The id is appended without encoding, and an empty id still sends the request.
        String webServiceURLString = "https://www.vendor.example/ws/mobile/getvehicledetails.php" + "?id=" + this.sVehicleId;

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Vehicle Details) = [" + jsonResponse.toString() + "]");

                try {
                    // Any missing field throws here and is logged, so the labels stay hidden
                    // rather than showing partial data.
                    final String make = jsonResponse.getString("make");
                    final String model = jsonResponse.getString("model");
                    final String color = jsonResponse.getString("color");
                    final String licensePlateNumberValue = jsonResponse.getString("licensePlateNumber");
                    final String stateCode = jsonResponse.getString("licensePlateStateCode");
                    Log.i("INFO", "Make [" + make + "], Model [" + model + "], Color [" + color + "], License Plate Number [" + licensePlateNumberValue + "], State Code [" + stateCode + "]");
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("INFO", "UI Thread Run Method");
                                String displayMemberWashCodeVehicleInfoUnderBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayMemberWashCodeVehicleInfoUnderBarcode");
                                // For example, plate ABC123 with state CA gives "Plate # ABC123
                                // (CA)" and with an empty state "Plate # ABC123"; make, model and
                                // colour are joined by single spaces.
                                String licensePlateNumberAndState = "Plate # " + (stateCode.isEmpty() ? licensePlateNumberValue : licensePlateNumberValue + " (" + stateCode + ")");
                                String makeModelColor = make + " " + model + " " + color;
                                // Only the value "Y" puts the details under the barcode; anything
                                // else uses the labels near the wash code.
                                if(displayMemberWashCodeVehicleInfoUnderBarcode.equals("Y")) {
                                    licensePlateNumberUnderTopBarcode.setVisibility(View.VISIBLE);
                                    licensePlateNumberUnderTopBarcode.setText(licensePlateNumberAndState);
                                    vehicleMakeModelColorUnderTopBarcode.setVisibility(View.VISIBLE);
                                    vehicleMakeModelColorUnderTopBarcode.setText(makeModelColor);
                                }
                                else {
                                    licensePlateNumber.setVisibility(View.VISIBLE);
                                    licensePlateNumber.setText(licensePlateNumberAndState);
                                    vehicleMakeModelColor.setVisibility(View.VISIBLE);
                                    vehicleMakeModelColor.setText(makeModelColor);
                                }
                                // The newly shown label can sit against the wash code, so the
                                // overlap check runs again.
                                checkSmallScreenLayout();
                            }
                        });
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Vehicle Details)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceURLString, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // No retry policy is set here, so Volley's default policy applies, unlike the other
        // requests in this class.
        jsonObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURLString + "]");
    }

    /**
     * Posts the app id, the stored user email, the current wash code and the light show id. The
     * reply is only logged, and the screen change in displayNextView does not wait for it.
     */
    private void activateLightShow() {
        Log.i("INFO", "Activate Light Show");

        Bundle bundle = this.getArguments();
        @SuppressWarnings("unchecked") HashMap<String, Object> parameters = (HashMap<String, Object>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String lightShowId = "";
        if(parameters != null && parameters.get("com.brarotra.BraroTraCarWash.KEY_LIGHT_SHOW_ID") != null) {
            lightShowId = (String) parameters.get("com.brarotra.BraroTraCarWash.KEY_LIGHT_SHOW_ID");
        }

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmail = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");

        // The map becomes the JSON body, which makes the request a POST.
        Map<String, String> postParameters = new HashMap<>();
        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("email", userEmail);
        postParameters.put("washcode", this.sWashCode);
        postParameters.put("lightshowid", lightShowId);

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

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.vendor.example/ws/mobile/activatelightshow.php", new JSONObject(postParameters), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [https://www.vendor.example/ws/mobile/activatelightshow.php], Post Parameters [" + postParameters.toString() + "]");
    }
}
