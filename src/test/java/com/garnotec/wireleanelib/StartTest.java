package com.garnotec.wireleanelib;

import static org.junit.Assert.assertEquals;

import com.garnotec.android.sdk.widget.MapCluster;
import com.garnotec.wireleanelib.app.activity.ActivityMap;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

public class StartTest extends AppTestBase {

    /** Launcher, config init, location granted, then the map shows the backend's clusters. */
    @Test
    public void launcherOpensTheMapWithTheClustersOfTheVisibleRegion() {
        ActivityMap activity = startApp();
        GoogleMap map = map(activity);
        waitUntil("clusters on the map", () -> !map.getMarkers().isEmpty());

        // The camera went to the device; its two points of one station form one cluster.
        assertEquals(18f, map.getCameraPosition().zoom, 0f);
        Marker marker = map.getMarkers().get(0);
        MapCluster<?> cluster = (MapCluster<?>) marker.getTag();
        assertEquals(2, cluster.count);
        assertEquals(DEVICE_LAT, marker.getPosition().latitude, 0.001);
    }
}
