/*
 * Wraps the reservations a reservation call returns: the list call passes a whole array, and the
 * other calls pass one deserialized reservation through the single-item constructor.
 */
package com.garnotec.wireleanelib.app.reservation;

import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.util.CollectionsUtils;
import com.garnotec.wireleanelib.data.reservation.WirelanePOIReservation;

public class POIReservationResponse extends RuntimeObjectBase implements EMCServiceResponse {

    public final WirelanePOIReservation[] reservations;

    POIReservationResponse(WirelanePOIReservation[] reservations) {
        super();
        this.reservations = reservations;
    }

    POIReservationResponse(WirelanePOIReservation reservation) {
        this(new WirelanePOIReservation[] { reservation });
    }

    /**
     * Gives the first reservation, or null when CollectionsUtils reports the array empty, as a
     * list call whose body is an empty JSON array produces.
     */
    public WirelanePOIReservation first() {
        return !CollectionsUtils.isEmpty(reservations) ? reservations[0] : null;
    }
}
