/* Stand-in for Google Play services vision's Barcode: a detected code's format and value. */
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int QR_CODE = 256;

    public int format;
    public String rawValue;

    public Barcode(int format, String rawValue) {
        this.format = format;
        this.rawValue = rawValue;
    }
}
