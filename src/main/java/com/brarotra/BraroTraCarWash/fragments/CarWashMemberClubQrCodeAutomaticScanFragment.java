/*
 * Scans QR codes from the live camera and uses the first one read to start a car wash for a club
 * member. A Mobile Vision barcode detector gets frames from a CameraSource; on its first
 * detection, the code's value is trimmed to the part after the "carwashqrcode_" marker and handed
 * to the UI thread. There it is routed by POS type to one of two activation flows. The synchronous
 * flow posts once and shows the server's final answer. The asynchronous flow posts a trigger,
 * keeps the returned transaction id, and polls a status endpoint on a Timer until the server
 * reports completion. Both flows first open the status dialog, whose message, spinner and
 * close-button fields the response callbacks then update; the fragment's arguments must carry the
 * parameters map under "BUNDLE_PARAMETERS_MAP".
 */
package com.brarotra.BraroTraCarWash.fragments;

import android.Manifest;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMemberClubQrCodeAutomaticScanFragment extends Fragment {

    /**
     * Kept invisible until displayCameraPreview runs; its surface lifecycle starts and stops the
     * camera.
     */
    private SurfaceView cameraView;
    /**
     * Detects only QR codes; its processor receives every frame batch the camera source delivers.
     */
    private BarcodeDetector barcodeDetector;
    /**
     * Feeds preview frames to barcodeDetector; started in surfaceCreated, stopped in
     * surfaceDestroyed and released in onDetach.
     */
    private CameraSource cameraSource;

    /**
     * Label that switches to "QR Code Detected" on the first accepted scan.
     */
    TextView qrCodeValue;

    /**
     * Set in onAttach and nulled in onDetach. Besides building views and the detector, it is the
     * lock object for detections, and the asynchronous response checks it for null before it
     * starts polling.
     */
    Context context;
    /**
     * Read and written only inside the block that is synchronized on context in receiveDetections.
     */
    private boolean displayedModalDialog = false;

    /**
     * Non-null only while polling; startTimer does nothing while it is set, and stopTimer cancels
     * it and clears it so polling can start again.
     */
    Timer timer;
    /**
     * Built per instance in the constructor, at maximum volume on the music stream, so it exists
     * before any detection arrives.
     */
    ToneGenerator toneGenerator;

    /**
     * Set by a successful synchronous response or by the final status update; the dialog's close
     * button reads it to choose the next screen.
     */
    boolean washActivationSuccess = false;

    /**
     * Empty until an asynchronous trigger response supplies "transactionId"; each status poll
     * sends this value as "id".
     */
    String sTransactionId = "";

    /**
     * The three dialog views below are assigned in displayQrCodeStatusDialog. Every response
     * callback writes to them, so the dialog must be built before any request is queued.
     */
    TextView responseMessage;
    ProgressBar progressBar;
    Button closeDialogButton;

    public CarWashMemberClubQrCodeAutomaticScanFragment() {
        super();

        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
    }

    /**
     * The two onAttach overloads store the same context, so context is set whichever overload the
     * platform calls.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onCreateView...");

        // Inflated with attachToRoot false because the fragment container adds the returned view
        // itself.
        return inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_automatic_scan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onViewCreated...");

        // Captured as final so the close button and the detector callback can read the same POS
        // type and selection data later.
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        Button closeButton = view.findViewById(R.id.button_close);
        // Closing returns to the automatic wash fragment and passes the same parameters map back,
        // so the selection is not lost.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CLOSE...");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
            }
        });

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        boolean available = googleApiAvailability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;

        String sLog = "Inside CarWashMemberClubQrCodeAutomaticScanFragment (onCreate)... Google Play Services Available [" + available + "]... ";

        cameraView = view.findViewById(R.id.live_camera_view);
        qrCodeValue = view.findViewById(R.id.text_qrcodevalue);

        // Hidden until camera permission is confirmed in configureCamera.
        cameraView.setVisibility(View.INVISIBLE);

        barcodeDetector =
                new BarcodeDetector.Builder(context)
                        .setBarcodeFormats(Barcode.QR_CODE)
                        .build();

        // The display size in pixels is given as the requested preview size; CameraSource treats
        // it as a request and selects a size the camera supports.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        cameraSource = new CameraSource.Builder(context, barcodeDetector)
                .setRequestedPreviewSize(height, width)
                .setAutoFocusEnabled(true)
                .build();


        sLog = sLog + "Camera Window Height [" + height + " px]... Camera Window Width [" + width + " px]... ";

        // receiveDetections is called on the detector's processing thread, not the UI thread, so
        // all view work and the network calls are posted through runOnUiThread.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> barcodes = detections.getDetectedItems();

                // Frames with no code are ignored; the tone and the lock are only used when at
                // least one code was found.
                if (barcodes.size() != 0) {
                    // Serializes detections so that the check and set of displayedModalDialog
                    // happen as one step.
                    synchronized (context) {

                        // A 150 ms pip sounds for every frame batch that holds a code, so a code
                        // kept in view beeps repeatedly.
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP,150); //final method param changes how long the tone plays

                        // When several codes are in frame, only the first one in the detected
                        // array is used.
                        String sQrCodeValue = barcodes.valueAt(0).rawValue;

                        Log.i("INFO", "QR Code Detected... Value [" + sQrCodeValue + "]");

                        // Example: a raw value "abc/carwashqrcode_12345" splits into "abc/" and
                        // "12345", and the last piece, "12345", becomes the QR code id. A value
                        // without the marker is sent unchanged.
                        if (sQrCodeValue.contains("carwashqrcode_")) {
                            String [] split = sQrCodeValue.split("carwashqrcode_");

                            sQrCodeValue = split[split.length-1];
                            Log.i("INFO", "Extracted Numeric QR Code from URL [" + sQrCodeValue + "]");
                        }
                        // displayedModalDialog is set here, before the runnable is queued, and
                        // nothing in this class clears it. Once set, later detections only beep
                        // and log, and no second activation starts from this fragment instance.
                        if (getActivity() != null && !displayedModalDialog) {
                            // Copied into a final local so the anonymous Runnable can capture it.
                            final String sQrCodeValueFinal = sQrCodeValue;
                            displayedModalDialog = true;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("INFO", "Execute Code on Main Thread");
                                    qrCodeValue.setText("QR Code Detected");

                                    // Only "exacta" and "unitec" use the asynchronous
                                    // trigger-and-poll flow; "washddi" and every other POS type
                                    // use the single synchronous request.
                                    String sPosType = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_POS_TYPE");
                                    if(sPosType.equals("exacta")){
                                        processAutomaticWashQrCodeMemberAsynchronous(sQrCodeValueFinal);
                                    }
                                    else if(sPosType.equals("unitec")){
                                        processAutomaticWashQrCodeMemberAsynchronous(sQrCodeValueFinal);
                                    }
                                    else if(sPosType.equals("washddi")){
                                        processAutomaticWashQrCodeMemberSynchronous(sQrCodeValueFinal);
                                    }
                                    else {
                                        processAutomaticWashQrCodeMemberSynchronous(sQrCodeValueFinal);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });

        sLog = sLog + "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";

        // isOperational is false while the detector's native dependencies are not yet available,
        // and no codes are reported until they are.
        if (!barcodeDetector.isOperational()) {
            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");

            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // registerReceiver with a null receiver registers nothing; it returns the current
            // sticky broadcast for the filter, so a non-null result means a low-storage broadcast
            // is in effect.
            boolean hasLowStorage = getActivity().registerReceiver(null, lowstorageFilter) != null;

            sLog = sLog + "Has Low Storage [" + hasLowStorage + "]... ";

            if (hasLowStorage) {
                Toast.makeText(context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
                Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }

        // Called after the processor is set, so detections are handled from the first frame the
        // camera delivers.
        configureCamera();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onDetach...");

        // Detaching clears context, so a late asynchronous response does not start polling. It
        // also releases the camera and cancels any running poll timer.
        super.onDetach();
        context = null;

        cameraSource.release();
        stopTimer();
    }

    /**
     * Runtime permission exists only from API 23; below that, the camera permission is granted at
     * install time and is taken as present.
     */
    private void configureCamera() {
        boolean hasCameraPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                hasCameraPermission = false;
            }
        }

        Log.i("INFO", "Configure Camera... Camera Permission Granted [" + hasCameraPermission + "]");

        if (hasCameraPermission) {
            displayCameraPreview();
        }
        else {
            // Request code 50000 is matched in onRequestPermissionsResult, which calls this method
            // again once permission is granted.
            requestPermissions(new String[] {Manifest.permission.CAMERA}, 50000);
        }
    }

    private void displayCameraPreview() {

        Log.i("INFO", "Display Camera Preview");

        // The camera only runs while the surface exists: it starts when the surface is created and
        // stops when the surface is destroyed.
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                Log.i("INFO", "Camera Surface Created...");
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Permission is checked again because CameraSource.start needs it; without
                        // permission the preview stays blank. An IOException from start is only
                        // printed.
                        if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            cameraSource.start(cameraView.getHolder());
                        }
                    }
                    else {
                        cameraSource.start(cameraView.getHolder());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

                Log.i("INFO", "Camera Surface Changed...");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

                Log.i("INFO", "Camera Surface Destroyed...");
                cameraSource.stop();
            }
        });

        // The surface is created once the view is visible, and that fires surfaceCreated to start
        // the camera.
        cameraView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a modal status dialog: it can't be cancelled by back or by an outside tap, shows a
     * spinner, and keeps the close button hidden until a callback reports a final result. It also
     * assigns the shared responseMessage, progressBar and closeDialogButton fields.
     */
    private void displayQrCodeStatusDialog() {
        Log.i("INFO", "Display QR Code Status Dialog");

        if (getView() != null) {
            getView().playSoundEffect(SoundEffectConstants.CLICK);
        }

        final AlertDialog qrCodeStatusDialog = new AlertDialog.Builder(context).create();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_qr_code_status, null);
        qrCodeStatusDialog.setView(dialogLayout);

        qrCodeStatusDialog.setCancelable(false);
        qrCodeStatusDialog.setCanceledOnTouchOutside(false);

        responseMessage = dialogLayout.findViewById(R.id.qr_code_status_description);
        progressBar = dialogLayout.findViewById(R.id.progress_spinner_qr_code_status);
        progressBar.setVisibility(View.VISIBLE);

        closeDialogButton = dialogLayout.findViewById(R.id.button_qr_code_status_close);
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CLOSE");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                qrCodeStatusDialog.dismiss();

                // On success the app goes to the member club summary with no parameters. Otherwise
                // it returns to the automatic wash fragment with the original arguments so the
                // user can scan again.
                if (washActivationSuccess) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                }
                else {
                    HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
                }
            }
        });

        qrCodeStatusDialog.show();

    }
    /**
     * Overwrites seven stored QR-code purchase keys with empty strings; commit writes them to disk
     * before it returns.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", "");
        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", "");
        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", "");
        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", "");
        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "");
        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", "");
        sharedPreferencesEditor.commit();
    }

    /**
     * The first poll runs 1500 ms after the call and then every 1500 ms on the Timer's own
     * background thread, not the UI thread.
     */
    private void startTimer() {
        Log.i("INFO", "Start Timer");

        if (timer == null) {
            timer = new Timer();

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };

            timer.schedule(timerTask,1500,1500);
        }
    }

    private void stopTimer() {
        Log.i("INFO", "Stop Timer");

        if (timer != null) {
            // cancel stops future runs but lets a run already in progress finish; nulling the
            // field lets startTimer create a new timer later.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Called from the Volley listener for each status poll. The view work is posted to the UI
     * thread, and nothing runs if the fragment has no activity.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");

                    // optString returns an empty string for a missing key, so a missing
                    // "transactionComplete" counts as not complete and a missing
                    // "washActivationSuccess" counts as failure.
                    String sTransactionComplete = jsonResponse.optString("transactionComplete");
                    String sResponseMessage = jsonResponse.optString("responseMessage");
                    boolean bWashActivationSuccess = jsonResponse.optString("washActivationSuccess").equals("Y");
                    // The message is shown on every update, so intermediate server messages appear
                    // while the spinner keeps running.
                    responseMessage.setText(sResponseMessage);

                    // Example: {"transactionComplete":"N","responseMessage":"Starting"} only
                    // updates the text and polling continues;
                    // {"transactionComplete":"Y","washActivationSuccess":"Y"} records success,
                    // clears stored parameters, shows the close button and stops the timer.
                    if (sTransactionComplete.equals("Y")) {
                        washActivationSuccess = bWashActivationSuccess;
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        if (washActivationSuccess) {
                            resetStoredParameters();
                        }

                        stopTimer();
                    }
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        if (requestCode == 50000) {
            // grantResults can be empty when the request is interrupted, so the length is checked
            // before index 0 is read.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("INFO", "Permission for CAMERA Granted");

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("INFO", "Call Configure Camera on Main UI Thread");
                            // configureCamera now finds the permission granted and shows the
                            // preview.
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
     * Synchronous flow: a single POST whose response carries the final result, with no polling.
     * Arguments, stored preferences and app content supply the body fields.
     */
    private void processAutomaticWashQrCodeMemberSynchronous(String sQrCodeId) {
        Log.i("INFO", "Process Automatic Wash QR Code Member (Synchronous)... QR Code ID [" + sQrCodeId + "]");

        displayQrCodeStatusDialog();

        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        final String sCarWashProgramId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID");
        final String sCarWashPlanId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID");
        final String sCarWashPlanVehicleId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_PLAN_ID");
        final String sVehicleId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID");
        final String sDiscountClub = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        String sDiscountClubOrderId = "";
        // Optional order references default to an empty string when they are absent from the map.
        if(parametersMap.get("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") != null){
            sDiscountClubOrderId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
        }
        final String sPosType = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_POS_TYPE");
        String sExtrasOrderId = "";
        if(parametersMap.get("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") != null){
            sExtrasOrderId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID");
        }

        String sPlanVehicleMemberEmailAddress = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_PLAN_EMAIL_ADDRESS");

        // Only the date (for example 2-digit month and day in yyyy-MM-dd form) is sent, formatted
        // in the device's default time zone.
        String sLocalTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String sLocationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
        String sUserEmailAddress = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");

        // An empty or missing "washClubLinkedAccountsEnabled" style value becomes "N"; otherwise
        // the stored value is used as it is.
        String sWashClubLinkedAccountsEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLinkedAccountsEnabled").isEmpty() ? "N" : AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLinkedAccountsEnabled");

        // The vehicle plan's email is used only when linked accounts are "Y" and that email is
        // non-empty; otherwise the signed-in user's stored email is sent. Example: "Y" with an
        // empty plan email falls back to the user's email.
        final String sEmailAddress = ( sWashClubLinkedAccountsEnabled.equals("Y") && sPlanVehicleMemberEmailAddress != null && !sPlanVehicleMemberEmailAddress.isEmpty() ) ? sPlanVehicleMemberEmailAddress : sUserEmailAddress ;

        String tempMobileDeviceId = AppManager.getInstance().getAppUserDeviceId();

        // The default endpoint applies to any POS type not matched below; "mobilepos", "washddi"
        // and "quest" each replace it with their own endpoint.
        String sPostUrl = "https://ws.carwashservice.example/ws/iotdevice/automaticwashactivation/processrequestmember.php";

        if(sPosType.equals("mobilepos")) {
            sPostUrl = "https://ws.carwashservice.example/ws/tunneldevice/processrequestmember.php";
        }

        if(sPosType.equals("washddi")) {
            sPostUrl = "https://ws.carwashservice.example/ws/washddi/automaticwashactivation/processrequestmember.php";
        }

        if(sPosType.equals("quest")) {
            sPostUrl = "https://ws.carwashservice.example/ws/quest/automaticwashactivation/processrequestmember.php";
        }

        Map<String, String> rawParameters = new HashMap<String, String>();
        rawParameters.put("appid", AppManager.getInstance().getAppId());
        rawParameters.put("locationid", sLocationId);
        rawParameters.put("email", sEmailAddress);
        rawParameters.put("programid", sCarWashProgramId);
        rawParameters.put("qrcodeid", sQrCodeId);
        rawParameters.put("localtime", sLocalTime);
        rawParameters.put("planid", sCarWashPlanId);
        rawParameters.put("vehicleid", sVehicleId);
        rawParameters.put("discountclub", sDiscountClub);
        rawParameters.put("discountcluborderid", sDiscountClubOrderId);
        rawParameters.put("vehicleplanid", sCarWashPlanVehicleId);
        rawParameters.put("postype", sPosType);
        rawParameters.put("extrasorderid", sExtrasOrderId);
        rawParameters.put("deviceid", tempMobileDeviceId);
        JSONObject parameters = new JSONObject(rawParameters);

        // Volley sends a request with a non-null JSON body as a POST and delivers both listeners
        // on the main thread, so the dialog views can be touched directly.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sPostUrl, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Member (Synchronous)) = [" + response.toString() + "]");

                try {
                    // getBoolean throws if "error" is missing, and the catch block then shows the
                    // generic failure text.
                    boolean error = response.getBoolean("error");

                    if (!error) {
                        washActivationSuccess = true;

                        // Success bookkeeping runs before "responseMessage" is read. If that key
                        // is missing, the stored parameters are already cleared and the counters
                        // already bumped, even though the catch block shows the generic error.
                        resetStoredParameters();

                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

                        // Review-prompt counters go up by one only for programs whose id does not
                        // contain "vacuum"; for example, a stored count of 2 becomes 3.
                        if (!sCarWashProgramId.contains("vacuum")) {
                            sharedPreferencesEditor.putInt("com.brarotra.BraroTraCarWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", (sharedPreferences.getInt("com.brarotra.BraroTraCarWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0) + 1));
                            sharedPreferencesEditor.putInt("com.brarotra.BraroTraCarWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", (sharedPreferences.getInt("com.brarotra.BraroTraCarWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0) + 1));

                            sharedPreferencesEditor.commit();
                        }
                    }

                    String sResponseMessage = response.getString("responseMessage");

                    responseMessage.setText(sResponseMessage);

                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Member (Synchronous))... Message [" + e.getMessage() + "]");
                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Member (Synchronous))... Error Message [" + error.getMessage() + "]");
                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Caching is disabled so that each activation or status request reaches the server.
        jsonObjectRequest.setShouldCache(false);

        // A negative retry count means Volley makes no retry attempt after a failure, so each
        // activation is posted once.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sPostUrl + "], Post Parameters [" + rawParameters.toString() + "]");
    }
    /**
     * Asynchronous flow for "exacta" and "unitec": it posts a trigger, and a success response only
     * starts polling. Unlike the synchronous flow, it always sends the user's stored email and
     * sends no extras order id.
     */
    private void processAutomaticWashQrCodeMemberAsynchronous(String sQrCodeId) {
        Log.i("INFO", "Process Automatic Wash QR Code Member (Asynchronous)... QR Code ID [" + sQrCodeId + "]");

        displayQrCodeStatusDialog();

        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        final String sCarWashProgramId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID");
        final String sCarWashPlanId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID");
        final String sCarWashPlanVehicleId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_PLAN_ID");
        final String sVehicleId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID");
        final String sDiscountClub = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        String sDiscountClubOrderId = "";
        if(parametersMap.get("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") != null){
            sDiscountClubOrderId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
        }

        String sPosType = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_POS_TYPE");

        String sLocalTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String sLocationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
        String sUserEmailAddress = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");

        String tempMobileDeviceId = AppManager.getInstance().getAppUserDeviceId();

        String sPostUrl;
        // Any POS type other than "exacta" is sent to the unitec endpoint; only these two reach
        // this method.
        if(sPosType.equals("exacta")){
            sPostUrl = "https://ws.carwashservice.example/ws/exacta/washbaytriggermember.php";
        }
        else {
            sPostUrl = "https://ws.carwashservice.example/ws/unitec/washbaytriggermember.php";
        }

        Map<String, String> rawParameters = new HashMap<String, String>();
        rawParameters.put("appid", AppManager.getInstance().getAppId());
        rawParameters.put("locationid", sLocationId);
        rawParameters.put("email", sUserEmailAddress);
        rawParameters.put("programid", sCarWashProgramId);
        rawParameters.put("qrcodeid", sQrCodeId);
        rawParameters.put("localtime", sLocalTime);
        rawParameters.put("planid", sCarWashPlanId);
        rawParameters.put("vehicleid", sVehicleId);
        rawParameters.put("discountclub", sDiscountClub);
        rawParameters.put("discountcluborderid", sDiscountClubOrderId);
        rawParameters.put("vehicleplanid", sCarWashPlanVehicleId);
        rawParameters.put("postype", sPosType);
        rawParameters.put("deviceid", tempMobileDeviceId);
        JSONObject parameters = new JSONObject(rawParameters);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sPostUrl, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Member (Asynchronous)) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");
                    String sMessage = response.getString("responseMessage");

                    responseMessage.setText(sMessage);

                    // An error response is final: the spinner stops and the close button appears.
                    // A success keeps the spinner running until polling reports completion.
                    if (error) {
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        // getString throws if "transactionId" is missing, which leads to the
                        // generic failure text in the catch block.
                        String sResponseTransactionId = response.getString("transactionId");

                        sTransactionId = sResponseTransactionId;

                        // polling starts only while the fragment is attached
                        if (context != null) {
                            startTimer();
                        }
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Member (Asynchronous))... Message [" + e.getMessage() + "]");
                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Member (Asynchronous))... Error Message [" + error.getMessage() + "]");
                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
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

        Log.i("INFO", "Invoked Web Service at URL [" + sPostUrl + "], Post Parameters [" + rawParameters.toString() + "]");
    }
    /**
     * Runs on the Timer thread at each tick and reads the arguments again each time. The Volley
     * listeners are delivered on the main thread, and the response goes to
     * processTransactionStatusUpdate.
     */
    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");

        Bundle bundle = getArguments();
        HashMap parametersMap = (HashMap) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        final String sPosType = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_POS_TYPE");

        String sPostUrl;
        // The status endpoint is matched to the trigger endpoint used in
        // processAutomaticWashQrCodeMemberAsynchronous.
        if(sPosType.equals("exacta")){
            sPostUrl = "https://ws.carwashservice.example/ws/exacta/getwashbaytriggertransactionstatus.php";
        }
        else {
            sPostUrl = "https://ws.carwashservice.example/ws/unitec/gettransactionstatus.php";
        }

        Map<String, String> rawParameters = new HashMap<String, String>();
        // The body holds only the transaction id saved from the trigger response.
        rawParameters.put("id", sTransactionId);
        JSONObject parameters = new JSONObject(rawParameters);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sPostUrl, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");

                processTransactionStatusUpdate(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
                // the user may close the dialog while the next ticks keep polling
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonObjectRequest.setShouldCache(false);

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // An error on one poll does not stop the timer, so the next tick sends another status
        // request.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sPostUrl + "], Post Parameters [" + rawParameters.toString() + "]");

    }



}
