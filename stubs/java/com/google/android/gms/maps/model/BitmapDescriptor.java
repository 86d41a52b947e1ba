// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of Google Play services Maps
// (play-services-maps), which can't be had here.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * The image of a marker.
 */
public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Stand-in only: the image, for the map view to draw.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
