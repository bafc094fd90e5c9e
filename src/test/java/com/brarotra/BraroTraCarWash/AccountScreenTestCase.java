/*
 * show puts the given content into AppManager and opens a ShownTabsActivity with no menu items, so
 * no tab screen appears on its own. It then shows the requested screen, runs the pending
 * transaction and hands back the screen for assertions. content builds the signed-in JSON each
 * test edits, and signIn writes the matching preferences. The dialog helpers read the newest alert
 * dialog through Robolectric shadows. Calls run signIn, then show, then the dialog checks.
 */
package com.brarotra.BraroTraCarWash;

import android.app.AlertDialog;
import android.app.Fragment;

import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the account screens' tests (loyalty points, referral code, settings, balance,
 * pet wash): the content a signed-in user gets, the preferences a sign-in leaves, and the tab host.
 */
abstract class AccountScreenTestCase extends AppTestCase {

    /**
     * One image address reused wherever the content needs an image.
     */
    protected static final String IMAGE = "https://api.mobile-platform.example/image.png";

    /**
     * Set by show and null until a test calls it.
     */
    protected ShownTabsActivity tabs;

    /** The tab host, keeping each screen id it is asked to show with the parameters passed. */
    public static class ShownTabsActivity extends TabsActivity {
        /**
         * Grows on every displayFragment call in step with params, so the same index pairs an id
         * with its parameters.
         */
        final List<String> ids = new ArrayList<>();
        final List<HashMap> params = new ArrayList<>();

        @Override
        public void displayFragment(String id, String title, boolean includeBackButton, HashMap parameters) {
            ids.add(id);
            params.add(parameters);
            // Passes the call on, so the real screen is still created and placed in the container.
            super.displayFragment(id, title, includeBackButton, parameters);
        }

        String lastId() {
            // Fails with an index error if nothing has been shown yet, since the index would be
            // -1.
            return ids.get(ids.size() - 1);
        }

        HashMap lastParams() {
            return params.get(params.size() - 1);
        }
    }

    /** App content of a signed-in user at location L1; each test changes what its job reads. */
    protected static JSONObject content() {
        try {
            // The loyalty balance of 120 lies between the two rewards' requirements of 100 and
            // 150.
            return new JSONObject("{"
                    + "\"app\": {\"appName\": \"Car Wash\", \"languageCode\": \"en\", \"currencyCode\": \"USD\","
                    + " \"appStoreUrl\": \"https://apps.example/ios\", \"googlePlayStoreUrl\": \"https://apps.example/android\"},"
                    + "\"styles\": {\"viewBackgroundImageUrl\": \"" + IMAGE + "\"},"
                    + "\"settings\": {\"activeSubscription\": \"N\", \"phoneNumber\": \"5551234\", \"enablePushNotifications\": \"Y\"},"
                    + "\"locations\": [{\"locationId\": \"L1\", \"locationWebAddress\": \"https://wash.example/l1\", \"emailAddress\": \"help@wash.example\"}],"
                    + "\"balance\": {\"virtualCardName\": \"Wash Card\", \"balanceAmount\": \"12.50\", \"downloadCredit\": \"0\", \"reloadAmounts\": \"10.00,25.00+5\"},"
                    + "\"carwashmembership\": {\"purchased\": \"N\", \"carWashLogoImageUrl\": \"" + IMAGE + "\","
                    + " \"petWashMemberClubInvitationText\": \"Join the pet wash club\"},"
                    + "\"loyaltypoints\": {\"balance\": \"120\", \"rewards\": ["
                    + "  {\"rewardId\": \"R1\", \"pointsRequired\": \"100\", \"balanceReward\": \"N\", \"balanceCreditAmount\": \"\", \"title\": \"Free Wash\", \"imageUrl\": \"" + IMAGE + "\"},"
                    + "  {\"rewardId\": \"R2\", \"pointsRequired\": \"150\", \"balanceReward\": \"Y\", \"balanceCreditAmount\": \"5.00\", \"title\": \"Wallet Credit\", \"imageUrl\": \"" + IMAGE + "\"}]},"
                    + "\"referralcode\": {\"referralCode\": \"ANN42\", \"referralBonusUSD\": \"5\", \"referralIncentiveDescription\": \"Give $5, get $5\"}"
                    + "}");
        } catch (JSONException e) {
            // The literal is fixed, so a parse failure means the literal itself was edited
            // wrongly, and it is reported as a failed test.
            throw new AssertionError(e);
        }
    }

    /** The preferences a sign-in leaves. */
    protected static void signIn() {
        // commit stores the values at once, before any screen reads them.
        preferences().edit()
                .putBoolean("com.brarotra.BraroTraCarWash.KEY_USER_LOGGED_IN", true)
                .putString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "ann@example.com")
                .putString("com.brarotra.BraroTraCarWash.KEY_USER_FIRST_NAME", "Ann")
                .putString("com.brarotra.BraroTraCarWash.KEY_ACCESS_TOKEN", "T-1")
                .putString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "L1")
                .commit();
    }

    /** Opens the tab host with the given content and shows the screen by its id. */
    protected Fragment show(JSONObject content, String id, HashMap params) {
        AppManager.getInstance().appContent = content;
        // With an empty menu, TabsActivity builds no tabs and skips its first-tab click, so only
        // the screen shown next fills the container.
        AppManager.getInstance().menuItems = new JSONArray();
        // setup drives the activity through create, start and resume, and get returns it.
        tabs = Robolectric.buildActivity(ShownTabsActivity.class).setup().get();
        tabs.displayFragment(id, "Title", false, params);
        // Runs the screen's set-up at once; back-end answers arrive only when a test waits.
        tabs.getFragmentManager().executePendingTransactions();
        // Finds whatever the container holds after the transaction ran, which is the screen just
        // shown.
        return tabs.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected static AlertDialog latestAlert() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String message(AlertDialog dialog) {
        // String.valueOf turns a missing message into the text "null" instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    protected static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }
}
