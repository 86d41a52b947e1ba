/*
 * Abstract base that gives the POI request types a common EMCServiceRequest type.
 */
package com.garnotec.wireleanelib.app.poi;

import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;

public abstract class POIServiceRequest extends RuntimeObjectBase implements EMCServiceRequest {
    protected POIServiceRequest() {
        super();
    }
}
