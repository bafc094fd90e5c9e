package com.brarotra.BraroTraCarWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarotra.BraroTraCarWash.R;
import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Shows the selected member club program with the club logo and stores the current selection under
 * the timer keys in shared preferences. It then hands off to the QR code scan screen.
 */
public class CarWashMemberClubQrCodeTimerFragment extends Fragment {

    //kept as an instance variable so it can be used while building the view
    //and released again within the onDetach method
    Context context;

    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onAttach(Context)...");

        //call the common method that we will use to save the context(s)
        onAttachToContext(context);
    }

    /**
     * On newer platform versions the default onAttach(Context) calls this overload as well, so
     * both can run for one attach. Both store the same object, so the second call just overwrites
     * the first.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onAttach(Activity)...");

        //call the common method that we will use to save the context(s)
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {

        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onCreateView...");

        //return the inflated fragment...
        return inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_timer, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onViewCreated...");

        // Whatever reads these timer keys back has to open the same preferences file name and use
        // the same key strings.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        //we need to get the bundle parameters...
        Bundle bundle = getArguments();

        //we need to cast it to the proper type of collection
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        //we need to get some defaults from the current bundle parameters...
        String selectedProgramId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID");
        String selectedProgramName = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME");
        String selectedPlanId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID");
        String vehicleId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID");
        // Only the order reference id falls back to an empty string when absent. The other four
        // values are stored as they are, and putString with a null value removes that key instead
        // of storing it.
        String carWashMemberDiscountClubOrderReferenceId = (parametersMap.get("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") == null ? "" : (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID"));

        //let's now update the appropriate keys in the shared preferences...
        SharedPreferences.Editor editor_carWashMemberTimerPreference = sharedPreferences.edit();
        // These five keys are written together and committed synchronously below, so they are on
        // disk before the user can tap SCAN QR CODE and leave this screen.
        editor_carWashMemberTimerPreference.putString("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", selectedProgramId);
        editor_carWashMemberTimerPreference.putString("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", selectedProgramName);
        editor_carWashMemberTimerPreference.putString("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", selectedPlanId);
        editor_carWashMemberTimerPreference.putString("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", vehicleId);
        editor_carWashMemberTimerPreference.putString("com.brarotra.BraroTraCarWash.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", carWashMemberDiscountClubOrderReferenceId);

        //commit all of the changes to persist them...
        editor_carWashMemberTimerPreference.commit();

        //get the car wash member club logo url from the app content...
        JSONObject carWashMemberClubJSONObject = AppManager.getInstance().appContent.optJSONObject("carwashmembership");
        String appLogoDownloadUrl = carWashMemberClubJSONObject.optString("carWashLogoImageUrl");

        ImageView appLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        // Context is set in onAttach and cleared only in onDetach, so it is non-null while the
        // view is being built here.
        Picasso.with(context).load(appLogoDownloadUrl).into(appLogoImageView);

        //the TextView to hold the selected program's name...
        TextView selectedProgramNameTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_program_name);
        selectedProgramNameTextView.setText(selectedProgramName);

        final Button scanQrCodeButton = (Button) view.findViewById(R.id.button_car_wash_member_club_scan_qr_code);

        //listener to respond when the user taps on the SCAN QR CODE button...
        //it opens the QR code scan screen of the member club!!!
        scanQrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed SCAN QR CODE...");

                //play a button style sound...
                v.playSoundEffect(SoundEffectConstants.CLICK);

                //call the instance level reference to the parent activity...
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimerScan", "", false, parametersMap);
            }
        });

        //ANIMATIONS!!!
        final Animation animSlideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        final Animation animSlideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        final Animation animSlideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        //we need to hold some references to the different elements we're going to animate...
        TextView textThankYou = (TextView) view.findViewById(R.id.text_car_wash_member_club_thank_you);
        TextView textInstructions = (TextView) view.findViewById(R.id.text_car_wash_member_club_instructions);

        //ok, let's now apply the animations...
        //IMAGES !!!
        appLogoImageView.startAnimation(animSlideInTopFadeIn);

        //TEXTS !!!
        textThankYou.startAnimation(animSlideInLeftFadeIn);
        // One Animation instance drives all three text views, so they slide in together with the
        // same timing.
        selectedProgramNameTextView.startAnimation(animSlideInLeftFadeIn);
        textInstructions.startAnimation(animSlideInLeftFadeIn);

        //BUTTONS !!!
        scanQrCodeButton.startAnimation(animSlideInBottomFadeIn);
    }

    @Override
    public void onStart() {

        // Only logs the lifecycle step and adds no work around the super call.
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onDetach...");

        // The context is cleared after super.onDetach(), so the fragment no longer refers to the
        // activity once it is detached. Code that runs after detach must not use it.
        super.onDetach();

        //make sure to release the resources of the internal context that you have here in memory...
        this.context = null;
    }
}
