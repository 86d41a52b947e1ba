/*
 * Drives the charging history screen through the login, list, search field, period popup,
 * pull-to-refresh gesture and session tap, and checks the rows its list adapter holds. Each test
 * logs in first (except the last), starts the map, opens the history and waits for a page to load
 * before acting, because loading is asynchronous. Every assertion reads the adapter through
 * listed, which keeps only session items, so a trailing non-session row never counts as a session.
 * The period test finds its popup list with find, and the last test shows that a session with no
 * account still appears after the charging screen is destroyed.
 */
package com.garnotec.wireleanelib.charging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.activity.ActivityCharging;
import com.garnotec.wireleanelib.app.activity.ActivityExtras;
import com.garnotec.wireleanelib.app.activity.ActivityMap;
import com.garnotec.wireleanelib.app.activity.ActivitySessions;
import com.garnotec.wireleanelib.data.session.WirelaneChargingSession;
import com.garnotec.wireleanelib.view.POIDetailView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The charging history from the drawer's Sessions row: pages, search, period, refresh, opening a
 * session, and the sessions kept on the device.
 */
public class SessionsTest extends ChargingTestBase {

    /** Anna's sessions of the last 30 days: 21, newest first, in pages of 20. */
    private static final int ANNAS_30_DAYS = 21;

    /** The first page, and the last page once the user scrolls to the end. */
    @Test
    public void theHistoryShowsTheSessionsOfTheLast30DaysPageByPage() {
        // The login comes before startApp, so the app starts with the account already in place.
        logIn("anna@example.com", "Anna-2024!");
        ActivitySessions sessions = openSessions(startApp());
        ListView list = sessions.findViewById(R.id.activity_sessions_list);
        waitUntil("the first page", () -> listed(list).size() == 20);
        View first = list.getAdapter().getView(0, null, list);
        // The date is formatted from the first listed session rather than written out, and
        // Locale.ROOT keeps the pattern independent of the device locale.
        String day = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(listed(list).get(0).getCreation_date());
        // The failure message prints every text the row shows, so a mismatch shows what the row
        // held.
        assertTrue(shownTexts(first).toString(), shownTexts(first).containsAll(List.of("DE*EMO*E1001*1", "01:35", "12,480 EUR", "32,0 kWh", day)));

        // Selecting the adapter's last position, the end row, scrolls to the end, which asks for
        // the next page: 20 sessions grow to 21.
        list.setSelection(list.getAdapter().getCount() - 1);
        waitUntil("the last page", () -> listed(list).size() == ANNAS_30_DAYS);
        assertEquals("the last row ends the list", ANNAS_30_DAYS + 1, list.getAdapter().getCount());
        // Index 20 is the 21st and oldest session of the 30-day period.
        assertEquals("5e0c1a2b-0022-4c7e-9a10-000000000022", listed(list).get(ANNAS_30_DAYS - 1).getSessionId());
    }

    /**
     * The search field filters the loaded history down to the sessions matching the typed text.
     */
    @Test
    public void searchShowsTheMatchingSessions() {
        logIn("anna@example.com", "Anna-2024!");
        ActivitySessions sessions = openSessions(startApp());
        ListView list = sessions.findViewById(R.id.activity_sessions_list);
        waitUntil("the first page", () -> listed(list).size() == 20);

        ((EditText) sessions.findViewById(R.id.activity_sessions_search_edit)).setText("Potsdamer");
        // Two rows means one matching session plus the end row; both checks are needed, since the
        // count alone could also come from a two-session result with no end row.
        waitUntil("the search result", () -> list.getAdapter().getCount() == 2 && listed(list).size() == 1);
        assertEquals("5e0c1a2b-0002-4c7e-9a10-000000000002", listed(list).get(0).getSessionId());
    }

    @Test
    public void aLongerPeriodReloadsTheListWithOlderSessions() {
        logIn("anna@example.com", "Anna-2024!");
        ActivitySessions sessions = openSessions(startApp());
        ListView list = sessions.findViewById(R.id.activity_sessions_list);
        waitUntil("the first page", () -> listed(list).size() == 20);

        // The calendar button opens a popup listing the periods as menu items.
        sessions.findViewById(R.id.toolbar_button_calender).performClick();
        // Robolectric keeps the latest popup shown by the application, so the popup's content view
        // can be searched without a view id.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView periods = find(popup.getContentView(), ListView.class);
        List<String> choices = new ArrayList<>();
        for (int i = 0; i < periods.getAdapter().getCount(); i++) {
            choices.add(((MenuItem) periods.getAdapter().getItem(i)).getTitle().toString());
        }
        assertEquals(List.of("Last 30 days", "Last 60 days", "Last 90 days"), choices);
        // Position 2 is "Last 90 days", as the previous assertion proves; the id passed is also 2.
        periods.performItemClick(periods.getAdapter().getView(2, null, periods), 2, 2);
        // Choosing a period clears the list before any reload completes, so it is empty right
        // after the click.
        assertTrue(listed(list).isEmpty());
        waitUntil("the first page", () -> listed(list).size() == 20);
        list.setSelection(list.getAdapter().getCount() - 1);
        // Scrolling to the end now yields 22 sessions (21 + 1): the extra one is older than 30
        // days and only falls within 90 days.
        waitUntil("the older session", () -> listed(list).size() == ANNAS_30_DAYS + 1);
        assertEquals("5e0c1a2b-0003-4c7e-9a10-000000000003", listed(list).get(ANNAS_30_DAYS).getSessionId());
    }

    /** Pulling the list down loads the next page. */
    @Test
    public void pullToRefreshLoadsTheNextPage() {
        logIn("anna@example.com", "Anna-2024!");
        ActivitySessions sessions = openSessions(startApp());
        ListView list = sessions.findViewById(R.id.activity_sessions_list);
        waitUntil("the first page", () -> listed(list).size() == 20);

        View refresh = sessions.findViewById(R.id.activity_sessions_refresh_layout);
        // The gesture runs down the horizontal middle of the refresh layout.
        float x = refresh.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        // The finger goes down at y 10, moves to 60 and then 400, and lifts at 400; a drag this
        // long is what lets the layout start refreshing.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 400},
                {MotionEvent.ACTION_UP, 400}}) {
            // Every event shares the same down time, so the layout treats them as one gesture.
            refresh.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), step[0], x, step[1], 0));
        }
        // Robolectric runs the spinner's view animation but not the view's end of it, which
        // tells the layout to refresh: that step is taken here once the spinner is in place.
        View spinner = ((ViewGroup) refresh).getChildAt(1);
        waitUntil("the spinner in place", () -> spinner.getAnimation() == null);
        ReflectionHelpers.callInstanceMethod(spinner, "onAnimationEnd");
        // The refresh appends the next page, so the count grows from 20 to 21.
        waitUntil("the next page", () -> listed(list).size() == ANNAS_30_DAYS);
    }

    /** A finished session opens its point on the map. */
    @Test
    public void aFinishedSessionOpensItsPointOnTheMap() {
        logIn("anna@example.com", "Anna-2024!");
        ActivityMap map = startApp();
        ActivitySessions sessions = openSessions(map);

        tapSession(sessions, "5e0c1a2b-0002-4c7e-9a10-000000000002");
        // started checks that tapping the session started the map screen and returns that intent.
        Intent intent = started(sessions, ActivityMap.class);
        assertEquals("DE*EMO*E1002*1", intent.getStringExtra(ActivityExtras.EXTRA_POINT_ID));
        // The intent is handed to the running map instead of starting a new one, so the same map
        // shows the point's detail.
        deliver(map, intent);
        POIDetailView detail = map.findViewById(R.id.activity_map_poi_detail);
        // Waiting for both a shown detail view and a loaded tariff avoids reading the point before
        // its data arrives.
        waitUntil("the point's detail", () -> detail.isShown() && detail.getTariff() != null);
        assertEquals("DE*EMO*E1002*1", detail.getChargingPoint().getEvseid());
    }

    /**
     * Without an account the history holds the direct charging sessions the device kept.
     */
    @Test
    public void aDirectChargingSessionIsKeptOnTheDeviceAndListed() throws Exception {
        // No login here, so the history can only show sessions kept on the device.
        ActivityMap map = startApp();
        String link = authorizeDirectCharging("DE*EMO*E1003*1");
        follow(map, link);
        // The charging screen is paused, stopped and destroyed before the history opens, so the
        // session must outlive that screen.
        opened(map, ActivityCharging.class).pause().stop().destroy();

        ActivitySessions sessions = openSessions(map);
        ListView list = sessions.findViewById(R.id.activity_sessions_list);
        waitUntil("the kept session", () -> listed(list).size() == 1);
        // The listed session's id matches the session_id query parameter of the link that started
        // the charge.
        assertEquals(Uri.parse(link).getQueryParameter("session_id"), listed(list).get(0).getSessionId());
        // The count is 2: the one kept session plus the end row.
        assertEquals(2, list.getAdapter().getCount());
    }

    /**
     * Collects, in adapter order, the items that are sessions and skips any other row; the result
     * is empty when the adapter holds no sessions, and the adapter must be set.
     */
    private static List<WirelaneChargingSession> listed(ListView list) {
        List<WirelaneChargingSession> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof WirelaneChargingSession) {
                out.add((WirelaneChargingSession) list.getAdapter().getItem(i));
            }
        }
        return out;
    }

    /**
     * Searches depth first, checking the view itself before its children in order, and returns the
     * first view of the type or null when none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
