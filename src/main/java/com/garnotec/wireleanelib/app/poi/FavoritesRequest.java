/*
 * Asks for a page of the favorite charging point ids, with the location service's last fix as the
 * sort location; that fix may be null.
 */
package com.garnotec.wireleanelib.app.poi;

import com.garnotec.wireleanelib.app.location.WirelaneLocationService;

public final class FavoritesRequest extends PoiListRequest {

    public FavoritesRequest(int page, int pageSize) {
        super(WirelanePOIService.shared().getFavoriteEvseids(), page, pageSize, WirelaneLocationService.shared().getLastLocation());
    }

}
