/*
 * Carries the charging point whose reservation WirelaneReservationService fetches with a GET by
 * that point's charging point id.
 */
package com.garnotec.wireleanelib.app.reservation;

import com.garnotec.wireleanelib.data.poi.WirelaneChargingPoint;

public final class POIReservationByPointRequest extends POIReservationRequest {

    public final WirelaneChargingPoint point;

    public POIReservationByPointRequest(WirelaneChargingPoint point) {
        super();
        this.point = point;
    }

}
