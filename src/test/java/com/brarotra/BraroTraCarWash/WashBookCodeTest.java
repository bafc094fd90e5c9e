/*
 * Tests the wash book wash-code screen through WashCodeTestCase. setUp signs in with content that
 * turns on the wash barcode. Each test scripts the wash book code answer and checks the request,
 * the code and barcode shown, the stored code, and where the Finished and error paths lead. A
 * stored code is reused when the screen is shown again, so no second code is requested.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;

import java.util.HashMap;

import backend.BackendServer;

public class WashBookCodeTest extends WashCodeTestCase {

    @Before
    public void setUp() throws Exception {
        // displayWashBarcode Y makes the screen request a barcode image for the code, which is the
        // barcode request checked below.
        start("{\"app\":{\"languageCode\":\"en\"},\"styles\":{\"homeViewImageUrl\":\"https://www.carwash-platform.example/logo.png\","
                + "\"displayWashBarcode\":\"Y\"},\"contact\":{\"phoneNumber\":\"555-0100\"}}");
    }

    /** The parameters that the wash book screen passes for its selected wash. */
    private HashMap<String, String> washBookWash() {
        HashMap<String, String> params = new HashMap<>();
        params.put(KEY + "KEY_SELECTED_WASH_BOOK_WASH_ID", "WB-7");
        params.put(KEY + "KEY_SELECTED_PROGRAM_ID", "P-3");
        params.put(KEY + "KEY_SELECTED_PROGRAM_NAME", "Ultimate Wash");
        params.put(KEY + "KEY_POS_TYPE", "ics");
        params.put(KEY + "KEY_BARCODE_TYPE", "code39");
        params.put(KEY + "KEY_BARCODE_PERCENT_WIDTH", "0.9");
        return params;
    }

    @Test
    public void showsCodeWithBarcodeStoresItAndRestoresItOnReturn() {
        BackendServer.answer("getcarwashcodewashbook", "{\"error\":false,\"washCode\":\"48213\",\"barcodeValue\":\"B48213\"}");

        showCode("CarWashBooksWashCode", washBookWash(), R.id.text_car_wash_books_wash_code, "48213");

        BackendServer.Request request = BackendServer.last("getcarwashcodewashbook");
        assertEquals("WB-7", request.param("washid"));
        assertEquals("P-3", request.param("programid"));
        // The email and token come from the preferences that start() wrote.
        assertEquals("pat+wash@example.com", request.param("email"));
        assertEquals("T-8", request.header("X-Beacon-Mobile-Access-Token"));
        assertEquals("Ultimate Wash", text(R.id.text_car_wash_books_program_name));
        assertEquals("Scan barcode at top of screen or select enter wash code button to manually enter this code",
                text(R.id.text_car_wash_books_instructions));
        waitFor(() -> BackendServer.last("barcode") != null);
        // The barcode is drawn from barcodeValue B48213, not from the wash code 48213 that is
        // shown as text.
        assertEquals("B48213", BackendServer.last("barcode").param("text"));
        assertEquals("48213", stored("KEY_WASH_CODE_WASH_BOOK"));

        // Back on the screen later, with other parameters: the stored code shows, none is asked for.
        HashMap<String, String> other = washBookWash();
        other.put(KEY + "KEY_SELECTED_PROGRAM_NAME", "Basic Wash");
        show("CarWashBooksWashCode", other);
        assertEquals("48213", text(R.id.text_car_wash_books_wash_code));
        // Both the code and the program name come from what was stored, so the "Basic Wash" passed
        // in is ignored and exactly one code request was ever made.
        assertEquals("Ultimate Wash", text(R.id.text_car_wash_books_program_name));
        assertEquals(1, BackendServer.requests("getcarwashcodewashbook").size());
    }

    @Test
    public void finishedThenYesClearsStoredCodeAndOpensWashBooks() {
        BackendServer.answer("getcarwashcodewashbook", "{\"error\":false,\"washCode\":\"48213\",\"barcodeValue\":\"B48213\"}");
        show("CarWashBooksWashCode", washBookWash());
        // Waiting for the stored code ensures the answer has been handled before Finished is
        // pressed.
        waitFor(() -> stored("KEY_WASH_CODE_WASH_BOOK").equals("48213"));

        view(R.id.button_car_wash_books_finished).performClick();
        // Confirming with Yes blanks both the code and the wash id, then returns to the wash book
        // list.
        press(alert("Finished Your Wash?"), AlertDialog.BUTTON_POSITIVE);

        assertEquals("", stored("KEY_WASH_CODE_WASH_BOOK"));
        assertEquals("", stored("KEY_WASH_BOOK_WASH_ID"));
        assertTrue(displayed("CarWashBooks"));
    }

    @Test
    public void errorShowsOopsAndCancelOpensWashBooks() {
        // On error the screen shows errorMessage in an Oops alert and stores nothing.
        BackendServer.answer("getcarwashcodewashbook", "{\"error\":true,\"errorMessage\":\"This wash was already used.\"}");
        show("CarWashBooksWashCode", washBookWash());

        AlertDialog oops = alert("Oops!");
        assertEquals("This wash was already used.", message(oops));
        // Cancel leaves for the wash book list instead of staying on a screen with no code.
        press(oops, AlertDialog.BUTTON_NEGATIVE);

        assertTrue(displayed("CarWashBooks"));
        assertEquals("", stored("KEY_WASH_CODE_WASH_BOOK"));
    }
}
