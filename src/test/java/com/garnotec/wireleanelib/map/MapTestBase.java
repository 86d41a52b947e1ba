package com.garnotec.wireleanelib.map;

import android.app.Activity;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.garnotec.android.sdk.widget.MapCluster;
import com.garnotec.wireleanelib.AppTestBase;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.activity.ActivityMap;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.function.BooleanSupplier;

/**
 * What the map tests share: the screen is drawn as the device draws its frames (drawers and other
 * scrolled views move only while drawn), and the contents of the map and the lists read back.
 */
abstract class MapTestBase extends AppTestBase {

    /**
     * The app started as the user starts it, once the map has gone to the device and shows its
     * clusters.
     */
    ActivityMap startMap() {
        ActivityMap activity = startApp();
        GoogleMap map = map(activity);
        waitUntil("the clusters at the device", () -> map.getCameraPosition().zoom == 18 && !map.getMarkers().isEmpty());
        return activity;
    }

    /**
     * Waits until the list shows what is asked for and its rows have faded in (a row still fading
     * in keeps its place through the next change of the list).
     */
    static void waitRows(Activity activity, ListView list, String what, BooleanSupplier condition) {
        waitShown(activity, what, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildAt(i).hasTransientState()) {
                    return false;
                }
            }
            return condition.getAsBoolean();
        });
    }

    /** Lets the app run for a while (no condition to wait for: something must not happen). */
    static void settle(Activity activity) {
        long end = System.currentTimeMillis() + 1500;
        waitShown(activity, "nothing", () -> System.currentTimeMillis() > end);
    }

    static boolean rightDrawerOpen(Activity activity) {
        return ((DrawerLayout) activity.findViewById(R.id.drawer_root_layout)).isDrawerOpen(GravityCompat.END);
    }

    /** Scrolls the list, as a swipe up does, until its last row shows. */
    static void scrollToEnd(Activity activity, ListView list) {
        waitShown(activity, "the end of the list", () -> {
            list.scrollListBy(list.getHeight() / 2);
            return list.getLastVisiblePosition() == list.getAdapter().getCount() - 1;
        });
    }

    /** The number of points the clusters on the map stand for. */
    static int pointsOnMap(GoogleMap map) {
        int count = 0;
        for (Marker marker : map.getMarkers()) {
            if (marker.getTag() instanceof MapCluster) {
                count += ((MapCluster<?>) marker.getTag()).count;
            }
        }
        return count;
    }

    /** The marker at the place (within about 100 m). */
    static Marker markerAt(GoogleMap map, double lat, double lon) {
        for (Marker marker : map.getMarkers()) {
            if (Math.abs(marker.getPosition().latitude - lat) < 0.001 && Math.abs(marker.getPosition().longitude - lon) < 0.001) {
                return marker;
            }
        }
        throw new AssertionError("no marker at " + lat + ", " + lon);
    }

    static Marker clusterOf(GoogleMap map, int count) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTag() instanceof MapCluster && ((MapCluster<?>) marker.getTag()).count == count) {
                return marker;
            }
        }
        throw new AssertionError("no cluster of " + count + " on the map");
    }
}
