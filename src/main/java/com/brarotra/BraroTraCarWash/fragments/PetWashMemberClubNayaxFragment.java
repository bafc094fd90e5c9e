/*
 * Shows one member program for a pet-wash machine. When the activate button is pressed, it asks a
 * remote web service to start the machine, then polls that service for the transaction's progress.
 * The program details and identifiers arrive as a serializable map in the fragment arguments.
 * onViewCreated fills the view, and the button click calls notifyNayax, which opens a status
 * dialog and posts the activation request. A successful reply stores the transaction id and starts
 * a Timer that calls getTransactionStatus every 1.5 seconds; processTransactionStatusUpdate shows
 * each reply on the UI thread and stops the timer on a terminal step. The exitScreen flag decides
 * whether closing the dialog leaves the screen or re-enables the button.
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

/**
 * Uses the platform Fragment class, not the support library one, so its lifecycle callbacks and
 * getActivity() come from android.app.
 */
public class PetWashMemberClubNayaxFragment extends Fragment {

    /**
     * Set on attach and cleared on detach; the activation reply checks it for null before it
     * starts polling, so a detached fragment never begins a timer.
     */
    Context context;
    FrameLayout frameLayout;
    Button activateMachineButton;
    /**
     * Empty until the activation reply supplies an id; each status poll then sends this value
     * under the "id" key.
     */
    String nayaxTransactionId = "";
    /**
     * Null means no polling is running. The setup and stop methods both test this field, so at
     * most one timer exists at a time.
     */
    Timer timer;
    /**
     * These three dialog views are reassigned each time the dialog is built, so callbacks always
     * write to the most recently shown dialog.
     */
    TextView transactionStatus;
    ProgressBar progressBar;
    Button closeDialogButton;
    /**
     * Set to true by terminal transaction steps and by server-reported activation errors, and
     * never set back to false in this class, so once set, every later close returns to the summary
     * screen.
     */
    boolean exitScreen = false;
    /**
     * Holds the button's original label so the close handler can restore it after the click has
     * replaced it with the processing text.
     */
    CharSequence activateMachineButtonText;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * The single place where the context field is assigned; both onAttach overloads funnel through
     * here.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onCreateView...");
        return inflater.inflate(
                R.layout.fragment_pet_wash_member_club_nayax,
                container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onViewCreated...");

        // get arguments from initialization
        Bundle args = getArguments();
        // The arguments must hold a HashMap under this key with String values for the keys read
        // below; a missing bundle, map or wrongly typed value makes these lines throw.
        HashMap<String, Object> parametersMap = (HashMap) args.getSerializable("BUNDLE_PARAMETERS_MAP");
        final String programName = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME");
        // Price and machine id are only logged here; notifyNayax reads the machine id again from
        // the same map when it builds the request.
        String programPrice = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_PRICE");
        String nayaxMachineId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_NAYAX_MACHINE_ID");
        Log.i("INFO", "Program Name [" + programName + "], Price [" + programPrice + "], Nayax ID [" + nayaxMachineId + "]");

        // display company logo image
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl", null);
        // Picasso loads the logo URL from the shared app content asynchronously and sets the image
        // when it arrives.
        ImageView carWashLogoImageView = (ImageView) view.findViewById(R.id.img_pet_wash_member_club_app_logo);
        Picasso.with(context)
                .load(carWashLogoImageUrl)
                .into(carWashLogoImageView);

        // display program name
        TextView petWashMemberClubProgramNameTextView = (TextView) view.findViewById(R.id.text_pet_wash_member_club_program_name);
        TextView instructionsDetail1TextView = (TextView) view.findViewById(R.id.text_pet_wash_services_item_description);
        // The program name fills both the title and the description text views.
        petWashMemberClubProgramNameTextView.setText(programName);
        instructionsDetail1TextView.setText(programName);

        // activate machine button
        activateMachineButton = (Button) view.findViewById(R.id.button_activate_nayax_machine);
        // Captured before any click, because the click handler overwrites the button text.
        activateMachineButtonText = activateMachineButton.getText();
        activateMachineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed ACTIVATE");
                // play click sound
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // set button appearance
                activateMachineButton.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_PROCESSING"));
                // Disabling blocks a second activation while one is in progress; only the dialog's
                // close button re-enables it, and only while exitScreen is false.
                activateMachineButton.setEnabled(false);

                // notify nayax system machine is to be activated
                notifyNayax();
            }
        });
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onDetach...");
        super.onDetach();
        // Clearing the context makes a late activation reply skip starting the timer; stopping the
        // timer here ends any polling once the fragment leaves its activity.
        context = null;
        stopStatusCheckTimer();
    }

    private void displayTransactionStatusDialog() {
        Log.i("INFO", "Display Transaction Status Dialog");

        // play click sound
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // get reference to the builder and create the dialog
        final AlertDialog.Builder transactionStatusDialogBuilder = new AlertDialog.Builder(context);
        // The dialog is created before its custom view is attached; setView on the AlertDialog
        // itself supplies the whole content.
        final AlertDialog transactionStatusDialog = transactionStatusDialogBuilder.create();

        // set the custom dialog components - text, progress spinner and button
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_nayax_transaction_status, null);
        transactionStatusDialog.setView(dialogView);
        // Back and outside taps cannot dismiss the dialog, so the close button, hidden until a
        // final state or a failed poll, is the only way out.
        transactionStatusDialog.setCancelable(false);
        transactionStatusDialog.setCanceledOnTouchOutside(false);

        // status text view object
        transactionStatus = (TextView) dialogView.findViewById(R.id.nayax_transaction_status_description);

        // progress spinner initial state
        progressBar = (ProgressBar) dialogView.findViewById(R.id.progress_spinner_nayax_transaction_status);
        // The spinner shows from the start; status updates hide it when a final state is reached.
        progressBar.setVisibility(View.VISIBLE);

        // close button initial state
        closeDialogButton = (Button) dialogView.findViewById(R.id.button_nayax_transaction_status_close);
        // Hidden until a result is known, so the dialog can't be closed while the first request is
        // still pending.
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed CLOSE");
                // play click sound
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // close the dialog
                transactionStatusDialog.dismiss();
                // check if need to exit the screen
                if (exitScreen) {
                    // return to the member club summary fragment
                    ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
                } else {
                    // When no final state was reached, restoring the saved label and enabling the
                    // button lets the user try the activation again.
                    activateMachineButton.setText(activateMachineButtonText);
                    activateMachineButton.setEnabled(true);
                }
            }
        });

        // show the dialog
        transactionStatusDialog.show();
    }

    /**
     * Called only after a successful activation reply. Calling it again while a timer exists does
     * nothing, so polls are never doubled.
     */
    private void setupStatusCheckTimer() {
        Log.i("INFO", "Setup Status Check Timer");

        // check if the timer is already running
        if (timer == null) {
            // create a timer
            timer = new Timer();
            // create a timer task
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own background thread; it only builds and enqueues a
                    // Volley request, and the reply is handled later through the request's
                    // listeners.
                    getTransactionStatus();
                }
            };
            // schedule the timer and timer task
            timer.schedule(timerTask, 1500, 1500);
        }
    }

    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");

        // check if the timer is running and needs to be stopped
        if (timer != null) {
            // cancel() drops any scheduled runs; nulling the field lets a later setup call create
            // a fresh Timer, since a cancelled Timer can't be reused.
            timer.cancel();
            timer = null;
        }
    }

    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");

        // After detach getActivity() returns null, so a reply that arrives late is ignored rather
        // than touching views of a fragment that is gone.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");
                    // check transaction status
                    String currentStep = jsonResponse.optString("currentStep");
                    String responseMessage = jsonResponse.optString("responseMessage");

                    // NOTIFY_SENT and AUTHORIZATION_RECEIVED are progress steps: they only change
                    // the text and keep the timer running. A non-empty server message takes
                    // priority over the built-in default.
                    if (currentStep.equals("NOTIFY_SENT")) {
                        if (responseMessage.isEmpty()) {
                            responseMessage = "Contacting Machine...";
                        }
                        transactionStatus.setText(responseMessage);
                    } else if (currentStep.equals("AUTHORIZATION_RECEIVED")) {
                        if (responseMessage.isEmpty()) {
                            responseMessage = "Please refer to the machine and select your item(s)...";
                        }
                        transactionStatus.setText(responseMessage);
                    } else if (currentStep.equals("SETTLEMENT_RECEIVED")) {
                        // SETTLEMENT_RECEIVED, CANCEL_RECEIVED, REFUND_RECEIVED, SALE_RECEIVED and
                        // SALE_END_NOTIFICATION_RECEIVED are terminal. Each sets exitScreen, swaps
                        // the spinner for the close button and stops polling.
                        exitScreen = true;
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        // update the account balance information
                        ((TabsActivity) getActivity()).getAppContent("com.brarotra.BraroTraCarWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
                        // stop status check timer
                        stopStatusCheckTimer();
                    } else if (currentStep.equals("CANCEL_RECEIVED")) {
                        // A cancelled transaction also sets exitScreen, so closing the dialog
                        // leaves the screen instead of offering another try.
                        exitScreen = true;
                        transactionStatus.setText("Transaction cancelled...");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        // stop status check timer
                        stopStatusCheckTimer();
                    } else if (currentStep.equals("REFUND_RECEIVED")) {
                        exitScreen = true;
                        transactionStatus.setText("Transaction refunded...");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        // stop status check timer
                        stopStatusCheckTimer();
                    } else if (currentStep.equals("SALE_RECEIVED")) {
                        // SETTLEMENT_RECEIVED and SALE_RECEIVED ask TabsActivity for a balance
                        // refresh; the cancel, refund and sale-end steps do not.
                        exitScreen = true;
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        // update the account balance information
                        ((TabsActivity) getActivity()).getAppContent("com.brarotra.BraroTraCarWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
                        // stop status check timer
                        stopStatusCheckTimer();
                    } else if (currentStep.equals("SALE_END_NOTIFICATION_RECEIVED")) {
                        exitScreen = true;
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        // stop status check timer
                        stopStatusCheckTimer();
                    }
                }
            });
        }
    }

    /**
     * The dialog opens first so the status, spinner and close-button fields point at live views
     * before any reply can arrive.
     */
    private void notifyNayax() {
        Log.i("INFO", "Notify Nayax");

        // display animation during transaction status processing
        displayTransactionStatusDialog();

        // get program details
        Bundle args = getArguments();
        // Re-reads the same argument map that onViewCreated used, adding the program, plan and pet
        // ids that only the request needs.
        HashMap<String, Object> parametersMap = (HashMap) args.getSerializable("BUNDLE_PARAMETERS_MAP");
        String nayaxId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_NAYAX_MACHINE_ID");
        String programId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID");
        String planId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID");
        String petId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_PET_ID");

        // get the local date
        Date today = new Date();
        // The pattern gives a zero-padded four-digit year, month and day in the device's default
        // time zone. Only this date, with no time part, is sent under the "localtime" key.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String localDate = dateFormat.format(today);

        // get the saved location and user information
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences(
                "com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Missing preferences fall back to empty strings, which are sent to the service as they
        // are.
        String locationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");


        // Step 1 - Prepare Web Service Parameters
        Map<String, String> wsParams = new HashMap<>();
        wsParams.put("appid", AppManager.getInstance().getAppId());
        wsParams.put("locationid", locationId);
        wsParams.put("email", emailAddress);
        wsParams.put("nayaxid", nayaxId);
        wsParams.put("programid", programId);
        wsParams.put("localtime", localDate);
        wsParams.put("planid", planId);
        wsParams.put("petid", petId);

        // Step 2 - Prepare Volley Success Response Listener And Error Response Listener Objects
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Notify Nayax Pet) = [" + response.toString() + "]");
                try {
                    // getBoolean and getString throw JSONException when a key is missing or has
                    // the wrong type, which sends control to the catch block below.
                    boolean error = response.getBoolean("error");
                    if (error) {
                        String errorMessage = response.getString("errorMessage");

                        transactionStatus.setText(errorMessage);
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        // A server-reported error sets exitScreen, so closing the dialog returns
                        // to the summary screen instead of re-enabling the button.
                        exitScreen = true;
                    } else {
                        String transactionId = response.getString("transactionId");
                        // save the transaction id
                        nayaxTransactionId = transactionId;
                        // begin polling the transaction status while the fragment is attached
                        if (context != null) {
                            setupStatusCheckTimer();
                        }
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Notify Nayax Pet)... Message [" + e.getMessage() + "]");
                    // A malformed reply leaves exitScreen as it was, so closing the dialog
                    // restores the button for another try.
                    transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Notify Nayax Pet)... Error Message [" + error.getMessage() + "]");
                // A network or HTTP failure is handled like a parse failure: the generic message
                // shows, exitScreen is untouched and polling never starts.
                transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // Step 3 - Create a JSON Object Request
        JSONObject requestPayload = new JSONObject(wsParams);
        JsonObjectRequest petWashJsonObjectRequest = new JsonObjectRequest(
                "https://www.appvendor.example/ws/nayax/notifymemberpet.php",
                requestPayload,
                successListener,
                errorListener
        );
        // set cache flag, transaction should always be fresh
        petWashJsonObjectRequest.setShouldCache(false);
        // ensure single attempt at web service request
        petWashJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Step 4 - Add the Requests to the Request Queue
        AppManager.getInstance().httpRequestQueue.add(petWashJsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [https://www.appvendor.example/ws/nayax/notifymemberpet.php], Post Parameters [" + wsParams.toString() + "]");
    }

    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");
        // Step 1 - Prepare Web Service Parameters
        Map<String, String> wsParams = new HashMap<>();
        // Polling starts only after the activation reply stored an id, so this carries the id the
        // service returned.
        wsParams.put("id", nayaxTransactionId);

        // Step 2 - Prepare Volley Success Response Listener And Error Response Listener Objects
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");
                // Every successful poll reply goes to processTransactionStatusUpdate, which
                // ignores steps it doesn't recognise.
                processTransactionStatusUpdate(response);
            }
        };

        // A poll failure also shows the close button, so the user is not kept behind the spinner;
        // the timer keeps polling until a terminal step is reported or the user leaves the screen.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // network failures and timeouts carry no network response
                if (error.networkResponse != null) {
                    // The raw body is decoded with the platform's default charset and used only
                    // for logging.
                    Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + error.networkResponse.statusCode + "], Raw Data [" + new String(error.networkResponse.data) + "]");
                } else {
                    Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
                }
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // Step 3 - Create a JSON Object Request
        JSONObject requestPayload = new JSONObject(wsParams);
        // Built the same way as the activation request: a POST with a JSON body, no caching and a
        // single attempt per poll.
        JsonObjectRequest getTransactionStatusJsonObjectRequest = new JsonObjectRequest(
                "https://www.appvendor.example/ws/nayax/gettransactionstatus.php",
                requestPayload,
                successListener,
                errorListener
        );
        // set cache flag, transaction should always be fresh
        getTransactionStatusJsonObjectRequest.setShouldCache(false);
        // ensure single attempt at web service request
        getTransactionStatusJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Step 4 - Add the Requests to the Request Queue
        AppManager.getInstance().httpRequestQueue.add(getTransactionStatusJsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [https://www.appvendor.example/ws/nayax/gettransactionstatus.php], Post Parameters [" + wsParams.toString() + "]");
    }
}
