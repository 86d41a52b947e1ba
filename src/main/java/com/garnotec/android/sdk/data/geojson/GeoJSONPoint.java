/*
 * Geometry holding a single mutable position; its coordinates are that one point.
 */
package com.garnotec.android.sdk.data.geojson;

import com.garnotec.android.sdk.math.WGS84Point;

public class GeoJSONPoint implements GeoJSONGeometry {
    private WGS84Point point;

    public GeoJSONPoint(WGS84Point position) {
        super();
        this.point = position;
    }

    public WGS84Point getPoint() {
        return point;
    }

    public void setPoint(WGS84Point position) {
        this.point = position;
    }

    @Override
    public WGS84Point[] getCoordinates() {
        // Builds a new one-element array on each call, so changing the array does not replace the
        // stored point.
        return new WGS84Point[]{point};
    }

    @Override
    public final GeoJSONGeometryType getType() {
        return GeoJSONGeometryType.Point;
    }
}
