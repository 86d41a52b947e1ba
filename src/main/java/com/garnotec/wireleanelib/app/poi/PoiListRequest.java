/*
 * Requests one page of the charging points whose evseids are in the collection, along with a sort
 * location. The collection is kept by reference, not copied.
 */
package com.garnotec.wireleanelib.app.poi;

import com.garnotec.android.sdk.math.WGS84Point;

import java.util.Collection;

public class PoiListRequest extends POIServiceRequest {
    public final Collection<String> evseids;
    public final int page, pageSize;
    public final WGS84Point sortLocation;

    public PoiListRequest(Collection<String> evseids, int page, int pageSize, WGS84Point sortLocation) {
        super();

        this.evseids = evseids;
        this.page = page;
        this.pageSize = pageSize;
        this.sortLocation = sortLocation;
    }
}
