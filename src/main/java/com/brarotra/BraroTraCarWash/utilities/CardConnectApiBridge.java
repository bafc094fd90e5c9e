/*
 * Reads the user's default account from the CardConnect consumer SDK and announces the request's
 * completion to the app by broadcast.
 */
package com.brarotra.BraroTraCarWash.utilities;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.bolt.consumersdk.CCConsumer;
import com.bolt.consumersdk.domain.CCConsumerAccount;

import java.io.Serializable;

/**
 * Links the app to the CardConnect consumer SDK. It is handed to the SDK's accounts screen as an
 * Intent extra, so it is Serializable.
 */
public class CardConnectApiBridge implements Serializable {

    /**
     * Asks CardConnect for the user's default account, then broadcasts
     * WEB_SERVICE_CARDCONNECT_DEFAULT_ACCOUNT_RECEIVED.
     */
    public void getDefaultAccount(Activity activity) {
        Log.i("INFO", "CardConnect Get Default Account...");

        // Null when the user has no default account, in which case the log shows "none".
        CCConsumerAccount defaultAccount = CCConsumer.getInstance().getApi().getDefaultAccount();
        Log.i("INFO", "CardConnect Default Account [" + (defaultAccount != null ? defaultAccount.getAccountType() + " " + defaultAccount.getLast4() : "none") + "]");

        // Broadcast a message letting the app know that the default account request has completed
        Intent intent = new Intent();
        // The broadcast carries no account data and is sent whether or not an account exists, so
        // receivers must read the account themselves.
        intent.setAction("com.brarotra.BraroTraCarWash.WEB_SERVICE_CARDCONNECT_DEFAULT_ACCOUNT_RECEIVED");
        // Also reaches receivers in packages that are in the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        activity.sendBroadcast(intent);
    }
}
