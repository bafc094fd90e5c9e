/*
 * Scans a car wash QR code with the camera and sends it to a web service that activates a wash
 * timer for the member, then routes the user to the next screen from the result. onViewCreated
 * builds a Play Services barcode detector and camera source, then configureCamera either starts
 * the preview or asks for camera permission, retrying after a grant. The first detection on the
 * detector thread moves to the UI thread, opens a status dialog and posts a Volley request. The
 * response fills the dialog and stores the transaction id in shared preferences. The dialog's
 * close button reads that id and timerActivationSuccess to choose the next fragment.
 */
package com.brarotra.BraroTraCarWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.brarotra.BraroTraCarWash.R;
import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment's arguments must hold a serializable HashMap under BUNDLE_PARAMETERS_MAP, because
 * onViewCreated, the dialog's close button and processTimerQrCodeMember all cast and read it
 * without a null check.
 */
public class CarWashMemberClubQrCodeTimerScanFragment extends Fragment {

    /**
     * Both onAttach overloads set this, and onDetach clears it. It is used to build the detector,
     * camera and dialog, and as the lock object on the detector thread.
     */
    Context context;

    /** Member Declarations For Camera Preview **/
    private SurfaceView cameraView;
    /**
     * Only QR codes are decoded. Its processor runs on a background detector thread, not the UI
     * thread.
     */
    private BarcodeDetector barcodeDetector;
    /**
     * Feeds preview frames into barcodeDetector. It is started from surfaceCreated, stopped when
     * the surface is destroyed and released in onDetach.
     */
    private CameraSource cameraSource;
    /**
     * Guards against starting more than one activation per fragment instance, because the detector
     * keeps reporting the same code on many frames.
     */
    private boolean displayedModalDialog = false;
    /**
     * Created lazily on the detector thread, the first time a code is seen, and released in
     * onDetach.
     */
    private ToneGenerator toneG;
    TextView qrCodeValue;

    /** Member Declarations For QR Code Status Dialog **/
    TextView responseMessage;
    /**
     * The dialog shows this spinner while the request is in flight. Each response path hides it
     * and shows closeDialogButton instead.
     */
    ProgressBar progressBar;
    Button closeDialogButton;
    /**
     * Set only when the service answers with error false. The close button reads it to choose
     * between the count-up screen and returning to the timer screen.
     */
    boolean timerActivationSuccess = false;

    /**
     * On newer platform versions this overload receives the context, and the Activity overload
     * below covers older ones. Both store the same reference through onAttachToContext.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onAttach(Activity)...");

        onAttachToContext(activity);

    }

    /**
     * Gives the onAttach overloads one place to store the context, so it is set whichever of them
     * the platform calls.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_timer_scan, container, false);
    }

    /**
     * Sets up the close button, detector, camera source and detection handler, then hands off to
     * configureCamera. The diagnostic text in logMessageText is built up here but never logged.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onViewCreated...");

        // Kept final so the close button's listener can pass the same parameters back to the timer
        // fragment.
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        Button closeButton = (Button) view.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CLOSE...");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
            }
        });

        // The result only feeds the diagnostic text. Scanning goes ahead even when Play Services
        // is unavailable.
        int googlePlayServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        String logMessageText = "Inside CarWashMemberClubQrCodeTimerScanFragment (onCreate)... " + "Google Play Services Available [" + (googlePlayServicesStatus == ConnectionResult.SUCCESS) + "]... ";

        cameraView = (SurfaceView) view.findViewById(R.id.live_camera_view);
        qrCodeValue = (TextView) view.findViewById(R.id.text_qrcodevalue);

        // While the view is hidden its surface is not created, so surfaceCreated, and with it the
        // camera start, waits until displayCameraPreview makes it visible after the permission
        // check.
        cameraView.setVisibility(SurfaceView.INVISIBLE);

        barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build();

        // Fills the display size in pixels, which becomes the requested preview size for the
        // camera source.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int deviceHeight = displayMetrics.heightPixels;
        int deviceWidth = displayMetrics.widthPixels;

        // The camera source is bound to the detector here, so every preview frame goes through the
        // processor set below.
        cameraSource = new CameraSource.Builder(context, barcodeDetector)
                .setRequestedPreviewSize(deviceHeight, deviceWidth)
                .setAutoFocusEnabled(true).build();

        logMessageText += "Camera Window Height [" + deviceHeight + " px]... " + "Camera Window Width [" + deviceWidth + " px]... ";

        // The processor must be set before the camera starts, or the first frames would have no
        // receiver.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {

                // Holds every code found in one frame, keyed by id. Only the first entry is used.
                final SparseArray<Barcode> qrCodes = detections.getDetectedItems();

                // Frames with no code are dropped, so no tone plays and no request is sent for
                // them.
                if( qrCodes.size() != 0) {

                    // Locking on the context serialises the lazy ToneGenerator creation and the
                    // check and set of displayedModalDialog between detections.
                    synchronized (context) {

                        if (toneG == null) {
                            toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                        }
                        // Plays a short 150 ms pip on the music stream for every frame that has a
                        // code, even after the dialog has already been opened.
                        toneG.startTone(ToneGenerator.TONE_CDMA_PIP, 150);

                        // rawValue is the decoded text of the first detected code, not a formatted
                        // form of it.
                        String sQrCodeValue = qrCodes.valueAt(0).rawValue;

                        Log.i("INFO", "QR Code Detected... Value [" + sQrCodeValue + "]");

                        // Keep only the code that follows the marker when the QR code holds a URL
                        if (sQrCodeValue.contains("carwashqrcode_")) {
                            String[] qrCodeParts = sQrCodeValue.split("carwashqrcode_");
                            sQrCodeValue = qrCodeParts[qrCodeParts.length - 1];
                            Log.i("INFO", "Extracted Numeric QR Code from URL [" + sQrCodeValue + "]");
                        }

                        // After the fragment is detached getActivity returns null, and in that
                        // case the detection is ignored.
                        if (getActivity() != null) {

                            // The detector thread sets this flag before posting the runnable.
                            // Nothing in this class sets it back to false, so later scans
                            // are ignored until the fragment is created again.
                            if (!displayedModalDialog) {

                                displayedModalDialog = true;

                                // Copied to a final local so the runnable below can capture it.
                                final String sDetectedQrCodeValue = sQrCodeValue;

                                // Dialog and view changes must happen on the main thread, so the
                                // request is started from a runnable posted there.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i("INFO", "Execute Code on Main Thread");

                                        qrCodeValue.setText("QR Code Detected");

                                        processTimerQrCodeMember(sDetectedQrCodeValue);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });

        // isOperational is false until Play Services has the native barcode libraries. Until then
        // the detector reports no codes.
        logMessageText += "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";

        if (!barcodeDetector.isOperational()) {
            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");

            // Registering a null receiver for this filter returns the sticky low-storage intent
            // when one exists, so a non-null result means storage is low.
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            boolean hasLowStorage = getActivity().registerReceiver(null, lowStorageFilter) != null;

            logMessageText += "Has Low Storage [" + hasLowStorage + "]... ";

            if (hasLowStorage) {

                Toast.makeText(context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
                Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }

        // Runs last, so the detector and camera source are already built when the preview can
        // start.
        configureCamera();

    }

    @Override
    public void onStart(){

        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onStop...");

       super.onStop();
    }

    /**
     * Releases the camera source and tone generator. This relies on onViewCreated having run,
     * since cameraSource is dereferenced without a null check.
     */
    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onDetach...");

        super.onDetach();

        // The detector thread reads this field as its lock, so it is cleared before the camera is
        // released.
        context = null;

        cameraSource.release();

        if (toneG != null) {
            toneG.release();
            toneG = null;
        }
    }

    /**
     * The permission counts as granted on versions before M, where it is given at install time.
     * Otherwise a request with code 50000 is made, and onRequestPermissionsResult calls this
     * method again on a grant.
     */
    private void configureCamera() {

        boolean isCameraPermissionGranted = (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(AppManager.getInstance(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);

        Log.i("INFO", "Configure Camera... Camera Permission Granted [" + isCameraPermissionGranted + "]");

        if (isCameraPermissionGranted) {
            displayCameraPreview();
        } else {

            String[] permissions = {android.Manifest.permission.CAMERA};

            // This is asynchronous. The result arrives in onRequestPermissionsResult, and the
            // preview stays hidden until then.
            requestPermissions(permissions, 50000);
        }
    }

    /**
     * Registers the surface callbacks before making the view visible, so the first surfaceCreated
     * call is not missed.
     */
    private void displayCameraPreview() {
        Log.i("INFO", "Display Camera Preview");

        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.i("INFO", "Camera Surface Created...");
                try {
                    // Permission is checked again because the surface can be recreated later, for
                    // example when the view is shown again. CameraSource.start needs the camera
                    // permission.
                    if( (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(AppManager.getInstance(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)){
                        cameraSource.start(cameraView.getHolder());
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only stops the frames. The camera source is kept for reuse when the surface
                // comes back, and it is released in onDetach.
                cameraSource.stop();
            }
        });

        cameraView.setVisibility(SurfaceView.VISIBLE);
    }

    /**
     * Builds a modal dialog that shows a spinner until the web service answers. It stores its
     * text, spinner and button in fields so the Volley listeners can update them.
     */
    private void displayQrCodeStatusDialog() {

        Log.i("INFO", "Display QR Code Status Dialog");

        // Needs the fragment view, so it must run after onCreateView while the fragment is
        // attached.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog qrCodeStatusDialog = new AlertDialog.Builder(context).create();
        final View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_qr_code_status, null);
        qrCodeStatusDialog.setView(dialogLayout);
        // The dialog can only be closed with its own button, so the user always goes through the
        // routing below.
        qrCodeStatusDialog.setCancelable(false);
        qrCodeStatusDialog.setCanceledOnTouchOutside(false);

        responseMessage = (TextView) dialogLayout.findViewById(R.id.qr_code_status_description);

        progressBar = (ProgressBar) dialogLayout.findViewById(R.id.progress_spinner_qr_code_status);
        progressBar.setVisibility(View.VISIBLE);

        closeDialogButton = (Button) dialogLayout.findViewById(R.id.button_qr_code_status_close);
        // Hidden until a response or error arrives, so the user cannot leave while the request is
        // pending.
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed CLOSE");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                qrCodeStatusDialog.dismiss();

                // Here success means the service reported error false. The stored transaction id
                // then decides whether a timer is actually counting.
                if (timerActivationSuccess) {

                    final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    // The response listener writes this value, using an empty string when the
                    // response has no transactionId.
                    String sTransactionId = preferences.getString("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");

                    // A non-empty id marks the count-up as started, so the count-up fragment can
                    // find it. commit writes synchronously before that fragment is shown.
                    if (!sTransactionId.isEmpty()) {

                        SharedPreferences.Editor preferencesEditor = preferences.edit();
                        preferencesEditor.putBoolean("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", true);
                        preferencesEditor.commit();

                        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimerCountUp", "", false, parametersMap);
                    }
                    else {

                        // Reset Stored Parameters
                        resetStoredParameters();

                        // The first child of the bottom bar holds a TabsActivity.MenuItem as its
                        // tag, which supplies both the fragment id and the tab to highlight.
                        LinearLayout layout = (LinearLayout) ((TabsActivity)getActivity()).getBottomButtonBar().getChildAt(0);

                        String fragmentToLoad = ((TabsActivity.MenuItem)layout.getTag()).getFragmentId();
                        String menuItemId = ((TabsActivity.MenuItem)layout.getTag()).getMenuItemId();

                        ((TabsActivity)getActivity()).highlightSelectedTab(menuItemId);
                        ((TabsActivity)getActivity()).displayFragment(fragmentToLoad, "", false, null);
                    }
                } else {
                    // On failure the user returns to the timer screen with the same parameters, so
                    // they can scan again without choosing the program again.
                    final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
                }
            }
        });

        qrCodeStatusDialog.show();
    }

    /**
     * Clears every timer key this fragment uses and sets the count-up flag to false, so later
     * screens see no active timer.
     */
    private void resetStoredParameters() {

        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "");
        preferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", "");
        preferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", "");
        preferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", "");
        preferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
        preferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");
        preferencesEditor.putBoolean("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false);
        // commit is synchronous, so the values are cleared before the next fragment is displayed.
        preferencesEditor.commit();
    }

    /**
     * Handles only request code 50000, from configureCamera. A denial only logs, and the preview
     * stays hidden.
     */
    @Override
    public void onRequestPermissionsResult(int code, String [] permissions, int [] grantResults){

        super.onRequestPermissionsResult(code, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        switch(code) {
            case 50000:

                // An empty grantResults array means the request was interrupted, so it is treated
                // like a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){

                    Log.i("INFO", "Permission for CAMERA Granted");

                    // configureCamera touches views, so it is posted to the UI thread when an
                    // activity is available.
                    if (getActivity() != null ) {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("INFO", "Call Configure Camera on Main UI Thread");
                                configureCamera();
                            }
                        });
                    }
                    else {
                        Log.i("INFO", "Call Configure Camera on NOT on Main UI Thread");
                        configureCamera();
                    }

                }
                else {
                    Log.i("INFO", "Permission for CAMERA Denied");
                }
        }
    }

    /**
     * Opens the status dialog first, so the listeners' fields exist, then builds the request body
     * from the fragment arguments and preferences and queues a Volley request whose listeners fill
     * in the dialog.
     */
    private void processTimerQrCodeMember(String qrCodeId) {

        Log.i("INFO", "Process Timer QR Code Member... QR Code ID [" + qrCodeId + "]");

        // Must come before the request is queued, because both listeners write to responseMessage,
        // progressBar and closeDialogButton, which this call assigns.
        displayQrCodeStatusDialog();

        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sProgramId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID");
        String sPlanId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID");
        String sVehiclePlanSelectionId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_PLAN_ID");
        String sVehicleId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID");
        String sDiscountClub = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        // The order reference id is optional in the arguments. A missing entry is sent as an empty
        // string instead of null.
        String sDiscountClubOrderReferenceId = (parametersMap.get("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") == null) ? "" : (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");

        // Only the date is sent, with no time of day, formatted in the device's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String sLocalTime = simpleDateFormat.format(new Date());

        final SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Both values fall back to empty strings when they were never stored, and they are sent as
        // they are.
        String sLocationId = preferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
        String sUserEmail = preferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");

        String sPostUrlAddress = "https://www.vendor-api.example/ws/iotdevice/timeractivation/processrequestmember.php";

        // Add parameters to a Map for the web service to process
        Map<String, String> postParametersMap = new HashMap<>();
        // These keys are the field names of the JSON body the service reads.
        postParametersMap.put("appid", AppManager.getInstance().getAppId());
        postParametersMap.put("locationid", sLocationId);
        postParametersMap.put("email", sUserEmail);
        postParametersMap.put("programid", sProgramId);
        postParametersMap.put("qrcodeid", qrCodeId);
        postParametersMap.put("localtime", sLocalTime);
        postParametersMap.put("planid", sPlanId);
        postParametersMap.put("vehicleid", sVehicleId);
        postParametersMap.put("discountclub", sDiscountClub);
        postParametersMap.put("discountcluborderid", sDiscountClubOrderReferenceId);
        postParametersMap.put("vehicleplanid", sVehiclePlanSelectionId);

        // Runs on the main thread. Any response without a boolean error field raises JSONException
        // and shows the generic failure message.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Process Timer QR Code Member) = [" + response.toString() + "]");

                try {

                    // getBoolean throws when the key is missing or not a boolean, which sends the
                    // flow into the catch block below.
                    boolean error = response.getBoolean("error");

                    if (!error) {
                        timerActivationSuccess = true;
                    }

                    // Stored even when error is true. optString returns an empty string when the
                    // key is absent, which the close button treats as no active timer.
                    String transactionId = response.optString("transactionId");

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", transactionId);
                    editor.commit();

                    String message = response.optString("responseMessage");

                    // The text shown to the user comes straight from the service's responseMessage
                    // field.
                    responseMessage.setText(message);
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);

                } catch (JSONException e) {

                    Log.i("INFO", "Error Parsing JSON (Process Timer QR Code Member)... Message [" + e.getMessage() + "]");

                    String message = "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.";
                    responseMessage.setText(message);
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }

        };

        // METHOD: Create an error handler for the Volley library
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers network failures and non-success HTTP statuses, and leaves
                // timerActivationSuccess false, so closing returns to the timer screen.
                Log.i("INFO", "Error in Web Service Response (Process Timer QR Code Member)... Error Message [" + error.getMessage() + "]");

                String message = "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.";
                responseMessage.setText(message);
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        /* Note: The request is placed on a different thread by the Volley library. Therefore,
           it will not interfere with the user interface thread.
           The statements below will create a JSONObject Request and add it to Volley
           request queue to be processed
           */
        JsonObjectRequest ws = new JsonObjectRequest(sPostUrlAddress, new JSONObject(postParametersMap), responseListener, errorListener) {

            //Only pass the one argument for access token
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Replaces Volley's default headers, so only the access token header is sent.
                Map<String, String> headers = new HashMap<>();

                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;
            }

        };

        // Each activation must reach the service, so a cached response is never reused.
        ws.setShouldCache(false);

        //Prevent the Request from Timing Out
        ws.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request object to the queue to be executed
        AppManager.getInstance().httpRequestQueue.add(ws);

        // Logs after queueing. The request may still be in flight, or already answered, when this
        // line runs.
        Log.i("INFO", "Invoked Web Service at URL [" + sPostUrlAddress + "], Post Parameters [" + postParametersMap.toString() + "]");
    }

}
