/*
 * Part of the stand-in backend (see StubBackend): what every handler shares, i.e. reading a
 * request (path, query, body, bearer token) and writing the answer.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the handlers. Each request is served while holding the store's lock; an exception in a
 * handler answers 500.
 */
abstract class Handler implements HttpHandler {

    final Store store;

    Handler(Store store) {
        this.store = store;
    }

    @Override
    public final void handle(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call(exchange);
            synchronized (store) {
                serve(call);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    abstract void serve(Call call) throws IOException, JSONException;

    /**
     * One request with its parsed parts.
     */
    final class Call {
        final HttpExchange exchange;
        final String method;
        final String path;
        final Map<String, String> query;
        final String body;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getRawPath();
            this.query = decodeForm(exchange.getRequestURI().getRawQuery());
            this.body = readBody(exchange.getRequestBody());
        }

        /**
         * True when the path is prefix or below it.
         */
        boolean at(String prefix) {
            return path.equals(prefix) || path.startsWith(prefix + "/");
        }

        /**
         * The decoded path segments below prefix, e.g. ["evseid", "DE*ABC*E1", "tariffs"].
         */
        List<String> rest(String prefix) {
            List<String> out = new ArrayList<>();
            for (String segment : path.substring(prefix.length()).split("/")) {
                if (!segment.isEmpty()) {
                    out.add(decode(segment));
                }
            }
            return out;
        }

        String param(String name) {
            String value = query.get(name);
            return value != null ? value : "";
        }

        /**
         * The values of a comma list parameter, without empty ones.
         */
        List<String> params(String name) {
            List<String> out = new ArrayList<>();
            for (String value : param(name).split(",")) {
                if (!value.trim().isEmpty()) {
                    out.add(value.trim());
                }
            }
            return out;
        }

        JSONObject json() throws JSONException {
            return new JSONObject(body);
        }

        Map<String, String> form() {
            return decodeForm(body);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /**
         * The valid token of the request, or null.
         */
        Store.Token token() {
            return store.token(header("Authorization"));
        }

        /**
         * The account of a user or card login, or null for an app token or none.
         */
        JSONObject user() {
            Store.Token token = token();
            return token != null && token.userId != null ? Store.find(store.users, "account_id", token.userId) : null;
        }

        void send(int status, String contentType, byte[] data) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.close();
        }

        void json(int status, Object json) throws IOException {
            send(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        void html(int status, String html) throws IOException {
            send(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        void status(int status) throws IOException {
            exchange.sendResponseHeaders(status, -1);
        }

        void redirect(String location) throws IOException {
            exchange.getResponseHeaders().set("Location", location);
            status(302);
        }

        /**
         * Answers one page of items as a JSON array (1-based pageParam, page_size, default 20)
         * with the page count in X-Total-Pages.
         */
        void page(List<JSONObject> items, String pageParam) throws IOException, JSONException {
            int size = query.containsKey("page_size") ? Integer.parseInt(param("page_size")) : 20;
            int page = query.containsKey(pageParam) ? Math.max(1, Integer.parseInt(param(pageParam))) : 1;
            JSONArray out = new JSONArray();
            for (int i = (page - 1) * size; i < Math.min(items.size(), page * size); i++) {
                out.put(Store.pub(items.get(i)));
            }
            exchange.getResponseHeaders().set("X-Total-Pages", Integer.toString((items.size() + size - 1) / size));
            json(200, out);
        }
    }

    static JSONArray pubArray(List<JSONObject> items) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject item : items) {
            out.put(Store.pub(item));
        }
        return out;
    }

    static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optString(i).equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    static String decode(String text) {
        try {
            return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * name=value pairs joined by '&' (query or form body); '+' is a space only in forms the
     * browser sends, the app encodes every '+' as %2B.
     */
    static Map<String, String> decodeForm(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(decode(name.replace("+", " ")), decode(value.replace("+", " ")));
        }
        return out;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
