/*
 * Part of the stand-in backend (see StubBackend): the OAuth token endpoint (server.md §1).
 */
package backend;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /auth/token with the grants client_credentials, password (e-mail or RFID card number as
 * username, within the tenant) and refresh_token. A wrong password answers 401, an unknown refresh
 * token 400.
 */
final class TokenHandler extends Handler {

    TokenHandler(Store store) {
        super(store);
    }

    @Override
    void serve(Call call) throws IOException, JSONException {
        if (!"POST".equals(call.method)) {
            call.status(405);
            return;
        }
        Map<String, String> form = call.form();
        String grant = form.get("grant_type");
        if ("client_credentials".equals(grant)) {
            call.json(200, store.issue(null, null, form.get("scope")));
        } else if ("password".equals(grant)) {
            String username = form.get("username");
            String password = form.get("password");
            String tenant = form.get("tenant");
            JSONObject user = store.userByEmail(username, tenant);
            if (user != null && user.getString("_password").equals(password)) {
                call.json(200, store.issue(user, null, "user"));
                return;
            }
            JSONObject card = Store.find(store.cards, "number", username);
            if (card != null && "active".equals(card.optString("state")) && password.equals(card.optString("_password"))) {
                user = Store.find(store.users, "account_id", card.optString("_owner"));
                if (user != null && user.getString("tenant").equals(tenant)) {
                    call.json(200, store.issue(user, card.getString("number"), "card"));
                    return;
                }
            }
            call.json(401, new JSONObject().put("error", "invalid_grant"));
        } else if ("refresh_token".equals(grant)) {
            Store.Token old = store.refreshTokens.remove(form.get("refresh_token"));
            if (old == null) {
                call.json(400, new JSONObject().put("error", "invalid_grant"));
                return;
            }
            store.accessTokens.remove(old.access);
            JSONObject user = Store.find(store.users, "account_id", old.userId);
            call.json(200, store.issue(user, old.card, old.card != null ? "card" : "user"));
        } else {
            call.json(400, new JSONObject().put("error", "unsupported_grant_type"));
        }
    }
}
