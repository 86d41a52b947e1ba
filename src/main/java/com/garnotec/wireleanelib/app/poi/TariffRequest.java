/*
 * Asks for one charging point's tariffs; ExternalTariffDecorator checks this point for an external
 * tariff.
 */
package com.garnotec.wireleanelib.app.poi;

import com.garnotec.wireleanelib.data.poi.WirelaneChargingPoint;

public final class TariffRequest extends POIServiceRequest {
    public final WirelaneChargingPoint point;

    public TariffRequest(WirelaneChargingPoint point) {
        super();

        this.point = point;
    }
}
