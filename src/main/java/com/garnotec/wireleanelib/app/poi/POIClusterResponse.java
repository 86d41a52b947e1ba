/*
 * Holds the GeoJSON features of a cluster query; the array is stored as passed.
 */
package com.garnotec.wireleanelib.app.poi;

import com.garnotec.android.sdk.data.geojson.GeoJSONFeature;

public class POIClusterResponse extends POIServiceResponse {

    public final GeoJSONFeature[] clusterFeatures;

    POIClusterResponse(GeoJSONFeature[] features) {
        super();

        this.clusterFeatures = features;
    }

}
