/*
 * Lets a member start a wash machine for a chosen program and then follows the transaction until
 * it reaches a final step. The activate button disables itself and calls notifyNayax, which opens
 * a status dialog that cannot be cancelled and posts the notify request built from the argument
 * map and shared preferences. A successful reply stores the transaction id and starts a Timer that
 * calls getTransactionStatus every 1.5 seconds. Each poll reply goes to
 * processTransactionStatusUpdate on the UI thread, which updates the dialog and, on a final step,
 * stops the timer and sets exitScreen. The dialog's Close button reads exitScreen to choose
 * between leaving for the summary screen and re-enabling the activate button.
 */
package com.brarotra.BraroTraCarWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brarotra.BraroTraCarWash.R;
import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMemberClubNayaxFragment extends Fragment {
    //----- INSTANCE VARIABLES -----
    Context context;
    Button activateMachineButton;
    /**
     * Label the button had before it switched to the processing text; Close puts it back when
     * exitScreen is false.
     */
    CharSequence activateButtonText;
    /**
     * Null means no polling is running; it is created only in setupStatusCheckTimer and set back
     * to null only in stopStatusCheckTimer.
     */
    Timer timer;
    /**
     * Dialog views are kept in fields so the notify listeners, the poll error listener and the
     * UI-thread status update can change the dialog after it has been built.
     */
    TextView transactionStatus;
    ProgressBar progressBar;
    /**
     * Empty until a notify reply without errors stores its transactionId; each poll sends this
     * value as "id".
     */
    String nayaxTransactionId = "";
    /**
     * Set to true by a notify reply that reports an error and by every final status step; Close
     * then navigates away instead of letting the user retry.
     */
    boolean exitScreen = false;
    Button closeDialogButton;
    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * The stored context builds the Picasso request and the AlertDialog, and the notify listener
     * treats a null value as a sign that the fragment has been detached.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onCreateView...");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View root =  inflater.inflate(R.layout.fragment_car_wash_member_club_nayax, container, false);
        return root;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onViewCreated...");

        //extract the required bundle parameters
        HashMap<String, String>bundledParametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Keys that are missing from the argument map give null here; the three values are only
        // shown or logged, while notifyNayax reads the ids it sends again on its own.
        String programName = bundledParametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME");
        String programPrice = bundledParametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_PRICE");
        String nayaxMachineId = bundledParametersMap.get("com.brarotra.BraroTraCarWash.KEY_NAYAX_MACHINE_ID");
        Log.i("INFO", "Program Name [" + programName + "], Price [" + programPrice + "], Nayax ID [" + nayaxMachineId + "]");

        //set up car wash logo
        String logoUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        // The logo URL comes from the "carwashmembership" object in the shared app content;
        // optString returns an empty string when the key is absent.
        ImageView imgLogo = (ImageView)view.findViewById(R.id.img_car_wash_member_club_app_logo);
        Picasso.with(context).load(logoUrl).into(imgLogo);

        //set up transaction summary fields
        TextView textProgramName = (TextView)view.findViewById(R.id.text_car_wash_member_club_program_name);
        TextView textProgramDescription = (TextView)view.findViewById(R.id.text_car_wash_services_item_description);
        // Both labels show the program name.
        textProgramName.setText(programName);
        textProgramDescription.setText(programName);

        //set up the activate button
        activateMachineButton = (Button)view.findViewById(R.id.button_activate_nayax_machine);
        activateMachineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed ACTIVATE");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // The button is disabled right away so repeated taps cannot send a second notify
                // request; it is enabled again only when Close is pressed after a failed notify.
                activateButtonText = activateMachineButton.getText();
                activateMachineButton.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_PROCESSING"));
                activateMachineButton.setEnabled(false);
                // notifyNayax first shows the status dialog and then queues the request, so the
                // spinner is visible while the request is in flight.
                notifyNayax();
            }
        });
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onDetach...");
        // Clearing context stops the notify listener from starting a timer, and stopping the timer
        // ends polling once the fragment leaves its activity.
        super.onDetach();

        //make sure we cleanup the context and the status check timer
        context = null;
        stopStatusCheckTimer();
    }

    //----- PRIVATE METHODS -----
    private void displayTransactionStatusDialog() {
        // Builds a fresh dialog on each activation and sends its views to the shared fields,
        // replacing any views from an earlier dialog.
        Log.i("INFO", "Display Transaction Status Dialog");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog transactionStatusDialog = new AlertDialog.Builder(context).create();
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_nayax_transaction_status, null);
        transactionStatusDialog.setView(view);
        // With both cancel flags off, neither Back nor a touch outside can close the dialog, so
        // Close, which stays hidden until an error or final step, is the only way out.
        transactionStatusDialog.setCancelable(false);
        transactionStatusDialog.setCanceledOnTouchOutside(false);

        transactionStatus = (TextView)view.findViewById(R.id.nayax_transaction_status_description);
        progressBar = (ProgressBar)view.findViewById(R.id.progress_spinner_nayax_transaction_status);
        progressBar.setVisibility(View.VISIBLE);
        closeDialogButton = (Button)view.findViewById(R.id.button_nayax_transaction_status_close);
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CLOSE");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                transactionStatusDialog.dismiss();
                // exitScreen is false after a transport failure or unreadable JSON from notify,
                // and also when Close appears after a failed poll; in those cases the activate
                // button is restored so the user can try again.
                if(exitScreen) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                } else {
                    activateMachineButton.setText(activateButtonText);
                    activateMachineButton.setEnabled(true);
                }
            }
        });

        transactionStatusDialog.show();
    }

    private void setupStatusCheckTimer() {
        // Polls only after notify succeeds and while context is non-null; the TimerTask runs on
        // the Timer's own background thread and only queues a Volley request from there.
        Log.i("INFO", "Setup Status Check Timer");

        //make sure only one instance of the timer exists
        if(timer == null) {
            timer = new Timer();

            //create the task to send the transaction status request...
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };

            //now schedule the task to run every 1.5 seconds
            timer.schedule(task, 1500, 1500);
        }
    }

    private void stopStatusCheckTimer() {
        // Cancelling drops the ticks still scheduled, but a poll already in the Volley queue can
        // still answer; processTransactionStatusUpdate then runs again, and calling stop again
        // does nothing because timer is null.
        Log.i("INFO", "Stop Status Check Timer");
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");
        // A reply can arrive after the fragment is detached; with no activity, the reply is
        // ignored.
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");
                    // optString yields an empty string for a missing key, so a reply with no
                    // currentStep or an unknown step matches no branch, leaves the dialog as it
                    // is, and polling goes on.
                    String currentStep = jsonResponse.optString("currentStep");
                    String responseMessage = jsonResponse.optString("responseMessage");

                    // NOTIFY_SENT and AUTHORIZATION_RECEIVED are intermediate steps: only the text
                    // changes and the timer keeps running. For example,
                    // {"currentStep":"NOTIFY_SENT","responseMessage":""} shows "Contacting
                    // Machine...".
                    if (currentStep.equals("NOTIFY_SENT")) {
                        responseMessage = responseMessage.isEmpty() ? "Contacting Machine..." : responseMessage;
                        transactionStatus.setText(responseMessage);
                    } else if (currentStep.equals("AUTHORIZATION_RECEIVED")) {
                        responseMessage = responseMessage.isEmpty() ? "Please refer to the machine and select your item(s)..." : responseMessage;
                        transactionStatus.setText(responseMessage);
                    } else if (currentStep.equals("SETTLEMENT_RECEIVED")) {
                        // SETTLEMENT_RECEIVED and SALE_RECEIVED end the flow and also ask
                        // TabsActivity to reload the account balance; CANCEL, REFUND and
                        // SALE_END_NOTIFICATION end it the same way without the reload, each
                        // hiding the spinner, showing Close and stopping the timer.
                        exitScreen = true;
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        //refresh the account balance
                        ((TabsActivity)getActivity()).getAppContent("com.brarotra.BraroTraCarWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        stopStatusCheckTimer();
                    } else if (currentStep.equals("CANCEL_RECEIVED")) {
                        exitScreen = true;
                        transactionStatus.setText("Transaction cancelled...");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        stopStatusCheckTimer();
                    } else if (currentStep.equals("REFUND_RECEIVED")) {
                        exitScreen = true;
                        transactionStatus.setText("Transaction refunded...");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        stopStatusCheckTimer();
                    } else if (currentStep.equals("SALE_RECEIVED")) {
                        exitScreen = true;
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        //refresh the account balance
                        ((TabsActivity)getActivity()).getAppContent("com.brarotra.BraroTraCarWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        stopStatusCheckTimer();
                    } else if (currentStep.equals("SALE_END_NOTIFICATION_RECEIVED")) {
                        exitScreen = true;
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        stopStatusCheckTimer();
                    }
                }
            });
        }
    }

    //----- WEB SERVICE METHODS -----
    private void notifyNayax() {
        // Sends the activation request for the selected program and machine; only a reply without
        // errors starts status polling, while other outcomes show a message and Close in the
        // dialog.
        Log.i("INFO", "Notify Nayax");

        //create and display the transaction status dialog with an animated/spinning icon
        displayTransactionStatusDialog();

        //additional parameters need for the web service call
        //extract the required bundle parameters
        HashMap<String, String>bundledParametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The ids are read again from the arguments here rather than from fields, so this call
        // depends on the same argument map that onViewCreated used.
        String nayaxMachineId = bundledParametersMap.get("com.brarotra.BraroTraCarWash.KEY_NAYAX_MACHINE_ID");
        String programId = bundledParametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID");
        String planId = bundledParametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID");
        String vehicleId = bundledParametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID");
        String vehiclePlanId = bundledParametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_PLAN_ID");
        // The localtime value holds only the date, formatted in the device's default time zone,
        // with no time of day.
        String localTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // A missing location or email preference falls back to an empty string, which is still
        // sent.
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = preferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
        String userEmail = preferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");

        //the url for ths web service
        String url = "https://api.washvendor.example/ws/nayax/notifymember.php";

        //define the parameters to be sent for the request
        Map<String, String> params = new HashMap<String, String>();
        // The map is turned into the JSON body; a JsonObjectRequest with a non-null body is sent
        // as POST.
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", locationId);
        params.put("email", userEmail);
        params.put("nayaxid", nayaxMachineId);
        params.put("programid", programId);
        params.put("localtime", localTime);
        params.put("planid", planId);
        params.put("vehicleid", vehicleId);
        params.put("vehicleplanid", vehiclePlanId);

        //create the listener for the success response
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Notify Nayax) = [" + response.toString() + "]");
                try {
                    // getBoolean and getString throw JSONException when the key is missing or of
                    // the wrong type, which sends the flow to the catch block below.
                    boolean hasErrors = response.getBoolean("error");

                    // A reported error is treated as final: exitScreen is set, so Close returns to
                    // the summary instead of enabling another attempt.
                    if(hasErrors) {
                        String errorMessage = response.getString("errorMessage");
                        transactionStatus.setText(errorMessage);
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        exitScreen = true;
                    } else {
                        String transactionId = response.getString("transactionId");
                        // Stored before the timer starts, so even the first poll carries the new
                        // id.
                        nayaxTransactionId = transactionId;

                        // begin polling the transaction status while the fragment is attached
                        if (context != null) {
                            setupStatusCheckTimer();
                        }
                    }
                } catch(JSONException jsonException) {
                    // exitScreen is left unchanged here, so Close re-enables the activate button
                    // for another attempt.
                    Log.i("INFO", "Error Parsing JSON (Notify Nayax)... Message [" + jsonException.getMessage() + "]");
                    transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        //create the listener for the error response
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //no network response exists for connection failures and timeouts
                Log.i("INFO", "Error in Web Service Response (Notify Nayax)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? error.networkResponse.statusCode : "") + "], Raw Data [" + (error.networkResponse != null ? new String(error.networkResponse.data) : "") + "]");
                // A transport failure or an HTTP error status also leaves exitScreen unchanged,
                // giving the user a retry through Close.
                transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        //create the request
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(params), listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Volley calls getHeaders when it sends the request, so the token is read from
                // AppManager at send time, not when the request is built.
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        //add it to the request queue
        jsonObjectRequest.setShouldCache(false);
        // With a max retry count of -1, Volley's first retry check fails, so a failed notify is
        // never sent a second time on its own, which could otherwise activate the machine twice. A
        // timeout of 0 is passed through to the HTTP stack.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The queue is shared through AppManager, and Volley delivers both listeners on the main
        // thread.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
    }

    private void getTransactionStatus() {
        // Runs on each Timer tick; it only builds and queues one status request, and the reply is
        // handled later on the main thread.
        Log.i("INFO", "Get Transaction Status");

        //the url for ths web service
        String url = "https://api.washvendor.example/ws/nayax/gettransactionstatus.php";

        //define the parameters to be sent for the request
        Map<String, String> params = new HashMap<String, String>();
        // The id is read anew on each tick from the field set by the notify reply.
        params.put("id", nayaxTransactionId);

        //create the listener for the success response
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");

                //update the transaction status
                processTransactionStatusUpdate(response);
            }
        };

        //create the listener for the error response
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //no network response exists for connection failures and timeouts
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? error.networkResponse.statusCode : "") + "], Raw Data [" + (error.networkResponse != null ? new String(error.networkResponse.data) : "") + "]");
                // the user may close the dialog while the next ticks keep polling
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        //create the request
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(params), listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        //add it to the request queue
        jsonObjectRequest.setShouldCache(false);
        // The same no-retry policy applies here, so a failed poll is not resent; the next Timer
        // tick sends a new request instead.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
    }
}
