/*
 * Shows the signed-in user's loyalty points balance and a list of rewards, read from the app
 * content JSON held by AppManager, and lets the user redeem a reward. onViewCreated either hands
 * off to the account sign-in screen or styles the view and calls refreshView, which rebuilds the
 * reward rows through LoyaltyRewardItemArrayAdapter. A REDEEM click with enough points opens a
 * confirm dialog. Its YES button sends a GET request to the redeem web service, and on success the
 * fragment asks the activity to reload app content under a refresh source tag.
 * LoyaltyPointsFragmentReceiver is registered between onStart and onStop; it catches the
 * app-content broadcast for that tag and calls refreshView again, so the new balance and button
 * states appear.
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
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.brarotra.BraroTraCarWash.R;
import com.brarotra.BraroTraCarWash.activities.BaseActivity;
import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be a TabsActivity on the signed-out path and a BaseActivity after a
 * redemption, because getActivity() is cast to each without a type check.
 */
public class LoyaltyPointsFragment extends Fragment {

    /**
     * Assigned in onViewCreated. refreshView sets a fresh adapter on it every time it runs, so
     * refreshView must not run before this is assigned.
     */
    ListView listView;
    /**
     * Holds the raw balance string from app content; no number formatting is applied.
     */
    TextView loyaltyPointsBalance;
    /**
     * Replaced by a new adapter on each refreshView. Each new adapter wraps the same rewardItems
     * list.
     */
    LoyaltyRewardItemArrayAdapter loyaltyRewardItemArrayAdapter;
    /**
     * Shared by the fragment and its adapter. refreshView clears and refills this one list in
     * place, and getView reads rows from it by position.
     */
    ArrayList<LoyaltyPointsRewardItem> rewardItems = new ArrayList<>();
    /**
     * Kept as a field so the Picasso callback, which can run after onViewCreated has returned, can
     * still set the background on it.
     */
    FrameLayout frameLayout;
    /**
     * Set by either onAttach overload and set back to null in onDetach. getView and
     * displayRedeemRewardErrorAlert fall back to getActivity() or the AppManager instance when it
     * is null.
     */
    Context context;
    /**
     * A new receiver is created in each onStart and unregistered in onStop, so one is registered
     * only while the fragment is started.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Both attach overloads funnel into onAttachToContext, so the field is set whether the
     * platform calls the Context form or only the Activity form.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside LoyaltyPointsFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside LoyaltyPointsFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context incomingContext) {
        context = incomingContext;
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside LoyaltyPointsFragment onStart...");
        super.onStart();

        // Register Broadcast Receiver
        IntentFilter filter = new IntentFilter();
        // Only this one action is filtered here; onReceive narrows it further by the SOURCE extra.
        filter.addAction("com.brarotra.BraroTraCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        // The receiver is given this fragment so it can call the private refreshView.
        broadcastReceiver = new LoyaltyPointsFragmentReceiver(this);
        // Because registration happens in onStart, broadcasts sent while the fragment is stopped
        // are not delivered, so a content refresh that finishes then does not redraw this view.
        getActivity().registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside LoyaltyPointsFragment onStop...");
        // The receiver from onStart is removed right after this. unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, so onStart and onStop
        // must stay paired.
        super.onStop();

        // Unregister the Broadcast Receiver
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside LoyaltyPointsFragment onCreate...");
    }

    /**
     * The layout is inflated with attachToRoot false because the framework adds the returned view
     * to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside LoyaltyPointsFragment onCreateView...");

        // Setup the Loyalty Points Fragment
        return inflater.inflate(R.layout.fragment_loyalty_points, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside LoyaltyPointsFragment onViewCreated...");

        // Fetch User Login Status
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Defaults to false when the key was never written, so a fresh install takes the sign-in
        // path.
        boolean userLoggedIn = sharedPreferences.getBoolean("com.brarotra.BraroTraCarWash.KEY_USER_LOGGED_IN", false);

        // Get Arguments from Bundle
        String fragmentIdentifier = getArguments().getString("FRAGMENT_ID");
        // getArguments() must be non-null, since it is used directly. A missing key gives null,
        // and that null is passed on into the override map.
        String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        // getBoolean returns false for an absent key, so the back button is then left out.
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // If User is NOT Logged In, Display the Account Sign Up / Sign In Fragment
        if (!userLoggedIn) {

            // Setup a Map with Custom Properties for Account Sign Up / Sign In Fragment
            HashMap<String, String> propertyOverrides = new HashMap<String, String>();
            // The first three entries carry this fragment's own identifier, menu title and
            // back-button flag into the sign-in flow under pre-login keys.
            propertyOverrides.put("com.brarotra.BraroTraCarWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentIdentifier);
            propertyOverrides.put("com.brarotra.BraroTraCarWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
            // The map holds only strings, so the flag is encoded as text; for example,
            // includeBackButton true is stored as "Y".
            propertyOverrides.put("com.brarotra.BraroTraCarWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");
            // The remaining entries supply localized titles and descriptions for the account
            // overview, sign-up and sign-in screens, worded for loyalty points.
            propertyOverrides.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_YOUR_POINTS_BALANCE"));
            propertyOverrides.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_LOYALTY_POINTS"));
            propertyOverrides.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_SIGN_UP"));
            propertyOverrides.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_BALANCE"));
            propertyOverrides.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_LOYALTY_POINTS"));

            // Display the Account Sign Up / Sign In Fragment
            TabsActivity tabsActivity = (TabsActivity) getActivity();
            // The early return below skips all view setup. On this path listView,
            // loyaltyPointsBalance and frameLayout stay unassigned, and no background or animation
            // work runs.
            tabsActivity.displayFragment("AccountOverview", "Welcome", includeBackButton, propertyOverrides);

            // Exit
            return;
        }

        // Fetch View Background Image Details from App Content
        String sImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");

        // Set the View Background Image
        final ImageView backgroundImageView = new ImageView(view.getContext());
        // Looked up before the Picasso call because the callback writes the background to this
        // field later.
        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_loyalty_points_container);
        // The image is loaded into an ImageView that is never added to the layout here; only its
        // drawable is copied onto frameLayout as the container background. The URL comes from
        // optString, so a missing key gives an empty string, and app content must contain a
        // "styles" object.
        final Context thisContext = view.getContext();
        // Final copy of the URL so the anonymous callback can log it.
        final String thisImageUrl = sImageUrl;
        // Picasso loads asynchronously and calls back on the main thread, so onSuccess or onError
        // may run after this method has returned.
        Picasso.with(thisContext).load(sImageUrl).into(backgroundImageView, new Callback() {

            @Override
            public void onSuccess() {
                // The blur setting is read when the image finishes loading, not when the request
                // was made.
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + thisImageUrl + "]");

                // Fetch App Preference for Blurring Background Images
                String sBlurViewBackgroundImages = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                // If Blurring Images is Enabled, Blur the View Background Image
                if (sBlurViewBackgroundImages.isEmpty() || (!sBlurViewBackgroundImages.isEmpty() && sBlurViewBackgroundImages.equals("Y"))) {

                    // Blurring runs when viewBackgroundImageBlur is empty (key absent) or "Y". Any
                    // other value, such as "N", takes the else branch and uses the unblurred
                    // image.
                    try {

                        // Fetch the Image (Bitmap) from the Image View
                        Bitmap bmp = ((BitmapDrawable) backgroundImageView.getDrawable()).getBitmap();

                        // Scale Down the Bitmap to 25%
                        int nScaledWidth = (int) (bmp.getWidth() * 0.25);
                        // Blurring a quarter-size copy works on one sixteenth of the pixels. Sizes
                        // are truncated to int, so a 1001x601 bitmap becomes 250x150.
                        int nScaledHeight = (int) (bmp.getHeight() * 0.25);
                        // Filter false means nearest-neighbour sampling with no smoothing during
                        // the resize.
                        Bitmap bmpScaledDown = Bitmap.createScaledBitmap(bmp, nScaledWidth, nScaledHeight, false);

                        // Blur the Bitmap
                        Bitmap blurredBitmap = AppManager.getInstance().blurImage(bmpScaledDown);

                        // Scale the Bitmap Up by a Factor of 4
                        int nNewWidth = (int) (blurredBitmap.getWidth() * 4.0);
                        // The factor 4 restores about the original size. A 250x150 result from
                        // blurImage becomes 1000x600, so the earlier truncation can lose up to 3
                        // pixels on each axis.
                        int nNewHeight = (int) (blurredBitmap.getHeight() * 4.0);
                        // Upscaled without filtering as well. The result goes into the ImageView
                        // first, so the getDrawable call that follows returns the blurred image
                        // and not the original.
                        Bitmap bmpScaledUp = Bitmap.createScaledBitmap(blurredBitmap, nNewWidth, nNewHeight, false);

                        // Assign the Blurred Bitmap to the Image View
                        backgroundImageView.setImageBitmap(bmpScaledUp);

                        // Assign Blurred Background Image to the Frame Layout
                        frameLayout.setBackground(backgroundImageView.getDrawable());

                    }
                    catch (OutOfMemoryError outOfMemoryError) {
                        // setImageBitmap is reached only after all three bitmap steps succeed, so
                        // here the ImageView still holds the unblurred image, and that image
                        // becomes the background.
                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + outOfMemoryError.getMessage() + "]");

                        // Assign Regular Background Image to the Frame Layout
                        frameLayout.setBackground(backgroundImageView.getDrawable());
                    }
                }
                else {
                    // Assign Regular Background Image to the Frame Layout
                    frameLayout.setBackground(backgroundImageView.getDrawable());
                }
            }

            @Override
            public void onError() {
                // On failure the frame keeps whatever background its layout defines; nothing else
                // changes.
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        // Fetch the Loyalty Points Container
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.loyalty_points_container);

        // Fetch Virtual Card Gradient Colors from App Content
        String sGradientTopColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientTopColor");
        // optString returns an empty string for a missing key, and the check below treats that as
        // not set.
        String sGradientBottomColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientBottomColor");

        // Both colours must be non-empty and contain "rgb" before the gradient is built. If either
        // fails, the container keeps its layout background.
        if (!sGradientTopColor.isEmpty() && (sGradientTopColor.indexOf("rgb") >= 0) && !sGradientBottomColor.isEmpty() && (sGradientBottomColor.indexOf("rgb") >= 0)) {

            // Create a Gradient Drawable using Top and Bottom Colors
            int colors[] = {AppManager.getInstance().getColorWithRGB(sGradientTopColor), AppManager.getInstance().getColorWithRGB(sGradientBottomColor)};
            // The top colour fades into the bottom colour down the card.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            // The 8 dp corner radius is converted to pixels, so the rounding is the same physical
            // size on every screen density.
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);

            // Apply the Gradient Drawable to the Loyalty Points Container
            relativeLayout.setBackground(gradientDrawable);
        }

        // Assign TextView Items
        loyaltyPointsBalance = (TextView) view.findViewById(R.id.text_loyalty_points_balance);

        // Fetch the ListView Containing the Loyalty Points Reward Items
        listView = (ListView) view.findViewById(R.id.listview_loyalty_points_rewards);

        // Refresh the View
        refreshView();

        // Load Animations
        Animation slideInTopAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        // Both animations load from the context field, which onAttach set before this point.
        Animation slideInLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);

        // Animate Loyalty Points Container and Reward Chart
        RelativeLayout rewardChartLayout = (RelativeLayout) view.findViewById(R.id.loyalty_points_reward_chart_container);
        // The balance card slides in from the top while the reward chart container slides in from
        // the left, and both start together.
        relativeLayout.startAnimation(slideInTopAnimation);
        rewardChartLayout.startAnimation(slideInLeftAnimation);

        // Format the Title TextViews
        TextView textView = (TextView) view.findViewById(R.id.text_loyalty_points_title);
        // Both titles get localized text first and the header font afterwards.
        TextView textView2 = (TextView) view.findViewById(R.id.loyalty_points_reward_chart_title);
        textView.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_LOYALTY_POINTS_FRAGMENT_TITLE") );
        textView2.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_LOYALTY_POINTS_FRAGMENT_CHART_TITLE") );
        AppManager.getInstance().configureHeaderFont(context, textView);
        AppManager.getInstance().configureHeaderFont(context, textView2);
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside LoyaltyPointsFragment onDetach...");

        super.onDetach();

        // After this, code running later in the detached state sees null. getView and
        // displayRedeemRewardErrorAlert check for that and fall back to the activity or the
        // AppManager instance.
        context = null;
    }

    /**
     * Rebuilds the balance text and the reward rows from AppManager's current app content. It
     * needs listView and loyaltyPointsBalance assigned, which onViewCreated does before calling
     * it. App content must hold a "loyaltypoints" object with a "rewards" array, because both are
     * used without null checks.
     */
    private void refreshView () {

        Log.i("INFO", "Refresh View...");

        // Fetch Loyalty Points Balance from App Content and Set the Text View
        String sLoyaltyPointsBalance = AppManager.getInstance().appContent.optJSONObject("loyaltypoints").optString("balance");
        // Shown as the raw string, such as "120". getView parses this same value as an integer for
        // each row.
        loyaltyPointsBalance.setText(sLoyaltyPointsBalance);

        // Clear Reward Items
        rewardItems.clear();

        // Fetch Loyalty Points Reward Items from App Content
        JSONArray rewardsArray = AppManager.getInstance().appContent.optJSONObject("loyaltypoints").optJSONArray("rewards");

        // Add Loyalty Point Reward Items to the Array List
        for (int j = 0; j < rewardsArray.length(); j++) {
            // Each reward object's six fields are read with optString, so a missing field becomes
            // an empty string rather than throwing.
            JSONObject jsonObject = rewardsArray.optJSONObject(j);
            rewardItems.add( new LoyaltyPointsRewardItem(jsonObject.optString("rewardId"), jsonObject.optString("pointsRequired"), jsonObject.optString("balanceReward"), jsonObject.optString("balanceCreditAmount"), jsonObject.optString("title"), jsonObject.optString("imageUrl")) );
        }

        // Create an ArrayAdapter
        loyaltyRewardItemArrayAdapter = new LoyaltyRewardItemArrayAdapter(context, R.layout.list_row_loyalty_points_reward_item, rewardItems);
        // A new adapter over the same rewardItems list is created on every refresh. Each row is
        // drawn again and its redeem state is checked against the balance now in app content.
        listView.setAdapter(loyaltyRewardItemArrayAdapter);
        loyaltyRewardItemArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Builds one row per reward: an image, a title, the points required, and a REDEEM button whose
     * look and click behaviour depend on whether the current balance covers the reward.
     */
    public class LoyaltyRewardItemArrayAdapter extends ArrayAdapter<LoyaltyPointsRewardItem> {

        /**
         * Whatever refreshView passed, which is the fragment's context field at that moment and
         * may be null.
         */
        private final Context context;
        private final int resourceId;
        /**
         * The same list instance as the fragment's rewardItems, so the fragment's clear and refill
         * change what this adapter sees.
         */
        private final List<LoyaltyPointsRewardItem> values;

        public LoyaltyRewardItemArrayAdapter(Context context, int resource, List<LoyaltyPointsRewardItem> values) {
            super(context, resource, values);
            this.context = context;
            this.resourceId = resource;
            this.values = values;
        }

        /**
         * A new row is inflated on every call; convertView is not reused.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Validate the Context
            Context localContext = context;
            // When the adapter was built with a null context, inflation falls back to the host
            // activity, then to the AppManager instance.
            if (localContext == null) {
                if (getActivity() == null) {
                    localContext = AppManager.getInstance();
                }
                else {
                    localContext = getActivity();
                }
            }

            LayoutInflater inflater = (LayoutInflater) localContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            // Fetch Loyalty Points Reward Item
            LoyaltyPointsRewardItem rewardItem = values.get(position);
            // Values are copied into finals so the click listener below can use them.
            final String sRewardItemId = rewardItem.getRewardItemId();
            final String sRewardItemPointsRequired = rewardItem.getPointsRequired();
            final String sBalanceReward = rewardItem.getBalanceReward();
            final String sBalanceCreditAmount = rewardItem.getBalanceCreditAmount();
            final String sRewardItemTitle = rewardItem.getTitle();
            String sRewardItemImageUrl = rewardItem.getImageUrl();

            // Fetch the Redeem Button Background Color from the App Content
            String sIssueRewardButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("loyaltyPointsRedeemButtonColor");

            // Fetch Current Loyalty Points Balance
            String sLoyaltyPointsBalance = AppManager.getInstance().appContent.optJSONObject("loyaltypoints").optString("balance");

            // Enable or Disable the REDEEM Button
            boolean bEnableRedeemButton = false;
            // Both strings are parsed with Integer.valueOf, so they must be integer text. With a
            // balance of 120 and a requirement of 150 the button stays disabled; with a balance of
            // 150 it is enabled, because equality passes.
            if (Integer.valueOf(sLoyaltyPointsBalance) >= Integer.valueOf(sRewardItemPointsRequired)) {
                bEnableRedeemButton = true;
            }

            // Keep the Redeem State for the Click Listener
            final boolean bRedeemReady = bEnableRedeemButton;

            // Fetch Reward Item Image View
            ImageView rewardItemImageView = (ImageView) rowView.findViewById(R.id.img_loyalty_points_reward_item_icon);

            // CENTER_CROP fills the view's bounds and crops the overflow instead of leaving empty
            // bands.
            rewardItemImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Load Image with Picasso and Transform it with Rounded Corners
            int cornerRadiusDp = 5;
            // Rounded corners of 5 dp, not an oval, applied by Picasso after the image is decoded.
            Transformation transformation = new RoundedTransformationBuilder().cornerRadiusDp(cornerRadiusDp).oval(false).build();
            Picasso.with(context).load(sRewardItemImageUrl).transform(transformation).into(rewardItemImageView);

            // Fetch Reward Item Text Views
            TextView rewardTitle = (TextView) rowView.findViewById(R.id.text_loyalty_points_reward_item_title);
            TextView rewardPoints = (TextView) rowView.findViewById(R.id.text_loyalty_points_reward_item_points_required);

            // Assign Reward Title and Points Required
            rewardTitle.setText(sRewardItemTitle);
            // A pointsRequired of "150" is shown as "150 " followed by the localized points label.
            rewardPoints.setText(sRewardItemPointsRequired + " " + AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_LOYALTY_POINTS_FRAGMENT_POINTS"));

            // Setup Redeem Button Drawable
            Drawable buttonDrawable;

            // Setup Redeem Button Drawable (Disabled)
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                // The disabled drawable is the default. Before Lollipop the theme-less getDrawable
                // is used; from Lollipop on, the overload that takes a Theme is called with null.
                buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
            }
            else {
                buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
            }

            // If User Has Sufficient Points to Redeem Reward
            if (bEnableRedeemButton) {

                // Setup Redeem Button Drawable (Standard)
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // Enabled rows swap in the standard button drawable.
                    buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_dialog_yes);
                }
                else {
                    buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_dialog_yes, null);
                }

                // If Redeem Button Background Color Has Been Set, Load the Custom Color
                if (!sIssueRewardButtonColor.isEmpty() && (sIssueRewardButtonColor.indexOf("rgb") >= 0)) {

                    // Create a Button Drawable
                    int nIssueRewardButtonBackgroundColor = AppManager.getInstance().getColorWithRGB(sIssueRewardButtonColor);
                    // A valid custom colour (non-empty and containing "rgb") replaces the standard
                    // drawable with a flat rectangle of that colour and 8 dp corners. Disabled
                    // buttons never get the custom colour.
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    gradientDrawable.setColor(nIssueRewardButtonBackgroundColor);
                    buttonDrawable = gradientDrawable;
                }
            }

            // Setup Redeem Button
            Button redeemButton = (Button) rowView.findViewById(R.id.button_loyalty_points_reward_redeem);
            redeemButton.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_LOYALTY_POINTS_FRAGMENT_BUTTON_REDEEM"));
            // setEnabled(false) is never called, so the disabled state is only the background. The
            // button always receives clicks, and the listener decides what each click does.
            redeemButton.setBackground(buttonDrawable);

            // Fetch the Redeem Loyalty Points Button Font from the App Preferences and Assign it to the Redeem Button
            String sRedeemLoyaltyPointsButtonFont = AppManager.getInstance().appContent.optJSONObject("styles").optString("redeemLoyaltyPointsButtonFont");
            // An empty font setting leaves the button's default typeface.
            if (!sRedeemLoyaltyPointsButtonFont.isEmpty()) {

                // Fetch Font File Name
                String fontFileName = AppManager.getInstance().getFontFileName(sRedeemLoyaltyPointsButtonFont);
                // A null file name also leaves the default typeface. Otherwise the font is loaded
                // from the "fonts/" folder of the adapter context's assets.
                if (fontFileName != null) {
                    // Assign Typeface to Font
                    Typeface typeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/" + fontFileName);
                    redeemButton.setTypeface(typeface);
                }
            }

            // The balance is captured when the row is built. The shortfall message uses this
            // value, not the balance at the time of the click.
            final String sLoyaltyPointsBalanceFinal = sLoyaltyPointsBalance;

            // Assign On Click Listener to the REDEEM Button
            redeemButton.setOnClickListener(new View.OnClickListener() {
                // Both button states play the click sound before branching.
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed REDEEM for ID [" + sRewardItemId + "], Title [" + sRewardItemTitle + "]");

                    // Make the Button Sound Effect
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Check if the Redeem Reward Button is Enabled
                    if (bRedeemReady) {

                        // Display the Redeem Confirm Alert
                        displayRedeemConfirmAlert(sRewardItemId, sRewardItemTitle, sBalanceReward, sBalanceCreditAmount);
                    }
                    else {
                        // Calculate the # of Points Needed to Redeem the Reward
                        Integer nPointsNeeded = (Integer.valueOf(sRewardItemPointsRequired) - Integer.valueOf(sLoyaltyPointsBalanceFinal));

                        // Format an Alert with a Message Saying the User Does not Have Sufficient Points
                        String sMessagePortion1 = AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_1");
                        // Shortfall example: a requirement of 150 and a balance of 120 give
                        // nPointsNeeded 30, which is placed between the two localized message
                        // parts.
                        String sMessagePortion2 = AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_2");

                        // The title "Oops!" and the "OK" button are fixed English strings; only
                        // the message is localized.
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Oops!");
                        alertDialog.setMessage(sMessagePortion1 + nPointsNeeded + sMessagePortion2);
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    }
                }
            });

            return rowView;
        }
    }

    /*
        Broadcast Receiver that Refreshes the View when Updated Loyalty Points Content is Received
    */
    public class LoyaltyPointsFragmentReceiver extends BroadcastReceiver {
        /**
         * Held so onReceive can call the fragment's private refreshView.
         */
        private LoyaltyPointsFragment fragment = null;

        public LoyaltyPointsFragmentReceiver(LoyaltyPointsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "LoyaltyPointsFragmentReceiver Got Intent Action ["+intent.getAction()+"]");

            // Check the Intent Action for the Updated Loyalty Points Balance
            if (intent.getAction().equals("com.brarotra.BraroTraCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {

                // Obtain the Source of The Request
                Bundle extras = intent.getExtras();
                // getExtras() must be non-null and contain SOURCE, since both are used directly.
                // Broadcasts from any other source are ignored below.
                String sSource = extras.getString("com.brarotra.BraroTraCarWash.SOURCE");

                // Check if Request was Made from Refresh Loyalty Points Balance
                if (sSource.equals("com.brarotra.BraroTraCarWash.SOURCE_UPDATED_LOYALTY_POINTS_BALANCE_REFRESH")) {

                    // When the fragment has an activity, the refresh is posted through
                    // runOnUiThread; without one, refreshView is called directly.
                    if (getActivity() != null) {
                        // Get on the Main UI Thread
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Log.i("INFO", "Execute on Main UI Thread");

                                // Refresh the View
                                fragment.refreshView();
                            }
                        });
                    }
                    else {
                        // Refresh the View
                        fragment.refreshView();
                    }
                }
            }
        }
    }

    /**
     * Asks for confirmation before any request is sent. Only the YES button calls
     * redeemLoyaltyPointsReward; NO just dismisses the dialog.
     */
    private void displayRedeemConfirmAlert (final String sRewardItemId, final String sRewardItemTitle, String sBalanceReward, String sBalanceCreditAmount) {

        Log.i("INFO", "Display Redeem Confirm Alert... Reward ID [" + sRewardItemId + "], Title [" + sRewardItemTitle + "], Balance Reward [" + sBalanceReward + "], Credit Amount [" + sBalanceCreditAmount + "]");

        // Fetch Currency Symbol
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        // Format an Alert with a Message Indicating to Give Phone
        String sAlertTitle = AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_LOYALTY_POINTS_FRAGMENT_READY_TO_REDEEM");

        // The two localized parts wrap the currency symbol and credit amount, and are used only
        // for balance rewards.
        String sMessagePortion1 = AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_1");
        String sMessagePortion2 = AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_2");

        // Format the Alert Message
        String sAlertMessage = "Please hand your phone to an employee when you are ready to redeem your \"" + sRewardItemTitle + "\".";
        // A balance reward of "Y" replaces the default hand-your-phone text. With currency "$" and
        // credit "5", the message is part 1 + "$5" + part 2.
        if (sBalanceReward.equals("Y")) {
            sAlertMessage = sMessagePortion1 + currencySymbol + sBalanceCreditAmount + sMessagePortion2;
        }

        // Built on the fragment's context field. It is reached from a click on a row of the
        // visible list.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(sAlertTitle);
        alertDialog.setMessage(sAlertMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_NO"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_YES"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before the request starts; the result arrives
                        // later through the Volley listeners.
                        dialog.dismiss();

                        // Redeem the Loyalty Points Reward ID
                        redeemLoyaltyPointsReward(sRewardItemId, sRewardItemTitle, sBalanceReward, sBalanceCreditAmount);
                    }
                });
        alertDialog.show();
    }

    /**
     * Shows either the server's error message or the generic message from the redeem request.
     */
    private void displayRedeemRewardErrorAlert (String sErrorMessage) {

        Log.i("INFO", "Display Redeem Reward Error Alert [" + sErrorMessage + "]");

        // Validate the Context
        Context localContext = context;
        // Same fallback order as getView: the context field, then the activity, then the
        // AppManager instance.
        if (localContext == null) {
            if (getActivity() == null) {
                localContext = AppManager.getInstance();
            }
            else {
                localContext = getActivity();
            }
        }

        // A dialog needs an activity window to show in
        if (!(localContext instanceof Activity)) {
            // When the resolved context is not an Activity, the error is only logged above and no
            // dialog appears.
            return;
        }

        // The title and button text are fixed English strings; only the message varies.
        String sAlertTitle = "Error";

        AlertDialog alertDialog = new AlertDialog.Builder(localContext).create();
        alertDialog.setTitle(sAlertTitle);
        alertDialog.setMessage(sErrorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Called from the Volley success listener. It returns at once when the fragment has no
     * activity, so neither the content reload nor the congratulations dialog happens in that case.
     */
    private void processSuccessfulRedemption (String sRewardItemTitle, String sBalanceReward, String sBalanceCreditAmount) {

        Log.i("INFO", "Process Successful Redemption... Reward Item Title [" + sRewardItemTitle + "]");

        // Refresh the Loyalty Points Balance
        BaseActivity baseActivity = (BaseActivity) getActivity();
        if (baseActivity == null) {
            return;
        }
        // Asks the activity to reload app content under the same source string that
        // LoyaltyPointsFragmentReceiver checks. That is how the new balance reaches refreshView.
        baseActivity.getAppContent("com.brarotra.BraroTraCarWash.SOURCE_UPDATED_LOYALTY_POINTS_BALANCE_REFRESH");

        // Fetch User First Name from Shared Preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Defaults to empty, which selects the title without a name.
        String sFirstName = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_FIRST_NAME", "");

        // Format the Alert Title
        String sAlertTitle;
        if (sFirstName.isEmpty()) {
            sAlertTitle = AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CONGRATULATIONS");
        }
        else {
            // A stored first name is appended after the localized congratulations-with-comma text,
            // followed by "!".
            sAlertTitle = AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CONGRATULATIONS_COMMA") + sFirstName + "!";
        }

        // Fetch Currency Symbol
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        // Fetch App Language Code
        String sLanguageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");

        // Format the Alert Messages (Default to English)
        String sMessagePortion1 = "You just redeemed your " + sRewardItemTitle + ". Enjoy!";
        // Only the balance-credit message has an Italian variant; the item message stays in
        // English for every language.
        String sMessagePortion2 = "You just added " + currencySymbol + sBalanceCreditAmount + " to your account balance (wallet). Enjoy!";

        // Check for Non-English Messages
        if (sLanguageCode.equals("it")) {
            // languageCode is read from the "app" object of app content, which must exist. Any
            // code other than "it" keeps the English text.
            sMessagePortion2 = "Hai appena aggiunto " + currencySymbol + sBalanceCreditAmount + " al saldo del tuo account (Prepagato). Divertiti!";
        }

        // Format the Alert Message
        String sAlertMessage = sMessagePortion2;
        // A balance reward of "Y" keeps the credit message; any other value, including empty,
        // shows the item message.
        if (!sBalanceReward.equals("Y")) {
            sAlertMessage = sMessagePortion1;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(sAlertTitle);
        alertDialog.setMessage(sAlertMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Sends the redemption as a GET request and routes the outcome to
     * displayRedeemRewardErrorAlert or processSuccessfulRedemption. Only the reward id goes to the
     * server; the title, reward type and credit amount are carried for the success message.
     */
    private void redeemLoyaltyPointsReward (String sRewardId, final String sRewardItemTitle, final String sBalanceReward, final String sBalanceCreditAmount) {

        Log.i("INFO", "Redeem Loyalty Points Reward... Reward ID [" + sRewardId + "], Title [" + sRewardItemTitle + "]");

        // Fetch User Email Address from Shared Preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Empty when no email has been stored, and it is then still sent as an empty parameter, as
        // is an empty location id.
        String sEmailAddress = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");

        // Fetch Location ID from Shared Preferences
        String sLocationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");

        // Build URL Parameters (Values are URL-Encoded)
        String sUrlParameters = "?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + Uri.encode(sLocationId) + "&email=" + Uri.encode(sEmailAddress) + "&rewardid=" + Uri.encode(sRewardId);

        // Build the Redeem Loyalty Points Reward Web Service URL
        String sFullWebServiceUrl = "https://www.rewards-service.example/ws/mobile/redeemloyaltypointsreward.php" + sUrlParameters;
        // locationid, email and rewardid go through Uri.encode so characters such as "@", "&" or
        // spaces cannot break the query string; for example, "a b@c" becomes "a%20b%40c". appid is
        // appended as returned.
        final String sFinalUrl = sFullWebServiceUrl;

        // Create Listener to Receive JSON Response from Web Service
        Response.Listener responseListener = new Response.Listener<JSONObject>() {

            // Volley delivers the parsed response on the main thread.
            @Override
            public void onResponse (JSONObject response) {
                Log.i("INFO", "Web Service Response (Redeem Loyalty Points Reward) = [" + response.toString() + "]");

                // A response without a boolean "error" key, or with error true but no
                // "errorMessage", throws JSONException and ends in the generic error alert.
                try {
                    // Determine if the JSON Contains an Error
                    boolean bErrorOccurred = response.getBoolean("error");

                    // Check if an Error Occurred
                    if (bErrorOccurred) {
                        // Fetch Error Message from JSON
                        String sErrorMessage = response.getString("errorMessage");

                        // The server's own message is shown unchanged.
                        displayRedeemRewardErrorAlert(sErrorMessage);
                    }
                    else {
                        processSuccessfulRedemption(sRewardItemTitle, sBalanceReward, sBalanceCreditAmount);
                    }
                }
                catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

                    displayRedeemRewardErrorAlert("An unexpected error occurred while trying to redeem your reward. Please try again or contact support if the error continues.");
                }
            }
        };

        // Create Error Listener to Handle Web Service Error Response
        Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {

            // Network failures, timeouts and non-2xx status codes all arrive here and show the
            // same generic message as a malformed response.
            @Override
            public void onErrorResponse (VolleyError volleyError) {
                Log.i("INFO", "Error in Web Service Response (Redeem Loyalty Points Reward)... Error Message [" + volleyError.getMessage() + "]");

                displayRedeemRewardErrorAlert("An unexpected error occurred while trying to redeem your reward. Please try again or contact support if the error continues.");
            }
        };

        // With a null body, this JsonObjectRequest constructor issues a GET.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(sFinalUrl, null, responseListener, webServiceErrorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls getHeaders when it performs the request, so the access token is
                // read from AppManager at send time, not when the request object was created.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Disable Caching for the HTTP Request
        jsObjRequest.setShouldCache(false);

        // Add the Request to Global Singleton Request Queue
        AppManager.getInstance().httpRequestQueue.add(jsObjRequest);

        // The request is only queued here; the listeners above run later. setShouldCache(false)
        // above keeps the response out of Volley's cache, so a later identical request is not
        // answered from a stored result.
        Log.i("INFO", "Invoked Web Service at URL [" + sFinalUrl + "]");
    }

    /**
     * Holder for one reward's fields, all kept as the strings read from app content. There are no
     * setters, so values are fixed after construction. pointsRequired must be integer text because
     * getView parses it.
     */
    public class LoyaltyPointsRewardItem {
        private String rewardItemId;
        private String pointsRequired;
        /**
         * "Y" selects the balance-credit wording in both the confirm dialog and the success
         * dialog; any other value uses the item wording.
         */
        private String balanceReward;
        /**
         * Shown after the currency symbol, so "$" and "5" read as "$5". Used only when
         * balanceReward is "Y".
         */
        private String balanceCreditAmount;
        private String title;
        private String imageUrl;

        public LoyaltyPointsRewardItem(String rewardItemId, String pointsRequired, String balanceReward, String balanceCreditAmount, String title, String imageUrl) {
            this.rewardItemId = rewardItemId;
            this.pointsRequired = pointsRequired;
            this.balanceReward = balanceReward;
            this.balanceCreditAmount = balanceCreditAmount;
            this.title = title;
            this.imageUrl = imageUrl;
        }

        public String getRewardItemId() {
            return this.rewardItemId;
        }

        public String getPointsRequired() {
            return this.pointsRequired;
        }

        public String getBalanceReward() {
            return this.balanceReward;
        }

        public String getBalanceCreditAmount() {
            return this.balanceCreditAmount;
        }

        public String getTitle() {
            return this.title;
        }

        public String getImageUrl() {
            return this.imageUrl;
        }
    }
}
