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

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
