/*
 * Carries a logo Bitmap; only code in this package can construct it.
 */
package com.garnotec.wireleanelib.app.poi;

import android.graphics.Bitmap;

public class LogoResponse extends POIServiceResponse {
    public final Bitmap bitmap;

    LogoResponse(Bitmap bitmap) {
        super();

        this.bitmap = bitmap;
    }
}
