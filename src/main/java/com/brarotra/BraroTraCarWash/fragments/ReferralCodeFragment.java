/*
 * Shows the signed-in user's referral code with ways to share it, or sends a signed-out user to
 * the account overview screen. onViewCreated reads the shared app content JSON held by AppManager
 * to style the screen and wire the tap handlers, then calls refreshView, which fills in the code
 * and rebuilds the invite texts kept in fields that the share handlers read at tap time. When the
 * code is still the "....." placeholder, refreshView asks the activity to reload content, and the
 * receiver registered between onStart and onStop calls refreshView again when that reload's
 * broadcast arrives. sAppName must be set before refreshView runs, because every invite text
 * embeds it.
 */
package com.brarotra.BraroTraCarWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarotra.BraroTraCarWash.R;
import com.brarotra.BraroTraCarWash.activities.BaseActivity;
import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.brarotra.BraroTraCarWash.utilities.Constants;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the framework android.app.Fragment. getActivity() is cast to TabsActivity for navigation
 * and to BaseActivity for content reloads, so the host must be castable to both.
 */
public class ReferralCodeFragment extends Fragment {

    /**
     * Host context, stored by either onAttach overload and set back to null in onDetach. The
     * toast, the back button and bar styling, and the bonus image load all use it.
     */
    Context context = null;

    // Views
    FrameLayout frameLayout;
    /**
     * Code text view, looked up only in the logged-in branch of onViewCreated. refreshView writes
     * into it, so refreshView depends on that branch having run.
     */
    TextView referralCode;

    // Strings
    String sAppName;
    /**
     * The invite texts are rebuilt on every refreshView call from the current app content. The
     * click handlers read these fields when tapped, so they send whatever the latest refresh
     * built.
     */
    String emailInviteMessage;
    String smsInviteMessage;
    String facebookInviteMessage;
    String twitterInviteMessage;
    String whatsAppInviteMessage;

    /**
     * A new receiver is created in each onStart and passed to unregisterReceiver in onStop, so
     * refresh broadcasts reach the fragment only while it is started.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Inner receiver that keeps an explicit reference to the fragment it refreshes, set through
     * the constructor.
     */
    public class ReferralCodeFragmentReceiver extends BroadcastReceiver {
        private ReferralCodeFragment fragment = null;

        public ReferralCodeFragmentReceiver(ReferralCodeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "ReferralCodeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            // onStart registers only this action, so the check is a guard rather than a way to
            // choose between several actions.
            if (intent.getAction().equals("com.brarotra.BraroTraCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                // The source extra tells which caller asked for the content. Only the tag that
                // refreshView passes to getAppContent triggers a refresh, so content reloads
                // started by other screens are ignored here.
                if (intent.getExtras().getString("com.brarotra.BraroTraCarWash.SOURCE").equals("com.brarotra.BraroTraCarWash.SOURCE_REFERRAL_CODE_REFRESH")) {
                    fragment.refreshView();
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside ReferralCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside ReferralCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("INFO", "Inside ReferralCodeFragment onStart...");
        // Register broadcast receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brarotra.BraroTraCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new ReferralCodeFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside ReferralCodeFragment onStop...");
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside ReferralCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside ReferralCodeFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_referral_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside ReferralCodeFragment onViewCreated...");
        try {

            boolean userLoggedIn = AppManager.getInstance().
                    getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).
                    getBoolean("com.brarotra.BraroTraCarWash.KEY_USER_LOGGED_IN", false);

            // Retrieve Fragment Id and Arguments from calling Fragment
            String fragmentId = getArguments().getString("FRAGMENT_ID");
            String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // The params carry this screen's id, title and back-button flag so the sign-in flow
            // can come back here. The boolean is stored as "Y" or "N" because the map holds only
            // strings.
            if(userLoggedIn == false) {
                HashMap<String, String> params = new HashMap<>();
                params.put("com.brarotra.BraroTraCarWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
                params.put("com.brarotra.BraroTraCarWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                params.put("com.brarotra.BraroTraCarWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");
                params.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_YOUR_BONUS_AWAITS"));
                params.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_REFERRAL_CODE"));
                params.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_MEMBER_SIGN_UP"));
                params.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_REFERRAL_CODE"));
                params.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB"));
                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, params);
            } else {
                // getJSONObject throws JSONException when "styles" is absent. The catch at the end
                // then skips all the setup below, including refreshView. A missing image URL gives
                // null, which Picasso loads as no image.
                String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);
                // This ImageView is never added to the layout. It only gives Picasso a target, so
                // the loaded drawable can be copied into the container's background.
                final ImageView backgroundImage = new ImageView(view.getContext());
                frameLayout = view.findViewById(R.id.fragment_referral_code_container);
                Picasso.with(view.getContext())
                        .load(backgroundImageUrl)
                        .into(backgroundImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                                // This runs only on a successful load. On error the container
                                // keeps whatever background the layout gives it.
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }

                            @Override
                            public void onError() {
                                Log.i("INFO", "Failed to Load Background Image with Picasso...");

                            }
                        });


                // Default body text color is black
                int bodyTextColor = Constants.COLOR_BLACK;
                // Only a value containing "rgb" is passed to getColorWithRGB. An empty value, or
                // any other form such as a hex string, leaves the body text black.
                String sColor = "";
                // The styles object has already passed getJSONObject above without throwing, so
                // optJSONObject returns it here.
                sColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("bodyTextColor");
                if (!sColor.isEmpty() && sColor.indexOf("rgb") >= 0) {
                    bodyTextColor = AppManager.getInstance().getColorWithRGB(sColor);
                }

                // Configure View Title
                TextView titleTextView = view.findViewById(R.id.top_toolbar_referral_code_title);
                // The title comes from the fragment arguments, not from the app content.
                titleTextView.setText(menuItemTitle);

                // Assign back button behavior
                ImageView backButton = view.findViewById(R.id.img_referral_code_back_button);
                // Back always shows the "More" screen without a back button and without params,
                // whatever screen opened this one.
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed BACK");
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                    }
                });

                // Configure Back Button
                backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);
                // The back-button image and navigation-bar styling come from AppManager. They are
                // applied after visibility is set from the INCLUDE_BACK_BUTTON argument.
                AppManager.getInstance().configureBackButtonImage(context, backButton);

                // Configure Top Navigation Bar
                RelativeLayout topNavigationBar = view.findViewById(R.id.top_toolbar_referral_code);
                AppManager.getInstance().configureNavigationBarAppearance(context, topNavigationBar, titleTextView, backButton);

                // Configure Referral Bonus Image
                ImageView referralBonusImageView = view.findViewById(R.id.img_referral_code_gift_box);

                String referralBonusImageUrl = AppManager.getInstance().appContent
                        .optJSONObject("styles").optString("referralBonusImageUrl");
                // The bonus image is loaded only when the value contains "http". Otherwise the
                // image view keeps the image set in the layout, and while a load runs the
                // placeholder drawable is shown.
                if(!referralBonusImageUrl.isEmpty() && referralBonusImageUrl.indexOf("http") >= 0) {
                    Picasso.with(context).load(referralBonusImageUrl).placeholder(R.drawable.referral_bonus_loading).into(referralBonusImageView);
                }

                // Referral Incentive Description
                String referralIncentiveDescription = AppManager.getInstance().appContent
                        .getJSONObject("referralcode").getString("referralIncentiveDescription");
                // The description above comes from getJSONObject and getString, so a missing
                // referralcode object or key throws. That skips the rest of the setup, including
                // the code view and refreshView.
                TextView referralIncentiveDescriptionTextView = view.findViewById(R.id.text_referral_incentive_description);
                referralIncentiveDescriptionTextView.setText(referralIncentiveDescription);
                referralIncentiveDescriptionTextView.setTextColor(bodyTextColor);

                // Assign View Referral History button functionality
                TextView referralHistory = view.findViewById(R.id.text_referral_history);
                // The history link opens the referral history screen without a back button.
                referralHistory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed VIEW REFERRAL HISTORY");
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        ((TabsActivity)getActivity()).displayFragment("ReferralHistory", "Completed Referrals", false, null);
                    }
                });

                // Grab App Name
                sAppName = AppManager.getInstance().appContent.getJSONObject("app").getString("appName");


                // Assign Referral Code Copy-to-Clip functionality
                referralCode = view.findViewById(R.id.text_referral_code);
               // The app name above uses getString on the app object, so it is always set before
               // refreshView embeds it in the invite texts. The tap handler reads the code from
               // app content at tap time, not from the text view.
               referralCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Touched Referral Code...");
                        String sReferralCode = AppManager.getInstance().appContent
                                .optJSONObject("referralcode").optString("referralCode");
                        // While the code is still the "....." placeholder, a tap does nothing.
                        // Only a loaded code is copied.
                        if(!sReferralCode.equals(".....")) {
                            // Copy Referral Code to Clipboard
                            ClipboardManager clipboard = (ClipboardManager) AppManager.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                            // The clip label is the app name followed by " Referral Code". The
                            // clip text is the bare code.
                            ClipData clip = ClipData.newPlainText(sAppName + " Referral Code", sReferralCode);
                            clipboard.setPrimaryClip(clip);
                            // Show Toast on the screen
                            Toast toast = Toast.makeText(context, "Copied Referral Code to Clipboard!", Toast.LENGTH_LONG);
                            // Gravity centers the toast both ways, with no x or y offset.
                            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                        }
                    }
                });
                // The code text gets the same body color as the other text on the screen.
                referralCode.setTextColor(bodyTextColor);

                // Assign Email Invite functionality
                ImageButton emailInviteButton = view.findViewById(R.id.button_referral_email_invite);
                // The email text is the HTML string built by refreshView. The chooser lets the
                // user pick any app that accepts the text/email type.
                emailInviteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed EMAIL INVITE");
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sendIntent.setType("text/email");
                        // The subject is the localized prefix followed by the app name and "!".
                        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_REFERRAL_CREDIT_EMAIL_SUBJECT") + sAppName + "!");
                        // Html.fromHtml turns the strong and br tags in the message into styled
                        // text and line breaks.
                        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailInviteMessage));
                        startActivity(Intent.createChooser(sendIntent, "Send Email"));
                    }
                });

                // Assign Facebook Invite functionality
                ImageButton facebookInviteButton = view.findViewById(R.id.button_referral_facebook_invite);
                // The Facebook share uses the member's location web address, not the stored invite
                // text.
                facebookInviteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed FACEBOOK INVITE");
                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        // Retrieve current location ID, which the user is a member of
                        String currentlySelectedLocationId = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
                        JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
                        String sURI = null;

                        // The first entry whose id matches wins. Later duplicates with the same id
                        // are never read.
                        for(int i = 0; i < locations.length(); i++) {
                            JSONObject entry = locations.optJSONObject(i);
                            String locationId = entry.optString("locationId");
                            if(currentlySelectedLocationId.equals(locationId)) {
                                // This is the locationId matched with this member's membership
                                // pull the Location Web Address
                                sURI = entry.optString("locationWebAddress");
                                break;
                            }
                        }

                        String sFacebookUrl = "https://www.facebook.com";
                        // With no matching location, sURI stays null and the plain site address is
                        // opened.
                        if(sURI != null) {
                            try {
                                // Form encoding escapes the address so it fits in one query
                                // parameter. For example, "a b/c" becomes "a+b%2Fc".
                                String encodedURL = URLEncoder.encode(sURI, "UTF-8");
                                sFacebookUrl = "https://www.facebook.com/sharer/sharer.php?u=" + encodedURL;
                            } catch (Exception e) {
                                Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                            }
                        }

                        Log.i("INFO", "Facebook URL for Sharing [" + sFacebookUrl + "]");

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(sFacebookUrl));
                        startActivity(intent);
                    }
                });

                // Assign Twitter Invite functionality
                ImageButton twitterInviteButton = view.findViewById(R.id.button_referral_twitter_invite);
                // The Twitter share pre-fills a tweet with the invite text that refreshView built.
                twitterInviteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed TWITTER INVITE");
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        String sTwitterUrl = "https://www.twitter.com";
                        try {
                            // If the message were still null, encode would throw
                            // NullPointerException. The catch then keeps the plain site address.
                            String encodedMessage = URLEncoder.encode(twitterInviteMessage, "UTF-8");
                            sTwitterUrl = "https://twitter.com/intent/tweet?text=" + encodedMessage;
                        } catch (Exception e) {
                            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                        }
                        Log.i("INFO", "Twitter URL for Sharing [" + sTwitterUrl + "]");

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(sTwitterUrl));
                        startActivity(intent);
                    }
                });

                // Assign Whatsapp Invite functionality
                ImageButton whatsappInviteButton = view.findViewById(R.id.button_referral_whatsapp_invite);
                // The WhatsApp share passes the invite text as the text parameter of the share
                // link.
                whatsappInviteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed WHATSAPP INVITE");
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        String sURI = "https://www.whatsapp.com/";
                        try {
                            // The encoding matches the Twitter handler: spaces become "+", and a
                            // failure falls back to the plain site address.
                            String sEncodedMessage = URLEncoder.encode(whatsAppInviteMessage, "UTF-8");
                            sURI = "https://wa.me/?text=" + sEncodedMessage;
                        } catch (Exception e) {
                            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                        }
                        Log.i("INFO", "WhatsApp URL for Sharing [" + sURI + "]");

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(sURI));
                        startActivity(intent);
                    }
                });


                // Configure titles and apply body text color
                TextView referralCodeTitleView = (TextView) view.findViewById(R.id.text_referral_code_title);
                // This is the same view as referralHistory above, found again so it can take the
                // localized label.
                TextView referralHistoryButton = (TextView) view.findViewById(R.id.text_referral_history);
                TextView referralSendTitle = (TextView) view.findViewById(R.id.text_referral_share_title);

                // An empty title from the styles object falls back to the localized default title.
                String referralCodeTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("referralCodeTitle");
                referralCodeTitleView.setText(referralCodeTitle.isEmpty() ? AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_REFERRAL_CODE_FRAGMENT_TITLE") : referralCodeTitle);
                referralHistoryButton.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_REFERRAL_CODE_FRAGMENT_REFERRAL_HISTORY"));
                referralSendTitle.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_REFERRAL_CODE_FRAGMENT_SEND_PROMO_CODE"));

                referralCodeTitleView.setTextColor(bodyTextColor);
                referralSendTitle.setTextColor(bodyTextColor);

                // Initialize all values
                refreshView();
            }
        } catch (JSONException je) {
            // A missing required key ends up here. The error is only logged, and the screen keeps
            // whatever the layout shows, with the handlers set before the throw still attached.
            Log.e("ERROR", "Exception [" + je.getClass().getSimpleName() + "] Occurred... Message [" + je.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside ReferralCodeFragment onDetach...");
        super.onDetach();
        // Clearing the context after detach keeps the detached host from being held here.
        this.context = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  String[] permissions,  int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");

        if(requestCode == 40000) {
            // Check the result of the SEND SMS permission request
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("INFO", "Permission for SEND SMS Granted");
                sendSmsButtonPressed();
            } else {
                Log.i("INFO", "Permission for SEND SMS Denied");
            }
        }
    }

    /**
     * Called at the end of onViewCreated and by the receiver. It re-reads the code, bonus, store
     * links, language and user's first name, then rebuilds every invite field.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View");

        // Referral Code Text
        String sReferralCode = AppManager.getInstance().appContent
                .optJSONObject("referralcode").optString("referralCode");
        // The code is written to the view even when it is the "....." placeholder, so the user
        // sees dots until a reload replaces them.
        referralCode.setText(sReferralCode);

        // If Referral Code has not been loaded yet, then refresh app content
        if(sReferralCode.equals(".....")) {
            ((BaseActivity)getActivity()).getAppContent("com.brarotra.BraroTraCarWash.SOURCE_REFERRAL_CODE_REFRESH");
        }

        // Referral Bonus (USD)
        String referralBonusUSD = AppManager.getInstance().appContent
                .optJSONObject("referralcode").optString("referralBonusUSD");

        // App Store & Google Play Store URLs
        String appStoreUrl = AppManager.getInstance().appContent
                .optJSONObject("app").optString("appStoreUrl");
        String googlePlayStoreUrl = AppManager.getInstance().appContent
                .optJSONObject("app").optString("googlePlayStoreUrl");

        // The first name comes from shared preferences. An empty name changes the wording: a "$"
        // symbol and bonus "5" give "Just gave you a FREE $5 credit on ...", while a stored name
        // gives "<name> just gave you ...".
        SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sUserFirstName = sharedPrefs.getString("com.brarotra.BraroTraCarWash.KEY_USER_FIRST_NAME", "");
        String languageCode = AppManager.getInstance().appContent
                .optJSONObject("app").optString("languageCode");

        // Currency Symbol
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        // EMAIL INVITE MESSAGE
        emailInviteMessage = (sUserFirstName.isEmpty() ? "Just" : sUserFirstName + " just")
                + " gave you a FREE " + currencySymbol + referralBonusUSD + " credit on " + sAppName
                + "! To claim your free gift, just download the app (see links below)"
                + " and be sure to enter the referral code <strong>'" + sReferralCode + "'</strong> on the payment screen inside the app."
                + "<br /><br />iOS Download: " + appStoreUrl
                + "<br />Android Download: " + googlePlayStoreUrl;

        // SMS INVITE MESSAGE
        smsInviteMessage = "Here is a FREE " + currencySymbol + referralBonusUSD + " credit on " + sAppName + "! "
                + "Just enter my referral code '" + sReferralCode + "' on the payment screen inside the app to claim your award. "
                + "The iOS download link is: " + appStoreUrl + " and the Android download link is: " + googlePlayStoreUrl;

        // FACEBOOK INVITE MESSAGE
        facebookInviteMessage = "Here is a FREE " + currencySymbol + referralBonusUSD + " credit on " + sAppName + "! "
                + "Just enter my referral code '" + sReferralCode + "' on the payment screen inside the app to claim your award. "
                + "The iOS download link is: " + appStoreUrl + " and the Android download link is: " + googlePlayStoreUrl;

        // TWITTER INVITE MESSAGE
        twitterInviteMessage = "Here is a FREE " + currencySymbol + referralBonusUSD + " credit on " + sAppName + "! "
                + "Just enter '" + sReferralCode + "' as your referral code in iOS " + appStoreUrl + " or Android " + googlePlayStoreUrl;

        // WHATSAPP INVITE MESSAGE
        whatsAppInviteMessage = "Here is a FREE " + currencySymbol + referralBonusUSD + " credit on " + sAppName + "! "
                + "Just enter '" + sReferralCode + "' as your referral code in iOS " + appStoreUrl + " or Android " + googlePlayStoreUrl;

        // "it".equals is used so that an empty language code just keeps the English texts. Only
        // the email and WhatsApp texts are replaced. The SMS, Facebook and Twitter texts stay in
        // English.
        if("it".equals(languageCode)) {
            // The Italian texts use a fixed € sign instead of the symbol from getCurrencySymbol.
            // The empty-name wording follows the same rule as the English email.
            emailInviteMessage = (sUserFirstName.isEmpty() ? "Ti ha appena" : sUserFirstName + " ti ha appena")
                    + " donato €" + referralBonusUSD + " di credito GRATUITO da usare con l'APP " + sAppName
                    + "! Per riscattare il credito gratuito, scarica l'APP (tramite i link sottostanti)"
                    + " e assicurati di inserire il codice passaparola <strong>'" + sReferralCode + "'</strong> in fase di pagamento"
                    + " all'interno dell'APP."
                    + "<br /><br />iOS APP: " + appStoreUrl
                    + "<br />Android APP: " + googlePlayStoreUrl;

            // The Italian WhatsApp text keeps the code in plain quotes because it is sent as plain
            // text, not HTML.
            whatsAppInviteMessage = "Hai appena ricevuto €" + referralBonusUSD+ " di credito GRATUITO da usare con l'APP "
                    + sAppName + "! Per riscattare il credito gratuito, scarica l'APP"
                    + " e assicurati di inserire il codice passaparola '" + sReferralCode + "' in fase di pagamento"
                    + " all'interno dell'APP iOS " + appStoreUrl + " o Android " + googlePlayStoreUrl;
        }
    }

    /**
     * Opens the SMS app with the SMS invite text. This is reached from the permission result once
     * the permission is granted.
     */
    private void sendSmsButtonPressed() {
        Log.i("INFO", "Send SMS Button Pressed");
        // Launch Send SMS Intent
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("smsto:"));
        intent.setType("text/plain");
        intent.putExtra("sms_body", smsInviteMessage);
        // If no installed app resolves the intent, nothing opens and no message is shown.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }
}
