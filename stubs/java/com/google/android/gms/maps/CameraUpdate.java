// Stand-in for com.google.android.gms.maps.CameraUpdate of Google Play services Maps (play-services-maps),
// which can't be had here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera change made by CameraUpdateFactory: a new target and/or zoom, or bounds to fit with a padding.
 */
public final class CameraUpdate {
    /** null to keep the current target */
    final LatLng target;
    /** NaN to keep the current zoom */
    final float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
