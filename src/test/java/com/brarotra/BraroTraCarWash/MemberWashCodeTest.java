/*
 * Tests the member wash code screen. Given the program, plan and vehicle as post check-in passes
 * them, it requests a code through getcarwashcodemember, then shows and stores it. Depending on
 * the styles, it also fetches a barcode image, shows vehicle details and warns when the wash limit
 * is reached. A transaction id in the answer starts polling of gettransactionstatus until the
 * transaction is complete. The Finished button, once confirmed, clears the stored code and
 * activates the chosen light show.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

import backend.BackendServer;

public class MemberWashCodeTest extends AppTestCase {

    private TabsActivity tabs;

    /**
     * Sets content with the given styles, stores the user's email, first name, token and location,
     * then opens the screen without a back button; extra is merged last, so it can add or replace
     * any parameter.
     */
    private void show(String styles, HashMap<String, Object> extra) throws Exception {
        // styles is spliced in unchanged, so it must be JSON object text such as "{}".
        AppManager.getInstance().appContent = new JSONObject("{\"app\":{\"languageCode\":\"en\"},\"styles\":" + styles
                + ",\"carwashmembership\":{\"carWashLogoImageUrl\":\"https://www.app-backend.example/logo.png\"},\"contact\":{}}");
        AppManager.getInstance().menuItems = new JSONArray();
        preferences().edit().putString("com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS", "ann@mail.example")
                .putString("com.brarotra.BraroTraCarWash.KEY_USER_FIRST_NAME", "Ann")
                .putString("com.brarotra.BraroTraCarWash.KEY_ACCESS_TOKEN", "TOKEN")
                .putString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "L1").commit();
        // Parameters as post check-in passes them.
        HashMap<String, Object> params = new HashMap<>();
        params.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_SERVICE_ID", "S1");
        params.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID", "P1");
        params.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME", "Ultimate");
        params.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PLAN_ID", "PL1");
        params.put("com.brarotra.BraroTraCarWash.KEY_VEHICLE_ID", "V1");
        params.put("com.brarotra.BraroTraCarWash.KEY_ACTIVATION_METHOD", "code");
        params.put("com.brarotra.BraroTraCarWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID", "");
        params.putAll(extra);
        tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        tabs.displayFragment("CarWashMemberClubWashCode", "", false, params);
        // The code view existing means the layout is in place; the code itself arrives later.
        waitFor(() -> tabs.findViewById(R.id.text_car_wash_member_club_wash_code) != null);
    }

    private String text(int id) {
        return ((TextView) tabs.findViewById(id)).getText().toString();
    }

    /**
     * Builds a successful getcarwashcodemember answer with wash code 12345 and barcode value
     * B12345; only transactionId and limitReached vary.
     */
    private static String code(String transactionId, String limitReached) {
        return "{\"error\":false,\"washCode\":\"12345\",\"barcodeValue\":\"B12345\",\"transactionId\":\"" + transactionId
                + "\",\"limitReached\":\"" + limitReached + "\"}";
    }

    @Test
    public void codeShowsWithBarcodeAndIsStored() throws Exception {
        BackendServer.answer("getcarwashcodemember", code("", "N"));

        show("{\"displayWashBarcode\":\"Y\"}", new HashMap<>());

        // The code text is filled only after the asynchronous answer, so the test waits for it.
        waitFor(() -> text(R.id.text_car_wash_member_club_wash_code).equals("12345"));
        BackendServer.Request request = BackendServer.last("getcarwashcodemember");
        assertEquals("P1", request.param("programid"));
        assertEquals("ann@mail.example", request.param("email"));
        assertEquals("TOKEN", request.header("X-Beacon-Mobile-Access-Token"));
        assertEquals("12345", preferences().getString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE", ""));
        // The barcode request goes out separately after the code arrives, so it is awaited.
        waitFor(() -> BackendServer.last("barcode") != null);
        // The barcode value B12345, not the wash code, is sent as the text.
        assertEquals("B12345", BackendServer.last("barcode").param("text"));
    }

    @Test
    public void vehicleInfoAndLimitMessageFollowTheStyles() throws Exception {
        BackendServer.answer("getcarwashcodemember", code("", "Y"));
        BackendServer.answer("getvehicledetails", "{\"make\":\"Ford\",\"model\":\"Focus\",\"color\":\"Blue\",\"licensePlateNumber\":\"ABC123\",\"licensePlateStateCode\":\"PA\"}");

        // The vehicle section depends on displayMemberWashCodeVehicleInfo being Y. The limit alert
        // needs both limitReached Y in the answer and the message style enabled, and its text
        // comes from the style.
        show("{\"displayMemberWashCodeVehicleInfo\":\"Y\",\"washClubLimitReachedMessageEnabled\":\"Y\",\"washClubLimitReachedMessageText\":\"Limit reached\"}", new HashMap<>());

        waitFor(() -> text(R.id.text_car_wash_member_club_vehicle_make_model_color).equals("Ford Focus Blue"));
        // Plate and state code from the vehicle answer are combined as "Plate # ABC123 (PA)".
        assertEquals("Plate # ABC123 (PA)", text(R.id.text_car_wash_member_club_license_plate_number));
        // The vehicle id V1 from the parameters is sent as id.
        assertEquals("V1", BackendServer.last("getvehicledetails").param("id"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wash Code Alert", shadowOf(alert).getTitle().toString());
        assertEquals("Limit reached", shadowOf(alert).getMessage().toString());
    }

    @Test
    public void transactionIsPolledUntilComplete() throws Exception {
        BackendServer.answer("getcarwashcodemember", code("TX5", "N"));
        // Two answers in order: the first poll gets N and the second gets Y, so exactly two status
        // requests are expected.
        BackendServer.answer("gettransactionstatus", "{\"transactionComplete\":\"N\"}", "{\"transactionComplete\":\"Y\"}");

        show("{}", new HashMap<>());

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Transaction Complete!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(2, BackendServer.requests("gettransactionstatus").size());
        assertEquals("TX5", BackendServer.last("gettransactionstatus").param("id"));
        // The Finished button is enabled once the transaction is complete.
        assertTrue(tabs.findViewById(R.id.button_car_wash_member_club_finished).isEnabled());
    }

    @Test
    public void finishedYesClearsCodeAndStartsLightShow() throws Exception {
        BackendServer.answer("getcarwashcodemember", code("", "N"));
        BackendServer.answer("activatelightshow", "{\"error\":false}");
        HashMap<String, Object> lightShow = new HashMap<>();
        lightShow.put("com.brarotra.BraroTraCarWash.KEY_LIGHT_SHOW_ID", "LS3");
        show("{}", lightShow);
        // Waits until the code is stored, so Finished acts on a screen that already holds its
        // code.
        waitFor(() -> !preferences().getString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE", "").isEmpty());

        tabs.findViewById(R.id.button_car_wash_member_club_finished).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Start Your Light Show?", shadowOf(alert).getTitle().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // With x as the default, a removed key would not pass; the code must be stored as an empty
        // string.
        waitFor(() -> preferences().getString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE", "x").isEmpty());
        waitFor(() -> BackendServer.last("activatelightshow") != null);
        assertEquals("LS3", BackendServer.last("activatelightshow").param("lightshowid"));
        // The light show request still carries 12345, the code held before it was cleared.
        assertEquals("12345", BackendServer.last("activatelightshow").param("washcode"));
    }
}
