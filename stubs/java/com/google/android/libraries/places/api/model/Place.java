// Stand-in for com.google.android.libraries.places.api.model.Place of the Places SDK for Android, which can't
// be had here. Only the members the code calls.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Details of a place. As with the real SDK, a fetched place holds only the fields that were asked for.
 */
public final class Place {
    private final LatLng latLng;
    private final LatLngBounds viewport;

    public Place(LatLng latLng, LatLngBounds viewport) {
        this.latLng = latLng;
        this.viewport = viewport;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    /**
     * The area the place covers, null when it has none (or it was not asked for).
     */
    public LatLngBounds getViewport() {
        return viewport;
    }

    public enum Field {
        LAT_LNG,
        VIEWPORT
    }
}
