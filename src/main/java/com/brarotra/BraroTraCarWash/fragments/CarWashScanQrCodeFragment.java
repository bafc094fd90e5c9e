package com.brarotra.BraroTraCarWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarotra.BraroTraCarWash.R;
import com.brarotra.BraroTraCarWash.activities.BaseActivity;
import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONObject;

public class CarWashScanQrCodeFragment extends Fragment {

    Context context = null;
    BroadcastReceiver broadcastReceiver;
    float currentScreenBrightness;
    TextView qrCodeId;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        // Both onAttach overloads store the context here, so it is set whichever one the platform
        // calls.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onCreate...");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_scan_qr_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onViewCreated...");

        //get User Info from shared preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean userLoggedIn = sharedPreferences.getBoolean("com.brarotra.BraroTraCarWash.KEY_USER_LOGGED_IN", false);

        //get Fragment ID from Bundle Parameters
        String fragmentId = getArguments().getString("FRAGMENT_ID");
        String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        //if user is not logged in, then redirect to Account Overview and save the current fragment ID and parameters
        if (!userLoggedIn) {
            HashMap<String, String> fragmentParametersMap = new HashMap<String, String>();
            fragmentParametersMap.put("com.brarotra.BraroTraCarWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
            fragmentParametersMap.put("com.brarotra.BraroTraCarWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
            // The map holds only strings, so the boolean is stored as "Y" or "N".
            fragmentParametersMap.put("com.brarotra.BraroTraCarWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton == true ? "Y" : "N"));
            fragmentParametersMap.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Benefits Await");
            fragmentParametersMap.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Sign up to enable in-app payments and\nenjoy the convenience and hassle-free\nclean car experience.");
            fragmentParametersMap.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
            fragmentParametersMap.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so you\ncan start making in-app purchases.");
            fragmentParametersMap.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");
            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, fragmentParametersMap);
            // Returning here skips all view setup and the QR request, so nothing past this point
            // runs for a logged-out user.
            return;
        }

        //update the title text with the title passed in
        ((TextView) view.findViewById(R.id.top_toolbar_car_wash_scan_qr_code_title)).setText(getArguments().getString("MENU_ITEM_TITLE"));

        //update welcome message including user's first name
        String welcome = AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_WELCOME");
        String userFirstName = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_FIRST_NAME", "");
        // For example, "Welcome" with first name "Sam" gives "Welcome, Sam!", and with no stored
        // name gives "Welcome!".
        welcome = userFirstName.isEmpty() ? welcome + "!" : welcome + ", " + userFirstName + "!";
        ((TextView) view.findViewById(R.id.text_car_wash_scan_qr_code_welcome)).setText(welcome);

        //get the app content for Car Wash Membership
        final JSONObject jsonCarWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership");

        //update QR code instructions
        String qrCodeInstructions = jsonCarWashMembership.optString("carWashScanQrCodeInstructions");
        ((TextView) view.findViewById(R.id.text_car_wash_scan_qr_code_instructions)).setText(qrCodeInstructions);

        //invoke web service to retrieve QR code and then update the image with the result
        String userEmail = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
        // The image URL is keyed by app ID and the stored email. Picasso fetches it in the
        // background and sets the image when it arrives.
        String webServiceAddress = "https://www.service.example/ws/mobile/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(userEmail);
        ImageView qrCodeImageView = (ImageView) view.findViewById(R.id.img_car_wash_scan_qr_code);
        Picasso.with(context).load(webServiceAddress).into(qrCodeImageView);

        // qrCodeId must be assigned before refreshView, which writes the user ID into it.
        qrCodeId = ((TextView) view.findViewById(R.id.text_car_wash_scan_qr_code_id));

        //call function to refresh the view
        refreshView();

    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onStart...");
        super.onStart();

        //set current screen brightness to highest setting
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        // The saved value is restored in onStop, so onStart and onStop must stay paired. A
        // negative value means the window follows the system brightness, and restoring it hands
        // control back to the system.
        currentScreenBrightness = layoutParams.screenBrightness; //save current setting to restore on Stop
        // BRIGHTNESS_OVERRIDE_FULL is the top of the 0 to 1 brightness range.
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL; //set to highest setting
        getActivity().getWindow().setAttributes(layoutParams);

        //register broadcast receivers for actions from the web service
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brarotra.BraroTraCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new CarWashScanQrCodeFragmentReceiver(this);
        // Each onStart creates a new receiver and stores it in the field, so onStop always
        // unregisters the one registered last.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onStop...");
        super.onStop();

        //restore screen brightness back to the saved value
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        layoutParams.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(layoutParams);

        //unregister broadcast receivers for actions from the web service
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onDetach...");
        super.onDetach();
        context = null;
    }

    private void refreshView() {

        Log.i("INFO", "Refresh Scan QR Code View...");

        //get App Content for Settings
        AppManager appManager = AppManager.getInstance();
        JSONObject jsonSettings = appManager.appContent.optJSONObject("settings");
        //get User ID from the settings App Content and display in the view
        String userId = jsonSettings.optString("userId");
        //if User ID from settings is null, then request the updated settings App Content and display an empty ID for now
        if (userId == null || "null".equals(userId)) {
            ((BaseActivity) getActivity()).getAppContent("com.brarotra.BraroTraCarWash.SOURCE_UPDATED_USER_ID");
            userId = "";
        }
        //update the view with the User ID
        qrCodeId.setText(userId);
    }

    /**
     * Always returns to the home dashboard with no back button and no parameters.
     */
    public void onBackPressed() {
        Log.i("INFO", "On Back Pressed... [" + CarWashScanQrCodeFragment.this.toString() + "]");
        getView().playSoundEffect(SoundEffectConstants.CLICK);
        //display Home Dashboard Fragment
        ((TabsActivity) getActivity()).displayFragment("HomeDashboard", "", false, null);
    }

    /**
     * Holds the fragment so a broadcast can refresh it. App content broadcasts from any other
     * source are ignored.
     */
    public class CarWashScanQrCodeFragmentReceiver extends BroadcastReceiver {

        private CarWashScanQrCodeFragment fragment = null;

        //constructor with reference to the Fragment so we can call the Fragment's functions
        public CarWashScanQrCodeFragmentReceiver(CarWashScanQrCodeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashScanQrCodeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            if (intent.getAction().equals("com.brarotra.BraroTraCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                // The intent is expected to carry extras with a SOURCE string, because both
                // getExtras() and the source are dereferenced without a check.
                String source = intent.getExtras().getString("com.brarotra.BraroTraCarWash.SOURCE");
                if (source.equals("com.brarotra.BraroTraCarWash.SOURCE_UPDATED_USER_ID")) {
                    //refresh the view with the new content
                    fragment.refreshView();
                }
            }
        }
    }

}
