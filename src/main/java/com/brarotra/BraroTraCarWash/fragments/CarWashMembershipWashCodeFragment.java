/*
 * Shows a car wash membership's wash code, and a barcode image when enabled, and keeps that code
 * across visits until the customer finishes. onViewCreated styles the screen from AppManager's
 * appContent JSON and reads the selected service, program and program name from the arguments map.
 * A non-empty wash code stored in SharedPreferences then overrides all of those values. When
 * nothing is stored, getCarWashCode sends a Volley request; its response fills sWashCode and
 * sBarcodeValue, calls refreshView and writes the five values back to preferences, which
 * resetStoredParameters empties when Finished is confirmed. onStart may raise window brightness
 * for the barcode, and onStop puts back the value onStart saved.
 */
package com.brarotra.BraroTraCarWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brarotra.BraroTraCarWash.R;
import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in fields so that the Finished listener, the network callbacks and
 * refreshView all read and write the same values.
 */
public class CarWashMembershipWashCodeFragment extends Fragment {

    /**
     * The background container is assigned before the Picasso background load starts, because that
     * load's onSuccess callback writes the background onto it.
     */
    FrameLayout frameLayout;

    /**
     * Set by either onAttach overload and cleared in onDetach; dialogs, Picasso loads and
     * animations use it, so code running after detach cannot count on it.
     */
    Context context;

    ImageView barcodeImageView;

    TextView programName;

    TextView washCodeValue;

    Button finishedButton;

    /**
     * The selected service and program ids come from the arguments map, or from preferences when a
     * stored wash code exists. They are sent with the wash code request and written back after a
     * successful fetch.
     */
    String sCarWashServiceId;

    String sCarWashProgramId;

    /**
     * Shown in programName by refreshView and stored with the wash code so that a restored screen
     * shows the matching name.
     */
    String sCarWashProgramName;

    String sWashCode;

    /**
     * An empty value tells refreshView not to request a barcode image.
     */
    String sBarcodeValue;

    /**
     * Window brightness captured in onStart and written back in onStop, so the full-brightness
     * override lasts only while the fragment is started.
     */
    float currentScreenBrightness;

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onAttach(Context)...");
        // Both overloads forward here, and each only stores the context it receives. Depending on
        // platform version one or both may run, and running both leaves the same value.
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {

        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_membership_wash_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onViewCreated...");

        try {

            // getJSONObject throws when "styles" is missing, and the catch at the end then skips
            // all later setup, including the Finished button listener and the wash code request. A
            // missing image URL gives null, which Picasso loads as no image.
            JSONObject styles = AppManager.getInstance().appContent.getJSONObject("styles");

            // The null fallback gives null rather than an empty string when the key is missing.
            final String backgroundImageUrl = styles.optString("viewBackgroundImageUrl", null);

            // This ImageView is never added to the layout. It only serves as a load target, so the
            // loaded drawable can be read back out and set as the frame's background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_membership_wash_code_container);

            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage,
                    new com.squareup.picasso.Callback() {

                        @Override
                        public void onSuccess() {

                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                            // The flag is read again at callback time. optString without a
                            // fallback returns an empty string for a missing key, and any value
                            // other than empty or exactly "Y", including "y", leaves the image
                            // sharp.
                            String backgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                            Drawable drawable = null;

                            // Apply Blur if Set to "Y" (or Not Defined) for this View
                            if((backgroundImageBlur.isEmpty()) || ((!backgroundImageBlur.isEmpty()) && (backgroundImageBlur.equals("Y")))) {

                                try {

                                    ImageView imageView = backgroundImage;

                                    // Picasso places a BitmapDrawable in its target, so this cast
                                    // recovers the loaded bitmap.
                                    Bitmap resourceBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

                                    // The image is shrunk to a quarter, blurred, then scaled back
                                    // up by 4, so the blur works on a sixteenth of the pixels. For
                                    // example, 1080x1920 is blurred at 270x480 and stretched back
                                    // to 1080x1920. Truncation can drop a pixel or two: a width of
                                    // 1081 becomes 270 and then 1080.
                                    double imageScale = 0.25;
                                    double blurredImageScale = (1 / imageScale);

                                    int width = (int) (resourceBitmap.getWidth() * imageScale);
                                    int height = (int) (resourceBitmap.getHeight() * imageScale);

                                    // With filter set to false the scaling uses nearest-neighbour
                                    // sampling instead of smoothing between pixels.
                                    resourceBitmap = Bitmap.createScaledBitmap(resourceBitmap, width, height, false);

                                    Bitmap outputBitmap = AppManager.getInstance().blurImage(resourceBitmap);

                                    width = (int) (outputBitmap.getWidth() * blurredImageScale);
                                    height = (int) (outputBitmap.getHeight() * blurredImageScale);

                                    outputBitmap = Bitmap.createScaledBitmap(outputBitmap, width, height, false);

                                    // Putting the blurred bitmap into the detached view and
                                    // reading it back gives a drawable that wraps the blurred
                                    // result.
                                    imageView.setImageBitmap(outputBitmap);

                                    drawable = imageView.getDrawable();
                                }
                                catch(OutOfMemoryError e) {

                                    // When memory runs out, the unblurred loaded drawable is used
                                    // instead, so the frame still gets a background.
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                                    drawable = backgroundImage.getDrawable();
                                }
                            }

                            else {

                                drawable = backgroundImage.getDrawable();
                            }

                            frameLayout.setBackground(drawable);
                        }

                        @Override
                        public void onError() {

                            // A failed load leaves the layout's own background in place. Because
                            // the load is asynchronous, the failure does not affect the rest of
                            // setup.
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                        }

                    });


            // getJSONObject also throws here when "carwashmembership" is missing, which jumps to
            // the same catch and skips everything after it.
            String logoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").optString("carWashLogoImageUrl", null);

            ImageView imageView = (ImageView) view.findViewById(R.id.img_car_wash_membership_app_logo);
            Picasso.with(context).load(logoImageUrl).into(imageView);

            programName = (TextView) view.findViewById(R.id.text_car_wash_membership_program_name);

            // These defaults show until a restored or fetched code replaces them. The empty
            // barcode value keeps refreshView from loading a barcode image at first.
            sWashCode = ".....";
            sBarcodeValue = "";

            // Check for Expected Parameters to Set View
            HashMap<String, Object> mapBundleExtras = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

            // getSerializable returns null when the key is absent, leaving all three selection
            // fields null unless stored values replace them below.
            if (mapBundleExtras != null) {

                sCarWashServiceId = (String) mapBundleExtras.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_SERVICE_ID");
                sCarWashProgramId = (String) mapBundleExtras.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID");
                sCarWashProgramName = (String) mapBundleExtras.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME");
            }

            // Check for Stored Parameters to Update View
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

            // Empty-string defaults let the isEmpty checks below stand for missing keys.
            String storedWashCode = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE", "");

            String storedBarcodeValue = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_WASH_BARCODE", "");

            String storedServiceId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_SELECTED_SERVICE_ID", "");

            String storedProgramId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID", "");

            String storedProgramName = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME", "");

            // A stored code means an earlier fetch succeeded and Finished has not yet been
            // confirmed. All five stored values replace the argument values together. For example,
            // if the arguments name program A but preferences hold code 1234 for program B, the
            // screen shows 1234 with program B's name and sends no new request.
            if (!storedWashCode.isEmpty()) {

                Log.i("INFO", "Restoring Wash Code View... Wash Code [" + storedWashCode + "], Program ID [" + storedProgramId + "], Program Name [" + storedProgramName + "]");

                sWashCode = storedWashCode;

                sBarcodeValue = storedBarcodeValue;

                sCarWashServiceId = storedServiceId;

                sCarWashProgramId = storedProgramId;

                sCarWashProgramName = storedProgramName;
            }

            washCodeValue = (TextView) view.findViewById(R.id.text_car_wash_membership_wash_code);

            barcodeImageView = (ImageView) view.findViewById(R.id.img_car_wash_membership_barcode);

            finishedButton = (Button) view.findViewById(R.id.button_car_wash_membership_finished);

            finishedButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed FINISHED...");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Vacuum selections return to check-in at once. Every other program asks
                    // first, because confirming clears the stored code, and the next visit then
                    // fetches a new one.
                    if (sCarWashProgramId.equals("vacuum")) {

                        resetStoredParameters();
                        ((TabsActivity) getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
                    } else {

                        // "No" only dismisses the dialog, so the stored code survives and returns
                        // if the customer leaves and comes back.
                        final AlertDialog askFinishedWashDialog = new AlertDialog.Builder(context).create();
                        askFinishedWashDialog.setTitle("Finished Your Wash?");
                        askFinishedWashDialog.setMessage("Have you already entered your wash code into the teller? Tap \"Yes\" if your wash is complete and you have used your code.");

                        askFinishedWashDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();
                                    }

                                });

                        askFinishedWashDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();

                                        // Preferences are cleared before the fragment switch, so
                                        // later visits start with no stored code and fetch a fresh
                                        // one.
                                        resetStoredParameters();
                                        ((TabsActivity) getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
                                    }

                                });

                        askFinishedWashDialog.show();
                    }
                }

            });

            // Update the View
            refreshView();

            // Update the Wash Code
            if (storedWashCode.isEmpty()) {

                // The request runs only when nothing was restored. refreshView above has already
                // shown the placeholder, and the response calls refreshView again with the real
                // code.
                getCarWashCode(sCarWashProgramId, sCarWashServiceId);
            }

            TextView thankYouText = (TextView) view.findViewById(R.id.text_car_wash_membership_thank_you);

            TextView instructionsText = (TextView) view.findViewById(R.id.text_car_wash_membership_instructions);

            // Set the Text Color for this View (if Defined)
            String textColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

            String buttonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // A color is applied only when its string contains "rgb", the form passed to
            // getColorWithRGB. A value without it, such as a hex string, is ignored and the layout
            // colors stay.
            if ((!textColor.isEmpty()) && (textColor.indexOf("rgb") >= 0)) {

                int color = AppManager.getInstance().getColorWithRGB(textColor);

                thankYouText.setTextColor(color);
                programName.setTextColor(color);
                instructionsText.setTextColor(color);
                washCodeValue.setTextColor(color);
            }

            if ((!buttonColor.isEmpty()) && (buttonColor.indexOf("rgb") >= 0)) {

                int color = AppManager.getInstance().getColorWithRGB(buttonColor);

                // A rounded rectangle in the configured color replaces the button's layout
                // background entirely.
                GradientDrawable shape = new GradientDrawable();
                shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                shape.setShape(GradientDrawable.RECTANGLE);
                shape.setColor(color);

                finishedButton.setBackground(shape);
            }

            // Create the Animations & Start on Screen UI Elements
            Animation logoAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            // One Animation instance is shared by the three labels, so they slide in together.
            Animation labelsAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation finishedButtonAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            // imageView here is the logo view found above, not the detached background target.
            imageView.startAnimation(logoAnimation);

            thankYouText.startAnimation(labelsAnimation);
            programName.startAnimation(labelsAnimation);
            instructionsText.startAnimation(labelsAnimation);

            finishedButton.startAnimation(finishedButtonAnimation);
        } catch (JSONException je) {

            // The failure is only logged, and the screen stays as far as setup had reached.
            Log.e("ERROR", "Exception [" + je.getClass().getSimpleName() + "] Occurred... Message [" + je.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onStart...");

        super.onStart();

        // The brightness is read before any override so that onStop can put it back. By default it
        // is BRIGHTNESS_OVERRIDE_NONE, which means the window follows the system setting.
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        this.currentScreenBrightness = layoutParams.screenBrightness;

        // Get the Setting for Allow Customer to Increase Screen Brightness on this View
        String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");

        // This is the same flag that lets refreshView show the barcode image, so brightness is
        // raised only on screens set up for barcodes.
        if ((!displayWashBarcode.isEmpty()) && (displayWashBarcode.equals("Y"))) {

            // BRIGHTNESS_OVERRIDE_FULL is full brightness, which makes the code easier to scan.
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            getActivity().getWindow().setAttributes(layoutParams);
        }
    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onStop...");

        super.onStop();

        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();

        // The saved value is written back whether or not onStart changed it. When nothing was
        // changed, this writes the same value again.
        layoutParams.screenBrightness = currentScreenBrightness;

        getActivity().getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onDetach...");

        super.onDetach();

        // Clearing context makes late callbacks go through displayWashCodeErrorAlert's fallback to
        // the activity.
        context = null;
    }

    /**
     * Reapplies the name, code and barcode from the fields, so callers set the fields first and
     * then call this. It needs the views found in onViewCreated.
     */
    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        programName.setText(sCarWashProgramName);
        washCodeValue.setText(sWashCode);

        String displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");

        // A barcode is requested only when the flag is exactly "Y" and a value exists; otherwise
        // barcodeImageView keeps whatever it already showed.
        if ((!displayBarcode.isEmpty()) && (displayBarcode.equals("Y")) && (!sBarcodeValue.isEmpty())) {

            // A remote service renders the image from query parameters: the value as Code 39 text,
            // horizontal, with size 100 and size factor 5.
            String barcodeServiceUrl = "https://www.appvendor.example/lib/barcode/barcode.php?text=" + sBarcodeValue + "&size=100&orientation=horizontal&codetype=code39&sizefactor=5";

            Picasso.with(context).load(barcodeServiceUrl).into(barcodeImageView);
        }

        Log.i("INFO", "Display Barcode [" + displayBarcode + "], Barcode Value [" + sBarcodeValue + "]");
    }

    /**
     * Writes empty strings rather than removing keys. Every reader here defaults to an empty
     * string, so both mean no stored code.
     */
    private void resetStoredParameters() {

        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE", "");

        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_BARCODE", "");

        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_SELECTED_SERVICE_ID", "");

        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID", "");

        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME", "");

        // commit writes synchronously, so the cleared values are in place before the next fragment
        // runs.
        sharedPreferencesEditor.commit();
    }

    /**
     * Both buttons lead away from the code: Cancel returns to check-in and Call Support opens the
     * dialer. Nothing is cleared here, and nothing needs to be, because a failed fetch writes no
     * preferences.
     */
    private void displayWashCodeErrorAlert(final String alertMessage) {

        Log.i("INFO", "Display Wash Code Error Alert [" + alertMessage + "]");

        // A response can arrive after onDetach has cleared context, so this falls back to the
        // activity and shows nothing when there is none.
        Context alertContext = context;

        if (alertContext == null) {

            if (getActivity() == null) {

                return;
            } else {

                alertContext = getActivity();
            }
        }

        final AlertDialog errorDialog = new AlertDialog.Builder(alertContext).create();
        errorDialog.setTitle("Oops!");
        errorDialog.setMessage(alertMessage);

        errorDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        // This check covers a tap that arrives after the fragment has left its
                        // activity.
                        if (getActivity() != null) {
                            ((TabsActivity) getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
                        }
                    }

                });

        errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Call Support",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        callSupport();
                    }

                });

        errorDialog.show();
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in. It places no call, so no call
     * permission is involved.
     */
    private void callSupport() {

        Log.i("INFO", "Call Support...");

        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
        dialIntent.setData(Uri.parse("tel:555-010-0199"));
        startActivity(dialIntent);
    }

    /**
     * Sends one GET through AppManager's shared Volley queue. The result reaches the screen
     * through the two listeners below, not through a return value.
     */
    private void getCarWashCode(String programId, String serviceId) {

        Log.i("INFO", "Get Car Wash Code... Program ID [" + programId + "], Service ID [" + serviceId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String userEmailAddress = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");

        String selectedLocationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");

        // Only the device's local calendar date is sent, as year-month-day, with no time of day.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String localTime = df.format(new Date());

        // Uri.encode escapes the email, so characters such as @ and + arrive intact in the query
        // string.
        String getCarWashCodeServiceUrl = "https://www.appvendor.example/ws/mobile/getcarwashcode.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + selectedLocationId + "&email=" + Uri.encode(userEmailAddress) + "&programid=" + programId + "&serviceid=" + serviceId + "&localtime=" + localTime;

        final Response.Listener<JSONObject> getCarWashCodeResponseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Get Car Wash Code) = [" + response.toString() + "]");

                try {

                    // getBoolean throws when "error" is missing; the catch below then only logs it
                    // and shows no alert.
                    if (response.getBoolean("error")) {

                        String errorMessage = response.getString("errorMessage");

                        displayWashCodeErrorAlert(errorMessage);
                    } else {

                        // Both keys must be present. A missing one throws before any field or
                        // preference changes.
                        final String washCode = response.getString("washCode");
                        final String barcodeValue = response.getString("barcodeValue");

                        // Volley delivers responses on the main thread, so runOnUiThread runs the
                        // update at once. Without an activity, the else branch updates the fields
                        // and views directly.
                        if (getActivity() != null) {

                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");

                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;

                                    refreshView();
                                }

                            });
                        } else {

                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");

                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;

                            refreshView();
                        }

                        // The fields' current selection values are stored with the new code, so a
                        // later onViewCreated restores them as one consistent set.
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

                        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE", washCode);

                        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_WASH_BARCODE", barcodeValue);

                        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);

                        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);

                        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);

                        // Each fetched non-vacuum code adds one to the review-prompt counter, for
                        // example 3 becomes 4. A restored code sends no request, so it adds
                        // nothing.
                        if (!sCarWashProgramId.equals("vacuum")) {

                            // Count this Wash Toward the Review Prompt
                            int interactionCount = sharedPreferences.getInt("com.brarotra.BraroTraCarWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);

                            ++interactionCount;

                            sharedPreferencesEditor.putInt("com.brarotra.BraroTraCarWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", interactionCount);
                        }

                        // The preferences commit happens even when the view update ran without an
                        // activity, so the code is still restored on the next visit.
                        sharedPreferencesEditor.commit();
                    }
                } catch (JSONException je) {

                    Log.e("ERROR", "Exception Occurred... Message [" + je.getMessage() + "]");
                }
            }
        };

        final Response.ErrorListener getCarWashCodeErrorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message [" + error.getMessage() + "]");

                displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }

        };

        // A null body makes this constructor send a GET. The retry policy below allows no retries,
        // so each call to this method sends exactly one request.
        JsonObjectRequest getCarWashCodeRequest = new JsonObjectRequest(
                getCarWashCodeServiceUrl,
                null,
                getCarWashCodeResponseListener,
                getCarWashCodeErrorListener
        );

        // Prevent Caching of Web Service Response
        getCarWashCodeRequest.setShouldCache(false);

        // Prevent Duplicate Requests in the Event of a Timeout/Failure
        getCarWashCodeRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        // Invoke Web Service
        AppManager.getInstance().httpRequestQueue.add(getCarWashCodeRequest);

        // The request runs asynchronously, so this line runs before either listener fires.
        Log.i("INFO", "Invoked Web Service at URL [" + getCarWashCodeServiceUrl + "]");
    }

}
