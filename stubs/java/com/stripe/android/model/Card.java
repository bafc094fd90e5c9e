/*
 * Stand-in for Stripe's card model. Stripe is a billing service that is not rebuilt here.
 */
package com.stripe.android.model;

public class Card {
}
