/*
 * Requests map clusters for a region at a zoom level. A region that wraps in longitude is stored
 * as the parts splitByLongitude returns; any other region becomes a one-element array.
 */
package com.garnotec.wireleanelib.app.poi;

import com.garnotec.android.sdk.math.WGS84Region;

public class POIClusterRequest extends POIServiceRequest {

    public final WGS84Region[] regions;
    public final int zoom;

    public POIClusterRequest(WGS84Region region, int zoom) {
        super();

        if (region.isLongitudeWrapping())
            this.regions = region.splitByLongitude();
        else
            this.regions = new WGS84Region[]{region};

        this.zoom = zoom;
    }

}
