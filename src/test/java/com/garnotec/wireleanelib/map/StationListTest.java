package com.garnotec.wireleanelib.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.activity.ActivityMap;
import com.garnotec.wireleanelib.app.dialog.PoiListInfoDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.Collections;

/**
 * The station list of the right drawer, its tabs, search, pages and quick filter.
 */
public class StationListTest extends MapTestBase {

    /**
     * The stations on the map, then those near by in order of distance, then the one a
     * search finds; the (i) button's note.
     */
    @Test
    public void listShowsStationsOnTheMapNearbyAndFound() {
        ActivityMap activity = startMap();
        map(activity).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.52, 13.40), 12));
        ListView list = openList(activity);
        waitRows(activity, list, "the stations on the map", () -> evseids(list).size() == 6);
        assertEquals(Arrays.asList("DE*EMO*E1001*1", "DE*EMO*E1001*2", "DE*EMO*E1005*1", "DE*EMO*E1004*1",
                "DE*EMO*E1002*1", "DE*EMO*E1003*1"), evseids(list));
        assertTrue(shownTexts(list).contains("1.73 km"));

        activity.findViewById(R.id.layout_poi_list_button_near_by).performClick();
        waitRows(activity, list, "the stations near by", () -> evseids(list).size() == 20);
        assertTrue(evseids(list).containsAll(Arrays.asList("DE*CCH*E2002*1", "DE*VWK*E3001*1", "DE*EMO*E1101*10")));

        // the search looks among the stations on the map
        ((EditText) activity.findViewById(R.id.layout_poi_list_search_edit)).setText("kastanien");
        waitRows(activity, list, "the station found", () -> evseids(list).equals(Collections.singletonList("DE*EMO*E1004*1")));

        activity.findViewById(R.id.layout_poi_list_info_button).performClick();
        idle();
        DialogFragment info = activity.getCurrentDialog();
        assertTrue(info instanceof PoiListInfoDialog);
        info.getDialog().findViewById(R.id.dialog_poi_list_info_button_ok).performClick();
        idle();
        assertNull(activity.getCurrentDialog());
    }

    /**
     * Pages of 20: the last row of a page asks for the next one until X-Total-Pages (2 for the 25
     * stations near by) is reached.
     */
    @Test
    public void scrollingLoadsThePagesUpToTheTotal() {
        ActivityMap activity = startMap();
        ListView list = openList(activity);
        activity.findViewById(R.id.layout_poi_list_button_near_by).performClick();
        waitRows(activity, list, "the first page", () -> evseids(list).size() == 20);

        scrollToEnd(activity, list);
        waitRows(activity, list, "the second page", () -> evseids(list).size() == 25);
        scrollToEnd(activity, list);
        settle(activity);
        assertEquals(25, evseids(list).size());
        assertEquals(26, list.getAdapter().getCount());
    }

    /** The quick filter without Type 2 leaves the stations near by with other plugs. */
    @Test
    public void quickFilterNarrowsTheList() {
        ActivityMap activity = startMap();
        ListView list = openList(activity);
        activity.findViewById(R.id.layout_poi_list_button_near_by).performClick();
        waitRows(activity, list, "the stations near by", () -> evseids(list).size() == 20);

        activity.findViewById(R.id.layout_poi_list_quick_filter_button).performClick();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView filters = (RecyclerView) popup.getContentView();
        waitUntil("the filters", () -> filters.findViewHolderForAdapterPosition(1) != null);
        // the first filter of the first category: Type 2
        filters.findViewHolderForAdapterPosition(1).itemView.performClick();

        waitRows(activity, list, "the stations with other plugs", () -> evseids(list).size() == 5);
        assertEquals(Arrays.asList("DE*EMO*E1002*1", "DE*CCH*E2002*1", "DE*VWK*E3001*1", "DE*SWM*E4002*1", "DE*EMO*E1006*1"),
                evseids(list));
    }

    private static ListView openList(ActivityMap activity) {
        activity.findViewById(R.id.toolbar_button_list).performClick();
        waitShown(activity, "the list drawer", () -> rightDrawerOpen(activity));
        return activity.findViewById(R.id.layout_poi_list_view);
    }
}
