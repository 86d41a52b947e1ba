/*
 * Wraps one RFIDCard as a service request for editing; the reference is stored as passed, with no
 * check for null.
 */
package com.garnotec.wireleanelib.app.rfid;

import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.wireleanelib.data.rfid.RFIDCard;

public final class RFIDCardEditRequest extends RuntimeObjectBase implements EMCServiceRequest {

    public final RFIDCard card;

    public RFIDCardEditRequest(RFIDCard card) {
        super();
        this.card = card;
    }
}
