/*
 * Wraps the tariff array returned for a tariff request, with helpers for the empty case.
 */
package com.garnotec.wireleanelib.app.poi;

import com.garnotec.android.sdk.util.CollectionsUtils;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingTariff;

public final class TariffResponse extends POIServiceResponse {
    public final WirelaneChargingTariff[] tariffs;

    TariffResponse(WirelaneChargingTariff[] tariffs) {
        super();

        this.tariffs = tariffs;
    }

    public boolean isEmpty() {
        return CollectionsUtils.isEmpty(tariffs);
    }

    /**
     * Returns null whenever isEmpty is true, so callers must check the result before using it;
     * otherwise it returns the element at index 0.
     */
    public WirelaneChargingTariff firstTariff() {
        if(isEmpty())
            return null;

        return tariffs[0];
    }
}
