/*
 * Calls two TabsActivity helpers, updateAccountBalance and recordUserActionId, and checks the
 * requests they send. Before each test, preferences written directly mark a user as signed in, and
 * the activity is built from them. The balance tests also check whether content is reloaded after
 * a success or a refusal.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import backend.BackendServer;

public class BaseActivityCallsTest extends AppTestCase {

    private TabsActivity tabs;

    @Before
    public void signInAndShowTabs() {
        // commit writes synchronously, so the values are in place before the activity is built and
        // reads them.
        preferences().edit()
                .putBoolean("com.brarotra.BraroTraCarWash.KEY_USER_LOGGED_IN", true)
                .putString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "bob@mail.example")
                .putString("com.brarotra.BraroTraCarWash.KEY_USER_FIRST_NAME", "Bob")
                .putString("com.brarotra.BraroTraCarWash.KEY_ACCESS_TOKEN", "AT-5")
                .putString("com.brarotra.BraroTraCarWash.KEY_DEVICE_ID", "D-BAL")
                .putString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "L-BAL")
                .commit();
        AppManager.getInstance().menuItems = new JSONArray();
        tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
    }

    @Test
    public void updateAccountBalancePostsSignedAmountAndReloadsContent() throws Exception {
        BackendServer.answer("updatebalance", "{\"error\": false}");

        tabs.updateAccountBalance("12.50");

        // Content is reloaded only after a successful update, so this request arriving means
        // updatebalance has finished.
        waitFor(() -> BackendServer.last("getappcontent") != null);
        BackendServer.Request request = BackendServer.last("updatebalance");
        assertEquals("POST", request.method);
        assertEquals("12.50", request.param("amount"));
        assertEquals("D-BAL", request.param("deviceid"));
        assertEquals("bob@mail.example", request.param("email"));
        assertEquals("YOUR_APP_ID", request.param("appid"));
        // The expected hash is an HMAC-SHA256 keyed with the app id. It is taken over the device
        // id, the app id, the email, the fields 1 and 2, and the amount, all joined by dots, and
        // then Base64 encoded.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("YOUR_APP_ID".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] digest = mac.doFinal("D-BAL.YOUR_APP_ID.bob@mail.example.1.2.12.50".getBytes(StandardCharsets.UTF_8));
        assertEquals(Base64.getEncoder().encodeToString(digest), request.param("hash"));
    }

    @Test
    public void refusedBalanceUpdateDoesNotReloadContent() {
        BackendServer.answer("updatebalance", "{\"error\": true}");

        tabs.updateAccountBalance("3.00");

        // Waits for the response to be logged, so the check below that no content reload was
        // logged runs after the answer has been handled.
        waitFor(() -> ShadowLog.getLogsForTag("INFO").stream().anyMatch(log -> log.msg.startsWith("Web Service Response (Update Account Balance)")));
        assertTrue(ShadowLog.getLogsForTag("INFO").stream().noneMatch(log -> log.msg.startsWith("Get App Content")));
    }

    @Test
    public void recordUserActionPostsActionWithAccessToken() {
        tabs.recordUserActionId("A-3");

        waitFor(() -> BackendServer.last("recorduseraction") != null);
        BackendServer.Request request = BackendServer.last("recorduseraction");
        assertEquals("POST", request.method);
        // The access token goes in a request header, not among the form parameters.
        assertEquals("AT-5", request.header("X-Beacon-Mobile-Access-Token"));
        assertEquals("A-3", request.param("actionid"));
        assertEquals("YOUR_APP_ID", request.param("appid"));
        assertEquals("L-BAL", request.param("locationid"));
        assertEquals("D-BAL", request.param("deviceid"));
        assertEquals("bob@mail.example", request.param("email"));
    }
}
