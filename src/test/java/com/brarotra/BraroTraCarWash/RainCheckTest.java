/*
 * Covers the rain-check list. It fetches the user's rain checks for the stored location and email,
 * and draws one row per entry with name, order ID and formatted expiry. When none come back, it
 * hides the list and shows a message. Redeeming asks for confirmation and opens the code screen
 * only for the code activation method, passing the row's fields on as parameters; other methods
 * get an error alert. A code already stored skips the list and its requests and opens the code
 * screen at once.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brarotra.BraroTraCarWash.fragments.CarWashRainCheckWashCodeFragment;

import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import backend.BackendServer;

public class RainCheckTest extends WashCodeTestCase {

    /**
     * RC-1 uses code activation with full barcode fields; RC-2 uses rfid with empty POS and
     * barcode fields.
     */
    private static final String RAIN_CHECKS = "[{\"rainCheckWashId\":\"RC-1\",\"programName\":\"Deluxe Wash\",\"orderReferenceId\":\"1042\","
            + "\"expirationDateTimeUTC\":\"1893456000000\",\"activationMethod\":\"code\",\"posType\":\"drb\",\"barcodeType\":\"qrcode\",\"barcodePercentWidth\":\"0.5\"},"
            + "{\"rainCheckWashId\":\"RC-2\",\"programName\":\"Basic Wash\",\"orderReferenceId\":\"1077\","
            + "\"expirationDateTimeUTC\":\"1893456000000\",\"activationMethod\":\"rfid\",\"posType\":\"\",\"barcodeType\":\"\",\"barcodePercentWidth\":\"\"}]";

    @Before
    public void setUp() throws Exception {
        start("{\"app\":{\"languageCode\":\"en\"},\"styles\":{\"homeViewImageUrl\":\"https://www.mobile-backend.example/logo.png\"},"
                + "\"raincheckwashes\":{\"rainCheckDescription\":\"Washed before the rain? Wash again for free.\"}}");
    }

    private ListView list() {
        return (ListView) view(R.id.listview_rain_check_washes);
    }

    /** The list's row for that position, as the list draws it. */
    private View row(int position) {
        // A null convertView makes the adapter build a fresh row, so rows can be read without the
        // list laying out its children.
        return list().getAdapter().getView(position, null, list());
    }

    private void redeem(int position) {
        row(position).findViewById(R.id.button_rain_check_redeem).performClick();
        // Redeeming always goes through the Ready to Redeem? alert, and YES carries it on.
        press(alert("Ready to Redeem?"), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void listShowsEachRainCheck() {
        BackendServer.answer("getraincheckwashes", RAIN_CHECKS);

        show("CarWashRainCheck", null);
        waitFor(() -> list().getAdapter() != null);

        // The request is keyed by the stored location and the signed-in email, which keeps its
        // plus sign as typed.
        assertEquals("1", BackendServer.last("getraincheckwashes").param("locationid"));
        assertEquals("pat+wash@example.com", BackendServer.last("getraincheckwashes").param("email"));
        assertEquals(View.VISIBLE, list().getVisibility());
        assertEquals(2, list().getAdapter().getCount());
        View first = row(0);
        assertEquals("Deluxe Wash", ((TextView) first.findViewById(R.id.text_rain_check_wash_package_name)).getText().toString());
        assertEquals("Rain Check on Order ID 1042", ((TextView) first.findViewById(R.id.text_rain_check_order_id)).getText().toString());
        // The expected text is built with the same pattern in the default zone, so the check does
        // not depend on the machine's time zone.
        assertEquals("Expires on " + new SimpleDateFormat("d MMM yyyy 'at' h:mm a").format(new Date(1893456000000L)),
                ((TextView) first.findViewById(R.id.text_rain_check_expiration_date)).getText().toString());
        assertEquals("Basic Wash", ((TextView) row(1).findViewById(R.id.text_rain_check_wash_package_name)).getText().toString());
    }

    @Test
    public void redeemYesOpensCodeScreenOnlyForCodeActivation() {
        BackendServer.answer("getraincheckwashes", RAIN_CHECKS);
        BackendServer.answer("getcarwashcoderaincheck", "{\"error\":false,\"washCode\":\"31337\",\"barcodeValue\":\"R31337\"}");
        show("CarWashRainCheck", null);
        waitFor(() -> list().getAdapter() != null);

        // "rfid" is not a way this app can start a wash.
        redeem(1);
        // The error alert replaces navigation, and the current screen stays something other than
        // the code screen.
        assertEquals("The app does not yet support the method of car wash activation needed for this rain check wash redemption.",
                message(alert("Error")));
        assertTrue(shown() != null && !(shown() instanceof CarWashRainCheckWashCodeFragment));

        // The code row still works after the failed one.
        redeem(0);
        waitFor(() -> shown() instanceof CarWashRainCheckWashCodeFragment);
        // Each field of row 0's JSON arrives under its own key in the code screen's argument map.
        HashMap params = (HashMap) shown().getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        assertEquals("RC-1", params.get(KEY + "KEY_RAIN_CHECK_WASH_ID"));
        assertEquals("Deluxe Wash", params.get(KEY + "KEY_RAIN_CHECK_WASH_PACKAGE_NAME"));
        assertEquals("drb", params.get(KEY + "KEY_RAIN_CHECK_POS_TYPE"));
        assertEquals("qrcode", params.get(KEY + "KEY_RAIN_CHECK_BARCODE_TYPE"));
        assertEquals("0.5", params.get(KEY + "KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH"));
    }

    @Test
    public void emptyAnswerShowsNoRainChecks() {
        BackendServer.answer("getraincheckwashes", "[]");

        show("CarWashRainCheck", null);
        waitFor(() -> list().getAdapter() != null);

        // An empty array still sets an adapter but hides the list.
        assertEquals(View.GONE, list().getVisibility());
        // The message spans lines; newlines become spaces so it compares as one sentence.
        assertEquals("No Rain Check Washes Available", text(R.id.text_car_wash_rain_check_info_message).replace('\n', ' '));
    }

    @Test
    public void storedRainCheckCodeOpensItsCodeScreenAtOnce() {
        preferences().edit().putString(KEY + "KEY_WASH_CODE_RAIN_CHECK", "31337")
                .putString(KEY + "KEY_RAIN_CHECK_WASH_PACKAGE_NAME", "Deluxe Wash").commit();

        // Null parameters, as from a menu; the stored code alone decides where this goes.
        tabs.displayFragment("CarWashRainCheck", "", false, null);
        waitFor(() -> shown() instanceof CarWashRainCheckWashCodeFragment && shown().getView() != null);

        assertEquals("31337", text(R.id.text_car_wash_rain_check_wash_code));
        // Neither request is queued, because the code and package name come from preferences.
        assertEquals(0, queued("getraincheckwashes"));
        assertEquals(0, queued("getcarwashcoderaincheck"));
    }
}
