/*
 * Checks how the pet wash member club screen branches on membership. A non-member sees the
 * invitation and can continue only after fresh content arrives, while a member whose content has
 * purchased set to Y is sent straight to the summary.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import backend.BackendServer;

public class PetWashTest extends AccountScreenTestCase {

    @Test
    public void notMemberSeesInvitationAndContinueOnceFreshContentArrives() {
        signIn();
        BackendServer.answer("getappcontent", content().toString());
        show(content(), "PetWashMemberClub", null);

        assertEquals("Join the pet wash club", ((TextView) tabs.findViewById(R.id.text_pet_wash_member_club_overview)).getText().toString());
        Button continueButton = tabs.findViewById(R.id.button_pet_wash_member_club_continue);
        assertFalse(continueButton.isEnabled());
        // The continue button starts disabled and turns on once the content request, which carries
        // the signed-in email, is answered.
        waitFor(continueButton::isEnabled);
        assertEquals("ann@example.com", BackendServer.last("getappcontent").param("email"));

        continueButton.performClick();

        assertEquals("PetWashMemberClubSelectPlan", tabs.lastId());
        // The next screen learns where the user came from through the previous fragment id.
        assertEquals("PetWashMemberClub", tabs.lastParams().get("com.brarotra.BraroTraCarWash.KEY_PREVIOUS_FRAGMENT_ID"));
    }

    @Test
    public void memberGoesToTheSummary() throws Exception {
        signIn();
        JSONObject content = content();
        content.getJSONObject("carwashmembership").put("purchased", "Y");
        show(content, "PetWashMemberClub", null);

        assertEquals("PetWashMemberClubSummary", tabs.lastId());
        // A member triggers no content refresh.
        assertEquals(0, queued("getappcontent"));
    }
}
