/*
 * Part of the stand-in backend (see StubBackend): the account calls (server.md §5).
 */
package backend;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Below /api/v1/account: GET, PUT (profile) and POST (register); POST check_email and
 * reset_password with an app token; PUT password, GET subscriptions and payment_methods for the
 * logged-in user (401 without one).
 */
final class AccountHandler extends Handler {

    private static final String[] PROFILE_KEYS = {"salutation", "company_name", "vat_number", "phone_number", "language"};
    private static final String[] ADDRESS_KEYS = {"first_name", "last_name", "street", "house_number", "zip_code", "city", "county", "country"};

    AccountHandler(Store store) {
        super(store);
    }

    @Override
    void serve(Call call) throws IOException, JSONException {
        if (call.token() == null) {
            call.status(401);
            return;
        }
        List<String> rest = call.rest(StubBackend.ACCOUNT);
        String sub = rest.isEmpty() ? "" : rest.get(0);
        if (sub.isEmpty() && "POST".equals(call.method)) {
            register(call);
        } else if (StubBackend.CHECK_EMAIL.equals(sub) && "POST".equals(call.method)) {
            JSONObject body = call.json();
            boolean taken = store.userByEmail(body.optString("email"), body.optString("tenant")) != null;
            call.json(200, new JSONObject().put("is_available", !taken));
        } else if (StubBackend.RESET_PASSWORD.equals(sub) && "POST".equals(call.method)) {
            JSONObject body = call.json();
            JSONObject user = store.userByEmail(body.optString("email_address"), body.optString("tenant"));
            if (user == null) {
                call.status(404);
                return;
            }
            store.passwordResets.add(user.getString("email"));
            call.json(200, new JSONObject());
        } else {
            JSONObject user = call.user();
            if (user == null) {
                call.status(401);
            } else if (sub.isEmpty() && "GET".equals(call.method)) {
                call.json(200, Store.pub(user));
            } else if (sub.isEmpty() && "PUT".equals(call.method)) {
                update(user, call.json());
                call.json(200, Store.pub(user));
            } else if (StubBackend.PASSWORD.equals(sub) && "PUT".equals(call.method)) {
                JSONObject body = call.json();
                if (!user.getString("_password").equals(body.optString("old_password")) || body.optString("new_password").isEmpty()) {
                    call.json(400, new JSONObject().put("error_code", "invalid_password"));
                    return;
                }
                user.put("_password", body.getString("new_password"));
                call.json(200, new JSONObject());
            } else if (StubBackend.SUBSCRIPTIONS.equals(sub) && "GET".equals(call.method)) {
                call.json(200, user.getJSONArray("_subscriptions"));
            } else if (StubBackend.PAYMENT_METHODS.equals(sub) && "GET".equals(call.method)) {
                call.json(200, user.getJSONArray("_payment_methods"));
            } else {
                call.status(404);
            }
        }
    }

    private void register(Call call) throws IOException, JSONException {
        JSONObject body = call.json();
        String tenant = body.optString("tenant");
        if (Store.find(store.tenants, "key", tenant) == null || body.optString("password").isEmpty()) {
            call.status(400);
            return;
        }
        if (store.userByEmail(body.optString("email"), tenant) != null) {
            call.status(409);
            return;
        }
        JSONObject address = new JSONObject();
        for (String key : ADDRESS_KEYS) {
            address.put(key, "");
        }
        JSONObject user = new JSONObject()
                .put("account_id", store.newId("C"))
                .put("username", body.optString("username"))
                .put("email", body.optString("email"))
                .put("tenant", tenant)
                .put("status", "active")
                .put("language", body.optString("language"))
                .put("avatar_url", "")
                .put("address", address)
                .put("_password", body.getString("password"))
                .put("_subscriptions", new JSONArray())
                .put("_payment_methods", new JSONArray());
        for (String key : PROFILE_KEYS) {
            user.put(key, user.optString(key));
        }
        store.users.add(user);
        call.json(201, Store.pub(user));
    }

    /**
     * Takes over the fields the profile screen edits; the id, e-mail, tenant, status and the token
     * the app sends along stay as they are.
     */
    private static void update(JSONObject user, JSONObject body) throws JSONException {
        for (String key : PROFILE_KEYS) {
            if (body.has(key) && !body.isNull(key)) {
                user.put(key, body.getString(key));
            }
        }
        JSONObject address = body.optJSONObject("address");
        if (address != null) {
            for (String key : ADDRESS_KEYS) {
                if (address.has(key) && !address.isNull(key)) {
                    user.getJSONObject("address").put(key, address.getString(key));
                }
            }
        }
    }
}
