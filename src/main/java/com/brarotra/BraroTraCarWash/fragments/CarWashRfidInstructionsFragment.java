/*
 * Shows RFID instructions and a first-name greeting to a logged-in user, with a back button
 * leading to the member club summary. onViewCreated reads the login flag from shared preferences.
 * If the user is not logged in, it opens the account overview screen instead, passing the current
 * fragment id, title and back-button flag so the user can come back after signing in, along with
 * the texts for the overview, sign-up and sign-in screens. The context field is set by either
 * onAttach overload and cleared in onDetach.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.brarotra.BraroTraCarWash.R;
import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;

import java.util.HashMap;

public class CarWashRfidInstructionsFragment extends Fragment
{
    /**
     * Attached host context, used to style the back button; it is null after onDetach.
     */
    Context context;


    /**
     * Called when a Fragment is first attached to its context, even before {@link #onCreate(Bundle)} is called.
     *
     * @param context Context
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashRfidInstructionsFragment onAttach(Context)...");
        // Both attach overloads route through onAttachToContext, so the field is set whichever one
        // the platform invokes.
        onAttachToContext(context);
    }


    /**
     * Called when a Fragment is first attached to its activity.
     *
     * @param activity Activity
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashRfidInstructionsFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }


    /**
     * Called when a Fragment is first attached to its context,
     * from within either onAttach(Context) or onAttach(Activity).
     *
     * @param context Context
     */
    private void onAttachToContext(Context context)
    {
        this.context = context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashRfidInstructionsFragment onCreate...");
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashRfidInstructionsFragment onCreateView...");
        return layoutInflater.inflate(R.layout.fragment_car_wash_rfid_instructions, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashRfidInstructionsFragment onViewCreated...");

        // IF USER IS LOGGED IN, THEN PROCEED; OTHERWISE, DISPLAY THE ACCOUNT OVERVIEW SCREEN.

        SharedPreferences sharedPref = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean isUserLoggedIn = sharedPref.getBoolean("com.brarotra.BraroTraCarWash.KEY_USER_LOGGED_IN", false);

        // These arguments identify this screen to the account flow so it can return here after
        // login.
        String fragmentId = getArguments().getString("FRAGMENT_ID");
        String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");


        // When not logged in, none of this screen's views are wired; control passes to the account
        // overview.
        if(isUserLoggedIn == false)
        {
            // DISPLAY ACCOUNT OVERVIEW SCREEN ...

            HashMap<String,String> parameterMap = new HashMap<String,String>();
            parameterMap.put("com.brarotra.BraroTraCarWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
            parameterMap.put("com.brarotra.BraroTraCarWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
            // The map holds strings, so the flag is stored as Y or N; the same flag is also passed
            // directly to displayFragment.
            parameterMap.put("com.brarotra.BraroTraCarWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton == true) ? "Y" : "N");
            parameterMap.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Benefits Await");
            parameterMap.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Sign up to enable in-app payments and\nenjoy the convenience and hassle-free\nclean car experience.");
            parameterMap.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
            parameterMap.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so you\ncan start making in-app purchases.");
            parameterMap.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");

            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, parameterMap);
        }
        else
        {
            // USER IS LOGGED IN ...


            // SETUP BACK BUTTON ...

            ImageView imageViewBackButton = (ImageView) view.findViewById(R.id.img_car_wash_rfid_back_button);

            // Back always leads to the member club summary with no parameters.
            imageViewBackButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // SHOW SUMMARY SCREEN ...

                    Log.i("INFO", "Pressed BACK");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                }
            });

            AppManager.getInstance().configureBackButtonImage(context, imageViewBackButton);


            // WELCOME CUSTOMER BY FIRST NAME, IF KNOWN ...

            String userFirstName = sharedPref.getString("com.brarotra.BraroTraCarWash.KEY_USER_FIRST_NAME", "");
            // An empty or missing first name gives "Welcome!", while a stored name such as Pat
            // gives "Welcome, Pat!".
            String welcomeMessage = userFirstName.isEmpty() == true ? "Welcome!" : "Welcome, " + userFirstName + "!";

            TextView textViewInstructions = (TextView) view.findViewById(R.id.text_car_wash_rfid_instructions_welcome);
            textViewInstructions.setText(welcomeMessage);


            // DISPLAY INSTRUCTIONS ON SCREEN ...

            textViewInstructions = (TextView) view.findViewById(R.id.text_car_wash_rfid_instructions_description);

            // The instructions text comes from the carwashmembership object in the app content
            // JSON; optString gives an empty string if the key is absent.
            String instructions = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashRfidInstructions");
            textViewInstructions.setText(instructions);
        }
    }


    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside CarWashRfidInstructionsFragment onStart...");
        super.onStart();
    }


    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside CarWashRfidInstructionsFragment onStop...");
        super.onStop();
    }


    /**
     * Called when the Fragment is no longer attached to its context.
     */
    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashRfidInstructionsFragment onDetach...");
        // Releasing the context means the fragment no longer holds a reference to its former host
        // once detached.
        super.onDetach();

        // DESTROY"S ALL REFERENCES WITHIN CLASS ...

        context = null;
    }
}
