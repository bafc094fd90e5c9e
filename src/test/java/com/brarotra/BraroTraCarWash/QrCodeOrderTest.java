/*
 * Covers the screens that follow a paid QR code order. The automatic and timer screens copy the
 * order from their parameters into their own preference keys. When an automatic order is already
 * stored, reopening the screen, either directly or through a check-in, asks the backend for the
 * POS type and writes it into the screen's parameter map. The scan button must end up enabled
 * whether that request succeeds or fails. The timer screen passes its parameters on unchanged to
 * its scan screen.
 */
package com.brarotra.BraroTraCarWash;

import static com.brarotra.BraroTraCarWash.CarWashServicesTest.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.fragments.CarWashServicesQrCodeAutomaticFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;

import backend.BackendServer;

public class QrCodeOrderTest extends AppTestCase {

    /**
     * Set by signIn through CarWashServicesTest's shared helper; every test shows its screens in
     * it.
     */
    TabsActivity tabs;
    /**
     * Holds the parameters the payment screen hands on; tests add to it before showing a screen.
     */
    HashMap<String, String> order = new HashMap<>();

    @Before
    public void signIn() throws Exception {
        tabs = CarWashServicesTest.signInAndOpenTabs();
        // Location 1 is what the POS type request must send as locationid.
        preferences().edit().putString(PREFIX + "KEY_LOCATION_ID", "1").commit();
        // The paid order that the payment screen passes on.
        order.put(PREFIX + "KEY_ORDER_REFERENCE_ID", "O-9");
        order.put(PREFIX + "KEY_SELECTED_PROGRAM_ID", "P-1");
        order.put(PREFIX + "KEY_SELECTED_PROGRAM_NAME", "Deluxe Wash");
        order.put(PREFIX + "KEY_POS_TYPE", "drb");
    }

    static boolean logged(String prefix) {
        return ShadowLog.getLogsForTag("INFO").stream().anyMatch(log -> log.msg.startsWith(prefix));
    }

    @Test
    public void automaticOrderIsStoredAndScanIsEnabled() {
        View view = CarWashServicesTest.show(tabs, "CarWashServicesQrCodeAutomatic", order).getView();

        assertEquals("O-9", preferences().getString(PREFIX + "KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", ""));
        assertEquals("P-1", preferences().getString(PREFIX + "KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", ""));
        assertEquals("Deluxe Wash", preferences().getString(PREFIX + "KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", ""));
        assertEquals("drb", preferences().getString(PREFIX + "KEY_QR_CODE_AUTOMATIC_POS_TYPE", ""));
        // Only checks that a check-in time was recorded; any positive value passes.
        assertTrue(preferences().getLong(PREFIX + "KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", 0) > 0);
        assertEquals("Deluxe Wash", ((TextView) view.findViewById(R.id.text_car_wash_services_program_name)).getText().toString());
        assertTrue(view.findViewById(R.id.button_car_wash_services_scan_qr_code).isEnabled());
        // No order was stored before this first visit, so no POS type is fetched and drb comes
        // from the parameters.
        assertEquals(0, queued("getcarwashpostype"));
    }

    @Test
    public void checkInYesWithPendingAutomaticOrderReopensItAndGetsPosType() {
        // The first visit stored the order; the user comes back and checks in at the wash.
        preferences().edit()
                .putString(PREFIX + "KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "O-9")
                .putString(PREFIX + "KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", "P-1")
                .putString(PREFIX + "KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", "Deluxe Wash")
                .commit();
        BackendServer.answer("getcarwashpostype", "{\"posType\": \"sonnys\"}");

        // The coordinates and the YES press go through the check-in flow; with an order pending,
        // it must come back to the automatic screen.
        CarWashServicesTest.checkInAt(tabs, 39.7820, -89.6500).findViewById(R.id.button_car_wash_services_check_in_yes).performClick();
        waitFor(() -> tabs.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof CarWashServicesQrCodeAutomaticFragment);
        Fragment screen = tabs.getFragmentManager().findFragmentById(R.id.fragment_container);
        View scan = screen.getView().findViewById(R.id.button_car_wash_services_scan_qr_code);
        // Waiting on both passes only once the request has gone out and the screen has enabled
        // scanning.
        waitFor(() -> BackendServer.last("getcarwashpostype") != null && scan.isEnabled());

        BackendServer.Request request = BackendServer.last("getcarwashpostype");
        assertEquals("POST", request.method);
        assertEquals("P-1", request.param("programid"));
        assertEquals("1", request.param("locationid"));
        // The answered sonnys is written into the screen's own argument map under the POS type
        // key.
        assertEquals("sonnys", ((HashMap) screen.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP")).get(PREFIX + "KEY_POS_TYPE"));
        // Reopening must neither clear nor overwrite the pending order.
        assertEquals("O-9", preferences().getString(PREFIX + "KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", ""));
    }

    /** On a repeat visit, a failed POS type request still lets the user scan the code. */
    @Test
    public void repeatVisitEnablesScanWhenPosTypeRequestFails() {
        preferences().edit().putString(PREFIX + "KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "O-9").commit();

        View scan = CarWashServicesTest.show(tabs, "CarWashServicesQrCodeAutomatic", order).getView().findViewById(R.id.button_car_wash_services_scan_qr_code);
        // No answer is set for getcarwashpostype here; the test waits for the screen's error log
        // for that request before checking the button.
        waitFor(() -> logged("Error in Web Service Response (Get Car Wash POS Type)"));

        assertTrue(scan.isEnabled());
    }

    @Test
    public void timerOrderIsStoredAndScanPassesItOn() {
        // The timer flow also carries a preauthorization transaction ID, stored under its own key.
        order.put(PREFIX + "KEY_TRANSACTION_ID", "TX-5");

        Fragment screen = CarWashServicesTest.show(tabs, "CarWashServicesQrCodeTimer", order);

        assertEquals("O-9", preferences().getString(PREFIX + "KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", ""));
        assertEquals("P-1", preferences().getString(PREFIX + "KEY_QR_CODE_TIMER_PROGRAM_ID", ""));
        assertEquals("Deluxe Wash", preferences().getString(PREFIX + "KEY_QR_CODE_TIMER_PROGRAM_NAME", ""));
        assertEquals("TX-5", preferences().getString(PREFIX + "KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", ""));
        assertEquals("drb", preferences().getString(PREFIX + "KEY_QR_CODE_TIMER_POS_TYPE", ""));
        screen.getView().findViewById(R.id.button_car_wash_services_scan_qr_code).performClick();
        assertTrue(logged("Display Fragment [CarWashServicesQrCodeTimerScan]"));
        // Scanning passes the parameters on as they were: the fragment's argument map must equal
        // the order map.
        assertEquals(order, screen.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP"));
    }
}
