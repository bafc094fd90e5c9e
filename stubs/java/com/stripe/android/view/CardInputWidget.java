/*
 * Stand-in for Stripe's card input view (see com.stripe.android.Stripe). A plain View whose card
 * the user types in: getCard is null until the typed card is complete.
 */
package com.stripe.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.stripe.android.model.Card;

/**
 * Stripe's widget is a layout with its own number, expiry and CVC input fields; this one draws
 * none.
 */
public class CardInputWidget extends View {

    public interface CardInputListener {
        void onFocusChange(String focusField);

        void onCardComplete();

        void onExpirationComplete();

        void onCvcComplete();
    }

    private Card card;
    private CardInputListener cardInputListener;

    public CardInputWidget(Context context) {
        super(context);
    }

    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Card getCard() {
        return card;
    }

    public void setCardInputListener(CardInputListener listener) {
        this.cardInputListener = listener;
    }

    /** The user completes typing a card: number, expiry and CVC. */
    public void typeCard(String brand, String last4) {
        if (cardInputListener != null) {
            cardInputListener.onCardComplete();
            cardInputListener.onExpirationComplete();
        }
        card = new Card(brand, last4);
        if (cardInputListener != null) {
            cardInputListener.onCvcComplete();
        }
    }
}
