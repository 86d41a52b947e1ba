// Stand-in for com.google.android.gms.location.LocationServices of Google Play services Location
// (play-services-location), which can't be had here. Only the members the code calls.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
