/*
 * Drives the cancel plan fragment. The email typed into a dialog must match the signed-in
 * account's email, and only after a confirming YES does the cancel button turn on. The tests then
 * check the cancelvehicleplan request, the success and error dialogs, and the subscription tag in
 * OneSignal and in preferences. Steps must run in order: show, enter the email, confirm, then
 * press cancel.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.brarotra.BraroTraCarWash.fragments.CarWashMemberClubCancelPlanFragment;
import com.onesignal.OneSignal;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

public class CancelPlanTest extends MemberClubTestCase {

    private void showCancelPlan() throws Exception {
        // The account email has mixed case, so the lower-case entry in the tests checks that case
        // is ignored.
        signIn("Pat@Mail.example", null, content("", ""));

        // The parameters that the update plan screen passes on.
        show("CarWashMemberClubCancelPlan", CarWashMemberClubCancelPlanFragment.class, memberVehicle("ABC123"));
    }

    /** Enters the email in the account email dialog and presses its done button. */
    private void enterEmail(String email) {
        fragment.getView().findViewById(R.id.text_car_wash_membership_email).performClick();
        // The email dialog is the newest alert once the email field has been tapped.
        AlertDialog emailDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) emailDialog.findViewById(R.id.input_cancel_plan_member_email)).setText(email);
        emailDialog.findViewById(R.id.button_cancel_plan_member_done).performClick();
    }

    /** Answers YES to "is this email correct?"; the dialog hands the click on through the main looper. */
    private void confirmEmail() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the posted click, without which the cancel button would stay off.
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
        // The request is recorded before its answer reaches the screen, so the test also waits for
        // the button text that the success handler sets.
        waitFor(() -> BackendServer.last("cancelvehicleplan") != null && "Cancellation Successful".equals(cancelPlanButton().getText().toString()));

        BackendServer.Request request = BackendServer.last("cancelvehicleplan");
        assertEquals("POST", request.method);
        assertEquals("Pat@Mail.example", request.param("email"));
        assertEquals("P1", request.param("planid"));
        assertEquals("V1", request.param("vehicleid"));
        assertEquals("VP1", request.param("vehicleplanid"));
        assertEquals("T-1", request.header("X-Beacon-Mobile-Access-Token"));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        // The message is built from the plan name, the vehicle's make, model and colour, and its
        // plate.
        assertEquals("Your Basic plan for your Ford Focus Blue (ABC123) is now cancelled and billing has stopped.", shadowOf(done).getMessage().toString());
        // A successful cancel sets the subscription tag to "N" both in OneSignal and in saved
        // preferences.
        assertEquals("N", OneSignal.getTags().optString("activeSubscription"));
        assertEquals("N", preferences().getString("com.brarotra.BraroTraCarWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", ""));
    }

    @Test
    public void invalidOrOtherEmailIsRefused() throws Exception {
        showCancelPlan();

        // A malformed address and a valid but different one both get the "Oops!" dialog, and the
        // button stays off.
        enterEmail("pat@");
        assertEquals("Oops!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        enterEmail("sam@mail.example");
        assertEquals("Oops!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        assertFalse(cancelPlanButton().isEnabled());
    }

    @Test
    public void backEndErrorIsShownAndTheButtonComesBack() throws Exception {
        showCancelPlan();
        BackendServer.answer("cancelvehicleplan", "{\"error\":true,\"errorMessage\":\"Plan already cancelled\"}");
        enterEmail("pat@mail.example");
        confirmEmail();

        cancelPlanButton().performClick();
        // The button is turned back on when the error answer comes back, so waiting for that means
        // the error dialog is up.
        waitFor(() -> cancelPlanButton().isEnabled());

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(error).getTitle().toString());
        assertEquals("Plan already cancelled", shadowOf(error).getMessage().toString());
        // A failed cancel leaves the saved subscription tag untouched.
        assertEquals("", preferences().getString("com.brarotra.BraroTraCarWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", ""));
    }
}
