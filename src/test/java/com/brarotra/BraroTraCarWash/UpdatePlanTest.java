/*
 * Tests the member club update plan screen: it loads the plans for the member's location, lets the
 * member pick a plan other than the current one, and passes the choice on to the billing screen or
 * to cancellation. openUpdatePlan signs in with content that enables cancelling, stubs the plans
 * answer and shows the screen without waiting; showUpdatePlan then waits until both plans are
 * listed and takes the shown fragment again. The tests share the fragment and tabs fields and
 * helpers of the base test case. Cancelling opens the cancel screen, or with method "email" an
 * email chooser that leaves the update screen shown.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brarotra.BraroTraCarWash.fragments.CarWashMemberClubCancelPlanFragment;
import com.brarotra.BraroTraCarWash.fragments.CarWashMemberClubUpdateBillingStripeFragment;
import com.brarotra.BraroTraCarWash.fragments.CarWashMemberClubUpdatePlanFragment;
import com.brarotra.BraroTraCarWash.utilities.AppManager;

import org.junit.Test;

import java.util.HashMap;

import backend.BackendServer;

public class UpdatePlanTest extends MemberClubTestCase {

    /**
     * Two plans: P1 at list position 0 is treated as the current plan, and P2 is the one with
     * applySalesTax "Y", checked in the parameters passed on.
     */
    private static final String PLANS = "[{\"planId\":\"P1\",\"planName\":\"Basic\",\"planMonthlyPrice\":\"19.00\",\"planDescription\":\"Basic wash\",\"applySalesTax\":\"N\",\"frequency\":\"Monthly\",\"imageUrl\":\"\"},"
            + "{\"planId\":\"P2\",\"planName\":\"Deluxe\",\"planMonthlyPrice\":\"29.00\",\"planDescription\":\"Deluxe wash\",\"applySalesTax\":\"Y\",\"frequency\":\"Monthly\",\"imageUrl\":\"\"}]";

    private void showUpdatePlan(String cancelMembershipMethod) throws Exception {
        openUpdatePlan(cancelMembershipMethod, PLANS);
        ListView plans = fragment.getView().findViewById(R.id.listview_membership_plans);
        // Plans arrive asynchronously, so the test waits until the adapter lists both.
        waitFor(() -> plans.getAdapter() != null && plans.getAdapter().getCount() == 2);
        // Takes the shown fragment again so later view lookups use the current screen.
        fragment = shown();
    }

    /** Opens the screen, whose plans request gets the answer given, without waiting for it. */
    private void openUpdatePlan(String cancelMembershipMethod, String plansAnswer) throws Exception {
        // The extra JSON members turn on cancelling with the given method and supply the contact
        // email that the email cancellation addresses.
        signIn("pat@mail.example", null, content(",\"enableCancelMembership\":\"Y\",\"cancelMembershipMethod\":\"" + cancelMembershipMethod + "\"",
                ",\"contact\":{\"emailAddress\":\"club@carwash.example\"}"));
        // Stubbed before the screen is shown, so the request sent on opening gets this answer.
        BackendServer.answer("getcarwashmemberplans", plansAnswer);

        // The parameters that the member club summary passes for the member's vehicle.
        HashMap<String, Object> params = memberVehicle("ABC123");
        // Sent as the locationid parameter of the plans request.
        params.put(KEY + "KEY_SELECTED_PLAN_LOCATION_ID", "1");
        params.put(KEY + "KEY_DISCOUNTED_PLANS", "N");

        show("CarWashMemberClubUpdatePlan", CarWashMemberClubUpdatePlanFragment.class, params);
    }

    @Test
    public void continueStaysDisabledWhenThePlansFailToLoad() throws Exception {
        // Not a JSON array, so the plans request fails and no plan can be chosen.
        openUpdatePlan("", "{\"error\":true}");
        Button continueButton = fragment.getView().findViewById(R.id.button_update_plan_continue);
        // Continue starts disabled before any plan has loaded.
        assertFalse(continueButton.isEnabled());

        waitFor(() -> text(R.id.text_car_wash_member_club_info_message).equals("Error Retrieving\nCar Wash Services"));
        // A failed load leaves Continue disabled as well.
        assertFalse(continueButton.isEnabled());
    }

    @Test
    public void choosingAnotherPlanOpensUpdateBillingWithTheUpdatedPlan() throws Exception {
        showUpdatePlan("");
        ListView plans = fragment.getView().findViewById(R.id.listview_membership_plans);

        assertEquals("pat@mail.example", BackendServer.last("getcarwashmemberplans").param("email"));
        assertEquals("1", BackendServer.last("getcarwashmemberplans").param("locationid"));
        ListAdapter adapter = plans.getAdapter();
        Button continueButton = fragment.getView().findViewById(R.id.button_update_plan_continue);
        assertFalse(continueButton.isEnabled());
        // The current plan does not enable Continue.
        adapter.getView(0, null, plans).performClick();
        assertFalse(continueButton.isEnabled());
        // Picking P2, a plan other than the current one, enables Continue.
        adapter.getView(1, null, plans).performClick();
        assertTrue(continueButton.isEnabled());

        continueButton.performClick();
        waitFor(() -> shown() instanceof CarWashMemberClubUpdateBillingStripeFragment);
        // The billing screen gets P2's id, name, price, frequency and tax flag in the parameter
        // map.
        HashMap passed = (HashMap) shown().getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        assertEquals("P2", passed.get("com.brarotra.BraroTraCarWash.KEY_UPDATED_PLAN_ID"));
        assertEquals("Deluxe", passed.get("com.brarotra.BraroTraCarWash.KEY_UPDATED_PLAN_NAME"));
        assertEquals("29.00", passed.get("com.brarotra.BraroTraCarWash.KEY_UPDATED_PLAN_MONTHLY_PRICE"));
        assertEquals("Monthly", passed.get("com.brarotra.BraroTraCarWash.KEY_UPDATED_PLAN_BILLING_FREQUENCY"));
        assertEquals("Y", passed.get("com.brarotra.BraroTraCarWash.KEY_UPDATED_PLAN_APPLY_SALES_TAX"));
    }

    /** With no plan or button colours in the content, the member's current plan is drawn with the 5dp selection border. */
    @Test
    public void currentPlanIsBorderedOnTheDefaultBackground() throws Exception {
        showUpdatePlan("");
        ListView plans = fragment.getView().findViewById(R.id.listview_membership_plans);

        LayerDrawable background = (LayerDrawable) plans.getAdapter().getView(0, null, plans).getBackground();
        // Layer 1 is the bordered gradient; its stroke is 5dp converted to pixels, so the check
        // holds at any screen density.
        assertEquals(AppManager.getInstance().getPixelValueFromDpValue(5), shadowOf((GradientDrawable) background.getDrawable(1)).getStrokeWidth());
    }

    /** The plans show when the content has no background image. */
    @Test
    public void plansShowWithoutABackgroundImage() throws Exception {
        openUpdatePlan("", PLANS);
        // The image is removed after the first show, and the screen is shown again with the same
        // parameters so it is built without it.
        AppManager.getInstance().appContent.getJSONObject("styles").remove("viewBackgroundImageUrl");

        show("CarWashMemberClubUpdatePlan", CarWashMemberClubUpdatePlanFragment.class, (HashMap) fragment.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP"));

        ListView plans = fragment.getView().findViewById(R.id.listview_membership_plans);
        waitFor(() -> plans.getAdapter() != null && plans.getAdapter().getCount() == 2);
    }

    @Test
    public void cancelPlanOpensTheCancelScreen() throws Exception {
        showUpdatePlan("");

        fragment.getView().findViewById(R.id.button_cancel_plan).performClick();

        waitFor(() -> shown() instanceof CarWashMemberClubCancelPlanFragment);
        // The cancel screen receives vehicle plan id VP1 in its parameter map.
        assertEquals("VP1", ((HashMap) shown().getArguments().getSerializable("BUNDLE_PARAMETERS_MAP")).get("com.brarotra.BraroTraCarWash.KEY_VEHICLE_PLAN_ID"));
    }

    /** Plans that arrive after the member has left for the cancel screen leave that screen shown. */
    @Test
    public void plansArrivingAfterLeavingForTheCancelScreenAreIgnored() throws Exception {
        // A slow network: no request goes out until the member has left the screen.
        AppManager.getInstance().httpRequestQueue.stop();
        // With the queue stopped, the plans request is held back while the member moves on.
        openUpdatePlan("", PLANS);
        fragment.getView().findViewById(R.id.button_cancel_plan).performClick();
        waitFor(() -> shown() instanceof CarWashMemberClubCancelPlanFragment);

        // Restarting the queue lets the held plans request go out.
        AppManager.getInstance().httpRequestQueue.start();
        // Waits for the response log so the late answer has been handled before the assertion.
        waitFor(() -> QrCodeOrderTest.logged("Web Service Response (Get Car Wash Membership Plans)"));
        assertTrue(shown() instanceof CarWashMemberClubCancelPlanFragment);
    }

    @Test
    public void cancelPlanByEmailOpensAnEmailChooser() throws Exception {
        showUpdatePlan("email");

        fragment.getView().findViewById(R.id.button_cancel_plan).performClick();

        Intent chooser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The first recipient is the contact email from the content.
        assertEquals("club@carwash.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Cancellation Request from Pat", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The email route leaves the update plan screen shown.
        assertTrue(shown() instanceof CarWashMemberClubUpdatePlanFragment);
    }
}
