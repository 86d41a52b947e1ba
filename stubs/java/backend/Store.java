/*
 * Part of the stand-in backend (see StubBackend): the data it holds in memory, seeded from
 * /backend/seed.json, with the tokens it issued and the charging session state machine.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's data. Seed objects are JSON as the app reads it; keys starting with "_" are the
 * server's own (owner, password, times) and never leave it. Every request runs while holding the
 * lock of this object.
 */
public final class Store {

    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * A token the server issued. userId is null for an app (client credentials) token; card is the
     * RFID number of a card login.
     */
    static final class Token {
        String access;
        String refresh;
        String userId;
        String card;
        long expires;
    }

    final String base;
    final String sessionToken;
    final long seededAt = System.currentTimeMillis();
    final JSONObject config;
    final JSONObject domains;
    final JSONObject translations;
    final JSONObject pages;
    final JSONObject tariffs;
    final List<JSONObject> tenants;
    final List<JSONObject> users;
    final List<JSONObject> cards;
    final List<JSONObject> orders;
    final List<JSONObject> receipts;
    final List<JSONObject> points;
    final List<JSONObject> sessions;
    final List<JSONObject> reservations = new ArrayList<>();
    final Map<String, Token> accessTokens = new HashMap<>();
    final Map<String, Token> refreshTokens = new HashMap<>();
    final List<String> passwordResets = new ArrayList<>();
    long stepMillis = 0;
    int tokenSeconds = 3600;
    private int nextId = 5000;

    Store(String base) {
        this.base = base;
        try {
            JSONObject seed = new JSONObject(readSeed().replace("${base}", base));
            sessionToken = seed.getString("session_token");
            config = seed.getJSONObject("config");
            domains = seed.getJSONObject("domains");
            translations = seed.getJSONObject("translations");
            pages = seed.getJSONObject("pages");
            tariffs = seed.getJSONObject("tariffs");
            tenants = list(config.getJSONArray("emps"));
            users = list(seed.getJSONArray("users"));
            cards = list(seed.getJSONArray("rfid_cards"));
            orders = list(seed.getJSONArray("rfid_orders"));
            receipts = list(seed.getJSONArray("receipts"));
            points = list(seed.getJSONArray("points"));
            sessions = list(seed.getJSONArray("sessions"));
            long now = System.currentTimeMillis();
            for (JSONObject order : orders) {
                order.put("time", date(now - order.getInt("_days_ago") * DAY));
            }
            for (JSONObject receipt : receipts) {
                receipt.put("date", date(now - receipt.getInt("_days_ago") * DAY));
            }
            for (JSONObject session : sessions) {
                long begin = now - session.getInt("_days_ago") * DAY;
                session.put("_created", begin);
                session.put("creation_date", date(begin));
                session.put("process_begin", date(begin));
                session.put("begin_date", date(begin));
                long end = begin + session.getInt("duration") * 60000L;
                session.put("end_date", date(end));
                session.put("update_date", date(end));
                session.put("_changed", end);
            }
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("Could not read /backend/seed.json", e);
        }
    }

    private String readSeed() throws IOException {
        InputStream in = Store.class.getResourceAsStream("/backend/seed.json");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            out.add(array.getJSONObject(i));
        }
        return out;
    }

    // ---- access for tests

    /**
     * The live session object (change it to change what the app reads), or null.
     */
    public synchronized JSONObject getSession(String sessionId) {
        return find(sessions, "session_id", sessionId);
    }

    public synchronized JSONObject getPoint(String evseid) {
        return find(points, "evseid", evseid);
    }

    public synchronized JSONObject getUser(String email) {
        return find(users, "email", email);
    }

    public synchronized JSONObject getCard(String number) {
        return find(cards, "number", number);
    }

    /**
     * The RFID card orders, in the order they were placed.
     */
    public synchronized List<JSONObject> getOrders() {
        return new ArrayList<>(orders);
    }

    /**
     * The reservations made so far, oldest first (the live objects).
     */
    public synchronized List<JSONObject> getReservations() {
        return new ArrayList<>(reservations);
    }

    /**
     * How long a pending session or reservation state lasts before a read moves it on; 0 (the
     * default) moves it on the next read.
     */
    public synchronized void setStepMillis(long stepMillis) {
        this.stepMillis = stepMillis;
    }

    /**
     * Lets every access token issued so far expire, so the next API call gets 401.
     */
    public synchronized void expireAccessTokens() {
        for (Token token : accessTokens.values()) {
            token.expires = 0;
        }
    }

    /**
     * Forgets every refresh token issued so far (as when they are revoked), so the next refresh
     * grant gets 400.
     */
    public synchronized void revokeRefreshTokens() {
        refreshTokens.clear();
    }

    /**
     * The lifetime (expires_in) of the tokens issued from now on; 3600 s unless set.
     */
    public synchronized void setTokenSeconds(int tokenSeconds) {
        this.tokenSeconds = tokenSeconds;
    }

    /**
     * The e-mail addresses a password reset was asked for, in order.
     */
    public synchronized List<String> getPasswordResets() {
        return new ArrayList<>(passwordResets);
    }

    // ---- helpers for the handlers

    static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static long parseDate(String text) {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /**
     * A copy without the server's own keys (those starting with "_").
     */
    static JSONObject pub(JSONObject source) throws JSONException {
        JSONObject out = new JSONObject();
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.startsWith("_")) {
                out.put(key, source.get(key));
            }
        }
        return out;
    }

    static JSONObject find(List<JSONObject> list, String key, String value) {
        for (JSONObject o : list) {
            if (o.optString(key).equalsIgnoreCase(value)) {
                return o;
            }
        }
        return null;
    }

    static List<JSONObject> owned(List<JSONObject> list, String userId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : list) {
            if (o.optString("_owner").equals(userId)) {
                out.add(o);
            }
        }
        return out;
    }

    /**
     * Sorts newest first by a date key written by date(), or oldest first when asc.
     */
    static void sortByDate(List<JSONObject> list, final String key, boolean asc) {
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return b.optString(key).compareTo(a.optString(key));
            }
        });
        if (asc) {
            Collections.reverse(list);
        }
    }

    String newId(String prefix) {
        return prefix + (nextId++);
    }

    JSONObject userByEmail(String email, String tenant) {
        for (JSONObject user : users) {
            if (user.optString("email").equalsIgnoreCase(email) && user.optString("tenant").equals(tenant)) {
                return user;
            }
        }
        return null;
    }

    JSONObject tariff(String price) {
        return tariffs.optJSONObject(price);
    }

    // ---- tokens

    /**
     * Issues a token pair and returns the token endpoint's answer. An app token has no refresh
     * token and no user, so the app does not take it for a login.
     */
    JSONObject issue(JSONObject user, String card, String scope) throws JSONException {
        Token token = new Token();
        token.access = UUID.randomUUID().toString();
        token.expires = System.currentTimeMillis() + tokenSeconds * 1000L;
        accessTokens.put(token.access, token);
        JSONObject out = new JSONObject()
                .put("access_token", token.access)
                .put("token_type", "bearer")
                .put("expires_in", tokenSeconds)
                .put("scope", scope);
        if (user != null) {
            token.userId = user.getString("account_id");
            token.card = card;
            token.refresh = UUID.randomUUID().toString();
            refreshTokens.put(token.refresh, token);
            out.put("refresh_token", token.refresh)
                    .put("user_id", token.userId)
                    .put("customer_id", token.userId)
                    .put("tenant", user.getString("tenant"));
        }
        return out;
    }

    /**
     * The token of an Authorization "Bearer" header, or null when unknown or expired.
     */
    Token token(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        Token token = accessTokens.get(authorization.substring(7));
        return token != null && token.expires > System.currentTimeMillis() ? token : null;
    }

    // ---- points, sessions and reservations

    /**
     * The status the app sees: occupied while a session runs there, reserved while a reservation
     * holds it, else the point's own.
     */
    String pointStatus(JSONObject point) {
        String id = point.optString("charging_point_id");
        for (JSONObject session : sessions) {
            if (id.equals(session.optString("charging_point_id")) && isActive(session)) {
                return "occupied";
            }
        }
        if (activeReservation(id) != null) {
            return "reserved";
        }
        return point.optString("status");
    }

    static boolean isActive(JSONObject session) {
        String status = session.optString("status");
        return "START_PENDING".equals(status) || "STARTED".equals(status) || "STOP_PENDING".equals(status);
    }

    JSONObject activeReservation(String chargePointId) {
        for (JSONObject r : reservations) {
            String status = r.optString("status");
            if (chargePointId.equals(r.optString("charge_point_id"))
                    && ("accepted".equals(status) || "accepted_pending".equals(status))
                    && !"cancelled".equals(r.optString("status_cancellation"))
                    && r.optLong("_expires") > System.currentTimeMillis()) {
                return r;
            }
        }
        return null;
    }

    JSONObject createSession(JSONObject point, JSONObject tariff, String ownerId, String identification, String status) throws JSONException {
        long now = System.currentTimeMillis();
        JSONArray plugs = point.optJSONArray("plug_types");
        JSONObject session = new JSONObject()
                .put("session_id", UUID.randomUUID().toString())
                .put("evseid", point.getString("evseid"))
                .put("charging_point_id", point.getString("charging_point_id"))
                .put("charge_point_id", point.getString("charging_point_id"))
                .put("charging_station_id", point.optString("charging_station_id"))
                .put("display_id", point.optString("display_id"))
                .put("organisation", point.optString("cpo"))
                .put("emp", point.optString("emp"))
                .put("type", point.optString("charging_type"))
                .put("plug_type", plugs != null ? plugs.optString(0) : "")
                .put("charging_type", point.optString("charging_type"))
                .put("tariff", tariff.getString("id"))
                .put("currency", "EUR")
                .put("charging_session_type", tariff.getString("product_type"))
                .put("status", status)
                .put("charging_state", "")
                .put("creation_date", date(now))
                .put("update_date", date(now))
                .put("process_begin", date(now))
                .put("identification", identification)
                .put("cpo_created", false)
                .put("price", 0.0)
                .put("kwh", 0.0)
                .put("duration", 0)
                .put("_created", now)
                .put("_changed", now)
                .put("_price", tariff.getString("price"))
                .put("_kwh_price", tariff.getDouble("_kwh_price"));
        for (String key : new String[]{"country", "county", "city", "zip_code", "street", "house_number"}) {
            session.put(key, point.optString(key));
        }
        if (ownerId != null) {
            session.put("_owner", ownerId);
        }
        sessions.add(session);
        return session;
    }

    void setStatus(JSONObject session, String status) throws JSONException {
        long now = System.currentTimeMillis();
        session.put("status", status).put("update_date", date(now)).put("_changed", now);
    }

    /**
     * Moves a session on as time passes: a pending state ends once stepMillis has passed since it
     * began (START_PENDING to STARTED, or ERROR when the point can't charge; STOP_PENDING to
     * STOPPED; STOPPED to CLOSED). Energy, time and price are metered from the start to the stop
     * (or now).
     */
    void advance(JSONObject session) throws JSONException {
        long now = System.currentTimeMillis();
        String status = session.getString("status");
        if (now - session.getLong("_changed") >= stepMillis) {
            if ("START_PENDING".equals(status)) {
                if (canStart(session)) {
                    setStatus(session, "STARTED");
                    session.put("charging_state", "charging").put("begin_date", date(now)).put("_begin", now);
                } else {
                    setStatus(session, "ERROR");
                }
            } else if ("STOP_PENDING".equals(status)) {
                setStatus(session, "STOPPED");
                session.put("charging_state", "end_charge").put("end_date", date(session.getLong("_end")));
            } else if ("STOPPED".equals(status)) {
                setStatus(session, "CLOSED");
            }
        }
        if (session.has("_begin")) {
            long end = session.optLong("_end", now);
            double hours = (end - session.getLong("_begin")) / 3600000.0;
            double kwh = find(points, "charging_point_id", session.getString("charging_point_id")).optInt("power") * hours;
            session.put("kwh", kwh)
                    .put("duration", (int) ((end - session.getLong("_begin")) / 60000))
                    .put("price", kwh * session.getDouble("_kwh_price"));
        }
    }

    /**
     * A point can charge when it is available, no other session runs there and no one else holds
     * a reservation on it; the owner's own reservation is fulfilled by the start.
     */
    private boolean canStart(JSONObject session) throws JSONException {
        String id = session.getString("charging_point_id");
        if (!"available".equals(find(points, "charging_point_id", id).optString("status"))) {
            return false;
        }
        for (JSONObject other : sessions) {
            if (other != session && id.equals(other.optString("charging_point_id")) && isActive(other)) {
                return false;
            }
        }
        JSONObject reservation = activeReservation(id);
        if (reservation != null) {
            if (!reservation.optString("_owner").equals(session.optString("_owner"))) {
                return false;
            }
            reservation.put("status", "fulfilled").put("update_date", date(System.currentTimeMillis()));
        }
        return true;
    }
}
