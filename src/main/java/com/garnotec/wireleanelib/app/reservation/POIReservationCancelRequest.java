/*
 * Carries the reservation to cancel; the service posts only its reservation id, under the key
 * reservation_id, in the request body.
 */
package com.garnotec.wireleanelib.app.reservation;

import com.garnotec.wireleanelib.data.reservation.WirelanePOIReservation;

public final class POIReservationCancelRequest extends POIReservationRequest {

    public final WirelanePOIReservation reservation;

    public POIReservationCancelRequest(WirelanePOIReservation reservation) {
        super();
        this.reservation = reservation;
    }

}
