/*
 * Wraps one PendingRFIDCardOrder as a service request for placing it; the reference is stored as
 * passed, with no check for null.
 */
package com.garnotec.wireleanelib.app.rfid;

import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.wireleanelib.data.rfid.PendingRFIDCardOrder;

public final class RFIDPlaceOrderRequest extends RuntimeObjectBase implements EMCServiceRequest {

    public final PendingRFIDCardOrder order;

    public RFIDPlaceOrderRequest(PendingRFIDCardOrder order) {
        super();
        this.order = order;
    }
}
