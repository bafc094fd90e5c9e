/* Stand-in for Stripe's token callback: see com.stripe.android.Stripe. */
package com.stripe.android;

import com.stripe.android.model.Token;

public interface TokenCallback {
    void onSuccess(Token token);

    void onError(Exception error);
}
