/*
 * Runs the wash club sign-up payment screen: it shows the chosen plan, vehicle, card, coupon and
 * referral code, and turns a press of the register button into a chain of asynchronous server
 * calls. Plan and vehicle values come from the HashMap stored under BUNDLE_PARAMETERS_MAP in the
 * fragment arguments, and style flags and strings come from AppManager.appContent. refreshView
 * recomputes every label and the register button's enabled state from the fields, the Stripe card
 * widget, AppManager.creditDebitCard and AppManager.openEdgeCustomer, so each callback that
 * changes any of these calls it again. Registration runs registerButtonPressed, the optional
 * coupon reminder and terms dialog, processRegistration, processCouponCode, processSubscription,
 * subscribeCustomer and processSuccessfulPayment, each started from the previous step's callback.
 * Volley delivers responses on the main thread, so click handlers and network callbacks change the
 * shared fields one at a time.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.onesignal.OneSignal;
import com.brarotra.BraroTraCarWash.R;
import com.brarotra.BraroTraCarWash.activities.BaseActivity;
import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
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
 * Needs a host activity that is both a TabsActivity and a BaseActivity, because navigation and the
 * customer fetch cast getActivity() to those types. Its arguments must hold a HashMap of strings
 * under "BUNDLE_PARAMETERS_MAP". Most methods read plan and vehicle values back out of that map
 * each time they run instead of keeping copies in fields.
 */
public class CarWashMemberClubAddBillingOpenEdgeFragment extends Fragment
{
	/**
	 * Set by both onAttach overloads and cleared in onDetach. Every AlertDialog and the Stripe
	 * client are built from it, so dialogs and tokenisation only work between attach and detach.
	 */
	Context context;
	/**
	 * Created anew in each onStart and unregistered in onStop, so each start/stop cycle registers
	 * and removes exactly one receiver instance.
	 */
	BroadcastReceiver broadcastReceiver;
	
	TextView vehicleDescription;
	ImageView selectVehicleButton;
	TextView planMonthlyPrice;
	TextView couponCode;
	ImageView enterCouponCodeButton;
	TextView referralCode;
	ImageView enterReferralCodeButton;
	ImageView selectPaymentMethodButton;
	/**
	 * Holds the Stripe card entry; it starts hidden and is shown or hidden by
	 * toggleStripeCardInputContainer and hidden again by the Done button.
	 */
	RelativeLayout stripeCardInputWidgetContainer;
	/**
	 * Throughout the class a non-null getCard() result counts as "a card was entered", and it
	 * takes priority over AppManager.creditDebitCard both for the label and for tokenisation.
	 */
	CardInputWidget stripeCardInputWidget;
	TextView stripeCardInputCompleteButton;
	/**
	 * Stays null until validateReferralCode gets a non-error response. Null makes refreshView show
	 * the "enter to save" prompt in yellow and makes processSuccessfulPayment skip
	 * processReferralCode.
	 */
	String referralCodeValue = null;
	/**
	 * Set only after validateCouponCode gets a non-error response, which includes the auto-apply
	 * check. Null shows the prompt text, lets the coupon reminder fire, skips processCouponCode,
	 * and sends an empty coupon code with the order details.
	 */
	String couponCodeValue = null;
	TextView cardName;
	/**
	 * Becomes true once processCouponCode gets a non-error reply. A later registration attempt in
	 * the same view then skips reprocessing the coupon and goes straight to processSubscription.
	 */
	boolean couponCodeSuccessfullyProcessed = false;
	/**
	 * True while the auto-apply coupon request is in flight. While it is set, a server rejection
	 * is dropped without an alert, because the user never typed that code.
	 */
	boolean checkingCouponCodeAutoApply = false;
	Button registerButton;
	FrameLayout frameLayout;
	
	/**
	 * Holds one lower-case random UUID per processRegistration call. The same value is sent with
	 * coupon processing, the subscription request, the order details and the vehicle plan of that
	 * attempt.
	 */
	String sTransactionId = "";
	/**
	 * Limits the missing-coupon reminder to one showing per fragment instance. The reminder's "No"
	 * button relies on it so that calling registerButtonPressed again goes past the reminder.
	 */
	boolean couponReminderDisplayed = false;
	/**
	 * Set true only when processBillingZipCode succeeds. While it is false and the plan applies
	 * sales tax, refreshView keeps registration disabled and asks the server for the tax.
	 */
	boolean salesTaxCalculationComplete = false;
	/**
	 * Rate and amount stay empty until processBillingZipCode succeeds. The amount is added to the
	 * price label when it parses above zero, and both values are posted with the subscription,
	 * coupon, order and vehicle-plan requests.
	 */
	String sSalesTaxRate = "";
	String sSalesTaxAmount = "";
	/**
	 * Set when the card widget's Done button is pressed. refreshView resets it and shows the ZIP
	 * entry dialog again even if a ZIP is already saved, but only on the sales-tax path.
	 */
	boolean defaultSourceUpdated = false;
	
	/**
	 * On the platform Fragment, onAttach(Context) passes on to onAttach(Activity) when the host is
	 * an activity, so both overrides can run for one attach. Each one only stores the context, so
	 * the repeat does no harm.
	 */
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		Log.i("INFO", "Inside CarWashMemberClubAddBillingOpenEdgeFragment onAttach(Context)...");
		this.onAttachToContext(context);
	}

	/**
	 * Entry point used by older API levels; it routes to the same helper, so the context field is
	 * set whichever overload the platform calls.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity)
	{
	    super.onAttach(activity);
		Log.i("INFO", "Inside CarWashMemberClubAddBillingOpenEdgeFragment onAttach(Activity)...");
	    this.onAttachToContext(activity);
	}
	
	private void onAttachToContext(Context context)
	{
		this.context = context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside CarWashMemberClubAddBillingOpenEdgeFragment onCreate...");
	}
	
	/**
	 * Inflates without attaching to the container; the parent is passed only so the layout gets
	 * its layout params, and the system adds the view itself.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i("INFO", "Inside CarWashMemberClubAddBillingOpenEdgeFragment onCreateView...");
		return inflater.inflate(R.layout.fragment_car_wash_member_club_add_billing_open_edge, container,  false);
	}

	/**
	 * Builds the form: it reads the plan and vehicle from the arguments, wires every click
	 * handler, starts the coupon auto-apply and vehicle/plan checks, sets the localized labels and
	 * then draws the first state through refreshView. When no vehicle is known and the vehicle
	 * view is not skipped, it navigates to vehicle selection and sets up nothing else.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		Log.i("INFO", "Inside CarWashMemberClubAddBillingOpenEdgeFragment onViewCreated...");

		// The cast is unchecked, so whoever builds the arguments must store a HashMap<String,
		// String> under this key; every later method repeats this same read.
		@SuppressWarnings("unchecked")
		final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		final String sPlanName = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_NAME");
		final String sVehicleId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID");

		ImageView backButton = view.findViewById(R.id.img_car_wash_member_club_add_billing_back_button);
		
		backButton.setOnClickListener(
			new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Passes the same parameter map back to plan selection, so the values already
					// chosen travel with the navigation.
					Log.i("INFO", "Pressed BACK");
					v.playSoundEffect(SoundEffectConstants.CLICK);
					((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, parametersMap);
				}
			}
		);

		// Check if the Vehicle Information View should be skipped
		
		String skipVehicleInformationViewValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipWashClubVehicleInformationView");
		// Only the exact value "Y" turns skipping on. A missing key gives the empty string from
		// optString and keeps the vehicle view.
		boolean bSkipVehicleInformationView = (!skipVehicleInformationViewValue.isEmpty() && skipVehicleInformationViewValue.equals("Y")) ? true : false;
		
		// Display Vehicle Selection View
		
		if (!(sVehicleId != null && !sVehicleId.isEmpty()) && !bSkipVehicleInformationView)
		{
			// This path only navigates, so vehicleDescription, registerButton and the other view
			// fields stay unset, and refreshView is not called from here.
			selectVehicleButtonPressed();
		}
		else
		{
			// The vehicle text and the arrow image both open vehicle selection, so either one can
			// be tapped.
			vehicleDescription = view.findViewById(R.id.text_car_wash_membership_vehicle_description);
			vehicleDescription.setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						v.playSoundEffect(SoundEffectConstants.CLICK);
						selectVehicleButtonPressed();
					}
				}
			);
			selectVehicleButton = view.findViewById(R.id.img_select_vehicle);
			selectVehicleButton.setColorFilter(Color.rgb(255, 255, 255));
			selectVehicleButton.setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						v.playSoundEffect(SoundEffectConstants.CLICK);
						selectVehicleButtonPressed();
					}
				}
			);
			
			TextView selectPlanText = view.findViewById(R.id.text_car_wash_membership_plan_name);
			// Shows the plan name exactly as it was passed in the arguments; no formatting is
			// applied.
			selectPlanText.setText(sPlanName);
			
			planMonthlyPrice = view.findViewById(R.id.text_car_wash_membership_plan_amount);
			
			referralCode = view.findViewById(R.id.text_referral_code_value);
			referralCode.setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						v.playSoundEffect(SoundEffectConstants.CLICK);
						enterReferralCodeButtonPressed();
					}
				}
			);
			enterReferralCodeButton = view.findViewById(R.id.img_enter_referral_code);
			enterReferralCodeButton.setColorFilter(Color.rgb(255, 255, 255));
			
			enterReferralCodeButton.setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						v.playSoundEffect(SoundEffectConstants.CLICK);
						enterReferralCodeButtonPressed();
					}
				}
			);
			
			couponCode = view.findViewById(R.id.text_coupon_code_value);
			couponCode.setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						v.playSoundEffect(SoundEffectConstants.CLICK);
						enterCouponCodeButtonPressed();
					}
				}
			);
			enterCouponCodeButton = view.findViewById(R.id.img_enter_coupon_code);
			enterCouponCodeButton.setColorFilter(Color.rgb(255, 255, 255));
			
			enterCouponCodeButton.setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						v.playSoundEffect(SoundEffectConstants.CLICK);
						enterCouponCodeButtonPressed();
					}
				}
			);
			
			// Check for Coupon Code Auto Apply
			
			String couponCodeAutoApply = AppManager.getInstance().appContent.optJSONObject("coupons").optString("couponCodeAutoApplyMember");
			// An empty or missing auto-apply value skips the check, so no coupon is tried
			// automatically.
			if (!couponCodeAutoApply.isEmpty())
			{
				Log.i("INFO", "Member Wash Coupon Code Auto Apply Validation Check for [" + couponCodeAutoApply + "]");
				// The request is only queued here. Volley posts its response to the main thread,
				// which is still busy running this method, so the flag set on the next line is
				// already true when the response is handled.
				validateCouponCode(couponCodeAutoApply);
				checkingCouponCodeAutoApply = true;
			}
			
			cardName = view.findViewById(R.id.text_car_wash_membership_payment_method);
			cardName.setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
						v.playSoundEffect(SoundEffectConstants.CLICK);
						// The payment text and the arrow both toggle the card entry panel, and
						// each toggle redraws through refreshView.
						toggleStripeCardInputContainer();
					}
				}
			);
			
			selectPaymentMethodButton = view.findViewById(R.id.img_select_payment_method);
			selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
			
			selectPaymentMethodButton.setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
						v.playSoundEffect(SoundEffectConstants.CLICK);
						toggleStripeCardInputContainer();
					}
				}
			);
			
			stripeCardInputWidgetContainer = view.findViewById(R.id.stripe_card_input_widget_container);
			// The card panel starts hidden, so the screen first shows the saved or stored card
			// label instead of the entry fields.
			stripeCardInputWidgetContainer.setVisibility(View.GONE);
			
			stripeCardInputWidget = view.findViewById(R.id.card_input_widget);
			// Every focus change and each completed field recomputes the Done button label, so it
			// switches between Save and Cancel as soon as the widget holds a complete card.
			stripeCardInputWidget.setCardInputListener(
				new CardInputWidget.CardInputListener()
				{
					@Override
					public void onFocusChange(String focusField)
					{
						Log.i("INFO", "Stripe Focus Change on Field [" + focusField + "]");
						updateStripeCardInputCompleteButton();
					}
					
					@Override
					public void onCardComplete()
					{
						Log.i("INFO", "Stripe Card Number Complete");
						updateStripeCardInputCompleteButton();
					}
					
					@Override
					public void onExpirationComplete()
					{
						Log.i("INFO", "Stripe Expiration Date Complete");
						updateStripeCardInputCompleteButton();
					}
					
					@Override
					public void onCvcComplete()
					{
						Log.i("INFO", "Stripe CVC Complete");
						updateStripeCardInputCompleteButton();
					}
				}
			);
			
			stripeCardInputCompleteButton = view.findViewById(R.id.text_stripe_card_widget_done);
			stripeCardInputCompleteButton.setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Log.i("INFO", "Pressed DONE for Payment Method");
						
						// The keyboard is hidden only when a view has focus, because
						// getCurrentFocus() can return null and its window token is needed.
						InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (getActivity() != null && getActivity().getCurrentFocus() != null)
						{
							imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
						}
						
						stripeCardInputWidgetContainer.setVisibility(View.GONE);
						// The widget card is copied into AppManager only when no card is stored
						// there yet, so an earlier stored card is kept. refreshView and
						// processSubscription still use the widget card first while it returns
						// one.
						if (stripeCardInputWidget.getCard() != null && AppManager.getInstance().creditDebitCard == null)
						{
							AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
						}
						// Marks a new payment source, so the next refreshView asks for the billing
						// ZIP again when the plan applies sales tax.
						defaultSourceUpdated = true;
						refreshView();
					}
				}
			);
			// Sets the Done button label before any typing; an empty widget shows the grey Cancel
			// text.
			updateStripeCardInputCompleteButton();
			
			registerButton = view.findViewById(R.id.button_car_wash_member_club_register);
			registerButton.setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Log.i("INFO", "Pressed REGISTER");
						v.playSoundEffect(SoundEffectConstants.CLICK);
						registerButtonPressed();
					}
				}
			);
			
			// Verify Vehicle and Plan if Applicable
			
			String verifyVehiclePlanValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubVerifyVehiclePlan");
			// Verification runs only with a vehicle id and the style flag set to exactly "Y". It
			// disables the register button until the server answers and refreshView decides again.
			if (sVehicleId != null && !sVehicleId.isEmpty() && !verifyVehiclePlanValue.isEmpty() && verifyVehiclePlanValue.equals("Y"))
			{
				verifyWashClubVehiclePlan();
			}
			
			// Set View Labels
			
			TextView addBillingTitle = view.findViewById(R.id.top_toolbar_car_wash_member_club_add_billing_title);
			TextView paymentOverview = view.findViewById(R.id.text_car_wash_member_club_payment_overview);

			TextView cardTitle = view.findViewById(R.id.text_car_wash_membership_card_title);
			TextView vehicleTitle = view.findViewById(R.id.text_car_wash_membership_vehicle_title);
			TextView planTitle = view.findViewById(R.id.text_car_wash_membership_plan_title);
			TextView totalTitle = view.findViewById(R.id.text_car_wash_membership_plan_total_title);
			TextView referralCodeTitle = view.findViewById(R.id.text_referral_code_title);
			TextView couponCodeTitle = view.findViewById(R.id.text_coupon_code_title);

			// Set Labels (Appearance Style Override)
			
			String paymentOverviewTextValue = AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PAYMENT_OVERVIEW");
			String paymentOverviewTextValueStyle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubAddBillingOverview");
			// A non-empty style override replaces the localized overview text; an empty override
			// keeps the localized string.
			if (!paymentOverviewTextValueStyle.isEmpty())
			{
				paymentOverviewTextValue = paymentOverviewTextValueStyle;
			}
			
			addBillingTitle.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TITLE"));
			paymentOverview.setText(paymentOverviewTextValue);
			
			cardTitle.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_CARD"));
			vehicleTitle.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_VEHICLE"));
			planTitle.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PLAN"));
			totalTitle.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TOTAL"));
			referralCodeTitle.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE"));
			couponCodeTitle.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE"));
		
			// Hide Referral Code Input Row (Appearance Style Override)
			
			boolean hideReferralCodeRow = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideWashClubReferralCodeInput").equals("Y");
			if (hideReferralCodeRow)
			{
				RelativeLayout referralCodeRow = view.findViewById(R.id.referral_code_row);
				referralCodeRow.setVisibility(View.GONE);
			}
			
			// First render. Later renders come from the customer broadcast, dialogs and network
			// callbacks.
			refreshView();
		}
	}
	
	/**
	 * The receiver is registered before BaseActivity is asked to fetch the customer, so the
	 * broadcast from that fetch reaches this fragment however soon it is sent. Each start triggers
	 * a fresh fetch and a redraw when the broadcast arrives.
	 */
	@Override
	public void onStart()
	{
		Log.i("INFO", "Inside CarWashMemberClubAddBillingOpenEdgeFragment onStart...");
		super.onStart();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.brarotra.BraroTraCarWash.WEB_SERVICE_OPENEDGE_CUSTOMER_RECEIVED");
		broadcastReceiver = new CarWashMemberClubAddBillingOpenEdgeFragmentReceiver(this);
		getActivity().registerReceiver(broadcastReceiver, intentFilter);
		((BaseActivity) getActivity()).openEdgeGetCustomer();
	}
	
	/**
	 * Removes the receiver created in onStart. Broadcasts sent while stopped are not delivered
	 * here; the next onStart fetches again.
	 */
	@Override
	public void onStop()
	{
		Log.i("INFO", "Inside CarWashMemberClubAddBillingOpenEdgeFragment onStop...");
		super.onStop();
		getActivity().unregisterReceiver(broadcastReceiver);
	}
	
	/**
	 * Drops the context stored at attach, so the fragment no longer holds on to the host.
	 */
	@Override
	public void onDetach()
	{
		Log.i("INFO", "Inside CarWashMemberClubAddBillingOpenEdgeFragment onDetach...");
		super.onDetach();
		this.context = null;
	}
	
	/**
	 * Inner receiver that redraws the fragment when the customer record arrives. It keeps an
	 * explicit reference to the fragment it was built for and ignores every other action.
	 */
	public class CarWashMemberClubAddBillingOpenEdgeFragmentReceiver extends BroadcastReceiver
	{
		private CarWashMemberClubAddBillingOpenEdgeFragment fragment = null;
		
		public CarWashMemberClubAddBillingOpenEdgeFragmentReceiver(CarWashMemberClubAddBillingOpenEdgeFragment fragment)
		{
			this.fragment = fragment;
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.i("", "CarWashMemberClubAddBillingOpenEdgeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
			// Only the customer-received action triggers a redraw; the intent filter in onStart
			// registers just that one action.
			if (intent.getAction().equals("com.brarotra.BraroTraCarWash.WEB_SERVICE_OPENEDGE_CUSTOMER_RECEIVED"))
			{
				fragment.refreshView();
			}
		}
	}
	
	/**
	 * Recomputes the price label, card label, vehicle, coupon and referral texts, and the register
	 * button's enabled state and background. It starts with registration enabled and a
	 * disabled-style drawable, switches to the enabled look when a card source exists, then turns
	 * registration off for each unmet need: no card source, no vehicle, no billing ZIP or pending
	 * sales tax. Because the sales-tax check may open the ZIP dialog or queue
	 * processBillingZipCode, each call made while the tax is pending queues another tax request.
	 */
	private void refreshView()
	{
		Log.i("", "Refresh View...");
		@SuppressWarnings("unchecked")
		HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		String sVehicleId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID");
		String sVehicleDescription = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_DESCRIPTION");
		String sPlanMonthlyPrice = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_MONTHLY_PRICE");
		String sPlanBillingFrequency = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_BILLING_FREQUENCY");
		String sPlanApplySalesTax = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_APPLY_SALES_TAX");
		String sPlanId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID");
		
		Drawable buttonDrawable;
		// Defaults to enabled; each branch below can only turn it off, so the last requirement
		// checked never turns it back on.
		boolean bEnableRegistration = true;
		
		String actionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");
		
		// Below API 21 the one-argument getDrawable is the only form; from API 21 the theme
		// argument is passed as null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
		}
		else
		{
			buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
		}
		
		// Yellow marks a value still to be filled in and white a filled one; the vehicle, coupon
		// and referral labels use the same colour scheme.
		int cardNumberColor = Color.rgb(255, 255, 0);
		String sCardNumber;
		
		// Display Monthly Price & Full Total
		
		String currencySymbol = AppManager.getInstance().getCurrencySymbol();
		
		// Example: symbol "$", price "29.00" and frequency "monthly" give "$29 monthly". replace
		// removes every ".00", so "100.00" becomes "100", while "29.50" stays as it is.
		String planMonthlyAmount = currencySymbol + sPlanMonthlyPrice.replace(".00", "") + " " + sPlanBillingFrequency;
		
		// The tax part is added only after processBillingZipCode has stored an amount that parses
		// above zero. Example: with amount "1.74" the label becomes "$29 monthly (+ $1.74 Sales
		// Tax)".
		if (!sSalesTaxAmount.isEmpty() && Double.valueOf(sSalesTaxAmount) > 0)
		{
			planMonthlyAmount += " (+ " + currencySymbol + sSalesTaxAmount + " Sales Tax)";
		}
		
		planMonthlyPrice.setText(planMonthlyAmount);
		
		// Enable Process Button if a Credit Card was Entered

		if (stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null)
		{
			if (stripeCardInputWidget.getCard() != null)
			{
				// Builds a label such as brand followed by "(**** 4242)" from the card's last four
				// digits.
				sCardNumber = stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")";
			}
			else
			{
				sCardNumber = AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";
			}

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			{
				buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
			}
			else
			{
				buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
			}
			
			// The enabled look can be styled in three ways: a two-colour gradient, a single action
			// colour, or the enabled drawable resource. Each colour string must contain "rgb" to
			// be used.
			String buttonGradientColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
			String buttonGradientColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

			boolean validGradientColorTopLeft = false;
			// The "null" test matters because optString turns a JSON null into the text "null".
			if (buttonGradientColorTopLeft != null && !"null".equals(buttonGradientColorTopLeft) && !buttonGradientColorTopLeft.isEmpty() && buttonGradientColorTopLeft.indexOf("rgb") >= 0)
				validGradientColorTopLeft = true;
			boolean validGradientColorBottomRight = false;
			if (buttonGradientColorBottomRight != null && !"null".equals(buttonGradientColorBottomRight) && !buttonGradientColorBottomRight.isEmpty() && buttonGradientColorBottomRight.indexOf("rgb") >= 0)
				validGradientColorBottomRight = true;

			if (validGradientColorTopLeft && validGradientColorBottomRight)
			{
				// Both colours must pass, otherwise the code falls back to the single action
				// colour, or keeps the resource drawable when that colour is missing too.
				int gradientColors[] = {AppManager.getInstance().getColorWithRGB(buttonGradientColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonGradientColorBottomRight)};
				GradientDrawable gradientBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
				buttonDrawable = gradientBackground;
				// The 8 dp corner radius is converted to pixels, so the rounding looks the same
				// across screen densities.
				gradientBackground.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
				gradientBackground.setShape(GradientDrawable.RECTANGLE);
			}
			else
			{
				if (!actionButtonColor.isEmpty() && (actionButtonColor.indexOf("rgb") >= 0))
				{
					int actionButtonColorValue = AppManager.getInstance().getColorWithRGB(actionButtonColor);
					
					GradientDrawable gradientBackground = new GradientDrawable();
					gradientBackground.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
					gradientBackground.setShape(GradientDrawable.RECTANGLE);
					gradientBackground.setColor(actionButtonColorValue);
					
					buttonDrawable = gradientBackground;
				}
			}
			
			// White card text signals that a usable payment source was found.
			cardNumberColor = Color.rgb(255, 255, 255);
		}
		else
		{
			// With no local card, a source saved on the OpenEdge customer can still enable
			// registration.
			if (AppManager.getInstance().openEdgeCustomer != null)
			{
				// Display Default Payment Method

				String sDefaultPaymentMethod = AppManager.getInstance().openEdgeCustomer.optString("default_source");
				// Saved cards are read from the customer's "sources" object and its "data" array;
				// if either is missing, the screen asks for a card.
				if (AppManager.getInstance().openEdgeCustomer.optJSONObject("sources") != null && AppManager.getInstance().openEdgeCustomer.optJSONObject("sources").optJSONArray("data") != null)
				{
					JSONArray sources = AppManager.getInstance().openEdgeCustomer.optJSONObject("sources").optJSONArray("data");

					// These stay null only when the array is empty, because optString returns an
					// empty string rather than null for missing keys.
					String sCardBrand = null;
					String sCardLast4 = null;

					// Use the default card, or the last card when no default is found
					
					for (int i = 0; i < sources.length(); i++)
					{
						JSONObject source = sources.optJSONObject(i);

						sCardBrand = source.optString("brand");
						sCardLast4 = source.optString("last4");
						String sCardId = source.optString("id");

						// Each pass overwrites brand and last4, and the break keeps those of the
						// default card. Example: sources A, B, C with default B show B; with no
						// default, or one that matches nothing, C is shown.
						if (sCardId != null && sCardId.equals(sDefaultPaymentMethod))
						{
							break;
						}
					}

					// Reached with non-null values whenever the array has at least one entry, so
					// any saved card enables registration.
					if (sCardBrand != null && sCardLast4 != null)
					{
						sCardNumber = sCardBrand + " (**** " + sCardLast4 + ")";
						
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
						{
							buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
						}
						else
						{
							buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
						}
						
						String buttonGradientColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
						String buttonGradientColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

						boolean validGradientColorTopLeft = false;
						if (buttonGradientColorTopLeft != null && !"null".equals(buttonGradientColorTopLeft) && !buttonGradientColorTopLeft.isEmpty() && buttonGradientColorTopLeft.indexOf("rgb") >= 0)
							validGradientColorTopLeft = true;
						boolean validGradientColorBottomRight = false;
						if (buttonGradientColorBottomRight != null && !"null".equals(buttonGradientColorBottomRight) && !buttonGradientColorBottomRight.isEmpty() && buttonGradientColorBottomRight.indexOf("rgb") >= 0)
							validGradientColorBottomRight = true;

						if (validGradientColorTopLeft && validGradientColorBottomRight)
						{
							int gradientColors[] = {AppManager.getInstance().getColorWithRGB(buttonGradientColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonGradientColorBottomRight)};
							GradientDrawable gradientBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
							buttonDrawable = gradientBackground;
							gradientBackground.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
							gradientBackground.setShape(GradientDrawable.RECTANGLE);
						}
						else
						{
							if (!actionButtonColor.isEmpty() && (actionButtonColor.indexOf("rgb") >= 0))
							{
								int actionButtonColorValue = AppManager.getInstance().getColorWithRGB(actionButtonColor);
								
								GradientDrawable gradientBackground = new GradientDrawable();
								gradientBackground.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
								gradientBackground.setShape(GradientDrawable.RECTANGLE);
								gradientBackground.setColor(actionButtonColorValue);
								
								buttonDrawable = gradientBackground;
							}
						}
						
						cardNumberColor = Color.rgb(255, 255, 255);
					}
					else
					{
						// An empty source array leaves registration disabled with the prompt text.
						sCardNumber = "Please select a card";
						bEnableRegistration = false;
					}
				}
				else
				{
					// The customer record exists but has no source list, so the user must enter a
					// card.
					sCardNumber = "Please select a card";
					bEnableRegistration = false;
				}
			}
			else
			{
				// Without a local card or a customer record, registration stays off until the
				// customer broadcast arrives or a card is entered.
				sCardNumber = "Please select a card";
				bEnableRegistration = false;
			}
		}

		cardName.setText(sCardNumber);
		cardName.setTextColor(cardNumberColor);
		
		// Check for Hidden Vehicle Information View
		
		String skipVehicleInformationViewValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipWashClubVehicleInformationView");
		// Recomputed on every call with the same "Y" rule as onViewCreated, so a change in
		// appContent takes effect on the next redraw.
		boolean bSkipVehicleInformationView = (!skipVehicleInformationViewValue.isEmpty() && skipVehicleInformationViewValue.equals("Y")) ? true : false;
		
		// Vehicle Description
		
		String vehicleDescriptionValue = null;
		int vehicleDescriptionColor = Color.rgb(255, 255, 255);
		
		if (bSkipVehicleInformationView)
		{
			// When the vehicle view is skipped, a fixed label is shown in white and the arrow is
			// hidden below.
			vehicleDescriptionValue = "My Member Vehicle";
		}
		else
		{
			// An empty description counts as missing, so an emptied arguments map entry brings
			// back the yellow select-vehicle prompt.
			if (sVehicleDescription != null && !sVehicleDescription.isEmpty())
			{
				vehicleDescriptionValue = sVehicleDescription;
			}
			else
			{
				vehicleDescriptionValue = AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_SELECT_VEHICLE");
				vehicleDescriptionColor = Color.rgb(255, 255, 0);
			}
		}
		
		vehicleDescription.setText(vehicleDescriptionValue);
		vehicleDescription.setTextColor(vehicleDescriptionColor);
		
		int vehicleButtonVisibility = (bSkipVehicleInformationView) ? View.GONE : View.VISIBLE;
		selectVehicleButton.setVisibility(vehicleButtonVisibility);
		
		// Coupon Code
		
		String couponCodeText = couponCodeValue;
		String couponCodeDefaultText = AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_ENTER_TO_SAVE");
		int couponCodeTextColor = Color.rgb(255, 255, 0);

		// A null value shows the localized prompt in yellow; once a validated code exists it is
		// shown in white.
		if (couponCodeValue == null)
		{
			couponCodeText = couponCodeDefaultText;
		}
		else
		{
			couponCodeTextColor = Color.rgb(255, 255, 255);
		}

		couponCode.setText(couponCodeText);
		couponCode.setTextColor(couponCodeTextColor);

		// Referral Code

		String referralCodeText = referralCodeValue;
		String referralCodeDefaultText = AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_ENTER_TO_SAVE");
		int referralCodeTextColor = Color.rgb(255, 255, 0);

		// Same rule as the coupon label, using the same prompt string.
		if (referralCodeValue == null)
		{
			referralCodeText = referralCodeDefaultText;
		}
		else
		{
			referralCodeTextColor = Color.rgb(255, 255, 255);
		}

		referralCode.setText(referralCodeText);
		referralCode.setTextColor(referralCodeTextColor);
		
		// Check if Vehicle Information Exists, which is Required
		
		if ((sVehicleId == null || sVehicleId.isEmpty()) && !bSkipVehicleInformationView)
		{
			bEnableRegistration = false;
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			{
				buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
			}
			else
			{
				buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
			}
		}
		
		// Verify if Billing Zip Code Value Exists, and if Not, then Request It (only when a Payment Method or Customer Exists)
		
		if (sPlanApplySalesTax.equals("Y") && (stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null || AppManager.getInstance().openEdgeCustomer != null))
		{
			SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
			String sBillingZipCode = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_BILLING_ZIP_CODE", "");
			// Resetting defaultSourceUpdated here makes the forced ZIP dialog appear once per Done
			// press instead of on every later redraw.
			if (sBillingZipCode.isEmpty() || defaultSourceUpdated)
			{
				bEnableRegistration = false;
				defaultSourceUpdated = false;
				
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				{
					buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
				}
				else
				{
					buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
				}
				
				// The amount is passed empty. A valid entry goes to processBillingZipCode, whose
				// success saves the ZIP and redraws.
				displayZipCodeEntryDialog(sPlanId, "");
			}
			else
			{
				// A ZIP is saved but no tax has been computed yet in this fragment, so the saved
				// ZIP is sent for calculation; its success sets the flag and the following redraw
				// leaves registration enabled.
				if (!salesTaxCalculationComplete)
				{
					bEnableRegistration = false;
					
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
					{
						buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
					}
					else
					{
						buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
					}

					// Calculate Sales Tax Amount Based on Billing Zip Code
					
					processBillingZipCode(sBillingZipCode, sPlanId, "");
				}
			}
		}
		
		// Update Register Button
		
		registerButton.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REGISTER"));
		// The enabled state and background are applied together at the end, so the whole decision
		// above shows at once.
		registerButton.setEnabled(bEnableRegistration);
		registerButton.setBackground(buttonDrawable);
	}

	/**
	 * Goes through up to two gates before registering. First comes a one-time missing-coupon
	 * reminder, shown when the style enables it with a non-empty message and no coupon is set.
	 * Then comes a terms dialog, shown when the style enables it with non-empty text. Only after
	 * both does processRegistration run.
	 */
	private void registerButtonPressed()
	{
		Log.i("INFO", "Register Button Pressed");
		
		// Check for Coupon Code
		
		boolean bCouponReminderEnabled = false;
		String sCouponAlertMessage = null;
		
		String couponMemberReminderValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCouponReminderEnabled");
		if (couponMemberReminderValue.equals("Y"))
		{
			bCouponReminderEnabled = true;
			sCouponAlertMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCouponReminderMessage");
			// An enabled reminder with an empty message is treated as disabled, so no empty dialog
			// is shown.
			if (sCouponAlertMessage.isEmpty())
			{
				bCouponReminderEnabled = false;
			}
		}
		
		// After the first showing couponReminderDisplayed is true, so later presses skip straight
		// to the terms check even when no coupon was entered.
		if (bCouponReminderEnabled && !couponReminderDisplayed && couponCodeValue == null)
		{
			Log.i("INFO", "Coupon Reminder Message [" + sCouponAlertMessage + "]");
			
			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setTitle("Missing Coupon Code");
			alertDialog.setMessage(sCouponAlertMessage);

			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					// "No" means go on without a coupon. The method is called again, and the flag
					// set below makes it skip the reminder this time.
					registerButtonPressed();
				}
			});
			// "Yes" only closes the dialog, so the user can enter a coupon and press register
			// again.
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			
			alertDialog.show();
			// The dialog is non-blocking, so the flag is already set when the user taps a button;
			// this is what lets the "No" handler pass the reminder.
			couponReminderDisplayed = true;
		}
		else
		{
			// Check for Terms Conditions Message Requirement
			
			boolean bWashClubTermsConditionsEnabled = false;
			String sWashClubTermsConditionsText = null;
			
			String washClubTermsConditionsEnabledValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubTermsConditionsEnabled");
			if (washClubTermsConditionsEnabledValue.equals("Y"))
			{
				bWashClubTermsConditionsEnabled = true;
				sWashClubTermsConditionsText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubTermsConditionsText");
				// Terms enabled with empty text count as disabled, so registration proceeds
				// without a dialog.
				if (sWashClubTermsConditionsText.isEmpty())
				{
					bWashClubTermsConditionsEnabled = false;
				}
			}
			
			if (bWashClubTermsConditionsEnabled)
			{
				Log.i("INFO", "Wash Club Terms Conditions Text [" + sWashClubTermsConditionsText + "]");
				// The register button stays enabled while this dialog is open; only its Accept
				// button starts registration.
				displayTermsConditionsDialog(sWashClubTermsConditionsText);
			}
			else
			{
				// Process Registration
				
				processRegistration();
			}
		}
	}

	/**
	 * Locks the button with the processing text, creates the transaction id for this attempt, and
	 * then either processes a pending coupon first or goes straight to subscription. Later failure
	 * callbacks call refreshView to restore the button.
	 */
	private void processRegistration()
	{
		Log.i("INFO", "Process Registration");
		
		registerButton.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_PROCESSING"));
		registerButton.setEnabled(false);

		// Generate UUID for this new transaction
		
		sTransactionId = UUID.randomUUID().toString().toLowerCase();
		Log.i("INFO", "New Transaction ID [" + sTransactionId + "]");

		// Check for Coupon Code

		if (couponCodeValue != null && !couponCodeSuccessfullyProcessed)
		{
			// The "N" argument is sent as the processed flag. processCouponCode goes on to
			// processSubscription whatever the result, so a coupon problem does not stop payment.
			processCouponCode(couponCodeValue, "N");
		}
		else
		{
			// No Coupon Code Exists or its Already Processed
			
			processSubscription();
		}
	}
	
	/**
	 * Shows the configured terms text in a custom layout. Accept starts registration; the close
	 * icon only dismisses, leaving the register button as it was.
	 */
	private void displayTermsConditionsDialog(final String termsConditionsText)
	{
		Log.i("INFO", "Display Terms Conditions Dialog");
		getView().playSoundEffect(SoundEffectConstants.CLICK);
		final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    View dialogView = inflater.inflate(R.layout.dialog_car_wash_member_club_terms_conditions, null);
	    alertDialog.setView(dialogView);
	    
	    // Display Terms Conditions Text
	    
	    TextView termsConditionsTextView = dialogView.findViewById(R.id.wash_club_term_conditions_text);
	    termsConditionsTextView.setText(termsConditionsText);
	    
	    // Display Accept Button

	    Button acceptButton = dialogView.findViewById(R.id.button_wash_club_term_conditions_accept);
	    acceptButton.setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// processRegistration only updates the button and queues network work, so it
					// can run before the dialog is dismissed.
					processRegistration();
					alertDialog.dismiss();
				}
			}
	    );
	    
	    // Display Cancel Button (Close "X")

	    ImageView closeButton = dialogView.findViewById(R.id.button_wash_club_term_conditions_close);
		closeButton.setColorFilter(Color.rgb(200, 200, 200));

		closeButton.setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					alertDialog.dismiss();
				}
			}
	    );
	    
	    alertDialog.show();
	}
	
	/**
	 * Asks for the billing ZIP in a custom dialog. The plan id and amount are only passed on to
	 * processBillingZipCode, and the dialog has no cancel button, so it closes only on a valid
	 * entry.
	 */
	private void displayZipCodeEntryDialog(final String planId, final String sAmount)
	{
		Log.i("INFO", "Display ZIP Code Entry Dialog");
		getView().playSoundEffect(SoundEffectConstants.CLICK);
		final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    final View dialogView = inflater.inflate(R.layout.dialog_billing_zip_code, null);	    
	    alertDialog.setView(dialogView);
	    
	    Button doneButton = dialogView.findViewById(R.id.button_zip_code_done);
	    doneButton.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_DONE"));
	    doneButton.setOnClickListener(
    		new View.OnClickListener()
    		{
	    		public void onClick(View v)
				{
					EditText zipCodeInput = dialogView.findViewById(R.id.input_zip_code);
					String inputZipCode = zipCodeInput.getText().toString().trim();
					
					Log.i("INFO", "Pressed Done... ZIP Code [" + inputZipCode + "]");
					v.playSoundEffect(SoundEffectConstants.CLICK);
					
					// Accepts exactly five characters after trimming; the characters are not
					// checked for digits. Example: " 12345 " is accepted as "12345", while "1234"
					// shows the alert and keeps this dialog open.
					if (!inputZipCode.isEmpty() && inputZipCode.length() == 5)
					{						
						processBillingZipCode(inputZipCode, planId, sAmount);
						// Dismissed only after a valid entry, so the user can correct a rejected
						// value in the same dialog.
						alertDialog.dismiss();
					}
					else
					{
						displayZipCodeAlert();
					}
				}
    		}
	    );
	    
	    alertDialog.show();
	}
	
	/**
	 * Simple notice shown over the still-open ZIP dialog when the entry is not five characters
	 * long.
	 */
	private void displayZipCodeAlert()
	{
		Log.i("INFO", "Display ZIP Code Alert");
		
		AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
		alertDialog.setTitle("Oops!");
		alertDialog.setMessage("Please be sure to enter a valid 5 digit ZIP code in order to save it.");
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int which)
		    {
		    	dialog.dismiss();
		    }
		});
		alertDialog.show();
	}

	/**
	 * Starts the payment. With no card in the widget or in AppManager it subscribes with a source
	 * saved on openEdgeCustomer. Otherwise it tokenises the card with Stripe and subscribes with
	 * the token id. When there is no local card and openEdgeCustomer is null, no request is made.
	 */
	private void processSubscription()
	{
		Log.i("INFO", "Process Subscription");
		 
		@SuppressWarnings("unchecked")
		final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		final String sPlanId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID");
		
		if (stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null)
		{
			// Subscribe Customer Using Default Source
			
			if (AppManager.getInstance().openEdgeCustomer != null)
			{
				String sDefaultPaymentMethod = AppManager.getInstance().openEdgeCustomer.optString("default_source");
				// A default_source value is used as it is. When it is empty, the loop keeps
				// overwriting the id, so the last source's id is used. Example: sources A, B and
				// no default send B. An empty source list sends an empty string.
				if (sDefaultPaymentMethod.isEmpty() && AppManager.getInstance().openEdgeCustomer.optJSONObject("sources") != null && AppManager.getInstance().openEdgeCustomer.optJSONObject("sources").optJSONArray("data") != null)
				{
					JSONArray sources = AppManager.getInstance().openEdgeCustomer.optJSONObject("sources").optJSONArray("data");
					if (sources.length() > 0)
					{
						for (int i = 0; i < sources.length(); i++)
						{
							JSONObject source = sources.optJSONObject(i);
							
							sDefaultPaymentMethod = source.optString("id");
						}
					}
				}
				
				// The tokenId parameter receives a saved source id on this path rather than a
				// fresh token.
				subscribeCustomer(sDefaultPaymentMethod, sPlanId);
			}
		}
		else
		{
			try
			{
				// Instantiate the Stripe object

				final Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());

				stripe.createToken(
					((stripeCardInputWidget.getCard() != null) ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard),
					new TokenCallback()
					{
						public void onSuccess(Token token)
						{
							String sStripeTokenId = token.getId();
							Log.i("INFO", "Got Stripe Token (REGISTER Button)... Token ID [" + sStripeTokenId + "]");
							subscribeCustomer(sStripeTokenId, sPlanId);
						}
						
						public void onError(Exception error)
						{
							// After the alert, refreshView restores the register text and
							// re-evaluates the enabled state that processRegistration turned off.
							displayChargeProcessingError("The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");
							refreshView();
						}
					}
				);
			}
			catch (Exception exception)
			{
				// Covers exceptions thrown while building the client or starting tokenisation,
				// with the same recovery as the token error path.
				displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
				refreshView();
			}
		}
	}

	/**
	 * Opens the vehicle list and puts two entries into the parameter map: the screen id to return
	 * to and a flag marking the wash club flow. Nothing happens when the vehicle view is skipped.
	 */
	private void selectVehicleButtonPressed()
	{
		Log.i("INFO", "Select Vehicle Pressed");
		
		// Check if the Vehicle Information View should Be Skipped
		
		String skipVehicleInformationViewValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipWashClubVehicleInformationView");
		boolean bSkipVehicleInformationView = (!skipVehicleInformationViewValue.isEmpty() && skipVehicleInformationViewValue.equals("Y")) ? true : false;
		
		if (!bSkipVehicleInformationView)
		{
			@SuppressWarnings("unchecked")
			HashMap<String, String> updatedParametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
			updatedParametersMap.put("com.brarotra.BraroTraCarWash.KEY_PRE_VEHICLES_FRAGMENT_ID", "CarWashMemberClubAddBillingOpenEdge");
			updatedParametersMap.put("com.brarotra.BraroTraCarWash.KEY_WASH_CLUB_VEHICLES", "Y");
		    
		    ((TabsActivity) getActivity()).displayFragment("CarWashVehicles", "", false, updatedParametersMap);
		}
	}
	
	/**
	 * Shows the referral dialog. Done closes it before acting: empty input shows the missing-code
	 * alert, and any other input is sent for validation. The user must reopen the dialog to try
	 * again.
	 */
	private void enterReferralCodeButtonPressed()
	{
		Log.i("INFO", "Enter Referral Code Pressed");
		getView().playSoundEffect(SoundEffectConstants.CLICK);		
		final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    final View dialogView = inflater.inflate(R.layout.dialog_referral_code, null);
	    alertDialog.setView(dialogView);
	    
	    TextView titleTextView = dialogView.findViewById(R.id.referral_code_title);
	    titleTextView.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_TITLE"));
	    
	    TextView messageTextView = dialogView.findViewById(R.id.referral_code_message);
	    messageTextView.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_BODY"));
	    
	    final EditText referralCodeInput = dialogView.findViewById(R.id.input_referral_code);
	    referralCodeInput.setHint(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_REFERRAL_CODE"));
	    
	    Button cancelButton = dialogView.findViewById(R.id.button_referral_code_cancel);
	    cancelButton.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CANCEL"));
	    cancelButton.setOnClickListener(
    		new View.OnClickListener()
    		{
	    		public void onClick(View v)
				{
					Log.i("INFO", "Pressed Cancel");
					v.playSoundEffect(SoundEffectConstants.CLICK);
					alertDialog.dismiss();
				}
    		}
	    );
	    
	    Button doneButton = dialogView.findViewById(R.id.button_referral_code_done);
	    doneButton.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_DONE"));
	    doneButton.setOnClickListener(
    		new View.OnClickListener()
    		{
	    		public void onClick(View v)
				{
					String newReferralCode = referralCodeInput.getText().toString().trim();
					Log.i("INFO", "Pressed Done... Referral Code [" + newReferralCode + "]");
					v.playSoundEffect(SoundEffectConstants.CLICK);
					alertDialog.dismiss();
					
					if (newReferralCode.isEmpty())
					{
						displayMissingReferralCodeAlert();
					}
					else
					{
						// The input is trimmed first, so a code typed with surrounding spaces is
						// sent without them.
						validateReferralCode(newReferralCode);
					}
				}
    		}
	    );
	    
	    alertDialog.show();
	}
	
	/**
	 * Shown when Done is pressed with an empty referral field; it only dismisses.
	 */
	private void displayMissingReferralCodeAlert()
	{
		Log.i("INFO", "Display Missing Referral Code Alert");
		
		AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
		alertDialog.setTitle("Oops!");
		alertDialog.setMessage("Please be sure to enter a referral code in order to save it.");
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int which)
		    {
		    	dialog.dismiss();
		    }
		});
		alertDialog.show();
	}
	
	/**
	 * Shows the server's or a generic message under the localized error title.
	 */
	private void displayReferralCodeErrorAlert(String sMessage)
	{
		Log.i("INFO", "Display Referral Code Error Alert [" + sMessage + "]");
		
		AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
		alertDialog.setTitle(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_ERROR"));
		alertDialog.setMessage(sMessage);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int which)
		    {
		    	dialog.dismiss();
		    }
		});
		alertDialog.show();
	}
	
	/**
	 * Same flow as the referral dialog. Codes typed here are validated while
	 * checkingCouponCodeAutoApply is false, so a server rejection always shows an alert.
	 */
	private void enterCouponCodeButtonPressed()
	{
		Log.i("INFO", "Enter Coupon Code Pressed");
		getView().playSoundEffect(SoundEffectConstants.CLICK);
		final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    final View dialogView = inflater.inflate(R.layout.dialog_coupon_code, null);
	    alertDialog.setView(dialogView);
	    
	    TextView titleTextView = dialogView.findViewById(R.id.coupon_code_title);
	    titleTextView.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_TITLE"));
	    
	    TextView messageTextView = dialogView.findViewById(R.id.coupon_code_message);
	    messageTextView.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_BODY"));
	    
	    Button cancelButton = dialogView.findViewById(R.id.button_coupon_code_cancel);
	    cancelButton.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CANCEL"));
	    cancelButton.setOnClickListener(
    		new View.OnClickListener()
    		{
	    		public void onClick(View v)
				{
					Log.i("INFO", "Pressed Cancel");
					v.playSoundEffect(SoundEffectConstants.CLICK);
					alertDialog.dismiss();
				}
    		}
	    );
	    
	    Button doneButton = dialogView.findViewById(R.id.button_coupon_code_done);
	    doneButton.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_DONE"));
	    doneButton.setOnClickListener(
    		new View.OnClickListener()
    		{
	    		public void onClick(View v)
				{
					EditText couponCodeInput = dialogView.findViewById(R.id.input_coupon_code);
					String newCouponCode = couponCodeInput.getText().toString().trim();
					Log.i("INFO", "Pressed Done... Coupon Code [" + newCouponCode + "]");
					v.playSoundEffect(SoundEffectConstants.CLICK);
					alertDialog.dismiss();
					
					if (newCouponCode.isEmpty())
					{
						displayMissingCouponCodeAlert();
					}
					else
					{
						validateCouponCode(newCouponCode);
					}
				}
    		}
	    );
	    
	    alertDialog.show();
	}
	
	/**
	 * Shown when Done is pressed with an empty coupon field; it only dismisses.
	 */
	private void displayMissingCouponCodeAlert()
	{
		Log.i("INFO", "Display Missing Coupon Code Alert");
		
		AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
		alertDialog.setTitle("Oops!");
		alertDialog.setMessage("Please be sure to enter a coupon code in order to save it.");
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int which)
		    {
		    	dialog.dismiss();
		    }
		});
		alertDialog.show();
	}
	
	/**
	 * Shows the server's rejection text, or a generic message, for a coupon that failed
	 * validation.
	 */
	private void displayCouponCodeErrorAlert(String sMessage)
	{
		Log.i("INFO", "Display Coupon Code Error Alert [" + sMessage + "]");
		
		AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
		alertDialog.setTitle("Error");
		alertDialog.setMessage(sMessage);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int which)
		    {
		    	dialog.dismiss();
		    }
		});
		alertDialog.show();
	}
	
	/**
	 * Anything other than GONE, including INVISIBLE, toggles to GONE. The redraw afterwards keeps
	 * the card label in step with the widget.
	 */
	private void toggleStripeCardInputContainer()
	{
		int updatedVisibility = (stripeCardInputWidgetContainer.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE;
		stripeCardInputWidgetContainer.setVisibility(updatedVisibility);
		refreshView();
	}
	
	/**
	 * A complete card gives the Save label in dark red; otherwise the button reads Cancel in grey,
	 * since Done then only closes the panel.
	 */
	private void updateStripeCardInputCompleteButton()
	{
		String cardDoneButtonTitle = AppManager.getLocalizedString(
			stripeCardInputWidget.getCard() != null
			? "com.brarotra.BraroTraCarWash.STRING_SAVE_CARD"
			: "com.brarotra.BraroTraCarWash.STRING_CANCEL");

		int cardDoneButtonColor = (stripeCardInputWidget.getCard() != null)
			? Color.rgb(170, 0, 0)
			: Color.rgb(150, 150, 150);

		stripeCardInputCompleteButton.setText(cardDoneButtonTitle);
		stripeCardInputCompleteButton.setTextColor(cardDoneButtonColor);
	}
	
	/**
	 * Used by every payment failure path. Callers pair it with refreshView so the button recovers.
	 */
	private void displayChargeProcessingError(String message)
	{
		Log.i("INFO", "Display Charge Processing Error... Message [" + message + "]");
		
		AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
		alertDialog.setTitle("Error");
		alertDialog.setMessage(message);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int which)
		    {
		    	dialog.dismiss();
		    }
		});
		alertDialog.show();
	}
	
	/**
	 * Finishes a successful subscription. It queues the order details, vehicle plan and optional
	 * referral requests without waiting for them, tags the device in OneSignal, stores the
	 * active-subscription flag, and shows a confirmation whose OK button moves on to the next
	 * screen.
	 */
	private void processSuccessfulPayment(String stripeSubscriptionId, final String displayTagPickup)
	{
		Log.i("INFO", "Process Successful Payment... Stripe Subscription ID [" + stripeSubscriptionId + "], Display Tag Pickup [" + displayTagPickup + "]");
		registerButton.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_PAYMENT_SUCCESSFUL"));
		
		// Generate an Order Reference ID
		
		String sOrderReferenceId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();

		@SuppressWarnings("unchecked")
		HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		final String selectedPlanId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID");
		final String selectedPlanName = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_NAME");
		
		// Save Subscription Order/Payment Details on Server
		
		saveSubscriptionOrderDetails(sOrderReferenceId, selectedPlanId, stripeSubscriptionId);
		
		// Save Vehicle/Plan Combination
		
		saveVehiclePlan(stripeSubscriptionId);
		
		// Save Referral Code (if Applicable)
		
		if (referralCodeValue != null)
		{
			processReferralCode(referralCodeValue);
		}
		
		// Set OneSignal Tag for Active Subscription
		
		try
		{
			// The tag is sent from the device; it does not depend on any of the server saves
			// queued above succeeding.
			JSONObject json = new JSONObject();
			json.put("activeSubscription", "Y");
			OneSignal.sendTags(json);
		}
		catch (JSONException exception)
		{
			Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
		}
		
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		SharedPreferences.Editor subscriptionEditor = sharedPreferences.edit();
		subscriptionEditor.putString("com.brarotra.BraroTraCarWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
		// commit writes synchronously, so the flag is stored before the confirmation dialog
		// appears.
		subscriptionEditor.commit();
		
		// Display Alert Message to Confirm Payment and Registration
		
		String orderMessage = "Thank you for your purchase! Your order was successfully processed, and you are now subscribed to " + selectedPlanName + ". Your order ID is " + sOrderReferenceId + ".";
		
		String languageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");
		// Only the exact code "it" switches to the Italian text; any other value keeps English.
		if (languageCode.equals("it"))
		{
			orderMessage = "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo e il tuo piano " + selectedPlanName + " e ora attivo, l'ID del tuo ordine e " + sOrderReferenceId + ". Riceverai il ticket del servizio direttamente nella tua casella email.";
		}
		
		AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
		alertDialog.setTitle("Registration Complete!");
		alertDialog.setMessage(orderMessage);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int which)
		    {
		    	dialog.dismiss();
		    	// Navigation waits for OK, so the user always sees the order id before leaving the
		    	// screen.
		    	displayNextView(displayTagPickup);
		    }
		});
		alertDialog.show();
	}
	
	/**
	 * Generic titled alert used by the ZIP and vehicle/plan checks.
	 */
	private void displayError(String title, String message)
	{
		Log.i("INFO", "Display Error... Title [" + title + "], Message [" + message + "]");

		AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}
	
	/**
	 * An exact "Y" goes to tag pickup; any other value goes to the club summary. Neither screen
	 * receives a parameter map.
	 */
	public void displayNextView(String displayTagPickup)
	{
		Log.i("INFO", "Display Next View... Tag Pickup Flag [" + displayTagPickup + "]");
		
		if (displayTagPickup.equals("Y"))
		{
			((TabsActivity) getActivity()).displayFragment("CarWashMemberClubTagPickup", "", false, null);
		}
		else
		{
			((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
		}
	}
	
	/**
	 * Sends the referral code with a GET request, using the stored e-mail and the app id. A
	 * response with "error" false stores the code and redraws; "error" true shows the server's
	 * message. A response missing either key raises JSONException and shows the generic message
	 * instead.
	 */
	private void validateReferralCode(final String sNewReferralCode)
	{
		Log.i("INFO", "Validate Referral Code [" + sNewReferralCode + "]");
		
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String sUserEmail = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
		
		// The e-mail and the code are encoded with Uri.encode, so spaces or "&" in them cannot
		// break the query string.
		String url = "https://api.carwash-app.example/ws/mobile/validatereferralcode.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(sUserEmail) + "&referralcode=" + Uri.encode(sNewReferralCode);
		
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + response.toString() + "]");
				
				try
				{
					boolean bErrorOccurred = response.getBoolean("error");
					
					if (bErrorOccurred)
					{
						String errorMessage = response.getString("errorMessage");
						displayReferralCodeErrorAlert(errorMessage);
					}
					else
					{
						referralCodeValue = sNewReferralCode;
						refreshView();
					}
				}
				catch (JSONException exception)
				{
					Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
					displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
				}
            }
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Log.i("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" + error.getMessage() + "]");
				displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
			}
		};
		
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, successListener, errorListener)
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError
			{
				Map<String, String> headers = new HashMap<String, String>();
				// Every request in this class sends the same access-token header taken from
				// AppManager at send time.
				headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
				return headers;
			}
		};
		
		// Caching is off, so every validation reaches the server instead of reusing an earlier
		// answer.
		jsObjRequest.setShouldCache(false);
		AppManager.getInstance().httpRequestQueue.add(jsObjRequest);
		Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
	}
	
	/**
	 * Checks a coupon with a GET request using location, e-mail, plan and optional RFID tag, with
	 * a fixed total of 0.00 and source MEMBER. It is used both for auto-apply and for codes typed
	 * by the user.
	 */
	private void validateCouponCode(final String sNewCouponCode)
	{
		Log.i("INFO", "Validate Coupon Code [" + sNewCouponCode + "]");
		
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String sUserEmail = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
		String sLocationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
		
		// Get RFID Tag Number
		
		@SuppressWarnings("unchecked")
		HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		String sRFIDTagNumber = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_RFID_TAG_NUMBER");
		// A missing tag number is sent as an empty value rather than the text "null".
		String sRFID = (sRFIDTagNumber != null) ? sRFIDTagNumber : "";
		String planId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID");
		
		String url = "https://api.carwash-app.example/ws/mobile/validatecouponcode.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + sLocationId + "&email=" + Uri.encode(sUserEmail) + "&couponcode=" + Uri.encode(sNewCouponCode) + "&total=0.00&source=MEMBER&rfid=" + sRFID + "&planid=" + planId;
		
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				Log.i("INFO", "Web Service Response (Validate Coupon Code) = [" + response.toString() + "]");
				
				try
				{					
					// Check if Error Occurred
					
					boolean bErrorOccurred = response.getBoolean("error");
					
					if (bErrorOccurred)
					{
						// During auto-apply a rejection is silent. A typed code shows the server's
						// error message instead.
						if (!checkingCouponCodeAutoApply)
						{
							String errorMessage = response.getString("errorMessage");
							displayCouponCodeErrorAlert(errorMessage);
						}
					}
					else
					{
						couponCodeValue = sNewCouponCode;
						refreshView();
					}
					
					// Cleared after the first parsed reply on either branch, so every later typed
					// code shows its errors.
					checkingCouponCodeAutoApply = false;
				}
				catch (JSONException exception)
				{
					Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
					displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
				}
            }
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Log.i("INFO", "Error in Web Service Response (Validate Coupon Code)... Error Message [" + error.getMessage() + "]");
				displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
			}
		};
		
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, successListener, errorListener)
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError
			{
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
				return headers;
			}
		};
		
		jsObjRequest.setShouldCache(false);
		AppManager.getInstance().httpRequestQueue.add(jsObjRequest);
		Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
	}
	
	/**
	 * Posts the subscription as a JSON body. It carries the source (a Stripe token or a saved
	 * source id), plan, location, transaction id, sales-tax rate, billing ZIP and discount flag.
	 * Success hands the subscription id and tag-pickup flag to processSuccessfulPayment. Every
	 * failure shows the charge error and calls refreshView so the user can try again.
	 */
	private void subscribeCustomer(String tokenId, String planId)
	{
		Log.i("INFO", "Subscribe Customer... Token ID [" + tokenId + "], Subscription Plan ID [" + planId + "]");
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String sUserEmail = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
		String sLocationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
		String sBillingZipCode = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_BILLING_ZIP_CODE", "");
		
		@SuppressWarnings("unchecked")
		HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		String discountedPlanFlag = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_DISCOUNTED_PLANS");
		
		Map<String, String> postParametersMap = new HashMap<String, String>();
		postParametersMap.put("appid", AppManager.getInstance().getAppId());
		postParametersMap.put("email", sUserEmail);
		postParametersMap.put("source", tokenId);
		postParametersMap.put("planid", planId);
		postParametersMap.put("locationid", sLocationId);
		postParametersMap.put("transactionid", sTransactionId);
		postParametersMap.put("salestaxrate", sSalesTaxRate);
		postParametersMap.put("billingzipcode", sBillingZipCode);
		postParametersMap.put("discount", discountedPlanFlag);
		
		String url = "https://api.carwash-app.example/ws/mobile/stripesubscribecustomer.php";
		
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				Log.i("INFO", "Web Service Response (Subscribe Customer) = [" + response.toString() + "]");
				
				try
				{
					// Get Error Flag
					
					boolean bErrorOccurred = response.getBoolean("error");
					
					if (bErrorOccurred)
					{
						// A server-reported failure shows the server's own message, not the
						// generic one.
						String errorMessage = response.getString("errorMessage");
						displayChargeProcessingError(errorMessage);
						refreshView();
					}
					else
					{
						// Save Stripe Subscription ID
						
						String stripeSubscriptionId = response.getString("stripeSubscriptionId");
						// Both keys are required; if either is missing, JSONException sends the
						// flow to the generic error below.
						String displayTagPickup = response.getString("displayTagPickup");
						
						processSuccessfulPayment(stripeSubscriptionId, displayTagPickup);
					}
				}
				catch (JSONException exception)
				{
					Log.i("INFO", "Error Parsing JSON (Subscribe Customer)... Message [" + exception.getMessage() + "]");
					displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
					refreshView();
				}
            }
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				// No network response exists when the request fails without reaching the server
				
				String sStatusCode = (error.networkResponse != null) ? String.valueOf(error.networkResponse.statusCode) : "";
				// The raw body is decoded with the platform default charset for logging only.
				String sRawData = (error.networkResponse != null && error.networkResponse.data != null) ? new String(error.networkResponse.data) : "";
				Log.i("INFO", "Error in Web Service Response (Subscribe Customer)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + sStatusCode + "], Raw Data [" + sRawData + "]");
				displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
				refreshView();
			}
		};
		
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(postParametersMap), successListener, errorListener)
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError
			{
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
				return headers;
			}
		};
		
		jsObjRequest.setShouldCache(false);
		
		// Set the Request to Never Time Out and Retry
		
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		AppManager.getInstance().httpRequestQueue.add(jsObjRequest);
		Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParametersMap.toString() + "]");
	}
	
	/**
	 * Tells the server to apply the coupon to this transaction. Only a non-error reply sets
	 * couponCodeSuccessfullyProcessed. Success, rejection, a parse failure and a network error all
	 * continue to processSubscription.
	 */
	private void processCouponCode(String s_CouponCode, String s_AlreadyProcessed)
	{
		Log.i("INFO", "Process Coupon Code [" + s_CouponCode + "], Already Processed [" + s_AlreadyProcessed + "]");

		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String sLocationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
		String sUserEmail = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
		
		@SuppressWarnings("unchecked")
		HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		String planId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID");
		
		String url = "https://api.carwash-app.example/ws/mobile/processcouponcode.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + sLocationId + "&email=" + Uri.encode(sUserEmail) + "&couponcode=" + Uri.encode(s_CouponCode) + "&processed=" + s_AlreadyProcessed + "&source=MEMBER&planid=" + planId + "&transactionid=" + sTransactionId + "&salestaxrate=" + sSalesTaxRate;
		
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				Log.i("INFO", "Web Service Response (Process Coupon Code) = [" + response.toString() + "]");
				
				try
				{
					boolean bErrorOccurred = response.getBoolean("error");
					
					couponCodeSuccessfullyProcessed = bErrorOccurred ? false : true;
					Log.i("INFO", "Process Coupon Code Complete... Error [" + bErrorOccurred + "]");
				}
				catch (JSONException exception)
				{
					Log.i("INFO", "Error Parsing JSON (Process Coupon Code)... Message [" + exception.getMessage() + "]");
					// After a parse failure the view is redrawn, and the flow still falls through
					// to the subscription call below.
					refreshView();
				}
				
				processSubscription();
            }
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Log.i("INFO", "Error in Web Service Response (Process Coupon Code)... Error Message [" + error.getMessage() + "]");
				processSubscription();
			}
		};
		
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, successListener, errorListener)
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError
			{
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
				return headers;
			}
		};
		
		jsObjRequest.setShouldCache(false);
		
		// Set the Request to Never Time Out and Retry

		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		AppManager.getInstance().httpRequestQueue.add(jsObjRequest);
		Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
	}
	
	/**
	 * Reports the validated referral code after payment. Both the response and any error are only
	 * logged and change no state.
	 */
	private void processReferralCode(String sReferralCode)
	{
		Log.i("INFO", "Process Referral Code [" + sReferralCode + "]");
		
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String sLocationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
		String sUserEmail = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
		
		String url = "https://api.carwash-app.example/ws/mobile/processreferralcode.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + sLocationId + "&email=" + Uri.encode(sUserEmail) + "&referralcode=" + Uri.encode(sReferralCode);
		
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				Log.i("INFO", "Web Service Response (Process Referral Code) = [" + response.toString() + "]");
            }
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Log.i("INFO", "Error in Web Service Response (Process Referral Code)... Error Message [" + error.getMessage() + "]");
			}
		};
		
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, successListener, errorListener)
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError
			{
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
				return headers;
			}
		};
		
		jsObjRequest.setShouldCache(false);
		
		// Set the Request to Never Time Out and Retry
		
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		
		AppManager.getInstance().httpRequestQueue.add(jsObjRequest);
		Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
	}
	
	/**
	 * Posts the order record: order id, plan, Stripe subscription id, coupon, discount flag,
	 * transaction id, sales tax and ZIP. On success it asks BaseActivity to reload app content
	 * with the membership-purchased source. A failure is only logged, and the user has already
	 * seen the success message.
	 */
	private void saveSubscriptionOrderDetails(String s_OrderReferenceId, String s_SubscriptionPlanId, String s_StripeSubscriptionId)
	{
		Log.i("INFO", "Save Subscription Order Details... Order Reference ID [" + s_OrderReferenceId + "], Subscription Plan ID [" + s_SubscriptionPlanId + "]");
		
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String sUserEmail = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
		String sLocationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
		String sBillingZipCode = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_BILLING_ZIP_CODE", "");
		
		String sNewCouponCode;
		// A missing coupon is sent as an empty string so the field is always present in the body.
		if (couponCodeValue != null)
		{
			sNewCouponCode = couponCodeValue;
		}
		else
		{
			sNewCouponCode = "";
		}
		
		Map<String, String> postParametersMap = new HashMap<String, String>();
		
		@SuppressWarnings("unchecked")
		HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		String discountedPlanFlag = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_DISCOUNTED_PLANS");
		
		postParametersMap.put("appid", AppManager.getInstance().getAppId());
		postParametersMap.put("email", sUserEmail);
		postParametersMap.put("orderid", s_OrderReferenceId);
		postParametersMap.put("planid", s_SubscriptionPlanId);
		postParametersMap.put("locationid", sLocationId);
		postParametersMap.put("discount", discountedPlanFlag);
		postParametersMap.put("stripesubscriptionid", s_StripeSubscriptionId);
		postParametersMap.put("couponcode", sNewCouponCode);
		postParametersMap.put("transactionid", sTransactionId);
		postParametersMap.put("salestaxrate", sSalesTaxRate);
		postParametersMap.put("salestaxamount", sSalesTaxAmount);
		postParametersMap.put("billingzipcode", sBillingZipCode);
		
		String url = "https://api.carwash-app.example/ws/mobile/savesubscriptiondetails.php";
		
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				Log.i("INFO", "Web Service Response (Save Subscription Order Details) = [" + response.toString() + "]");
				((BaseActivity) getActivity()).getAppContent("com.brarotra.BraroTraCarWash.SOURCE_CAR_WASH_MEMBERSHIP_PURCHASED");
            }
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Log.i("INFO", "Error in Web Service Response (Save Subscription Order Details)... Error Message [" + error.getMessage() + "]");
			}
		};
		
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(postParametersMap), successListener, errorListener)
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError
			{
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
				return headers;
			}
		};
		
		jsObjRequest.setShouldCache(false);
		
		// Set the Request to Never Time Out and Retry
		
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		
		AppManager.getInstance().httpRequestQueue.add(jsObjRequest);
		Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParametersMap.toString() + "]");
	}
	
	/**
	 * Posts the vehicle, plan, subscription id, sales tax and optional RFID tag after payment. The
	 * response and errors are only logged.
	 */
	private void saveVehiclePlan(String s_StripeSubscriptionId)
	{
		Log.i("INFO", "Save Vehicle Plan");
		
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String sUserEmail = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
		String sLocationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
		
		Map<String, String> postParametersMap = new HashMap<String, String>();
		
		@SuppressWarnings("unchecked")
		HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		String planId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID");
		String planName = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_NAME");
		String discountedPlanFlag = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_DISCOUNTED_PLANS");
		
		String vehicleId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID");
		String rfidTagNumber = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_RFID_TAG_NUMBER");
		
		String finalVehicleId;
		String finalRFIDTagNumber;
		
		// Null vehicle id and tag number are sent as empty strings, for example when the vehicle
		// view was skipped and no vehicle id exists.
		if (vehicleId == null)
		{
			finalVehicleId = "";
		}
		else
		{
			finalVehicleId = vehicleId;
		}
		
		if (rfidTagNumber == null)
		{
			finalRFIDTagNumber = "";
		}
		else
		{
			finalRFIDTagNumber = rfidTagNumber;
		}
			
		postParametersMap.put("appid", AppManager.getInstance().getAppId());
		postParametersMap.put("locationid", sLocationId);
		postParametersMap.put("email", sUserEmail);
		postParametersMap.put("planid", planId);
		postParametersMap.put("planname", planName);
		postParametersMap.put("discount", discountedPlanFlag);
		postParametersMap.put("vehicleid", finalVehicleId);
		postParametersMap.put("stripesubscriptionid", s_StripeSubscriptionId);
		postParametersMap.put("newversion", "Y");
		postParametersMap.put("transactionid", sTransactionId);
		postParametersMap.put("salestaxrate", sSalesTaxRate);
		postParametersMap.put("salestaxamount", sSalesTaxAmount);
		postParametersMap.put("rfid", finalRFIDTagNumber);
		
		String url = "https://api.carwash-app.example/ws/mobile/savevehicleplan.php";
		
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				Log.i("INFO", "Web Service Response (Save Vehicle Plan) = [" + response.toString() + "]");
            }
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Log.i("INFO", "Error in Web Service Response (Save Vehicle Plan)... Error Message [" + error.getMessage() + "]");
			}
		};
		
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(postParametersMap), successListener, errorListener)
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError
			{
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
				return headers;
			}
		};
		
		jsObjRequest.setShouldCache(false);
		
		// Set the Request to Never Time Out and Retry
		
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		
		AppManager.getInstance().httpRequestQueue.add(jsObjRequest);
		Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParametersMap.toString() + "]");
	}
	
	/**
	 * Sends the ZIP to the server for sales-tax calculation. Only a successful reply saves the ZIP
	 * to preferences, stores the rate and amount, marks the calculation complete and redraws. On
	 * any failure nothing is saved and salesTaxCalculationComplete stays false, so the next
	 * refreshView tries again or reopens the ZIP dialog.
	 */
	private void processBillingZipCode(final String sBillingZipCode, String planId, String sAmount)
	{
		Log.i("INFO", "Process Billing ZIP Code... ZIP Code [" + sBillingZipCode + "], Plan ID [" + planId + "], Order Amount [" + sAmount + "]");
		
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String sLocationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
		String sUserEmail = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
		
		Map<String, String> postParametersMap = new HashMap<String, String>();
		postParametersMap.put("appid", AppManager.getInstance().getAppId());
		postParametersMap.put("locationid", sLocationId);
		postParametersMap.put("email", sUserEmail);
		postParametersMap.put("zipcode", sBillingZipCode);
		postParametersMap.put("planid", planId);
		postParametersMap.put("amount", sAmount);
		
		String url = "https://api.carwash-app.example/ws/mobile/processbillingzipcode.php";
		
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				Log.i("INFO", "Web Service Response (Process Billing ZIP Code) = [" + response.toString() + "]");

				try
				{
					// Check if an Error Occurred
					
					boolean bErrorOccurred = response.getBoolean("error");
					
					if (bErrorOccurred)
					{
						String errorMessage = response.getString("errorMessage");
						displayError("Error", errorMessage);
					}
					else
					{
						// Get Updated Sales Tax Values

						String sNewSalesTaxAmount = response.getString("salesTaxAmount");
						// This value is only logged, yet a missing key still raises JSONException
						// and takes the generic error path without saving anything.
						String sPlanIdSalesTax = response.getString("stripeSubscriptionPlanIdSalesTax");
						String sNewSalesTaxRate = response.getString("salesTaxRate");
						
						SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
						SharedPreferences.Editor profileEditor = sharedPreferences.edit();
						// The ZIP is stored only after the server accepts it, so a rejected ZIP is
						// never kept for later calculations.
						profileEditor.putString("com.brarotra.BraroTraCarWash.KEY_BILLING_ZIP_CODE", sBillingZipCode);
						profileEditor.commit();
						
						Log.i("INFO", "ZIP Code Received... Sales Tax Amount [" + sNewSalesTaxAmount + "], Sales Tax Rate [" + sNewSalesTaxRate + "], Sales Tax Plan ID [" + sPlanIdSalesTax + "]");

						// Save Sales Tax Values for Later (when Submitting Order)
						
						sSalesTaxRate = sNewSalesTaxRate;
						sSalesTaxAmount = sNewSalesTaxAmount;
						salesTaxCalculationComplete = true;
						refreshView();
					}
				}
				catch (JSONException exception)
				{
					Log.i("INFO", "Error Parsing JSON (Process Billing ZIP Code)... Message [" + exception.getMessage() + "]");
					displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
				}
            }
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Log.i("INFO", "Error in Web Service Response (Process Billing ZIP Code)... Error Message [" + error.getMessage() + "]");
				displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
			}
		};
		
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(postParametersMap), successListener, errorListener)
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError
			{
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
				return headers;
			}
		};
		
		jsObjRequest.setShouldCache(false);
		
		// Set the Request to Never Time Out and Retry

		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		AppManager.getInstance().httpRequestQueue.add(jsObjRequest);
		Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParametersMap.toString() + "]");
	}
	
	/**
	 * Asks the server whether the chosen vehicle may take the chosen plan, and disables the
	 * register button until a parsed reply calls refreshView. If the request fails or the reply
	 * cannot be parsed, only an error is shown and refreshView is not called, so the button stays
	 * disabled.
	 */
	private void verifyWashClubVehiclePlan()
	{
		Log.i("INFO", "Verify Wash Club Vehicle Plan");
		
		registerButton.setEnabled(false);

		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String sLocationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
		String sUserEmail = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");

		@SuppressWarnings("unchecked")
		HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		String sVehicleId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID");
		String sPlanId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID");
		
		Map<String, String> postParametersMap = new HashMap<String, String>();
		postParametersMap.put("appid", AppManager.getInstance().getAppId());
		postParametersMap.put("locationid", sLocationId);
		postParametersMap.put("email", sUserEmail);
		postParametersMap.put("vehicleid", sVehicleId);
		postParametersMap.put("planid", sPlanId);
		
		String url = "https://api.carwash-app.example/ws/mobile/verifywashclubvehicleplan.php";
		
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				Log.i("INFO", "Web Service Response (Verify Wash Club Vehicle Plan) = [" + response.toString() + "]");

				try
				{
					// Check if an Error Occurred
					
					boolean bErrorOccurred = response.getBoolean("error");
					
					if (bErrorOccurred)
					{
						// Display Error Message

						String errorMessage = response.getString("errorMessage");
						// The title tells the user the vehicle and plan pair was rejected; the
						// server supplies the reason.
						displayError("Invalid Selection", errorMessage);
						
						// Clear Vehicle Information
						
						@SuppressWarnings("unchecked")
						HashMap<String, String> updatedParametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
						// Empty vehicle values make refreshView show the select-vehicle prompt
						// and, unless the vehicle view is skipped, keep registration disabled.
						updatedParametersMap.put("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID", "");
						updatedParametersMap.put("com.brarotra.BraroTraCarWash.KEY_VEHICLE_DESCRIPTION", "");
					}
					
					// Redraws on both branches, so an accepted pair re-enables the button that was
					// disabled at the start of this method.
					refreshView();
				}
				catch (JSONException exception)
				{
					Log.i("INFO", "Error Parsing JSON (Verify Wash Club Vehicle Plan)... Message [" + exception.getMessage() + "]");
					displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
				}
            }
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Log.i("INFO", "Error in Web Service Response (Verify Wash Club Vehicle Plan)... Error Message [" + error.getMessage() + "]");
				displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
			}
		};
		
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(postParametersMap), successListener, errorListener)
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError
			{
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
				return headers;
			}
		};
		
		jsObjRequest.setShouldCache(false);
		
		// Set the Request to Never Time Out and Retry
		
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		
		AppManager.getInstance().httpRequestQueue.add(jsObjRequest);
		Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParametersMap.toString() + "]");
	}
}
