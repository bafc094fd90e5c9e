/*
 * Checks the rain-check wash code screen. It asks the backend for a code using the rain-check wash
 * ID passed in, then shows and stores that code. When the user confirms the wash is finished, it
 * clears the stored code and returns to the rain-check list.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.brarotra.BraroTraCarWash.fragments.CarWashRainCheckFragment;

import org.junit.Before;
import org.junit.Test;

import java.util.HashMap;

import backend.BackendServer;

public class RainCheckCodeTest extends WashCodeTestCase {

    @Before
    public void setUp() throws Exception {
        start("{\"app\":{\"languageCode\":\"en\"},\"styles\":{\"homeViewImageUrl\":\"https://www.mobile-backend.example/logo.png\"},"
                + "\"raincheckwashes\":{\"rainCheckDescription\":\"Washed before the rain? Wash again for free.\"}}");
        // Both tests fetch a code, so setUp answers the code request for each.
        BackendServer.answer("getcarwashcoderaincheck", "{\"error\":false,\"washCode\":\"31337\",\"barcodeValue\":\"R31337\"}");
    }

    /** The parameters that the rain-check list passes for a redeemed rain check. */
    private HashMap<String, String> rainCheck() {
        HashMap<String, String> params = new HashMap<>();
        params.put(KEY + "KEY_RAIN_CHECK_WASH_ID", "RC-1");
        params.put(KEY + "KEY_RAIN_CHECK_WASH_PACKAGE_NAME", "Deluxe Wash");
        params.put(KEY + "KEY_RAIN_CHECK_POS_TYPE", "drb");
        params.put(KEY + "KEY_RAIN_CHECK_BARCODE_TYPE", "code39");
        params.put(KEY + "KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH", "0.9");
        return params;
    }

    @Test
    public void showsAndStoresRainCheckCode() {
        // The helper is given the code view and the expected text 31337, which is the washCode
        // from the answer in setUp.
        showCode("CarWashRainCheckWashCode", rainCheck(), R.id.text_car_wash_rain_check_wash_code, "31337");

        assertEquals("RC-1", BackendServer.last("getcarwashcoderaincheck").param("raincheckwashid"));
        assertEquals("Deluxe Wash", text(R.id.text_car_wash_rain_check_program_name));
        assertEquals("Scan or enter this wash code", text(R.id.text_car_wash_rain_check_instructions));
        // Storing the code lets the list screen reopen it directly, a path RainCheckTest covers.
        assertEquals("31337", stored("KEY_WASH_CODE_RAIN_CHECK"));
        assertEquals("RC-1", stored("KEY_RAIN_CHECK_WASH_ID"));
    }

    @Test
    public void finishedThenYesClearsCodeAndReturnsToList() {
        // The list is fetched again after finishing, so its request needs an answer.
        BackendServer.answer("getraincheckwashes", "[]");
        show("CarWashRainCheckWashCode", rainCheck());
        waitFor(() -> stored("KEY_WASH_CODE_RAIN_CHECK").equals("31337"));

        view(R.id.button_car_wash_rain_check_finished).performClick();
        press(alert("Finished Your Wash?"), AlertDialog.BUTTON_POSITIVE);

        // Pressing YES clears the code to an empty string straight away, before the list comes
        // back.
        assertEquals("", stored("KEY_WASH_CODE_RAIN_CHECK"));
        waitFor(() -> shown() instanceof CarWashRainCheckFragment && BackendServer.last("getraincheckwashes") != null);
    }
}
