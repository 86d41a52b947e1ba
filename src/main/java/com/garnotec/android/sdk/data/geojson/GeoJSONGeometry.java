/*
 * Common view of a parsed GeoJSON geometry: its positions as WGS84 points and its kind.
 */
package com.garnotec.android.sdk.data.geojson;

import com.garnotec.android.sdk.math.WGS84Point;

public interface GeoJSONGeometry {
    WGS84Point[] getCoordinates();
    GeoJSONGeometryType getType();
}
