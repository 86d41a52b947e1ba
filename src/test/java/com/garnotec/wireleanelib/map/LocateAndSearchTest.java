/*
 * Tests of how the map moves its camera. The locate button centres the map on the device at zoom
 * 18. Without a fix, with GPS off, or without permission, the button falls back to an error text,
 * the location settings, or a permission request. The search view turns typed text into a list of
 * places, and choosing a place fits or centres the map. Each test starts the map, drives the views
 * with clicks, editor actions or dispatched touches, then waits for the visible result before
 * checking the camera or the search mode.
 */
package com.garnotec.wireleanelib.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.activity.ActivityMap;
import com.garnotec.wireleanelib.view.MapSearchView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The map goes to the device or to a place the user searched for.
 */
public class LocateAndSearchTest extends MapTestBase {

    /** After a walk to Potsdamer Platz, locate me brings the map there with its station. */
    @Test
    public void locateMeCentresTheMapOnTheDevice() {
        ActivityMap activity = startMap();
        GoogleMap map = map(activity);
        // The camera starts in Munich at zoom 12, far from the device position set next, so the
        // later zoom and latitude checks can pass only after locate me has moved it.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.14, 11.57), 12));
        setDeviceLocation(52.5096, 13.376);

        activity.findViewById(R.id.activity_station_map_localize_button).performClick();
        // Requiring exactly one marker within 0.0001 degrees of the device's longitude shows the
        // camera reached the device and the points there were loaded.
        waitUntil("the station at the device", () -> map.getMarkers().size() == 1
                && Math.abs(map.getMarkers().get(0).getPosition().longitude - 13.376) < 0.0001);
        // A delta of zero means the zoom must be exactly 18.
        assertEquals(18f, map.getCameraPosition().zoom, 0f);
        assertEquals(52.5096, map.getCameraPosition().target.latitude, 0.0001);
    }

    /**
     * Locate me without a location fix shows the location error; with the GPS off it opens the
     * location settings; without permission it asks for it, and a refusal shows why it is needed.
     */
    @Test
    public void locateMeWithoutLocationOrPermission() {
        ActivityMap activity = startMap();
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // All three providers lose their last known location, so none can give a fix and the first
        // click leads to the error text.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        shadowOf(lm).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, null);

        activity.findViewById(R.id.activity_station_map_localize_button).performClick();
        String error = ResourceUtils.getLocalizedString("common_text_location_error");
        waitUntil("the location error", () -> shownTexts(activity.getWindow().getDecorView()).contains(error));

        // With GPS off, the same button starts an activity; its action is read back from the
        // shadow's record of started activities.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        activity.findViewById(R.id.activity_station_map_localize_button).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // Once both permissions are denied, the click requests them. The test then answers that
        // request itself, using the request code the shadow recorded and a denial for each
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
        activity.findViewById(R.id.activity_station_map_localize_button).performClick();
        assertEquals(permissions.length, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, permissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        String why = ResourceUtils.getLocalizedString("common_text_location_permission");
        waitUntil("why location is needed", () -> shownTexts(activity.getWindow().getDecorView()).contains(why));
    }

    /** The places typed for, then the chosen one, fitted on the map with its stations, or centred there. */
    @Test
    public void searchedPlaceMovesTheMap() {
        ActivityMap activity = startMap();
        GoogleMap map = map(activity);
        MapSearchView search = activity.findViewById(R.id.activity_station_map_search_view);
        tapSearchField(search);

        ((EditText) search.findViewById(R.id.layout_map_search_edit)).setText("germ");
        ListView results = search.findViewById(R.id.layout_map_search_result_list);
        // The wait asks only for more than one row; the exact count of six is checked after it.
        waitUntil("the predictions", () -> results.getAdapter().getCount() > 1);
        assertEquals("Berlin, Germany", ((TextView) results.getAdapter().getView(1, null, results)).getText().toString());
        assertEquals(6, results.getAdapter().getCount());

        ((EditText) search.findViewById(R.id.layout_map_search_edit)).setText("m\u00fcnchen");
        waitUntil("the predictions of Munich", () -> results.getAdapter().getCount() == 3);
        assertEquals("M\u00fcnchen, Germany", ((TextView) results.getAdapter().getView(1, null, results)).getText().toString());
        // Choosing the row at index 1 hides the search. The wait is for six points, and then the
        // camera target is checked to within 0.001 degrees.
        results.performItemClick(null, 1, 1);
        waitUntil("the stations of Munich", () -> pointsOnMap(map) == 6);
        assertEquals(MapSearchView.Mode.HIDDEN, search.getCurrentMode());
        assertEquals(48.155, map.getCameraPosition().target.latitude, 0.001);
        assertEquals(11.542, map.getCameraPosition().target.longitude, 0.001);

        // A place that has no viewport is centred on the map.
        tapSearchField(search);
        ((EditText) search.findViewById(R.id.layout_map_search_edit)).setText("brandenburger");
        waitUntil("the prediction", () -> results.getAdapter().getCount() == 2);
        results.performItemClick(null, 1, 1);
        // The wait already allows the latitude only 0.01 degrees of error; the checks that follow
        // narrow both coordinates to 0.0005.
        waitUntil("the place", () -> search.getCurrentMode() == MapSearchView.Mode.HIDDEN
                && Math.abs(map.getCameraPosition().target.latitude - 52.5163) < 0.01);
        assertEquals(52.5163, map.getCameraPosition().target.latitude, 0.0005);
        assertEquals(13.3777, map.getCameraPosition().target.longitude, 0.0005);
    }

    /** A search sent with nothing typed closes the search and asks for no places. */
    @Test
    public void emptySearchClosesTheSearch() {
        ActivityMap activity = startMap();
        MapSearchView search = activity.findViewById(R.id.activity_station_map_search_view);
        tapSearchField(search);
        assertEquals(MapSearchView.Mode.LOCATIONS, search.getCurrentMode());

        ((EditText) search.findViewById(R.id.layout_map_search_edit)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(MapSearchView.Mode.HIDDEN, search.getCurrentMode());
    }

    /**
     * Builds a tap at the centre of the edit field's hit rectangle: a down event and an up event
     * 50 ms apart, both sent to the search view itself, then idles before returning so callers see
     * the new mode.
     */
    private static void tapSearchField(MapSearchView search) {
        Rect field = new Rect();
        search.findViewById(R.id.layout_map_search_edit).getHitRect(field);
        long now = SystemClock.uptimeMillis();
        search.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, field.centerX(), field.centerY(), 0));
        search.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, field.centerX(), field.centerY(), 0));
        idle();
    }
}
