package com.garnotec.wireleanelib.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.activity.ActivityMap;
import com.garnotec.wireleanelib.view.POIDetailView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.io.IOException;
import java.util.List;

/**
 * Reserving a point from its detail panel on the map, and cancelling it.
 */
public class ReservationTest extends ReservationTestBase {

    /** The panel shows the pending reservation, then the accepted one with its countdown. */
    @Test
    public void reservingAPointShowsItsStatusAndCountdownAsTheBackendMovesOn() {
        ActivityMap activity = startMap();
        logIn(ANNA, ANNA_PASSWORD);
        POIDetailView detail = openDetail(activity, "DE*EMO*E1001*1");

        reserveButton(detail).performClick();
        assertEquals("Do you want to reserve this charging point?", dialogText(activity, R.id.dialog_yesno_text_info));
        clickInDialog(activity, R.id.dialog_yesno_button_yes);

        waitShown(activity, "the pending reservation", () -> status(detail).equals("Reservation pending"));
        List<JSONObject> reservations = backend.getStore().getReservations();
        assertEquals(1, reservations.size());
        assertEquals("CP-1001-1", reservations.get(0).optString("charge_point_id"));
        assertEquals("C1001", reservations.get(0).optString("_owner"));

        // The panel asks again until the backend has accepted; then the countdown runs.
        waitShown(activity, "the accepted reservation", () -> status(detail).startsWith("Reserved for"));
        assertTrue(status(detail), status(detail).matches("Reserved for 14:\\d\\d min"));
        String shown = status(detail);
        waitShown(activity, "the countdown", () -> !status(detail).equals(shown));
        assertTrue(reserveButton(detail).isEnabled());
    }

    /**
     * A point that can't be reserved says so, a user who isn't logged in is asked to log in,
     * and a user without an active card gets the backend's refusal (406) as its message.
     */
    @Test
    public void theReserveButtonTellsWhyItCantReserve() throws JSONException {
        backend.getStore().getPoint("DE*EMO*E1001*2").put("reservable", false);
        ActivityMap activity = startMap();

        POIDetailView detail = openDetail(activity, "DE*EMO*E1001*2");
        reserveButton(detail).performClick();
        assertEquals("This charging point cannot be reserved.", dialogText(activity, R.id.dialog_info_text_info));
        clickInDialog(activity, R.id.dialog_info_button_ok);
        detail.findViewById(R.id.layout_poi_detail_close_button).performClick();

        openDetail(activity, "DE*EMO*E1001*1");
        reserveButton(detail).performClick();
        assertEquals("Please log in to reserve a charging point.", dialogText(activity, R.id.dialog_yesno_text_info));
        clickInDialog(activity, R.id.dialog_yesno_button_no);

        logIn("ben@example.com", "Ben-2024!");
        reserveButton(detail).performClick();
        clickInDialog(activity, R.id.dialog_yesno_button_yes);
        waitShown(activity, "the message", () -> shownTexts(activity.getWindow().getDecorView())
                .contains("You need an active charging card to reserve. (8)"));
        assertTrue(backend.getStore().getReservations().isEmpty());
        assertEquals("", status(detail));
    }

    /** The cancel button sends the cancellation and shows it until the backend confirms it. */
    @Test
    public void cancellingTheReservationShowsItUntilTheBackendConfirms() throws IOException {
        ActivityMap activity = startMap();
        logIn(ANNA, ANNA_PASSWORD);
        reserved("DE*EMO*E1001*1");
        POIDetailView detail = openDetail(activity, "DE*EMO*E1001*1");
        assertTrue(status(detail), status(detail).startsWith("Reserved for"));

        reserveButton(detail).performClick();
        waitShown(activity, "the pending cancellation", () -> status(detail).equals("Cancelling reservation"));
        // A second tap has to wait for the backend.
        assertFalse(reserveButton(detail).isEnabled());
        JSONObject reservation = backend.getStore().getReservations().get(0);

        waitShown(activity, "the cancellation", () -> status(detail).equals("Reservation cancelled"));
        assertEquals("cancelled", reservation.optString("status_cancellation"));
        assertTrue(reserveButton(detail).isEnabled());

        // Reserved again at once: the status stays shown until the new reservation is accepted.
        reserveButton(detail).performClick();
        clickInDialog(activity, R.id.dialog_yesno_button_yes);
        waitShown(activity, "the new reservation", () -> {
            assertNotEquals("the status closed", "", status(detail));
            return status(detail).startsWith("Reserved for");
        });
    }
}
