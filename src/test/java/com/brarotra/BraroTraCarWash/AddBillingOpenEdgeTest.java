/*
 * Checks the membership add-billing screen on the OpenEdge path. In one test a saved OpenEdge card
 * registers through the subscribe, subscription-details and vehicle-plan calls. In the other,
 * picking a vehicle leaves the screen and comes back with the vehicle filled in. Each test shows
 * the screen with back-end answers already queued and waits on app state rather than on time.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import com.brarotra.BraroTraCarWash.fragments.CarWashMemberClubAddBillingOpenEdgeFragment;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;

import backend.BackendServer;

public class AddBillingOpenEdgeTest extends MemberClubTestCase {

    /**
     * The default source names the only card, which the screen shows as its brand and "(****
     * 4242)".
     */
    private static final String CUSTOMER = "{\"default_source\":\"oe_card_1\",\"sources\":{\"data\":["
            + "{\"id\":\"oe_card_1\",\"brand\":\"Visa\",\"last4\":\"4242\"}]}}";

    private void showAddBilling() throws Exception {
        signIn("pat@mail.example", "1", content("", ",\"coupons\":{}" + LOCATIONS));
        // Queued before the screen opens, because the screen asks for the customer during its
        // set-up.
        BackendServer.answer("openedgegetcustomer", CUSTOMER);

        show("CarWashMemberClubAddBillingOpenEdge", CarWashMemberClubAddBillingOpenEdgeFragment.class, chosenPlan());
        // The customer answer has arrived once AppManager holds it.
        waitFor(() -> AppManager.getInstance().openEdgeCustomer != null);
    }

    @Test
    public void savedOpenEdgeCardRegisters() throws Exception {
        showAddBilling();
        BackendServer.answer("stripesubscribecustomer", "{\"error\":false,\"stripeSubscriptionId\":\"sub_3\",\"displayTagPickup\":\"N\"}");
        BackendServer.answer("savesubscriptiondetails", "{\"error\":false}");
        BackendServer.answer("savevehicleplan", "{\"error\":false}");
        // Copies the current content through its text so the stored content stays untouched, then
        // sets activeSubscription to Y for the reload that follows registering.
        BackendServer.answer("getappcontent", new JSONObject(AppManager.getInstance().appContent.toString())
                .put("settings", new JSONObject().put("activeSubscription", "Y")).toString());
        Button register = registerButton();
        waitFor(register::isEnabled);
        assertEquals("Visa (**** 4242)", text(R.id.text_car_wash_membership_payment_method));
        // This path leaves the Stripe customer unset.
        assertNull(AppManager.getInstance().stripeCustomer);

        register.performClick();
        waitFor(() -> BackendServer.last("savevehicleplan") != null && AppManager.getInstance().appContent.has("settings"));

        BackendServer.Request subscribe = BackendServer.last("stripesubscribecustomer");
        // The OpenEdge card id goes to the subscribe call as its source.
        assertEquals("oe_card_1", subscribe.param("source"));
        assertEquals("P2", subscribe.param("planid"));
        // The subscription id from the subscribe answer is passed on to the saved details.
        assertEquals("sub_3", BackendServer.last("savesubscriptiondetails").param("stripesubscriptionid"));
        assertEquals("Registration Complete!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The reloaded settings reach OneSignal as a tag.
        assertEquals("Y", OneSignal.getTags().optString("activeSubscription"));
    }

    @Test
    public void pickedVehicleReturnsToThisScreen() throws Exception {
        showAddBilling();

        fragment.getView().findViewById(R.id.img_select_vehicle).performClick();

        // Matches the log line displayFragment writes, which shows that the vehicles screen was
        // requested.
        assertTrue(ShadowLog.getLogsForTag("INFO").stream().anyMatch(log -> log.msg.startsWith("Display Fragment [CarWashVehicles]")));
        HashMap passed = (HashMap) fragment.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        assertEquals("Y", passed.get("com.brarotra.BraroTraCarWash.KEY_WASH_CLUB_VEHICLES"));
        // The vehicles screen, outside this code base, returns to the screen it was given.
        passed.put("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID", "V2");
        passed.put("com.brarotra.BraroTraCarWash.KEY_VEHICLE_DESCRIPTION", "Kia Rio Red");
        // Shows again the screen id stored in the map, now carrying the picked vehicle.
        tabs.displayFragment((String) passed.get("com.brarotra.BraroTraCarWash.KEY_PRE_VEHICLES_FRAGMENT_ID"), "", false, passed);
        // displayFragment always creates a new instance, so the wait is for a fresh add-billing
        // screen.
        waitFor(() -> shown() instanceof CarWashMemberClubAddBillingOpenEdgeFragment && shown() != fragment);
        // Rebinds so the following read uses the new screen's views.
        fragment = shown();
        assertEquals("Kia Rio Red", text(R.id.text_car_wash_membership_vehicle_description));
    }
}
