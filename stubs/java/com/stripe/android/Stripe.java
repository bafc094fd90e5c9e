/*
 * Stand-in for Stripe's client, a billing service that is not to be had here. It answers unpaid:
 * createToken always reports an error.
 */
package com.stripe.android;

import android.content.Context;

import com.stripe.android.model.Card;

public class Stripe {

    public Stripe(Context context, String publishableKey) {
    }

    public void createToken(Card card, TokenCallback callback) {
        callback.onError(new Exception("The card could not be tokenized"));
    }
}
