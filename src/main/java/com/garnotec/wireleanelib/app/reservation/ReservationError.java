/*
 * Holds shared reservation errors; executeStart throws MISSING_RFID_CARD on HTTP 406, the code it
 * carries. The private constructor blocks instances.
 */
package com.garnotec.wireleanelib.app.reservation;

import com.garnotec.wireleanelib.core.WirelaneRequestError;

import java.io.IOException;

public final class ReservationError {

    public static final IOException MISSING_RFID_CARD = new WirelaneRequestError("Missing RFID CARD", 406, null);

    private ReservationError() {
        super();

        // Empty
    }
}
