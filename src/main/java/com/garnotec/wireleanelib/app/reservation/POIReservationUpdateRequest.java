/*
 * Carries a reservation to refresh; the service fetches it again with a GET by reservation id and
 * returns a newly deserialized copy.
 */
package com.garnotec.wireleanelib.app.reservation;

import com.garnotec.wireleanelib.data.reservation.WirelanePOIReservation;

public final class POIReservationUpdateRequest extends POIReservationRequest {

    public final WirelanePOIReservation reservation;

    public POIReservationUpdateRequest(WirelanePOIReservation reservation) {
        super();
        this.reservation = reservation;
    }

}
