// Stand-in for com.google.android.gms.maps.UiSettings of Google Play services Maps (play-services-maps),
// which can't be had here. Only the members the code calls.
package com.google.android.gms.maps;

/**
 * The stand-in map draws no zoom controls, location button or compass and takes no rotate gestures, so these
 * settings change nothing.
 */
public final class UiSettings {
    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
