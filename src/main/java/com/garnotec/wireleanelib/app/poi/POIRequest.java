/*
 * Requests a single charging point identified by its evseid string.
 */
package com.garnotec.wireleanelib.app.poi;

public class POIRequest extends POIServiceRequest {
    public final String evseid;

    public POIRequest(String evseid) {
        super();

        this.evseid = evseid;
    }
}
