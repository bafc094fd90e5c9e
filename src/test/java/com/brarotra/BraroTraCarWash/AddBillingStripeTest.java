/*
 * Exercises the membership add-billing screen across member POS types and payment processors.
 * showAddBilling builds the content from the POS type, the processor and extra style keys, queues
 * the Stripe customer and shows the screen with the chosen plan. Each test then queues every
 * back-end answer its flow needs before pressing anything, and waits on recorded requests or app
 * state. The tests cover coupon and referral codes, the reminder and terms dialogs before paying,
 * and a declined card. They also cover a CardConnect account creating a DRB plan instead of a
 * Stripe subscription.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.bolt.consumersdk.domain.CCConsumerAccount;
import com.bolt.consumersdk.views.payment.accounts.PaymentAccountsActivity;
import com.brarotra.BraroTraCarWash.fragments.CarWashMemberClubAddBillingStripeFragment;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.brarotra.BraroTraCarWash.utilities.CardConnectApiBridge;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

import backend.BackendServer;

public class AddBillingStripeTest extends MemberClubTestCase {

    private void showAddBilling(String memberPosType, String paymentProcessor, String styles) throws Exception {
        // The styles argument is spliced straight into the JSON, so it must be empty or start with
        // a comma, as in the reminder test.
        signIn("pat@mail.example", "1", content(styles, ",\"coupons\":{},"
                + "\"carwashmembership\":{\"memberPosType\":\"" + memberPosType + "\"},"
                + "\"payments\":{\"paymentProcessor\":\"" + paymentProcessor + "\"}" + LOCATIONS));
        BackendServer.answer("stripegetcustomer", STRIPE_CUSTOMER);

        HashMap<String, Object> params = chosenPlan();
        // The processor also travels in the screen parameters, next to the chosen plan.
        params.put(KEY + "KEY_SELECTED_PAYMENT_PROCESSOR", paymentProcessor);

        show("CarWashMemberClubAddBillingStripe", CarWashMemberClubAddBillingStripeFragment.class, params);
        // The screen has its customer once AppManager holds the Stripe customer.
        waitFor(() -> AppManager.getInstance().stripeCustomer != null);
    }

    /** Opens a code dialog from its row, types the code and presses done. */
    private void enterCode(int rowId, int inputId, int doneId, String code) {
        fragment.getView().findViewById(rowId).performClick();
        // The code dialog is taken as the newest alert, so the row click must come right before
        // this line.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(inputId)).setText(code);
        dialog.findViewById(doneId).performClick();
    }

    private String latestAlertTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void beaconMemberRegistersWithSavedCardCouponAndReferral() throws Exception {
        showAddBilling("beacon", "stripe", "");
        BackendServer.answer("validatecouponcode", "{\"error\":false}");
        BackendServer.answer("validatereferralcode", "{\"error\":false}");
        BackendServer.answer("processcouponcode", "{\"error\":false}");
        BackendServer.answer("stripesubscribecustomer", "{\"error\":false,\"stripeSubscriptionId\":\"sub_7\",\"displayTagPickup\":\"N\"}");
        BackendServer.answer("savesubscriptiondetails", "{\"error\":false}");
        BackendServer.answer("savevehicleplan", "{\"error\":false}");
        BackendServer.answer("processreferralcode", "{\"error\":false}");
        // Registered before the click, since the content reload comes at the end of the chain.
        answerReloadedContent();

        enterCode(R.id.text_coupon_code_value, R.id.input_coupon_code, R.id.button_coupon_code_done, "SAVE10");
        // The row shows the code only after validation answers without error.
        waitFor(() -> "SAVE10".equals(text(R.id.text_coupon_code_value)));
        enterCode(R.id.text_referral_code_value, R.id.input_referral_code, R.id.button_referral_code_done, "FRIEND1");
        waitFor(() -> "FRIEND1".equals(text(R.id.text_referral_code_value)));
        assertEquals("SAVE10", BackendServer.last("validatecouponcode").param("couponcode"));
        assertEquals("P2", BackendServer.last("validatecouponcode").param("planid"));
        assertEquals("FRIEND1", BackendServer.last("validatereferralcode").param("referralcode"));
        // The saved card from the queued Stripe customer shows as its brand and last four digits.
        assertEquals("MasterCard (**** 4444)", text(R.id.text_car_wash_membership_payment_method));
        assertTrue(registerButton().isEnabled());

        registerButton().performClick();
        // Waits for the last calls of the chain and for the reloaded content, so every earlier
        // request has been recorded.
        waitFor(() -> BackendServer.last("processreferralcode") != null && BackendServer.last("savevehicleplan") != null
                && AppManager.getInstance().appContent.has("settings"));

        assertEquals("SAVE10", BackendServer.last("processcouponcode").param("couponcode"));
        // The coupon is sent with processed set to N.
        assertEquals("N", BackendServer.last("processcouponcode").param("processed"));
        BackendServer.Request subscribe = BackendServer.last("stripesubscribecustomer");
        assertEquals("POST", subscribe.method);
        assertEquals("card_2", subscribe.param("source"));
        assertEquals("P2", subscribe.param("planid"));
        // The same transaction id ties the coupon processing to the subscription.
        assertEquals(BackendServer.last("processcouponcode").param("transactionid"), subscribe.param("transactionid"));
        assertEquals("FRIEND1", BackendServer.last("processreferralcode").param("referralcode"));
        assertEquals("Registration Complete!", latestAlertTitle());
        assertEquals("Y", OneSignal.getTags().optString("activeSubscription"));
        // The tag is also kept in the preferences.
        assertEquals("Y", preferences().getString("com.brarotra.BraroTraCarWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", ""));
    }

    @Test
    public void emptyOrRejectedCodesAreNotKept() throws Exception {
        showAddBilling("beacon", "stripe", "");
        BackendServer.answer("validatecouponcode", "{\"error\":true,\"errorMessage\":\"Coupon expired\"}");

        // A single space counts as empty: the dialog says "Oops!" and no request is sent.
        enterCode(R.id.text_referral_code_value, R.id.input_referral_code, R.id.button_referral_code_done, " ");
        assertEquals("Oops!", latestAlertTitle());
        enterCode(R.id.text_coupon_code_value, R.id.input_coupon_code, R.id.button_coupon_code_done, "");
        assertEquals("Oops!", latestAlertTitle());
        // Neither blank code reached the back end.
        assertEquals(0, queued("validatereferralcode"));
        assertEquals(0, queued("validatecouponcode"));

        enterCode(R.id.text_coupon_code_value, R.id.input_coupon_code, R.id.button_coupon_code_done, "OLD");
        // A rejected code shows the back end's message under the title "Error".
        waitFor(() -> "Error".equals(latestAlertTitle()));
        assertEquals("Coupon expired", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The rejected code does not replace the row's text.
        assertFalse("OLD".equals(text(R.id.text_coupon_code_value)));
    }

    @Test
    public void couponReminderThenTermsComeBeforeRegistering() throws Exception {
        // Both the coupon reminder and the terms are switched on through style keys.
        showAddBilling("beacon", "stripe", ",\"washClubCouponReminderEnabled\":\"Y\",\"washClubCouponReminderMessage\":\"Have a coupon?\","
                + "\"washClubTermsConditionsEnabled\":\"Y\",\"washClubTermsConditionsText\":\"Billed monthly until cancelled.\"");
        // The subscribe call fails, so the test can check that the register button comes back
        // after a declined card.
        BackendServer.answer("stripesubscribecustomer", "{\"error\":true,\"errorMessage\":\"Card declined\"}");

        registerButton().performClick();
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Missing Coupon Code", shadowOf(reminder).getTitle().toString());
        assertEquals("Have a coupon?", shadowOf(reminder).getMessage().toString());
        // The negative button moves on without a coupon.
        reminder.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the queued main-thread work that opens the terms dialog.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Billed monthly until cancelled.", ((TextView) terms.findViewById(R.id.wash_club_term_conditions_text)).getText().toString());
        // Nothing reaches the subscribe call before the terms are accepted.
        assertEquals(0, queued("stripesubscribecustomer"));
        terms.findViewById(R.id.button_wash_club_term_conditions_accept).performClick();
        waitFor(() -> "Error".equals(latestAlertTitle()));

        assertEquals("Card declined", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("card_2", BackendServer.last("stripesubscribecustomer").param("source"));
        // After the decline the button is enabled again, so the user can retry.
        assertTrue(registerButton().isEnabled());
    }

    /** After the purchase the app reloads its content, where the back end now reports the subscription. */
    private static void answerReloadedContent() throws Exception {
        // Copies the content through its text, so the stored content does not change before the
        // reload.
        BackendServer.answer("getappcontent", new JSONObject(AppManager.getInstance().appContent.toString())
                .put("settings", new JSONObject().put("activeSubscription", "Y")).toString());
    }

    /** Opens the CardConnect accounts screen from the payment row and hands back the account the user picked there. */
    private void pickCardConnectAccount() {
        fragment.getView().findViewById(R.id.text_car_wash_membership_payment_method).performClick();
        // The payment row opens the CardConnect accounts screen instead of a card form.
        Intent accounts = shadowOf(tabs).getNextStartedActivity();
        assertEquals(PaymentAccountsActivity.class.getName(), accounts.getComponent().getClassName());
        // The bridge travels as a Serializable extra under this key.
        assertTrue(accounts.getSerializableExtra("api_bridge_implementation_key") instanceof CardConnectApiBridge);
        // Register stays disabled until an account comes back.
        assertFalse(registerButton().isEnabled());

        // The account's type and last four digits show in the row, and its third value is later
        // sent as acctid.
        Intent picked = new Intent().putExtra("payment_activity_account_selected", new CCConsumerAccount("VISA", "1234", "ACCT-9"));
        // Hands the result back as if the accounts screen had closed with OK.
        shadowOf(tabs).receiveResult(accounts, Activity.RESULT_OK, picked);
        assertEquals("VISA (**** 1234)", text(R.id.text_car_wash_membership_payment_method));
        assertTrue(registerButton().isEnabled());
    }

    /** Shows the screen for the DRB member POS type, picks the CardConnect account and registers, until the plan and the subscription are saved. */
    private void registerWithCardConnectAccount(String memberPosType, String createPlan, String createPlanAnswer) throws Exception {
        showAddBilling(memberPosType, "cardconnect", "");
        // Only this create-plan endpoint is answered, so the flow must pick the endpoint that
        // matches the POS type.
        BackendServer.answer(createPlan, createPlanAnswer);
        pickCardConnectAccount();

        registerButton().performClick();
        // The flow is done once both the vehicle plan and the subscription details are saved.
        waitFor(() -> BackendServer.last("savevehicleplan") != null && BackendServer.last("savesubscriptiondetails") != null);
    }

    @Test
    public void siteWatchPlanIsCreatedWithTheCardConnectAccount() throws Exception {
        registerWithCardConnectAccount("drb_sitewatch", "sitewatchcreateplan", "{\"error\":false,\"drbInitialWashCode\":\"W-1\",\"drbSaleId\":\"S-1\"}");

        BackendServer.Request create = BackendServer.last("sitewatchcreateplan");
        // The picked account id, the plan and the vehicle all go to the create-plan call.
        assertEquals("ACCT-9", create.param("acctid"));
        assertEquals("P2", create.param("planid"));
        assertEquals("V1", create.param("vehicleid"));
        // The DRB path sends no Stripe subscription.
        assertEquals(0, queued("stripesubscribecustomer"));
        assertEquals("Registration Complete!", latestAlertTitle());
    }

    @Test
    public void patheonPlanIsCreatedWithTheCardConnectAccount() throws Exception {
        registerWithCardConnectAccount("drb_patheon", "patheoncreateplan", "{\"error\":false,\"drbInitialWashCode\":\"W-1\",\"drbSaleId\":\"S-1\",\"drbPatheonVehicleId\":\"PV-1\",\"drbPatheonPlanId\":\"PP-1\"}");

        assertEquals("ACCT-9", BackendServer.last("patheoncreateplan").param("acctid"));
        // The other DRB create-plan endpoint gets no request.
        assertEquals(0, queued("sitewatchcreateplan"));
        assertEquals("Registration Complete!", latestAlertTitle());
    }
}
