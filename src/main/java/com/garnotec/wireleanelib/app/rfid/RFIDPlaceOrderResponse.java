/*
 * Carries no data; creation is limited to this package.
 */
package com.garnotec.wireleanelib.app.rfid;

public final class RFIDPlaceOrderResponse extends RFIDServiceResponse {

    RFIDPlaceOrderResponse() {
        super();

        // Empty
    }
}
