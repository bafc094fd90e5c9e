/*
 * Tests the loyalty points screen of the account area. It shows the balance and one row per
 * reward, and styles each redeem button by whether the balance covers that reward's points.
 * Redeeming first asks for confirmation and then calls redeemloyaltypointsreward. A success
 * congratulates the user by first name and reloads app content to refresh the balance; a service
 * error is shown as returned and triggers no reload.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import backend.BackendServer;

public class LoyaltyPointsTest extends AccountScreenTestCase {

    private ListView list;

    /**
     * Signs in, shows the screen with the given content and keeps its list in the field that
     * redeem() reads, so redeem() must not be called before this.
     */
    private Fragment showLoyaltyPoints(JSONObject content) {
        signIn();
        Fragment fragment = show(content, "LoyaltyPoints", null);
        list = fragment.getView().findViewById(R.id.listview_loyalty_points_rewards);
        // Waits until every adapter row is a laid-out child, since getChildAt returns null for
        // rows not yet created.
        waitFor(() -> list.getChildCount() == list.getAdapter().getCount());
        return fragment;
    }

    private Button redeem(int row) {
        return list.getChildAt(row).findViewById(R.id.button_loyalty_points_reward_redeem);
    }

    /**
     * Returns the drawable resource the background was built from, which tells the enabled style
     * apart from the disabled one.
     */
    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void listsBalanceAndRewardsAndRedeemOnlyWhereBalanceCovers() {
        Fragment fragment = showLoyaltyPoints(content());

        assertEquals("120", ((TextView) fragment.getView().findViewById(R.id.text_loyalty_points_balance)).getText().toString());
        assertEquals(2, list.getChildCount());
        assertEquals("Free Wash", ((TextView) list.getChildAt(0).findViewById(R.id.text_loyalty_points_reward_item_title)).getText().toString());
        assertEquals("150 Points", ((TextView) list.getChildAt(1).findViewById(R.id.text_loyalty_points_reward_item_points_required)).getText().toString());
        assertEquals(R.drawable.button_dialog_yes, background(redeem(0)));
        assertEquals(R.drawable.button_process_payment_disabled, background(redeem(1)));

        redeem(1).performClick();

        // Worked from the numbers shown: the second reward needs 150 points and the balance is
        // 120, so 150 − 120 = 30 more points are needed.
        assertEquals("Not enough points yet! You need 30 more points to redeem.", message(latestAlert()));
    }

    @Test
    public void redeemThenYesCallsServiceCongratulatesAndRefreshesBalance() throws Exception {
        showLoyaltyPoints(content());
        JSONObject refreshed = content();
        refreshed.getJSONObject("loyaltypoints").put("balance", "20");
        // Both answers are registered after the screen is up, so they serve only the redeem call
        // and the reload that follows it.
        BackendServer.answer("redeemloyaltypointsreward", "{\"error\": false}");
        BackendServer.answer("getappcontent", refreshed.toString());

        redeem(0).performClick();
        AlertDialog confirm = latestAlert();
        assertEquals("Please hand your phone to an employee when you are ready to redeem your \"Free Wash\".", message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The result dialog replaces the confirmation, so waiting for a different latest alert
        // means waiting for the service answer.
        waitFor(() -> latestAlert() != confirm);

        BackendServer.Request request = BackendServer.last("redeemloyaltypointsreward");
        assertEquals("R1", request.param("rewardid"));
        assertEquals("ann@example.com", request.param("email"));
        assertEquals("L1", request.param("locationid"));
        assertEquals("T-1", request.header("X-Beacon-Mobile-Access-Token"));
        assertEquals("Congratulations, Ann!", title(latestAlert()));
        assertEquals("You just redeemed your Free Wash. Enjoy!", message(latestAlert()));
        TextView balance = tabs.findViewById(R.id.text_loyalty_points_balance);
        waitFor(() -> balance.getText().toString().equals("20"));
        // Exactly one content request is made: the reload after a successful redeem.
        assertEquals(1, BackendServer.requests("getappcontent").size());
    }

    @Test
    public void balanceRewardConfirmationNamesCreditAndServiceErrorIsShown() throws Exception {
        JSONObject content = content();
        // A balance of 200 now covers the second reward's 150 points, so its redeem button opens
        // the confirmation instead of the not-enough-points message.
        content.getJSONObject("loyaltypoints").put("balance", "200");
        showLoyaltyPoints(content);
        BackendServer.answer("redeemloyaltypointsreward", "{\"error\": true, \"errorMessage\": \"Reward no longer available\"}");

        redeem(1).performClick();
        AlertDialog confirm = latestAlert();
        assertEquals("Just click 'Yes' below if you would like to add $5.00 to your account balance (wallet).", message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> latestAlert() != confirm);

        assertEquals("Error", title(latestAlert()));
        assertEquals("Reward no longer available", message(latestAlert()));
        assertEquals("R2", BackendServer.last("redeemloyaltypointsreward").param("rewardid"));
        // No content reload follows a failed redeem.
        assertEquals(0, queued("getappcontent"));
    }
}
