/*
 * Part of the stand-in backend (see StubBackend): the charging session calls (server.md §7).
 */
package backend;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /sessions/start/&lt;tariff price&gt;, POST /sessions/stop, GET /api/v1/sessions/id/&lt;id&gt; and the
 * user's list GET /api/v1/sessions. Sessions move on as Store.advance says when they are read.
 */
final class SessionHandler extends Handler {

    private static final String[] SEARCHED = {"session_id", "evseid", "city", "street", "zip_code"};

    SessionHandler(Store store) {
        super(store);
    }

    @Override
    void serve(Call call) throws IOException, JSONException {
        Store.Token token = call.token();
        if (token == null) {
            call.status(401);
        } else if (call.at(StubBackend.SESSION_START) && "POST".equals(call.method)) {
            start(call, token);
        } else if (call.at(StubBackend.SESSION_STOP) && "POST".equals(call.method)) {
            JSONObject session = Store.find(store.sessions, "session_id", call.json().optString("session_id"));
            if (session == null || !mayUse(call, session)) {
                call.status(session == null ? 404 : 403);
                return;
            }
            String status = session.getString("status");
            if ("START_PENDING".equals(status) || "STARTED".equals(status)) {
                store.advance(session);
                session.put("_end", System.currentTimeMillis());
                store.setStatus(session, "STOP_PENDING");
            }
            call.json(200, new JSONObject());
        } else if (call.at(StubBackend.SESSIONS) && "GET".equals(call.method)) {
            List<String> rest = call.rest(StubBackend.SESSIONS);
            if (rest.isEmpty()) {
                list(call);
            } else if (rest.size() == 2 && StubBackend.SESSIONS_ID.equals(rest.get(0))) {
                JSONObject session = Store.find(store.sessions, "session_id", rest.get(1));
                if (session == null || !mayUse(call, session)) {
                    call.status(session == null ? 404 : 403);
                    return;
                }
                store.advance(session);
                call.json(200, Store.pub(session));
            } else {
                call.status(404);
            }
        } else {
            call.status(404);
        }
    }

    /**
     * Comfort charging (user or card login with an active payment method) answers the new
     * session's id, or, when that payment method is a credit card, the authorize state as direct
     * charging does: the link of the authorization page, which starts the session.
     */
    private void start(Call call, Store.Token token) throws IOException, JSONException {
        List<String> rest = call.rest(StubBackend.SESSION_START);
        JSONObject tariff = rest.size() == 1 ? store.tariff(rest.get(0)) : null;
        JSONObject body = call.json();
        JSONObject point = Store.find(store.points, "charging_point_id", body.optString("charging_point_id"));
        if (tariff == null || point == null) {
            call.status(404);
            return;
        }
        JSONObject user = call.user();
        String type = tariff.getString("product_type");
        if ("direct_charging".equals(type)) {
            authorize(call, store.createSession(point, tariff, user != null ? user.getString("account_id") : null,
                    "web", "AUTHORIZATION_PENDING"), body);
        } else if (!"comfort_charging".equals(type)) {
            call.json(400, new JSONObject().put("error_code", "tariff_not_startable"));
        } else if (user == null) {
            call.status(401);
        } else if (activePayment(user) == null) {
            call.json(400, new JSONObject().put("error_code", "payment_method_not_found"));
        } else if (activePayment(user).has("credit_card")) {
            authorize(call, store.createSession(point, tariff, user.getString("account_id"),
                    token.card != null ? token.card : "app", "AUTHORIZATION_PENDING"), body);
        } else {
            JSONObject session = store.createSession(point, tariff, user.getString("account_id"),
                    token.card != null ? token.card : "app", "START_PENDING");
            call.json(200, new JSONObject().put("session_id", session.getString("session_id")));
        }
    }

    /**
     * Answers the authorize state with the link of the session's authorization page; the page
     * returns to the client's redirect URL.
     */
    private void authorize(Call call, JSONObject session, JSONObject body) throws IOException, JSONException {
        String authorization = store.newId("A");
        session.put("_authorization", authorization).put("_redirect", body.optString("client_redirect_url"));
        call.json(200, new JSONObject()
                .put("state", "authorize")
                .put("authorization_id", authorization)
                .put("links", new JSONArray().put(new JSONObject()
                        .put("href", store.base + StubBackend.WEB + "/authorize?authorization_id=" + authorization)
                        .put("rel", "authorize")
                        .put("type", "text/html"))));
    }

    private void list(Call call) throws IOException, JSONException {
        JSONObject user = call.user();
        if (user == null) {
            call.status(401);
            return;
        }
        List<String> statuses = call.params("status");
        long since = call.param("date_picker_since").isEmpty() ? Long.MIN_VALUE : Store.parseDate(call.param("date_picker_since"));
        long until = call.param("date_picker_until").isEmpty() ? Long.MAX_VALUE : Store.parseDate(call.param("date_picker_until"));
        String search = call.param("search").toLowerCase();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject session : Store.owned(store.sessions, user.getString("account_id"))) {
            store.advance(session);
            long created = session.getLong("_created");
            boolean hit = search.isEmpty();
            for (String key : SEARCHED) {
                hit |= session.optString(key).toLowerCase().contains(search);
            }
            if (hit && created >= since && created <= until && (statuses.isEmpty() || statuses.contains(session.getString("status")))) {
                found.add(session);
            }
        }
        Store.sortByDate(found, "creation_date", "asc".equals(call.param("order_direction")));
        call.page(found, "page");
    }

    /**
     * A session started by a login belongs to that account; one started on the web (direct
     * charging) to whoever holds its id.
     */
    private static boolean mayUse(Call call, JSONObject session) {
        JSONObject user = call.user();
        return !session.has("_owner") || (user != null && session.optString("_owner").equals(user.optString("account_id")));
    }

    /**
     * The user's first active payment method, or null.
     */
    private static JSONObject activePayment(JSONObject user) throws JSONException {
        JSONArray methods = user.getJSONArray("_payment_methods");
        for (int i = 0; i < methods.length(); i++) {
            if ("active".equals(methods.getJSONObject(i).optString("status"))) {
                return methods.getJSONObject(i);
            }
        }
        return null;
    }
}
