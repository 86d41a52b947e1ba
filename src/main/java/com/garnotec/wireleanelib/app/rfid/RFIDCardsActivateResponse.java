/*
 * Carries only count, an int fixed at construction within this package.
 */
package com.garnotec.wireleanelib.app.rfid;

public final class RFIDCardsActivateResponse extends RFIDServiceResponse {

    public final int count;

    RFIDCardsActivateResponse(int count) {
        super();
        this.count = count;
    }
}
