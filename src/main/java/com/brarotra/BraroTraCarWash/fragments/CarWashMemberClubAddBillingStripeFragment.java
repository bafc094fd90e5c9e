/*
 * Runs the billing step of a wash club sign-up: it shows the chosen plan, vehicle, card, referral
 * code and coupon code, works out sales tax from a billing ZIP code, and on REGISTER subscribes
 * the user through one of three server paths chosen by the configured member POS type. Click
 * handlers, dialog results, web service responses and the broadcast receiver each change one or
 * more fields and then call refreshView, which turns that shared state into text, colors and the
 * REGISTER button's enabled state. Registration follows a fixed chain: optional coupon reminder
 * and terms dialogs, then processRegistration (new transaction id, coupon redemption), then
 * processSubscription (Stripe token or CardConnect account), then processSuccessfulPayment, which
 * sends the follow-up saves and moves to the next screen. Every server call goes through the
 * shared Volley queue from AppManager and carries the app's access token header.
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
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bolt.consumersdk.domain.CCConsumerAccount;
import com.bolt.consumersdk.views.payment.accounts.PaymentAccountsActivity;
import com.onesignal.OneSignal;
import com.brarotra.BraroTraCarWash.R;
import com.brarotra.BraroTraCarWash.activities.BaseActivity;
import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.brarotra.BraroTraCarWash.utilities.CardConnectApiBridge;
import com.brarotra.BraroTraCarWash.utilities.Constants;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen fragment that expects its host to be both a TabsActivity, for displayFragment navigation,
 * and a BaseActivity, for stripeGetCustomer and getAppContent, because it casts getActivity() to
 * each. The arguments bundle must hold a HashMap under BUNDLE_PARAMETERS_MAP. That map carries the
 * plan, vehicle, tag and discount values between the plan, vehicle and billing screens, and nearly
 * every method reads it again instead of caching it in a field.
 */
public class CarWashMemberClubAddBillingStripeFragment extends Fragment {
    /**
     * Host context, set in onAttachToContext and cleared in onDetach. Every AlertDialog, the
     * Stripe client and the CardConnect default-account call are built from it, so it is valid
     * only between attach and detach.
     */
    Context context;
    BroadcastReceiver broadcastReceiver;
    FrameLayout frameLayout;
    TextView vehicleDescription;
    ImageView selectVehicleButton;
    TextView planMonthlyPrice;
    TextView referralCode;
    ImageView enterReferralCodeButton;
    /**
     * Stays null until the server accepts a referral code in validateReferralCode. While it is
     * null the referral row shows the localized "enter to save" prompt in yellow. Once set, the
     * code is shown in white and is sent to processReferralCode after a successful payment.
     */
    String referralCodeValue = null;
    TextView couponCode;
    ImageView enterCouponCodeButton;
    /**
     * Stays null until validateCouponCode gets a response without an error, either for a typed
     * code or for the auto-apply code. A non-null value suppresses the coupon reminder, makes
     * processRegistration redeem the code first, and is sent as couponcode in the order details;
     * when it is null an empty string is sent instead.
     */
    String couponCodeValue = null;
    /**
     * Set from the processCouponCode response as the inverse of its error flag. Once it is true, a
     * later REGISTER press in the same screen, for example after a failed card charge, goes
     * straight to processSubscription without redeeming the coupon a second time.
     */
    boolean couponCodeSuccessfullyProcessed = false;
    /**
     * True only while the auto-apply coupon from the app content is being validated. The
     * validation response reads it to skip the error alert, so a rejected auto-applied code fails
     * silently. It is cleared once that response has been parsed.
     */
    boolean checkingCouponCodeAutoApply = false;
    TextView cardName;
    ImageView selectPaymentMethodButton;
    TextView stripeCardInputCompleteButton;
    CardInputWidget stripeCardInputWidget;
    RelativeLayout stripeCardInputWidgetContainer;
    Button registerButton;
    /**
     * Empty until processRegistration replaces it with a fresh lowercase UUID on each REGISTER
     * attempt. The coupon, subscription, drb create plan, order details and vehicle plan calls of
     * that attempt all send this same value.
     */
    String sTransactionId = "";
    /**
     * Ensures the coupon reminder dialog appears at most once for this fragment instance. After
     * the user answers it, later REGISTER presses skip the reminder even if no coupon was ever
     * entered.
     */
    boolean couponReminderDisplayed = false;
    /**
     * Becomes true only after processBillingZipCode gets a tax result. While the plan is taxed, a
     * ZIP code is stored and this flag is false, refreshView keeps REGISTER disabled and asks the
     * server for the tax again.
     */
    boolean salesTaxCalculationComplete = false;
    /**
     * Both tax strings stay empty until processBillingZipCode succeeds. An empty or zero amount
     * leaves the price label without the sales tax suffix. The rate and amount are then sent with
     * the coupon, subscription, order details and vehicle plan calls.
     */
    String sSalesTaxRate = "";
    String sSalesTaxAmount = "";
    /**
     * Set by the Stripe DONE button and consumed by the next refreshView. When the plan is taxed,
     * that refresh resets the flag and shows the ZIP code dialog once, so each card change asks
     * for the billing ZIP code again even if one is already stored.
     */
    boolean defaultSourceUpdated = false;
    /**
     * Account returned by the CardConnect PaymentAccountsActivity through onActivityResult. When
     * the processor is cardconnect, refreshView enables REGISTER only when this is non-null, and
     * both drb create plan calls read its account id.
     */
    CCConsumerAccount cardConnectSelectedPaymentMethod = null;
    /**
     * These four values are filled from the drb_sitewatch or drb_patheon create plan responses
     * before processSuccessfulPayment runs, and saveVehiclePlan sends all four. On the Stripe path
     * they stay empty strings. The wash code and sale id are also handed to the tag pickup screen.
     */
    String sDrbInitialWashCode = "";
    String sDrbSaleId = "";
    String sDrbPatheonVehicleId = "";
    String sDrbPatheonPlanId = "";

    /**
     * On newer platform versions the framework calls this overload, and the platform Fragment
     * forwards it to onAttach(Activity) when the host is an activity. Older versions call only the
     * Activity overload. Routing both through onAttachToContext sets the context on every API
     * level, and setting the same host twice does no harm.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Single place where the context field is set, shared by both attach overloads.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onCreate...");
    }

    /**
     * Passes false for attachToRoot because the fragment framework adds the returned view to the
     * container itself, and attaching here as well would add it twice.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onCreateView...");
        return layoutInflater.inflate(R.layout.fragment_car_wash_member_club_add_billing_stripe, container, false);
    }

    /**
     * Builds the whole screen once the view exists. If the parameters map has a vehicle id, or the
     * content says to skip vehicle information, it wires every row, starts the optional coupon
     * auto-apply and vehicle-plan checks, sets the localized titles and ends with refreshView.
     * Otherwise it goes straight to the vehicle list through selectVehicleButtonPressed, leaving
     * the views unwired. The vehicle screen is expected to return here with a vehicle id set.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onViewCreated...");

        // The map is final so the back button listener can pass this same map object back to the
        // plan screen, keeping earlier choices when the user moves between screens.
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sSelectedPlanName = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_NAME");
        final String sVehicleId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID");

        //Obtain background image
        final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");

        //Background image container
        final ImageView backgroundImage = new ImageView(view.getContext());
        // The background image is loaded by Picasso into an ImageView that is never added to the
        // layout. On success its drawable is copied onto this FrameLayout as its background. On
        // failure the callback only logs, and the layout keeps the background its XML defines.
        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_member_club_add_billing_stripe_container);

        //Load image from URL with Picasso, then assign it to the background of the FrameLayout
        Picasso.with(view.getContext())
                .load(backgroundImageUrl)
                .into(backgroundImage, new Callback() {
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

        //Obtain Body Text Color
        String bodyTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("bodyTextColor");

        final int bodyTextColorValue;

        // Only a value that contains "rgb", such as "rgb(40,40,40)", goes through getColorWithRGB.
        // A missing key gives "" from optString, and a value such as "#282828" has no "rgb", so
        // both fall back to black. In this method the color is applied only to the payment
        // overview text.
        if (!bodyTextColor.isEmpty() && bodyTextColor.indexOf("rgb") >= 0) {
            bodyTextColorValue = AppManager.getInstance().getColorWithRGB(bodyTextColor);
        } else {
            //Use default setting
            bodyTextColorValue = Constants.COLOR_BLACK;
        }

        //Handle Back button click
        ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_member_club_add_billing_back_button);
        // Goes back to the plan selection screen with the current parameters map, so the plan,
        // vehicle and other values chosen so far travel back with it.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, parametersMap);
            }
        });

        String skipVehicleInformationView = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipWashClubVehicleInformationView");
        boolean skipVehicleInformation = false;

        // Only the exact value "Y" turns skipping on. "y", "Yes" or a missing key all leave the
        // vehicle row active.
        if (!skipVehicleInformationView.isEmpty() && skipVehicleInformationView.equals("Y")) {
            skipVehicleInformation = true;
        }

        // The full screen is built only when a vehicle is already chosen or the vehicle step is
        // skipped. For example, an empty vehicle id with the skip flag off takes the else branch
        // and opens the vehicle list immediately.
        if ((sVehicleId != null && !sVehicleId.isEmpty()) || skipVehicleInformation) {
            //Handle Select Vehicle click
            vehicleDescription = (TextView) view.findViewById(R.id.text_car_wash_membership_vehicle_description);
            vehicleDescription.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    selectVehicleButtonPressed();
                }
            });

            selectVehicleButton = (ImageView) view.findViewById(R.id.img_select_vehicle);
            // The row arrow images are tinted white so they match the white selected-value text
            // that refreshView uses.
            selectVehicleButton.setColorFilter(Color.rgb(255, 255, 255));
            selectVehicleButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    selectVehicleButtonPressed();
                }
            });

            TextView planName = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_name);
            planName.setText(sSelectedPlanName);

            planMonthlyPrice = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_amount);

            //Handle Referral Code click
            referralCode = (TextView) view.findViewById(R.id.text_referral_code_value);
            referralCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    enterReferralCodeButtonPressed();
                }
            });

            //Handle Enter Referral Code button click
            enterReferralCodeButton = (ImageView) view.findViewById(R.id.img_enter_referral_code);
            enterReferralCodeButton.setColorFilter(Color.rgb(255, 255, 255));
            enterReferralCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    enterReferralCodeButtonPressed();
                }
            });

            //Handle Coupon Code click
            couponCode = (TextView) view.findViewById(R.id.text_coupon_code_value);
            couponCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    enterCouponCodeButtonPressed();
                }
            });

            //Handle Enter Coupon Code button click
            enterCouponCodeButton = (ImageView) view.findViewById(R.id.img_enter_coupon_code);
            enterCouponCodeButton.setColorFilter(Color.rgb(255, 255, 255));
            enterCouponCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    enterCouponCodeButtonPressed();
                }
            });

            //Validate Wash Club Coupon Code on Auto Apply Setting
            String autoApplyCouponCode = AppManager.getInstance().appContent.optJSONObject("coupons").optString("couponCodeAutoApplyMember");

            // When the content names an auto-apply member coupon, it is validated as soon as the
            // screen opens. The flag is set right after the request is queued and is read by the
            // response handler, so a rejected auto-applied code produces no alert while a typed
            // code still does.
            if (!autoApplyCouponCode.isEmpty()) {
                Log.i("INFO", "Member Wash Coupon Code Auto Apply Validation Check for [" + autoApplyCouponCode + "]");
                validateCouponCode(autoApplyCouponCode);
                //Set flag to indicate check for auto apply is in progress
                checkingCouponCodeAutoApply = true;
            }

            //Handle SELECT PAYMENT METHOD click
            cardName = (TextView) view.findViewById(R.id.text_car_wash_membership_payment_method);
            cardName.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    displayCreditCardInputForm();
                }
            });

            selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
            selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
            selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    displayCreditCardInputForm();
                }
            });

            //Stripe card input widget container
            stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
            //Stripe card input widget is hidden until activated by user
            stripeCardInputWidgetContainer.setVisibility(View.GONE);

            // CardInputWidget.getCard() returns null until the number, expiry and CVC together
            // form a valid card. Re-evaluating the DONE button label on every focus change and
            // field completion keeps it in step with that, so it shows Save Card only when a card
            // can be read.
            stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
            stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {
                @Override
                public void onFocusChange(String focusField) {
                    Log.i("INFO", "Stripe Focus Change on Field [" + focusField + "]");
                    updateStripeCardInputCompleteButton();
                }

                @Override
                public void onCardComplete() {
                    Log.i("INFO", "Stripe Card Number Complete");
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

            stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);
            // DONE closes the inline Stripe form: it hides the keyboard and the widget, keeps the
            // entered card, and marks the payment method as changed. That mark makes the
            // refreshView below ask for the billing ZIP code again on taxed plans.
            stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed DONE for Payment Method");
                    //Hide soft keyboard if a view has focus
                    InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

                    // getCurrentFocus() is null when no view holds focus, and the activity can be
                    // null if the fragment is no longer attached. Without either there is no
                    // window token to close the keyboard with, so the call is skipped.
                    if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                        inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    }

                    //Hide Stripe card input widget
                    stripeCardInputWidgetContainer.setVisibility(View.GONE);

                    //If user has entered new card info, save it
                    if (stripeCardInputWidget.getCard() != null) {
                        // A card is stored in AppManager only when none is stored yet, so an
                        // earlier stored card is not replaced here. refreshView and
                        // processSubscription read the widget's own card before the stored one, so
                        // a newly typed valid card is still the one shown and charged.
                        if (AppManager.getInstance().creditDebitCard == null) {
                            AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                        }
                    }

                    //Refresh View with new payment method data
                    defaultSourceUpdated = true;
                    // Sets the change flag before the refresh, because refreshView reads and
                    // clears defaultSourceUpdated to decide whether to show the ZIP code dialog.
                    refreshView();
                }
            });
            //Set initial state of Stripe complete button
            updateStripeCardInputCompleteButton();

            //Handle REGISTER button click
            registerButton = (Button) view.findViewById(R.id.button_car_wash_member_club_register);
            // REGISTER starts the chain in registerButtonPressed. Whether the button can be
            // pressed at all is decided only by refreshView and by the processing steps.
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed REGISTER");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    registerButtonPressed();
                }
            });

            //Verify vehicle and plan selection based on Wash Club Verify Vehicle Plan Setting
            String verifyVehiclePlan = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubVerifyVehiclePlan");

            // The server check runs only when a vehicle id is present and
            // washClubVerifyVehiclePlan is exactly "Y". A skipped vehicle step with no id is never
            // checked.
            if (sVehicleId != null && !sVehicleId.isEmpty() && !verifyVehiclePlan.isEmpty() && verifyVehiclePlan.equals("Y")) {
                verifyWashClubVehiclePlan();
            }

            //Set Title/Text values based on localization setting and any overriding values
            TextView title = (TextView) view.findViewById(R.id.top_toolbar_car_wash_member_club_add_billing_title);
            TextView paymentOverview = (TextView) view.findViewById(R.id.text_car_wash_member_club_payment_overview);
            TextView cardTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_card_title);
            TextView vehicleTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_vehicle_title);
            TextView planTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_title);
            TextView planTotalTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_total_title);
            TextView referralCodeTitle = (TextView) view.findViewById(R.id.text_referral_code_title);
            TextView couponCodeTitle = (TextView) view.findViewById(R.id.text_coupon_code_title);

            //Check localization
            String paymentOverviewValue = AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PAYMENT_OVERVIEW");

            //Check content override
            String paymentOverviewOverride = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubAddBillingOverview");

            // A non-empty washClubAddBillingOverview value from the content replaces the localized
            // overview text. An empty value keeps the localized string.
            if (!paymentOverviewOverride.isEmpty()) {
                paymentOverviewValue = paymentOverviewOverride;
            }

            title.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TITLE"));
            paymentOverview.setText(paymentOverviewValue);
            cardTitle.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_CARD"));
            vehicleTitle.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_VEHICLE"));
            planTitle.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PLAN"));
            planTotalTitle.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TOTAL"));
            referralCodeTitle.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE"));
            couponCodeTitle.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE"));

            //Change color of Title/Text values based on color from user content file, if supplied
            paymentOverview.setTextColor(bodyTextColorValue);

            //Hide Referral Code row if hide setting Y
            if (AppManager.getInstance().appContent.optJSONObject("styles").optString("hideWashClubReferralCodeInput").equals("Y")) {
                // An exact "Y" for hideWashClubReferralCodeInput hides the whole referral row, so
                // no referral code can be entered and processReferralCode never runs.
                RelativeLayout referralCodeRow = (RelativeLayout) view.findViewById(R.id.referral_code_row);
                referralCodeRow.setVisibility(View.GONE);
            }

            //Refresh View
            refreshView();
        } else {
            // With no vehicle and the vehicle step not skipped, this opens the vehicle list right
            // away. In that case the skip check inside selectVehicleButtonPressed always passes.
            selectVehicleButtonPressed();
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onStart...");
        // Each start registers a new receiver and then asks for the Stripe customer and the
        // CardConnect default account. The receiver is registered first so the broadcasts that
        // announce those results reach refreshView.
        super.onStart();

        //Registers Activity with Broadcast Receiver intents to receive broadcast messages
        IntentFilter intentFilter = new IntentFilter();
        // Both actions trigger only refreshView in the receiver. The data itself is read from
        // AppManager, where BaseActivity and the CardConnect bridge are expected to store it.
        intentFilter.addAction("com.brarotra.BraroTraCarWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
        intentFilter.addAction("com.brarotra.BraroTraCarWash.WEB_SERVICE_CARDCONNECT_DEFAULT_ACCOUNT_RECEIVED");
        broadcastReceiver = new CarWashMemberClubAddBillingStripeFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        //Invoke Stripe Get Customer method from Base Activity
        ((BaseActivity) getActivity()).stripeGetCustomer();

        //Invoke CardConnect Get Default Account method from CardConnect API Bridge
        CardConnectApiBridge cardConnectApiBridge = new CardConnectApiBridge();
        // The stored context is the host activity, so the cast holds while the fragment is
        // attached, which is always the case during onStart.
        cardConnectApiBridge.getDefaultAccount((Activity) context);

    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onStop...");
        // Unregisters the receiver created by the matching onStart. Each start builds a fresh
        // receiver, so each start and stop pair unregisters exactly the receiver it registered.
        super.onStop();
        //Unregister Broadcast Receiver
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onDetach...");
        super.onDetach();
        // Clears the host reference at detach; every dialog builder in this class reads context,
        // so they are meant to run only while attached.
        context = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("INFO",
                "Inside CarWashMemberClubAddBillingStripeFragment onActivityResult... " +
                        "Request Code [" + requestCode + "], " +
                        "Result Code [" + resultCode + "]"
        );

        // Request code 3 matches the startActivityForResult call for the CardConnect accounts
        // screen. Only RESULT_OK replaces the selected account. A cancelled result keeps the
        // previous selection and skips the refresh.
        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                // They selected an account
                CCConsumerAccount selectedAccount = data.getParcelableExtra("payment_activity_account_selected");
                cardConnectSelectedPaymentMethod = selectedAccount;
                Log.i("INFO", "Selected CardConnect Account: " + selectedAccount.getAccountType().toString() + " " + selectedAccount.getLast4());
                refreshView();
            }
        }
    }

    /**
     * Recomputes the whole screen from the arguments map, AppManager and this fragment's fields.
     * It fills the price, card, vehicle, coupon and referral rows, then decides the REGISTER
     * state. A card from the configured processor enables the button; a missing vehicle disables
     * it; a taxed plan disables it until a ZIP code and tax result exist. It may open the ZIP
     * dialog or start the tax request, and those in turn call back into refreshView. It assumes
     * onViewCreated took the full branch, because it writes to views wired only there.
     */
    private void refreshView() {
        //Populates View objects with information obtained from Sessions data and web services
        Log.i("", "Refresh View...");
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sVehicleId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID");
        String sVehicleDescription = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_DESCRIPTION");
        String sSelectedPlanMonthlyPrice = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_MONTHLY_PRICE");
        String sSelectedPlanBillingFrequency = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_BILLING_FREQUENCY");
        String sSelectedPlanApplySalesTax = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_APPLY_SALES_TAX");
        String sSelectedPlanId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID");
        boolean processingButtonEnabled = false;

        //Obtain Custom Carwash Membership Action Button Color
        String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        Drawable buttonProcessPaymentDrawable;

        // getDrawable with a theme argument exists only from Lollipop. Older versions use the
        // one-argument form. The disabled look is the starting point, and later branches replace
        // it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //Deprecated Code
            buttonProcessPaymentDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            buttonProcessPaymentDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        //Obtain Selectable Text Color
        String selectableTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("actionLinkColor");

        int selectableTextColorValue;

        // optString turns a JSON null into the text "null" and a missing key into "". Both, and
        // any value without "rgb", fall back to yellow for the card text when no usable card is
        // set.
        if ((selectableTextColor != null && !"null".equals(selectableTextColor)) && !selectableTextColor.isEmpty() && selectableTextColor.indexOf("rgb") >= 0) {
            selectableTextColorValue = AppManager.getInstance().getColorWithRGB(selectableTextColor);
        } else {
            //Use default setting (Yellow)
            selectableTextColorValue = Color.rgb(0xFF, 0xFF, 0);
        }

        //Format displayed Plan Amount text based on value/existence of Sales Tax Amount
        String sPlanPrice;

        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        // For example, price "29.00", frequency "per month" and tax amount "1.74" show as the
        // currency symbol then "29 per month (+ " then the symbol and "1.74 Sales Tax)". With an
        // empty or zero tax amount the text ends after "per month". Every ".00" is removed, so
        // "100.00" shows as "100" while "29.50" stays unchanged.
        if (!sSalesTaxAmount.isEmpty() && Double.valueOf(sSalesTaxAmount) > 0) {
            sPlanPrice = currencySymbol + sSelectedPlanMonthlyPrice.replace(".00","") + " " + sSelectedPlanBillingFrequency + " (+ " + currencySymbol + sSalesTaxAmount + " Sales Tax)";
        } else {
            sPlanPrice = currencySymbol + sSelectedPlanMonthlyPrice.replace(".00","") + " " + sSelectedPlanBillingFrequency;
        }

        planMonthlyPrice.setText(sPlanPrice);

        String sCardName;
        int cardNameColor;
        // The card row follows the processor in the app content's payments section.
        // displayCreditCardInputForm instead reads the processor from the parameters map, so the
        // two are expected to hold the same value.
        final String sPaymentProcessor = AppManager.getInstance().appContent.optJSONObject("payments").optString("paymentProcessor");

        //STRIPE Payments
        if (sPaymentProcessor.equals("stripe")) {
            // A valid card in the open widget wins over the card stored in AppManager. Either one
            // enables REGISTER. The label is the brand plus the last four digits, for example
            // "Visa (**** 4242)".
            if (stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null) {
                if (stripeCardInputWidget.getCard() != null) {
                    sCardName = stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")";
                } else {
                    sCardName = AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";
                }

                processingButtonEnabled = true;
            } else {
                if (AppManager.getInstance().stripeCustomer != null) {
                    // Without a new card, the loaded Stripe customer's saved sources are shown
                    // instead. The loop stops at the source whose id equals default_source. If
                    // none matches, brand and last4 keep the values of the last entry in the list.
                    String defaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");
                    if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                        JSONArray dataArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                        String brand = null;
                        String last4 = null;
                        String id = null;
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject jsonObject = dataArray.optJSONObject(i);
                            brand = jsonObject.optString("brand");
                            last4 = jsonObject.optString("last4");
                            id = jsonObject.optString("id");

                            if (id != null && id.equals(defaultSource)) {
                                //This is the default source... exit
                                break;
                            }
                        }

                        // optString gives "" and never null for a missing key, so brand stays null
                        // only when the sources list is empty. An empty list shows "Please select
                        // a card" and leaves REGISTER disabled.
                        if (brand != null && last4 != null) {
                            sCardName = brand + " (**** " + last4 + ")";
                            processingButtonEnabled = true;
                        } else {
                            sCardName = "Please select a card";
                            processingButtonEnabled = false;
                        }
                    } else {
                        sCardName = "Please select a card";
                        processingButtonEnabled = false;
                    }
                } else {
                    sCardName = "Please select a card";
                    processingButtonEnabled = false;
                }
            }
        }

        //CARDCONNECT Payments
        else if (sPaymentProcessor.equals("cardconnect")) {
            // For cardconnect only the account picked in the accounts screen counts, for example
            // its account type followed by "(**** 1111)". The default account fetched in onStart
            // only triggers a refresh.
            if (cardConnectSelectedPaymentMethod != null) {
                sCardName = cardConnectSelectedPaymentMethod.getAccountType().toString() + " (**** " + cardConnectSelectedPaymentMethod.getLast4() + ")";
                processingButtonEnabled = true;
            } else {
                sCardName = "Please select a card";
                processingButtonEnabled = false;
            }
        } else {
            //Other payment processors
            sCardName = "Please select a card";
            processingButtonEnabled = false;
        }

        // Once a card is usable, the enabled drawable is the base. Two configured gradient colors
        // take priority over the single action button color, and the card name text becomes white
        // in each case.
        if (processingButtonEnabled) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                //Deprecated Code
                buttonProcessPaymentDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                buttonProcessPaymentDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }

            //Obtain enabled button background colors
            String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            // The same validity test as for the link color: not null, not the text "null", not
            // empty, and containing "rgb". Both gradient ends must pass for the gradient to be
            // used.
            boolean buttonEnabledBackgroundColorTopLeftFound = ((buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft)) && !buttonEnabledBackgroundColorTopLeft.isEmpty() && buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0);
            boolean buttonEnabledBackgroundColorBottomRightFound = ((buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight)) && !buttonEnabledBackgroundColorBottomRight.isEmpty() && buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0);

            final int buttonEnabledBackgroundColorTopLeftValue;
            final int buttonEnabledBackgroundColorBottomRightValue;

            // The gradient runs top to bottom from the TopLeft color to the BottomRight color,
            // with corners of 8 dp converted to pixels. For example, "rgb(0,120,255)" and
            // "rgb(0,60,160)" give a blue button that darkens toward the bottom.
            if (buttonEnabledBackgroundColorTopLeftFound && buttonEnabledBackgroundColorBottomRightFound) {
                cardNameColor = Color.rgb(255, 255, 255);
                buttonEnabledBackgroundColorTopLeftValue = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
                buttonEnabledBackgroundColorBottomRightValue = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);

                GradientDrawable processPaymentGradientDrawable = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{buttonEnabledBackgroundColorTopLeftValue, buttonEnabledBackgroundColorBottomRightValue});
                processPaymentGradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                processPaymentGradientDrawable.setShape(GradientDrawable.RECTANGLE);
                buttonProcessPaymentDrawable = processPaymentGradientDrawable;
            } else if (carWashMembershipActionButtonColor != null && !carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0) {
                cardNameColor = Color.rgb(255, 255, 255);

                int paymentButtonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                drawable.setShape(GradientDrawable.RECTANGLE);
                drawable.setColor(paymentButtonColor);
                buttonProcessPaymentDrawable = drawable;

            } else {
                // No custom button colors are configured, so the enabled drawable resource is kept
                // and only the card text turns white.
                cardNameColor = Color.rgb(255, 255, 255);
            }
        } else {
            //Set value based on user selector
            cardNameColor = selectableTextColorValue;
        }

        // When no usable card is set, the card name keeps the actionLinkColor or yellow fallback,
        // which marks the row as an action to tap.
        cardName.setText(sCardName);
        cardName.setTextColor(cardNameColor);

        String skipVehicleInformationView = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipWashClubVehicleInformationView");
        boolean skipVehicleInformation = false;

        if (!skipVehicleInformationView.isEmpty() && skipVehicleInformationView.equals("Y")) {
            skipVehicleInformation = true;
        }

        //Update colors and displayed text based on existence of supplied data for selected items
        int vehicleColor;

        // Skipping the vehicle step always shows the fixed text "My Member Vehicle" in white,
        // whatever the map holds. A missing description shows the localized select-vehicle prompt
        // in yellow instead.
        if (skipVehicleInformation) {
            //Force hidden vehicle data
            sVehicleDescription = "My Member Vehicle";
            vehicleColor = Color.rgb(0xFF, 0xFF, 0xFF);
        } else if (sVehicleDescription == null || sVehicleDescription.isEmpty()) {
            sVehicleDescription = AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_SELECT_VEHICLE");
            vehicleColor = Color.rgb(0xFF, 0xFF, 0);
        } else {
            vehicleColor = Color.rgb(0xFF, 0xFF, 0xFF);
        }

        vehicleDescription.setText(sVehicleDescription);
        vehicleDescription.setTextColor(vehicleColor);

        int selectVehicleButtonVisibility;

        // The vehicle arrow disappears when the vehicle step is skipped. The description text
        // keeps its click listener, but selectVehicleButtonPressed then does nothing.
        if (skipVehicleInformation) {
            selectVehicleButtonVisibility = View.GONE;
        } else {
            selectVehicleButtonVisibility = View.VISIBLE;
        }

        selectVehicleButton.setVisibility(selectVehicleButtonVisibility);

        //Update referral and coupon code data depending on user selections
        String userAddCode = AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_ENTER_TO_SAVE");

        String sCouponCode = userAddCode;
        int couponCodeColor;

        // The coupon and referral rows each show the validated code in white, or the localized
        // enter-to-save prompt in yellow while their value is still null.
        if (couponCodeValue != null) {
            sCouponCode = couponCodeValue;
            couponCodeColor = Color.rgb(0xFF, 0xFF, 0xFF);
        } else {
            couponCodeColor = Color.rgb(0xFF, 0xFF, 0);
        }

        couponCode.setText(sCouponCode);
        couponCode.setTextColor(couponCodeColor);

        String sReferralCode = userAddCode;
        int referralCodeColor;

        if (referralCodeValue != null) {
            sReferralCode = referralCodeValue;
            referralCodeColor = Color.rgb(0xFF, 0xFF, 0xFF);
        } else {
            referralCodeColor = Color.rgb(0xFF, 0xFF, 0);
        }

        referralCode.setText(sReferralCode);
        referralCode.setTextColor(referralCodeColor);

        //Disable REGISTER button if vehicle has not been set and vehicle information is not skipped
        if ((sVehicleId == null || sVehicleId.isEmpty()) && !skipVehicleInformation) {
            // A missing vehicle, when the vehicle step is not skipped, forces REGISTER off even
            // with a valid card. This is reached, for example, after verifyWashClubVehiclePlan
            // empties the vehicle id.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                //Deprecated Code
                buttonProcessPaymentDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
            } else {
                buttonProcessPaymentDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
            }

            processingButtonEnabled = false;
        }

        //Check sales tax apply setting
        if (sSelectedPlanApplySalesTax.equals("Y") && (stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null || AppManager.getInstance().stripeCustomer != null)) {
            // This block runs when the plan's apply-sales-tax value is "Y" and any card or Stripe
            // customer exists. It reads the ZIP code that processBillingZipCode stores. The
            // apply-sales-tax value must be present in the map, since equals is called on it
            // directly.
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            String sBillingZipCode = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_BILLING_ZIP_CODE", "");

            //If ZIP code is not on file or payment method was updated, show ZIP code entry box
            if (sBillingZipCode.isEmpty() || defaultSourceUpdated) {
                // A missing ZIP code, or a card just changed with DONE, blocks REGISTER and opens
                // the ZIP dialog. Clearing defaultSourceUpdated here makes the dialog appear once
                // per card change rather than on every refresh.
                processingButtonEnabled = false;
                defaultSourceUpdated = false;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    //Deprecated Code
                    buttonProcessPaymentDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
                } else {
                    buttonProcessPaymentDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                }

                //Display modal form for user to enter ZIP code
                displayZipCodeEntryDialog(sSelectedPlanId, "");
            } else {
                //ZIP code on file, so calculate sales tax if not done yet
                if (!salesTaxCalculationComplete) {
                    // The ZIP code is stored but no tax result has arrived yet, so REGISTER stays
                    // off and the tax request is sent. Each refresh before the first result
                    // arrives sends the request again. A successful response sets the flag and
                    // refreshes the screen with REGISTER enabled.
                    processingButtonEnabled = false;

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        //Deprecated Code
                        buttonProcessPaymentDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
                    } else {
                        buttonProcessPaymentDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                    }

                    //Process Billing ZIP Code in order to get sales tax amounts
                    processBillingZipCode(sBillingZipCode, sSelectedPlanId, "");
                }

            }
        }

        //Set Register button text based on language localization settings and enable/disable the button
        registerButton.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REGISTER"));
        // Applied last, so any earlier disabling step, such as a missing vehicle or pending tax,
        // overrides an enabled card. The text is reset from "processing" back to the register
        // label on every refresh.
        registerButton.setEnabled(processingButtonEnabled);
        registerButton.setBackground(buttonProcessPaymentDrawable);

    }

    /**
     * Entry point of registration. It may stop to show the coupon reminder or the terms dialog;
     * each of those leads back here or on to processRegistration when answered. Returning after
     * showing a dialog keeps the payment from starting before the user answers.
     */
    private void registerButtonPressed() {
        Log.i("INFO", "Register Button Pressed");

        //Check for Coupon Code reminder display, if enabled
        String couponReminderEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCouponReminderEnabled");

        // The reminder needs washClubCouponReminderEnabled to be exactly "Y", no earlier reminder
        // on this screen, no validated coupon and a non-empty message. If any of these fails, the
        // flow goes straight on to the terms check.
        if (couponReminderEnabled.equals("Y")) {
            if (!couponReminderDisplayed && couponCodeValue == null) {
                String couponReminderMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCouponReminderMessage");

                if (!couponReminderMessage.isEmpty()) {
                    Log.i("INFO", "Coupon Reminder Message [" + couponReminderMessage + "]");
                    final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Missing Coupon Code");
                    alertDialog.setMessage(couponReminderMessage);
                    // "No" means the user has no coupon: the dialog closes and the press is
                    // replayed. Because couponReminderDisplayed is already true by then, the
                    // replay skips the reminder and continues to terms or payment.
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            registerButtonPressed();
                        }
                    });

                    // "Yes" only closes the dialog, so the user can enter a coupon in the coupon
                    // row and press REGISTER again.
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alertDialog.show();
                    // Set right after show(), before any button can be tapped, so the replayed
                    // press from the "No" button sees the reminder as already shown.
                    couponReminderDisplayed = true;
                    return;
                }
            }
        }

        //Display Terms Conditions if enabled
        String washClubTermsConditionsEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubTermsConditionsEnabled");

        // The terms dialog is shown when washClubTermsConditionsEnabled is "Y" and the text is
        // non-empty. Registration then continues only through its Accept button. There is no flag
        // here, so the terms appear on every REGISTER press.
        if (washClubTermsConditionsEnabled.equals("Y")) {
            String washClubTermsConditionsText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubTermsConditionsText");

            if (!washClubTermsConditionsText.isEmpty()) {
                Log.i("INFO", "Wash Club Terms Conditions Text [" + washClubTermsConditionsText + "]");
                displayTermsConditionsDialog(washClubTermsConditionsText);
                return;
            }
        }

        //Continue registration processing
        processRegistration();
    }

    /**
     * Starts one payment attempt. It shows the localized processing text and disables REGISTER so
     * a second tap cannot start a parallel attempt. Error paths later restore the button through
     * refreshView.
     */
    private void processRegistration() {
        Log.i("INFO", "Process Registration");
        registerButton.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_PROCESSING"));
        registerButton.setEnabled(false);

        //Generate new Transaction ID
        sTransactionId = UUID.randomUUID().toString().toLowerCase();
        // Every attempt gets a new transaction id, so a retry after a failed charge does not reuse
        // the id of the failed attempt.
        Log.i("INFO", "New Transaction ID [" + sTransactionId + "]");

        //Check if we need to process coupon code
        if (couponCodeValue != null && !couponCodeSuccessfullyProcessed) {
            // A validated coupon is redeemed before subscribing, with processed set to "N".
            // processCouponCode moves on to processSubscription whatever the outcome, so both
            // branches end in processSubscription.
            processCouponCode(couponCodeValue, "N");
        } else {
            processSubscription();
        }
    }

    /**
     * Shows the terms text in a custom layout. Accept continues registration; the close icon only
     * dismisses, leaving REGISTER enabled so the user can try again.
     */
    private void displayTermsConditionsDialog(String washClubTermsConditionsText) {
        Log.i("INFO", "Display Terms Conditions Dialog");
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        //Show Wash Club Terms Conditions Text and obtain user acceptance before proceeding with registration
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        LayoutInflater factory = getActivity().getLayoutInflater();
        final View alertDialogView = factory.inflate(R.layout.dialog_car_wash_member_club_terms_conditions, null);
        alertDialog.setView(alertDialogView);

        //Handle term conditions text
        TextView washClubTermConditionsText = (TextView) alertDialogView.findViewById(R.id.wash_club_term_conditions_text);
        washClubTermConditionsText.setText(washClubTermsConditionsText);

        //Handle Accept button click
        Button acceptButton = (Button) alertDialogView.findViewById(R.id.button_wash_club_term_conditions_accept);
        // processRegistration runs before the dismiss, so the button already shows the processing
        // text when the dialog closes.
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Continue registration processing
                processRegistration();
                alertDialog.dismiss();
            }
        });

        //Handle close/dismiss button click
        ImageView closeButton = (ImageView) alertDialogView.findViewById(R.id.button_wash_club_term_conditions_close);
        closeButton.setColorFilter(Color.rgb(200, 200, 200));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        //Present the dialog
        alertDialog.show();
    }

    /**
     * Asks for the billing ZIP code and passes it, with the plan id and order amount, to
     * processBillingZipCode. Callers in this class always pass an empty order amount. The dialog
     * cannot be closed without a valid entry, because no cancel button is added here.
     */
    private void displayZipCodeEntryDialog(final String sStripeSubscriptionPlanId, final String sOrderAmount) {
        Log.i("INFO", "Display ZIP Code Entry Dialog");
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        //Present modal for user to enter ZIP Code
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        LayoutInflater factory = getActivity().getLayoutInflater();
        final View alertDialogView = factory.inflate(R.layout.dialog_billing_zip_code, null);
        alertDialog.setView(alertDialogView);

        //Handle DONE button
        Button button = (Button) alertDialogView.findViewById(R.id.button_zip_code_done);
        button.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_DONE"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText inputZipCode = (EditText) alertDialogView.findViewById(R.id.input_zip_code);
                String sBillingZipCode = inputZipCode.getText().toString().trim();
                Log.i("INFO", "Pressed Done... ZIP Code [" + sBillingZipCode + "]");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Only the length is checked after trimming: "90210" is accepted, while "9021" or
                // "902101" keep the dialog open and show the five-digit alert on top of it.
                if (!sBillingZipCode.isEmpty() && sBillingZipCode.length() == 5) {
                    alertDialog.dismiss();
                    processBillingZipCode(sBillingZipCode, sStripeSubscriptionPlanId, sOrderAmount);
                } else {
                    //Present alert indicating user must enter a ZIP code to continue
                    displayZipCodeAlert();
                }
            }
        });

        //Present the dialog
        alertDialog.show();
    }

    /**
     * Plain alert shown over the still-open ZIP dialog; OK closes only this alert, so the user can
     * correct the entry.
     */
    private void displayZipCodeAlert() {
        Log.i("INFO", "Display ZIP Code Alert");
        //Present alert indicating user must enter a ZIP code to continue
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a valid 5 digit ZIP code in order to save it.");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Sends the actual charge or plan creation. For memberPosType "beacon" it subscribes through
     * Stripe, first turning a new card into a token or else using the customer's saved source id.
     * For "drb_sitewatch" and "drb_patheon" it creates the plan with the selected CardConnect
     * account. Any other POS type sends nothing.
     */
    private void processSubscription() {
        Log.i("INFO", "Process Subscription");
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sStripeSubscriptionPlanId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID");
        String sMemberPosType = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberPosType");

        if (sMemberPosType.equals("beacon")) {
            //Stripe subscription
            if (stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null) {
                //User set new credit card - invoke Stripe secure token process
                try {
                    // The Stripe client is built from the publishable key in AppManager. Any
                    // exception while building it or starting the token request shows the generic
                    // payment error, and refreshView restores the REGISTER button.
                    Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());

                    Card saveCard;

                    // The card that is tokenized follows the same priority as refreshView: the
                    // widget's valid card first, then the stored card.
                    if (stripeCardInputWidget.getCard() != null ) {
                        saveCard = stripeCardInputWidget.getCard();
                    } else {
                        saveCard = AppManager.getInstance().creditDebitCard;
                    }

                    // createToken reports back through this callback. On success the token id goes
                    // to subscribeCustomer as the payment source; on error the library's message
                    // is shown and refreshView re-enables REGISTER.
                    stripe.createToken(saveCard, new TokenCallback() {
                        @Override
                        public void onSuccess(Token token) {
                            String tokenId = token.getId();
                            Log.i("INFO", "Got Stripe Token (REGISTER Button)... Token ID [" + tokenId + "]");
                            subscribeCustomer(tokenId, sStripeSubscriptionPlanId);
                        }

                        @Override
                        public void onError(Exception error) {
                            displayChargeProcessingError("The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");
                            refreshView();
                        }
                    });
                } catch (Exception e) {
                    displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
                    refreshView();
                }
            } else {
                // With no new card, the saved Stripe customer is charged with its default_source.
                // If the customer is not loaded yet, nothing is sent on this path.
                if (AppManager.getInstance().stripeCustomer != null) {
                    String defaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");
                    // When default_source is empty, the loop leaves the id of the last listed
                    // source. For example, ids "a", "b", "c" give "c". An empty list keeps "" as
                    // the source.
                    if (defaultSource.isEmpty() && AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                        JSONArray dataArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject jsonObject = dataArray.optJSONObject(i);
                            defaultSource = jsonObject.optString("id");
                        }
                    }

                    // The chosen source, whether it came from the default or from the last listed
                    // source, goes to subscribeCustomer with the same plan id.
                    subscribeCustomer(defaultSource, sStripeSubscriptionPlanId);
                }
            }
        } else if (sMemberPosType.equals("drb_sitewatch")) {
            //Member is part of DRB SiteWatch POS
            drbSiteWatchCreatePlan(sStripeSubscriptionPlanId);
        } else if (sMemberPosType.equals("drb_patheon")) {
            //Member is part of DRB Patheon POS
            drbPatheonCreatePlan(sStripeSubscriptionPlanId);
        }


    }

    /**
     * Opens the vehicle list unless the vehicle step is skipped. The two keys added to the
     * parameters map tell the vehicle screen to return to this fragment and to work in wash club
     * mode.
     */
    private void selectVehicleButtonPressed() {
        Log.i("INFO", "Select Vehicle Pressed");
        String skipVehicleInformationView = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipWashClubVehicleInformationView");
        boolean skipVehicleInformation = false;

        if (!skipVehicleInformationView.isEmpty() && skipVehicleInformationView.equals("Y")) {
            skipVehicleInformation = true;
        }

        if (!skipVehicleInformation) {
            // KEY_PRE_VEHICLES_FRAGMENT_ID names this screen so the vehicle list can display it
            // again after a selection, with the chosen vehicle in the same map.
            HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            //Set Pre-Vehicles Fragment ID so Vehicles Fragment returns to this Fragment after user makes a selection
            parametersMap.put("com.brarotra.BraroTraCarWash.KEY_PRE_VEHICLES_FRAGMENT_ID", "CarWashMemberClubAddBillingStripe");
            parametersMap.put("com.brarotra.BraroTraCarWash.KEY_WASH_CLUB_VEHICLES", "Y");
            ((TabsActivity) getActivity()).displayFragment("CarWashVehicles", "", false, parametersMap);
        }
    }

    /**
     * Shows the referral code dialog with localized texts. Done trims the input, closes the
     * dialog, and then either warns about an empty entry or sends the code to
     * validateReferralCode. Cancel only closes.
     */
    private void enterReferralCodeButtonPressed() {
        Log.i("INFO", "Enter Referral Code Pressed");
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        //Displays modal form for referral code input, sends referral code to web service to validate, refreshes view if the entry is successful
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        LayoutInflater factory = getActivity().getLayoutInflater();
        final View alertDialogView = factory.inflate(R.layout.dialog_referral_code, null);
        alertDialog.setView(alertDialogView);

        //Update Referral Code modal form text elements based on localization settings
        TextView referralCodeTitle = (TextView) alertDialogView.findViewById(R.id.referral_code_title);
        referralCodeTitle.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_TITLE"));

        TextView referralCodeMessage = (TextView) alertDialogView.findViewById(R.id.referral_code_message);
        referralCodeMessage.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_BODY"));

        EditText referralCodeInput = (EditText) alertDialogView.findViewById(R.id.input_referral_code);
        referralCodeInput.setHint(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_REFERRAL_CODE"));

        //Handle Close button click
        Button closeButton = (Button) alertDialogView.findViewById(R.id.button_referral_code_cancel);
        closeButton.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CANCEL"));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed Cancel");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });

        //Handle Done button click
        Button button = (Button) alertDialogView.findViewById(R.id.button_referral_code_done);
        button.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_DONE"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText inputReferralCode = (EditText) alertDialogView.findViewById(R.id.input_referral_code);
                String referralCode = inputReferralCode.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Referral Code [" + referralCode + "]");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // The dialog closes before the check, so an empty entry shows the missing-code
                // alert instead, and the user has to open the dialog again to retry.
                alertDialog.dismiss();

                //Validate entry
                if (referralCode.isEmpty()) {
                    //User did not enter a referral code
                    displayMissingReferralCodeAlert();
                } else {
                    //Validate Referral Code
                    validateReferralCode(referralCode);
                }
            }
        });

        //Present the dialog
        alertDialog.show();
    }

    /**
     * Shown after an empty referral entry. It offers only OK, which closes it.
     */
    private void displayMissingReferralCodeAlert() {
        Log.i("INFO", "Display Missing Referral Code Alert");
        //Inform user referral code is required
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a referral code in order to save it.");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Shows the server's errorMessage, or the generic network text, under the localized error
     * title. The referral value is left unchanged in both cases.
     */
    private void displayReferralCodeErrorAlert(String message) {
        Log.i("INFO", "Display Referral Code Error Alert [" + message + "]");
        //Inform user of referral code error
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_ERROR"));
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Coupon code dialog, built like the referral dialog. A non-empty trimmed code goes to
     * validateCouponCode. While no auto-apply check is pending, a server rejection shows the
     * coupon error alert.
     */
    private void enterCouponCodeButtonPressed() {
        Log.i("INFO", "Enter Coupon Code Pressed");
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        //Displays modal form for Coupon code input, sends coupon code to web service to validate, refreshes view if the entry is successful
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        LayoutInflater factory = getActivity().getLayoutInflater();
        final View alertDialogView = factory.inflate(R.layout.dialog_coupon_code, null);
        alertDialog.setView(alertDialogView);

        //Update Coupon Code modal form text elements based on localization settings
        TextView couponCodeTitle = (TextView) alertDialogView.findViewById(R.id.coupon_code_title);
        couponCodeTitle.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_TITLE"));

        TextView couponCodeMessage = (TextView) alertDialogView.findViewById(R.id.coupon_code_message);
        couponCodeMessage.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_BODY"));

        //Handle Cancel button click
        Button cancelButton = (Button) alertDialogView.findViewById(R.id.button_coupon_code_cancel);
        cancelButton.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CANCEL"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed Cancel");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });

        //Handle Done button click
        Button button = (Button) alertDialogView.findViewById(R.id.button_coupon_code_done);
        button.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_DONE"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText inputCouponCode = (EditText) alertDialogView.findViewById(R.id.input_coupon_code);
                String couponCode = inputCouponCode.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Coupon Code [" + couponCode + "]");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();

                //Validate entry
                if (couponCode.isEmpty()) {
                    //User did not enter a coupon code
                    displayMissingCouponCodeAlert();
                } else {
                    //Validate Coupon Code
                    validateCouponCode(couponCode);
                }
            }
        });

        //Present the dialog
        alertDialog.show();
    }

    /**
     * Shown after an empty coupon entry; it offers only OK.
     */
    private void displayMissingCouponCodeAlert() {
        Log.i("INFO", "Display Missing Coupon Code Alert");
        //Inform user Coupon code is required
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a coupon code in order to save it.");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Coupon error alert with a fixed "Error" title, unlike the referral alert, which uses the
     * localized title.
     */
    private void displayCouponCodeErrorAlert(String message) {
        Log.i("INFO", "Display Coupon Code Error Alert [" + message + "]");
        //Inform user of coupon code error
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * The payment method row opens the input that matches the processor stored in the parameters
     * map. For "stripe" each tap toggles the inline card widget between shown and hidden. For
     * "cardconnect" it opens the CardConnect accounts screen with request code 3. The processor
     * value must be present, since equals is called on it directly.
     */
    private void displayCreditCardInputForm() {
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        //Show Card Input view based on payment processor setting
        final String sPaymentProcessor = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PAYMENT_PROCESSOR");
        Log.i("INFO", "Display Credit Card Input Form... Payment Processor [" + sPaymentProcessor + "]");

        if (sPaymentProcessor.equals("stripe")) { //STRIPE Payments
            if (stripeCardInputWidgetContainer.getVisibility() == View.GONE) {
                stripeCardInputWidgetContainer.setVisibility(View.VISIBLE);
            } else {
                stripeCardInputWidgetContainer.setVisibility(View.GONE);
            }
        } else if (sPaymentProcessor.equals("cardconnect")) { //CARDCONNECT Payments
            // The bridge is passed to PaymentAccountsActivity as an extra, which requires it to be
            // Parcelable or Serializable. The selected account comes back in onActivityResult.
            CardConnectApiBridge cardConnectApiBridge = new CardConnectApiBridge();
            Intent paymentAccountsIntent = new Intent(getActivity(), PaymentAccountsActivity.class);
            paymentAccountsIntent.putExtra("api_bridge_implementation_key", cardConnectApiBridge);
            startActivityForResult(paymentAccountsIntent, 3);
        }

        // Refreshes right after opening the form. For CardConnect the chosen account only shows up
        // after onActivityResult refreshes again.
        refreshView();
    }

    /**
     * The DONE control reads Save Card in dark red when the widget holds a valid card, and Cancel
     * in grey otherwise. Both labels close the form in the same click handler; only the stored
     * card and displayed card differ.
     */
    private void updateStripeCardInputCompleteButton() {
        int cardInputCompleteButtonColor;
        String cardInputCompleteButtonTitle;

        if (stripeCardInputWidget.getCard() != null) {
            cardInputCompleteButtonColor = Color.rgb(0xAA, 0x00, 0x00);
            cardInputCompleteButtonTitle = AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_SAVE_CARD");
        } else {
            cardInputCompleteButtonColor = Color.rgb(0x96, 0x96, 0x96);
            cardInputCompleteButtonTitle = AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CANCEL");
        }

        stripeCardInputCompleteButton.setText(cardInputCompleteButtonTitle);
        stripeCardInputCompleteButton.setTextColor(cardInputCompleteButtonColor);
    }

    /**
     * Generic payment error alert. Each caller follows it with refreshView, which restores the
     * REGISTER button text and enabled state.
     */
    private void displayChargeProcessingError(String message) {
        Log.i("INFO", "Display Charge Processing Error... Message [" + message + "]");
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Finishes a successful payment. The order id takes a random UUID, drops its first hyphen and
     * keeps the first ten characters in upper case; for example "3f2a9c1e-7b4d-..." becomes
     * "3F2A9C1E7B". The order details, vehicle plan and referral calls are sent without waiting
     * for each other. The OneSignal tag and a stored flag mark the active subscription, and a
     * confirmation alert leads to displayNextView. The drb paths pass the plan id as the
     * subscription id.
     */
    private void processSuccessfulPayment(String stripeSubscriptionId, final String sDisplayTagPickup) {
        Log.i("INFO", "Process Successful Payment... Stripe Subscription ID [" + stripeSubscriptionId + "], " + "Display Tag Pickup [" + sDisplayTagPickup + "]");
        //Updates the button on the add billing screen to Payment Successful
        registerButton.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_PAYMENT_SUCCESSFUL"));

        //Generate Order ID
        final String orderId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();

        //Invokes web service requests to save subscription details, vehicle/plan information, register a referral actions
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sStripeSubscriptionPlanId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID");

        //Save Subscription Order Details and Vehicle Plan
        saveSubscriptionOrderDetails(orderId, sStripeSubscriptionPlanId, stripeSubscriptionId);
        // saveVehiclePlan sends the drb values that were stored just before this method was
        // called, along with the current sales tax values.
        saveVehiclePlan(stripeSubscriptionId);

        //Process Referral Code if it exists
        if (referralCodeValue != null) {
            // The referral code is redeemed only after payment succeeds; before that,
            // validateReferralCode only checked it.
            processReferralCode(referralCodeValue);
        }

        //Update subscription tags
        try {
            // The activeSubscription tag "Y" is sent through OneSignal. A JSONException from
            // building the tag object is only logged and does not stop the flow.
            JSONObject newKeys = new JSONObject();
            newKeys.put("activeSubscription", "Y");
            OneSignal.sendTags(newKeys);
        } catch (JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        //Save active subscription tag flag in shared preferences
        SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        // commit() writes the stored active-subscription flag synchronously before the
        // confirmation alert is built.
        editor.putString("com.brarotra.BraroTraCarWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
        editor.commit();

        //Change message based on language
        String sSelectedPlanName = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_NAME");
        final String language = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");
        String message = "Thank you for your purchase! Your order was successfully processed, and you are now subscribed to " + sSelectedPlanName + ". Your order ID is " + orderId + ".";

        // Only the "it" language code gets a translated message. Every other language code gets
        // the English text with the plan name and order id.
        if (language.equals("it")) {
            message = "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo e il tuo piano " + sSelectedPlanName + " e ora attivo, l'ID del tuo ordine e " + orderId + ". Riceverai il ticket del servizio direttamente nella tua casella email.";
        }

        //Present registration complete alert to the user
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Registration Complete!");
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The next screen opens only after OK, so the confirmation stays visible until the
                // user acknowledges it.
                displayNextView(sDisplayTagPickup);
            }
        });

        alertDialog.show();
    }

    private void displayError(String errorTitle, String errorMessage) {
        Log.i("INFO", "Display Error... Title [" + errorTitle + "], Message [" + errorMessage + "]");
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(errorTitle);
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Picks the screen after a successful payment. The tag pickup screen opens when the server
     * asked for it with "Y", or when a drb_sitewatch or drb_patheon member activates by "rfid". It
     * receives a new map holding only the drb wash code and sale id. Every other case opens the
     * summary screen with no map.
     */
    public void displayNextView(String sTagPickup) {
        String sMemberPosType = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberPosType");
        String sMemberActivationMethod = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberActivationMethod");
        Log.i("INFO", "Display Next View... " +
                "Tag Pickup Flag [" + sTagPickup + "], " +
                "Member POS Type [" + sMemberPosType + "], " +
                "Member Activation Method [" + sMemberActivationMethod + "]");

        // The drb paths always pass "N" here, so for those types the tag pickup screen depends
        // only on memberActivationMethod being "rfid".
        if (sTagPickup.equals("Y") ||
                (sMemberPosType.equals("drb_sitewatch") && sMemberActivationMethod.equals("rfid")) ||
                (sMemberPosType.equals("drb_patheon") && sMemberActivationMethod.equals("rfid"))) {
            //Member Club Tag Pickup Screen
            HashMap parametersMap = new HashMap();
            // On the Stripe path both drb values are still empty strings when the tag pickup
            // screen opens.
            parametersMap.put("com.brarotra.BraroTraCarWash.KEY_DRB_INITIAL_WASH_CODE_ID", sDrbInitialWashCode);
            parametersMap.put("com.brarotra.BraroTraCarWash.KEY_DRB_SALE_ID", sDrbSaleId);
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubTagPickup", "", false, parametersMap);
        } else {
            //Member Club Summary Screen
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
        }
    }

    /**
     * Asks the server whether a referral code is valid for the stored user email. Only a response
     * whose error flag is false stores the code and refreshes the screen. A server rejection shows
     * its errorMessage; a parse or network failure shows the generic connection text.
     */
    private void validateReferralCode(final String referralCode) {
        Log.i("INFO", "Validate Referral Code [" + referralCode + "]");

        //Invoke Validate Referral Code Web Service
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sUserEmailAddress = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
        // The email and code are URL-encoded, so for example "a b&c" is sent as "a+b%26c" and
        // cannot break the query string.
        String url = "https://api.example/ws/mobile/validatereferralcode.php?" + "appid=" + AppManager.getInstance().getAppId() + "&email=" + urlEncode(sUserEmailAddress) + "&referralcode=" + urlEncode(referralCode);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + response.toString() + "]");
                try {
                    boolean error = response.getBoolean("error");
                    if (error) {
                        String message = response.getString("errorMessage");
                        displayReferralCodeErrorAlert(message);
                    } else {
                        // The code is stored only after the server accepts it, which is what lets
                        // processSuccessfulPayment redeem it later.
                        referralCodeValue = referralCode;
                        refreshView();
                    }
                } catch (JSONException e) {
                    //Handle exceptions errors here
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                    String errorMessage = "An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                    displayReferralCodeErrorAlert(errorMessage);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //Handle error here
                Log.i("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" + error.getMessage() + "]");
                String errorMessage = "An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                displayReferralCodeErrorAlert(errorMessage);
            }
        };

        // The access token is read from AppManager each time the headers are built, so a token
        // refreshed in AppManager is picked up here.
        JsonObjectRequest jsObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Caching is switched off so each validation asks the server again, rather than Volley
        // answering from an earlier response.
        jsObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");

    }

    /**
     * Asks the server whether a coupon is valid for this member plan. The request carries the
     * location, encoded email and code, a total of 0.00, source MEMBER, the RFID tag number or an
     * empty value, and the plan id. Success stores the code and refreshes. A rejection shows an
     * alert only for typed codes, not for the auto-apply check.
     */
    private void validateCouponCode(final String couponCode) {
        Log.i("INFO", "Validate Coupon Code [" + couponCode + "]");

        //Invoke Validate Coupon Code Web Service
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sUserEmailAddress = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String sUserLocationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");

        //Get RFID Tag Number (if it exists)
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sTagNumber = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_RFID_TAG_NUMBER");
        String sTagForUrl = "";

        // A missing tag number is sent as an empty rfid value rather than the text "null" that
        // string joining would produce.
        if (sTagNumber != null) {
            sTagForUrl = sTagNumber;
        }

        //Get Selected Plan ID (if it exists)
        String sSelectedPlanId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID");

        String url = "https://api.example/ws/mobile/validatecouponcode.php?" + "appid=" + AppManager.getInstance().getAppId() + "&locationid=" + sUserLocationId + "&email=" + urlEncode(sUserEmailAddress) + "&couponcode=" + urlEncode(couponCode) + "&total=0.00&source=MEMBER&rfid=" + sTagForUrl + "&planid=" + sSelectedPlanId;

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Validate Coupon Code) = [" + response.toString() + "]");
                try {
                    boolean error = response.getBoolean("error");
                    if (error) {
                        // Alerts are suppressed for the auto-applied code, so an auto-apply code
                        // that does not fit this plan goes unnoticed by the user.
                        if (!checkingCouponCodeAutoApply) {
                            String message = response.getString("errorMessage");
                            displayCouponCodeErrorAlert(message);
                        }
                    } else {
                        couponCodeValue = couponCode;
                        refreshView();
                    }
                    // Cleared after any parsed response, so later typed codes show their rejection
                    // alerts again.
                    checkingCouponCodeAutoApply = false;
                } catch (JSONException e) {
                    //Handle exceptions errors here
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                    String errorMessage = "An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                    displayCouponCodeErrorAlert(errorMessage);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //Handle error here
                Log.i("INFO", "Error in Web Service Response (Validate Coupon Code)... Error Message [" + error.getMessage() + "]");
                String errorMessage = "An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                displayCouponCodeErrorAlert(errorMessage);
            }
        };

        JsonObjectRequest jsObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Posts the Stripe subscription request with the token or source id, plan, transaction id, tax
     * rate, stored ZIP code and discount value. A success hands the subscription id and the tag
     * pickup flag to processSuccessfulPayment. Any error shows the payment alert and refreshes,
     * which re-enables REGISTER for a retry.
     */
    private void subscribeCustomer(final String tokenID, final String subscriptionPlanID) {
        Log.i("INFO", "Subscribe Customer... Token ID [" + tokenID + "], Subscription Plan ID [" + subscriptionPlanID + "]");

        //Invoke Stripe Subscribe Customer Web Service
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sUserEmailAddress = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String sUserLocationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
        String sBillingZipCode = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_BILLING_ZIP_CODE", "");

        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        Map<String, String> params = new HashMap<>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", sUserEmailAddress);
        params.put("source", tokenID);
        params.put("planid", subscriptionPlanID);
        params.put("locationid", sUserLocationId);
        params.put("transactionid", sTransactionId);
        params.put("salestaxrate", sSalesTaxRate);
        params.put("billingzipcode", sBillingZipCode);
        // The discount value is taken from the parameters map as it stands; a missing value is
        // passed as null to the JSON body.
        params.put("discount", (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_DISCOUNTED_PLANS"));

        final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Subscribe Customer) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");

                    if (error) {
                        String message = response.getString("errorMessage");
                        displayChargeProcessingError(message);
                        refreshView();
                    } else {
                        // Both keys are required. A success response missing either one goes to
                        // the JSONException branch and is reported as a payment error.
                        String stripeSubscriptionId = response.getString("stripeSubscriptionId");
                        String sDisplayTagPickup = response.getString("displayTagPickup");
                        processSuccessfulPayment(stripeSubscriptionId, sDisplayTagPickup);
                    }
                } catch (JSONException e) {
                    //Handle exceptions errors here
                    Log.i("INFO", "Error Parsing JSON (Subscribe Customer)... Message [" + e.getMessage() + "]");
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    refreshView();
                }
            }
        };

        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //Handle error here
                Log.i("INFO", "Error in Web Service Response (Subscribe Customer)... " +
                        "Error Message [" + error.getMessage() + "], " +
                        "Network Response Status Code [" + (error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "") + "], " +
                        "Raw Data [" + (error.networkResponse != null ? new String(error.networkResponse.data) : "") + "]"
                );
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                refreshView();
            }
        };

        String url = "https://api.example/ws/mobile/stripesubscribecustomer.php";
        JsonObjectRequest jsObjectRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        //Set retry policy
        int socketTimeout = 0;
        // With DefaultRetryPolicy, a timeout of 0 is passed to HttpURLConnection, which treats 0
        // as no timeout. A retry count of -1 means the first failure goes straight to the error
        // listener. A slow charge is therefore waited for instead of being cut off and sent again.
        int maxRetries = -1;
        float backoffMultiplier = 1.0f;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, maxRetries, backoffMultiplier);

        jsObjectRequest.setRetryPolicy(policy);
        jsObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], " +
                "Post Parameters [" + params.toString() + "]"
        );
    }

    /**
     * Creates the plan for the drb_sitewatch POS type, using the selected CardConnect account, the
     * device id, the vehicle and the transaction id. It expects cardConnectSelectedPaymentMethod
     * to be set; refreshView enables REGISTER only then, provided the payments processor is
     * cardconnect. Success stores the initial wash code and sale id before
     * processSuccessfulPayment reads them.
     */
    private void drbSiteWatchCreatePlan(final String subscriptionPlanID) {
        Log.i("INFO", "DRB SiteWatch Create Plan... Subscription Plan ID [" + subscriptionPlanID + "]");

        //Invoke DRB SiteWatch Create Plan Web Service
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sUserEmailAddress = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String sUserLocationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sVehicleId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID");

        Map<String, String> params = new HashMap<>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", sUserEmailAddress);
        params.put("deviceid", AppManager.getInstance().getAppUserDeviceId());
        params.put("locationid", sUserLocationId);
        params.put("planid", subscriptionPlanID);
        params.put("transactionid", sTransactionId);
        params.put("acctid", cardConnectSelectedPaymentMethod.getAccountId());
        params.put("vehicleid", sVehicleId);

        final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (DRB SiteWatch Create Plan) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");

                    if (error) {
                        String message = response.getString("errorMessage");
                        displayChargeProcessingError(message);
                        refreshView();
                    } else {
                        String drbInitialWashCode = response.getString("drbInitialWashCode");
                        String drbSaleId = response.getString("drbSaleId");
                        // The fields are set before processSuccessfulPayment, because
                        // saveVehiclePlan and displayNextView read them during that call.
                        sDrbInitialWashCode = drbInitialWashCode;
                        sDrbSaleId = drbSaleId;
                        // The plan id takes the subscription id position, and "N" is passed for
                        // tag pickup, leaving the tag pickup decision to memberActivationMethod in
                        // displayNextView.
                        processSuccessfulPayment(subscriptionPlanID, "N");
                    }
                } catch (JSONException e) {
                    //Handle exceptions errors here
                    Log.i("INFO", "Error Parsing JSON (DRB SiteWatch Create Plan)... Message [" + e.getMessage() + "]");
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    refreshView();
                }
            }
        };

        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //Handle error here
                Log.i("INFO", "Error in Web Service Response (DRB SiteWatch Create Plan)... " +
                        "Error Message [" + error.getMessage() + "], " +
                        "Network Response Status Code [" + (error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "") + "], " +
                        "Raw Data [" + (error.networkResponse != null ? new String(error.networkResponse.data) : "") + "]"
                );
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                refreshView();
            }
        };

        String url = "https://api.example/ws/drb/sitewatchcreateplan.php";
        JsonObjectRequest jsObjectRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        //Set retry policy
        int socketTimeout = 0;
        int maxRetries = -1;
        float backoffMultiplier = 1.0f;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, maxRetries, backoffMultiplier);

        jsObjectRequest.setRetryPolicy(policy);
        jsObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], " +
                "Post Parameters [" + params.toString() + "]"
        );
    }

    /**
     * Same flow as drbSiteWatchCreatePlan, posted to the patheon endpoint. The success response
     * must also carry drbPatheonVehicleId and drbPatheonPlanId. All four values are stored before
     * processSuccessfulPayment runs.
     */
    private void drbPatheonCreatePlan(final String subscriptionPlanID) {
        Log.i("INFO", "DRB Patheon Create Plan... Subscription Plan ID [" + subscriptionPlanID + "]");

        //Invoke DRB Patheon Create Plan Web Service
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sUserEmailAddress = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String sUserLocationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sVehicleId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID");

        Map<String, String> params = new HashMap<>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", sUserEmailAddress);
        params.put("deviceid", AppManager.getInstance().getAppUserDeviceId());
        params.put("locationid", sUserLocationId);
        params.put("planid", subscriptionPlanID);
        params.put("transactionid", sTransactionId);
        params.put("acctid", cardConnectSelectedPaymentMethod.getAccountId());
        params.put("vehicleid", sVehicleId);

        final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (DRB Patheon Create Plan) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");

                    if (error) {
                        String message = response.getString("errorMessage");
                        displayChargeProcessingError(message);
                        refreshView();
                    } else {
                        String drbInitialWashCode = response.getString("drbInitialWashCode");
                        String drbSaleId = response.getString("drbSaleId");
                        String drbPatheonVehicleId = response.getString("drbPatheonVehicleId");
                        String drbPatheonPlanId = response.getString("drbPatheonPlanId");
                        sDrbInitialWashCode = drbInitialWashCode;
                        sDrbSaleId = drbSaleId;
                        sDrbPatheonVehicleId = drbPatheonVehicleId;
                        sDrbPatheonPlanId = drbPatheonPlanId;
                        processSuccessfulPayment(subscriptionPlanID, "N");
                    }
                } catch (JSONException e) {
                    //Handle exceptions errors here
                    Log.i("INFO", "Error Parsing JSON (DRB Patheon Create Plan)... Message [" + e.getMessage() + "]");
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    refreshView();
                }
            }
        };

        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //Handle error here
                Log.i("INFO", "Error in Web Service Response (DRB Patheon Create Plan)... " +
                        "Error Message [" + error.getMessage() + "], " +
                        "Network Response Status Code [" + (error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "") + "], " +
                        "Raw Data [" + (error.networkResponse != null ? new String(error.networkResponse.data) : "") + "]"
                );
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                refreshView();
            }
        };

        String url = "https://api.example/ws/drb/patheoncreateplan.php";
        JsonObjectRequest jsObjectRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        //Set retry policy
        int socketTimeout = 0;
        int maxRetries = -1;
        float backoffMultiplier = 1.0f;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, maxRetries, backoffMultiplier);

        jsObjectRequest.setRetryPolicy(policy);
        jsObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], " +
                "Post Parameters [" + params.toString() + "]"
        );
    }

    /**
     * Redeems a validated coupon for the current transaction, plan and tax rate, before the
     * charge. The processed argument is sent as given; processRegistration passes "N". Success,
     * server error, parse failure and network failure all continue to processSubscription, so a
     * coupon problem never stops the payment.
     */
    private void processCouponCode(final String couponCode, final String processed) {
        Log.i("INFO", "Process Coupon Code [" + couponCode + "], Already Processed [" + processed + "]");

        //Invoke Process Coupon Code Web Service
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sUserLocationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
        String sUserEmailAddress = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");

        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sSelectedPlanId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID");

        String url = "https://api.example/ws/mobile/processcouponcode.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + sUserLocationId + "&email=" + urlEncode(sUserEmailAddress) + "&couponcode=" + urlEncode(couponCode) + "&processed=" + processed + "&source=MEMBER&planid=" + sSelectedPlanId + "&transactionid=" + sTransactionId + "&salestaxrate=" + sSalesTaxRate;

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Coupon Code) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");
                    // Only a parsed response sets this flag. A network failure leaves it false, so
                    // the next attempt tries to redeem the coupon again.
                    couponCodeSuccessfullyProcessed = !error;
                    Log.i("INFO", "Process Coupon Code Complete... Error [" + error + "]");
                } catch (JSONException e) {
                    //Handle exceptions errors here
                    Log.i("INFO", "Error Parsing JSON (Process Coupon Code)... Message [" + e.getMessage() + "]");
                    // A parse failure refreshes the screen, which re-enables REGISTER before
                    // processSubscription below disables nothing again. The payment still goes
                    // ahead in the same handler.
                    refreshView();
                }

                //Continue with subscription regardless of coupon processing result
                processSubscription();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Coupon Code)... Error Message [" + error.getMessage() + "]");
                //Continue with subscription regardless of coupon processing result
                processSubscription();
            }
        };

        JsonObjectRequest jsObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        //Set retry policy
        int socketTimeout = 0;
        int maxRetries = -1;
        float backoffMultiplier = 1.0f;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, maxRetries, backoffMultiplier);

        jsObjectRequest.setRetryPolicy(policy);
        jsObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Redeems the referral code after a successful payment. Both listeners only log, so a failed
     * redemption has no visible effect and is not retried.
     */
    private void processReferralCode(final String referralCode) {
        Log.i("INFO", "Process Referral Code [" + referralCode + "]");
        //Invoke Process Referral Code Web Service
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sUserLocationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
        String sUserEmailAddress = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");

        String url = "https://api.example/ws/mobile/processreferralcode.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + sUserLocationId + "&email=" + urlEncode(sUserEmailAddress) + "&referralcode=" + urlEncode(referralCode);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Referral Code) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Referral Code)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        //Set retry policy
        int socketTimeout = 0;
        int maxRetries = -1;
        float backoffMultiplier = 1.0f;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, maxRetries, backoffMultiplier);

        jsObjectRequest.setRetryPolicy(policy);
        jsObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Saves the order record with the order id, plan, discount, subscription id, coupon code or an
     * empty value, transaction id, tax rate and amount, and ZIP code. A success asks the host
     * BaseActivity to reload the app content with the membership-purchased source; a failure is
     * only logged.
     */
    private void saveSubscriptionOrderDetails(final String orderID, final String subscriptionPlanID, final String stripeSubscriptionId) {
        Log.i("INFO", "Save Subscription Order Details... Order Reference ID [" + orderID + "], Subscription Plan ID [" + subscriptionPlanID + "]");

        //Invoke Save Subscription Order Details Web Service
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sUserEmailAddress = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String sUserLocationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
        String sBillingZipCode = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_BILLING_ZIP_CODE", "");

        //Get Coupon Code (if it exists)
        String sCouponCode = "";

        if (couponCodeValue != null) {
            sCouponCode = couponCodeValue;
        }

        Map<String, String> params = new HashMap<>();
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", sUserEmailAddress);
        params.put("orderid", orderID);
        params.put("planid", subscriptionPlanID);
        params.put("locationid", sUserLocationId);
        params.put("discount", (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_DISCOUNTED_PLANS"));
        params.put("stripesubscriptionid", stripeSubscriptionId);
        params.put("couponcode", sCouponCode);
        params.put("transactionid", sTransactionId);
        params.put("salestaxrate", sSalesTaxRate);
        params.put("salestaxamount", sSalesTaxAmount);
        params.put("billingzipcode", sBillingZipCode);

        // The content reload runs only after the server has stored the order, so the reloaded
        // content can reflect the new membership.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Subscription Order Details) = [" + response.toString() + "]");

                ((BaseActivity) getActivity()).getAppContent("com.brarotra.BraroTraCarWash.SOURCE_CAR_WASH_MEMBERSHIP_PURCHASED");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Subscription Order Details)... Error Message [" + error.getMessage() + "]");
            }
        };

        String url = "https://api.example/ws/mobile/savesubscriptiondetails.php";
        JsonObjectRequest jsObjectRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        //Set retry policy
        int socketTimeout = 0;
        int maxRetries = -1;
        float backoffMultiplier = 1.0f;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, maxRetries, backoffMultiplier);

        jsObjectRequest.setRetryPolicy(policy);
        jsObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], " +
                "Post Parameters [" + params.toString() + "]"
        );
    }

    /**
     * Saves which vehicle and RFID tag the new plan belongs to, together with the subscription id,
     * tax values and drb ids. The response is only logged, so this call does not affect the flow
     * on screen.
     */
    private void saveVehiclePlan(final String stripeSubscriptionId) {
        Log.i("INFO", "Save Vehicle Plan");
        //Invoke Save Vehicle Plan Web Service
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sUserEmailAddress = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String sUserLocationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");

        Map<String, String> params = new HashMap<>();
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sSelectedPlanId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID");
        String sSelectedPlanName = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_NAME");
        String sDiscountedPlans = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_DISCOUNTED_PLANS");
        String sVehicleId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID");
        String sRfidTag = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_RFID_TAG_NUMBER");

        // Null vehicle and tag values become empty strings, so the vehicleid and rfid keys go into
        // the JSON body as empty text.
        if (sVehicleId == null) {
            sVehicleId = "";
        }

        if (sRfidTag == null) {
            sRfidTag = "";
        }

        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", sUserLocationId);
        params.put("email", sUserEmailAddress);
        params.put("planid", sSelectedPlanId);
        params.put("planname", sSelectedPlanName);
        params.put("discount", sDiscountedPlans);
        params.put("vehicleid", sVehicleId);
        params.put("stripesubscriptionid", stripeSubscriptionId);
        // newversion is always "Y" in this request.
        params.put("newversion", "Y");
        params.put("transactionid", sTransactionId);
        params.put("salestaxrate", sSalesTaxRate);
        params.put("salestaxamount", sSalesTaxAmount);
        params.put("rfid", sRfidTag);
        params.put("drbcode", sDrbInitialWashCode);
        params.put("drbsaleid", sDrbSaleId);
        params.put("drbpatheonvehicleid", sDrbPatheonVehicleId);
        params.put("drbpatheonplanid", sDrbPatheonPlanId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Vehicle Plan) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Vehicle Plan)... Error Message [" + error.getMessage() + "]");
            }
        };

        String url = "https://api.example/ws/mobile/savevehicleplan.php";
        JsonObjectRequest jsObjectRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        //Set retry policy
        int socketTimeout = 0;
        int maxRetries = -1;
        float backoffMultiplier = 1.0f;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, maxRetries, backoffMultiplier);

        jsObjectRequest.setRetryPolicy(policy);
        jsObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], " +
                "Post Parameters [" + params.toString() + "]"
        );
    }

    /**
     * Sends the ZIP code to the server for a sales tax result for the plan. Only a success stores
     * the ZIP code, the tax rate and amount, and the completion flag, then refreshes the screen,
     * which enables REGISTER. A server error or failure shows an alert and leaves the stored ZIP
     * code unchanged.
     */
    private void processBillingZipCode(final String sBillingZipCode, final String sStripeSubscriptionPlanId, final String sOrderAmount) {
        Log.i("INFO", "Process Billing ZIP Code... ZIP Code [" + sBillingZipCode + "], Plan ID [" + sStripeSubscriptionPlanId + "], Order Amount [" + sOrderAmount + "]");
        //Invoke Process Billing ZIP Code web service
        //Billing ZIP code is stored in shared preferences and used to obtain the sales tax amount
        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sUserLocationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
        String sUserEmailAddress = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");

        Map<String, String> params = new HashMap<>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", sUserLocationId);
        params.put("email", sUserEmailAddress);
        params.put("zipcode", sBillingZipCode);
        params.put("planid", sStripeSubscriptionPlanId);
        params.put("amount", sOrderAmount);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Billing ZIP Code) = [" + response.toString() + "]");
                try {
                    boolean error = response.getBoolean("error");
                    if (error) {
                        String message = response.getString("errorMessage");
                        displayError("Error", message);
                    } else {
                        String salesTaxAmount = response.getString("salesTaxAmount");
                        String stripeSubscriptionPlanIdSalesTax = response.getString("stripeSubscriptionPlanIdSalesTax");
                        String salesTaxRate = response.getString("salesTaxRate");
                        final SharedPreferences.Editor editor = sharedPreferences.edit();
                        // The ZIP code is persisted only after the server accepts it, so a
                        // rejected code is not kept and the next refresh tries the old stored code
                        // or asks again.
                        editor.putString("com.brarotra.BraroTraCarWash.KEY_BILLING_ZIP_CODE", sBillingZipCode);
                        editor.commit();
                        //Update Sales Tax related objects
                        Log.i("INFO", "ZIP Code Received... Sales Tax Amount [" + salesTaxAmount + "], " + "Sales Tax Rate [" + salesTaxRate + "], " + "Sales Tax Plan ID [" + stripeSubscriptionPlanIdSalesTax + "]");
                        sSalesTaxRate = salesTaxRate;
                        sSalesTaxAmount = salesTaxAmount;

                        // The flag is set before the refresh, so refreshView skips both the ZIP
                        // dialog and the tax request, and enables REGISTER if the card and vehicle
                        // are set.
                        salesTaxCalculationComplete = true;
                        refreshView();
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Billing ZIP Code)... Message [" + e.getMessage() + "]");

                    //Handle exceptions errors here
                    String message = "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.";
                    displayError("Error", message);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Billing ZIP Code)... Error Message [" + error.getMessage() + "]");
                String message = "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.";
                displayError("Error", message);
            }
        };

        String url = "https://api.example/ws/mobile/processbillingzipcode.php";
        JsonObjectRequest jsObjectRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        //Set retry policy
        int socketTimeout = 0;
        int maxRetries = -1;
        float backoffMultiplier = 1.0f;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, maxRetries, backoffMultiplier);

        jsObjectRequest.setRetryPolicy(policy);
        jsObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], " +
                "Post Parameters [" + params.toString() + "]"
        );
    }

    /**
     * Asks the server whether the chosen vehicle may take the selected plan. A rejection shows the
     * server's message, empties the vehicle id and description in the parameters map, and
     * refreshes, which disables REGISTER until another vehicle is picked. An accepted pair only
     * refreshes.
     */
    private void verifyWashClubVehiclePlan() {
        Log.i("INFO", "Verify Wash Club Vehicle Plan");
        //Invoke Verify Wash Club Vehicle Plan web service

        //Disable REGISTER button
        registerButton.setEnabled(false);

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sUserLocationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
        String sUserEmailAddress = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");

        Map<String, String> params = new HashMap<>();
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sVehicleId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID");
        String sSelectedPlanId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID");

        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", sUserLocationId);
        params.put("email", sUserEmailAddress);
        params.put("vehicleid", sVehicleId);
        params.put("planid", sSelectedPlanId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Verify Wash Club Vehicle Plan) = [" + response.toString() + "]");
                try {
                    boolean error = response.getBoolean("error");
                    if (error) {
                        //Display alert message indicating user must select a different vehicle for the selected plan
                        String message = response.getString("errorMessage");
                        // The title "Invalid Selection" separates this rejection from the generic
                        // load errors that share displayError below.
                        displayError("Invalid Selection", message);

                        //Reset vehicle data in parameters map
                        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                        parametersMap.put("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID", "");
                        parametersMap.put("com.brarotra.BraroTraCarWash.KEY_VEHICLE_DESCRIPTION", "");
                    }

                    // Runs for both outcomes, so the vehicle row and REGISTER state match the
                    // server's answer.
                    refreshView();
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Verify Wash Club Vehicle Plan)... Message [" + e.getMessage() + "]");

                    //Handle exceptions errors here
                    String message = "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.";
                    displayError("Error", message);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Verify Wash Club Vehicle Plan)... Error Message [" + error.getMessage() + "]");
                String message = "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.";
                displayError("Error", message);
            }
        };

        String url = "https://api.example/ws/mobile/verifywashclubvehicleplan.php";
        JsonObjectRequest jsObjectRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        //Set retry policy
        int socketTimeout = 0;
        int maxRetries = -1;
        float backoffMultiplier = 1.0f;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, maxRetries, backoffMultiplier);

        jsObjectRequest.setRetryPolicy(policy);
        jsObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], " +
                "Post Parameters [" + params.toString() + "]"
        );
    }

    /**
     * Encodes a query value as UTF-8 form data, for example "a b&c" becomes "a+b%26c". A null
     * input returns null. The catch cannot be reached in practice, because every Java platform
     * must support UTF-8.
     */
    private static String urlEncode(String value) {
        //Encode query parameter values so special characters are transmitted intact
        if (value == null) {
            return null;
        }

        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

     /**
      * Receiver created in onStart with an explicit fragment reference. Both the Stripe customer
      * broadcast and the CardConnect default account broadcast only refresh the fragment, which
      * then reads the new data from AppManager.
      */
     public class CarWashMemberClubAddBillingStripeFragmentReceiver extends BroadcastReceiver {

        private CarWashMemberClubAddBillingStripeFragment fragment = null;

        public CarWashMemberClubAddBillingStripeFragmentReceiver (CarWashMemberClubAddBillingStripeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashMemberClubAddBillingStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            // The two checks are separate ifs, and each action matches at most one of them, so one
            // broadcast causes one refresh.
            if (intent.getAction().equals("com.brarotra.BraroTraCarWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {

                fragment.refreshView();
            }

            if (intent.getAction().equals("com.brarotra.BraroTraCarWash.WEB_SERVICE_CARDCONNECT_DEFAULT_ACCOUNT_RECEIVED")) {

                fragment.refreshView();
            }
        }
    }
}
