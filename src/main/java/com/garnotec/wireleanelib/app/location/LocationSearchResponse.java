/*
 * Holds the map locations from a location lookup. Only code in this package can build it, because
 * the constructor is package-private.
 */
package com.garnotec.wireleanelib.app.location;

import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.data.location.MapLocation;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;

public class LocationSearchResponse extends RuntimeObjectBase implements EMCServiceResponse {

    private final MapLocation[] mapLocations;

    LocationSearchResponse(MapLocation[] mapLocations) {
        super();

        this.mapLocations = mapLocations;
    }

    /**
     * Returns the stored array itself rather than a copy, so callers share it with this response.
     */
    public MapLocation[] getMapLocations() {
        return this.mapLocations;
    }

}
