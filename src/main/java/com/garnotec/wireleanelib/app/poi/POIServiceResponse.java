/*
 * Common base of the POI response types; its protected constructor limits creation to subclasses
 * and this package.
 */
package com.garnotec.wireleanelib.app.poi;

import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;

public class POIServiceResponse extends RuntimeObjectBase implements EMCServiceResponse {
    protected POIServiceResponse() {
        super();
    }
}
