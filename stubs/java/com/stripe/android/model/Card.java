/*
 * Stand-in for Stripe's card model. Stripe is a billing service that is not rebuilt here. A card
 * holds the brand and last four digits that the user typed in.
 */
package com.stripe.android.model;

public class Card {
    private final String brand;
    private final String last4;

    public Card(String brand, String last4) {
        this.brand = brand;
        this.last4 = last4;
    }

    public String getBrand() {
        return brand;
    }

    public String getLast4() {
        return last4;
    }
}
