package com.garnotec.wireleanelib.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.WirelaneApp;
import com.garnotec.wireleanelib.app.activity.ActivityMap;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The filter of the right drawer, saved when the drawer closes and applied to the clusters.
 */
public class MapFilterTest extends MapTestBase {

    /** Rows of the filter list: the plug type title, then Type 2, CCS, CHAdeMO and Schuko. */
    private static final int TYPE_2 = 1;

    /** Without Type 2 the map of Berlin keeps only the station with CCS and CHAdeMO. */
    @Test
    public void filterSavedOnCloseReFiltersTheClusters() throws JSONException {
        ActivityMap activity = startMap();
        GoogleMap map = map(activity);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.52, 13.40), 12));
        waitUntil("the clusters of Berlin", () -> pointsOnMap(map) == 6);

        ListView filters = openFilter(activity);
        filters.performItemClick(null, TYPE_2, TYPE_2);
        activity.onBackPressed();

        waitShown(activity, "the filtered clusters", () -> !rightDrawerOpen(activity) && pointsOnMap(map) == 1);
        assertEquals(52.5096, map.getMarkers().get(0).getPosition().latitude, 0.0001);
        JSONObject saved = new JSONObject(WirelaneApp.sharedPreferences().getString("pref_filter", ""));
        assertEquals(false, saved.get("plug_type2"));
        assertEquals(true, saved.get("plug_ccs"));
    }

    /** Switching off every plug type is refused at the last one, with the category's warning. */
    @Test
    public void lastPlugTypeStaysOnWithAWarning() {
        ActivityMap activity = startMap();
        ListView filters = openFilter(activity);
        for (int row = TYPE_2; row < TYPE_2 + 4; row++) {
            filters.performItemClick(null, row, row);
        }

        waitUntil("the warning", () -> shownTexts(activity.getWindow().getDecorView()).contains("Select at least one plug type."));
        activity.onBackPressed();
        waitShown(activity, "the drawer closed", () -> !rightDrawerOpen(activity));
        String saved = WirelaneApp.sharedPreferences().getString("pref_filter", "");
        assertTrue(saved, saved.contains("\"plug_schuko\":true") && saved.contains("\"plug_chademo\":false"));
    }

    private static ListView openFilter(ActivityMap activity) {
        activity.findViewById(R.id.toolbar_button_filter).performClick();
        waitShown(activity, "the filter drawer", () -> rightDrawerOpen(activity));
        return activity.findViewById(R.id.layout_filter_list);
    }
}
