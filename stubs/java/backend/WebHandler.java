/*
 * Part of the stand-in backend (see StubBackend): the web pages the app opens in a browser or web
 * view (server.md §11): payment methods, session authorization and the plain info pages.
 */
package backend;

import com.garnotec.android.sdk.security.JNCryptor.AES256JNCryptor;
import com.garnotec.android.sdk.security.JNCryptor.CryptorException;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Below /web:
 * payment-methods (GET a form for the account named by tenant and email; POST adds the method and
 * redirects to return_url with state=success), payment/register (the same for the account of the
 * bearer parameter), authorize (GET a confirmation page for a direct charging point and tariff,
 * or for the authorization_id of a start; POST starts the session and redirects to the return URL
 * with session_id, state and content = Base64 of {"session_id"}, RNCryptor-encrypted with the
 * session token) and the seed's info pages.
 */
final class WebHandler extends Handler {

    WebHandler(Store store) {
        super(store);
    }

    @Override
    void serve(Call call) throws IOException, JSONException {
        List<String> rest = call.rest(StubBackend.WEB);
        String page = String.join("/", rest);
        Map<String, String> params = "POST".equals(call.method) ? call.form() : call.query;
        if ("payment-methods".equals(page) || "payment/register".equals(page)) {
            payment(call, page, params);
        } else if ("authorize".equals(page)) {
            authorize(call, params);
        } else if (store.pages.has(page) && "GET".equals(call.method)) {
            JSONObject info = store.pages.getJSONObject(page);
            String evseid = params.containsKey("evseid") ? "<p>Charge point " + esc(params.get("evseid")) + "</p>" : "";
            call.html(200, html(info.getString("title"), evseid + "<p>" + esc(info.getString("text")) + "</p>"));
        } else {
            call.html(404, html("Not found", ""));
        }
    }

    private void payment(Call call, String page, Map<String, String> params) throws IOException, JSONException {
        JSONObject user;
        if (params.containsKey("bearer")) {
            Store.Token token = store.token("Bearer " + params.get("bearer"));
            user = token != null && token.userId != null ? Store.find(store.users, "account_id", token.userId) : null;
        } else {
            String email = params.get("email");
            user = store.userByEmail(email, params.get("tenant"));
            JSONObject card = Store.find(store.cards, "number", email);
            if (user == null && card != null) {
                user = Store.find(store.users, "account_id", card.optString("_owner"));
            }
        }
        if (user == null) {
            call.html(404, html("Payment methods", "<p>Unknown account.</p>"));
        } else if ("GET".equals(call.method)) {
            call.html(200, html("Payment methods", "<p>Account " + esc(user.getString("email")) + "</p>"
                    + "<form method=\"post\" action=\"" + StubBackend.WEB + "/" + page + "\">"
                    + hidden(params, "return_url", "tenant", "email", "bearer")
                    + "<p>First name <input name=\"first_name\"></p><p>Last name <input name=\"last_name\"></p>"
                    + "<p>IBAN <input name=\"iban\"></p><p>or card number <input name=\"card_number\"> "
                    + "valid until <input name=\"expiration_date\"></p>"
                    + "<p><button type=\"submit\">Save</button></p></form>"
                    + cancel(params)));
        } else if ("POST".equals(call.method)) {
            String iban = params.containsKey("iban") ? params.get("iban") : "";
            String cardNumber = params.containsKey("card_number") ? params.get("card_number") : "";
            String first = params.containsKey("first_name") ? params.get("first_name") : "";
            String last = params.containsKey("last_name") ? params.get("last_name") : "";
            JSONObject method = new JSONObject().put("id", store.newId("PM")).put("status", "active");
            if (!iban.isEmpty()) {
                method.put("direct_debit", new JSONObject().put("iban", iban).put("bic", "").put("bankname", "")
                        .put("account_holder_first_name", first).put("account_holder_last_name", last));
            } else if (cardNumber.length() >= 4) {
                method.put("credit_card", new JSONObject().put("type", "card")
                        .put("last_digits", cardNumber.substring(cardNumber.length() - 4))
                        .put("expiration_date", params.containsKey("expiration_date") ? params.get("expiration_date") : "")
                        .put("card_holder_first_name", first).put("card_holder_last_name", last));
            } else {
                call.html(400, html("Payment methods", "<p>Enter an IBAN or a card number.</p>"));
                return;
            }
            user.getJSONArray("_payment_methods").put(method);
            call.redirect(withQuery(params.get("return_url"), "state=success"));
        } else {
            call.status(405);
        }
    }

    private void authorize(Call call, Map<String, String> params) throws IOException, JSONException {
        JSONObject session = null;
        JSONObject point;
        JSONObject tariff;
        if (params.containsKey("authorization_id")) {
            session = Store.find(store.sessions, "_authorization", params.get("authorization_id"));
            if (session == null || !"AUTHORIZATION_PENDING".equals(session.getString("status"))) {
                call.html(404, html("Authorization", "<p>Unknown or finished authorization.</p>"));
                return;
            }
            point = Store.find(store.points, "charging_point_id", session.getString("charging_point_id"));
            tariff = store.tariff(session.getString("_price"));
        } else {
            point = Store.find(store.points, "evseid", params.containsKey("evseid") ? params.get("evseid") : "");
            tariff = store.tariff(params.containsKey("tariff") ? params.get("tariff") : "");
            if (point == null || tariff == null || !"direct_charging".equals(tariff.getString("product_type"))) {
                call.html(404, html("Authorization", "<p>Unknown charge point or tariff.</p>"));
                return;
            }
        }
        if ("GET".equals(call.method)) {
            call.html(200, html("Start charging", "<p>Charge point " + esc(point.getString("evseid")) + ", "
                    + esc(point.optString("street")) + " " + esc(point.optString("house_number")) + ", " + esc(point.optString("city")) + "</p>"
                    + "<p>" + esc(tariff.optString("tariff_title")) + ": " + esc(tariff.optString("price_description")) + "</p>"
                    + "<form method=\"post\" action=\"" + StubBackend.WEB + "/authorize\">"
                    + hidden(params, "authorization_id", "evseid", "tariff", "return_url", "cancel_url")
                    + "<p><button type=\"submit\">Authorize and start charging</button></p></form>"
                    + cancel(params)));
        } else if ("POST".equals(call.method)) {
            String returnUrl;
            if (session != null) {
                store.setStatus(session, "START_PENDING");
                returnUrl = session.getString("_redirect");
            } else {
                session = store.createSession(point, tariff, null, "web", "START_PENDING");
                returnUrl = params.get("return_url");
            }
            String id = session.getString("session_id");
            call.redirect(withQuery(returnUrl, "session_id=" + URLEncoder.encode(id, "UTF-8")
                    + "&state=authorized&content=" + URLEncoder.encode(content(id), "UTF-8")));
        } else {
            call.status(405);
        }
    }

    /**
     * Base64 of {"session_id":id}, encrypted first when the stage has a session token.
     */
    private String content(String sessionId) throws JSONException, IOException {
        byte[] data = new JSONObject().put("session_id", sessionId).toString().getBytes(StandardCharsets.UTF_8);
        if (!store.sessionToken.isEmpty()) {
            try {
                data = new AES256JNCryptor().encryptData(data, store.sessionToken.toCharArray());
            } catch (CryptorException e) {
                throw new IOException(e);
            }
        }
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Adds query text to a URL before its fragment, as in
     * intent://host?activator_id=X&amp;session_id=Y#Intent;scheme=s;package=p;end.
     */
    static String withQuery(String url, String query) {
        int hash = url.indexOf('#');
        String head = hash < 0 ? url : url.substring(0, hash);
        String fragment = hash < 0 ? "" : url.substring(hash);
        return head + (head.contains("?") ? "&" : "?") + query + fragment;
    }

    private static String hidden(Map<String, String> params, String... names) {
        StringBuilder out = new StringBuilder();
        for (String name : names) {
            if (params.containsKey(name)) {
                out.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(esc(params.get(name))).append("\">");
            }
        }
        return out.toString();
    }

    private static String cancel(Map<String, String> params) {
        return params.containsKey("cancel_url") ? "<p><a href=\"" + esc(params.get("cancel_url")) + "\">Cancel</a></p>" : "";
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
