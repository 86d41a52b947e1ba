package com.garnotec.wireleanelib.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.activity.ActivityMap;
import com.garnotec.wireleanelib.app.activity.ActivitySessions;
import com.garnotec.wireleanelib.view.POIDetailView;

import org.junit.Test;

import java.io.IOException;
import java.util.List;

/**
 * The reservations tab of the sessions screen, and the way back from it to the map.
 */
public class ReservationListTest extends ReservationTestBase {

    /** Each reservation with its status, whose countdown runs, and its point. */
    @Test
    public void theReservationsTabListsTheReservationsWithALiveCountdown() throws IOException {
        ActivityMap map = startMap();
        logIn(ANNA, ANNA_PASSWORD);
        reserved("DE*EMO*E1001*1");

        ActivitySessions sessions = openSessions(map);
        showReservations(sessions);
        ListView list = sessions.findViewById(R.id.activity_sessions_list);
        waitShown(sessions, "the reservation", () -> shownTexts(list).contains("CP-1001-1"));
        List<String> texts = shownTexts(list);
        assertEquals(2, texts.size());
        assertTrue(texts.get(0), texts.get(0).matches("Reserved for 14:\\d\\d min"));

        waitShown(sessions, "the countdown", () -> !shownTexts(list).get(0).equals(texts.get(0)));
    }

    /** A list the backend refuses (here: the login has expired there) is reported. */
    @Test
    public void aRefusedListIsReported() {
        ActivityMap map = startMap();
        logIn(ANNA, ANNA_PASSWORD);
        ActivitySessions sessions = openSessions(map);
        ListView list = sessions.findViewById(R.id.activity_sessions_list);
        waitShown(sessions, "the sessions", () -> list.getAdapter().getCount() > 1);
        backend.getStore().expireAccessTokens();

        showReservations(sessions);
        waitShown(sessions, "the error", () -> shownTexts(sessions.getWindow().getDecorView())
                .contains("Server error. Please try again later. (401)"));
        // The list ends with the retry row and asks no more.
        idle();
        View last = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertNotNull(last.findViewById(R.id.item_list_retry_button));
    }

    /**
     * A tap on a reservation brings back the map (singleTask: paused, the new intent, resumed)
     * with the reserved point in its detail panel.
     */
    @Test
    public void tappingAReservationOpensItsPointOnTheMap() throws IOException {
        ActivityMap map = startMap();
        logIn(ANNA, ANNA_PASSWORD);
        reserved("DE*EMO*E1001*1");
        ActivitySessions sessions = openSessions(map);
        showReservations(sessions);
        ListView list = sessions.findViewById(R.id.activity_sessions_list);
        waitShown(sessions, "the reservation", () -> shownTexts(list).contains("CP-1001-1"));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(sessions).getNextStartedActivity();
        assertEquals(ActivityMap.class.getName(), intent.getComponent().getClassName());
        deliver(map, intent);

        POIDetailView detail = map.findViewById(R.id.activity_map_poi_detail);
        waitShown(map, "the reserved point", () -> detail.isShown() && detail.getTariff() != null);
        assertEquals("DE*EMO*E1001*1", detail.getChargingPoint().getEvseid());
        assertTrue(status(detail), status(detail).startsWith("Reserved for"));
    }
}
