/*
 * Stand-in for the CardConnect accounts screen (see com.bolt.consumersdk.CCConsumer). There are no
 * saved accounts, so it returns no account at once.
 */
package com.bolt.consumersdk.views.payment.accounts;

import android.app.Activity;
import android.os.Bundle;

public class PaymentAccountsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
