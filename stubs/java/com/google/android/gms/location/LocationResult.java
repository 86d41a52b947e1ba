// Stand-in for com.google.android.gms.location.LocationResult of Google Play services Location
// (play-services-location), which can't be had here. Only the members the code calls.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

/**
 * Locations delivered together, oldest first.
 */
public final class LocationResult {
    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations);
    }

    /**
     * The newest location, or null when there is none.
     */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
