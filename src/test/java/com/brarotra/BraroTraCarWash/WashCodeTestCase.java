/*
 * Base class for the wash-code and rain-check screen tests. start() must run first because it
 * writes the signed-in preferences, sets the content with an empty menu and builds the
 * TabsActivity that every other helper reads through the tabs field. show() asks the tab host for
 * a screen by id and waits until that screen's fragment has its view. The remaining helpers read
 * views of the shown fragment, the latest alert, the INFO log and preferences.
 */
package com.brarotra.BraroTraCarWash;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;

/**
 * Shows the wash-code and rain-check screens in TabsActivity, signed in, with the app content
 * that the test gives.
 */
public abstract class WashCodeTestCase extends AppTestCase {

    /**
     * Prefix shared by every preference and parameter key the screens use; tests append the key
     * name.
     */
    static final String KEY = "com.brarotra.BraroTraCarWash.";

    TabsActivity tabs;

    /** Signs in as a sign-in screen would, sets the content and starts the tab host. */
    void start(String content) throws Exception {
        preferences().edit()
                .putBoolean(KEY + "KEY_USER_LOGGED_IN", true)
                .putString(KEY + "KEY_USER_EMAIL_ADDRESS", "pat+wash@example.com")
                .putString(KEY + "KEY_USER_FIRST_NAME", "Pat")
                .putString(KEY + "KEY_ACCESS_TOKEN", "T-8")
                .putString(KEY + "KEY_LOCATION_ID", "1")
                .commit();
        AppManager.getInstance().appContent = new JSONObject(content);
        // An empty menu leaves the bar without buttons, so screens appear only through show().
        AppManager.getInstance().menuItems = new JSONArray();
        tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
    }

    /** Shows the screen by its id and waits until it is on screen. */
    Fragment show(String id, HashMap params) {
        // Comparing against the fragment shown before makes a repeated show of the same id wait
        // for a new instance instead of returning the old one.
        Fragment before = shown();
        tabs.displayFragment(id, "", false, params);
        // The id maps to a class name, so "CarWashBooksWashCode" waits for
        // CarWashBooksWashCodeFragment; the view check lets text() and view() run straight after.
        waitFor(() -> shown() != before && shown().getClass().getSimpleName().equals(id + "Fragment") && shown().getView() != null);
        return shown();
    }

    /** Shows the code screen by its id and waits until the view with the id given shows the code. */
    void showCode(String id, HashMap params, int codeId, String code) {
        show(id, params);
        // The code arrives from the network after the view exists, so this waits on the text
        // itself.
        waitFor(() -> text(codeId).equals(code));
    }

    /** Presses a dialog's button; the dialog hands the click on through the main looper. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Without idling the main looper the button's handler would not have run by the time the
        // caller checks its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Fragment shown() {
        return tabs.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    String text(int id) {
        return ((TextView) shown().getView().findViewById(id)).getText().toString();
    }

    View view(int id) {
        return shown().getView().findViewById(id);
    }

    /** Waits for the latest alert whose title is the one given. */
    AlertDialog alert(String title) {
        // An alert without a title gives null here, which never equals the wanted title, so the
        // wait continues.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowTitle(ShadowAlertDialog.getLatestAlertDialog())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String shadowTitle(AlertDialog dialog) {
        CharSequence title = org.robolectric.Shadows.shadowOf(dialog).getTitle();
        return title == null ? null : title.toString();
    }

    static String message(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
    }

    /** Whether TabsActivity was asked to show the screen with that id. */
    static boolean displayed(String id) {
        // Matches any display logged since the last log clear; the closing bracket keeps
        // "CarWashBooks" from matching "CarWashBooksWashCode".
        return ShadowLog.getLogsForTag("INFO").stream().anyMatch(l -> l.msg.startsWith("Display Fragment [" + id + "]"));
    }

    static String stored(String key) {
        // A missing key reads as "", so an empty result covers both a cleared value and one never
        // stored.
        return preferences().getString(KEY + key, "");
    }
}
