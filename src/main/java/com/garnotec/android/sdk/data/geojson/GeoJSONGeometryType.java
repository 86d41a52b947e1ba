/*
 * Names must match the GeoJSON "type" string exactly, because GeoJSONFeature resolves them with
 * valueOf.
 */
package com.garnotec.android.sdk.data.geojson;

public enum GeoJSONGeometryType {
    Point
}
