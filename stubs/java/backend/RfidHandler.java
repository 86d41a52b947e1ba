/*
 * Part of the stand-in backend (see StubBackend): the RFID card and card order calls
 * (server.md §9).
 */
package backend;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Below /api/v1/rfid_cards, for the logged-in user: GET (the user's cards), GET id/&lt;number&gt;
 * (the card when it is active, else 404), PUT id/&lt;number&gt; (references), POST activate (a known
 * card that is the user's or no one's; 500 otherwise), PUT id/&lt;number&gt;/deactivate, GET orders
 * (pages) and POST orders.
 */
final class RfidHandler extends Handler {

    RfidHandler(Store store) {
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
        List<String> rest = call.rest(StubBackend.RFID_CARDS);
        if (rest.isEmpty() && "GET".equals(call.method)) {
            call.json(200, pubArray(Store.owned(store.cards, userId)));
        } else if (rest.size() >= 2 && StubBackend.RFID_ID.equals(rest.get(0))) {
            JSONObject card = Store.find(store.cards, "number", rest.get(1));
            boolean mine = card != null && card.optString("_owner").equals(userId);
            if (rest.size() == 2 && "GET".equals(call.method)) {
                if (card == null || !"active".equals(card.optString("state"))) {
                    call.status(404);
                } else {
                    call.json(200, new JSONArray().put(Store.pub(card)));
                }
            } else if (rest.size() == 2 && "PUT".equals(call.method)) {
                if (!mine) {
                    call.status(500);
                    return;
                }
                references(card, call.json());
                call.json(200, Store.pub(card));
            } else if (rest.size() == 3 && StubBackend.RFID_DEACTIVATION.equals(rest.get(2)) && "PUT".equals(call.method)) {
                if (!mine) {
                    call.status(404);
                    return;
                }
                card.put("state", "inactive");
                call.json(200, Store.pub(card));
            } else {
                call.status(404);
            }
        } else if (rest.size() == 1 && StubBackend.RFID_ACTIVATION.equals(rest.get(0)) && "POST".equals(call.method)) {
            JSONObject body = call.json();
            JSONObject card = Store.find(store.cards, "number", body.optString("identifier"));
            if (card == null || !(card.optString("_owner").isEmpty() || card.optString("_owner").equals(userId))) {
                call.status(500);
                return;
            }
            card.put("_owner", userId).put("state", "active");
            references(card, body);
            call.json(200, Store.pub(card));
        } else if (rest.size() == 1 && StubBackend.RFID_ORDERS.equals(rest.get(0)) && "GET".equals(call.method)) {
            List<JSONObject> mine = Store.owned(store.orders, userId);
            Store.sortByDate(mine, "time", "asc".equals(call.param("order_direction")));
            call.page(mine, "page");
        } else if (rest.size() == 1 && StubBackend.RFID_ORDERS.equals(rest.get(0)) && "POST".equals(call.method)) {
            JSONObject body = call.json();
            if (body.optJSONObject("delivery_address") == null || body.optInt("amount") < 1) {
                call.status(400);
                return;
            }
            JSONObject order = new JSONObject()
                    .put("id", store.newId("O"))
                    .put("state", "ordered")
                    .put("time", Store.date(System.currentTimeMillis()))
                    .put("amount", body.getInt("amount"))
                    .put("delivery_address", body.getJSONObject("delivery_address"))
                    .put("_owner", userId);
            store.orders.add(order);
            call.json(201, Store.pub(order));
        } else {
            call.status(404);
        }
    }

    /**
     * Takes over the references the user gives a card.
     */
    private static void references(JSONObject card, JSONObject body) throws JSONException {
        for (String key : new String[]{"short_reference", "long_reference"}) {
            if (body.has(key) && !body.isNull(key)) {
                card.put(key, body.getString(key));
            }
        }
    }
}
