// Stand-in for com.google.android.gms.maps.model.VisibleRegion of Google Play services Maps (play-services-maps),
// which can't be had here. Only the member the code reads (the map is never tilted, so the box is the region).
package com.google.android.gms.maps.model;

/**
 * The part of the earth the map shows.
 */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
