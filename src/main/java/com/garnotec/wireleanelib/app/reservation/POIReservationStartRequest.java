/*
 * Holds what starting a reservation needs: the service builds the URL from the tariff's price and
 * posts the point's charging point id and CPO.
 */
package com.garnotec.wireleanelib.app.reservation;

import com.garnotec.wireleanelib.data.poi.WirelaneChargingPoint;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingTariff;

public final class POIReservationStartRequest extends POIReservationRequest {

    public final WirelaneChargingPoint  point;
    public final WirelaneChargingTariff tariff;

    public POIReservationStartRequest(WirelaneChargingPoint point, WirelaneChargingTariff tariff) {
        super();
        this.point = point;
        this.tariff = tariff;
    }

}
