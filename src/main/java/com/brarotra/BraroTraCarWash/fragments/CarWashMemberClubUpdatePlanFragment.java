/*
 * Shows the car wash membership plans the user can switch to and passes the chosen plan on to the
 * billing screen. onViewCreated reads vehicle and plan details from the argument map, styles the
 * screen from AppManager's "styles" content, and starts getCarWashMemberPlans. That method fetches
 * a JSON array of plans with Volley; on success, loadMembershipPlans turns the array into
 * MembershipPlan objects, binds them to a MembershipPlanArrayAdapter, then calls
 * refreshMembershipPlans. Tapping a row stores the plan in the selectedPlan fields and calls
 * refreshMembershipPlans again, which redraws the rows and enables Continue only when the tapped
 * plan differs from the current one. Continue writes the selection into the argument map and opens
 * the billing fragment; Cancel Plan either opens a cancel screen or builds a cancellation email.
 */
package com.brarotra.BraroTraCarWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.brarotra.BraroTraCarWash.R;
import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.brarotra.BraroTraCarWash.utilities.Constants;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashMemberClubUpdatePlanFragment extends Fragment {

    /**
     * Set in onAttachToContext and set to null in onDetach; the plans response listener checks it
     * for null to drop results that arrive after the fragment has detached.
     */
    Context context;
    FrameLayout frameLayout;
    TextView infoMessage;
    ListView listView;
    Button continueButton;
    /**
     * Raw plans array from the last successful response, read by loadMembershipPlans.
     */
    JSONArray jsonCarWashMembershipPlans;
    /**
     * Kept as one list for the fragment's life and cleared at the start of each load, so a reload
     * replaces the plans instead of appending to them.
     */
    ArrayList<MembershipPlan> membershipPlans = new ArrayList<MembershipPlan>();

    /**
     * The five selectedPlan fields stay null until a row is tapped; after that they hold the
     * tapped plan's values, and refreshMembershipPlans and the row highlight compare against
     * selectedPlanId.
     */
    String selectedPlanId = null;
    String selectedPlanName = null;
    String selectedPlanMonthlyPrice = null;
    String selectedPlanBillingFrequency = null;
    String selectedPlanApplySalesTax = null;

    /**
     * A new adapter is created on each load; refreshMembershipPlans calls notifyDataSetChanged on
     * whichever adapter is current.
     */
    MembershipPlanArrayAdapter membershipPlanArrayAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onAttach(Context)...");
        this.onAttachToContext(context);
    }

    /**
     * Both attach callbacks route to onAttachToContext, so the context is stored whichever one the
     * platform version invokes; storing the same object twice does no harm.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onAttach(Activity)...");
        this.onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_update_plan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onViewCreated...");
        // Retrieve Bundle
        Bundle bundle = this.getArguments();
        // Requires the fragment arguments to hold a HashMap under "BUNDLE_PARAMETERS_MAP" with
        // String values for the vehicle keys read below.
        HashMap parametersMap = (HashMap<String, Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String vehicleMake = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_MAKE");
        String vehicleModel = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_MODEL");
        String vehicleColor = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_COLOR");
        String licensePlateNumber = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_LICENSE_PLATE_NUMBER");

        // Load Background Image
        String viewBackgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl", null);
        // This ImageView is never added to the layout; it only receives the loaded bitmap so that
        // onSuccess can copy its drawable onto the frame as the background.
        final ImageView backgroundImage = new ImageView(view.getContext());
        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_member_club_update_plan_container);
        Picasso.with(view.getContext())
                .load(viewBackgroundImageUrl)
                .into(backgroundImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + viewBackgroundImageUrl + "]");
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }

                    @Override
                    public void onError() {
                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    }
                });

        // Set Body Text Color
        String bodyTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("bodyTextColor");
        // Black is kept unless the style value contains "rgb"; only that form is passed to
        // getColorWithRGB, so a value such as a hex string also leaves the text black.
        int bodyTextColorInt = Constants.COLOR_BLACK;
        if (!bodyTextColor.isEmpty()) {
            if (bodyTextColor.indexOf("rgb") >= 0) {
                bodyTextColorInt = AppManager.getInstance().getColorWithRGB(bodyTextColor);
            }
        }

        // Back Button
        ImageView backbutton = (ImageView) view.findViewById(R.id.img_car_wash_member_club_update_plan_back_button);
        // Goes back to the summary fragment without passing the argument map on.
        backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
            }
        });

        // Display Vehicle Description
        TextView textVehicleDescription = (TextView) view.findViewById(R.id.text_car_wash_member_club_vehicle_description);
        String vehicleDescription = "";
        // With make Honda, model Civic, colour Blue and plate ABC123 the line reads "Honda Civic
        // Blue (ABC123)"; with an empty plate the part in brackets is left out.
        if (licensePlateNumber.isEmpty()) {
            vehicleDescription = vehicleMake + " " + vehicleModel + " " + vehicleColor;
        } else {
            vehicleDescription = vehicleMake + " " + vehicleModel + " " + vehicleColor + " (" + licensePlateNumber + ")";
        }
        textVehicleDescription.setText(vehicleDescription);
        textVehicleDescription.setTextColor(bodyTextColorInt);

        // Info Message
        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_member_club_info_message);

        // Get Membership Plans
        listView = (ListView) view.findViewById(R.id.listview_membership_plans);
        // Starts an asynchronous request; the list stays hidden behind "Loading..." until the
        // response arrives. refreshMembershipPlans later uses continueButton, which is assigned
        // below, but the response reaches its listener only after this method has returned.
        this.getCarWashMemberPlans();

        // Continue Button
        continueButton = (Button) view.findViewById(R.id.button_update_plan_continue);
        String continueButtonLabel = AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CONTINUE");
        continueButton.setText(continueButtonLabel);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CONTINUE!");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                // Retrieve Bundle
                Bundle bundle = getArguments();
                // Writes the selected plan into the map taken from the arguments and passes that
                // map to the billing fragment. If no row was tapped the values are null, but the
                // button stays disabled until a different plan is chosen.
                HashMap parametersMap = (HashMap<String, Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
                parametersMap.put("com.brarotra.BraroTraCarWash.KEY_UPDATED_PLAN_ID", selectedPlanId);
                parametersMap.put("com.brarotra.BraroTraCarWash.KEY_UPDATED_PLAN_NAME", selectedPlanName);
                parametersMap.put("com.brarotra.BraroTraCarWash.KEY_UPDATED_PLAN_MONTHLY_PRICE", selectedPlanMonthlyPrice);
                parametersMap.put("com.brarotra.BraroTraCarWash.KEY_UPDATED_PLAN_BILLING_FREQUENCY", selectedPlanBillingFrequency);
                parametersMap.put("com.brarotra.BraroTraCarWash.KEY_UPDATED_PLAN_APPLY_SALES_TAX", selectedPlanApplySalesTax);

                // Display
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubUpdateBillingStripe", "", true, parametersMap);
            }

        });

        // Cancel Plan Button
        String enableCancelMembership = AppManager.getInstance().appContent.optJSONObject("styles").optString("enableCancelMembership");
        // A missing or empty flag counts as "N".
        if (enableCancelMembership == null || enableCancelMembership.isEmpty()) {
            enableCancelMembership = "N";
        }
        int cancelVisibility = View.GONE;
        // Only the exact value "Y" shows the button; any other value, "y" included, keeps it GONE.
        if (enableCancelMembership.equals("Y")) {
            cancelVisibility = View.VISIBLE;
        }
        String cancelPlanButtonLabel = AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CANCEL_PLAN");
        Button cancelPlanButton = (Button) view.findViewById(R.id.button_cancel_plan);
        cancelPlanButton.setVisibility(cancelVisibility);
        cancelPlanButton.setText(cancelPlanButtonLabel);
        cancelPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CANCEL PLAN!");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                String cancelMembershipMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("cancelMembershipMethod");
                Log.i("INFO", "Cancel Membership Method [" + cancelMembershipMethod + "]");
                // Any method other than exactly "email", empty included, opens the in-app cancel
                // fragment with the unchanged argument map; only "email" takes the email branch.
                if (cancelMembershipMethod.isEmpty() || !cancelMembershipMethod.equals("email")) {
                    // Retrieve Bundle
                    Bundle bundle = getArguments();
                    HashMap parametersMap = (HashMap<String, Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

                    // Display
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubCancelPlan", "", true, parametersMap);
                } else {
                    // Get Contact and User Data
                    String emailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
                    // User details come from shared preferences; missing email or phone give empty
                    // strings, and a missing first name gives "App User".
                    SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    String userEmailAddress = prefs.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
                    String userPhoneNumber = prefs.getString("com.brarotra.BraroTraCarWash.KEY_USER_PHONE_NUMBER", "");
                    String userFirstName = prefs.getString("com.brarotra.BraroTraCarWash.KEY_USER_FIRST_NAME", "App User");
                    String vehicleDescription = "";
                    if (licensePlateNumber.isEmpty()) {
                        vehicleDescription = vehicleMake + " " + vehicleModel + " " + vehicleColor;
                    } else {
                        vehicleDescription = vehicleMake + " " + vehicleModel + " " + vehicleColor + " (" + licensePlateNumber + ")";
                    }
                    // This local variable shadows the field, so the email names the member's
                    // current plan from the argument map, not a row tapped on this screen.
                    String selectedPlanName = (String)parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_NAME");

                    // Generate the Email Subject and Message
                    String emailSubject = "Cancellation Request from " + userFirstName;
                    // The message is HTML that Html.fromHtml turns into styled text; each "<br />"
                    // becomes a line break and "<strong>" becomes bold labels.
                    String emailMessage = "Please cancel my wash club membership which has the following information:<br /><br /><strong>Plan Name</strong>: " + selectedPlanName + "<br /><br /><strong>Vehicle</strong>: " + vehicleDescription
                                          + "<br /><br /><strong>Email</strong>: " + userEmailAddress + "<br /><br /><strong>Phone Number</strong>: " + userPhoneNumber + "<br /><br />Thank you,<br />" + userFirstName;
                    // When no phone number is stored, the message is rebuilt without the Phone
                    // Number line so no empty label is sent.
                    if (userPhoneNumber.isEmpty()) {
                        emailMessage = "Please cancel my wash club membership which has the following information:<br /><br /><strong>Plan Name</strong>: " + selectedPlanName + "<br /><br /><strong>Vehicle</strong>: " + vehicleDescription
                                       + "<br /><br /><strong>Email</strong>: " + userEmailAddress + "<br /><br />Thank you,<br />" + userFirstName;
                    }

                    // Prepare Intent for Email
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    // The recipient is the contact address from app content, passed as a
                    // one-element array because EXTRA_EMAIL expects an array of addresses.
                    emailIntent.setType("text/email");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ emailAddress });
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailMessage));

                    // Invoke Email Intent
                    startActivity(Intent.createChooser(emailIntent, "Send Email"));
                }
            }

        });

        // Top Toolbar Title
        TextView topToolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_car_wash_member_club_update_plan_title);
        String defaultToolbarTitle = AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_UPDATE_PLAN");
        String toolbarTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubUpdatePlanToolbarTitle");
        // An empty style value falls back to the localized default title.
        if (toolbarTitle.isEmpty()) {
            toolbarTitle = defaultToolbarTitle;
        }
        topToolbarTitle.setText(toolbarTitle);

    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onDetach...");
        super.onDetach();
        // Clearing the context makes any plans response that arrives after detach return early in
        // the listener instead of touching the views.
        context = null;
    }

    /**
     * Builds one MembershipPlan per array element, reusing optString so a missing key gives an
     * empty string rather than an exception. It then swaps in a new adapter while keeping the
     * scroll position, shows "No Plans Available" when the array is empty, and finishes with
     * refreshMembershipPlans to set the Continue button state.
     */
    private void loadMembershipPlans() {
        Log.i("INFO", "Load Membership Plans...");
        membershipPlans.clear();
        for (int index = 0; index < jsonCarWashMembershipPlans.length(); index++) {
            JSONObject jsonObject = jsonCarWashMembershipPlans.optJSONObject(index);
            String planId = jsonObject.optString("planId");
            String planName = jsonObject.optString("planName");
            String planMonthlyPrice = jsonObject.optString("planMonthlyPrice");
            String planDescription = jsonObject.optString("planDescription");
            String gradientTopColor = jsonObject.optString("gradientTopColor");
            String gradientBottomColor = jsonObject.optString("gradientBottomColor");
            String textColor = jsonObject.optString("textColor");
            String applySalesTax = jsonObject.optString("applySalesTax");
            String frequency = jsonObject.optString("frequency");
            String imageUrl = jsonObject.optString("imageUrl");
            this.membershipPlans.add(new MembershipPlan(planId, planName, planMonthlyPrice, planDescription, gradientTopColor, gradientBottomColor, textColor, applySalesTax, frequency, imageUrl));
        }
        // Scroll position is saved before setAdapter and restored after, because setting a new
        // adapter would otherwise reset the list to the top. For example, if item 2 is first
        // visible and its top is 40 px with 10 px top padding, top is 30 and
        // setSelectionFromTop(2, 30) puts it back in place.
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        // With no child views yet, as on the first load, the offset is 0.
        int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());
        membershipPlanArrayAdapter = new MembershipPlanArrayAdapter(context, R.layout.list_row_car_wash_membership_plan_gradient, membershipPlans);
        listView.setAdapter(membershipPlanArrayAdapter);
        membershipPlanArrayAdapter.notifyDataSetChanged();
        listView.setSelectionFromTop(index, top);
        // The response listener has already made the list visible, so an empty result must hide it
        // again and reuse the info message.
        if (this.membershipPlans.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Plans Available");
        }
        this.refreshMembershipPlans();
    }

    /**
     * Redraws every row so the highlight follows the current selection, then works out whether
     * Continue can be used and picks its background.
     */
    private void refreshMembershipPlans() {
        Log.i("INFO", "Refresh Membership Plans...");
        membershipPlanArrayAdapter.notifyDataSetChanged();

        // Determine if a new plan has been selected
        Bundle args = this.getArguments();
        HashMap parametersMap = (HashMap<String, Object>) args.getSerializable("BUNDLE_PARAMETERS_MAP");
        String selectedPlanIdFromParametersMap = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID");
        boolean isPlanSelected = false;
        // Continue is enabled only when a row has been tapped and its planId differs from the
        // member's current plan in the argument map. Example: current plan "A"; tapping "B"
        // enables it; tapping "A" again, or tapping nothing, leaves it disabled.
        if (this.selectedPlanId != null && !this.selectedPlanId.equals(selectedPlanIdFromParametersMap)) {
            isPlanSelected = true;
        }

        // Display Continue Button with the Correct State (enabled vs. disabled)
        Drawable continueButtonBackground;
        // getDrawable with a theme argument exists only from Lollipop onwards, so older versions
        // use the one-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }
        if (isPlanSelected) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
            String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
            boolean isTopLeftColorSet = false;
            // Both colours must be present and in "rgb" form; the "null" check also rejects the
            // literal text "null" as a colour value.
            if (buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty()) {
                if (buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0) {
                    isTopLeftColorSet = true;
                }
            }
            boolean isBottomRightColorSet = false;
            if (buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty()) {
                if (buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0) {
                    isBottomRightColorSet = true;
                }
            }
            // The custom gradient replaces the enabled drawable only when both colours are usable;
            // if either is missing the enabled resource stays in place.
            if (isTopLeftColorSet && isBottomRightColorSet) {
                int topLeftColorInt = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
                int bottomRightColorInt = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);
                int[] gradientColors = {topLeftColorInt, bottomRightColorInt};
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                // 8 dp corners match the rounding used on the plan rows.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                continueButtonBackground = gradientDrawable;
            }
        }
        // Clickability and appearance are set together, so a disabled button never shows the
        // enabled background.
        continueButton.setEnabled(isPlanSelected);
        continueButton.setBackground(continueButtonBackground);
    }

    /**
     * Shows "Loading..." in place of the list, builds the plans URL from the app id, the location
     * id and discount flag in the argument map and the stored user email, and queues an uncached
     * GET whose listeners update this fragment.
     */
    private void getCarWashMemberPlans() {
        Log.i("INFO", "Get Car Wash Membership Plans...");
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");
        // Form URL
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = prefs.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
        Bundle args = this.getArguments();
        HashMap parametersMap = (HashMap<String, Object>) args.getSerializable("BUNDLE_PARAMETERS_MAP");
        String discountedPlans = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_DISCOUNTED_PLANS");
        String selectedLocationId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_LOCATION_ID");
        // Only the email is URL-encoded; the location id and discount value are added as they are,
        // and groupid is sent empty.
        String webServiceUrl = "https://www.mobile-service.example/ws/mobile/getcarwashmemberplans.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + selectedLocationId + "&email=" + Uri.encode(userEmailAddress) + "&discount=" + discountedPlans + "&groupid=";

        // Prepare Web Service Response Listener
        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Membership Plans) = [" + response.toString() + "]");
                // context is null once the fragment has detached, so the views are left untouched
                // and the response is discarded.
                if (context == null) {
                    return;
                }
                // Retrieve Membership Plans as JSON Array
                jsonCarWashMembershipPlans = response;
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                loadMembershipPlans();
            }
        };

        // Prepare Web Service Error Response Listener
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Membership Plans)... Error Message [" + error.getMessage() + "]");
                // The list stays hidden and the "Loading..." text is replaced by this error text;
                // no retry is made.
                infoMessage.setText("Error Retrieving\nCar Wash Services");
            }
        };

        // Prepare Web Service Request
        JsonArrayRequest viewCarWashMembershipPlans = new JsonArrayRequest(Request.Method.GET, webServiceUrl, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                String accessToken = AppManager.getInstance().getAccessToken();
                headers.put("X-Beacon-Mobile-Access-Token", accessToken);
                return headers;
            }
        };

        // Initiate Web Service Request
        viewCarWashMembershipPlans.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(viewCarWashMembershipPlans);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }

    /**
     * Inner (non-static) adapter, so its rows can read the fragment's arguments and selection
     * fields and write them back when a row is tapped.
     */
    public class MembershipPlanArrayAdapter extends ArrayAdapter<MembershipPlan> {

        private final Context context;
        private final int resourceId;
        private final List<MembershipPlan> values;

        public MembershipPlanArrayAdapter(Context context, int resourceId, List<MembershipPlan> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        /**
         * Inflates a new row on every call instead of reusing convertView, so each row's text,
         * background, border and click listener are set from scratch from the current selection.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = this.context;
            // If the adapter was built with a null context, it falls back to the activity, then to
            // the AppManager instance, so the inflater can still be obtained.
            if (context == null) {
                if (getActivity() == null) {
                    context = AppManager.getInstance();
                } else {
                    context = getActivity();
                }
            }
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);
            MembershipPlan membershipPlan = values.get(position);
            final String planId = membershipPlan.getPlanId();
            final String planName = membershipPlan.getPlanName();
            final String planMonthlyPrice = membershipPlan.getPlanMonthlyPrice();
            final String planDescription = membershipPlan.getPlanDescription();
            String gradientTopColor = membershipPlan.getGradientTopColor();
            String gradientBottomColor = membershipPlan.getGradientBottomColor();
            String textColor = membershipPlan.getTextColor();
            final String applySalesTax = membershipPlan.getApplySalesTax();
            final String frequency = membershipPlan.getFrequency();
            String imageUrl = membershipPlan.getImageUrl();
            Log.i("INFO", "Created Car Wash Member Item Row... Plan ID [" + planId + "], Plan Name [" + planName + "]");

            // Set Text Color
            int textColorInt;
            // Text is white unless the plan gives an "rgb" colour; an empty value, the literal
            // "null" or any other format all give white.
            if (textColor != null && !"null".equals(textColor) && !textColor.isEmpty()) {
                if (textColor.indexOf("rgb") >= 0) {
                    textColorInt = AppManager.getInstance().getColorWithRGB(textColor);
                } else {
                    textColorInt = Color.rgb(255, 255, 255);
                }
            } else {
                textColorInt = Color.rgb(255, 255, 255);
            }

            // Text and Image Containers
            RelativeLayout textContainer = (RelativeLayout) rowView.findViewById(R.id.container_car_wash_program_cell_text);
            ImageView imageContainer = (ImageView) rowView.findViewById(R.id.container_car_wash_program_cell_image);

            // Get Bundle Data
            Bundle args = getArguments();
            HashMap parametersMap = (HashMap<String, Object>) args.getSerializable("BUNDLE_PARAMETERS_MAP");
            String selectedPlanIdFromParametersMap = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID");

            // Determine List Cell Background and Border Color
            Drawable listCellBackground;
            GradientDrawable gradientDrawable;
            boolean highlightListCell = false;
            // Before any tap (selectedPlanId null) the member's current plan from the arguments is
            // highlighted; after a tap only the tapped plan is. Example: current "A", tapped "B",
            // so only the B row gets the border.
            if ((selectedPlanId == null && selectedPlanIdFromParametersMap.equals(planId)) || (selectedPlanId != null && planId.equals(selectedPlanId))) {
                highlightListCell = true;
            }
            // A value containing "http" makes the row image-only: the text block is hidden and the
            // background is transparent, so the only drawn background is the border when the row
            // is highlighted.
            if (!imageUrl.isEmpty() && imageUrl.indexOf("http") >= 0) {
                imageContainer.setVisibility(View.VISIBLE);
                textContainer.setVisibility(View.GONE);
                imageContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Picasso.with(this.context).load(imageUrl).into(imageContainer);
                gradientDrawable = new GradientDrawable();
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setColor(Color.TRANSPARENT);
                listCellBackground = gradientDrawable;
            } else {
                imageContainer.setVisibility(View.GONE);
                textContainer.setVisibility(View.VISIBLE);
                TextView textPlanName = (TextView) rowView.findViewById(R.id.text_car_wash_program_name);
                textPlanName.setText(planName);
                textPlanName.setTextColor(textColorInt);
                String currencySymbol = AppManager.getInstance().getCurrencySymbol();
                TextView textPlanMonthlyPrice = (TextView) rowView.findViewById(R.id.text_car_wash_member_price);
                // Trims ".00" from the price, so "19.00" shows as the currency symbol followed by
                // "19"; "19.50" is left as it is.
                textPlanMonthlyPrice.setText(currencySymbol+planMonthlyPrice.replace(".00",""));
                textPlanMonthlyPrice.setTextColor(textColorInt);
                TextView textPlanMonthly = (TextView) rowView.findViewById(R.id.text_car_wash_member_per_month);
                textPlanMonthly.setTextColor(textColorInt);
                // The frequency text from the plan fills the label next to the price.
                textPlanMonthly.setText(frequency);
                TextView textPlanDescription = (TextView) rowView.findViewById(R.id.text_car_wash_program_description);
                textPlanDescription.setText(planDescription);
                textPlanDescription.setTextColor(textColorInt);
                String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
                boolean isGradientTopColorSet = false;
                boolean isGradientBottomColorSet = false;
                if (gradientTopColor != null && !"null".equals(gradientTopColor) && !gradientTopColor.isEmpty()) {
                    if (gradientTopColor.indexOf("rgb") >= 0) {
                        isGradientTopColorSet = true;
                    }
                }
                if (gradientBottomColor != null && !"null".equals(gradientBottomColor) && !gradientBottomColor.isEmpty()) {
                    if (gradientBottomColor.indexOf("rgb") >= 0) {
                        isGradientBottomColorSet = true;
                    }
                }
                // Background order: the plan's own two-colour gradient when both colours are in
                // "rgb" form, otherwise the app-wide carWashMembershipButtonColor as a solid fill,
                // otherwise the default drawable resource.
                if (isGradientTopColorSet && isGradientBottomColorSet) {
                    int topLeftColorInt = AppManager.getInstance().getColorWithRGB(gradientTopColor);
                    int bottomRightColorInt = AppManager.getInstance().getColorWithRGB(gradientBottomColor);
                    int[] gradientColors = {topLeftColorInt, bottomRightColorInt};
                    gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    listCellBackground = gradientDrawable;
                } else if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
                    int colorInt = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
                    gradientDrawable = new GradientDrawable();
                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    gradientDrawable.setColor(colorInt);
                    listCellBackground = gradientDrawable;
                } else {
                    // Default background, with the empty gradientDrawable over it to draw the border
                    gradientDrawable = new GradientDrawable();
                    // getContext here is the fragment's own, not the adapter's field.
                    listCellBackground = new LayerDrawable(new Drawable[] {ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item), gradientDrawable});
                }
            }
            if (highlightListCell) {
                // The border is black unless the style gives an "rgb" colour; its width is 5 dp.
                int borderColor = Color.rgb(0, 0, 0);
                String selectedPlanBorderColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubSelectedPlanBorderColor");
                if (selectedPlanBorderColor != null && !"null".equals(selectedPlanBorderColor) && !selectedPlanBorderColor.isEmpty()) {
                    if (selectedPlanBorderColor.indexOf("rgb") >= 0) {
                        borderColor = AppManager.getInstance().getColorWithRGB(selectedPlanBorderColor);
                    }
                }
                int strokeWidth = AppManager.getInstance().getPixelValueFromDpValue(5);
                // The stroke goes on gradientDrawable. In the image, gradient and solid-colour
                // branches this is the same object as listCellBackground, and in the default one
                // its top layer, so the border shows on the row.
                gradientDrawable.setStroke(strokeWidth, borderColor);
            }
            rowView.setBackground(listCellBackground);

            // Set Cell Actions
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Membership was Selected
                    Log.i("INFO", "Selected Plan ID [" + planId + "]");
                    // Stores every value needed later by Continue, then refreshes; the refresh
                    // rebuilds all rows so the highlight moves to this row and the button state is
                    // worked out again.
                    selectedPlanId = planId;
                    selectedPlanName = planName;
                    selectedPlanMonthlyPrice = planMonthlyPrice;
                    selectedPlanApplySalesTax = applySalesTax;
                    selectedPlanBillingFrequency = frequency;
                    refreshMembershipPlans();
                }
            });

            return rowView;
        }

    }

    /**
     * Holds one plan's fields as strings taken from the JSON response; the adapter reads them to
     * draw a row and copies them into the fragment's selection fields on tap. Values are stored as
     * given, with no parsing or checking.
     */
    public class MembershipPlan {

        private String planId;
        private String planName;
        private String planMonthlyPrice;
        private String planDescription;
        private String gradientTopColor;
        private String gradientBottomColor;
        private String textColor;
        private String applySalesTax;
        private String frequency;
        private String imageUrl;

        public MembershipPlan(String planId, String planName, String planMonthlyPrice, String planDescription,
                             String gradientTopColor, String gradientBottomColor, String textColor, String applySalesTax,
                             String frequency, String imageUrl) {
            this.planId = planId;
            this.planName = planName;
            this.planMonthlyPrice = planMonthlyPrice;
            this.planDescription = planDescription;
            this.gradientTopColor = gradientTopColor;
            this.gradientBottomColor = gradientBottomColor;
            this.textColor = textColor;
            this.applySalesTax = applySalesTax;
            this.frequency = frequency;
            this.imageUrl = imageUrl;
        }

        public String getPlanId() {
            return this.planId;
        }

        public String getPlanName() {
            return this.planName;
        }

        public String getPlanMonthlyPrice() {
            return this.planMonthlyPrice;
        }

        public String getPlanDescription() {
            return this.planDescription;
        }

        public String getGradientTopColor() {
            return this.gradientTopColor;
        }

        public String getGradientBottomColor() {
            return this.gradientBottomColor;
        }

        public String getTextColor() {
            return this.textColor;
        }

        public String getApplySalesTax() {
            return this.applySalesTax;
        }

        public String getFrequency() {
            return this.frequency;
        }

        public String getImageUrl() {
            return this.imageUrl;
        }
    }

}
