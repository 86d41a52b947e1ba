package com.garnotec.wireleanelib.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.garnotec.android.sdk.data.location.MapLocation;
import com.garnotec.android.sdk.widget.MapCluster;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.activity.ActivityMap;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collections;

/**
 * The clusters of the visible region, and what a tap on a cluster does.
 */
public class MapClusterTest extends MapTestBase {

    /**
     * Zoomed out over Berlin the map shows its points; dragged west it shows Hamburg's. The map
     * draws them, and Munich's, whose single points share one image.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void clustersFollowTheCamera() {
        ActivityMap activity = startMap();
        GoogleMap map = map(activity);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(DEVICE_LAT, DEVICE_LON), 7));
        waitShown(activity, "the clusters of Berlin", () -> pointsOnMap(map) == 9);

        drag(activity.findViewById(R.id.activity_station_map_view_map), 320, 150);
        waitShown(activity, "the clusters of Hamburg", () -> pointsOnMap(map) == 10);
        assertEquals(53.5, map.getCameraPosition().target.latitude, 0.3);

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.14, 11.56), 12));
        waitShown(activity, "the points of Munich", () -> pointsOnMap(map) == 6);
    }

    /** A tap on a narrow cluster of a few points jumps there and opens the list of them. */
    @Test
    public void tapOnANarrowClusterOpensItsList() {
        ActivityMap activity = startMap();
        GoogleMap map = map(activity);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.52, 13.40), 12));
        waitUntil("the clusters of Berlin", () -> pointsOnMap(map) == 6);

        map.performMarkerClick(markerAt(map, 52.517, 13.3889));
        ListView list = activity.findViewById(R.id.layout_poi_list_view);
        waitShown(activity, "the list of the cluster", () -> rightDrawerOpen(activity) && !evseids(list).isEmpty());
        assertEquals(Collections.singletonList("DE*EMO*E1005*1"), evseids(list));
        assertTrue(map.getCameraPosition().zoom > 17);
    }

    /** A tap on two points at one spot jumps there and opens the list of them. */
    @Test
    public void tapOnPointsAtOneSpotOpensTheirList() throws JSONException {
        move(backend.getStore().getPoint("DE*SWM*E4001*1"), 49.36, 9.0);
        move(backend.getStore().getPoint("DE*SWM*E4002*1"), 49.36, 9.0);
        ActivityMap activity = startMap();
        GoogleMap map = map(activity);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(49.36, 9.0), 12));
        waitUntil("the spot", () -> pointsOnMap(map) == 2
                && Math.abs(map.getMarkers().get(0).getPosition().latitude - 49.36) < 0.001);

        map.performMarkerClick(map.getMarkers().get(0));
        ListView list = activity.findViewById(R.id.layout_poi_list_view);
        waitShown(activity, "the list of the spot", () -> rightDrawerOpen(activity) && evseids(list).size() == 2);
        assertEquals(49.36, map.getCameraPosition().target.latitude, 0.001);
    }

    /**
     * The drill-down thresholds of onMarkerClick: a wide cluster is centred at the zoom its width
     * asks for; a narrow one of more than five points is fitted to its bounds without the list; at
     * zoom 17 or closer any tap opens the list.
     */
    @Test
    public void clusterTapZoomsByTheClusterWidth() {
        ActivityMap activity = startMap();
        GoogleMap map = map(activity);

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.52, 13.0), 8));
        waitUntil("the clusters of Berlin", () -> pointsOnMap(map) == 9);
        Marker wide = widest(map);
        double width = ((MapCluster<?>) wide.getTag()).region.getWidthMeters();
        map.performMarkerClick(wide);
        idle();
        // Spandau to Charlottenburg, 8.6 km: the circumference / 2^13 (4.9 km) is the first span
        // it reaches, at step 14
        double span = MapLocation.EQUATOR_LENGTH_METERS / Math.pow(2, 13);
        assertTrue(width >= span && width < 2 * span);
        assertEquals(13 - width / (2 * span), map.getCameraPosition().zoom, 0.001);
        assertEquals(wide.getPosition().longitude, map.getCameraPosition().target.longitude, 0.001);

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(53.55, 10.02), 12));
        waitUntil("the hub of Hamburg", () -> pointsOnMap(map) == 10);
        map.performMarkerClick(clusterOf(map, 10));
        waitUntil("the points of the hub", () -> map.getMarkers().size() > 1);
        assertTrue(map.getCameraPosition().zoom > 17);
        settle(activity);
        assertFalse(rightDrawerOpen(activity));

        map.performMarkerClick(map.getMarkers().get(0));
        ListView list = activity.findViewById(R.id.layout_poi_list_view);
        waitShown(activity, "the list", () -> rightDrawerOpen(activity) && !evseids(list).isEmpty());
    }

    /**
     * A region that crosses the antimeridian is asked for in two parts, so points on both sides
     * show.
     */
    @Test
    public void regionAcrossTheAntimeridianShowsBothSides() throws JSONException {
        move(backend.getStore().getPoint("DE*SWM*E4001*1"), -17.5, 179.9);
        move(backend.getStore().getPoint("DE*SWM*E4002*1"), -17.5, -179.9);
        ActivityMap activity = startMap();
        GoogleMap map = map(activity);

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-17.5, 180), 8));
        waitUntil("clusters on both sides", () -> map.getMarkers().size() == 2);
        double[] lons = {map.getMarkers().get(0).getPosition().longitude, map.getMarkers().get(1).getPosition().longitude};
        Arrays.sort(lons);
        assertEquals(-179.9, lons[0], 0.001);
        assertEquals(179.9, lons[1], 0.001);
    }

    private void move(JSONObject point, double lat, double lon) throws JSONException {
        synchronized (backend.getStore()) {
            point.put("latitude", lat).put("longitude", lon);
        }
    }

    private static Marker widest(GoogleMap map) {
        Marker widest = null;
        for (Marker marker : map.getMarkers()) {
            if (widest == null || ((MapCluster<?>) marker.getTag()).region.getWidthMeters()
                    > ((MapCluster<?>) widest.getTag()).region.getWidthMeters()) {
                widest = marker;
            }
        }
        return widest;
    }

    /** A one-finger drag across the view by dx, dy pixels. */
    private static void drag(View view, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f - dx / 2;
        float y = view.getHeight() / 2f - dy / 2;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16, MotionEvent.ACTION_MOVE, x + dx * step / 4, y + dy * step / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}
