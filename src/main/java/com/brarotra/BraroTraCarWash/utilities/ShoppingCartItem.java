/*
 * Declares an empty class with no fields or behavior.
 */
package com.brarotra.BraroTraCarWash.utilities;

public class ShoppingCartItem {
}
