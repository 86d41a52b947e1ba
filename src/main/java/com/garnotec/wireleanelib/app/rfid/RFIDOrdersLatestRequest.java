/*
 * Has no fields; the request is identified only by its type when handled.
 */
package com.garnotec.wireleanelib.app.rfid;

import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;

public final class RFIDOrdersLatestRequest extends RuntimeObjectBase implements EMCServiceRequest {

    public RFIDOrdersLatestRequest() {
        super();

        // Empty
    }
}
