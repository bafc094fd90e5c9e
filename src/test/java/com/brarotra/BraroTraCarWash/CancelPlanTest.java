package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.fragments.CarWashMemberClubCancelPlanFragment;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

import backend.BackendServer;

public class CancelPlanTest extends AppTestCase {

    private TabsActivity tabs;
    private Fragment fragment;

    private void showCancelPlan() throws Exception {
        preferences().edit()
                .putBoolean("com.brarotra.BraroTraCarWash.KEY_USER_LOGGED_IN", true)
                .putString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "Pat@Mail.example")
                .putString("com.brarotra.BraroTraCarWash.KEY_USER_FIRST_NAME", "Pat")
                .putString("com.brarotra.BraroTraCarWash.KEY_ACCESS_TOKEN", "T-1")
                .commit();
        AppManager.getInstance().appContent = new JSONObject("{\"app\":{\"languageCode\":\"en\",\"currencyCode\":\"USD\"},"
                + "\"styles\":{\"viewBackgroundImageUrl\":\"https://api.example/background.png\"}}");
        AppManager.getInstance().menuItems = new JSONArray();

        // The parameters that the update plan screen passes on.
        HashMap<String, Object> params = new HashMap<>();
        params.put("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID", "V1");
        params.put("com.brarotra.BraroTraCarWash.KEY_VEHICLE_MAKE", "Ford");
        params.put("com.brarotra.BraroTraCarWash.KEY_VEHICLE_MODEL", "Focus");
        params.put("com.brarotra.BraroTraCarWash.KEY_VEHICLE_COLOR", "Blue");
        params.put("com.brarotra.BraroTraCarWash.KEY_LICENSE_PLATE_NUMBER", "ABC123");
        params.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID", "P1");
        params.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_NAME", "Basic");
        params.put("com.brarotra.BraroTraCarWash.KEY_VEHICLE_PLAN_ID", "VP1");

        tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        tabs.displayFragment("CarWashMemberClubCancelPlan", "", true, params);
        waitFor(() -> tabs.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof CarWashMemberClubCancelPlanFragment);
        fragment = tabs.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Enters the email in the account email dialog and presses its done button. */
    private void enterEmail(String email) {
        fragment.getView().findViewById(R.id.text_car_wash_membership_email).performClick();
        AlertDialog emailDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) emailDialog.findViewById(R.id.input_cancel_plan_member_email)).setText(email);
        emailDialog.findViewById(R.id.button_cancel_plan_member_done).performClick();
    }

    /** Answers YES to "is this email correct?"; the dialog hands the click on through the main looper. */
    private void confirmEmail() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Button cancelPlanButton() {
        return fragment.getView().findViewById(R.id.button_car_wash_member_club_cancel_plan);
    }

    @Test
    public void confirmedEmailCancelsThePlan() throws Exception {
        showCancelPlan();
        BackendServer.answer("cancelvehicleplan", "{\"error\":false}");
        assertFalse(cancelPlanButton().isEnabled());

        enterEmail("pat@mail.example");
        confirmEmail();
        assertTrue(cancelPlanButton().isEnabled());
        cancelPlanButton().performClick();
        waitFor(() -> BackendServer.last("cancelvehicleplan") != null && "Cancellation Successful".equals(cancelPlanButton().getText().toString()));

        BackendServer.Request request = BackendServer.last("cancelvehicleplan");
        assertEquals("POST", request.method);
        assertEquals("Pat@Mail.example", request.param("email"));
        assertEquals("P1", request.param("planid"));
        assertEquals("V1", request.param("vehicleid"));
        assertEquals("VP1", request.param("vehicleplanid"));
        assertEquals("T-1", request.header("X-Beacon-Mobile-Access-Token"));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your Basic plan for your Ford Focus Blue (ABC123) is now cancelled and billing has stopped.", shadowOf(done).getMessage().toString());
        assertEquals("N", OneSignal.getTags().optString("activeSubscription"));
        assertEquals("N", preferences().getString("com.brarotra.BraroTraCarWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", ""));
    }

    @Test
    public void invalidOrOtherEmailIsRefused() throws Exception {
        showCancelPlan();

        enterEmail("pat@");
        assertEquals("Oops!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        enterEmail("sam@mail.example");
        assertEquals("Oops!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        assertFalse(cancelPlanButton().isEnabled());
        assertNull(BackendServer.last("cancelvehicleplan"));
    }

    @Test
    public void backEndErrorIsShownAndTheButtonComesBack() throws Exception {
        showCancelPlan();
        BackendServer.answer("cancelvehicleplan", "{\"error\":true,\"errorMessage\":\"Plan already cancelled\"}");
        enterEmail("pat@mail.example");
        confirmEmail();

        cancelPlanButton().performClick();
        waitFor(() -> cancelPlanButton().isEnabled());

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(error).getTitle().toString());
        assertEquals("Plan already cancelled", shadowOf(error).getMessage().toString());
        assertEquals("", preferences().getString("com.brarotra.BraroTraCarWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", ""));
    }
}
