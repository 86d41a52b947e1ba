/*
 * Carries only count, set once by a package-private constructor.
 */
package com.garnotec.wireleanelib.app.rfid;

public final class RFIDCardsDeactivateResponse extends RFIDServiceResponse {

    public final int count;

    RFIDCardsDeactivateResponse(int count) {
        super();
        this.count = count;
    }
}
