/*
 * Opens a station's detail panel and checks what it shows for tariffs. A point with several
 * tariffs shows the first one, and a point with none shows the tariff error. Each test edits the
 * backend store before the app starts, so the app loads the changed point.
 */
package com.garnotec.wireleanelib.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.activity.ActivityMap;
import com.google.android.gms.maps.GoogleMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/**
 * The detail panel of a station chosen in the list.
 */
public class StationDetailTest extends MapTestBase {

    /** The point, its operator's logo from the logo host and the first of its tariffs. */
    @Test
    public void listRowOpensTheStationDetails() throws JSONException {
        // The store is changed under its lock before startMap, so the app's first load already
        // sees the two tariffs.
        synchronized (backend.getStore()) {
            backend.getStore().getPoint("DE*EMO*E1001*2").put("_tariffs", new JSONArray().put("comfort-ac").put("comfort-dc"));
        }
        ActivityMap activity = startMap();
        GoogleMap map = map(activity);
        View detail = openDetail(activity, "DE*EMO*E1001*2");

        // The tariff text may come after the point's own texts, hence the wait before reading them
        // all.
        waitShown(activity, "the tariff", () -> shownTexts(detail).contains("Comfort AC"));
        List<String> texts = shownTexts(detail);
        assertEquals(Arrays.asList("DE*EMO*E1001*2", "1 Alexanderplatz", "10178 Berlin DE"), texts.subList(0, 3));
        assertTrue(texts.containsAll(Arrays.asList("22 kW", "0.39 EUR/kWh")));
        // Only the first tariff, comfort-ac, is shown; the second never appears.
        assertFalse(texts.contains("Comfort DC"));
        Bitmap logo = ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.item_list_poi_logo)).getDrawable()).getBitmap();
        // The logo is scaled to the logo dimension, compared in whole pixels after the cast.
        assertEquals((int) ResourceUtils.getDimension(R.dimen.dimen_list_item_provider_logo), logo.getWidth());
        // only the chosen point stays on the map
        assertEquals(1, map.getMarkers().size());
        // The one remaining marker is the chosen point's, checked by its longitude.
        assertEquals(13.4132, map.getMarkers().get(0).getPosition().longitude, 0.0001);
    }

    /** A point without tariffs shows the tariff error in place of the tariff. */
    @Test
    public void pointWithoutTariffsShowsTheTariffError() throws JSONException {
        synchronized (backend.getStore()) {
            backend.getStore().getPoint("DE*EMO*E1001*1").put("_tariffs", new JSONArray());
        }
        ActivityMap activity = startMap();
        View detail = openDetail(activity, "DE*EMO*E1001*1");

        String error = ResourceUtils.getLocalizedString("charging_text_tariff_error");
        waitShown(activity, "the tariff error", () -> shownTexts(detail).contains(error));
        // The loader is hidden once the error stands in its place.
        assertFalse(detail.findViewById(R.id.layout_poi_detail_tariff_loader).isShown());
    }

}
