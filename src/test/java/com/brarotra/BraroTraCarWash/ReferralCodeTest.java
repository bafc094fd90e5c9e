/*
 * Checks the referral code screen: it shows the code and incentive text from the content, copies
 * the code to the clipboard when tapped, and opens an intent for each invite button with a message
 * built from the content. tap presses a view and returns the next activity the screen started, so
 * each invite check reads the intent that one press produced. A placeholder code of five dots
 * makes the screen request the content again and show the code from that answer.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.brarotra.BraroTraCarWash.utilities.AppManager;

import org.json.JSONObject;
import org.junit.Test;

import backend.BackendServer;

public class ReferralCodeTest extends AccountScreenTestCase {

    /**
     * Returns null if the press started nothing; each call takes one started intent off the
     * shadow's queue.
     */
    private Intent tap(int id) {
        tabs.findViewById(id).performClick();
        return shadowOf(tabs).getNextStartedActivity();
    }

    @Test
    public void showsCodeAndIncentiveAndTappingTheCodeCopiesIt() {
        signIn();
        show(content(), "ReferralCode", null);

        TextView code = tabs.findViewById(R.id.text_referral_code);
        assertEquals("ANN42", code.getText().toString());
        assertEquals("Give $5, get $5", ((TextView) tabs.findViewById(R.id.text_referral_incentive_description)).getText().toString());
        // The code text itself, not a separate button, does the copying.
        code.performClick();

        ClipboardManager clipboard = (ClipboardManager) AppManager.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ANN42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The clip carries a fixed label as well as the code.
        assertEquals("Car Wash Referral Code", clipboard.getPrimaryClip().getDescription().getLabel().toString());
        // Copying makes no content request.
        assertEquals(0, queued("getappcontent"));
    }

    @Test
    public void invitesOpenTheirIntentsWithTheMessageBuiltFromContent() {
        signIn();
        show(content(), "ReferralCode", null);

        Intent email = tap(R.id.button_referral_email_invite);
        // Email goes through a chooser; the actual send intent is inside its EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, email.getAction());
        Intent send = email.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Ann just gave you a FREE $5 credit on Car Wash! To claim your free gift, just download the app (see links below)"
                        + " and be sure to enter the referral code 'ANN42' on the payment screen inside the app.\n\n"
                        + "iOS Download: https://apps.example/ios\nAndroid Download: https://apps.example/android",
                send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        // The shared link is URL-encoded into the u parameter of the sharer URL.
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=https%3A%2F%2Fwash.example%2Fl1",
                tap(R.id.button_referral_facebook_invite).getDataString());

        String tweet = "Here is a FREE $5 credit on Car Wash! Just enter 'ANN42' as your referral code in iOS https://apps.example/ios or Android https://apps.example/android";
        Uri twitter = tap(R.id.button_referral_twitter_invite).getData();
        assertEquals("twitter.com", twitter.getHost());
        // getQueryParameter decodes percent escapes but keeps '+', so '+' is turned back into
        // spaces before comparing.
        assertEquals(tweet, twitter.getQueryParameter("text").replace('+', ' '));
        // The WhatsApp link carries the same text as the tweet.
        Uri whatsApp = tap(R.id.button_referral_whatsapp_invite).getData();
        assertEquals("wa.me", whatsApp.getHost());
        assertEquals(tweet, whatsApp.getQueryParameter("text").replace('+', ' '));
    }

    @Test
    public void placeholderCodeAsksForContentAgainAndShowsTheArrivingCode() throws Exception {
        signIn();
        JSONObject content = content();
        // Five dots is the placeholder that triggers a new content request.
        content.getJSONObject("referralcode").put("referralCode", ".....");
        // The answer is the unchanged default content, whose code is ANN42.
        BackendServer.answer("getappcontent", content().toString());
        show(content, "ReferralCode", null);

        TextView code = tabs.findViewById(R.id.text_referral_code);
        waitFor(() -> code.getText().toString().equals("ANN42"));
        assertEquals("ann@example.com", BackendServer.last("getappcontent").param("email"));
        // Exactly one request: showing the arriving code does not trigger another fetch.
        assertEquals(1, BackendServer.requests("getappcontent").size());
    }

    /** Tapping the code copies it when the content has no background image. */
    @Test
    public void codeIsCopiedWithoutABackgroundImage() throws Exception {
        signIn();
        JSONObject content = content();
        // The point is only that copying still works once the background image URL is gone.
        content.getJSONObject("styles").remove("viewBackgroundImageUrl");
        show(content, "ReferralCode", null);

        tabs.findViewById(R.id.text_referral_code).performClick();

        ClipboardManager clipboard = (ClipboardManager) AppManager.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ANN42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
