/*
 * Lets a member pay for a changed car wash plan. It shows the vehicle, the new plan and its price,
 * lets the user pick or enter a card, works out sales tax from a billing ZIP code when the plan
 * needs it, and then subscribes the customer through a web service. Several methods read the
 * inputs again from the serializable parameter map in the fragment arguments. Click handlers, the
 * card widget, the Stripe customer broadcast and the tax response all call refreshView, which
 * recomputes the price text, the card label and the register button. Paying runs as a chain: a
 * Stripe token or saved card ID goes to subscribeCustomerUpdate, whose success stores the
 * subscription ID and calls processSuccessfulPayment, which posts the order details and the
 * vehicle plan before confirming.
 */
package com.brarotra.BraroTraCarWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.onesignal.OneSignal;
import com.brarotra.BraroTraCarWash.R;
import com.brarotra.BraroTraCarWash.activities.BaseActivity;
import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.brarotra.BraroTraCarWash.utilities.Constants;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the platform android.app.Fragment, so getActivity(), getArguments() and the lifecycle
 * callbacks below come from that class rather than from a support library.
 */
public class CarWashMemberClubUpdateBillingStripeFragment extends Fragment {

    /**
     * Created and registered in onStart and unregistered in onStop, so customer updates reach this
     * screen only while it is started.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Host context captured in onAttach and cleared in onDetach; every dialog and the keyboard
     * service are built from it, so those calls depend on the fragment being attached.
     */
    Context context;
    FrameLayout frameLayout;
    TextView planMonthlyPrice;
    TextView cardName;
    ImageView selectPaymentMethodButton;
    RelativeLayout stripeCardInputWidgetContainer;
    CardInputWidget stripeCardInputWidget;
    TextView stripeCardInputCompleteButton;
    Button registerButton;

    /**
     * Set true only by a successful billing ZIP code response. While it is false, refreshView with
     * a saved ZIP code starts the tax lookup again and keeps the register button disabled.
     */
    boolean salesTaxCalculationComplete = false;
    /**
     * Both tax strings stay empty until the tax service answers. They are sent as they are with
     * the order details, so an order without a tax lookup posts empty strings for rate and amount.
     */
    String sSalesTaxRate = "";
    String sSalesTaxAmount = "";
    /**
     * Set by the card widget's done button so the next refreshView asks for the billing ZIP code
     * again instead of reusing the saved one; refreshView sets it back to false when it opens that
     * dialog.
     */
    boolean defaultSourceUpdated = false;

    /**
     * Filled from the subscribe response just before processSuccessfulPayment runs, which is what
     * lets saveSubscriptionOrderDetailsUpdate send it.
     */
    String stripeSubscriptionId = "";

    /**
     * The framework's onAttach(Context) also calls onAttach(Activity) when the host is an
     * activity, so both overloads can run; each only stores the same context, so the second call
     * just assigns it again.
     */
    @Override
    public void onAttach(android.content.Context context) {
        super.onAttach(context);
        Log.i("INFO","Inside CarWashMemberClubUpdateBillingStripeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platforms call only this overload, so it is the path that stores the context there.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside CarWashMemberClubUpdateBillingStripeFragment onCreate...");
    }

    /**
     * Only inflates the layout; all wiring happens in onViewCreated, once the view tree exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashMemberClubUpdateBillingStripeFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_update_billing_stripe, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO","Inside CarWashMemberClubUpdateBillingStripeFragment onViewCreated...");

        // The arguments must hold a HashMap under BUNDLE_PARAMETERS_MAP; a missing bundle or map
        // throws here before any view is set up.
        final HashMap<String, String> parametersMap = (HashMap<String, String>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        final String vehicleMake = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_MAKE");
        final String vehicleModel = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_MODEL");
        final String vehicleColor = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_COLOR");
        final String licensePlateNumber = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_LICENSE_PLATE_NUMBER");
        final String updatedPlanName = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_UPDATED_PLAN_NAME");
        final String planId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_UPDATED_PLAN_ID");

        // Load Background Image
        final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");
        // The image is loaded into a detached ImageView only to get its drawable, which then
        // becomes the container's background. If loading fails, the container keeps the background
        // from its layout.
        final ImageView backgroundImage = new ImageView(view.getContext());
        frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_member_club_update_billing_stripe_container);
        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
            @Override
            public void onSuccess() {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                frameLayout.setBackground(backgroundImage.getDrawable());
            }
            @Override
            public void onError() {
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        // The style colour is used only when it contains rgb, the form getColorWithRGB parses; an
        // empty or other value leaves the text black. Only the payment overview label gets this
        // colour.
        final String bodyTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("bodyTextColor");
        int textColor = Constants.COLOR_BLACK;
        if (!bodyTextColor.isEmpty() && bodyTextColor.indexOf("rgb") >= 0) {
            textColor = AppManager.getInstance().getColorWithRGB(bodyTextColor);
        }

        // Back Button
        ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_member_club_update_billing_back_button);
        // Going back hands the same parameter map to the plan screen so it can rebuild its state.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO","Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubUpdatePlan", "", false, parametersMap);
            }
        });

        // Vehicle Description
        TextView vehicleDescription = (TextView) view.findViewById(R.id.text_car_wash_membership_vehicle_description);
        // With make, model and colour Make, Model and Blue and plate ABC123 the text reads Make
        // Model Blue (ABC123); an empty plate drops the parentheses.
        String sVehicleDescription = "";
        if (licensePlateNumber.isEmpty()) {
            sVehicleDescription = vehicleMake + " " + vehicleModel + " " + vehicleColor;
        } else {
            sVehicleDescription = vehicleMake + " " + vehicleModel + " " + vehicleColor + " (" + licensePlateNumber + ")";
        }
        vehicleDescription.setText(sVehicleDescription);

        // Plan Name
        TextView planName = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_name);
        planName.setText(updatedPlanName);

        // Plan Monthly Price
        planMonthlyPrice = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_amount);

        // Select Payment Method Button
        cardName = (TextView) view.findViewById(R.id.text_car_wash_membership_payment_method);
        // The card label and the arrow icon beside it share one action, so tapping either shows or
        // hides the card entry panel and then refreshes the view.
        cardName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                toggleStripeCardInputContainer();
            }
        });

        selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
        // The arrow icon is tinted white whatever the card state is; only the label colour changes
        // in refreshView.
        selectPaymentMethodButton.setColorFilter(Color.rgb(255,255,255));
        selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                toggleStripeCardInputContainer();
            }
        });

        // Card Input Container
        stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
        // The card entry panel starts hidden; toggleStripeCardInputContainer shows or hides it and
        // the done button hides it.
        stripeCardInputWidgetContainer.setVisibility(View.GONE);

        // Stripe Card Input Widget
        stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
        // Each focus or completion event refreshes the done button, so its label follows whether
        // the widget currently holds a valid card.
        stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {
            @Override
            public void onFocusChange(String focusField) {
                Log.i("INFO","Stripe Focus Change on Field [" + focusField + "]");
                updateStripeCardInputCompleteButton();
            }
            @Override
            public void onCardComplete() {
                Log.i("INFO","Stripe Card Number Complete");
                updateStripeCardInputCompleteButton();
            }
            @Override
            public void onExpirationComplete() {
                Log.i("INFO", "Stripe Expiration Date Complete");
                updateStripeCardInputCompleteButton();
            }
            @Override
            public void onCvcComplete() {
                Log.i("INFO", "Stripe CVC Complete");
                updateStripeCardInputCompleteButton();
            }
        });

        // Stripe Card Input Widget Complete Button
        stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);
        // The done button closes the panel in both its Save Card and Cancel states; the difference
        // lies only in whether the widget has a card to keep.
        stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO","Pressed DONE for Payment Method");
                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden only when the activity still has a focused view, because
                // the window token comes from that view.
                if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                    inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }
                stripeCardInputWidgetContainer.setVisibility(View.GONE);

                // Save the updated card information
                if (stripeCardInputWidget.getCard() != null && AppManager.getInstance().creditDebitCard == null) {
                    // The widget's card is copied to the app-wide slot only while that slot is
                    // empty, so a card saved earlier is kept there; elsewhere the widget's card
                    // still wins while it stays valid.
                    AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                }
                // Marks the card as changed so that the refreshView right after this asks for the
                // new card's billing ZIP code when the plan needs sales tax.
                defaultSourceUpdated = true;
                refreshView();
            }
        });
        // Sets the done button's first Cancel or Save Card state before the user types anything.
        updateStripeCardInputCompleteButton();

        registerButton = (Button) view.findViewById(R.id.button_car_wash_member_club_register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed REGISTER");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // The label changes to Processing and the button is disabled at once, so further
                // taps do nothing while a request runs; refreshView restores label and state on
                // each error path.
                registerButton.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_PROCESSING"));
                registerButton.setEnabled(false);

                // A card from the widget or the app-wide slot goes through Stripe for a one-time
                // token; when both exist, the widget's card is used.
                if (stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null) {
                    try {
                        // A new client is built with the publishable key on each press; token
                        // creation runs in the background and answers through the callback.
                        Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                        stripe.createToken(stripeCardInputWidget.getCard() != null ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard, new TokenCallback() {
                            public void onSuccess(Token token) {
                                String chargeToken = token.getId();
                                Log.i("INFO", "Got Stripe Token (REGISTER Button)... Token ID [" + chargeToken + "]");

                                // The token ID is sent as the source, the same parameter the
                                // saved-card branch fills with an existing card ID.
                                subscribeCustomerUpdate(chargeToken, planId);
                            }
                            public void onError(Exception error) {
                                // The error text from Stripe is embedded in the message, and the
                                // refresh after it rebuilds the button from the current card and
                                // tax state.
                                displayChargeProcessingError("The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");
                                refreshView();
                            }
                        });
                    } catch (Exception ex) {
                        // Covers exceptions thrown while building the client or starting the
                        // request, as opposed to failures reported later through onError.
                        displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
                        refreshView();
                    }
                } else if (AppManager.getInstance().creditDebitCard == null && AppManager.getInstance().stripeCustomer != null) {

                    // User has selected one of the cards associated with the customer's Stripe account
                    // Lookup the card ID of the default "source"
                    String defaultSourceId = AppManager.getInstance().stripeCustomer.optString("default_source");
                    // When default_source is empty, the loop overwrites the ID on each pass and
                    // ends with the last card's ID; for cards A, B and C it sends C. With no list
                    // or an empty one, the empty ID is sent.
                    if (defaultSourceId.isEmpty() && AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {

                        // This shouldn't be possible, but if for some reason there is
                        // no default source set, send the last card in the list
                        JSONArray cardsArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                        for (int i=0; i < cardsArray.length(); i++) {
                            JSONObject sourceObject = cardsArray.optJSONObject(i);
                            defaultSourceId = sourceObject.optString("id");
                        }
                    }
                    // Sends the customer's saved card ID in place of a new token; the service
                    // treats both as the source.
                    subscribeCustomerUpdate(defaultSourceId, planId);
                }
            }
        });

        // Set text of various labels
        TextView toolbarTitle = (TextView)view.findViewById(R.id.top_toolbar_car_wash_member_club_update_billing_title);
        TextView paymentOverviewLabel = (TextView)view.findViewById(R.id.text_car_wash_member_club_payment_overview);
        TextView cardLabel = (TextView)view.findViewById(R.id.text_car_wash_membership_card_title);
        TextView vehicleLabel = (TextView)view.findViewById(R.id.text_car_wash_membership_vehicle_title);
        TextView planLabel = (TextView)view.findViewById(R.id.text_car_wash_membership_plan_title);
        TextView totalLabel = (TextView)view.findViewById(R.id.text_car_wash_membership_plan_total_title);

        // All labels come from the localized string table by key; only the overview label also
        // takes the style colour.
        toolbarTitle.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_UPDATE_BILLING"));
        paymentOverviewLabel.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PAYMENT_OVERVIEW"));
        cardLabel.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_CARD"));
        vehicleLabel.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_VEHICLE"));
        planLabel.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PLAN"));
        totalLabel.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_TOTAL"));
        paymentOverviewLabel.setTextColor(textColor);

        // The first refresh uses whatever customer data AppManager already holds; the broadcast
        // requested in onStart triggers another refresh once fresh data arrives.
        refreshView();
    }

    // Refreshes the view once the Stripe customer has been received
    public class CarWashMemberClubUpdateBillingStripeFragmentReceiver extends BroadcastReceiver {
        /**
         * Held so onReceive can call the fragment's private refreshView.
         */
        private CarWashMemberClubUpdateBillingStripeFragment fragment = null;
        public CarWashMemberClubUpdateBillingStripeFragmentReceiver(CarWashMemberClubUpdateBillingStripeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashMemberClubUpdateBillingStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            // Only the customer-received action triggers a refresh, the same single action the
            // filter in onStart registers.
            if (intent.getAction().equals("com.brarotra.BraroTraCarWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {
                fragment.refreshView();
            }
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO","Inside CarWashMemberClubUpdateBillingStripeFragment onStart...");
        super.onStart();

        // BroadcastReceiver to process the Intent fired once the Stripe customer has been received
        IntentFilter intentFilter = new IntentFilter();
        // The receiver is registered before the customer request starts, so a response that
        // arrives quickly still reaches this fragment.
        intentFilter.addAction("com.brarotra.BraroTraCarWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
        broadcastReceiver = new CarWashMemberClubUpdateBillingStripeFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        final HashMap<String, String> parametersMap = (HashMap<String, String>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // This location comes from the parameter map, while processBillingZipCode reads its
        // location ID from shared preferences instead.
        final String locationId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_LOCATION_ID");
        ((BaseActivity) getActivity()).stripeGetCustomer(locationId);
    }

    @Override
    public void onStop() {
        Log.i("INFO","Inside CarWashMemberClubUpdateBillingStripeFragment onStop...");
        super.onStop();
        // Pairs with the registration in onStart; each start creates a new receiver, so each stop
        // removes the current one.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO","Inside CarWashMemberClubUpdateBillingStripeFragment onDetach...");
        super.onDetach();
        // Drops the reference taken in onAttach so the fragment no longer holds the host once
        // detached.
        context = null;
    }

    /**
     * Rebuilds the price line, card label and colour, and the register button from the current
     * card sources, Stripe customer and tax fields. It starts from the disabled look and switches
     * to the enabled one only when a card is found, and it may start the tax lookup or open the
     * ZIP dialog as a side effect.
     */
    private void refreshView() {

        Log.i("","Refresh View...");

        final HashMap<String, String> parametersMap = (HashMap<String, String>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Whether sales tax has to be calculated from the billing ZIP code
        final String applySalesTax = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_UPDATED_PLAN_APPLY_SALES_TAX");
        final String planId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_UPDATED_PLAN_ID");

        // Solid button colour, used only when the two gradient end colours are not both valid.
        String registerButtonColorHex = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        Drawable actionButtonBackground;
        // Below Lollipop the drawable is loaded without a theme, because the themed getDrawable
        // overload only exists from that level on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            actionButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            actionButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }
        int paymentMethodColor = Color.rgb(255, 255, 0); // Set Card Color to highlight color when there is no card selected

        // Action Button Gradient Ends
        String topLeftColorHex = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String bottomRightColorHex = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        boolean hasTopLeftColor = false;
        boolean hasBottomRightColor = false;
        // optString gives the text null for a JSON null value, so that literal is rejected along
        // with empty values and anything lacking rgb; a gradient needs both ends to pass.
        if (topLeftColorHex != null && !"null".equals(topLeftColorHex) && !topLeftColorHex.isEmpty() && topLeftColorHex.indexOf("rgb") >= 0) {
            hasTopLeftColor = true;
        }
        if (bottomRightColorHex != null && !"null".equals(bottomRightColorHex) && !bottomRightColorHex.isEmpty() && bottomRightColorHex.indexOf("rgb") >= 0) {
            hasBottomRightColor = true;
        }

        final String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        // With monthly price 19.00 and symbol $ this gives $19; a price like 19.50 keeps its
        // decimals, and each .00 in the string is removed.
        String planAmount = currencySymbol + parametersMap.get("com.brarotra.BraroTraCarWash.KEY_UPDATED_PLAN_MONTHLY_PRICE").replace(".00", "");
        String planFrequency = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_UPDATED_PLAN_BILLING_FREQUENCY");

        // Check to see if there are any sales taxes to be added to the plan amount
        if (!sSalesTaxAmount.isEmpty()) {
            // The tax text is parsed only to test whether it is above zero. With tax 1.33 and
            // frequency monthly the line becomes $19 monthly (+ $1.33 Sales Tax), while 0 shows
            // just $19 monthly. A non-numeric value throws NumberFormatException here.
            double salesTaxAmount = Double.valueOf(sSalesTaxAmount);
            if (salesTaxAmount > 0) {
                planAmount += " " + planFrequency + " (+ " + currencySymbol + sSalesTaxAmount + " Sales Tax)";
            } else {
                planAmount += " " + planFrequency;
            }
        } else {
            planAmount += " " + planFrequency;
        }

        planMonthlyPrice.setText(planAmount);

        // Card
        boolean enableRegisterButton = false;
        // The label stays on this prompt when no card source or saved Stripe card is usable, and
        // the register button then stays disabled.
        String cardDescription = "Please select a card"; // Default text if no card selected
        // A card typed in the widget or saved in AppManager takes priority; the customer's saved
        // Stripe cards are consulted only when both are absent.
        if (stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null) { // No card entered, so use the customer's default Stripe card, if any

            if (AppManager.getInstance().stripeCustomer != null) {
                String defaultSourceId = AppManager.getInstance().stripeCustomer.optString("default_source");

                if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                    JSONArray cardsArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");

                    String brand = null;
                    String last4 = null;
                    // The loop stops at the card whose id equals default_source, keeping that
                    // card's brand and last4; with no match it runs to the end and keeps the last
                    // card's values. optString returns an empty string rather than null, so one
                    // pass makes brand and last4 non-null, and only an empty list leaves them
                    // null.
                    for (int i = 0; i < cardsArray.length(); i++) {

                        JSONObject sourceObject = cardsArray.optJSONObject(i);

                        brand = sourceObject.optString("brand");
                        last4 = sourceObject.optString("last4");

                        String sourceId = sourceObject.optString("id");
                        if (sourceId != null) {
                            if (sourceId.equals(defaultSourceId)) {
                                break;
                            }
                        }
                    }
                    // A card whose last4 is 4242 shows as its brand followed by (**** 4242), and a
                    // card found this way enables the register button.
                    if (brand != null && last4 != null) {
                        cardDescription = brand + " (**** " + last4 + ")";
                        enableRegisterButton = true;

                        // Now that there is card to process... enable the PROCESS PAYMENT button
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            actionButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
                        } else {
                            actionButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                        }

                        // Action Button Background
                        if (hasTopLeftColor && hasBottomRightColor) {
                            int topLeftColor = AppManager.getInstance().getColorWithRGB(topLeftColorHex);
                            int bottomRightColor = AppManager.getInstance().getColorWithRGB(bottomRightColorHex);
                            int[] colors = new int[]{topLeftColor, bottomRightColor};
                            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                            actionButtonBackground = gradientDrawable;
                            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                        } else {
                            if (!registerButtonColorHex.isEmpty() && registerButtonColorHex.indexOf("rgb") >= 0) {
                                int registerButtonColor = AppManager.getInstance().getColorWithRGB(registerButtonColorHex);
                                GradientDrawable gradientDrawable = new GradientDrawable();
                                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                                gradientDrawable.setColor(registerButtonColor);
                                actionButtonBackground = gradientDrawable;
                            }
                        }

                        paymentMethodColor = Color.rgb(255, 255, 255); // If a card has been selected, set the Card Color to white
                    }
                } else {
                    cardDescription = "Please select a card";
                }
            } else {
                cardDescription = "Please select a card";
            }
        } else {
            // The widget's card is shown while it is valid; otherwise the saved app-wide card,
            // which the enclosing condition makes non-null in this branch.
            if (stripeCardInputWidget.getCard() != null) { // User has entered a card manually in the Stripe card widget
                cardDescription = stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")";
            } else { // Use the card saved earlier
                cardDescription = AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";
            }
            enableRegisterButton = true;

            // Now that there is card to process... enable the PROCESS PAYMENT button
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                actionButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                actionButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }

            // Action Button Background Colors
            if (hasTopLeftColor && hasBottomRightColor) {
                int topLeftColor = AppManager.getInstance().getColorWithRGB(topLeftColorHex);
                int bottomRightColor = AppManager.getInstance().getColorWithRGB(bottomRightColorHex);
                int[] colors = new int[]{topLeftColor, bottomRightColor};
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                actionButtonBackground = gradientDrawable;
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            } else {
                if (!registerButtonColorHex.isEmpty() && registerButtonColorHex.indexOf("rgb") >= 0) {
                    int registerButtonColor = AppManager.getInstance().getColorWithRGB(registerButtonColorHex);
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    gradientDrawable.setColor(registerButtonColor);
                    actionButtonBackground = gradientDrawable;
                }
            }
            paymentMethodColor = Color.rgb(255, 255, 255); // If a card has been selected, set the Card Color to white
        }
        cardName.setText(cardDescription);
        cardName.setTextColor(paymentMethodColor);  // Sets the color of the text of the cardName view (either to white if a card is selected or to highlight color for when there is no card selected)

        // Check to see if sales tax has to be calculated from the billing ZIP code
        if (applySalesTax.equals("Y")) {

            // Only check if the user has selected a card from either the stripeCardInputWidget
            // or from any of the existing Stripe cards associate with the customer
            if (stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null || AppManager.getInstance().stripeCustomer != null) {

                // The billing ZIP code is stored only after the tax service accepts it, so a saved
                // value means a lookup has succeeded for it before.
                SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                String zipCode = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_BILLING_ZIP_CODE", "");

                // A saved ZIP code is reused only while the card is unchanged; once the done
                // button sets defaultSourceUpdated, the else branch asks again.
                if (!zipCode.isEmpty() && !defaultSourceUpdated) {

                    // Calculate the sales tax with the saved ZIP code, unless that is already done
                    if (!salesTaxCalculationComplete) {

                        // Disable the register button until the sales tax amount has been received
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            actionButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
                        } else {
                            actionButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                        }
                        // The order amount is passed empty. The response fills the tax fields and
                        // calls refreshView again, which skips this block because the calculation
                        // is then complete and leaves the button as the card check set it.
                        processBillingZipCode(zipCode, planId, "");
                        enableRegisterButton = false;
                    }
                } else {

                    // No saved ZIP code or the card was just changed, so prompt the user for the billing ZIP code
                    enableRegisterButton = false;
                    // Cleared before the dialog so that once the new ZIP code is saved, later
                    // refreshes reuse it instead of asking again. Each refresh that reaches this
                    // branch opens a new dialog, including ones caused by toggling the card panel
                    // or by a customer broadcast.
                    defaultSourceUpdated = false;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        actionButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
                    } else {
                        actionButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                    }
                    displayZipCodeEntryDialog(planId, "");
                }
            }
        }

        // Restores the register label, replacing Processing after a failed attempt, and applies
        // the enabled state and background chosen above.
        registerButton.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_REGISTER"));
        registerButton.setEnabled(enableRegisterButton);
        registerButton.setBackground(actionButtonBackground);
    }

    /**
     * Flips the panel between gone and visible and then refreshes, so opening the panel alone can
     * run the tax or ZIP logic in refreshView.
     */
    private void toggleStripeCardInputContainer() {
        int visibleOrGone = stripeCardInputWidgetContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
        stripeCardInputWidgetContainer.setVisibility(visibleOrGone);
        refreshView();
    }

    /**
     * getCard() returns a card only when the widget's number, expiry and CVC form a valid card, so
     * the button offers Save Card in dark red then and Cancel in grey otherwise.
     */
    private void updateStripeCardInputCompleteButton() {

        // If user has entered a valid card, the "done" button will allow them to keep this credit card
        String stripeCardInputCompleteMessage = stripeCardInputWidget.getCard() != null ? "Save Card" : "Cancel";
        int stripeCardInputCompleteButtonColor = stripeCardInputWidget.getCard() != null ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150);
        stripeCardInputCompleteButton.setText(stripeCardInputCompleteMessage);
        stripeCardInputCompleteButton.setTextColor(stripeCardInputCompleteButtonColor);
    }

    /**
     * Shows a single OK dialog for payment failures; each caller refreshes the view itself
     * afterwards.
     */
    private void displayChargeProcessingError(String message) {
        Log.i("INFO", "Display Charge Processing Error... Message [" + message + "]");
        AlertDialog dialogAlert = new AlertDialog.Builder(context).create();
        dialogAlert.setTitle("Error");
        dialogAlert.setMessage(message);
        dialogAlert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogAlert.show();
    }

    /**
     * orderAmount is forwarded unchanged to processBillingZipCode; the only caller passes an empty
     * string.
     */
    private void displayZipCodeEntryDialog(final String planId, final String orderAmount) {
        Log.i("INFO", "Display ZIP Code Entry Dialog");
        // Needs the fragment's view to exist, since the click sound plays on it.
        getView().playSoundEffect(SoundEffectConstants.CLICK);
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // Inflated without a parent because the dialog supplies its own container.
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_billing_zip_code, null);
        alertDialog.setView(dialogView);

        final Button saveButton = (Button) dialogView.findViewById(R.id.button_zip_code_done);
        saveButton.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_DONE"));
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                EditText inputZipCode = (EditText) dialogView.findViewById(R.id.input_zip_code);
                String zipCode = inputZipCode.getText().toString().trim();
                Log.i("INFO", "Pressed Done... ZIP Code [" + zipCode + "]");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // Only exactly five characters after trimming are accepted, and letters are not
                // rejected here. An invalid entry keeps this dialog open and shows a warning on
                // top of it.
                if (!zipCode.isEmpty() && zipCode.length() == 5) {
                    processBillingZipCode(zipCode, planId, orderAmount);
                    // The dialog closes as soon as the request is queued, before the tax answer
                    // arrives; a failed answer shows an error but does not reopen it.
                    alertDialog.dismiss();
                } else {
                    displayZipCodeAlert();
                }
            }
        });
        alertDialog.show();
    }

    private void displayZipCodeAlert() {
        Log.i("INFO", "Display ZIP Code Alert");
        AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.setTitle("Oops!");
        alert.setMessage("Please be sure to enter a valid 5 digit ZIP code in order to save it.");
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Runs only after the subscribe service reports no error, with stripeSubscriptionId already
     * set, and finishes the flow: records, tags, a saved flag and the confirmation dialog.
     */
    private void processSuccessfulPayment() {

        Log.i("INFO", "Process Successful Payment...");

        registerButton.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_PAYMENT_SUCCESSFUL"));

        // Get a unique order ID from Android to use as a reference ID for saving this purchase to the web service
        String orderId = UUID.randomUUID().toString();
        // A UUID such as 1b4e28ba-2fa1-11d2-883f-0016d3cca427 loses its first hyphen, giving
        // 1b4e28ba2fa1-11d2-..., and its first ten characters become 1B4E28BA2F. The cut ends
        // before the next hyphen, so the ID is always ten upper-case hex characters.
        orderId = orderId.replaceFirst("-", "");
        orderId = orderId.substring(0, 10);
        orderId = orderId.toUpperCase();

        final HashMap<String, String> parametersMap = (HashMap<String, String>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String updatedPlanId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_UPDATED_PLAN_ID");
        final String updatedPlanName = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_UPDATED_PLAN_NAME");

        // Save the order details and update the vehicle's plan
        saveSubscriptionOrderDetailsUpdate(orderId, updatedPlanId);
        // Both requests start without waiting for each other or for their answers, and their
        // failures are only logged, so the confirmation below appears whatever they return.
        updateVehiclePlan();

        // Add ONESIGNAL custom tag
        try {
            // Tags the push notification user as holding an active subscription; a JSON error only
            // skips the tag.
            JSONObject jsonTags = new JSONObject();
            jsonTags.put("activeSubscription", "Y");
            OneSignal.sendTags(jsonTags);
        } catch (JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        // Save in shared preferences that this user has an active subscription
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
        // commit() writes synchronously, so the flag is on disk before the confirmation dialog
        // appears.
        sharedPreferencesEditor.commit();

        // Display message confirming successful payment

        final AlertDialog dialogAlert = new AlertDialog.Builder(context).create();
        dialogAlert.setTitle("Update Complete!");
        dialogAlert.setMessage("Thank you for your purchase! Your order was successfully processed, and you are now subscribed to " + updatedPlanName + ". Your order ID is " + orderId + ".");
        // Navigation to the summary screen waits until the user closes this dialog.
        dialogAlert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                displayNextView();
            }
        });
        dialogAlert.show();
    }

    /**
     * Unlike displayChargeProcessingError, the caller chooses the title; used for tax lookup
     * failures.
     */
    private void displayError(String errorTitle, String errorMessage) {
        Log.i("INFO", "Display Error... Title [" + errorTitle + "], Message [" + errorMessage + "]");
        AlertDialog dialogAlert = new AlertDialog.Builder(context).create();
        dialogAlert.setTitle(errorTitle);
        dialogAlert.setMessage(errorMessage);
        dialogAlert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogAlert.show();
    }

    /**
     * Opens the summary screen without a parameter map.
     */
    public void displayNextView() {
        Log.i("INFO", "Display Next View...");
        ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
    }

    /**
     * sourceId is either a fresh token ID or a saved card ID. The service receives it as source
     * with the chosen plan, the location and the vehicle's current plan ID, and the response
     * decides whether the flow continues or the button is restored.
     */
    private void subscribeCustomerUpdate(String sourceId, String subscriptionPlanId) {

        Log.i("INFO", "Subscribe Customer Update... Token ID [" + sourceId + "], Subscription Plan ID [" + subscriptionPlanId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Falls back to an empty email when none is saved.
        String customerEmail = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");

        final HashMap<String, String> parametersMap = (HashMap<String, String>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        final String vehiclePlanId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_PLAN_ID");
        final String locationId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_LOCATION_ID");

        // To send with Request to the stripesubscribecustomerupdate.php web service
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("email", customerEmail);
        parameters.put("source", sourceId);
        parameters.put("planid", subscriptionPlanId);
        parameters.put("locationid", locationId);
        parameters.put("vehicleplanid", vehiclePlanId);

        // An error flag in the body means the service refused the update even though the HTTP call
        // succeeded; the message it returns is shown as it stands.
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Subscribe Customer) = [" + response.toString() + "]");
                try {
                    if (response.getBoolean("error")) {
                        String errorMessage = response.getString("errorMessage");
                        displayChargeProcessingError(errorMessage);
                        refreshView();
                    } else { // No error... this SHOULD all be good to go
                        // Stored on the fragment before processSuccessfulPayment runs, because the
                        // order details request reads this field.
                        String stripeSubscriptionId = response.getString("stripeSubscriptionId");
                        CarWashMemberClubUpdateBillingStripeFragment.this.stripeSubscriptionId = stripeSubscriptionId;
                        processSuccessfulPayment();
                    }
                } catch (JSONException jsone) {
                    // A missing error, errorMessage or stripeSubscriptionId key lands here and is
                    // treated like a failed payment.
                    Log.i("INFO", "Error Parsing JSON (Subscribe Customer)... Message [" + jsone.getMessage() + "]");
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    refreshView();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // There is no network response when the request fails before reaching the server
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "";
                // The body is decoded with the platform default charset, only for the log line.
                String rawData = error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "";
                Log.i("INFO", "Error in Web Service Response (Subscribe Customer)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                refreshView();
            }
        };

        // A JsonObjectRequest with a JSON body is sent as a POST; overriding getHeaders adds the
        // access token to the request.
        JsonObjectRequest jsonRequest = new JsonObjectRequest("https://www.memberservice.example/ws/mobile/stripesubscribecustomerupdate.php", new JSONObject(parameters), listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is switched off so no stored response is ever replayed for a payment.
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the shared Volley queue, whose callbacks arrive on the main thread, which lets
        // the listeners touch views and show dialogs directly.
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL [https://www.memberservice.example/ws/mobile/stripesubscribecustomerupdate.php], Post Parameters [" + parameters.toString() + "]");
    }

    /**
     * Records the order on the server with the tax rate, tax amount and saved billing ZIP code
     * from earlier; these are empty strings when the plan had no tax lookup.
     */
    private void saveSubscriptionOrderDetailsUpdate(String orderId, String updatedPlanId) {

        Log.i("INFO", "Save Subscription Order Details Update... Order Reference ID [" + orderId + "], Subscription Plan ID [" + updatedPlanId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String customerEmail = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String sSalesTaxBillingZipCode = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_BILLING_ZIP_CODE", "");

        Map<String, String> parameters = new HashMap<String, String>();
        final HashMap<String, String> parametersMap = (HashMap<String, String>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        final String discountedPlanAvailable = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_DISCOUNTED_PLANS");
        final String locationId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_LOCATION_ID");

        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("email", customerEmail);
        parameters.put("orderid", orderId);
        parameters.put("planid", updatedPlanId);
        parameters.put("locationid", locationId);
        parameters.put("discount", discountedPlanAvailable);
        parameters.put("salestaxrate", sSalesTaxRate);
        parameters.put("salestaxamount", sSalesTaxAmount);
        parameters.put("billingzipcode", sSalesTaxBillingZipCode);
        parameters.put("stripesubscriptionid", stripeSubscriptionId);

        // The answer is only logged; nothing on screen depends on this request.
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Subscription Order Details) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Subscription Order Details)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest("https://www.memberservice.example/ws/mobile/savesubscriptiondetailsupdate.php", new JSONObject(parameters), listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL [https://www.memberservice.example/ws/mobile/savesubscriptiondetailsupdate.php], Post Parameters [" + parameters.toString() + "]");
    }

    /**
     * Moves the vehicle to the new plan on the server; it runs beside the order details request
     * and is not awaited.
     */
    private void updateVehiclePlan() {

        Log.i("INFO", "Update Vehicle Plan");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String customerEmail = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");

        Map<String, String> parameters = new HashMap<String, String>();
        final HashMap<String, String> parametersMap = (HashMap<String, String>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // To send with Request to the updatevehicleplan.php web service
        final String vehiclePlanId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_PLAN_ID");
        final String planId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_UPDATED_PLAN_ID");
        final String planName = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_UPDATED_PLAN_NAME");
        final String vehicleId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID");
        final String locationId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_LOCATION_ID");
        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("locationid", locationId);
        parameters.put("email", customerEmail);
        parameters.put("vehicleid", vehicleId);
        parameters.put("planid", planId);
        parameters.put("planname", planName);
        parameters.put("vehicleplanid", vehiclePlanId);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Update Vehicle Plan) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Update Vehicle Plan)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest("https://www.memberservice.example/ws/mobile/updatevehicleplan.php", new JSONObject(parameters), listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL [https://www.memberservice.example/ws/mobile/updatevehicleplan.php], Post Parameters [" + parameters.toString() + "]");
    }

    /**
     * Asks the server for the plan's sales tax at this ZIP code. On success it saves the ZIP code,
     * stores rate and amount, marks the calculation complete and refreshes, which enables the
     * register button when a card is present. On any error it only shows a dialog, leaving the
     * flag false and the button disabled.
     */
    private void processBillingZipCode(String billingZipCode, String planId, String amount) {

        Log.i("INFO", "Process Billing ZIP Code... ZIP Code [" + billingZipCode + "], Plan ID [" + planId + "], Order Amount [" + amount + "]");

        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The location comes from shared preferences here, not from the parameter map the other
        // requests use.
        String locationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
        String customerEmail = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");

        // To send with Request to the processbillingzipcode.php web service
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("locationid", locationId);
        parameters.put("email", customerEmail);
        parameters.put("zipcode", billingZipCode);
        parameters.put("planid", planId);
        parameters.put("amount", amount);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Billing ZIP Code) = [" + response.toString() + "]");
                try {
                    if (response.getBoolean("error")) {
                        String errorMessage = response.getString("errorMessage");
                        displayError("Error", errorMessage);
                    } else {
                        String salesTaxAmount = response.getString("salesTaxAmount");
                        // The tax plan ID must be present for parsing to succeed, but it is only
                        // logged.
                        String subscriptionPlanIdSalesTax = response.getString("stripeSubscriptionPlanIdSalesTax");
                        String salesTaxRate = response.getString("salesTaxRate");

                        // Save this ZIP code to our SharedPreferences file
                        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                        // Saving the ZIP code only here means a refused code is never stored and
                        // will be asked for again.
                        sharedPreferencesEditor.putString("com.brarotra.BraroTraCarWash.KEY_BILLING_ZIP_CODE", billingZipCode);
                        sharedPreferencesEditor.commit();

                        Log.i("INFO", "ZIP Code Received... Sales Tax Amount [" + salesTaxAmount + "], Sales Tax Rate [" + salesTaxRate + "], Sales Tax Plan ID [" + subscriptionPlanIdSalesTax + "]");

                        sSalesTaxRate = salesTaxRate;
                        sSalesTaxAmount = salesTaxAmount;
                        // Set before refreshView so that refresh does not start another lookup.
                        salesTaxCalculationComplete = true;

                        refreshView();
                    }
                } catch (JSONException jsone) {
                    Log.i("INFO", "Error Parsing JSON (Process Billing ZIP Code)... Message [" + jsone.getMessage() + "]");
                    displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Billing ZIP Code)... Error Message [" + error.getMessage() + "]");
                displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
            }
        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest("https://www.memberservice.example/ws/mobile/processbillingzipcode.php", new JSONObject(parameters), listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL [https://www.memberservice.example/ws/mobile/processbillingzipcode.php], Post Parameters [" + parameters.toString() + "]");
    }
}
