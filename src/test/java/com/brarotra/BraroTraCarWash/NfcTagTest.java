/*
 * Checks that text records on NFC tags reach the backend's processnfctag call through the loading
 * activity. The tag may arrive in the intent that launches the activity or in a later new intent.
 * textRecord builds the record payloads by hand, so the tests control the status byte, which holds
 * the language code length and, in bit 0x80, the UTF-16 flag of the NDEF text record format.
 * storeIds runs before each test so that the request can carry the stored device id and location
 * id.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.brarotra.BraroTraCarWash.activities.LoadingActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;

import backend.BackendServer;

public class NfcTagTest extends AppTestCase {

    @Before
    public void storeIds() {
        preferences().edit()
                .putString("com.brarotra.BraroTraCarWash.KEY_DEVICE_ID", "D-NFC")
                .putString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "L-NFC")
                .commit();
    }

    @Test
    public void tagThatStartsTheLoaderIsSent() {
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {
                new NdefMessage(textRecord(0x02, "en", "TAG-8".getBytes(StandardCharsets.UTF_8)))});

        Robolectric.buildActivity(LoadingActivity.class, intent).setup();

        waitFor(() -> BackendServer.last("processnfctag") != null);
        BackendServer.Request request = BackendServer.last("processnfctag");
        // The tag is sent as a POST together with this app's id and both stored ids.
        assertEquals("POST", request.method);
        assertEquals("TAG-8", request.param("nfcid"));
        assertEquals("YOUR_APP_ID", request.param("appid"));
        assertEquals("D-NFC", request.param("deviceid"));
        assertEquals("L-NFC", request.param("locationid"));
    }

    @Test
    public void newIntentSkipsShortRecordsReadsUtf16AndSendsNoEmptyText() {
        // The activity is already running here, so the tag arrives through newIntent rather than
        // the launch intent.
        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class).setup();
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {
                // Declares a five-byte language code but holds two bytes: skipped.
                new NdefMessage(textRecord(0x05, "en", new byte[0]),
                        textRecord(0x80 | 0x02, "fr", "TAG-16".getBytes(StandardCharsets.UTF_16))),
                new NdefMessage(textRecord(0x02, "en", new byte[0]))});

        controller.newIntent(intent);

        // Exactly one Process NFC Tag log line shows that only one record was processed: the short
        // record and the empty text are both skipped.
        assertEquals(1, ShadowLog.getLogsForTag("INFO").stream().filter(log -> log.msg.startsWith("Process NFC Tag")).count());
        waitFor(() -> BackendServer.last("processnfctag") != null);
        // The UTF-16 bytes, including the byte order mark that Java's UTF_16 encoder writes, must
        // decode back to TAG-16.
        assertEquals("TAG-16", BackendServer.last("processnfctag").param("nfcid"));
    }

    /** An NDEF text record: the status byte, the language code, then the text. */
    private static NdefRecord textRecord(int status, String language, byte[] text) {
        // For status 0x02, code en and text TAG-8, the payload is 1 + 2 + 5 = 8 bytes.
        byte[] code = language.getBytes(StandardCharsets.US_ASCII);
        byte[] payload = new byte[1 + code.length + text.length];
        payload[0] = (byte) status;
        System.arraycopy(code, 0, payload, 1, code.length);
        System.arraycopy(text, 0, payload, 1 + code.length, text.length);
        // A well-known text record type with an empty id, built around the hand-made payload.
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);
    }
}
