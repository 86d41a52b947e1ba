/*
 * Abstract base shared by the RFID response types, making each an EMCServiceResponse and a
 * RuntimeObjectBase.
 */
package com.garnotec.wireleanelib.app.rfid;

import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;

public abstract class RFIDServiceResponse extends RuntimeObjectBase implements EMCServiceResponse {

    protected RFIDServiceResponse() {
        super();

        // Empty
    }
}
