/*
 * Tests of the favourites drawer on the map screen. The first test stores the favourites in the
 * app's shared preferences as a JSON object keyed by station id, starts the map, and checks that
 * the list shows them and that a tap opens the station's detail. The second test taps the detail
 * panel's star twice and checks that the list fills and then empties. openFavourites opens the
 * drawer from the toolbar and waits for it, so each test reads the list only while it is shown.
 */
package com.garnotec.wireleanelib.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.WirelaneApp;
import com.garnotec.wireleanelib.app.activity.ActivityMap;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/**
 * The favourite stations, kept on the device.
 */
public class FavouritesTest extends MapTestBase {

    /** The favourites saved on the device are listed; a tap opens the station. */
    @Test
    public void favouritesListShowsTheSavedStations() {
        // commit() writes at once, so the stored favourites are in place before the map starts.
        WirelaneApp.sharedPreferences().edit()
                .putString("pref_favorites", "{\"DE*EMO*E1002*1\":1,\"DE*SWM*E4001*1\":1}").commit();
        ActivityMap activity = startMap();

        ListView list = openFavourites(activity);
        waitShown(activity, "the favourites", () -> evseids(list).size() == 2);
        // The check compares whole lists, so a third row or a different order would fail it.
        assertEquals(Arrays.asList("DE*EMO*E1002*1", "DE*SWM*E4001*1"), evseids(list));

        tapRow(list, "DE*SWM*E4001*1");
        View detail = activity.findViewById(R.id.activity_map_poi_detail);
        // The detail counts as loaded once its shown texts include this station's address line.
        waitShown(activity, "the detail", () -> shownTexts(detail).contains("8 Marienplatz"));
    }

    /**
     * The star of the detail panel adds the station to the favourites and, tapped again,
     * removes it, which leaves the list empty.
     */
    @Test
    public void starAddsAndRemovesAFavourite() {
        ActivityMap activity = startMap();
        View detail = openDetail(activity, "DE*EMO*E1001*2");
        detail.findViewById(R.id.layout_poi_detail_favorite_button).performClick();
        detail.findViewById(R.id.layout_poi_detail_close_button).performClick();

        ListView list = openFavourites(activity);
        waitShown(activity, "the favourite", () -> !evseids(list).isEmpty());
        assertEquals(Collections.singletonList("DE*EMO*E1001*2"), evseids(list));

        tapRow(list, "DE*EMO*E1001*2");
        // The row tap closes the drawer and shows the same detail view again, so the view found
        // earlier is reused for the second star tap.
        waitShown(activity, "the detail", () -> !rightDrawerOpen(activity) && detail.isShown());
        detail.findViewById(R.id.layout_poi_detail_favorite_button).performClick();
        detail.findViewById(R.id.layout_poi_detail_close_button).performClick();

        // The returned list is ignored and the one found earlier is checked again; settle comes
        // before the check, where the other checks use a wait.
        openFavourites(activity);
        settle(activity);
        assertTrue(evseids(list).isEmpty());
    }

    /**
     * Clicks the toolbar's favourites button, waits until the right drawer is open, and only then
     * looks up the list view inside it.
     */
    private static ListView openFavourites(ActivityMap activity) {
        activity.findViewById(R.id.toolbar_button_favorite).performClick();
        waitShown(activity, "the favourites drawer", () -> rightDrawerOpen(activity));
        return activity.findViewById(R.id.layout_favorites_list_view);
    }
}
