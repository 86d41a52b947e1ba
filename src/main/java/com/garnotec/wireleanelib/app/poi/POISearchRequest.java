/*
 * Immutable parameters for a paged charging-point search: region, search term, sort point, page
 * number and page size, plus flags for detailed results and logo loading. The constructor stores
 * each value as given, without checks.
 */
package com.garnotec.wireleanelib.app.poi;

import com.garnotec.android.sdk.math.WGS84Point;
import com.garnotec.android.sdk.math.WGS84Region;

public final class POISearchRequest extends POIServiceRequest {
    public final WGS84Region region;
    public final String searchTerm;
    public final WGS84Point sortLocation;
    public final int page, pageSize;
    public final boolean detailed, loadLogo;

    public POISearchRequest(WGS84Region region, String searchTerm, WGS84Point sortLocation, int page, int pageSize, boolean detailed, boolean loadLogo) {
        super();

        this.region = region;
        this.searchTerm = searchTerm;
        this.page = page;
        this.pageSize = pageSize;
        this.detailed = detailed;
        this.sortLocation = sortLocation;
        this.loadLogo = loadLogo;
    }
}
