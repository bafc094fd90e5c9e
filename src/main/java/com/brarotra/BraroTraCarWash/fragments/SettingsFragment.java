/*
 * Shows the settings screen. It decides which account, notification and help rows appear from a
 * login flag kept in shared preferences and from the app content JSON held by AppManager.
 * onViewCreated looks up every view into fields and sets the localized labels before it calls
 * refreshView, because refreshView and the listeners it installs read those fields. Tapping a row
 * asks the host TabsActivity to display another fragment. Signing out clears the stored login
 * keys, refreshes the screen and has the activity reload app content. Toggling push notifications
 * posts the new value to a web service through the Volley queue on AppManager, and a successful
 * reply also triggers an app content reload.
 */
package com.brarotra.BraroTraCarWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brarotra.BraroTraCarWash.R;
import com.brarotra.BraroTraCarWash.activities.BaseActivity;
import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.brarotra.BraroTraCarWash.utilities.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view fields stay null until onViewCreated assigns them, so refreshView and signOut must not
 * run before the view exists.
 */
public class SettingsFragment extends Fragment {

    /**
     * Set by either onAttach overload and cleared in onDetach. It is passed to the AppManager
     * styling calls and is the Context the sign-out AlertDialog is built with, so those need the
     * fragment to be attached.
     */
    Context context;
    RelativeLayout accountHeaderContainer;

    FrameLayout frameLayout;
    TextView firstName;
    TextView emailAddress;
    RelativeLayout rowSignUpSignIn;
    RelativeLayout rowPhoneNumber;
    RelativeLayout rowUpdateCard;
    RelativeLayout rowChangePassword;
    RelativeLayout rowDeleteAccount;
    RelativeLayout rowManageDevices;
    TextView phoneNumber;
    Switch pushNotificationsSwitch;
    RelativeLayout rowTextMessages;
    Switch textMessagesSwitch;
    RelativeLayout rowContactSupport;
    Button signOutButton;

    /**
     * On newer platform levels the framework calls this overload, and super.onAttach(Context) also
     * calls the Activity overload when a host activity exists. Both can therefore run, which does
     * no harm because each only assigns the same field.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside SettingsFragment onAttach(Context)...");
        onAttachToContext(context);
    }


    /**
     * Older platform levels call only this deprecated overload, so without it context would stay
     * null there.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside SettingsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Both attach paths end here so the field is assigned in exactly one place.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside SettingsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside SettingsFragment onCreateView...");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself. Attaching it here as well would add it twice.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside SettingsFragment onViewCreated...");

        // set the title of the toolbar
        TextView title = (TextView) view.findViewById(R.id.top_toolbar_settings_title);
        // Labels come from AppManager's localized string table by key rather than from Android
        // string resources.
        title.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_MENU_ITEM_SETTINGS"));

        // set the click listener for the back button, and configure the background image
        final ImageView backButton = (ImageView) view.findViewById(R.id.img_settings_back_button);
        // Back returns to the "More" fragment with its back button hidden and no extras. The cast
        // requires the host activity to be a TabsActivity.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) SettingsFragment.this.getActivity()).displayFragment("More", "More", false, null);
            }

        });

        // The fragment must be created with an arguments Bundle, since getArguments() is
        // dereferenced directly. A missing INCLUDE_BACK_BUTTON key reads as false, which hides the
        // button.
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
        backButton.setVisibility(includeBackButton ? View.VISIBLE : View.GONE);
        // The image is styled even when the button is GONE, so it is already correct if visibility
        // changes later.
        AppManager.getInstance().configureBackButtonImage(context, backButton);

        // configure the toolbar
        RelativeLayout toolbar = (RelativeLayout) view.findViewById(R.id.top_toolbar_settings);
        // The toolbar, title and back button are passed together so AppManager can theme the
        // navigation bar as one unit.
        AppManager.getInstance().configureNavigationBarAppearance(context, toolbar, title, backButton);

        // configure the title and description for the account section
        accountHeaderContainer = (RelativeLayout) view.findViewById(R.id.settings_account_header_container);
        firstName = (TextView) view.findViewById(R.id.text_settings_account_header_firstname);
        emailAddress = (TextView) view.findViewById(R.id.text_settings_account_header_email);

        // define the rows
        rowSignUpSignIn = (RelativeLayout) view.findViewById(R.id.settings_row_account_sign_up_sign_in);
        rowPhoneNumber = (RelativeLayout) view.findViewById(R.id.settings_row_account_phone_number);
        rowUpdateCard = (RelativeLayout) view.findViewById(R.id.settings_row_update_card);
        rowChangePassword = (RelativeLayout) view.findViewById(R.id.settings_row_change_password);
        rowDeleteAccount = (RelativeLayout) view.findViewById(R.id.settings_row_delete_account);
        rowManageDevices = (RelativeLayout) view.findViewById(R.id.settings_row_manage_devices);
        phoneNumber = (TextView) view.findViewById(R.id.text_settings_account_phone_number);
        pushNotificationsSwitch = (Switch) view.findViewById(R.id.switch_settings_row_push_notifications);
        rowTextMessages = (RelativeLayout) view.findViewById(R.id.settings_row_text_messages);
        textMessagesSwitch = (Switch) view.findViewById(R.id.switch_settings_row_text_messages);
        rowContactSupport = (RelativeLayout) view.findViewById(R.id.settings_row_contact_support);

        // define the sign out button
        signOutButton = (Button) view.findViewById(R.id.button_settings_sign_out);

        String version = AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_SETTINGS_FRAGMENT_VERSION");
        TextView appVersion = (TextView) view.findViewById(R.id.text_settings_version);
        // The version number and the credit line are fixed in code and appended after the
        // localized "version" label, separated by a newline.
        appVersion.setText(version + " 1.2\nPowered by Northwind Apps");

        // define the labels
        TextView lblAccountSection = (TextView) view.findViewById(R.id.text_settings_account_section_title);
        // This uses the same view id as the phoneNumber field, so both refer to one TextView. The
        // prompt set here is replaced in refreshView when the phone row is shown.
        TextView lblPhoneNumber = (TextView) view.findViewById(R.id.text_settings_account_phone_number);
        TextView lblUpdateCard = (TextView) view.findViewById(R.id.text_settings_update_card);
        TextView lblChangePassword = (TextView) view.findViewById(R.id.text_settings_change_password);
        TextView lblManageDevices = (TextView) view.findViewById(R.id.text_settings_manage_devices);
        TextView lblNotificationsSection = (TextView) view.findViewById(R.id.text_settings_notifications_section_title);
        TextView lblPushNotifications = (TextView) view.findViewById(R.id.text_settings_push_notifications);
        TextView lblHelpSection = (TextView) view.findViewById(R.id.text_settings_help_section_title);
        TextView lblContactSupport = (TextView) view.findViewById(R.id.text_settings_contact_support);
        TextView lblSignUpSignIn = (TextView) view.findViewById(R.id.text_settings_account_sign_up_sign_in);

        // set the titles
        lblAccountSection.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_SETTINGS_FRAGMENT_ACCOUNT"));
        lblPhoneNumber.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER"));
        lblUpdateCard.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_SETTINGS_FRAGMENT_UPDATE_YOUR_CARD"));
        lblChangePassword.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_SETTINGS_FRAGMENT_CHANGE_YOUR_PASSWORD"));
        lblManageDevices.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_SETTINGS_FRAGMENT_MANAGE_DEVICES"));
        lblNotificationsSection.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_SETTINGS_FRAGMENT_NOTIFICATIONS"));
        lblPushNotifications.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_SETTINGS_FRAGMENT_PUSH_NOTIFICATIONS"));
        lblHelpSection.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_SETTINGS_FRAGMENT_HELP"));
        lblContactSupport.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_SETTINGS_FRAGMENT_CONTACT_SUPPORT"));
        lblSignUpSignIn.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_SIGN_UP_OR_SIGN_IN"));

        // set up the sign out button
        signOutButton.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_SETTINGS_FRAGMENT_SIGN_OUT"));
        // The sign-out button gets the shared action-button font. Its visibility and listener are
        // set later in refreshView, depending on login state.
        AppManager.getInstance().configureActionButtonFont(context, signOutButton);

        // refresh the view
        refreshView();

    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside SettingsFragment onDetach...");
        super.onDetach();
        // Clearing the field stops the fragment from keeping a reference to the detached host.
        this.context = null;
    }

    /**
     * Runs only from the positive button of the sign-out confirmation. It writes both login flags
     * as false and blanks the stored email and first name. It then calls refreshView so the
     * header, account rows and sign-out button switch to the signed-out layout, and asks the host,
     * which must be a BaseActivity, to reload app content tagged with the sign-out source.
     */
    private void signOut() {
        Log.i("INFO", "Sign Out...");

        // user is truly logging out
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("com.brarotra.BraroTraCarWash.KEY_USER_LOGGED_IN", false);
        editor.putBoolean("com.brarotra.BraroTraCarWash.KEY_DEVICE_MANAGER_LOGGED_IN", false);
        editor.putString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");
        editor.putString("com.brarotra.BraroTraCarWash.KEY_USER_FIRST_NAME", "");
        // commit writes synchronously, so the values are stored before refreshView reads the same
        // preferences file just below.
        editor.commit();

        // refresh the view
        refreshView();
        ((BaseActivity) getActivity()).getAppContent("com.brarotra.BraroTraCarWash.SOURCE_SIGN_OUT_REFRESH");
    }

    /**
     * Rebuilds the login-dependent parts of the screen and can be called again after sign-out.
     * Each call replaces the click listeners on the rows it touches. The "styles" object in app
     * content must exist, because optJSONObject results are used without a null check. A
     * JSONException from the "settings" lookups is caught at the bottom, so every step after the
     * failing lookup is skipped for that call.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        try {

            // get the user login info from shared preferences
            SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // A missing flag reads as false, which means signed out. This is the state just after
            // signOut writes false.
            boolean userLoggedIn = preferences.getBoolean("com.brarotra.BraroTraCarWash.KEY_USER_LOGGED_IN", false);
            String userEmailAddress = preferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");

            // configure the FirstName / EmailAddress header based on if the user is signed in
            if (userLoggedIn) {
                accountHeaderContainer.setVisibility(View.VISIBLE);
                // "Welcome" is used only when the first-name key is absent. signOut stores an
                // empty string, which would be shown as blank.
                String userFirstName = preferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_FIRST_NAME", "Welcome");
                firstName.setText(userFirstName);
                emailAddress.setText(userEmailAddress);
            } else {
                accountHeaderContainer.setVisibility(View.GONE);
            }

            // configure the visibility
            if (userLoggedIn) {

                // sign up to sign in
                rowSignUpSignIn.setVisibility(View.GONE);

                // phone number
                String includeSmsVerification = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeSmsVerification");
                String hideSettingsPhoneNumber = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideSettingsPhoneNumber");
                // The row is hidden when either style flag is exactly "Y". For example,
                // includeSmsVerification "Y" with hideSettingsPhoneNumber "N" hides it, and both
                // "N" or missing (optString gives "") shows it.
                if ((!includeSmsVerification.isEmpty() && includeSmsVerification.equals("Y")) ||
                        (!hideSettingsPhoneNumber.isEmpty() && hideSettingsPhoneNumber.equals("Y"))) {
                    rowPhoneNumber.setVisibility(View.GONE);
                } else {
                    rowPhoneNumber.setVisibility(View.VISIBLE);
                    String enterPhoneNumberText = AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER");
                    // getString throws if "settings" or "phoneNumber" is missing, which aborts the
                    // rest of this refresh. A JSON null comes back from org.json as the text
                    // "null", so the next line treats it like an empty value.
                    String phoneNumberValue = AppManager.getInstance().appContent.getJSONObject("settings").getString("phoneNumber");
                    // An empty value or "null" shows the localized prompt. Any other value shows
                    // "Phone " followed by the stored number.
                    String phoneNumberText = (!phoneNumberValue.isEmpty() && !"null".equals(phoneNumberValue)) ? "Phone " + phoneNumberValue : enterPhoneNumberText;
                    phoneNumber.setText(phoneNumberText);
                    // Tapping opens the phone number editor with a back button.
                    rowPhoneNumber.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i("INFO", "Pressed PHONE NUMBER");
                            v.playSoundEffect(SoundEffectConstants.CLICK);
                            ((TabsActivity) SettingsFragment.this.getActivity()).displayFragment("PhoneNumber", "Update Phone Number", true, null);
                        }
                    });
                }

                // update card
                int updateCardVisibility = (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE) ? View.VISIBLE : View.GONE;
                rowUpdateCard.setVisibility(updateCardVisibility);
                // Opens the card update screen, which has a back button.
                rowUpdateCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed UPDATE CARD");
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        ((TabsActivity) SettingsFragment.this.getActivity()).displayFragment("UpdateCardStripe", "Update Card", true, null);
                    }
                });

                // change password
                rowChangePassword.setVisibility(View.VISIBLE);
                // Opens the change-password screen, which has a back button.
                rowChangePassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed CHANGE PASSWORD");
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        ((TabsActivity) SettingsFragment.this.getActivity()).displayFragment("ChangePassword", "Change Password", true, null);
                    }
                });

                // delete account
                rowDeleteAccount.setVisibility(View.VISIBLE);
                // Opens the account deletion screen. Any confirmation happens there, not in this
                // fragment.
                rowDeleteAccount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed DELETE ACCOUNT");
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        ((TabsActivity) SettingsFragment.this.getActivity()).displayFragment("DeleteAccount", "Delete Account", true, null);
                    }
                });

            } else {

                // show sign up or sign in
                rowSignUpSignIn.setVisibility(View.VISIBLE);

                // hide the other rows
                rowPhoneNumber.setVisibility(View.GONE);
                // These rows are hidden, but the listeners set during an earlier signed-in refresh
                // stay attached to them.
                rowUpdateCard.setVisibility(View.GONE);
                rowChangePassword.setVisibility(View.GONE);
                rowDeleteAccount.setVisibility(View.GONE);

                // set the listener for the sign up or sign in row
                rowSignUpSignIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed SIGN UP or SIGN IN");
                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        // store the old fragment values, in case the user does not log in and returns back
                        String oldFragmentId = SettingsFragment.this.getArguments().getString("FRAGMENT_ID");
                        String oldMenuItemTitle = SettingsFragment.this.getArguments().getString("MENU_ITEM_TITLE");
                        boolean oldIncludeBackButton = SettingsFragment.this.getArguments().getBoolean("INCLUDE_BACK_BUTTON");

                        // set the extras and display the account overview fragment
                        HashMap<String, String> extras = new HashMap<String, String>();
                        extras.put("com.brarotra.BraroTraCarWash.KEY_PRE_LOGIN_FRAGMENT_ID", oldFragmentId);
                        extras.put("com.brarotra.BraroTraCarWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", oldMenuItemTitle);
                        // The extras map holds only strings, so the boolean is encoded as "Y" or
                        // "N".
                        extras.put("com.brarotra.BraroTraCarWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", oldIncludeBackButton ? "Y" : "N");
                        // The remaining extras carry localized titles and descriptions that tailor
                        // the account overview, sign-up and sign-in texts to this entry point.
                        extras.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_YOUR_ACCOUNT"));
                        extras.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SETTINGS_SIGN_IN"));
                        extras.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_SIGN_UP"));
                        extras.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_SETTINGS_SIGN_IN"));
                        extras.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SETTINGS_SIGN_IN"));
                        ((TabsActivity) SettingsFragment.this.getActivity()).displayFragment("AccountOverview", "Welcome", oldIncludeBackButton, extras);
                    }
                });

            }

            // update the manage devices visibility
            String includeDeviceManager = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeDeviceManager");
            // The device manager row depends only on the style flag equalling "Y", not on login
            // state, so a signed-out user can also see it.
            int manageDevicesVisibility = (!includeDeviceManager.isEmpty() && includeDeviceManager.equals("Y")) ? View.VISIBLE : View.GONE;
            rowManageDevices.setVisibility(manageDevicesVisibility);
            // Opens the device list with a back button.
            rowManageDevices.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed MANAGE DEVICES");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity) SettingsFragment.this.getActivity()).displayFragment("Devices", "Manage Devices", true, null);
                }
            });

            // update the push notifications switch
            String pushNotificationStatus = AppManager.getInstance().appContent.getJSONObject("settings").getString("enablePushNotifications");
            // Only the exact value "Y" checks the switch. Any other value, such as "N", leaves it
            // off. The value is set before this call attaches its own listener, so loading the
            // stored state does not fire that listener and post an update.
            pushNotificationsSwitch.setChecked("Y".equals(pushNotificationStatus));
            pushNotificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.i("INFO", "Push Notifications Enabled [" + isChecked + "]");
                    String enabled = isChecked ? "Y" : "N";
                    // Every toggle posts immediately. The switch is not reverted if the request
                    // fails.
                    updatePushNotificationSetting(enabled);
                }
            });

            // the text messages row is always hidden
            rowTextMessages.setVisibility(View.GONE);

            // contact support opens the configured url, or an email to support
            rowContactSupport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed CONTACT SUPPORT");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // settings contact support
                    String settingsContactSupportUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("settingsContactSupportUrl");
                    // Any non-empty value containing "http" anywhere is opened with a view intent.
                    // For example, a value beginning with https matches and is opened in a viewer,
                    // while an empty value falls through to the email chooser.
                    boolean openExternal = !settingsContactSupportUrl.isEmpty() && (settingsContactSupportUrl.indexOf("http") >= 0);
                    if (openExternal) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(settingsContactSupportUrl));
                        // startActivity uses the fragment's host, so this tap is only handled
                        // while the fragment is attached.
                        startActivity(i);
                    } else {
                        Intent i = new Intent(Intent.ACTION_SEND);
                        // The recipient comes from AppManager, and the body starts with blank
                        // lines so the user types above the device details.
                        i.setType("text/email");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{AppManager.getInstance().getSupportEmailAddress()});
                        // The body ends with the device maker, model and OS release plus a fixed
                        // app version, to help with support requests.
                        i.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.2");
                        // A chooser is used so the user picks which app sends the email.
                        startActivity(Intent.createChooser(i, "Send Email"));
                    }
                }
            });

            // update the sign out button
            if (userLoggedIn) {
                // The sign-out button shows only while signed in, and each refresh attaches a
                // fresh confirmation listener to it.
                signOutButton.setVisibility(View.VISIBLE);
                signOutButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed SIGN OUT");
                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        // get the sign out title
                        String signOutTitle = AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_SETTINGS_FRAGMENT_SIGN_OUT");

                        // show an alert dialog
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        // The title reuses the localized sign-out label with a question mark
                        // appended.
                        alertDialog.setTitle(signOutTitle + '?');
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_CANCEL"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel only closes the dialog and leaves all stored login state
                                // unchanged.
                                dialog.dismiss();
                            }
                        });
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_YES"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The dialog is dismissed before signOut refreshes the view and
                                // triggers the app content reload.
                                signOut();
                            }
                        });
                        alertDialog.show();
                    }
                });
            } else {
                signOutButton.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            // The error is only logged. The parts of the screen configured before the failure keep
            // their new state, and the rest keep their previous state.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }

    }

    /**
     * Sends the push-notification choice ("Y" or "N") for this device as a JSON body with the app
     * id and the device id from AppManager. The request carries the access token header and is
     * added to the shared queue. On a reply whose "error" field is false, the host reloads app
     * content, so a later refreshView reads the updated "enablePushNotifications" value. Network
     * errors are only logged.
     */
    private void updatePushNotificationSetting(String enabled) {
        Log.i("INFO", "Update Push Notification Setting... Enabled [" + enabled + "]");

        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = AppManager.getInstance().getAppUserDeviceId();

        String url = "https://www.northwindapps.example/ws/mobile/updatepushnotificationsetting.php";
        final Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("deviceid", deviceId);
        postParams.put("enabled", enabled);

        // create the request
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Update Push Notification Setting) = [" + response.toString() + "]");
                try {
                    // getBoolean throws if "error" is missing, and that is caught below and
                    // logged, so no reload happens.
                    boolean serviceIsError = response.getBoolean("error");
                    // The reply can arrive after the fragment has been detached, when
                    // getActivity() returns null. In that case no reload is requested.
                    if (!serviceIsError && SettingsFragment.this.getActivity() != null) {
                        // refresh the app content
                        ((TabsActivity) SettingsFragment.this.getActivity()).getAppContent("com.brarotra.BraroTraCarWash.SOURCE_UPDATE_PUSH_NOTIFICATION_SETTING");
                    }
                } catch (JSONException e) {
                    // Malformed replies are logged and otherwise ignored.
                    Log.i("INFO", "Error Parsing JSON (Update Push Notification Setting)... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No retry is made here and the UI is not changed, so the switch keeps the user's
                // new position.
                Log.i("INFO", "Error in Web Service Response (Update Push Notification Setting)... Error Message [" + error.getMessage() + "]");
            }
        };

        // build and queue the request
        JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(postParams), successListener, errorListener) {
            // Because a non-null JSON body is passed, this JsonObjectRequest constructor sends a
            // POST. Volley calls getHeaders when it sends the request, so the token is read at
            // send time rather than when the request is built.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Volley's response cache is turned off for this request so each toggle's reply comes from
        // the server.
        request.setShouldCache(false);
        // The queue is shared through AppManager, and Volley delivers both listeners on the main
        // thread, which lets the success path touch the activity directly.
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");

    }

    /**
     * Follows the same request pattern as updatePushNotificationSetting, but identifies the user
     * by the stored email address instead of the device id. The email is an empty string when none
     * is stored. A reply whose "error" field is false triggers an app content reload tagged with
     * the text-message source.
     */
    private void updateTextMessageSetting(String enabled) {
        Log.i("INFO", "Update Text Message Setting... Enabled [" + enabled + "]");

        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = preferences.getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "");

        String url = "https://www.northwindapps.example/ws/mobile/updatetextmessagesetting.php";
        final Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("email", emailAddress);
        postParams.put("enabled", enabled);

        // create the request
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Update Text Message Setting) = [" + response.toString() + "]");
                try {
                    boolean serviceIsError = response.getBoolean("error");
                    // Unlike the push-notification path, getActivity() is dereferenced here
                    // without checking whether the fragment is still attached.
                    if (!serviceIsError) {
                        // refresh the app content
                        ((TabsActivity) SettingsFragment.this.getActivity()).getAppContent("com.brarotra.BraroTraCarWash.SOURCE_UPDATE_TEXT_MESSAGE_SETTING");
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Update Text Message Setting)... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only the error message is logged, and no state is changed.
                Log.i("INFO", "Error in Web Service Response (Update Text Message Setting)... Error Message [" + error.getMessage() + "]");
            }
        };

        // build and queue the request
        JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(postParams), successListener, errorListener) {
            // The token header is built at send time, the same way as for the push-notification
            // request.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is disabled so the reply comes from the server rather than from Volley's cache.
        request.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");

    }

}
