/*
 * Shows the confirmation screen after an automatic QR-code purchase. It saves the order details in
 * shared preferences, shows the logo, program name and instructions with entrance animations, and
 * controls whether the scan button can be used. When no order reference is stored yet, it records
 * a check-in timestamp and enables the button at once. Otherwise it posts a POS type request, and
 * the button is enabled later from the Volley response or error handler. refreshView copies the
 * shared scanQrCodeButtonEnabled flag onto the button, so it must run only after scanQrCodeButton
 * is assigned in onViewCreated.
 */
package com.brarotra.BraroTraCarWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashServicesQrCodeAutomaticFragment extends Fragment {

    FrameLayout frameLayout;
    /**
     * Set by the onAttach overloads and set to null in onDetach; Picasso and the animation loader
     * use it, so those calls need the fragment to be attached.
     */
    Context context;

    private Button scanQrCodeButton;

    /**
     * Starts false and is set to true only by the first-visit branch or a POS type callback.
     * Nothing in this class sets it back to false, so once enabled it stays enabled for this
     * fragment instance.
     */
    private boolean scanQrCodeButtonEnabled = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * Both onAttach overloads funnel into this method, so the context is captured whichever one
     * the platform calls; calling it twice with the same host only stores the same reference
     * again.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onCreateView...");

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_services_qr_code_automatic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onViewCreated...");

        // The arguments bundle must hold this map under BUNDLE_PARAMETERS_MAP, and the cast
        // assumes it is a HashMap; the scan button later passes this same map on to the scan
        // screen.
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Each value is cast to String, so the map must hold strings or nulls under these keys.
        String orderId = (String)parametersMap.get("com.brarotra.BraroTraCarWash.KEY_ORDER_REFERENCE_ID");
        String programId = (String)parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID");
        String programName = (String)parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME");
        String posType = (String)parametersMap.get("com.brarotra.BraroTraCarWash.KEY_POS_TYPE");

        Log.i("INFO", "Order ID [" + orderId + "], POS Type [" + posType + "]");

        // Initialize Shared Preferences with Order ID
        SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // A single editor collects the timestamp and the order fields so that the one commit below
        // writes them together.
        SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

        // The order reference is checked here, before it is overwritten below. Saving the new
        // order id any earlier would make every visit look like a repeat visit.
        if(sharedPrefs.getString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "").isEmpty()){
            // Save Purchase Timestamp upon Purchase
            sharedPrefsEditor.putLong("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", System.currentTimeMillis());

            // Only the first visit enables the button at once. Later visits keep it disabled until
            // the POS type request succeeds or fails with a network error.
            scanQrCodeButtonEnabled = true;

            Log.i("INFO", "First Time Purchase");
        }

        // Written on every visit, so each later showing of this fragment finds a non-empty order
        // id and takes the request path.
        sharedPrefsEditor.putString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", orderId);
        sharedPrefsEditor.putString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", programId);
        sharedPrefsEditor.putString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", programName);
        sharedPrefsEditor.putString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_POS_TYPE", posType);

        // commit writes synchronously, so the values are stored before the view setup continues,
        // unlike apply, which writes in the background.
        sharedPrefsEditor.commit();

        // Step - Download and Display App Logo Image
        String logoImageUrlStr = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");

        final ImageView logoImageView = (ImageView)view.findViewById(R.id.img_car_wash_services_app_logo);
        // Picasso loads the image asynchronously and sets it on the view when it arrives.
        Picasso.with(context)
                .load(logoImageUrlStr)
                .into(logoImageView);

        // Step - Display Program Name
        final TextView programNameTextView = (TextView)view.findViewById(R.id.text_car_wash_services_program_name);
        programNameTextView.setText(programName);

        // Step - Setup SCAN QR CODE button and attach an onClick listener to invoke the SCAN action
        this.scanQrCodeButton = (Button)view.findViewById(R.id.button_car_wash_services_scan_qr_code);
        // Navigation goes through the host activity, which must be a TabsActivity. The full
        // parameters map is handed over so the scan screen receives the order data.
        this.scanQrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed SCAN QR CODE...");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeAutomaticScan", "", false, parametersMap);
            }
        });

        // The left-slide animation is shared by the thank-you, program name and instruction views,
        // so those three move in together.
        Animation animSlideDown = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation animSlideLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation animSlideUp = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        TextView thankYouTextView = (TextView)view.findViewById(R.id.text_car_wash_services_thank_you);

        TextView instructionsTextView = (TextView)view.findViewById(R.id.text_car_wash_services_instructions);

        String instructionsTextStr = AppManager.getInstance().appContent.optJSONObject("styles").optString("qrCodeActivationInstructionsSinglePurchase");
        // optString returns an empty string for a missing style key, and that case selects the
        // built-in instruction text.
        if(instructionsTextStr.isEmpty()){
            instructionsTextStr = "Ready to start your wash?\n\nJust press the button below\nwhen the wash is available\nand scan the QR code\non the payment kiosk";
        }
        instructionsTextView.setText(instructionsTextStr);

        logoImageView.startAnimation(animSlideDown);
        thankYouTextView.startAnimation(animSlideLeft);
        programNameTextView.startAnimation(animSlideLeft);
        instructionsTextView.startAnimation(animSlideLeft);
        scanQrCodeButton.startAnimation(animSlideUp);

        // On a repeat visit the button stays disabled and is enabled only from the response
        // or error handler. A parse failure leaves it disabled for the life of this view.
        if(!scanQrCodeButtonEnabled){
            getCarWashPosType();
        }

        // Volley delivers its callbacks on the main thread after this method returns, so this call
        // always paints the initial state first; on a repeat visit that state is the disabled
        // drawable.
        refreshView();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onDetach...");

        super.onDetach();

        // Set to null so the fragment keeps no reference to the host after it detaches.
        this.context = null;
    }

    private void refreshView(){
        Log.i("INFO", "Refresh View...");

        // Starts from the disabled drawable. The two-argument getDrawable that takes a theme
        // exists only from Lollipop onward, hence the version check.
        Drawable buttonDrawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null));

        if(scanQrCodeButtonEnabled){
            buttonDrawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null));

            // Customize Button Background Color, if specified in Content Package
            String buttonEnabledTopLeftBackgroundColorStr = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonEnabledBottomRightBackgroundColorStr = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            // A color string is used only if it is non-null, is not the literal text null
            // (optString turns a JSON null into that text), is non-empty and contains rgb.
            boolean hasTopLeftColor = (buttonEnabledTopLeftBackgroundColorStr != null && !"null".equals(buttonEnabledTopLeftBackgroundColorStr)) && !(buttonEnabledTopLeftBackgroundColorStr.isEmpty()) && buttonEnabledTopLeftBackgroundColorStr.indexOf("rgb") >= 0;
            boolean hasBottomRightColor = (buttonEnabledBottomRightBackgroundColorStr != null && !"null".equals(buttonEnabledBottomRightBackgroundColorStr)) && !(buttonEnabledBottomRightBackgroundColorStr.isEmpty()) && buttonEnabledBottomRightBackgroundColorStr.indexOf("rgb") >= 0;

            // Both colors must be valid. If only one is, the enabled drawable from resources is
            // kept and the custom colors are ignored.
            if(hasTopLeftColor && hasBottomRightColor){
                // Create Gradient Color
                int topLeftColor = AppManager.getInstance().getColorWithRGB(buttonEnabledTopLeftBackgroundColorStr);
                int bottomRightColor = AppManager.getInstance().getColorWithRGB(buttonEnabledBottomRightBackgroundColorStr);
                int buttonGradientColors[] = new int [] {topLeftColor, bottomRightColor};
                // TOP_BOTTOM runs the gradient vertically, so the top-left color appears along the
                // top edge and the bottom-right color along the bottom edge.
                GradientDrawable gradientDrawableBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonGradientColors);
                // Converts 8 dp to pixels so the corner radius looks the same on every screen
                // density.
                gradientDrawableBackground.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawableBackground.setShape(GradientDrawable.RECTANGLE);
                buttonDrawable = gradientDrawableBackground;
            }
        }

        // Called once during view setup and again after a successful POS type response or a
        // network error. The button's state always mirrors scanQrCodeButtonEnabled.
        this.scanQrCodeButton.setEnabled(scanQrCodeButtonEnabled);
        this.scanQrCodeButton.setBackground(buttonDrawable);
    }

    private void getCarWashPosType(){
        Log.i("INFO", "Get Car Wash POS Type");

        // An empty location id is sent when none has been stored.
        String locationId = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");

        // Reads the same arguments entry as onViewCreated. It is final so the response listener
        // can write the returned POS type into it.
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String selectedProgramId = (String)parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID");

        // HTTP POST Parameters
        final Map<String, String> webServicePostParametersMap = new HashMap<>();
        webServicePostParametersMap.put("appid", AppManager.getInstance().getAppId());
        webServicePostParametersMap.put("locationid", locationId);
        webServicePostParametersMap.put("programid", selectedProgramId);

        // getString throws a JSONException when the response has no posType field; that exception
        // is only logged, and neither the flag nor the view changes.
        Response.Listener webServiceResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject webServiceResponse) {
                Log.i("INFO", "Web Service Response (Get Car Wash POS Type) = [" + webServiceResponse.toString() + "]");

                try {
                    String posTypeStr = webServiceResponse.getString("posType");

                    // Save POS Type to the fragment parameters
                    parametersMap.put("com.brarotra.BraroTraCarWash.KEY_POS_TYPE", posTypeStr);

                    scanQrCodeButtonEnabled = true;

                    refreshView();
                } catch (JSONException jsonException) {
                    Log.i("INFO", "Error Parsing JSON (Get Car Wash POS Type)... Message [" + jsonException.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener webServiceResponseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash POS Type)... Error Message [" + error.getMessage() + "]");

                // Keep the POS type passed in the arguments and let the user proceed.
                scanQrCodeButtonEnabled = true;

                refreshView();
            }
        };

        final String getCarWashPosTypeWebServiceUrlStr = "https://services.example/ws/mobile/getcarwashpostype.php";

        // Volley's JsonObjectRequest sends the request as a POST with this JSON body because the
        // body is non-null.
        JSONObject jsonRequestObject = new JSONObject(webServicePostParametersMap);
        JsonObjectRequest webServiceRequest = new JsonObjectRequest(getCarWashPosTypeWebServiceUrlStr, jsonRequestObject, webServiceResponseListener, webServiceResponseErrorListener);
        // Caching is off so that each visit gets a fresh answer from the server.
        webServiceRequest.setShouldCache(false);

        // A zero initial timeout and a negative retry count mean Volley makes one attempt and no
        // retries; a failure goes straight to the error listener.
        webServiceRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding the request to the shared queue starts it. This method returns at once, and one
        // of the listeners above runs later.
        AppManager.getInstance().httpRequestQueue.add(webServiceRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + getCarWashPosTypeWebServiceUrlStr + "], Post Parameters [" + webServicePostParametersMap.toString() + "]");
    }
}
