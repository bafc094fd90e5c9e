/*
 * Shows a wash code and an optional barcode for a wash chosen from a wash book. The code comes
 * from a web service, or from the last set saved in shared preferences when an earlier session
 * ended without the user finishing. onViewCreated merges the defaults, the argument map and any
 * saved values, wires the Finished dialog, renders through refreshView, and requests a code only
 * when nothing was restored. getCarWashCodeWashBook stores the reply in the fields, renders it
 * again and saves it; displayNextView clears that saved set once the user confirms the wash is
 * done. onStart and onStop raise and then restore screen brightness while a barcode may be on
 * screen.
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

public class CarWashBooksWashCodeFragment extends Fragment {

    /**
     * Host context, set on attach and set to null in onDetach. Callbacks that run later cannot
     * assume it is non-null, which is why displayWashCodeErrorAlert falls back to getActivity().
     */
    Context context;
    TextView programName;
    TextView washCodeValue;
    TextView washCodeTimestamp;
    TextView thankYou;
    Button finishedButton;
    ImageView barcodeImageViewTopScreen;
    /**
     * Window brightness read in onStart and written back in onStop. A negative value is the
     * platform marker for following the user's own setting, so writing it back returns the window
     * to that behaviour.
     */
    float currentScreenBrightness;

    /**
     * Request and display parameters. Each is filled from the argument map first and then
     * overwritten from shared preferences when a saved wash code exists.
     */
    String sWashBookWashId;
    String sCarWashProgramId;
    String sCarWashProgramName;
    /**
     * Shown as-is in washCodeValue. It holds the placeholder set in onViewCreated until a restored
     * or fetched code replaces it.
     */
    String sWashCode;
    /**
     * Text that is encoded into the barcode image. While it is empty, refreshView loads no image.
     */
    String sBarcodeValue;
    /**
     * Epoch milliseconds when the code was received. Zero means unknown and hides the timestamp
     * line.
     */
    long washCodeTimestampUTC;
    String sPosType;
    String sBarcodeType;
    /**
     * Barcode width as a decimal fraction of the display width, kept as text and parsed with
     * Double.valueOf. Only values below 0.9 shrink the loaded image.
     */
    String sBarcodePercentWidth;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }


    /**
     * Both onAttach overloads route here. If both run for a single attach, the second call just
     * stores the same host again.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_books_wash_code, container, false);
    }


    /**
     * Values are set in a fixed order: defaults, then arguments, then saved preferences. Because
     * of this order, a code saved by an interrupted session wins over whatever the caller passed
     * in.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onViewCreated...");

        String imageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeViewImageUrl");
        ImageView imgView = (ImageView) view.findViewById(R.id.img_car_wash_books_app_logo);
        Picasso.with(context).load(imageUrl).into(imgView);

        programName = (TextView) view.findViewById(R.id.text_car_wash_books_program_name);
        // The placeholder code stays visible until refreshView runs with a real code. The barcode
        // type and width defaults here match the fallbacks used below for missing map entries and
        // missing preferences.
        sWashCode = ".....";
        sBarcodeValue = "";
        washCodeTimestampUTC = 0;
        sPosType = "";
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";

        // The result of getArguments() is dereferenced directly, so the fragment must be created
        // with arguments. If the map lacks them, wash ID, program ID and program name are set to
        // null. POS type, barcode type and width fall back to the defaults above.
        HashMap<String, Object> paramsMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        if (paramsMap != null) {
            sWashBookWashId = (String)paramsMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_WASH_BOOK_WASH_ID");
            sCarWashProgramId = (String)paramsMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID");
            sCarWashProgramName = (String)paramsMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME");
            sPosType = paramsMap.get("com.brarotra.BraroTraCarWash.KEY_POS_TYPE") == null ? "" : (String)paramsMap.get("com.brarotra.BraroTraCarWash.KEY_POS_TYPE");
            sBarcodeType = paramsMap.get("com.brarotra.BraroTraCarWash.KEY_BARCODE_TYPE") == null ? "code39" : (String)paramsMap.get("com.brarotra.BraroTraCarWash.KEY_BARCODE_TYPE");
            sBarcodePercentWidth = paramsMap.get("com.brarotra.BraroTraCarWash.KEY_BARCODE_PERCENT_WIDTH") == null ? "0.9" : (String)paramsMap.get("com.brarotra.BraroTraCarWash.KEY_BARCODE_PERCENT_WIDTH");
        }

        // Try to load last set of values if application is restoring after an unexpected shutdown.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Every saved value is read, but the values are applied only when a wash code was saved.
        // resetStoredParameters blanks the wash code together with the rest, so the empty barcode
        // type and width it writes are never applied.
        String sRecentWashCode = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_WASH_BOOK", "");
        String sRecentBarcodeValue = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_WASH_BARCODE_WASH_BOOK", "");
        long recentWashCodeTimestampUTC = sharedPreferences.getLong("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_WASH_BOOK_TIMESTAMP", 0);
        String recentWashBookWashId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_WASH_BOOK_WASH_ID", "");
        String recentCarWashProgramId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_WASH_BOOK_WASH_PROGRAM_ID", "");
        String recentCarWashProgramName = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_WASH_BOOK_WASH_PACKAGE_NAME", "");
        String recentPosType = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_WASH_BOOK_POS_TYPE", "");
        String recentBarcodeType = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_WASH_BOOK_BARCODE_TYPE", "code39");
        String recentBarcodePercentWidth = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_WASH_BOOK_BARCODE_PERCENT_WIDTH", "0.9");
        if (!sRecentWashCode.isEmpty()) {
            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + sRecentWashCode + "], Wash Book Wash ID [" + recentWashBookWashId
                    + "], Program Name [" + recentCarWashProgramName + "]");
            sWashCode = sRecentWashCode;
            sBarcodeValue = sRecentBarcodeValue;
            washCodeTimestampUTC = recentWashCodeTimestampUTC;
            sWashBookWashId = recentWashBookWashId;
            sCarWashProgramId = recentCarWashProgramId;
            sCarWashProgramName = recentCarWashProgramName;
            sPosType = recentPosType;
            sBarcodeType = recentBarcodeType;
            sBarcodePercentWidth = recentBarcodePercentWidth;
        }

        thankYou = (TextView) view.findViewById(R.id.text_car_wash_books_thank_you);
        washCodeValue = (TextView) view.findViewById(R.id.text_car_wash_books_wash_code);
        washCodeTimestamp = (TextView) view.findViewById(R.id.text_car_wash_books_wash_code_timestamp);

        barcodeImageViewTopScreen = (ImageView)view.findViewById(R.id.img_car_wash_books_barcode_top_screen);
        // The top barcode view is shown only when the displayWashBarcode style is exactly Y. Any
        // other value, or no value, hides it.
        String styleDisplayBarcodeTopScreen = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        int displayBarcodeTopScreenVisibility = View.GONE;
        if (!styleDisplayBarcodeTopScreen.isEmpty() && styleDisplayBarcodeTopScreen.equals("Y")) {
            displayBarcodeTopScreenVisibility = View.VISIBLE;
        }
        barcodeImageViewTopScreen.setVisibility(displayBarcodeTopScreenVisibility);

        TextView instructions = (TextView) view.findViewById(R.id.text_car_wash_books_instructions);

        // Each known POS type sets its own instruction text and a larger code text. An unknown or
        // empty type keeps both from the layout. For example, ics uses the washCodeInstructionsIcs
        // style when it is set and the built-in sentence otherwise.
        if (!sPosType.isEmpty() && "drb".equals(sPosType)) {
            instructions.setText("Scan or enter this wash code");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if (!sPosType.isEmpty() && "ics".equals(sPosType)) {
            String icsInstructions = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
            if (icsInstructions.isEmpty()) {
                icsInstructions = "Scan barcode at top of screen or select enter wash code button to manually enter this code";
            }
            instructions.setText(icsInstructions);
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppManager.getInstance().getPixelValueFromDpValue(30));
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

        finishedButton = (Button) view.findViewById(R.id.button_car_wash_books_finished);
        // Finished asks for confirmation first. Title and message come from styles, with built-in
        // text when the style is blank.
        finishedButton.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i("INFO", "Pressed FINISHED...");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    AlertDialog alert = new AlertDialog.Builder(context).create();
                    String finishedAlertTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
                    if (finishedAlertTitle.isEmpty()) {
                        finishedAlertTitle = "Finished Your Wash?";
                    }
                    String finishedAlertMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");
                    if (finishedAlertMessage.isEmpty()) {
                        finishedAlertMessage = "Have you already entered your wash code on the kiosk? Tap \"Yes\" if your wash is complete and you have used your code.";
                    }
                    alert.setTitle(finishedAlertTitle);
                    alert.setMessage(finishedAlertMessage);
                    alert.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // Only Yes goes on. It clears the saved code before leaving, so the next visit
                    // requests a fresh code.
                    alert.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            displayNextView();
                        }
                    });
                    alert.show();
                }
            }
        );

        // Invoke web service to get wash code!
        refreshView();
        // refreshView runs first so that restored values, or the placeholder, appear at once. The
        // request starts only when nothing was restored, so a restored code is never replaced
        // until the user confirms Finished.
        if (sRecentWashCode.isEmpty()) {
            getCarWashCodeWashBook();
        }


        // Looks up the same view as the thankYou field; this local is used only for the animation
        // below.
        TextView thankYou = (TextView) view.findViewById(R.id.text_car_wash_books_thank_you);

        // Apply application color scheme.

        String gradientTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String gradientBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        // A colour counts as usable only when it is non-empty, is not the literal text null, and
        // contains the substring rgb. For example, a hex string such as #0078C8 fails.
        boolean isGradientTopLeftValid = true;
        if (gradientTopLeft == null || "null".equals(gradientTopLeft) || gradientTopLeft.isEmpty() || gradientTopLeft.indexOf("rgb") < 0) {
            isGradientTopLeftValid = false;
        }
        boolean isGradientBottomRightValid = true;
        if (gradientBottomRight == null || "null".equals(gradientBottomRight) || gradientBottomRight.isEmpty() || gradientBottomRight.indexOf("rgb") < 0) {
            isGradientBottomRightValid = false;
        }

        // Both colours must pass. Otherwise the button keeps its layout background. The gradient
        // runs top to bottom with 8 dp corners converted to pixels.
        if (isGradientTopLeftValid && isGradientBottomRightValid) {
            int[] colors = {AppManager.getInstance().getColorWithRGB(gradientTopLeft), AppManager.getInstance().getColorWithRGB(gradientBottomRight)};
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gd.setShape(GradientDrawable.RECTANGLE);
            finishedButton.setBackground(gd);
        }


        // Associate animations with components in the view.

        Animation slideInTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        imgView.startAnimation(slideInTop);

        thankYou.startAnimation(slideInLeft);
        programName.startAnimation(slideInLeft);
        instructions.startAnimation(slideInLeft);

        finishedButton.startAnimation(slideInBottom);

    }


    /**
     * Brightness handling sits in onStart and onStop so that it pairs with the screen being
     * visible, not with the view's creation.
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onStart...");
        super.onStart();

        // Save existing brightness of screen, then force full brightness while the barcode is displayed.
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        // Read before any change, so onStop restores exactly what the window had when this screen
        // appeared.
        currentScreenBrightness = layoutParams.screenBrightness;
        String styleDisplayBarcodeTopScreen = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // Brightness is forced only when the barcode style is Y. Otherwise the attributes stay as
        // they are, and onStop writes back the same value.
        if (!styleDisplayBarcodeTopScreen.isEmpty() && styleDisplayBarcodeTopScreen.equals("Y")) {
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            getActivity().getWindow().setAttributes(layoutParams);
        }
    }


    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onStop...");
        super.onStop();
        // Restore screen brightness as it was before.
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        // Runs whether or not onStart changed the brightness; writing back the unchanged value has
        // no visible effect.
        layoutParams.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(layoutParams);
    }


    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onDetach...");
        super.onDetach();
        // Dropping the reference lets late network callbacks detect the detached state through the
        // null check in displayWashCodeErrorAlert.
        context = null;
    }


    /**
     * Copies the current field values into the views. It runs once from onViewCreated and again
     * after each successful fetch. Because the old-code alert is checked here, an old restored
     * code raises that alert each time the view is created.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");
        programName.setText(sCarWashProgramName);
        washCodeValue.setText(sWashCode);

        String styleDisplayBarcodeTopScreen = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // An image is requested only when the style flag is Y and a barcode value exists. On a
        // fresh start sBarcodeValue is empty, so nothing loads until the service answers.
        if (!styleDisplayBarcodeTopScreen.isEmpty() && styleDisplayBarcodeTopScreen.equals("Y") && !sBarcodeValue.isEmpty()) {
            try {
                // The value is URL-encoded as UTF-8, whose checked exception is caught below, and
                // sBarcodeType is passed as the code type. For qrcode the URL switches to the QR
                // endpoint, keyed by the app ID.
                String sBarcodeImageUrl = "https://www.carwash-platform.example/lib/barcode/barcode.php?text=" + URLEncoder.encode(sBarcodeValue, "UTF-8") + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";
                if (sBarcodeType.equals("qrcode")) {
                    sBarcodeImageUrl = "https://www.carwash-platform.example/lib/qrcode/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&code=" + sBarcodeValue;
                }
                Log.i("INFO", "Barcode Image URL [" + sBarcodeImageUrl + "]");
                Picasso.with(context).load(sBarcodeImageUrl)
                    .placeholder(R.drawable.barcode_image_loading)
                    .into(barcodeImageViewTopScreen, new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i("INFO", "Barcode Image Load Callback Success");

                            // Resizing happens only after a successful load and only for fractions
                            // below 0.9; 0.9 or more keeps the layout size. Example: 0.5 on a
                            // display 1080 pixels wide gives 540 pixels. A QR code also gets a
                            // height of 540, so it stays square.
                            if (Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9")) {
                                DisplayMetrics metrics = new DisplayMetrics();
                                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                int displayWidth = metrics.widthPixels;
                                int updatedWidth = (int)(Double.valueOf(sBarcodePercentWidth) * displayWidth);
                                Log.i("INFO", "Barcode Image... Window Width [" + displayWidth + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + updatedWidth + "]");
                                barcodeImageViewTopScreen.getLayoutParams().width = updatedWidth;
                                if (sBarcodeType.equals("qrcode")) {
                                    barcodeImageViewTopScreen.getLayoutParams().height = updatedWidth;
                                }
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
        Log.i("INFO", "Display Barcode [" + styleDisplayBarcodeTopScreen + "], Barcode Value [" + sBarcodeValue + "]");

        // The timestamp line and the age check appear only for a known time. A fresh placeholder
        // has 0 and hides the line.
        if (washCodeTimestampUTC > 0) {
            washCodeTimestamp.setVisibility(View.VISIBLE);
            // Formatted in the device's default locale and time zone, for example as day, short
            // month, year, then hour and minute with AM or PM.
            SimpleDateFormat s = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");
            String sTimestamp = s.format(new Date(washCodeTimestampUTC));
            washCodeTimestamp.setText("Created on " + sTimestamp);

            // The long sum is promoted to double for the comparison. At epoch-millisecond sizes a
            // double still holds whole milliseconds exactly.
            double currentTimestampUTC = System.currentTimeMillis();
            // The limit is 6 × 60 × 60 × 1000 = 21,600,000 ms. A code from 9:00 viewed at 15:01
            // raises the alert. At exactly six hours it does not, because the comparison is
            // strict.
            if (currentTimestampUTC > (washCodeTimestampUTC + (6 * 60 * 60 * 1000))) {
                // Alert customer that the wash code is more than six hours old.
                AlertDialog alert = new AlertDialog.Builder(context).create();
                alert.setTitle("Old Wash Code Alert");
                alert.setMessage("The wash code displayed on this screen was generated on " + sTimestamp + ".\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen to exit this screen.");
                alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }
            Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + currentTimestampUTC + "]");
        }
        else {
            washCodeTimestamp.setVisibility(View.GONE);
        }
    }


    /**
     * Overwrites every key that getCarWashCodeWashBook saves. commit writes synchronously, so the
     * cleared state is stored before displayNextView switches screens. The empty wash code is what
     * onViewCreated reads as nothing to restore.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_WASH_BOOK", "");
        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_BARCODE_WASH_BOOK", "");
        sharedPreferencesEditor.putLong("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_WASH_BOOK_TIMESTAMP", 0);
        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_BOOK_WASH_ID", "");
        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_BOOK_WASH_PROGRAM_ID", "");
        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_BOOK_WASH_PACKAGE_NAME", "");
        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_BOOK_POS_TYPE", "");
        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_BOOK_BARCODE_TYPE", "");
        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_BOOK_BARCODE_PERCENT_WIDTH", "");
        sharedPreferencesEditor.commit();
    }


    /**
     * Used both for an error the service reports and for a transport failure from Volley.
     */
    private void displayWashCodeErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Wash Code Error Alert [" + errorMessage + "]");

        // The error can arrive after onDetach has cleared context, so this falls back to the
        // activity. With neither available, no alert is shown.
        Context contextToUse = (context == null) ? getActivity() : context;
        if (contextToUse == null) {
            return;
        }
        AlertDialog alert = new AlertDialog.Builder(contextToUse).create();
        alert.setTitle("Oops!");
        alert.setMessage(errorMessage);
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Cancel leaves this screen for the wash books screen. The wash code itself stays
                // saved.
                TabsActivity activity = ((TabsActivity)getActivity());
                if (activity != null) {
                    activity.displayFragment("CarWashBooks", "", false, null);
                }
            }
        });
        // Contact Support closes the alert and leaves the next step to contactSupport. It does not
        // navigate away.
        alert.setButton(AlertDialog.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                contactSupport();
            }
        });
        alert.show();
    }


    /**
     * Chooses email only when contactUsMethod is exactly email. Every other value, including an
     * empty one, goes to the phone branch.
     */
    private void contactSupport() {
        String contactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");
        Log.i("INFO", "Contact Support [" + contactUsMethod + "]");
        if (!contactUsMethod.isEmpty() && contactUsMethod.equals("email")) {
            String emailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The recipient goes in EXTRA_EMAIL as an array, as ACTION_SEND expects. The body
            // starts with blank lines for the user's message, followed by device make, model and
            // OS release. The chooser lets the user pick a mail app.
            emailIntent.setType("text/email");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
            emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.2");
            startActivity(Intent.createChooser(emailIntent, "Send Email"));
        }
        else {
            // Any other contact method falls back to the phone number.
            String phoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");
            // ACTION_DIAL opens the dialer with the number filled in; the user still places the
            // call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(intent);
        }
    }


    /**
     * Clearing comes before navigation, so a later visit to this screen starts a new request
     * instead of restoring the finished code.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View");
        // Reset stored wash code parameters.
        resetStoredParameters();
        TabsActivity activity = ((TabsActivity)getActivity());
        activity.displayFragment("CarWashBooks", "", false, null);
    }


    /**
     * Fire-and-forget request whose results come back only through the two listeners below. The
     * fragment does not keep the request and does not cancel it on detach.
     */
    private void getCarWashCodeWashBook() {
        Log.i("INFO", "Get Car Wash Code Wash Book... Wash Book Wash ID [" + sWashBookWashId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");

        String requestUrl = "https://www.carwash-platform.example/ws/mobile/getcarwashcodewashbook.php?appid=" + AppManager.getInstance().getAppId();
        // Only the email is percent-encoded. Location, wash and program IDs are appended as
        // stored.
        requestUrl += "&locationid=" + locationId + "&email=" + Uri.encode(userEmailAddress) + "&washid=" + sWashBookWashId + "&programid=" + sCarWashProgramId;

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code Wash Book) = [" + response.toString() + "]");
                try {
                    // When error is true, the server's message goes to the alert and nothing is
                    // saved. getBoolean and getString throw JSONException for missing or mistyped
                    // keys, and that case is only logged, so no alert appears.
                    if (response.getBoolean("error")) {
                        String errorMessage = response.getString("errorMessage");
                        displayWashCodeErrorAlert(errorMessage);
                    }
                    else {
                        final String washCode = response.getString("washCode");
                        final String barcodeValue = response.getString("barcodeValue");

                        // With an activity, the update goes through runOnUiThread, which runs the
                        // Runnable at once when called on the UI thread and posts it otherwise.
                        // Without one, the fields update and refreshView runs on the calling
                        // thread.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.i("INFO", "Main UI Thread... Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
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

                        // Save Wash Code Wash Book locally in case of unexpected shutdown.
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_WASH_BOOK", washCode);
                        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_BARCODE_WASH_BOOK", barcodeValue);
                        // The saved timestamp is what restored views later compare against the
                        // six-hour limit in refreshView.
                        sharedPreferencesEditor.putLong("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_WASH_BOOK_TIMESTAMP", washCodeTimestampUTC);
                        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_BOOK_WASH_ID", sWashBookWashId);
                        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_BOOK_WASH_PROGRAM_ID", sCarWashProgramId);
                        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_BOOK_WASH_PACKAGE_NAME", sCarWashProgramName);
                        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_BOOK_POS_TYPE", sPosType);
                        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_BOOK_BARCODE_TYPE", sBarcodeType);
                        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_BOOK_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
                        sharedPreferencesEditor.commit();
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };

        // Any Volley failure, such as no connection, a timeout or a non-2xx status, produces the
        // same generic message.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Wash Book)... Error Message [" + error.getMessage() + "]");
                String errorMessage = "An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                displayWashCodeErrorAlert(errorMessage);
            }
        };

        // With a null body this is a GET. getHeaders is overridden so that each attempt carries
        // the current access token from AppManager.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(requestUrl, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // No caching, so every call reaches the server for a new code instead of replaying an
        // earlier response.
        jsonRequest.setShouldCache(false);
        // A retry limit of -1 means the first failure goes straight to errorListener.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));   // Do not retry request.
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + requestUrl + "]");
    }


}
