/*
 * Fetches the light shows for the saved location from a web service, lists them, and on a tap
 * sends the chosen show ID on to either a check-in fragment or a payment fragment. onViewCreated
 * finds the list and message views and then calls getLightShows, which shows "Loading..." and
 * queues a Volley GET request. A successful response stores the JSON array in jsonLightShows and
 * calls refreshLightShows, which rebuilds the lightShows list and gives it to a new
 * LightShowArrayAdapter. A failed request only changes the message text. The adapter builds each
 * row, and each row's click listener chooses the next fragment from the app content and Constants.
 */
package com.brarotra.BraroTraCarWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.brarotra.BraroTraCarWash.R;
import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.brarotra.BraroTraCarWash.utilities.Constants;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashServicesLightShowsFragment extends Fragment {

    /**
     * Set on attach and cleared in onDetach. Code that builds rows falls back to the activity,
     * then to the AppManager instance, while this field is null.
     */
    Context context = null;
    FrameLayout frameLayout;
    TextView infoMessage;
    ListView listView;
    /**
     * Emptied and refilled on each refresh; the same list instance is handed to the adapter as its
     * values.
     */
    ArrayList<LightShow> lightShows = new ArrayList<LightShow>();
    /**
     * Null until the first successful response, so refreshLightShows may only run after onResponse
     * has assigned it.
     */
    JSONArray jsonLightShows;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Both onAttach overloads lead here. On platforms where onAttach(Context) also calls
     * onAttach(Activity), the same context is simply stored twice.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_services_light_shows, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onViewCreated...");

        //update the app logo
        String appLogoUrl = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");
        // The logo URL comes from the "carwashservices" block of the app content loaded into
        // AppManager.
        ImageView appLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);
        Picasso.with(context).load(appLogoUrl).into(appLogoImageView);

        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_services_light_shows_info_message);
        // Both views must be found before getLightShows runs, because it changes their visibility
        // straight away.
        listView = (ListView) view.findViewById(R.id.listview_light_shows);

        //invoke web service to get available Light Shows
        getLightShows();

        //define animation styles
        Animation topFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        // The three animations start together, so the logo, the call to action and the list slide
        // in from different sides at the same moment.
        Animation leftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation bottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        //slide in the app logo from the top, the call to action from the left and the list from the bottom
        TextView callToActionText = (TextView) view.findViewById(R.id.text_car_wash_services_light_shows_call_to_action);
        appLogoImageView.startAnimation(topFadeInAnimation);
        callToActionText.startAnimation(leftFadeInAnimation);
        listView.startAnimation(bottomFadeInAnimation);

    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onDetach...");
        super.onDetach();
        // Rows built after detach then use the activity or AppManager fallback instead of this
        // stale context.
        context = null;
    }

    private void refreshLightShows() {

        Log.i("INFO", "Refresh Light Shows...");

        // Clearing first stops a later response from adding its shows after the old ones and
        // listing them twice.
        lightShows.clear();
        // Each array entry becomes one LightShow. optString returns an empty string for a missing
        // field, so a partial entry still yields a row.
        for (int i = 0; i < jsonLightShows.length(); i++) {
            JSONObject jsonLightShow = jsonLightShows.optJSONObject(i);
            String lightShowId = jsonLightShow.optString("lightShowId");
            String showName = jsonLightShow.optString("showName");
            String showDescription = jsonLightShow.optString("showDescription");
            String showImageUrl = jsonLightShow.optString("showImageUrl");
            lightShows.add(new LightShow(lightShowId, showName, showDescription, showImageUrl));
        }

        // Picks the first non-null of the fragment context, the activity and the AppManager
        // singleton. For example, after onDetach with no activity left, the AppManager instance
        // becomes the context.
        Context rowContext = context == null ? getActivity() == null ? AppManager.getInstance() : getActivity() : context;

        //create the array adapter for our listview
        LightShowArrayAdapter lightShowArrayAdapter = new LightShowArrayAdapter(rowContext, R.layout.list_row_light_show, lightShows);
        // A new adapter is set on each refresh instead of updating the old one, so the list always
        // shows the current contents of lightShows.
        listView.setAdapter(lightShowArrayAdapter);
        lightShowArrayAdapter.notifyDataSetChanged();

        //if no light shows available, then display message
        if (lightShows.isEmpty()) {
            // Only the empty case changes visibility here. With one or more shows, the list stays
            // visible as onResponse left it.
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Light Shows Available");
        }
    }

    /**
     * Runs once from onViewCreated. The list stays hidden until a response arrives, and on error
     * it stays hidden with the error text showing.
     */
    private void getLightShows() {
        Log.i("INFO", "Get Light Shows...");

        //display loading message while retrieving data from the web service
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        //get User Info from shared preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // An empty string is used when no location or email has been saved, so the request is
        // still sent with blank parameters.
        String siteLocationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
        String userEmail = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");

        //invoke Get Light Shows web service
        String webServiceAddress = "https://www.service.example/ws/mobile/getlightshows.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + siteLocationId + "&email=" + Uri.encode(userEmail);
        // GET with no request body. Volley delivers both listeners on the main thread, so they can
        // change views directly.
        JsonArrayRequest customJsonArrayRequest = new JsonArrayRequest(Request.Method.GET, webServiceAddress, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.i("INFO", "Web Service Response (Get Light Shows) = [" + response.toString() + "]");
                        // Stored before the refresh because refreshLightShows reads the array from
                        // this field.
                        jsonLightShows = response;

                        //hide loading message
                        listView.setVisibility(View.VISIBLE);
                        infoMessage.setVisibility(View.GONE);

                        //refresh the Light Shows
                        refreshLightShows();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only the text changes: the list is still hidden from getLightShows, and
                        // the message is still visible with the error replacing "Loading...".
                        Log.i("INFO", "Error in Web Service Response (Get Light Shows)... Error Message [" + error.getMessage() + "]");
                        //display error message
                        infoMessage.setText("Error Retrieving\nLight Shows");
                    }
                }) {
            // Volley calls this when it sends the request, so the access token is read at send
            // time, not when the request is built.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is off, so each visit fetches a fresh list instead of reusing a stored response.
        customJsonArrayRequest.setShouldCache(false);
        // The request runs on the shared AppManager queue; this method returns without waiting for
        // it.
        AppManager.getInstance().httpRequestQueue.add(customJsonArrayRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceAddress + "]");

    }

    public class LightShowArrayAdapter extends ArrayAdapter<LightShow> {

        /**
         * This field hides the fragment's own context field inside the adapter, so Picasso in
         * getView uses the context given to the constructor.
         */
        private final Context context;
        private final int resourceId;
        private final List<LightShow> values;

        public LightShowArrayAdapter(Context context, int resourceId, List<LightShow> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Same fallback order as refreshLightShows. The constructor normally receives a
            // non-null context, so this field is usually what gets used.
            Context rowContext = context == null ? getActivity() == null ? AppManager.getInstance() : getActivity() : context;
            LayoutInflater inflater = (LayoutInflater) rowContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);
            LightShow lightShow = values.get(position);
            // Declared final so the click listener below can capture this row's ID.
            final String sLightShowId = lightShow.getLightShowId();
            String showName = lightShow.getShowName();
            String showDescription = lightShow.getShowDescription();
            String showImageUrl = lightShow.getShowImageUrl();
            Log.i("INFO", "Created Light Show Row... Light Show ID [" + sLightShowId + "], Show Name [" + showName + "], Show Description [" + showDescription + "], Show Image URL [" + showImageUrl + "]");

            //define transformation with rounded corners for the image view
            ImageView imageView = (ImageView) rowView.findViewById(R.id.img_light_show_image);
            // The 8 dp radius is turned into pixels first; oval(false) keeps the image a rounded
            // rectangle rather than an ellipse.
            Transformation transformation = new RoundedTransformationBuilder()
                    .cornerRadiusDp(AppManager.getInstance().getPixelValueFromDpValue(8))
                    .oval(false)
                    .build();
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The loading drawable shows until the download finishes, and the rounded-corner
            // transform is applied to the loaded image.
            Picasso.with(context).load(showImageUrl)
                    .placeholder(R.drawable.light_show_loading)
                    .transform(transformation)
                    .into(imageView);
            TextView textViewName = (TextView) rowView.findViewById(R.id.text_light_show_name);
            textViewName.setText(showName);
            TextView textViewDescription = (TextView) rowView.findViewById(R.id.text_light_show_description);
            textViewDescription.setText(showDescription);

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Selected Light Show... ID [" + sLightShowId + "]");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    //include the selected Light Show Id as a parameter to the fragment
                    HashMap<String, String> fragmentParametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    // The fragment's arguments must hold a map under "BUNDLE_PARAMETERS_MAP"; the
                    // selected ID is added to that map, which is then passed to the next fragment.
                    fragmentParametersMap.put("com.brarotra.BraroTraCarWash.KEY_LIGHT_SHOW_ID", sLightShowId);

                    //check in app content whether the check-in comes right after the menu
                    final JSONObject jsonStyles = AppManager.getInstance().appContent.optJSONObject("styles");
                    // optString returns an empty string when the key is missing, so a missing
                    // setting leads to the payment branch.
                    String checkInAfterMenu = jsonStyles.optString("singleWashCheckInAfterMenu");

                    //otherwise redirect to the proper payment fragment based on what is defined for the constant value of PaymentProcessor
                    if (!checkInAfterMenu.isEmpty() && checkInAfterMenu.equals("Y"))
                        ((TabsActivity) getActivity()).displayFragment("CarWashServicesCheckIn", "", false, fragmentParametersMap);
                    else {
                        // REALEX selects the Realex fragment, MONERIS then replaces the choice
                        // with the Moneris fragment, and any other processor leaves the Stripe
                        // fragment.
                        String paymentFragmentId = Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX ? "CarWashServicesPaymentRealex" : "CarWashServicesPaymentStripe";
                        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS)
                            paymentFragmentId = "CarWashServicesPaymentMoneris";
                        ((TabsActivity) getActivity()).displayFragment(paymentFragmentId, "", false, fragmentParametersMap);
                    }
                }
            });
            return rowView;
        }
    }

    /**
     * Holds one show's four string fields, each set once in the constructor and only read through
     * the getters.
     */
    public class LightShow {

        private String lightShowId;
        private String showName;
        private String showDescription;
        private String showImageUrl;

        public LightShow(String lightShowId, String showName, String showDescription, String showImageUrl) {
            this.lightShowId = lightShowId;
            this.showName = showName;
            this.showDescription = showDescription;
            this.showImageUrl = showImageUrl;
        }

        public String getLightShowId() {
            return lightShowId;
        }

        public String getShowName() {
            return showName;
        }

        public String getShowDescription() {
            return showDescription;
        }

        public String getShowImageUrl() {
            return showImageUrl;
        }
    }

}
