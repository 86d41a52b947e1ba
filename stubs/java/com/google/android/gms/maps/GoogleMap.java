// Stand-in for com.google.android.gms.maps.GoogleMap of Google Play services Maps (play-services-maps),
// which can't be had here. Only the members the code calls, plus getMarkers/performMarkerClick for a host or
// test to tap a marker it holds.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a MapView: keeps the markers and the camera. Camera changes take effect at once (an animation
 * ends immediately) and each one posts onCameraIdle to the main thread, as does the end of a drag on the view
 * and the first layout of the view.
 */
public final class GoogleMap {
    /** Zoom limits of the real map's normal map type. */
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final MapView view;
    final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<MarkerOptions> markerOptions = new ArrayList<>();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The stand-in draws no my-location layer.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        this.cameraMoveStartedListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * For the current camera and the view's current size.
     */
    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), density());
    }

    public void moveCamera(CameraUpdate update) {
        camera = cameraFor(update);
        postCameraIdle();
    }

    /**
     * The animation ends at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void clear() {
        markers.clear();
        markerOptions.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options) {
            @Override
            public void showInfoWindow() {
                // Nothing is drawn, so the window the adapter makes is not shown.
                if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(this) == null) {
                    infoWindowAdapter.getInfoContents(this);
                }
            }
        };
        markers.add(marker);
        markerOptions.add(options);
        return marker;
    }

    /**
     * Stand-in only: the markers on the map, in the order they were added.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /**
     * Stand-in only: a tap on the marker, which the real map sees on its own surface. The marker click
     * listener gets it.
     */
    public void performMarkerClick(Marker marker) {
        if (markerClickListener != null) {
            markerClickListener.onMarkerClick(marker);
        }
    }

    /** Draws each marker's image at its place on the view, held at its anchor. */
    void drawMarkers(Canvas canvas) {
        Projection projection = getProjection();
        for (MarkerOptions options : markerOptions) {
            if (options.getIcon() != null) {
                Bitmap bitmap = options.getIcon().getBitmap();
                Point at = projection.toScreenLocation(options.getPosition());
                canvas.drawBitmap(bitmap, at.x - options.getAnchorU() * bitmap.getWidth(),
                        at.y - options.getAnchorV() * bitmap.getHeight(), null);
            }
        }
    }

    /** A drag starts on the view. */
    void startGesture() {
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
        }
    }

    /** The drag moves the map content by -dx, -dy pixels. */
    void scrollBy(float dx, float dy) {
        double worldSize = Projection.worldSize(camera.zoom, density());
        camera = CameraPosition.fromLatLngZoom(Projection.fromMercator(
                Projection.mercatorX(camera.target.longitude) + dx / worldSize,
                Projection.mercatorY(camera.target.latitude) + dy / worldSize), camera.zoom);
    }

    /** The drag ends, or the view is laid out for the first time. */
    void postCameraIdle() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    private CameraPosition cameraFor(CameraUpdate update) {
        if (update.bounds == null) {
            return CameraPosition.fromLatLngZoom(update.target != null ? update.target : camera.target,
                    clampZoom(Float.isNaN(update.zoom) ? camera.zoom : update.zoom));
        }
        LatLngBounds bounds = update.bounds;
        double west = Projection.mercatorX(bounds.southwest.longitude);
        double spanX = Projection.mercatorX(bounds.northeast.longitude) - west;
        if (spanX < 0) {
            // the bounds cross the 180th meridian
            spanX += 1;
        }
        double north = Projection.mercatorY(bounds.northeast.latitude);
        double spanY = Projection.mercatorY(bounds.southwest.latitude) - north;
        double zoomZeroSize = Projection.worldSize(0, density());
        double scale = Math.min((view.getWidth() - 2 * update.padding) / (spanX * zoomZeroSize),
                (view.getHeight() - 2 * update.padding) / (spanY * zoomZeroSize));
        return CameraPosition.fromLatLngZoom(Projection.fromMercator(west + spanX / 2, north + spanY / 2),
                clampZoom((float) (Math.log(scale) / Math.log(2))));
    }

    /** A zoom that can't be had (no room in the view: NaN or -Infinity) becomes the least zoom. */
    private static float clampZoom(float zoom) {
        return zoom > MIN_ZOOM ? Math.min(zoom, MAX_ZOOM) : MIN_ZOOM;
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;

        void onCameraMoveStarted(int reason);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
