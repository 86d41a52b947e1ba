// Stand-in for com.google.android.gms.maps.model.Marker of Google Play services Maps (play-services-maps),
// which can't be had here. Only the members the code calls.
package com.google.android.gms.maps.model;

/**
 * A marker on a map, made by GoogleMap.addMarker. It keeps its options and the tag the app gives it.
 */
public abstract class Marker {
    private final MarkerOptions options;
    private Object tag;

    protected Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * The map that made this marker asks its InfoWindowAdapter for the window.
     */
    public abstract void showInfoWindow();
}
