/*
 * Shows the wash-club screen that comes before the kiosk QR scan, using the parameter map passed
 * in the fragment arguments. When the selection is a discount club, it saves the selection to
 * shared preferences, and it saves any extras order reference the same way. It then writes the
 * stored extras reference back into the map before the scan button hands that map to the host
 * TabsActivity. The rest of onViewCreated fills the logo and texts, styles the button from
 * appContent, starts the slide-in animations and may speak a prompt. The context field is valid
 * only between onAttach and onDetach.
 */
package com.brarotra.BraroTraCarWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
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

public class CarWashMemberClubQrCodeAutomaticFragment extends Fragment {
    /**
     * Host context, set by onAttachToContext and cleared in onDetach; Picasso and AnimationUtils
     * in onViewCreated depend on it being set.
     */
    Context context;
    FrameLayout frameLayout;

    /**
     * Both onAttach overloads route to onAttachToContext, so the context field gets set whichever
     * one the platform calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Single place that stores the host so both attach paths behave the same.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_automatic, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onViewCreated...");

        // Requires arguments carrying a Serializable HashMap under this key; the map is raw, so
        // every value read below is cast to String and is null when its key is absent.
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final String id = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID");
        final String name = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME");
        final String planId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID");
        final String vehicleId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID");
        final String orderReferenceId = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
        final String discountClub = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        final String posType = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_POS_TYPE");
        // Defaults to an empty string when the extras key is missing, so the isEmpty check below
        // never sees null.
        String extrasOrderReferenceIdTemp = "";
        if (parametersMap.get("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") != null) {
            extrasOrderReferenceIdTemp = (String) parametersMap.get("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID");
        }
        final String extrasOrderReferenceId = extrasOrderReferenceIdTemp;

        // discountClub must be present, since equals is called on it; only the exact value "Y"
        // saves the six club fields.
        if (discountClub.equals("Y")) {

            // store the discount club information
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", id);
            editor.putString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", name);
            editor.putString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", planId);
            editor.putString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", vehicleId);
            editor.putString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", orderReferenceId);
            editor.putString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", posType);
            // commit writes synchronously, so the values are stored before the read further down.
            editor.commit();
        }

        // An empty extras reference writes nothing, so a value saved on an earlier visit stays in
        // preferences.
        if (!extrasOrderReferenceId.isEmpty()) {
            // store the extras reference information
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", extrasOrderReferenceId);
            editor.commit();
        }

        // Replaces the map's extras reference with the stored one. If this visit passed "" but an
        // earlier visit saved "A1", the map now carries "A1"; with nothing ever saved it carries
        // "".
        parametersMap.put("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID", preferences.getString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", ""));


        // download and display the app logo image
        final String appLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        ImageView appLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        Picasso.with(context).load(appLogoImageUrl).into(appLogoImageView);

        // display the discount club name
        final TextView discountClubNameTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_program_name);
        discountClubNameTextView.setText(name);

        // redirect to scan qr code on touch
        final Button scanQrCodeButton = (Button) view.findViewById(R.id.button_car_wash_member_club_scan_qr_code);
        // The listener passes the map as modified above, and the cast requires the host activity
        // to be a TabsActivity.
        scanQrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed SCAN QR CODE...");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomaticScan", "", false, parametersMap);
            }
        });

        // set the scan QR code button background gradient
        String backgroundColorStringTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString
                ("buttonEnabledBackgroundColorTopLeft");
        String backgroundColorStringBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString
                ("buttonEnabledBackgroundColorBottomRight");
        // Each flag becomes true only for a value that is non-empty, is not the literal text
        // "null", and contains "rgb".
        boolean topLeftColorSet = false;
        boolean bottomRightColorSet = false;
        GradientDrawable gradientDrawable = null;

        // For example, "rgb(0,120,255)" sets the flag, while "#0078FF" or "" leaves it false.
        if ((backgroundColorStringTopLeft != null) && (!"null".equals(backgroundColorStringTopLeft)) && (!backgroundColorStringTopLeft.isEmpty())) {
            if (backgroundColorStringTopLeft.indexOf("rgb") >= 0) {
                topLeftColorSet = true;
            }
        }

        if ((backgroundColorStringBottomRight != null) && (!"null".equals(backgroundColorStringBottomRight)) && (!backgroundColorStringBottomRight.isEmpty())) {
            if (backgroundColorStringBottomRight.indexOf("rgb") >= 0) {
                bottomRightColorSet = true;
            }
        }

        // The gradient needs both colours. If either is unusable, the button keeps the background
        // from the layout.
        if (topLeftColorSet && bottomRightColorSet) {
            int[] GRADIENT_COLOR = {AppManager.getInstance().getColorWithRGB(backgroundColorStringTopLeft), AppManager.getInstance().getColorWithRGB(backgroundColorStringBottomRight)};
            // TOP_BOTTOM puts the first colour at the top edge and the second at the bottom.
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, GRADIENT_COLOR);
            // The 8 dp radius is converted to pixels before use.
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            scanQrCodeButton.setBackground(gradientDrawable);
        }

        // build the component slide in animations
        Animation topSlideInFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation leftSlideInFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation bottomSlideInFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        final TextView thankYouTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_thank_you);
        final TextView instructionsTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_instructions);

        String instructionsTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("qrCodeActivationInstructionsWashClub");
        // An empty style value falls back to the built-in instructions text.
        if (instructionsTitle.isEmpty()) {
            instructionsTitle = "Ready to start your wash?\n\nJust press the button below\nwhen the wash is available\nand scan the QR code\non the payment kiosk";
        }
        instructionsTextView.setText(instructionsTitle);

        // set the component slide in animations
        appLogoImageView.startAnimation(topSlideInFadeInAnimation);
        thankYouTextView.startAnimation(leftSlideInFadeInAnimation);
        discountClubNameTextView.startAnimation(leftSlideInFadeInAnimation);
        instructionsTextView.startAnimation(leftSlideInFadeInAnimation);
        scanQrCodeButton.startAnimation(bottomSlideInFadeInAnimation);

        // speak the text if instructed to do so
        String textToSpeak = AppManager.getInstance().appContent.optJSONObject("styles").optString
                ("speakTextMemberWashRedemptionQrCodeAutomatic");
        // Speech runs only when the style entry holds text; an empty or missing entry stays
        // silent.
        if (!textToSpeak.isEmpty()) {
            AppManager.getInstance().speakText(textToSpeak);
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onDetach...");
        super.onDetach();
        // Cleared after detach, so any code running later sees a null context.
        context = null;
    }
}
