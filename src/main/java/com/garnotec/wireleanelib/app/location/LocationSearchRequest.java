/*
 * Parameterless request type; the location service's executeRequest never reads the request, so
 * this type carries no data.
 */
package com.garnotec.wireleanelib.app.location;

import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;

public class LocationSearchRequest extends RuntimeObjectBase implements EMCServiceRequest {

    public LocationSearchRequest() {
        super();
    }

}
