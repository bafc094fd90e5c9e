/*
 * Stand-in for Stripe's client, a billing service that is not to be had here. It answers unpaid:
 * createToken reports an error, unless a test's own call has set the token to hand out.
 */
package com.stripe.android;

import android.content.Context;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

public class Stripe {
    private static Token nextToken;

    public Stripe(Context context, String publishableKey) {
    }

    public void createToken(Card card, TokenCallback callback) {
        Token token = nextToken;
        nextToken = null;
        if (token == null) {
            callback.onError(new Exception("The card could not be tokenized"));
        } else {
            callback.onSuccess(token);
        }
    }

    /** A test's call: the next createToken hands out a token with this id. */
    public static void setNextToken(String tokenId) {
        nextToken = new Token(tokenId);
    }
}
