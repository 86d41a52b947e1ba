package com.garnotec.wireleanelib.charging;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.garnotec.android.sdk.content.StageConfig;
import com.garnotec.wireleanelib.AppTestBase;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.activity.ActivityCharging;
import com.garnotec.wireleanelib.app.activity.ActivityExtras;
import com.garnotec.wireleanelib.app.activity.ActivityMap;
import com.garnotec.wireleanelib.app.activity.ActivitySessions;
import com.garnotec.wireleanelib.data.session.WirelaneChargingSession;
import com.garnotec.wireleanelib.http.AppUrlApiBuilder;
import com.garnotec.wireleanelib.view.POIDetailView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The user's steps to the station detail, the charging screen and the screens they start.
 */
abstract class ChargingTestBase extends AppTestBase {

    /**
     * The user moves the map to the point, opens the point list of the map's region and taps the
     * point; the detail shows it with its tariff.
     */
    POIDetailView openPoint(ActivityMap activity, String evseid) {
        GoogleMap map = map(activity);
        waitUntil("the clusters", () -> !map.getMarkers().isEmpty());
        JSONObject point = backend.getStore().getPoint(evseid);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(point.optDouble("latitude"), point.optDouble("longitude")), 18));
        idle();
        return openDetail(activity, evseid);
    }

    /**
     * The user taps the row of that session in the session list, once it is listed.
     */
    static void tapSession(ActivitySessions sessions, String sessionId) {
        ListView list = sessions.findViewById(R.id.activity_sessions_list);
        int[] at = {-1};
        waitUntil("session " + sessionId + " listed", () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof WirelaneChargingSession && sessionId.equals(((WirelaneChargingSession) item).getSessionId())) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], at[0]);
    }

    static void click(Dialog dialog, int id) {
        assertNotNull("no such button in " + shownTexts(dialog.getWindow().getDecorView()), dialog.findViewById(id));
        dialog.findViewById(id).performClick();
        idle();
    }

    /**
     * The next started intent for an activity of that type (others started meanwhile are passed
     * over).
     */
    static Intent started(Activity from, Class<? extends Activity> type) {
        Intent[] found = {null};
        waitUntil(type.getSimpleName() + " started", () -> {
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * That activity, opened from the intent from started for it, as Android would.
     */
    static <T extends Activity> ActivityController<T> opened(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, started(from, type)).setup();
    }


    /**
     * A comfort charging start as the user does it: the point's detail, the session button, the
     * dialog's start; the charging screen of the new session.
     */
    ActivityController<ActivityCharging> startComfortCharging(ActivityMap map, String evseid) {
        openPoint(map, evseid);
        map.findViewById(R.id.layout_poi_detail_session_button).performClick();
        click(dialog(map), R.id.dialog_comfort_charging_start_button);
        return opened(map, ActivityCharging.class);
    }

    /**
     * Direct charging authorized on the web authorization page in a browser tab: the page starts
     * the session and ends on the session activation link it returns.
     */
    static String authorizeDirectCharging(String evseid) throws IOException {
        Uri api = Uri.parse(StageConfig.shared().get("api_host"));
        return web(api.getScheme() + "://" + api.getAuthority() + "/web/authorize", "evseid=" + enc(evseid)
                + "&tariff=direct-ac&return_url=" + enc(AppUrlApiBuilder.getAppInternalSessionUrl(ActivityMap.class))).location;
    }

    /**
     * The link as Android hands it to the map.
     */
    static void follow(ActivityMap map, String link) throws URISyntaxException {
        deliver(map, Intent.parseUri(link, Intent.URI_INTENT_SCHEME));
    }

    /**
     * The id of the session the charging screen was opened with.
     */
    static String sessionId(Activity charging) {
        try {
            return new JSONObject(charging.getIntent().getStringExtra(ActivityExtras.EXTRA_SESSION)).getString("session_id");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    static String shown(Activity activity) {
        return shownTexts(activity.getWindow().getDecorView()).toString();
    }

    static String enc(String text) throws IOException {
        return URLEncoder.encode(text, "UTF-8");
    }

    static final class Response {
        String body;
        String location;
    }

    /**
     * What the page's browser gets: a GET, or a POST of the form fields.
     */
    static Response web(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        if (form != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        Response response = new Response();
        response.location = connection.getHeaderField("Location");
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            response.body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return response;
    }
}
