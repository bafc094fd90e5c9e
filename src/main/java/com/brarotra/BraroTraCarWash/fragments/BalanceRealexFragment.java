/*
 * Shows the signed-in user's card balance and a row of reload amounts to choose from, then hands
 * the chosen amount and bonus to a payment page. onViewCreated reads the login flag from shared
 * preferences. A signed-out user is sent to the account overview screen with enough arguments to
 * come back here; otherwise the background, labels, pay button and entry animations are set up.
 * onStart registers a receiver, clears the selection, asks BaseActivity for fresh app content and,
 * for a signed-in user, calls refreshView at once. The receiver calls refreshView again when
 * content for the matching source arrives. refreshView rebuilds the reload buttons from the
 * "balance" JSON and reads the selection fields that the button click handlers and the pay button
 * share.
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarotra.BraroTraCarWash.R;
import com.brarotra.BraroTraCarWash.activities.BaseActivity;
import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;

/**
 * The view fields are bound only on the signed-in path of onViewCreated, so refreshView may run
 * only when that path has run; onStart and the receiver are the only callers besides the button
 * clicks.
 */
public class BalanceRealexFragment extends Fragment {

    /**
     * Held as a field so onStop unregisters the same instance that onStart registered.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Set on attach and cleared on detach; refreshView uses it to build views and the alert
     * dialog, so it must not run after onDetach.
     */
    Context context;
    FrameLayout frameLayout;

    /*
     * Variables used for UI components.
     */
    TextView virtualCardBalance;
    /**
     * Its horizontal scroll offset is read before each rebuild of the buttons and written back
     * afterwards.
     */
    HorizontalScrollView reloadButtonScrollview;
    /**
     * Emptied and refilled with one child per reload amount on every refreshView call.
     */
    LinearLayout reloadButtonContainer;
    TextView paymentAmount;
    Button payButton;

    /*
     * Variables used by the Reload Button Scrollview buttons.
     */
    String selectedReloadAmount = null;
    /**
     * A null selectedReloadAmount means nothing is chosen, which disables the pay button; an empty
     * selectedBonusAmount means the chosen entry has no bonus.
     */
    String selectedBonusAmount = "";

    /*
     * Construction / Destruction Methods
     */
    @Override
    public void onAttach(Context context) {
        // On newer platforms the framework Fragment's onAttach(Context) also calls
        // onAttach(Activity), so onAttachToContext can run twice with the same object, which is
        // harmless because it only assigns a field.
        super.onAttach(context);
        Log.i("INFO", "Inside BalanceRealexFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platforms call only this overload, so the context is captured here as well.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside BalanceRealexFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside BalanceRealexFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside BalanceRealexFragment onCreateView...");
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_balance_realex, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BalanceRealexFragment onViewCreated...");

        // A JSONException from any getJSONObject or getString below ends setup at that point,
        // leaving the steps after it undone.
        try {

            /*
             * Check whether the user is logged in and read the fragment arguments.
             */
            boolean userLoggedIn = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("com.brarotra.BraroTraCarWash.KEY_USER_LOGGED_IN", false);
            // getArguments must have been set by whoever created the fragment; a null bundle would
            // throw here.
            String fragmentId = getArguments().getString("FRAGMENT_ID");
            String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            /*
             * If the user is not logged in, send them to AccountOverview...
             */
            if (!userLoggedIn) {
                // These values let the account screens return here after login; includeBackButton
                // is stored as "Y" or "N" because the map holds only strings.
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("com.brarotra.BraroTraCarWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
                data.put("com.brarotra.BraroTraCarWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                data.put("com.brarotra.BraroTraCarWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton) ? "Y" : "N");
                data.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Account Balance");
                data.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to make\npurchases within the app\nat your convenience.");
                data.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
                data.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your rewards.");
                data.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your rewards.");
                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, data);
                // Returning here leaves every view field null, which is why onStart checks the
                // same login flag before calling refreshView.
                return;
            }

            /*
             * Get the URL for the background image.
             */
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);

            /*
             * Display the background image.
             */
            final ImageView backgroundImage = new ImageView(view.getContext());
            // backgroundImage is never added to the layout; it only receives the Picasso bitmap,
            // whose drawable is then copied onto this frame's background.
            frameLayout = view.findViewById(R.id.fragment_balance_realex_container);
            // Picasso loads asynchronously, so the background appears after onViewCreated has
            // already returned.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String blurBackgroundImage = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // An empty setting or "Y" both turn blurring on; any other value shows the
                    // image unblurred.
                    if (blurBackgroundImage.isEmpty() || (!blurBackgroundImage.isEmpty() && blurBackgroundImage.equals("Y"))) {

                        try {
                            ImageView imageView = backgroundImage;
                            Drawable drawable = imageView.getDrawable();
                            // The image is shrunk to a quarter of each dimension before blurring,
                            // which makes the blur cheaper and wider relative to the picture.
                            Bitmap image = ((BitmapDrawable) drawable).getBitmap();

                            float scaleFactor = 0.25f;
                            int scaledWidth = (int)(image.getWidth()*scaleFactor);
                            int scaledHeight = (int)(image.getHeight()*scaleFactor);

                            Bitmap resizedImage = Bitmap.createScaledBitmap(image, scaledWidth, scaledHeight, false);
                            Bitmap blurredImage = AppManager.getInstance().blurImage(resizedImage);

                            // 0.25 times 16 is 4, so the blurred bitmap is scaled back to about
                            // its original size; a 1001-pixel width becomes 250 and then 1000,
                            // because each cast truncates.
                            float scaleFactor2 = 0.25f*16.0f;
                            int scaledWidth2 = (int)(blurredImage.getWidth()*scaleFactor2);
                            int scaledHeight2 = (int)(blurredImage.getHeight()*scaleFactor2);

                            blurredImage = Bitmap.createScaledBitmap(blurredImage, scaledWidth2, scaledHeight2, false);
                            imageView.setImageBitmap(blurredImage);
                            // The frame's background is taken from the image view after
                            // setImageBitmap, so it shows the blurred bitmap.
                            frameLayout.setBackground(imageView.getDrawable());
                        }
                        catch (OutOfMemoryError error) {
                            // The image view still holds the unblurred drawable at this point, so
                            // that drawable becomes the background instead.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                    else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                // On failure the frame keeps whatever background its layout defines.
                @Override public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            /*
             * Set the Virtual Card Name label.
             */
            String virtualCardName = AppManager.getInstance().appContent.getJSONObject("balance").getString("virtualCardName");
            TextView virtualCardNameLabel = view.findViewById(R.id.text_virtual_card_name);
            virtualCardNameLabel.setText(virtualCardName);

            /*
             * Get a reference to the UI components.
             */
            virtualCardBalance = view.findViewById(R.id.text_virtual_card_balance);
            reloadButtonScrollview = view.findViewById(R.id.reload_buttons_scrollview);
            reloadButtonContainer = view.findViewById(R.id.reload_buttons_container);
            paymentAmount = view.findViewById(R.id.text_balance_realex_payment_amount);
            payButton = view.findViewById(R.id.button_balance_realex_pay);

            // The button is disabled by refreshView until an amount is chosen, so a click normally
            // carries a real selection.
            payButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // "0" stands in for an amount or bonus that is not set, so the map never holds
                    // null or an empty bonus.
                    String selectedAmount = (selectedReloadAmount != null) ? selectedReloadAmount : "0";
                    String selectedBonus = (!selectedBonusAmount.isEmpty()) ? selectedBonusAmount : "0";

                    /*
                     * Navigate to the BalanceRealexHostedPaymentPage fragment...
                     */
                    HashMap<String, String> data = new HashMap<String, String>();
                    // Amounts are passed as their original strings, so "25.00" is sent as "25.00"
                    // and not as the shortened label text.
                    data.put("com.brarotra.BraroTraCarWash.KEY_BALANCE_RELOAD_AMOUNT", selectedAmount);
                    data.put("com.brarotra.BraroTraCarWash.KEY_BALANCE_RELOAD_BONUS_AMOUNT", selectedBonus);
                    ((TabsActivity)getActivity()).displayFragment("BalanceRealexHostedPaymentPage", "", false, data);
                }
            });

            /*
             * Load the animations used for all of the views.
             */
            Animation animationTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation animationLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation animationBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            /*
             * Find references to the views animated in this Fragment.
             */
            RelativeLayout virtualCardContainer = view.findViewById(R.id.virtual_card_container);
            RelativeLayout bottomContainer = view.findViewById(R.id.balance_realex_bottom_container);
            TextView callToAction = view.findViewById(R.id.text_virtual_card_call_to_action);

            /*
             * Animate the views used by this Fragment.
             */
            virtualCardContainer.startAnimation(animationTopFadeIn);
            // The two views share one Animation instance and therefore slide in together.
            callToAction.startAnimation(animationLeftFadeIn);
            reloadButtonScrollview.startAnimation(animationLeftFadeIn);
            bottomContainer.startAnimation(animationBottomFadeIn);

        }
        catch (JSONException e) {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }

    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside BalanceRealexFragment onStart...");
        super.onStart();

        /*
         * Set up a broadcast receiver for app content broadcast messages.
         */
        IntentFilter broadcastFilter = new IntentFilter();
        // Only the app-content-received action is listened for; onReceive filters further by
        // source.
        broadcastFilter.addAction("com.brarotra.BraroTraCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        // A new receiver is made on each start and stored so the matching onStop can unregister
        // it.
        broadcastReceiver = new BalanceRealexFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, broadcastFilter);

        /*
         * Reset the selected amounts to default values before loading the view.
         */
        selectedReloadAmount = null;
        // Clearing the selection before content is requested means every rebuild after a restart
        // shows no amount chosen and a disabled pay button.
        selectedBonusAmount = "";

        /*
         * Load the app content list so we can calculate the current balances to display.
         */
        ((BaseActivity)getActivity()).getAppContent("com.brarotra.BraroTraCarWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

        /*
         * If the user is logged in, refresh the view.
         */
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // This repeats the login check from onViewCreated, because the view fields are unbound
        // when it failed there.
        Boolean userLoggedIn = preferences.getBoolean("com.brarotra.BraroTraCarWash.KEY_USER_LOGGED_IN", false);

        if (userLoggedIn) {
            // This first call draws with the content already cached; the receiver redraws once the
            // request made above completes.
            refreshView();
        }

    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside BalanceRealexFragment onStop...");
        super.onStop();
        // Unregistering here pairs with onStart, so no refresh can reach the fragment while it is
        // stopped.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside BalanceRealexFragment onDetach...");
        super.onDetach();
        // Clearing the context pairs with onAttachToContext.
        context = null;
    }

    /*
     * Method used to update all of the UI components.
     */
    private void refreshView() {

        // Each call redraws the balance, the whole row of reload buttons, the summary text and the
        // pay button from appContent and the two selection fields; the scroll offset is saved
        // before the row is emptied and restored after it is refilled, so selecting a button does
        // not jump the row back to its start.
        Log.i("INFO", "Refresh View...");

        /*
         * Get the currency symbol used to display the currency.
         */
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        /*
         * Get a reference to the preferences object so we can see if we need to display the congratulations alert dialog for receiving a new download credit.
         */
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // This flag makes the credit alert appear at most once until the preference is cleared.
        Boolean downloadCreditAlertDialogDisplayed = preferences.getBoolean("com.brarotra.BraroTraCarWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);

        /*
         * Check to see if we need to display the alert dialog.
         */
        String downloadCreditAmount = AppManager.getInstance().appContent.optJSONObject("balance").optString("downloadCredit");
        // The alert appears only when the credit parses to a number above zero, such as "5.00",
        // and the flag is still false.
        if ((Double.valueOf(downloadCreditAmount) > 0) && !downloadCreditAlertDialogDisplayed) {

            String userFirstName = preferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_FIRST_NAME", "");
            // Without a stored first name the localized generic title is used; with "Sam" the
            // title is "Congratulations, Sam!".
            String alertTitle = (userFirstName.isEmpty()) ? AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CONGRATULATIONS") : "Congratulations, " + userFirstName + "!";
            String alertMessage = "You just earned a FREE " + currencySymbol + downloadCreditAmount + " credit on your " + AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName") + " for signing up and being a valued customer!";

            AlertDialog downloadCreditAlert = new AlertDialog.Builder(context).create();
            downloadCreditAlert.setTitle(alertTitle);
            downloadCreditAlert.setMessage(alertMessage);
            downloadCreditAlert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            downloadCreditAlert.show();

            // The flag is written right after show, so dismissing the dialog is not needed to stop
            // it returning; commit writes to disk before continuing.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("com.brarotra.BraroTraCarWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            editor.commit();
        }

        /*
         * Set the current account balance.
         */
        String balanceAmount = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        // The balance string is shown exactly as received, prefixed by the currency symbol.
        virtualCardBalance.setText(currencySymbol + balanceAmount);

        /*
         * Get the horizontal x-direction of the scrollview.
         */
        int scrollviewX = reloadButtonScrollview.getScrollX();

        /*
         * Update the UI components of the LinearLayout scrollview container.
         */
        reloadButtonContainer.removeAllViews();

        // Padding and margins are converted from 10 dp and 5 dp so the buttons look the same on
        // every screen density.
        int containerPadding = AppManager.getInstance().getPixelValueFromDpValue(10);
        int containerMargin = AppManager.getInstance().getPixelValueFromDpValue(5);

        String reloadAmounts = AppManager.getInstance().appContent.optJSONObject("balance").optString("reloadAmounts");
        // Collapsing runs of commas drops empty entries between amounts, for example
        // "10.00,,,25.00" becomes "10.00,25.00".
        reloadAmounts = reloadAmounts.replace(",,,", ",");
        reloadAmounts = reloadAmounts.replace(",,", ",");

        // Each entry is an amount, optionally followed by "+" and a bonus, such as "25.00+5".
        String[] amounts = reloadAmounts.split(",");
        for (String reloadAmount : amounts) {

            /*
             * Default bonus amount to blank.
             */
            final String bonusAmount;

            /*
             * Determine what the reloadAmount is and if it has a bonus amount.
             */
            String thisReloadAmount = reloadAmount;
            // The bonus is the text after the last "+"; "25.00+5" gives "5", while "25.00+" gives
            // an empty bonus because nothing follows the sign.
            int bonusIndex = thisReloadAmount.lastIndexOf("+");
            if (bonusIndex >= 0 && bonusIndex+1 < thisReloadAmount.length()) {
                bonusAmount = thisReloadAmount.substring(bonusIndex+1);
            }
            else {
                bonusAmount = "";
            }

            /*
             * Strip the bonus part from the reload amount.
             */
            int index = thisReloadAmount.indexOf("+");
            // Cutting at the first "+" turns "25.00+5" into "25.00", which is the value stored and
            // compared as the selection.
            if (index >= 0) {
                thisReloadAmount = thisReloadAmount.substring(0, index);
            }

            /*
             * Create the linear layout that wraps the amount labels.
             */
            LinearLayout container = new LinearLayout(context);
            // The amount label goes above the optional bonus label.
            container.setOrientation(LinearLayout.VERTICAL);

            /*
             * Determine the button background.
             */
            Drawable background;
            // The two-argument getDrawable with a theme exists only from Lollipop on, so older
            // versions use the one-argument form.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled);
            }
            else {
                background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled, null);
            }

            /*
             * If the currently selected item is being drawn, use the enabled background.
             */
            if (selectedReloadAmount != null && thisReloadAmount.equals(selectedReloadAmount)) {
                // Matching is by string equality, so two entries with the same amount both show
                // the enabled background.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled);
                } else {
                    background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled, null);
                }
            }

            /*
             * Set the layout parameters to layout the LinearLayout in the ScrollView.
             */
            LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(300, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            // The width is a fixed 300 pixels, not dp, with weight 1 and the converted side
            // margins between buttons.
            containerLayoutParams.setMargins(containerMargin, 0, containerMargin, 0);

            container.setLayoutParams(containerLayoutParams);
            container.setBackground(background);
            container.setPadding(containerPadding, containerPadding, containerPadding, containerPadding);
            container.setClickable(true);
            container.setGravity(Gravity.CENTER);

            // A final copy is needed so the click listener can capture this loop iteration's
            // amount.
            final String selectedAmount = thisReloadAmount;
            container.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Log.i("INFO", "Selected Reload Amount [" + selectedAmount + "], Bonus Amount [" + bonusAmount + "]");
                    // A click stores the amount and bonus, then rebuilds the entire row so the
                    // highlight and the pay button follow the new choice.
                    selectedReloadAmount = selectedAmount;
                    selectedBonusAmount = bonusAmount;
                    refreshView();
                }
            });

            /*
             * Create the amount label and add it to the LinearLayout.
             */
            TextView amountLabel = new TextView(context);
            // Every ".00" is removed for display, so "25.00" shows as the symbol followed by "25",
            // while the stored selection keeps "25.00".
            amountLabel.setText(currencySymbol + thisReloadAmount.replace(".00", ""));
            amountLabel.setPadding(0, 0, 0, 0);
            amountLabel.setAllCaps(false);
            amountLabel.setGravity(Gravity.CENTER);
            amountLabel.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            amountLabel.setTextSize(18.0f);
            amountLabel.setTextColor(Color.rgb(255, 255, 255));
            amountLabel.setBackgroundColor(Color.TRANSPARENT);
            amountLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            container.addView(amountLabel);

            /*
             * Add a TextView for the bonus text of the reload button.
             */
            if (!bonusAmount.isEmpty()) {
                // The bonus label is added only when the entry carries a non-empty bonus.
                TextView bonusLabel = new TextView(context);
                bonusLabel.setText("+ " + currencySymbol + bonusAmount + " BONUS");
                bonusLabel.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2), 0, 0);
                bonusLabel.setAllCaps(false);
                bonusLabel.setGravity(Gravity.CENTER);
                bonusLabel.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                bonusLabel.setTextSize(11.0f);
                bonusLabel.setTextColor(Color.rgb(255, 255, 255));
                bonusLabel.setBackgroundColor(Color.TRANSPARENT);
                bonusLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                container.addView(bonusLabel);
            }

            // Buttons are appended in the order the amounts appear in the content string.
            reloadButtonContainer.addView(container);
        }

        /*
         * Restore the previously saved scroll position of the ScrollView.
         */
        reloadButtonScrollview.setScrollX(scrollviewX);

        /*
         * Update the selected amount.
         */
        int selectedReloadAmountColor = (selectedReloadAmount != null) ? Color.rgb(255, 255, 255) : Color.rgb(255, 255, 0);
        // With symbol "$", amount "25.00" and bonus "5" this reads "$25 (+ $5 BONUS)"; with
        // nothing chosen it prompts for a choice in yellow instead of white.
        String selectedReloadAmountText = (selectedReloadAmount != null) ? ((selectedBonusAmount.isEmpty()) ? (currencySymbol + selectedReloadAmount.replace(".00", "")) : (currencySymbol + selectedReloadAmount.replace(".00", "") + " (+ " + currencySymbol + selectedBonusAmount + " BONUS)")) : "Select reload amount above";
        paymentAmount.setText(selectedReloadAmountText);
        paymentAmount.setTextColor(selectedReloadAmountColor);

        /*
         * Enable the Pay Button if a valid amount is selected.
         */
        boolean payButtonEnabled = (selectedReloadAmount != null);
        // The disabled background is the default and is replaced only when an amount is chosen, so
        // the look always matches setEnabled.
        Drawable payButtonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        if (payButtonEnabled) {
            payButtonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_car_wash_membership_action) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_car_wash_membership_action, null);
        }
        // Disabling the button blocks the pay click handler until a reload amount is chosen.
        payButton.setEnabled(payButtonEnabled);
        payButton.setBackground(payButtonBackground);
    }

    /*
     * Broadcast receiver used to receive app content broadcasts and refresh this fragment.
     */
    public class BalanceRealexFragmentReceiver extends BroadcastReceiver {

        /**
         * Holds the fragment whose refreshView is called when matching content arrives.
         */
        private BalanceRealexFragment fragment = null;

        /**
         * onStart passes the fragment itself, so the receiver updates the same instance that
         * registered it.
         */
        public BalanceRealexFragmentReceiver(BalanceRealexFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Runs on the main thread for receivers registered without a handler, so it may update
         * views directly.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Logs every action received, including any that the filter below ignores.
            Log.i("", "BalanceRealexFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            /*
             * Look for the app content received broadcast action.
             */
            if (intent.getAction().equals("com.brarotra.BraroTraCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {

                /*
                 * Get the source of the broadcast message.
                 */
                String source = intent.getExtras().getString("com.brarotra.BraroTraCarWash.SOURCE");
                // Only content requested with the balance refresh source triggers a redraw; the
                // same action sent for other sources is ignored.
                if (source.equals("com.brarotra.BraroTraCarWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH")) {
                    // The fragment is still between onStart and onStop here, because the receiver
                    // is unregistered in onStop.
                    fragment.refreshView();
                }
            }
        }
    }

}
