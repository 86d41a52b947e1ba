// Stand-in for com.google.android.gms.vision.barcode.Barcode of the Google Mobile Vision API
// (play-services-vision), which can't be had here. Only the members the code calls.
package com.google.android.gms.vision.barcode;

/**
 * A barcode found in a frame.
 */
public class Barcode {
    public static final int QR_CODE = 256;

    /** The text the barcode holds. */
    public String rawValue;
}
