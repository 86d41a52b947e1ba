// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory of Google Play services Maps
// (play-services-maps), which can't be had here. Only the members the code calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Makes marker images. Unlike the real factory it needs no initialized Maps SDK.
 */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /**
     * Keeps its own copy of the image, as the real factory does, so the caller may recycle it.
     */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image.copy(image.getConfig(), false));
    }
}
