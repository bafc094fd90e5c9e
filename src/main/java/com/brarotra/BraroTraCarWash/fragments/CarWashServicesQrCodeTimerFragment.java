/*
 * Shows the confirmation screen for a timer car-wash order and hands off to a scan screen. When
 * the view is created, it reads the order values from the fragment's arguments, writes them to
 * shared preferences, shows the logo and program name, and animates the content in. The context
 * saved during attach is used for image loading and animation lookup, and it is cleared on detach.
 * Pressing the scan button asks the hosting TabsActivity to display the scan fragment, forwarding
 * the same parameter map. The arguments must already hold that map when the view is created.
 */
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

import java.util.HashMap;

public class CarWashServicesQrCodeTimerFragment extends Fragment {

    /**
     * Holds the host context from attach until detach; it is null outside that window.
     */
    Context context;
    FrameLayout frameLayout;

    /**
     * Both attach overloads pass through onAttachToContext, so the context is stored whichever of
     * them the platform calls.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * This is the only place that stores the context, shared by both attach paths.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onCreateView...");

        // The inflated layout is not attached to the container here, because the fragment
        // framework adds the returned view itself.
        return inflater.inflate (
            R.layout.fragment_car_wash_services_qr_code_timer,
            container,
            false
        );
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onViewCreated...");

        @SuppressWarnings("unchecked")
        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Any key missing from the map yields null here, and that null is passed straight to the
        // editor below.
        String qrCodeTimerOrderReferenceId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_ORDER_REFERENCE_ID");
        String selectedProgramId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID");
        String selectedProgramName = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME");
        String preauthorizationTransactionId = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_TRANSACTION_ID");
        String posType = parametersMap.get("com.brarotra.BraroTraCarWash.KEY_POS_TYPE");

        // Persist the timer order so the scan screen can pick it up later
        SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences(
                "com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY",
                Context.MODE_PRIVATE
        ).edit();

        editor.putString(
                "com.brarotra.BraroTraCarWash.KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID",
                qrCodeTimerOrderReferenceId
        );

        editor.putString(
                "com.brarotra.BraroTraCarWash.KEY_QR_CODE_TIMER_PROGRAM_ID",
                selectedProgramId
        );

        editor.putString(
                "com.brarotra.BraroTraCarWash.KEY_QR_CODE_TIMER_PROGRAM_NAME",
                selectedProgramName
        );

        editor.putString(
                "com.brarotra.BraroTraCarWash.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID",
                preauthorizationTransactionId
        );

        editor.putString(
                "com.brarotra.BraroTraCarWash.KEY_QR_CODE_TIMER_POS_TYPE",
                posType
        );

        // Commit writes synchronously on the UI thread, so the stored order is persisted before
        // any button click can be handled.
        editor.commit();

        // The logo URL comes from the app's content JSON under the carwashservices object.
        String logoUrl = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");

        ImageView appLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);

        // Picasso loads the image asynchronously into the view, using the context stored at attach
        // time.
        Picasso.with(context).load(logoUrl).into(appLogoImageView);

        TextView programNameTextView = (TextView) view.findViewById(R.id.text_car_wash_services_program_name);
        programNameTextView.setText(selectedProgramName);

        Button scanQrCodeButton = (Button) view.findViewById(R.id.button_car_wash_services_scan_qr_code);

        // The listener captures parametersMap, so the next screen receives exactly the values
        // persisted above.
        scanQrCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed SCAN QR CODE...");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment(
                    "CarWashServicesQrCodeTimerScan",
                    "",
                    false,
                    parametersMap
                );
            }
        });

        // Each animation is loaded once. The left-slide animation is shared by three views, so
        // they move in together.
        final Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        final Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        final Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        TextView thankYouTextView = (TextView) view.findViewById(R.id.text_car_wash_services_thank_you);

        TextView instructionsTextView = (TextView) view.findViewById(R.id.text_car_wash_services_instructions);

        // Animations start only after every view has been populated, so content slides in already
        // filled.
        appLogoImageView.startAnimation(slideInTopFadeInAnimation);
        thankYouTextView.startAnimation(slideInLeftFadeInAnimation);
        programNameTextView.startAnimation(slideInLeftFadeInAnimation);
        instructionsTextView.startAnimation(slideInLeftFadeInAnimation);
        scanQrCodeButton.startAnimation(slideInBottomFadeInAnimation);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onDetach...");
        super.onDetach();
        // The context is cleared after the superclass detach so this fragment no longer keeps the
        // former host reachable.
        context = null;
    }
}
