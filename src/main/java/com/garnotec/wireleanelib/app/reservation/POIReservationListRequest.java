package com.garnotec.wireleanelib.app.reservation;

/**
 * Request the list of reservations
 * If everything went well, the response will contain all the reservations, or an empty array
 */
public final class POIReservationListRequest extends POIReservationRequest {

    /**
     * Carries no filter or paging, so every call asks for the whole list.
     */
    public POIReservationListRequest() {
        super();
    }
}
