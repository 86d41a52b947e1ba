/*
 * Abstract base of the reservation requests; WirelaneReservationService dispatches each one by its
 * concrete subclass.
 */
package com.garnotec.wireleanelib.app.reservation;

import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;

public abstract class POIReservationRequest extends RuntimeObjectBase implements EMCServiceRequest {

    protected POIReservationRequest() {
        super();
    }

}
