/*
 * Covers the settings screen when signed in and when signed out. Signed in, it shows account rows
 * and a push switch that reflects content. Toggling the switch posts the new setting with the
 * access token header and then reloads content. Signing out after confirmation clears the stored
 * sign-in, swaps to signed-out rows and reloads content with an empty email. Contact support opens
 * the configured URL, or an email chooser to the support address when content has none.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.brarotra.BraroTraCarWash.utilities.AppManager;

import org.json.JSONObject;
import org.junit.Test;

import backend.BackendServer;

public class SettingsTest extends AccountScreenTestCase {

    private int visibility(int id) {
        return tabs.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) tabs.findViewById(id)).getText().toString();
    }

    @Test
    public void signedInShowsAccountRowsAndPushSwitchPostsItsSetting() {
        signIn();
        BackendServer.answer("updatepushnotificationsetting", "{\"error\": false}");
        show(content(), "Settings", null);

        assertEquals("Ann", text(R.id.text_settings_account_header_firstname));
        assertEquals("ann@example.com", text(R.id.text_settings_account_header_email));
        assertEquals("Phone 5551234", text(R.id.text_settings_account_phone_number));
        assertEquals(View.VISIBLE, visibility(R.id.settings_row_account_phone_number));
        assertEquals(View.VISIBLE, visibility(R.id.settings_row_update_card));
        assertEquals(View.GONE, visibility(R.id.settings_row_account_sign_up_sign_in));
        Switch push = tabs.findViewById(R.id.switch_settings_row_push_notifications);
        assertTrue(push.isChecked());
        // Showing the switch in its checked state must not post anything; only a click does.
        assertEquals(0, queued("updatepushnotificationsetting"));

        push.performClick();
        // A toggle ends in a content reload, and the first reload appearing is the signal to check
        // the update request.
        waitFor(() -> !BackendServer.requests("getappcontent").isEmpty());
        BackendServer.Request off = BackendServer.last("updatepushnotificationsetting");
        assertEquals("POST", off.method);
        assertEquals("N", off.param("enabled"));
        // The access token stored at sign-in goes in the X-Beacon-Mobile-Access-Token header.
        assertEquals("T-1", off.header("X-Beacon-Mobile-Access-Token"));

        push.performClick();
        // Each toggle adds one reload, so two reloads mean the second update, which turns the
        // setting back on, was sent.
        waitFor(() -> BackendServer.requests("getappcontent").size() == 2);
        assertEquals("Y", BackendServer.last("updatepushnotificationsetting").param("enabled"));
    }

    @Test
    public void signOutThenYesClearsTheSignInAndShowsSignedOutRows() {
        signIn();
        show(content(), "Settings", null);

        tabs.findViewById(R.id.button_settings_sign_out).performClick();
        AlertDialog confirm = latestAlert();
        assertEquals("Sign Out?", title(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !confirm.isShowing());

        // The defaults true and null make these checks fail if the keys were removed instead of
        // reset to false and empty.
        assertFalse(preferences().getBoolean("com.brarotra.BraroTraCarWash.KEY_USER_LOGGED_IN", true));
        assertEquals("", preferences().getString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", null));
        assertEquals("", preferences().getString("com.brarotra.BraroTraCarWash.KEY_USER_FIRST_NAME", null));
        assertEquals(View.GONE, visibility(R.id.settings_account_header_container));
        assertEquals(View.GONE, visibility(R.id.button_settings_sign_out));
        assertEquals(View.VISIBLE, visibility(R.id.settings_row_account_sign_up_sign_in));
        waitFor(() -> !BackendServer.requests("getappcontent").isEmpty());
        // The reload after sign-out sends an empty email.
        assertEquals("", BackendServer.last("getappcontent").param("email"));
    }

    @Test
    public void contactSupportOpensTheUrlOrElseTheSupportEmail() throws Exception {
        signIn();
        JSONObject content = content();
        content.getJSONObject("styles").put("settingsContactSupportUrl", "https://help.wash.example/");
        show(content, "Settings", null);

        tabs.findViewById(R.id.settings_row_contact_support).performClick();
        Intent view = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://help.wash.example/", view.getDataString());

        // Fresh content without settingsContactSupportUrl makes the row fall back to email.
        AppManager.getInstance().appContent = content();
        tabs.findViewById(R.id.settings_row_contact_support).performClick();
        // The email intent is wrapped in a chooser, and the address is the first EXTRA_EMAIL
        // entry.
        Intent send = shadowOf(tabs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("help@wash.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
