// Stand-in for com.google.android.gms.location.LocationRequest of Google Play services Location
// (play-services-location), which can't be had here. Only the members the code calls.
package com.google.android.gms.location;

/**
 * How often updates are wanted. The app only uses the defaults, which are those of the real class.
 */
public class LocationRequest {
    /** Updates come at most this often, in milliseconds. */
    final long fastestInterval = 10 * 60 * 1000;

    public LocationRequest() {
    }
}
