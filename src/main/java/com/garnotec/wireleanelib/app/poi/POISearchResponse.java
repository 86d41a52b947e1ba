/*
 * Result of a point search: the matching points, the total page count and the bounding region.
 */
package com.garnotec.wireleanelib.app.poi;

import com.garnotec.android.sdk.math.WGS84Region;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingPoint;

public final class POISearchResponse extends POIServiceResponse {
    public final WirelaneChargingPoint[] points;
    public final int totalPageCount;
    public final WGS84Region boundingRegion;

    /**
     * This form sets totalPageCount to 0 and boundingRegion to null, so readers must expect a null
     * region.
     */
    POISearchResponse(WirelaneChargingPoint[] points) {
        this(points, 0, null);
    }

    POISearchResponse(WirelaneChargingPoint[] points, int totalPageCount, WGS84Region region) {
        super();

        this.points = points;
        this.totalPageCount = totalPageCount;
        this.boundingRegion = region;
    }
}
