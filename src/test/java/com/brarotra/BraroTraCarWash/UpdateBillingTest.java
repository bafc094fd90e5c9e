package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.fragments.CarWashMemberClubUpdateBillingStripeFragment;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.onesignal.OneSignal;
import com.stripe.android.view.CardInputWidget;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

import backend.BackendServer;

public class UpdateBillingTest extends AppTestCase {

    private static final String CUSTOMER = "{\"default_source\":\"card_2\",\"sources\":{\"data\":["
            + "{\"id\":\"card_1\",\"brand\":\"Visa\",\"last4\":\"1111\"},{\"id\":\"card_2\",\"brand\":\"MasterCard\",\"last4\":\"4444\"}]}}";

    private TabsActivity tabs;
    private Fragment fragment;

    private void showUpdateBilling(String applySalesTax) throws Exception {
        preferences().edit()
                .putBoolean("com.brarotra.BraroTraCarWash.KEY_USER_LOGGED_IN", true)
                .putString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "pat@mail.example")
                .putString("com.brarotra.BraroTraCarWash.KEY_USER_FIRST_NAME", "Pat")
                .putString("com.brarotra.BraroTraCarWash.KEY_ACCESS_TOKEN", "T-1")
                .putString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "1")
                .commit();
        AppManager.getInstance().appContent = new JSONObject("{\"app\":{\"languageCode\":\"en\",\"currencyCode\":\"USD\"},"
                + "\"styles\":{\"viewBackgroundImageUrl\":\"https://api.example/background.png\"},"
                + "\"locations\":[{\"locationId\":\"1\",\"stripeApiPublishableKey\":\"pk_test_1\"}]}");
        AppManager.getInstance().menuItems = new JSONArray();
        BackendServer.answer("stripegetcustomer", CUSTOMER);

        // The parameters that the update plan screen passes with the plan chosen there.
        HashMap<String, Object> params = new HashMap<>();
        params.put("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID", "V1");
        params.put("com.brarotra.BraroTraCarWash.KEY_VEHICLE_MAKE", "Ford");
        params.put("com.brarotra.BraroTraCarWash.KEY_VEHICLE_MODEL", "Focus");
        params.put("com.brarotra.BraroTraCarWash.KEY_VEHICLE_COLOR", "Blue");
        params.put("com.brarotra.BraroTraCarWash.KEY_LICENSE_PLATE_NUMBER", "");
        params.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID", "P1");
        params.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_NAME", "Basic");
        params.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_LOCATION_ID", "1");
        params.put("com.brarotra.BraroTraCarWash.KEY_VEHICLE_PLAN_ID", "VP1");
        params.put("com.brarotra.BraroTraCarWash.KEY_DISCOUNTED_PLANS", "N");
        params.put("com.brarotra.BraroTraCarWash.KEY_UPDATED_PLAN_ID", "P2");
        params.put("com.brarotra.BraroTraCarWash.KEY_UPDATED_PLAN_NAME", "Deluxe");
        params.put("com.brarotra.BraroTraCarWash.KEY_UPDATED_PLAN_MONTHLY_PRICE", "29.00");
        params.put("com.brarotra.BraroTraCarWash.KEY_UPDATED_PLAN_BILLING_FREQUENCY", "Monthly");
        params.put("com.brarotra.BraroTraCarWash.KEY_UPDATED_PLAN_APPLY_SALES_TAX", applySalesTax);

        tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        tabs.displayFragment("CarWashMemberClubUpdateBillingStripe", "", true, params);
        waitFor(() -> tabs.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof CarWashMemberClubUpdateBillingStripeFragment);
        fragment = tabs.getFragmentManager().findFragmentById(R.id.fragment_container);
        waitFor(() -> AppManager.getInstance().stripeCustomer != null);
    }

    private String text(int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private Button registerButton() {
        return fragment.getView().findViewById(R.id.button_car_wash_member_club_register);
    }

    @Test
    public void savedCardUpdatesThePlan() throws Exception {
        showUpdateBilling("N");
        BackendServer.answer("stripesubscribecustomerupdate", "{\"error\":false,\"stripeSubscriptionId\":\"sub_9\"}");
        BackendServer.answer("savesubscriptiondetailsupdate", "{\"error\":false}");
        BackendServer.answer("updatevehicleplan", "{\"error\":false}");
        waitFor(() -> registerButton().isEnabled());
        assertEquals("MasterCard (**** 4444)", text(R.id.text_car_wash_membership_payment_method));
        assertEquals("$29 Monthly", text(R.id.text_car_wash_membership_plan_amount));

        registerButton().performClick();
        waitFor(() -> BackendServer.last("updatevehicleplan") != null && BackendServer.last("savesubscriptiondetailsupdate") != null);

        BackendServer.Request subscribe = BackendServer.last("stripesubscribecustomerupdate");
        assertEquals("card_2", subscribe.param("source"));
        assertEquals("P2", subscribe.param("planid"));
        assertEquals("VP1", subscribe.param("vehicleplanid"));
        assertEquals("sub_9", BackendServer.last("savesubscriptiondetailsupdate").param("stripesubscriptionid"));
        assertEquals("P2", BackendServer.last("updatevehicleplan").param("planid"));
        assertEquals("Deluxe", BackendServer.last("updatevehicleplan").param("planname"));
        assertEquals("V1", BackendServer.last("updatevehicleplan").param("vehicleid"));
        assertEquals("Update Complete!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Y", OneSignal.getTags().optString("activeSubscription"));
        assertEquals("Y", preferences().getString("com.brarotra.BraroTraCarWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", ""));
    }

    @Test
    public void taxedPlanAsksForZipCodeAndShowsTheTax() throws Exception {
        BackendServer.answer("processbillingzipcode", "{\"error\":false,\"salesTaxAmount\":\"1.74\",\"salesTaxRate\":\"6.0\",\"stripeSubscriptionPlanIdSalesTax\":\"P2-TAX\"}");
        showUpdateBilling("Y");
        AlertDialog zipDialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText zip = zipDialog.findViewById(R.id.input_zip_code);
        assertFalse(registerButton().isEnabled());

        zip.setText("6270");
        zipDialog.findViewById(R.id.button_zip_code_done).performClick();
        assertEquals("Oops!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(BackendServer.last("processbillingzipcode"));

        zip.setText("62701");
        zipDialog.findViewById(R.id.button_zip_code_done).performClick();
        waitFor(() -> registerButton().isEnabled());

        assertEquals("62701", BackendServer.last("processbillingzipcode").param("zipcode"));
        assertEquals("P2", BackendServer.last("processbillingzipcode").param("planid"));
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

        registerButton().performClick();

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(error).getTitle().toString());
        assertTrue(shadowOf(error).getMessage().toString().startsWith("The following error occurred when processing your payment"));
        assertTrue(registerButton().isEnabled());
        assertNull(BackendServer.last("stripesubscribecustomerupdate"));
    }
}
