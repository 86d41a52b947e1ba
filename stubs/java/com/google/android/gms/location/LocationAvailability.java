// Stand-in for com.google.android.gms.location.LocationAvailability of Google Play services Location
// (play-services-location), which can't be had here. The code only names the type; the stand-in client never
// makes one.
package com.google.android.gms.location;

public final class LocationAvailability {
    private LocationAvailability() {
    }
}
