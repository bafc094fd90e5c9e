/*
 * Shows a signed-in user's rain check washes and lets them redeem one. onViewCreated first routes
 * elsewhere: to sign-in if the user is not logged in, or straight to the wash code screen if a
 * rain check wash code is already stored in shared preferences. Otherwise it wires the views and
 * calls getRainCheckWashes, whose Volley success listener stores the JSON array in
 * jsonRainCheckWashes and calls refreshRainCheckWashes. That method turns each entry into a
 * RainCheckWash and binds the list through RainCheckWashArrayAdapter. A row's Redeem button opens
 * displayRedeemConfirmAlert, and Yes leads to displayNextView, which opens the wash code screen
 * only for the "code" activation method.
 */
package com.brarotra.BraroTraCarWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.brarotra.BraroTraCarWash.R;
import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashRainCheckFragment extends Fragment
{
    /**
     * Host context, set by either onAttach overload and cleared in onDetach; the response listener
     * checks it for null before refreshing the list from a non-UI path.
     */
    Context context;

    /**
     * Container that is redrawn after a non-empty refresh; like listView and infoMessage it is
     * assigned only on the logged-in path of onViewCreated.
     */
    FrameLayout frameLayout;
    /**
     * listView and infoMessage take turns being visible: the message shows while loading or when
     * the list is empty, and the list shows when washes exist.
     */
    ListView listView;
    TextView infoMessage;

    /**
     * Last array returned by the web service; refreshRainCheckWashes reads it, so the response
     * listener must set it before any refresh runs.
     */
    JSONArray jsonRainCheckWashes;
    /**
     * The same list instance is handed to every adapter, so clearing and refilling it in
     * refreshRainCheckWashes changes what the bound adapter shows.
     */
    ArrayList<RainCheckWash> rainCheckWashes = new ArrayList<RainCheckWash>();



    /**
     * Called when a Fragment is first attached to its context, even before {@link #onCreate(Bundle)} is called.
     *
     * @param context Context
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashRainCheckFragment onAttach(Context)...");
        // Both attach overloads funnel into onAttachToContext, so the context field is set
        // whichever one the platform calls.
        onAttachToContext(context);
    }


    /**
     * Called when a Fragment is first attached to its activity.
     *
     * @param activity Activity
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashRainCheckFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }


    /**
     * Called when a Fragment is first attached to its context,
     * from within either onAttach(Context) or onAttach(Activity).
     *
     * @param context Context
     */
    private void onAttachToContext(Context context)
    {
        this.context = context;
    }


    @Override
    public void onStart()
    {
        super.onStart();
        Log.i("INFO", "Inside CarWashRainCheckFragment onStart...");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.i("INFO", "Inside CarWashRainCheckFragment onStop...");
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashRainCheckFragment onCreate...");
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashRainCheckFragment onCreateView...");
        return layoutInflater.inflate(R.layout.fragment_car_wash_rain_check, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashRainCheckFragment onViewCreated...");

        // IF USER IS LOGGED IN, THEN PROCEED; OTHERWISE, DISPLAY THE ACCOUNT SIGN IN SCREEN.

        SharedPreferences sharedPref = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean isUserLoggedIn = sharedPref.getBoolean("com.brarotra.BraroTraCarWash.KEY_USER_LOGGED_IN", false);

        // These arguments describe how this screen was opened; they are forwarded to the sign-in
        // screen so it can come back here after login.
        String fragmentId = getArguments().getString("FRAGMENT_ID");
        String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");


        // When not logged in, no views are wired and no request is made; control passes to the
        // sign-in screen with enough state to return.
        if(isUserLoggedIn == false)
        {
            // DISPLAY ACCOUNT SIGN IN SCREEN ...

            HashMap<String,String> parameterMap = new HashMap<String,String>();
            parameterMap.put("com.brarotra.BraroTraCarWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
            parameterMap.put("com.brarotra.BraroTraCarWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
            // The map holds only strings, so the boolean back-button flag is encoded as Y or N.
            parameterMap.put("com.brarotra.BraroTraCarWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton == true) ? "Y" : "N");
            parameterMap.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");

            ((TabsActivity) getActivity()).displayFragment("AccountSignIn", AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_SIGN_IN"), false, parameterMap);
        }
        else
        {
            // USER IS LOGGED IN ...

            // IF USER ALREADY ANTICIPATES USING A RAIN CHECK WASH CODE, THEN DISPLAY THE SCREEN THAT IS USED FOR THAT PURPOSE.

            String washCodeRainCheck = sharedPref.getString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_RAIN_CHECK", "");

            // A stored non-empty code takes priority: the wash code screen opens with no
            // parameters, and the method returns before any views are set up or the list is
            // fetched.
            if(washCodeRainCheck.isEmpty() == false)
            {
                ((TabsActivity) getActivity()).displayFragment("CarWashRainCheckWashCode", "", false, null);
                return;
            }


            // SETUP BACK BUTTON, AND OTHER VIEWS ...

            // SETUP BACK BUTTON ...

            ImageView imageViewBackButton = (ImageView) view.findViewById(R.id.img_car_wash_rain_check_back_button);

            // Back always goes to the More screen, regardless of how this fragment was opened.
            imageViewBackButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Log.i("INFO", "Pressed BACK");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                }
            });

            AppManager.getInstance().configureBackButtonImage(context, imageViewBackButton);


            // INITIALIZE VIEWS FOR CAR WASH RAIN CHECK WASHES ...

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_rain_check_container);

            listView = (ListView) view.findViewById(R.id.listview_rain_check_washes);
            infoMessage = (TextView) view.findViewById(R.id.text_car_wash_rain_check_info_message);

            TextView textViewTitle = (TextView) view.findViewById(R.id.text_car_wash_rain_check_title);
            TextView textViewDescription = (TextView) view.findViewById(R.id.text_car_wash_rain_check_description);

            // The description comes from the app content JSON under raincheckwashes; optString
            // yields an empty string when the key is absent.
            textViewDescription.setText(AppManager.getInstance().appContent.optJSONObject("raincheckwashes").optString("rainCheckDescription"));


            // PICASSO WILL BE USED TO LOAD LOGO IMAGE FOR CAR WASH ...

            String homeViewImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeViewImageUrl");

            ImageView imageViewLogo = (ImageView) view.findViewById(R.id.img_car_wash_rain_check_logo);
            // Picasso loads the logo asynchronously from the homeViewImageUrl styles entry into
            // the logo view.
            Picasso.with(context).load(homeViewImageUrl).into(imageViewLogo);


            // APPLY CUSTOM ANIMATIONS ...

            Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            imageViewLogo.startAnimation(slideInTopFadeInAnimation);
            // Title and description share one Animation instance, and the list and message share
            // another, so each pair moves in step.
            textViewTitle.startAnimation(slideInLeftFadeInAnimation);
            textViewDescription.startAnimation(slideInLeftFadeInAnimation);

            listView.startAnimation(slideInBottomFadeInAnimation);
            infoMessage.startAnimation(slideInBottomFadeInAnimation);


            // RETRIEVE RAIN CHECK WASHES FOR USER ...

            getRainCheckWashes();
        }
    }

    /**
     * Called when the Fragment is no longer attached to its context.
     */
    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashRainCheckFragment onDetach...");
        // Clearing context after detaching lets a late web response see null and skip the refresh
        // when getActivity is also null.
        super.onDetach();

        // DESTROY"S ALL REFERENCES WITHIN CLASS ...

        context = null;
    }


    /**
     * Rebuilds rainCheckWashes from jsonRainCheckWashes and rebinds the list; it touches views, so
     * it must run on the UI thread, and only after a response has set the array.
     */
    private void refreshRainCheckWashes()
    {
        Log.i("INFO", "Refresh Rain Check Washes");

        // Clearing first keeps a repeated refresh from duplicating rows.
        rainCheckWashes.clear();


        for(int loop = 0; loop < jsonRainCheckWashes.length(); loop++)
        {
            JSONObject jsonRainCheckWash = jsonRainCheckWashes.optJSONObject(loop);

            // optString returns an empty string for missing keys, so every RainCheckWash field is
            // non-null. expirationDateTimeUTC is kept as the raw string and parsed only when a row
            // is drawn.
            String rainCheckWashId = jsonRainCheckWash.optString("rainCheckWashId");
            String programName = jsonRainCheckWash.optString("programName");
            String orderReferenceId = jsonRainCheckWash.optString("orderReferenceId");
            String expirationDateTimeUTC = jsonRainCheckWash.optString("expirationDateTimeUTC");
            String activationMethod = jsonRainCheckWash.optString("activationMethod");
            String posType = jsonRainCheckWash.optString("posType");
            String barcodeType = jsonRainCheckWash.optString("barcodeType");
            String barcodePercentWidth = jsonRainCheckWash.optString("barcodePercentWidth");

            rainCheckWashes.add(new RainCheckWash(rainCheckWashId, programName, orderReferenceId, expirationDateTimeUTC, activationMethod, posType, barcodeType, barcodePercentWidth));
        }

        // A new adapter is built on each refresh over the shared list, replacing whatever the list
        // view held before.
        RainCheckWashArrayAdapter adapter = new RainCheckWashArrayAdapter(context, R.layout.list_row_rain_check_wash, rainCheckWashes);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // An empty result hides the list and shows the no-washes message in its place.
        if(rainCheckWashes.isEmpty() == true)
        {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Rain Check\nWashes Available");
        }
        else
        {
            String rainCheckWashMessage;

            // One item gets the singular text; otherwise the count is prefixed, so three entries
            // give "3 Rain Check Washes Available".
            if(rainCheckWashes.size() == 1)
                rainCheckWashMessage = "1 Rain Check Wash Available";
            else
                rainCheckWashMessage = Integer.toString(rainCheckWashes.size()) + " Rain Check Washes Available";

            // The count text is set, but the message view is then hidden and the list takes its
            // place.
            infoMessage.setText(rainCheckWashMessage);
            infoMessage.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            // postInvalidate schedules a redraw of the message and the container on the UI
            // thread's next pass.
            infoMessage.postInvalidate();
            frameLayout.postInvalidate();
        }
    }


    /**
     * Draws each RainCheckWash as a row with package name, order id, expiry and a Redeem button.
     * As an inner class it calls the enclosing fragment's displayRedeemConfirmAlert.
     */
    public class RainCheckWashArrayAdapter extends ArrayAdapter<RainCheckWash>
    {
        private final Context context;
        private final int resourceId;
        /**
         * This is the same list passed to the superclass, kept here so getView can index it by
         * position.
         */
        private final List<RainCheckWash> values;


        public RainCheckWashArrayAdapter(Context context, int resourceId, List<RainCheckWash> values)
        {
            super(context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each call inflates a new row from resourceId instead of reusing convertView, so no
            // text or listener carries over from another position.
            View rowView = layoutInflater.inflate(resourceId, parent, false);

            final RainCheckWash rainCheckWash = values.get(position);

            final String sRainCheckWashId = rainCheckWash.getRainCheckWashId();
            final String sWashPackageName = rainCheckWash.getProgramName();

            String orderReferenceId = rainCheckWash.getOrderReferenceId();

            String expirationDateTimeUTC = rainCheckWash.getExpirationDateTimeUTC();
            // expirationDateTimeUTC is parsed as milliseconds since the epoch and formatted in the
            // device's default time zone and locale as day, short month, year, then hour and
            // minute with AM or PM. A value that is not a whole number makes Long.valueOf throw
            // NumberFormatException.
            String displayExpirationDateTimeUTC = "Expires on " + new SimpleDateFormat("d MMM yyyy 'at' h:mm a").format(new Date(Long.valueOf(expirationDateTimeUTC).longValue()));

            TextView textViewRainCheckWashPackageName = (TextView) rowView.findViewById(R.id.text_rain_check_wash_package_name);
            textViewRainCheckWashPackageName.setText(sWashPackageName);

            TextView textViewRainCheckOrderReferenceId = (TextView) rowView.findViewById(R.id.text_rain_check_order_id);
            textViewRainCheckOrderReferenceId.setText("Rain Check on Order ID " + orderReferenceId);

            TextView textViewRainCheckExpirationDateTimeUTC = (TextView) rowView.findViewById(R.id.text_rain_check_expiration_date);
            textViewRainCheckExpirationDateTimeUTC.setText(displayExpirationDateTimeUTC);

            Button buttonRainCheckRedeem = (Button) rowView.findViewById(R.id.button_rain_check_redeem);

            // The listener captures this row's RainCheckWash, so the confirm dialog acts on the
            // item that was tapped.
            buttonRainCheckRedeem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final String sMessage = "Pressed REDEEM for ID [" + sRainCheckWashId + "], Wash Package [" + sWashPackageName + "]";

                    Log.i("INFO", sMessage);
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // ASK USER TO CONFIRM REDEMPTION ...

                    displayRedeemConfirmAlert(rainCheckWash);
                }
            });

            return rowView;
        }
    }


    /**
     * Asks the user to confirm before redeeming. No only dismisses the dialog; Yes dismisses it
     * and hands the same item to displayNextView.
     */
    private void displayRedeemConfirmAlert(final RainCheckWash rainCheckWash)
    {
        Log.i("INFO", "Display Redeem Confirm Alert... Rain Check Wash ID [" + rainCheckWash.getRainCheckWashId() + "], Wash Package Name [" + rainCheckWash.getProgramName() + "]");

        final String confirmMessage = "\nPress the Yes button if you are ready to redeem your rain guarantee \"" + rainCheckWash.getProgramName() + "\".";

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        // The dialog is created from the builder first, and its title, message and buttons are
        // then set on the dialog itself before show.
        AlertDialog alertDialog = alert.create();

        alertDialog.setTitle("Ready to Redeem?");
        alertDialog.setMessage(confirmMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_NO"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_YES"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        displayNextView(rainCheckWash);
                    }
                });

        alertDialog.show();
    }


    /**
     * Shows a one-button alert with the given title and message; OK just dismisses it.
     */
    private void displayError(String title, String message)
    {
        Log.i("INFO", "Display Error... Title [" + title + "], Message [" + message + "]");


        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        AlertDialog alertDialog = alert.create();

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

        alertDialog.show();
    }


    /**
     * Packs the redemption details into string parameters for the wash code screen; the activation
     * method decides whether that screen opens.
     */
    private void displayNextView(RainCheckWash rainCheckWash)
    {
        Log.i("INFO", "Display Next View...");


        String rainCheckWashId = rainCheckWash.getRainCheckWashId();
        String programName = rainCheckWash.getProgramName();
        String posType = rainCheckWash.getPosType();
        String barcodeType = rainCheckWash.getBarcodeType();
        String barcodePercentWidth = rainCheckWash.getBarcodePercentWidth();
        String activationMethod = rainCheckWash.getActivationMethod();


        // LAUNCH FRAGMENT NEEDED TO DISPLAY RAIN CHECK WASH USING CUSTOM CODE ACTIVATION ...

        HashMap<String,String> parameterMap = new HashMap<String,String>();

        parameterMap.put("com.brarotra.BraroTraCarWash.KEY_RAIN_CHECK_WASH_ID", rainCheckWashId);
        parameterMap.put("com.brarotra.BraroTraCarWash.KEY_RAIN_CHECK_WASH_PACKAGE_NAME", programName);
        parameterMap.put("com.brarotra.BraroTraCarWash.KEY_RAIN_CHECK_POS_TYPE", posType);
        parameterMap.put("com.brarotra.BraroTraCarWash.KEY_RAIN_CHECK_BARCODE_TYPE", barcodeType);
        parameterMap.put("com.brarotra.BraroTraCarWash.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH", barcodePercentWidth);

        // The match is exact and case-sensitive. An empty method, which optString gives when the
        // key was absent, falls through to the error alert.
        if(activationMethod.equals("code"))
        {
            ((TabsActivity) getActivity()).displayFragment("CarWashRainCheckWashCode", "", false, parameterMap);
        }
        else
        {
            displayError("Error", "The app does not yet support the method of car wash activation needed for this rain check wash redemption.");
        }
    }


    /**
     * Holds one entry of the web response, with every value kept as the string optString returned;
     * it has no setters, so values stay as built.
     */
    public class RainCheckWash
    {
        private String rainCheckWashId;
        private String programName;
        private String orderReferenceId;
        private String expirationDateTimeUTC;
        private String activationMethod;
        private String posType;
        private String barcodeType;
        private String barcodePercentWidth;

        public RainCheckWash(String rainCheckWashId, String programName, String orderReferenceId, String expirationDateTimeUTC, String activationMethod, String posType, String barcodeType, String barcodePercentWidth)
        {
            this.rainCheckWashId = rainCheckWashId;
            this.programName = programName;
            this.orderReferenceId = orderReferenceId;
            this.expirationDateTimeUTC = expirationDateTimeUTC;
            this.activationMethod = activationMethod;
            this.posType = posType;
            this.barcodeType = barcodeType;
            this.barcodePercentWidth = barcodePercentWidth;
        }


        public String getRainCheckWashId()
        {
            return rainCheckWashId;
        }

        public String getProgramName()
        {
            return programName;
        }

        public String getOrderReferenceId()
        {
            return orderReferenceId;
        }

        public String getExpirationDateTimeUTC()
        {
            return expirationDateTimeUTC;
        }

        public String getActivationMethod()
        {
            return activationMethod;
        }

        public String getPosType() { return posType; }

        public String getBarcodeType()
        {
            return barcodeType;
        }

        public String getBarcodePercentWidth()
        {
            return barcodePercentWidth;
        }
    }


    /**
     * Shows "Loading...", builds the request from the stored location id and email, and queues it;
     * the list is filled later by the response listener.
     */
    private void getRainCheckWashes()
    {
        Log.i("INFO", "Get Rain Check Washes");

        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");


        SharedPreferences sharedPref = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);


        // Empty strings are sent when either preference is missing.
        String locationId = sharedPref.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPref.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");

        // QUERY VALUES ARE ENCODED SO CHARACTERS SUCH AS '+' OR '&' REACH THE WEB SERVICE UNCHANGED ...

        String url = "https://www.mobile-backend.example/ws/mobile/getraincheckwashes.php?appid=" +
                AppManager.getInstance().getAppId() +
                "&locationid=" + Uri.encode(locationId) +
                "&email=" + Uri.encode(userEmailAddress);

        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>()
        {
            @Override
            public void onResponse(JSONArray response)
            {
                Log.i("INFO", "Web Service Response (Get Rain Check Washes) = [" + response.toString() + "]");

                // The array is stored before the attachment check, so it is kept even when no
                // refresh follows.
                jsonRainCheckWashes = response;


                // When attached, the refresh runs on the UI thread through the activity; if only
                // context remains, it refreshes directly; with both null, the response is dropped.
                if(getActivity() != null)
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Log.i("INFO", "Main UI Thread... Prepare to Refresh Rain Check Washes");

                            // These visibility changes are overridden inside
                            // refreshRainCheckWashes, which picks list or message by whether any
                            // washes came back.
                            listView.setVisibility(View.VISIBLE);
                            infoMessage.setVisibility(View.GONE);

                            refreshRainCheckWashes();
                        }
                    });
                }
                else if(context != null)
                {
                    Log.i("INFO", "Prepare to Refresh Rain Check Washes");

                    listView.setVisibility(View.VISIBLE);
                    infoMessage.setVisibility(View.GONE);

                    refreshRainCheckWashes();
                }
            }
        };


        // Failures are only logged and leave the views as they are.
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Get Rain Check Washes)... Error Message [" + error.getMessage() + "]");
            }
        };

        // The anonymous subclass adds an access token header from AppManager each time this
        // request is sent.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, listener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;
            }
        };

        // Caching is off, so each call reaches the service and reflects the current washes.
        jsonArrayRequest.setShouldCache(false);

        // The shared Volley queue from AppManager performs the request on its own worker threads
        // and delivers the result to the listeners.
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }
}
