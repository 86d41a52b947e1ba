/*
 * Carries no data; its package-private constructor limits creation to this package.
 */
package com.garnotec.wireleanelib.app.rfid;

public final class RFIDCardEditResponse extends RFIDServiceResponse {

    RFIDCardEditResponse() {
        super();

        // Empty
    }
}
