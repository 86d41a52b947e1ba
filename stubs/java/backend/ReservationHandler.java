/*
 * Part of the stand-in backend (see StubBackend): the reservation calls (server.md §8).
 */
package backend;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Below /reservations: POST start/&lt;tariff price&gt;, GET point/&lt;charge point id&gt;, GET id/&lt;id&gt;,
 * POST stop and GET list, all for the logged-in user. A reservation holds its point for 15
 * minutes; accepted_pending and cancelled_pending end as a read finds stepMillis passed.
 */
final class ReservationHandler extends Handler {

    private static final long HOLD_MILLIS = 15 * 60 * 1000L;

    ReservationHandler(Store store) {
        super(store);
    }

    @Override
    void serve(Call call) throws IOException, JSONException {
        JSONObject user = call.user();
        if (user == null) {
            call.status(401);
            return;
        }
        String userId = user.getString("account_id");
        List<String> rest = call.rest(StubBackend.RESERVATIONS);
        String action = rest.isEmpty() ? "" : rest.get(0);
        if ("start".equals(action) && rest.size() == 2 && "POST".equals(call.method)) {
            start(call, user, rest.get(1));
        } else if ("point".equals(action) && rest.size() == 2 && "GET".equals(call.method)) {
            JSONObject found = null;
            for (JSONObject reservation : Store.owned(store.reservations, userId)) {
                advance(reservation);
                if (reservation == store.activeReservation(rest.get(1))) {
                    found = reservation;
                }
            }
            answer(call, found);
        } else if ("id".equals(action) && rest.size() == 2 && "GET".equals(call.method)) {
            JSONObject reservation = own(rest.get(1), userId);
            if (reservation != null) {
                advance(reservation);
            }
            answer(call, reservation);
        } else if ("stop".equals(action) && "POST".equals(call.method)) {
            JSONObject reservation = own(call.json().optString("reservation_id"), userId);
            if (reservation != null && store.activeReservation(reservation.getString("charge_point_id")) == reservation) {
                change(reservation, "status_cancellation", "cancelled_pending");
            }
            answer(call, reservation);
        } else if ("list".equals(action) && "GET".equals(call.method)) {
            JSONArray out = new JSONArray();
            List<JSONObject> mine = Store.owned(store.reservations, userId);
            for (int i = mine.size() - 1; i >= 0; i--) {
                advance(mine.get(i));
                out.put(Store.pub(mine.get(i)));
            }
            call.json(200, out);
        } else {
            call.status(404);
        }
    }

    /**
     * 406 without an active RFID card; otherwise a reservation whose status says whether the
     * point could be held.
     */
    private void start(Call call, JSONObject user, String price) throws IOException, JSONException {
        JSONObject body = call.json();
        JSONObject point = Store.find(store.points, "charging_point_id", body.optString("charge_point_id"));
        if (store.tariff(price) == null || point == null) {
            call.status(404);
            return;
        }
        boolean hasCard = false;
        for (JSONObject card : Store.owned(store.cards, user.getString("account_id"))) {
            hasCard |= "active".equals(card.optString("state"));
        }
        if (!hasCard) {
            call.status(406);
            return;
        }
        String pointStatus = store.pointStatus(point);
        String status;
        if (!point.optBoolean("reservable", true)) {
            status = "not_supported";
        } else if ("reserved".equals(pointStatus)) {
            status = "already_reserved";
        } else if ("occupied".equals(pointStatus) || "faulted".equals(pointStatus)) {
            status = pointStatus;
        } else if (!"available".equals(pointStatus)) {
            status = "unavailable";
        } else {
            status = "accepted_pending";
        }
        long now = System.currentTimeMillis();
        long expires = "accepted_pending".equals(status) ? now + HOLD_MILLIS : now;
        JSONObject reservation = new JSONObject()
                .put("reservation_id", store.newId("R"))
                .put("charge_point_id", point.getString("charging_point_id"))
                .put("organisation", body.optString("organisation", point.optString("cpo")))
                .put("status", status)
                .put("update_date", Store.date(now))
                .put("wait_for", 5)
                .put("expire_time", Store.date(expires))
                .put("_owner", user.getString("account_id"))
                .put("_changed", now)
                .put("_expires", expires);
        store.reservations.add(reservation);
        call.json(200, Store.pub(reservation));
    }

    private JSONObject own(String reservationId, String userId) {
        JSONObject reservation = Store.find(store.reservations, "reservation_id", reservationId);
        return reservation != null && reservation.optString("_owner").equals(userId) ? reservation : null;
    }

    private void advance(JSONObject reservation) throws JSONException {
        if (System.currentTimeMillis() - reservation.getLong("_changed") >= store.stepMillis) {
            if ("accepted_pending".equals(reservation.optString("status"))) {
                change(reservation, "status", "accepted");
            }
            if ("cancelled_pending".equals(reservation.optString("status_cancellation"))) {
                change(reservation, "status_cancellation", "cancelled");
            }
        }
    }

    private static void change(JSONObject reservation, String key, String value) throws JSONException {
        long now = System.currentTimeMillis();
        reservation.put(key, value).put("update_date", Store.date(now)).put("_changed", now);
    }

    private static void answer(Call call, JSONObject reservation) throws IOException, JSONException {
        if (reservation == null) {
            call.status(404);
        } else {
            call.json(200, Store.pub(reservation));
        }
    }
}
