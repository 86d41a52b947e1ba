/*
 * Holds a card number and a validateOnly flag for a card lookup; both are stored unchanged, with
 * no check on the number here.
 */
package com.garnotec.wireleanelib.app.rfid;

import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;

public final class RFIDCardGetRequest extends RuntimeObjectBase implements EMCServiceRequest {

    public final String cardNumber;
    public final boolean validateOnly;

    public RFIDCardGetRequest(String cardNumber, boolean validateOnly) {
        super();
        this.cardNumber = cardNumber;
        this.validateOnly = validateOnly;
    }
}
