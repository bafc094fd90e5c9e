/*
 * Static helpers build app content JSON, store a signed-in user's preferences, set that content
 * and an empty menu on AppManager, and build the parameter maps that the plan and vehicle screens
 * pass along. show() then opens a screen in a new TabsActivity and keeps the resulting fragment,
 * which text() and registerButton() read. Those two therefore work only after show().
 */
package com.brarotra.BraroTraCarWash;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.TextView;

import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.HashMap;

/**
 * Shows the member club's plan and billing screens in TabsActivity, signed in as Pat, with the
 * content and the parameters that the test gives.
 */
public abstract class MemberClubTestCase extends AppTestCase {

    /**
     * Prefix shared by every preference and parameter key below; each key is this prefix followed
     * by the key name.
     */
    static final String KEY = "com.brarotra.BraroTraCarWash.";

    /** Pat's Stripe customer: two saved cards, the second one the default. */
    static final String STRIPE_CUSTOMER = "{\"default_source\":\"card_2\",\"sources\":{\"data\":["
            + "{\"id\":\"card_1\",\"brand\":\"Visa\",\"last4\":\"1111\"},{\"id\":\"card_2\",\"brand\":\"MasterCard\",\"last4\":\"4444\"}]}}";

    /** The content's section of the car wash's one location, with its Stripe key. */
    static final String LOCATIONS = ",\"locations\":[{\"locationId\":\"1\",\"stripeApiPublishableKey\":\"pk_test_1\"}]";

    TabsActivity tabs;
    Fragment fragment;

    /** App content in US dollars whose styles add the given ones to the background image, followed by the given sections. */
    static String content(String styles, String sections) {
        // Both arguments are pasted in as raw JSON text: styles goes after the background URL
        // inside the styles object, and sections goes after it at the top level. Each must
        // therefore be empty or start with a comma; for example, content(",\"x\":\"Y\"",
        // LOCATIONS) yields a styles object with two entries and one locations section.
        return "{\"app\":{\"languageCode\":\"en\",\"currencyCode\":\"USD\"},"
                + "\"styles\":{\"viewBackgroundImageUrl\":\"https://api.example/background.png\"" + styles + "}"
                + sections + "}";
    }

    /** Leaves the preferences that Pat's sign-in leaves, at the given location if not null, and sets the content. */
    static void signIn(String email, String locationId, String content) throws Exception {
        // The first name Pat and the access token T-1 are fixed; only the email and location vary.
        SharedPreferences.Editor editor = preferences().edit()
                .putBoolean(KEY + "KEY_USER_LOGGED_IN", true)
                .putString(KEY + "KEY_USER_EMAIL_ADDRESS", email)
                .putString(KEY + "KEY_USER_FIRST_NAME", "Pat")
                .putString(KEY + "KEY_ACCESS_TOKEN", "T-1");
        // With a null location id the key keeps whatever value the preferences already hold.
        if (locationId != null) {
            editor.putString(KEY + "KEY_LOCATION_ID", locationId);
        }
        editor.commit();
        // Content that does not parse throws JSONException here, after the preferences have
        // already been committed.
        AppManager.getInstance().appContent = new JSONObject(content);
        AppManager.getInstance().menuItems = new JSONArray();
    }

    /** The parameters that the plan selection passes with the chosen plan and vehicle. */
    static HashMap<String, Object> chosenPlan() {
        // A new map on each call, so a screen that writes into it leaves other tests unaffected.
        HashMap<String, Object> params = new HashMap<>();
        params.put(KEY + "KEY_VEHICLE_ID", "V1");
        params.put(KEY + "KEY_VEHICLE_DESCRIPTION", "Ford Focus Blue");
        params.put(KEY + "KEY_SELECTED_PLAN_ID", "P2");
        params.put(KEY + "KEY_SELECTED_PLAN_NAME", "Deluxe");
        params.put(KEY + "KEY_SELECTED_PLAN_MONTHLY_PRICE", "29.00");
        params.put(KEY + "KEY_SELECTED_PLAN_BILLING_FREQUENCY", "Monthly");
        params.put(KEY + "KEY_SELECTED_PLAN_APPLY_SALES_TAX", "N");
        params.put(KEY + "KEY_DISCOUNTED_PLANS", "N");
        return params;
    }

    /** The parameters of the member's vehicle, a Ford Focus, on its Basic plan. */
    static HashMap<String, Object> memberVehicle(String licensePlate) {
        // Only the plate varies; plan P1 Basic here differs from chosenPlan's P2 Deluxe.
        HashMap<String, Object> params = new HashMap<>();
        params.put(KEY + "KEY_VEHICLE_ID", "V1");
        params.put(KEY + "KEY_VEHICLE_MAKE", "Ford");
        params.put(KEY + "KEY_VEHICLE_MODEL", "Focus");
        params.put(KEY + "KEY_VEHICLE_COLOR", "Blue");
        params.put(KEY + "KEY_LICENSE_PLATE_NUMBER", licensePlate);
        params.put(KEY + "KEY_SELECTED_PLAN_ID", "P1");
        params.put(KEY + "KEY_SELECTED_PLAN_NAME", "Basic");
        params.put(KEY + "KEY_VEHICLE_PLAN_ID", "VP1");
        return params;
    }

    /** Starts the tab host, shows the screen by its id with a back button and waits until it is of the type given. */
    void show(String id, Class<? extends Fragment> type, HashMap params) {
        tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        // The true argument shows the screen with a back button.
        tabs.displayFragment(id, "", true, params);
        // Keeps waiting while the container is empty or holds another fragment type, since
        // isInstance is false for null.
        waitFor(() -> type.isInstance(shown()));
        // fragment is assigned only here, so text() and registerButton() throw
        // NullPointerException if called before show().
        fragment = shown();
    }

    Fragment shown() {
        return tabs.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    String text(int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    Button registerButton() {
        return fragment.getView().findViewById(R.id.button_car_wash_member_club_register);
    }
}
