/*
 * Tests the Stripe update-billing screen that the update plan screen opens with the newly chosen
 * plan. showUpdateBilling signs in, scripts the saved Stripe customer and shows the fragment with
 * the updated-plan parameters. It returns once the customer has loaded into AppManager. The
 * saved-card test follows the chain subscribe, then save subscription, then update vehicle plan,
 * and checks that each request carries what the one before returned. The other tests cover the
 * zip-code prompt for taxed plans and a typed card whose payment is refused.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.brarotra.BraroTraCarWash.fragments.CarWashMemberClubUpdateBillingStripeFragment;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.onesignal.OneSignal;
import com.stripe.android.view.CardInputWidget;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

import backend.BackendServer;

public class UpdateBillingTest extends MemberClubTestCase {

    /**
     * applySalesTax "Y" makes the screen ask for a billing zip code before Register can be used;
     * "N" skips that prompt.
     */
    private void showUpdateBilling(String applySalesTax) throws Exception {
        signIn("pat@mail.example", "1", content("", LOCATIONS));
        // This customer supplies the saved card shown as "MasterCard (**** 4444)" and sent as
        // source card_2.
        BackendServer.answer("stripegetcustomer", STRIPE_CUSTOMER);

        // The parameters that the update plan screen passes with the plan chosen there.
        HashMap<String, Object> params = memberVehicle("");
        params.put(KEY + "KEY_SELECTED_PLAN_LOCATION_ID", "1");
        params.put(KEY + "KEY_DISCOUNTED_PLANS", "N");
        params.put(KEY + "KEY_UPDATED_PLAN_ID", "P2");
        params.put(KEY + "KEY_UPDATED_PLAN_NAME", "Deluxe");
        params.put(KEY + "KEY_UPDATED_PLAN_MONTHLY_PRICE", "29.00");
        params.put(KEY + "KEY_UPDATED_PLAN_BILLING_FREQUENCY", "Monthly");
        params.put(KEY + "KEY_UPDATED_PLAN_APPLY_SALES_TAX", applySalesTax);

        show("CarWashMemberClubUpdateBillingStripe", CarWashMemberClubUpdateBillingStripeFragment.class, params);
        // The screen stores the loaded customer on AppManager, so a non-null value means the saved
        // card has been read.
        waitFor(() -> AppManager.getInstance().stripeCustomer != null);
    }

    @Test
    public void savedCardUpdatesThePlan() throws Exception {
        showUpdateBilling("N");
        // These three answers are scripted before Register is pressed because that press sends all
        // three requests.
        BackendServer.answer("stripesubscribecustomerupdate", "{\"error\":false,\"stripeSubscriptionId\":\"sub_9\"}");
        BackendServer.answer("savesubscriptiondetailsupdate", "{\"error\":false}");
        BackendServer.answer("updatevehicleplan", "{\"error\":false}");
        waitFor(() -> registerButton().isEnabled());
        assertEquals("MasterCard (**** 4444)", text(R.id.text_car_wash_membership_payment_method));
        // The price "29.00" is shown without cents, followed by the billing frequency.
        assertEquals("$29 Monthly", text(R.id.text_car_wash_membership_plan_amount));

        registerButton().performClick();
        // The last two requests are waited on because each depends on the one before, so their
        // presence means the whole chain ran.
        waitFor(() -> BackendServer.last("updatevehicleplan") != null && BackendServer.last("savesubscriptiondetailsupdate") != null);

        BackendServer.Request subscribe = BackendServer.last("stripesubscribecustomerupdate");
        assertEquals("card_2", subscribe.param("source"));
        assertEquals("P2", subscribe.param("planid"));
        assertEquals("VP1", subscribe.param("vehicleplanid"));
        // sub_9, returned by the subscribe call, is passed on to the save call.
        assertEquals("sub_9", BackendServer.last("savesubscriptiondetailsupdate").param("stripesubscriptionid"));
        assertEquals("P2", BackendServer.last("updatevehicleplan").param("planid"));
        assertEquals("Deluxe", BackendServer.last("updatevehicleplan").param("planname"));
        assertEquals("V1", BackendServer.last("updatevehicleplan").param("vehicleid"));
        assertEquals("Update Complete!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // A completed update marks the OneSignal tag activeSubscription as Y and keeps a copy of
        // it in preferences.
        assertEquals("Y", OneSignal.getTags().optString("activeSubscription"));
        assertEquals("Y", preferences().getString("com.brarotra.BraroTraCarWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", ""));
    }

    @Test
    public void taxedPlanAsksForZipCodeAndShowsTheTax() throws Exception {
        // The tax of 1.74 is 6.0% of 29.00 (29.00 × 0.06 = 1.74); the answer is scripted before
        // showing so it is ready when Done sends the zip.
        BackendServer.answer("processbillingzipcode", "{\"error\":false,\"salesTaxAmount\":\"1.74\",\"salesTaxRate\":\"6.0\",\"stripeSubscriptionPlanIdSalesTax\":\"P2-TAX\"}");
        showUpdateBilling("Y");
        AlertDialog zipDialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText zip = zipDialog.findViewById(R.id.input_zip_code);
        // Register stays disabled while the zip code is outstanding.
        assertFalse(registerButton().isEnabled());

        // Four digits are rejected on the device with an Oops alert, and no request is queued.
        zip.setText("6270");
        zipDialog.findViewById(R.id.button_zip_code_done).performClick();
        assertEquals("Oops!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(0, queued("processbillingzipcode"));

        // Five digits pass the check, and the zip goes out with the updated plan id P2.
        zip.setText("62701");
        zipDialog.findViewById(R.id.button_zip_code_done).performClick();
        waitFor(() -> registerButton().isEnabled());

        assertEquals("62701", BackendServer.last("processbillingzipcode").param("zipcode"));
        assertEquals("P2", BackendServer.last("processbillingzipcode").param("planid"));
        // The sales tax returned is appended to the plan amount line.
        assertEquals("$29 Monthly (+ $1.74 Sales Tax)", text(R.id.text_car_wash_membership_plan_amount));
        assertEquals("62701", preferences().getString("com.brarotra.BraroTraCarWash.KEY_BILLING_ZIP_CODE", ""));
    }

    @Test
    public void typedCardIsRefusedByTheUnpaidStandIn() throws Exception {
        showUpdateBilling("N");
        fragment.getView().findViewById(R.id.text_car_wash_membership_payment_method).performClick();
        ((CardInputWidget) fragment.getView().findViewById(R.id.card_input_widget)).typeCard("Visa", "4242");
        assertEquals("Save Card", text(R.id.text_stripe_card_widget_done));
        fragment.getView().findViewById(R.id.text_stripe_card_widget_done).performClick();
        assertEquals("Visa (**** 4242)", text(R.id.text_car_wash_membership_payment_method));

        // The payment is refused before any subscription call, so an Error alert shows, Register
        // is enabled again for another try, and nothing reaches stripesubscribecustomerupdate.
        registerButton().performClick();

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(error).getTitle().toString());
        assertTrue(shadowOf(error).getMessage().toString().startsWith("The following error occurred when processing your payment"));
        assertTrue(registerButton().isEnabled());
        assertEquals(0, queued("stripesubscribecustomerupdate"));
    }
}
