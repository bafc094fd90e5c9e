/*
 * Shows a progress ring while network content, app content and menu items load, then opens the
 * tabs screen or the welcome screen depending on a stored onboarding flag. onStart registers a
 * receiver for three content-received broadcasts and, when no request is pending, asks the base
 * class for the content; each broadcast raises the ring's percentage and clears its pending flag
 * before checking completion. Completion depends only on AppManager holding app content and menu
 * items. The receiver exists only between onStart and onStop, so the completion check is repeated
 * on the next start. Launching and new intents carrying NDEF messages are decoded as text records
 * and the text is passed to AppManager.
 */
package com.brarotra.BraroTraCarWash.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.github.lzyzsd.circleprogress.Utils;
import com.brarotra.BraroTraCarWash.R;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.brarotra.BraroTraCarWash.utilities.Constants;

import java.io.UnsupportedEncodingException;

public class LoadingActivity extends BaseActivity {

    /**
     * Pending-request flags, set together in onStart and cleared one by one by the receiver; they
     * keep their values across stop and start because the activity object is kept.
     */
    boolean loadingNetworkAppContent = false;
    boolean loadingAppContent        = false;
    boolean loadingMenuItems         = false;

    /**
     * Ring percentage, reset to 0 in onCreate and clamped by the receiver to at most 100 however
     * many broadcasts arrive.
     */
    int loadingPercentComplete;

    DonutProgress donutProgressMeter;

    /**
     * Created anew in each onStart and unregistered in onStop; the two calls must stay paired,
     * since unregistering a receiver that is not registered throws.
     */
    BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        Log.i("INFO", "Inside LoadingActivity onCreate...");

        loadingPercentComplete = 0;

        donutProgressMeter = (DonutProgress) findViewById(R.id.donut_progress_loading);
        donutProgressMeter.setProgress(loadingPercentComplete);
        donutProgressMeter.setFinishedStrokeColor(Constants.LOADING_PROGRESS_COLOR);
        donutProgressMeter.setUnfinishedStrokeColor(Color.rgb(100, 100, 100));
        // Both strokes are 8 dp converted to pixels for this screen's density, so the ring keeps
        // the same thickness across devices.
        donutProgressMeter.setFinishedStrokeWidth(Utils.dp2px(donutProgressMeter.getResources(), 8.0f));
        donutProgressMeter.setUnfinishedStrokeWidth(Utils.dp2px(donutProgressMeter.getResources(), 8.0f));
        donutProgressMeter.setTextColor(Color.rgb(135, 135, 135));

        // getDefaultAdapter returns null on devices without NFC, hence the null check before
        // isEnabled; the result is only logged and does not affect loading.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);

        if (adapter != null && adapter.isEnabled()) {
            Log.i("INFO", "----------------------");
            Log.i("INFO", "NFC Is Enabled!");
            Log.i("INFO", "----------------------");
        }
        else {
            Log.i("INFO", "----------------------");
            Log.i("INFO", "NFC Is NOT Enabled!");
            Log.i("INFO", "----------------------");
        }

        TextView      tvLoader = (TextView)      findViewById(R.id.text_poweredby);
        ImageView   ivLoader = (ImageView)   findViewById(R.id.img_beaconmobilelogo);

        tvLoader.setVisibility(View.VISIBLE);
        ivLoader.setVisibility(View.VISIBLE);

        // The powered-by text and logo are shown faded at 20 percent opacity.
        tvLoader.setAlpha(0.2f);
        ivLoader.setAlpha(0.2f);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.i("INFO", "Inside LoadingActivity onStart...");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brarotra.BraroTraCarWash.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED");
        intentFilter.addAction("com.brarotra.BraroTraCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        intentFilter.addAction("com.brarotra.BraroTraCarWash.WEB_SERVICE_MENU_ITEMS_RECEIVED");

        broadcastReceiver = new LoadingActivityReceiver(this);
        registerReceiver(broadcastReceiver, intentFilter);

        // The flags are set together and cleared separately by the receiver. A later onStart
        // requests content only when neither app content nor menu items is still marked pending.
        if (!loadingAppContent && !loadingMenuItems) {
            loadingAppContent = true;
            loadingMenuItems  = true;
            loadingNetworkAppContent = true;

            applicationDidBecomeActive("com.brarotra.BraroTraCarWash.SOURCE_LOADING");
            getNetworkAppContent("com.brarotra.BraroTraCarWash.SOURCE_LOADING");
        }
        else {
            // Content that arrived while the loader was stopped broadcast to no receiver.
            checkLoadingCompletion();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i("INFO", "Inside LoadingActivity onResume...");

        // Each resume re-reads the intent the activity was started with; onNewIntent handles a
        // later intent itself without replacing getIntent().
        handleNfcIntent(getIntent());
    }

    @Override
    protected void onStop() {
        Log.i("INFO", "Inside LoadingActivity onStop...");

        // Mirrors the registration in onStart, so each start and stop cycle adds and removes
        // exactly one receiver.
        unregisterReceiver(broadcastReceiver);

        super.onStop();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.i("INFO", "Inside LoadingActivity onNewIntent...");

        handleNfcIntent(intent);
    }

    /**
     * Only ACTION_NDEF_DISCOVERED intents are parsed; a null or any other intent is ignored, so
     * calling this on every resume does nothing for ordinary launches.
     */
    private void handleNfcIntent(Intent intent) {
        Log.i("INFO", "Handle NFC Intent");

        if (intent != null && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            Log.i("INFO", "Got NFC NDEF_DISCOVERED Intent!");

            Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

            if (rawMessages != null) {
                // Each message is handled on its own: the break below leaves only the record loop,
                // so every message can pass its first non-empty text to AppManager.
                for (int i = 0; i < rawMessages.length; i++) {
                    NdefMessage message  = (NdefMessage) rawMessages[i];
                    NdefRecord ndefRecord[]   = message.getRecords();
                    String     textEncoding = "UTF-8";
                    int        languageCodeLength;

                    for (NdefRecord ndefRecordTemp : ndefRecord) {
                        byte[] payload = ndefRecordTemp.getPayload();

                        // An empty payload has no status byte to read.
                        if (payload == null || payload.length == 0)
                            continue;

                        /*
                         * payload[0] is the status byte of the text record.
                         *
                         * Bit 7 selects the text encoding: 0 means UTF-8, 1 means UTF-16.
                         *
                         * Bits 5 to 0 are the length of the language code.
                         */

                        if ((payload[0] & 0x80) == 0)
                            textEncoding = "UTF-8";
                        else
                            textEncoding = "UTF-16";

                        // Example: status byte 0x02 gives UTF-8 and a two-byte language code, so a
                        // payload of 0x02 'e' 'n' 'H' 'i' yields language code "en" from bytes 1
                        // to 2 and text "Hi" from byte 3 onward.
                        languageCodeLength = payload[0] & 0x3F;

                        // Skips a status byte claiming more language-code bytes than the payload
                        // holds, e.g. length 5 in a 4-byte payload (6 > 4); if the code fills the
                        // payload exactly, the text is empty and the record is passed over below.
                        if (languageCodeLength + 1 > payload.length)
                            continue;

                        try {
                            String languageCode = new String(payload, 1, languageCodeLength, "US-ASCII");

                            String text = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);

                            // new String(payload) decodes the whole payload, status byte included,
                            // with the platform default charset, so this part of the log is for
                            // inspection only.
                            Log.i("INFO", "NDEF Payload [" + new String(payload) + "], Language Code [" + languageCode + "], NDEF Stored Text [" + text + "]");

                            if (!text.isEmpty()) {
                                // The decoded text goes to AppManager and the remaining records of
                                // this message are skipped.
                                AppManager.getInstance().processNfcTag(text);
                                break;
                            }
                        }
                        catch (UnsupportedEncodingException e) {
                            // A failed decode skips only this record; the loop moves on to the
                            // next one.
                            Log.i("ERROR", "Error Parsing NFC NDEF Payload... Message [" + e.getMessage() + "]");
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the loader from content-received broadcasts. Network content is weighted 100 and app
     * content and menu items 50 each, so the ring can reach 100 from network content alone or from
     * the other two together; anything beyond is clamped, e.g. 50 + 50 + 100 = 200 is shown as
     * 100.
     */
    public class LoadingActivityReceiver extends BroadcastReceiver {

        private LoadingActivity activity = null;

        public LoadingActivityReceiver(LoadingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each intent carries one action, so at most one of the three branches below runs.
            Log.i("INFO", "LoadingActivityReceiver Got Intent Action [" + intent.getAction() + "], Source [" + intent.getExtras().getString("com.brarotra.BraroTraCarWash.SOURCE") + "]");

            if (intent.getAction().equals("com.brarotra.BraroTraCarWash.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED")) {
                activity.loadingPercentComplete += 100;
                activity.loadingPercentComplete  = activity.loadingPercentComplete > 100 ? 100 : activity.loadingPercentComplete;

                activity.donutProgressMeter.setProgress(activity.loadingPercentComplete);

                Log.i("INFO", "Current Loading Progress [" + activity.loadingPercentComplete + "%]");

                // Clears only the network flag; neither this flag nor the percentage decides
                // whether the loader moves on.
                activity.loadingNetworkAppContent = false;

                activity.checkLoadingCompletion();
            }

            if (intent.getAction().equals("com.brarotra.BraroTraCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                activity.loadingPercentComplete += 50;
                activity.loadingPercentComplete  = activity.loadingPercentComplete > 100 ? 100 : activity.loadingPercentComplete;

                activity.donutProgressMeter.setProgress(activity.loadingPercentComplete);

                Log.i("INFO", "Current Loading Progress [" + activity.loadingPercentComplete + "%]");

                activity.loadingAppContent = false;

                activity.checkLoadingCompletion();
            }

            if (intent.getAction().equals("com.brarotra.BraroTraCarWash.WEB_SERVICE_MENU_ITEMS_RECEIVED")) {
                activity.loadingPercentComplete += 50;
                activity.loadingPercentComplete  = activity.loadingPercentComplete > 100 ? 100 : activity.loadingPercentComplete;

                activity.donutProgressMeter.setProgress(activity.loadingPercentComplete);

                Log.i("INFO", "Current Loading Progress [" + activity.loadingPercentComplete + "%]");

                activity.loadingMenuItems = false;

                activity.checkLoadingCompletion();
            }
        }
    }

    /**
     * Called from the receiver after each broadcast and from onStart when content was already
     * requested, so it can run several times; it reads AppManager's shared fields afresh on each
     * call rather than relying on the pending flags.
     */
    private void checkLoadingCompletion() {
        Log.i("INFO", "Check Loading Completion for LoadingActivity...");

        boolean networkAppContentAvailable = AppManager.getInstance().networkAppContent != null ? true : false;
        boolean appContentAvailable        = AppManager.getInstance().appContent        != null ? true : false;
        boolean menuItemsAvailable         = AppManager.getInstance().menuItems         != null ? true : false;

        // Leaving the loader depends only on AppManager holding app content and menu items,
        // whichever broadcast triggered the check. Once displayNextView has finished the loader,
        // later broadcasts open nothing more.
        if (appContentAvailable && menuItemsAvailable && !isFinishing())
            displayNextView();
    }

    private void displayNextView() {
        Log.i("INFO", "Display Next View for LoadingActivity...");

        // The onboarding flag defaults to false when it was never written, so a first launch goes
        // to WelcomeActivity.
        SharedPreferences preferences       = getApplicationContext().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean           onboardingStatus  = preferences.getBoolean("com.brarotra.BraroTraCarWash.KEY_USER_COMPLETED_ONBOARDING", false);

        if (onboardingStatus) {
            Log.i("INFO", "Onboarding Completed");

            // finish removes the loader from the back stack, so pressing back on the next screen
            // does not return here.
            startActivity(new Intent(this, TabsActivity.class));
            finish();
        }
        else {
            Log.i("INFO", "Onboarding Not Completed");

            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        }
    }
}
