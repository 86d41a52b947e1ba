// Stand-in for com.google.android.gms.location.LocationCallback of Google Play services Location
// (play-services-location), which can't be had here.
package com.google.android.gms.location;

/**
 * Receives the updates asked for with FusedLocationProviderClient.requestLocationUpdates.
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }

    /**
     * The stand-in client does not report availability changes.
     */
    public void onLocationAvailability(LocationAvailability availability) {
    }
}
