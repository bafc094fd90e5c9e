/*
 * App-wide fixed values: the chosen payment processor and the colors used for loading progress and
 * for black.
 */
package com.brarotra.BraroTraCarWash.utilities;

import android.graphics.Color;

public class Constants {
  public enum PaymentProcessor { STRIPE, REALEX, MONERIS }

  public static final PaymentProcessor PAYMENT_PROCESSOR = PaymentProcessor.STRIPE;

  public static final int LOADING_PROGRESS_COLOR = Color.rgb(0, 122, 255);
  public static final int COLOR_BLACK = Color.BLACK;
}
