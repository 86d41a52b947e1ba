/*
 * Parses one GeoJSON Feature: checks the type field, builds the geometry from its type name, and
 * keeps the properties object for lookups by key.
 */
package com.garnotec.android.sdk.data.geojson;

import com.garnotec.android.sdk.math.WGS84Point;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoJSONFeature {
    protected GeoJSONGeometry geometry;
    protected JSONObject properties;

    public GeoJSONFeature(JSONObject feature) throws JSONException {
        if (!feature.getString("type").equals("Feature")) {
            throw new JSONException("type field must be Feature");
        }

        JSONObject geometryJSON = feature.getJSONObject("geometry");
        try {
            // valueOf throws IllegalArgumentException for unknown names, rethrown as a
            // JSONException with that cause. Point is the only case the switch handles.
            switch (GeoJSONGeometryType.valueOf(geometryJSON.getString("type"))) {
                case Point:
                    geometry = parseGeoJSONPoint(geometryJSON);
            }
        } catch (IllegalArgumentException e) {
            throw (JSONException) new JSONException("Unsupported geometry type " + geometryJSON.getString("type")).initCause(e);
        }
        properties = feature.getJSONObject("properties");
    }

    public static GeoJSONPoint parseGeoJSONPoint(JSONObject jsonPoint) throws JSONException {
        JSONArray coordinates = jsonPoint.getJSONArray("coordinates");
        // GeoJSON orders positions as [longitude, latitude], so index 1 is passed before index 0.
        return new GeoJSONPoint(new WGS84Point(coordinates.getDouble(1), coordinates.getDouble(0)));
    }

    public GeoJSONGeometry getGeometry() {
        return geometry;
    }

    /**
     * opt returns null for a missing property instead of throwing.
     */
    public Object getProperty(String key) {
        return properties.opt(key);
    }
}
