package com.garnotec.wireleanelib.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.MergeClassConverter;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingPoint;
import com.garnotec.wireleanelib.data.reservation.WirelanePOIReservation;
import com.garnotec.wireleanelib.data.reservation.WirelanePOIReservation.Action;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The rules the reservation screens rest on: what the button offers next, and how long a
 * reservation still holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ReservationRulesTest {

    private static final long MINUTE = 60 * 1000L;

    /** The reservation as the app reads it from a response of the server's clock serverNow. */
    private static WirelanePOIReservation read(Date serverNow, String status, String cancellation, long updatedAgo,
                                               long expiresIn) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = serverNow != null ? serverNow.getTime() : System.currentTimeMillis();
        JSONObject json = new JSONObject()
                .put("reservation_id", "R1")
                .put("status", status)
                .put("update_date", format.format(new Date(now - updatedAgo)))
                .put("wait_for", 30)
                .put("expire_time", format.format(new Date(now + expiresIn)));
        if (cancellation != null) {
            json.put("status_cancellation", cancellation);
        }
        return new JSONSerializer().deserialize(new WirelanePOIReservation(serverNow), json, MergeClassConverter.SHARED);
    }

    private static Action next(String status, String cancellation, long updatedAgo) throws Exception {
        return read(new Date(), status, cancellation, updatedAgo, 15 * MINUTE).nextAction();
    }

    /**
     * An accepted reservation can be cancelled, but not within the server's wait_for window while
     * anything is pending; a cancelled or failed one can be made anew, a refused cancellation
     * blocks the button.
     */
    @Test
    public void theNextActionFollowsTheReservationAndItsCancellation() throws Exception {
        assertEquals(Action.CANCEL, next("accepted", null, 0));
        assertEquals(Action.WAIT, next("accepted_pending", null, 0));
        assertEquals(Action.CANCEL, next("accepted_pending", null, MINUTE));
        assertEquals(Action.WAIT, next("accepted", "cancelled_pending", 0));
        assertEquals(Action.CANCEL, next("accepted", "cancelled_pending", MINUTE));
        assertEquals(Action.START, next("accepted", "cancelled", 0));
        assertEquals(Action.BLOCK, next("accepted", "rejected", 0));
        assertEquals(Action.START, next("occupied", null, 0));
    }

    /**
     * The time left is expire_time less the server's Date header, whatever the device clock says;
     * without the header, or past the expiry, the reservation counts as expired and the point
     * drops it.
     */
    @Test
    public void theExpiryIsCountedFromTheServersDate() throws Exception {
        Date serverTwoHoursBehind = new Date(System.currentTimeMillis() - 120 * MINUTE);
        long left = read(serverTwoHoursBehind, "accepted", null, 0, 10 * MINUTE).expiresIn();
        assertTrue(left + " ms", left > 10 * MINUTE - 2000 && left <= 10 * MINUTE);

        WirelaneChargingPoint point = new WirelaneChargingPoint();
        for (WirelanePOIReservation expired : new WirelanePOIReservation[]{
                read(new Date(), "accepted", null, 0, -MINUTE),
                read(null, "accepted", null, 0, 10 * MINUTE)}) {
            assertEquals("--:--", expired.getFormattedExpiry());
            point.setCurrentReservation(expired);
            assertNull(point.getCurrentReservation());
        }
    }

    /** A point's status shows the user's reservation while it holds, and the server's status again after. */
    @Test
    public void thePointsStatusFollowsItsReservation() throws Exception {
        WirelaneChargingPoint point = new JSONSerializer().deserialize(new WirelaneChargingPoint(),
                new JSONObject().put("status", "available"), MergeClassConverter.SHARED);
        assertTrue(point.isAvailable());

        point.setCurrentReservation(read(new Date(), "accepted", null, 0, 15 * MINUTE));
        assertEquals("Reserved", point.getStatus().getTitle());
        assertFalse(point.isAvailable());

        point.setCurrentReservation(read(new Date(), "accepted", "cancelled", 0, 15 * MINUTE));
        assertTrue(point.isAvailable());
    }
}
