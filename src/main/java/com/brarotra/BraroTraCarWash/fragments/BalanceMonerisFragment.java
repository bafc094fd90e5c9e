/*
 * Shows a logged-in user's virtual card balance and lets them pick a reload amount, with an
 * optional bonus, before going on to the payment screen. onViewCreated either sends a logged-out
 * user to the account overview fragment, or finds the views, loads a possibly blurred background
 * and wires the payment button. onStart clears any selection, registers a receiver, asks the
 * activity for fresh app content under a fixed source tag, and calls refreshView when logged in.
 * refreshView rebuilds the balance, reload buttons and payment label from AppManager's appContent,
 * and each reload button click stores its amounts and calls refreshView again. The receiver
 * repeats the refresh when content arrives with the matching tag, and it stays registered only
 * from onStart to onStop.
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
import android.util.TypedValue;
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

public class BalanceMonerisFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; used to load animations, build the dialog and
     * create the reload button views in refreshView.
     */
    Context context = null;
    /**
     * Created and registered anew in each onStart and unregistered in onStop, so at most one
     * instance is registered at a time.
     */
    BroadcastReceiver broadcastReceiver = null;

    /**
     * Null means no reload amount is chosen. It decides whether the payment button is enabled and
     * which label is shown, is set by a reload button click, and is reset in every onStart.
     */
    String selectedReloadAmount = null;
    /**
     * Empty means the chosen amount has no bonus; the payment button sends "0" in that case.
     */
    String selectedBonusAmount = "";

    /**
     * These view fields are assigned only in the logged-in branch of onViewCreated and are read by
     * refreshView.
     */
    TextView virtualCardBalance = null;
    HorizontalScrollView reloadButtonScrollview = null;
    LinearLayout reloadButtonContainer = null;
    TextView paymentAmount = null;
    Button selectPaymentMethodButton = null;
    /**
     * Kept as a field so the Picasso callback can set the background once the asynchronous load
     * finishes.
     */
    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside BalanceMonerisFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside BalanceMonerisFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside BalanceMonerisFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BalanceMonerisFragment onCreateView...");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_balance_moneris, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BalanceMonerisFragment onViewCreated...");

        try {
            // A missing preference defaults to false, so the user is treated as logged out.
            boolean userLoggedIn = AppManager.getInstance().getSharedPreferences(
                    "com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE)
                    .getBoolean("com.brarotra.BraroTraCarWash.KEY_USER_LOGGED_IN", false);

            // getArguments() must hold these keys; a missing back-button flag reads as false.
            String fragmentId = getArguments().getString("FRAGMENT_ID");
            String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            final boolean includeBackButton = getArguments().getBoolean(
                    "INCLUDE_BACK_BUTTON");

            // For a logged-out user, this screen's id, title and back-button flag are recorded
            // under pre-login keys, with the flag stored as "Y" or "N" because the map holds only
            // strings. The texts for the account screens are added too. None of the view setup
            // below runs in this case.
            if (!userLoggedIn) {
                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("com.brarotra.BraroTraCarWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
                parameters.put("com.brarotra.BraroTraCarWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                parameters.put("com.brarotra.BraroTraCarWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");
                parameters.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Account Balance");
                parameters.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to make\npurchases within the app\nat your convenience.");
                parameters.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
                parameters.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your rewards.");
                parameters.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your rewards.");
                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, parameters);
            } else {

                // getJSONObject throws JSONException when "styles" is absent, which jumps to the
                // catch and skips the rest of the setup. optString returns null when the URL key
                // is missing.
                String backgroundURL = AppManager.getInstance().appContent.
                        getJSONObject("styles").
                        optString("viewBackgroundImageUrl", null);

                // This ImageView is never added to the layout. It serves only as Picasso's target,
                // so the loaded bitmap can be read back and used as the container background.
                final ImageView imageView = new ImageView(view.getContext());
                frameLayout = (FrameLayout)view.findViewById(R.id.fragment_balance_moneris_container);

                final String backgroundImageUrl = backgroundURL;

                Picasso.with(view.getContext())
                        .load(backgroundURL)
                        .into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                Log.i("INFO", "Loaded Background Image with Picasso... URL ["
                                        + backgroundImageUrl + "]");

                                // optString with no default returns "" when the key is absent,
                                // which counts as blur on.
                                String backgroundImageBlur = AppManager.getInstance().appContent.
                                        optJSONObject("styles").
                                        optString("viewBackgroundImageBlur");

                                // The test reduces to "empty or exactly Y". For example "Y" or ""
                                // blurs, while "N" or "y" uses the image as loaded.
                                if (backgroundImageBlur.isEmpty() || (!backgroundImageBlur.isEmpty() && backgroundImageBlur.equals("Y"))) {
                                    
                                    try {
                                        ImageView iv = imageView;

                                        Bitmap draw = ((BitmapDrawable)iv.getDrawable()).getBitmap();
                                        // The blur runs on a quarter-size copy, so it has fewer
                                        // pixels to process, and the result is then scaled back up
                                        // by 4. For example 1080x1920 becomes 270x480, then
                                        // 1080x1920 again. A width of 1081 truncates to 270 and
                                        // comes back as 1080.
                                        float scaleFactor = 0.25f;
                                        Bitmap smallBitmap = Bitmap.createScaledBitmap(draw,
                                                (int)(draw.getWidth()*scaleFactor), (int)(draw.getHeight()*scaleFactor),
                                                false);

                                        Bitmap blurredBitmap = AppManager.getInstance().blurImage(smallBitmap);
                                        blurredBitmap = Bitmap.createScaledBitmap(blurredBitmap,
                                                (int)(blurredBitmap.getWidth() * (1.0f / scaleFactor)),
                                                (int)(blurredBitmap.getHeight() * (1.0f / scaleFactor)), false);
                                        iv.setImageBitmap(blurredBitmap);
                                        // The container background comes from iv's drawable, which
                                        // now wraps the blurred bitmap set on the line before.
                                        frameLayout.setBackground(iv.getDrawable());
                                    } catch (OutOfMemoryError e) {
                                        Log.e("ERROR", "OutOfMemoryError Occurred... Message ["
                                                + e.getMessage() + "]");
                                        frameLayout.setBackground(imageView.getDrawable());
                                    }
                                } else {
                                    frameLayout.setBackground(imageView.getDrawable());
                                }
                            }

                            @Override
                            public void onError() {
                                Log.i("INFO", "Failed to Load Background Image with Picasso...");
                            }
                        });

                // getString throws JSONException when "balance" or "virtualCardName" is missing,
                // which ends setup at the catch below.
                String virtualCardName = AppManager.getInstance().appContent.getJSONObject("balance").getString("virtualCardName");
                TextView textView = (TextView) view.findViewById(R.id.text_virtual_card_name);
                textView.setText(virtualCardName);

                virtualCardBalance = (TextView) view.findViewById(R.id.text_virtual_card_balance);

                reloadButtonScrollview = (HorizontalScrollView) view.findViewById(R.id.reload_buttons_scrollview);
                reloadButtonContainer = (LinearLayout) view.findViewById(R.id.reload_buttons_container);

                paymentAmount = (TextView) view.findViewById(R.id.text_balance_moneris_payment_amount);
                selectPaymentMethodButton = (Button) view.findViewById(R.id.button_balance_moneris_select_payment_method);
                // Each press moves to the payment fragment, with a back button, passing the reload
                // and bonus amounts as strings. Either one falls back to "0" when unset, although
                // refreshView leaves the button disabled until an amount is chosen.
                selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        String reloadAmount = (selectedReloadAmount != null) ? selectedReloadAmount : "0";
                        String bonusAmount = (!selectedBonusAmount.isEmpty()) ? selectedBonusAmount : "0";

                        HashMap<String, String> parameters = new HashMap<>();
                        parameters.put("com.brarotra.BraroTraCarWash.KEY_BALANCE_RELOAD_AMOUNT", reloadAmount);
                        parameters.put("com.brarotra.BraroTraCarWash.KEY_BALANCE_RELOAD_BONUS_AMOUNT", bonusAmount);
                        ((TabsActivity)getActivity()).displayFragment("BalanceMonerisPayment", "Payment Details", true, parameters);
                    }
                });

                // Animate GUI Elements
                Animation animation1 = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
                Animation animation2 = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
                Animation animation3 = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

                RelativeLayout virtualCardContainer = (RelativeLayout)view.findViewById(R.id.virtual_card_container);
                RelativeLayout paymentContainer = (RelativeLayout)view.findViewById(R.id.balance_moneris_bottom_container);
                TextView callToAction = (TextView)view.findViewById(R.id.text_virtual_card_call_to_action);

                // animation2 is started on both the call-to-action text and the scroll view, so
                // they slide in together.
                virtualCardContainer.startAnimation(animation1);
                callToAction.startAnimation(animation2);
                reloadButtonScrollview.startAnimation(animation2);
                paymentContainer.startAnimation(animation3);
            }
        } catch (JSONException e) {
            // A JSON failure is only logged, which leaves the screen partly set up.
            Log.e("ERROR", "Exception Occurred... Message ["
                    + e.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside BalanceMonerisFragment onStart...");
        // The receiver is registered before getAppContent is requested below, so a reply broadcast
        // is not missed.
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brarotra.BraroTraCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED");

        broadcastReceiver = new BalanceMonerisFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, filter);

        // Clear Selections
        selectedReloadAmount = null;
        // Each return to the screen starts with nothing selected and the payment button disabled.
        selectedBonusAmount = "";

        boolean userLoggedIn = AppManager.getInstance().getSharedPreferences(
                "com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE)
                .getBoolean("com.brarotra.BraroTraCarWash.KEY_USER_LOGGED_IN", false);

        // Load User's Information from Moneris
        if ((AppManager.getInstance().monerisCustomer == null) && userLoggedIn) {
            ((BaseActivity)getActivity()).monerisGetCustomer();
        }

        // The receiver refreshes only for this same source string, so content requested elsewhere
        // with other tags does not redraw this screen.
        String source = "com.brarotra.BraroTraCarWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH";
        ((BaseActivity)getActivity()).getAppContent(source);

        // Draws at once from the cached content; the receiver draws again when the new content
        // arrives.
        if (userLoggedIn) {
            refreshView();
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside BalanceMonerisFragment onStop...");
        super.onStop();

        // Matches the registration in onStart.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside BalanceMonerisFragment onDetach...");
        super.onDetach();
        // Dropped so the fragment no longer holds its detached host.
        this.context = null;
    }

    /**
     * Redraws the whole balance area from the current appContent and selection fields. It runs
     * from onStart, from each reload button click and from the receiver, and needs the views found
     * in onViewCreated.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        // The payment button is usable only once a reload amount has been picked.
        boolean readyToProcess = (selectedReloadAmount != null);

        Drawable backgroundDrawable = null;

        // Below Lollipop the one-argument getDrawable is used; from Lollipop on, the themed
        // overload is called with a null theme. The disabled look is the default and is replaced
        // below when ready.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            backgroundDrawable =
                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            backgroundDrawable =
                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        if (readyToProcess) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                backgroundDrawable =
                        AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                backgroundDrawable =
                        AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
        }

        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        // If the user has earned a free download credit from signing up, then display this credit to
        // them once
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences(
                "com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The credit alert is shown once. This flag is persisted after the first display and
        // checked here.
        boolean alertDisplayed = prefs.getBoolean("com.brarotra.BraroTraCarWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);
        // optString returns "" when "downloadCredit" is absent, which skips the alert.
        String downloadCredit = AppManager.getInstance().appContent.optJSONObject("balance").
                optString("downloadCredit");

        // The alert needs a non-empty credit that parses to more than zero and has not yet been
        // shown. For example "5.00" gives 5.0, so it displays, while "0" does not.
        if (!downloadCredit.isEmpty() && (Double.valueOf(downloadCredit) > 0) && !alertDisplayed) {
            String firstName = prefs.getString("com.brarotra.BraroTraCarWash.KEY_USER_FIRST_NAME", "");
            // Falls back to a localized generic title when no first name is stored.
            String title = (firstName.isEmpty()) ?
                    AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CONGRATULATIONS") : "Congratulations, " + firstName + "!";
            // For example symbol "$" and credit "5.00" give "a FREE $5.00 credit on your …"
            // followed by the configured card name.
            String message = "You just earned a FREE " +
                    currencySymbol + downloadCredit + " credit on your " +
                    AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName") +
                    " for signing up and being a valued customer!";
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("com.brarotra.BraroTraCarWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            // commit writes synchronously, so the flag is already stored before this method
            // returns.
            editor.commit();
        }

        // An absent balance gives "", and then only the currency symbol is shown.
        String balance = AppManager.getInstance().appContent.optJSONObject("balance").
                optString("balanceAmount");
        virtualCardBalance.setText(currencySymbol + balance);


        // Update Reload Buttons
        int xPosition = reloadButtonScrollview.getScrollX();

        // The scroll offset was saved above and is restored after the rebuild, so picking a button
        // does not jump the row back to the start.
        reloadButtonContainer.removeAllViews();

        // Padding and margins are given in dp and converted to pixels for this screen's density.
        int containerPadding = AppManager.getInstance().getPixelValueFromDpValue(10);
        int containerMargin = AppManager.getInstance().getPixelValueFromDpValue(5);

        String reloadAmounts = AppManager.getInstance().appContent.optJSONObject("balance").
                optString("reloadAmounts");
        // Runs of two or three commas are collapsed before splitting, e.g. "10.00,,20.00" becomes
        // "10.00,20.00". split drops trailing empty strings, but an empty list still yields one
        // empty entry.
        reloadAmounts = reloadAmounts.replace(",,,", ",");
        reloadAmounts = reloadAmounts.replace(",,", ",");
        String[] amounts = reloadAmounts.split(",");
        for (String amountString : amounts) {
            String bonusAmount = "";
            // The bonus is the text after the last "+", taken only if something follows it. For
            // example "20.00+2" gives "2", while "20.00+" gives no bonus.
            if ((amountString.lastIndexOf("+") >= 0) && ((amountString.lastIndexOf("+")+1) < amountString.length())) {
                // Bonus Amount Exists At End of String (i.e. Reload Amount + Bonus Amount)
                bonusAmount = amountString.substring(amountString.lastIndexOf("+")+1);
            }
            final String bonusAmountTxt = bonusAmount;

            // The reload amount is everything before the first "+", so "20.00+2" gives "20.00". An
            // entry without "+" is used whole.
            if (amountString.indexOf("+") >= 0) {
                amountString = amountString.substring(0, amountString.indexOf("+"));
            }
            final String reloadAmount = amountString;

            LinearLayout container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);

            Drawable containerDrawable = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                containerDrawable =
                        AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled);
            } else {
                containerDrawable =
                        AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled, null);
            }
            // A button is highlighted when its amount text equals the stored selection exactly.
            // Two entries with the same amount would both be highlighted.
            if ((selectedReloadAmount != null) && (amountString.equals(selectedReloadAmount))) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    containerDrawable =
                            AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled);
                } else {
                    containerDrawable =
                            AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled, null);
                }
            }
            // The width of 300 is in raw pixels, not dp, with weight 1 and full height.
            LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(
                    300, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            containerLayoutParams.setMargins(containerMargin, 0, containerMargin, 0);
            container.setLayoutParams(containerLayoutParams);
            container.setBackground(containerDrawable);
            container.setPadding(containerPadding, containerPadding, containerPadding, containerPadding);
            container.setClickable(true);
            container.setGravity(Gravity.CENTER);
            // A click stores this button's captured amount and bonus and then rebuilds the whole
            // row through refreshView, which moves the highlight and enables the payment button.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Selected Reload Amount [" + reloadAmount + "], Bonus Amount [" + bonusAmountTxt + "]");
                    selectedReloadAmount = reloadAmount;
                    selectedBonusAmount = bonusAmountTxt;
                    refreshView();
                }
            });

            TextView textView1 = new TextView(context);
            // Every ".00" is removed for display, so "20.00" shows as "$20" while "20.50" stays
            // "$20.50".
            textView1.setText(currencySymbol + amountString.replace(".00", ""));
            textView1.setPadding(0, 0, 0, 0);
            textView1.setAllCaps(false);
            textView1.setGravity(Gravity.CENTER);
            textView1.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
            textView1.setTextColor(Color.rgb(255, 255, 255));
            textView1.setBackgroundColor(Color.TRANSPARENT);
            LinearLayout.LayoutParams textView1LayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            textView1.setLayoutParams(textView1LayoutParams);
            container.addView(textView1);

            // A second, smaller line appears only when a bonus exists, e.g. "+ $2 FREE".
            if (!bonusAmountTxt.isEmpty()) {
                TextView textView2 = new TextView(context);
                textView2.setText("+ " + currencySymbol + bonusAmountTxt + " FREE");
                textView2.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2), 0, 0);
                textView2.setAllCaps(false);
                textView2.setGravity(Gravity.CENTER);
                textView2.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0f);
                textView2.setTextColor(Color.rgb(255, 255, 255));
                textView2.setBackgroundColor(Color.TRANSPARENT);
                LinearLayout.LayoutParams textView2LayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                textView2.setLayoutParams(textView2LayoutParams);
                container.addView(textView2);
            }

            reloadButtonContainer.addView(container);
        }
        // Restores the offset captured before removeAllViews.
        reloadButtonScrollview.setScrollX(xPosition);

        String paymentAmountTxt;
        int paymentAmountTxtColor;

        // With amount "20.00" and bonus "2" the label reads "$20 (+ $2 FREE)". The bonus keeps its
        // text unchanged, and with no selection a yellow prompt is shown instead.
        if (selectedReloadAmount != null) {
            paymentAmountTxtColor = Color.rgb(255, 255, 255);
            paymentAmountTxt = (selectedBonusAmount.isEmpty()) ?
                    currencySymbol + selectedReloadAmount.replace(".00", "") :
                    currencySymbol + selectedReloadAmount.replace(".00", "") +
                                " (+ " + currencySymbol + selectedBonusAmount + " FREE)";
        } else {
            paymentAmountTxtColor = Color.rgb(255, 255, 0);
            paymentAmountTxt = "Select reload amount above";
        }
        paymentAmount.setText(paymentAmountTxt);
        paymentAmount.setTextColor(paymentAmountTxtColor);

        // Enabled state and background both follow readyToProcess, computed at the top.
        selectPaymentMethodButton.setEnabled(readyToProcess);
        selectPaymentMethodButton.setBackground(backgroundDrawable);
    }


    /**
     * Redraws the given fragment when app content arrives that was requested under the
     * balance-refresh source, and ignores all other actions and sources.
     */
    public class BalanceMonerisFragmentReceiver extends BroadcastReceiver {

        private BalanceMonerisFragment fragment = null;

        public BalanceMonerisFragmentReceiver(BalanceMonerisFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "BalanceMonerisFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            if (intent.getAction().equals("com.brarotra.BraroTraCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                Bundle bundle = intent.getExtras();
                // Expects the broadcast to carry the SOURCE extra, and the comparison below
                // assumes it is present.
                String source = bundle.getString("com.brarotra.BraroTraCarWash.SOURCE");
                if (source.equals("com.brarotra.BraroTraCarWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH")) {
                    fragment.refreshView();
                }
            }
        }
    }
}
