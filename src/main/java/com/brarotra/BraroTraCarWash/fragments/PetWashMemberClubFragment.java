/*
 * Gates a pet wash membership screen on login and purchase status, then shows an invitation with a
 * styled continue button. onViewCreated sends logged-out users to the account overview and
 * already-purchased members to the summary screen. Otherwise it disables the button, calls
 * getAppContent with a membership-refresh source tag, and fills the logo, text and colours from
 * the shared AppManager appContent JSON. The receiver, registered in onStart and unregistered in
 * onStop, watches for the content-received action carrying that same tag and calls
 * checkPurchasedStatus. That method reads appContent again and either leaves for the summary or
 * re-enables the button.
 */
package com.brarotra.BraroTraCarWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarotra.BraroTraCarWash.R;
import com.brarotra.BraroTraCarWash.activities.BaseActivity;
import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class PetWashMemberClubFragment extends Fragment {

	/**
	 * Replaced with a new instance on every onStart and unregistered in onStop, so it always holds
	 * the current registration.
	 */
	BroadcastReceiver broadcastReceiver;
	
	/**
	 * Stored by whichever onAttach overload runs and cleared in onDetach; Picasso uses it to load
	 * the logo.
	 */
	Context context;
	
	/**
	 * Assigned only on the logged-in path of onViewCreated and later enabled by
	 * checkPurchasedStatus once refreshed content arrives.
	 */
	Button continueButton;
	FrameLayout frameLayout;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);  
		Log.i("INFO", "Inside PetWashMemberClubFragment onAttach(Context)...");
		onAttachToContext(context);
	}
 
	/**
	 * Both overloads store the same host, so the context field ends up the same whether one or
	 * both of them run.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);  
		Log.i("INFO", "Inside PetWashMemberClubFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}
	
	private void onAttachToContext(Context c) {
		context = c;
	}	
	
	/**
	 * Keeps an explicit fragment reference so onReceive can call checkPurchasedStatus on the
	 * instance that registered it.
	 */
	public class PetWashMemberClubFragmentReceiver extends BroadcastReceiver {

		private PetWashMemberClubFragment fragment = null;
		
		public PetWashMemberClubFragmentReceiver(PetWashMemberClubFragment f) {
			fragment = f;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {

			String message = "PetWashMemberClubFragmentReceiver Got Intent Action [" + intent.getAction() + "]";
			Log.i("", message);
			if (intent.getAction().equals("com.brarotra.BraroTraCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
				// The same action may serve other content refreshes; only broadcasts whose SOURCE
				// extra is the membership-refresh tag passed to getAppContent update this screen.
				if (intent.getExtras().getString("com.brarotra.BraroTraCarWash.SOURCE").equals("com.brarotra.BraroTraCarWash.SOURCE_PET_WASH_MEMBERSHIP_REFRESH")) {
					// Just Refreshed the App Content...
					// Now update the Fragment UI
					fragment.checkPurchasedStatus();
				}
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();  
		Log.i("INFO", "Inside PetWashMemberClubFragment onStart...");
		// Registering here and unregistering in onStop limits delivery to while the fragment is
		// started.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.brarotra.BraroTraCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
		broadcastReceiver = new PetWashMemberClubFragmentReceiver(this);
		getActivity().registerReceiver(broadcastReceiver, intentFilter);
	}
	
	@Override
	public void onStop() {
		super.onStop();  
		Log.i("INFO", "Inside PetWashMemberClubFragment onStop...");
		getActivity().unregisterReceiver(broadcastReceiver);
	}
	
	/**
	 * The framework recreates fragments through a public no-argument constructor, so state comes
	 * from arguments rather than constructor parameters.
	 */
	public PetWashMemberClubFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside PetWashMemberClubFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO", "Inside PetWashMemberClubFragment onCreateView...");
		return inflater.inflate(R.layout.fragment_pet_wash_member_club, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("INFO", "Inside PetWashMemberClubFragment onViewCreated...");
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		// A missing flag reads as false, so a user with no stored login state is treated as logged
		// out.
		boolean bUserLoggedIn = sharedPreferences.getBoolean("com.brarotra.BraroTraCarWash.KEY_USER_LOGGED_IN", false);
		
		// The caller of displayFragment must supply these three arguments; they are forwarded so
		// the user can be returned here after logging in.
		String fragmentId = getArguments().getString("FRAGMENT_ID");
		String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
		boolean bIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
		
		if (bUserLoggedIn == false) {
			// Not logged in: send the user to the account overview, remembering where to return afterwards
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("com.brarotra.BraroTraCarWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
			map.put("com.brarotra.BraroTraCarWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
			// The map holds only strings, so the boolean is encoded, for example true becomes "Y".
			map.put("com.brarotra.BraroTraCarWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (bIncludeBackButton == true) ? "Y" : "N");
			map.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Membership Awaits");
			map.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean pet experience.");
			map.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Member Sign Up");
			map.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your member updates.");
			map.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your member perks.");
			((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", bIncludeBackButton, map);			
			// Returning here leaves continueButton unassigned and skips all view setup.
			return;
		}
		
		continueButton = (Button)view.findViewById(R.id.button_pet_wash_member_club_continue);		
		// optJSONObject and optString yield an empty string for a missing key, so equals("Y") gets
		// a plain non-match. The value is captured once, and the click listener below tests this
		// captured value, not refreshed content.
		final String sPurchasedPetWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
		Log.i("INFO", "Pet Wash Membership Purchased [" + sPurchasedPetWashMembership + "]");
		if (sPurchasedPetWashMembership.equals("Y")) {
			((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
			return;
		}
		// Keep the button disabled until the refreshed app content confirms the purchase status
		continueButton.setEnabled(false);
		((BaseActivity)getActivity()).getAppContent("com.brarotra.BraroTraCarWash.SOURCE_PET_WASH_MEMBERSHIP_REFRESH");
		// Picasso loads the logo URL asynchronously into the ImageView using the attached context.
		String url = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
		ImageView imageView = (ImageView)view.findViewById(R.id.img_pet_wash_member_club_app_logo);
		Picasso.with(context).load(url).into(imageView);		
		String text = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("petWashMemberClubInvitationText");
		TextView textView = (TextView)view.findViewById(R.id.text_pet_wash_member_club_overview);
		textView.setText(text);
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("INFO", "Pressed CONTINUE...");
				v.playSoundEffect(SoundEffectConstants.CLICK);
				if (sPurchasedPetWashMembership.equals("Y")) {
					((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
				} else {
					HashMap<String, String> map = new HashMap<String, String>();
					// Marks this screen as the origin for the plan selection screen.
					map.put("com.brarotra.BraroTraCarWash.KEY_PREVIOUS_FRAGMENT_ID", "PetWashMemberClub");
					((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSelectPlan", "", false, map);
				}
			}
		});
		
		// Style colours are strings that must contain "rgb" to be converted by getColorWithRGB; an
		// empty string means the style is not set.
		String textColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
		String buttonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
		
		TextView tvTitle = (TextView)view.findViewById(R.id.text_pet_wash_member_club_title);
		TextView tvOverview = (TextView)view.findViewById(R.id.text_pet_wash_member_club_overview);
		
		String backgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
		String backgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
						
		// A gradient needs both corner colours to be non-null, not the literal text "null",
		// non-empty and containing "rgb". For example, a valid top-left value with an empty
		// bottom-right value gives false and falls through to the solid colour.
		boolean gradientAvailable = (((backgroundColorTopLeft != null) && (("null".equals(backgroundColorTopLeft) == false) && (backgroundColorTopLeft.isEmpty() == false) && (backgroundColorTopLeft.indexOf("rgb") >= 0))) && ((backgroundColorBottomRight != null) && (("null".equals(backgroundColorBottomRight) == false) && (backgroundColorBottomRight.isEmpty() == false) && (backgroundColorBottomRight.indexOf("rgb") >= 0)))) ? true : false;
		
		if ((textColor.isEmpty() == false) && (textColor.indexOf("rgb") >= 0)) { 
			int intColor = AppManager.getInstance().getColorWithRGB(textColor);
			tvTitle.setTextColor(intColor);
			tvOverview.setTextColor(intColor);
		}
		if (gradientAvailable) {
			// Gradient
			int resColorTopLeft = AppManager.getInstance().getColorWithRGB(backgroundColorTopLeft);
			int resColorBottomRight = AppManager.getInstance().getColorWithRGB(backgroundColorBottomRight);
			int[] colors = {resColorTopLeft, resColorBottomRight };
			// TOP_BOTTOM places the first colour at the top edge and the second at the bottom,
			// despite the top-left and bottom-right key names.
			GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
			// An 8 dp radius is converted to pixels so the rounding looks the same across screen
			// densities.
			gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
			gd.setShape(GradientDrawable.RECTANGLE);
			continueButton.setBackground(gd);
		} else {
			// If neither the gradient nor the solid colour is configured, the button keeps its
			// background from the layout.
			if ((buttonColor.isEmpty() == false) && (buttonColor.indexOf("rgb") >= 0)) {
				int intColor = AppManager.getInstance().getColorWithRGB(buttonColor);
				GradientDrawable gd = new GradientDrawable();
				gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
				gd.setShape(GradientDrawable.RECTANGLE);
				gd.setColor(intColor);
				continueButton.setBackground(gd);
			}
		}		
		
	}
	
	@Override
	public void onDetach() {
		Log.i("INFO", "Inside PetWashMemberClubFragment onDetach...");
		super.onDetach();
		// Dropping the host reference after detach stops later code from using a detached context.
		context = null;
	}		

	
	/**
	 * Runs when the refresh broadcast arrives, after onViewCreated disabled the button. A
	 * purchased value of "Y" navigates to the summary; any other value, including an empty one,
	 * enables continue.
	 */
	private void checkPurchasedStatus() {
		String sPurchasedPetWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
		Log.i("INFO", "Check Purchased Status... Purchased [" + sPurchasedPetWashMembership + "]");
		if (sPurchasedPetWashMembership.equals("Y")) {
			((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
		} else {
			continueButton.setEnabled(true);
		}		
	}
	
}
