// Stand-in for com.google.android.gms.maps.Projection of Google Play services Maps (play-services-maps),
// which can't be had here. Only the members the code calls.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Converts between the earth and the map's screen pixels for the camera and view size it was made with, by
 * Web Mercator: at zoom z the whole world is 256 * 2^z density-independent pixels wide, the camera target sits
 * in the middle of the view. Like the real projection it does not follow later camera changes.
 */
public final class Projection {
    /** Width of the world at zoom 0, in density-independent pixels. */
    static final double TILE_SIZE = 256.0;

    private final double centerX;
    private final double centerY;
    private final double worldSize;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.centerX = mercatorX(camera.target.longitude);
        this.centerY = mercatorY(camera.target.latitude);
        this.worldSize = worldSize(camera.zoom, density);
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point(
                (int) Math.round((mercatorX(location.longitude) - centerX) * worldSize + width / 2.0),
                (int) Math.round((mercatorY(location.latitude) - centerY) * worldSize + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromMercator(centerX + (point.x - width / 2.0) / worldSize, centerY + (point.y - height / 2.0) / worldSize);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng northWest = fromScreenLocation(new Point(0, 0));
        LatLng southEast = fromScreenLocation(new Point(width, height));
        return new VisibleRegion(new LatLngBounds(
                new LatLng(southEast.latitude, northWest.longitude),
                new LatLng(northWest.latitude, southEast.longitude)));
    }

    /** Size of the world in pixels at this zoom. */
    static double worldSize(double zoom, float density) {
        return TILE_SIZE * density * Math.pow(2, zoom);
    }

    /** Longitude as a fraction of the world's width, 0 at -180 degrees. */
    static double mercatorX(double longitude) {
        return longitude / 360.0 + 0.5;
    }

    /** Latitude as a fraction of the world's height, 0 at the top (about 85 degrees north). */
    static double mercatorY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromMercator(double x, double y) {
        double latitude = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
        return new LatLng(latitude, (x - 0.5) * 360.0);
    }
}
