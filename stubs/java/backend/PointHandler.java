/*
 * Part of the stand-in backend (see StubBackend): the charging point calls (server.md §6).
 */
package backend;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Below /api/v1/points: the list (bounding box, search, distance sort, evseid list, filters, pages),
 * cluster (GeoJSON of a grid whose cells halve with each zoom level), one point by evseid (or
 * charging point id) and its tariffs. Every call needs a valid token.
 */
final class PointHandler extends Handler {

    /**
     * Query parameters that are no filters; any other parameter filters the point attribute of
     * its name (auth_type: authentication_types) by its comma separated values.
     */
    private static final Set<String> NON_FILTERS = new HashSet<>(Arrays.asList("page", "current_page", "page_size", "fields",
            "south_west_lat", "south_west_lon", "north_east_lat", "north_east_lon", "sort_lat", "sort_lon", "order_by",
            "search", "evseid", "zoom", "customer_type"));
    private static final String[] SEARCHED = {"evseid", "display_id", "city", "zip_code", "street", "cpo", "emp", "charging_provider"};

    PointHandler(Store store) {
        super(store);
    }

    @Override
    void serve(Call call) throws IOException, JSONException {
        if (call.token() == null) {
            call.status(401);
            return;
        }
        if (!"GET".equals(call.method)) {
            call.status(405);
            return;
        }
        List<String> rest = call.rest(StubBackend.POINTS);
        if (rest.isEmpty()) {
            list(call);
        } else if (rest.size() == 1 && "cluster".equals(rest.get(0))) {
            cluster(call);
        } else if (rest.size() >= 2 && StubBackend.POINTS_EVSEID.equals(rest.get(0))) {
            JSONObject point = Store.find(store.points, "evseid", rest.get(1));
            if (point == null) {
                // The reservation list opens its point by the charging point id at this path.
                point = Store.find(store.points, "charging_point_id", rest.get(1));
            }
            if (point == null) {
                call.status(404);
            } else if (rest.size() == 2) {
                call.json(200, view(point));
            } else if (rest.size() == 3 && "tariffs".equals(rest.get(2))) {
                call.json(200, tariffs(point, "unregistered".equals(call.param("customer_type"))));
            } else {
                call.status(404);
            }
        } else {
            call.status(404);
        }
    }

    private void list(Call call) throws IOException, JSONException {
        List<JSONObject> found = new ArrayList<>();
        List<String> evseids = call.params("evseid");
        for (JSONObject point : store.points) {
            if ((evseids.isEmpty() || contains(new JSONArray(evseids), point.getString("evseid")))
                    && (!call.query.containsKey("south_west_lat") || inBox(call, point)) && matches(call, point)) {
                found.add(point);
            }
        }
        final boolean sorted = !call.param("sort_lat").isEmpty();
        List<JSONObject> views = new ArrayList<>();
        List<String> fields = call.params("fields");
        for (JSONObject point : found) {
            JSONObject view = view(point);
            if (sorted) {
                view.put("distance", distance(Double.parseDouble(call.param("sort_lat")), Double.parseDouble(call.param("sort_lon")),
                        point.getDouble("latitude"), point.getDouble("longitude")));
            }
            if (!fields.isEmpty()) {
                for (Iterator<String> keys = view.keys(); keys.hasNext(); ) {
                    if (!fields.contains(keys.next())) {
                        keys.remove();
                    }
                }
            }
            views.add(view);
        }
        if (sorted && "distance".equals(call.param("order_by"))) {
            Collections.sort(views, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return Double.compare(a.optDouble("distance"), b.optDouble("distance"));
                }
            });
        }
        call.page(views, evseids.isEmpty() ? "page" : "current_page");
    }

    /**
     * Groups the points in the box into grid cells of 90 / 2^zoom degrees (about a quarter of a
     * map tile), one GeoJSON feature per cell at the mean of its points.
     */
    private void cluster(Call call) throws IOException, JSONException {
        double cell = 90.0 / Math.pow(2, Integer.parseInt(call.param("zoom")));
        Map<String, List<JSONObject>> cells = new LinkedHashMap<>();
        for (JSONObject point : store.points) {
            if (inBox(call, point) && matches(call, point)) {
                String key = Math.floor(point.getDouble("longitude") / cell) + ":" + Math.floor(point.getDouble("latitude") / cell);
                if (!cells.containsKey(key)) {
                    cells.put(key, new ArrayList<JSONObject>());
                }
                cells.get(key).add(point);
            }
        }
        JSONArray features = new JSONArray();
        for (List<JSONObject> members : cells.values()) {
            double lat = 0, lon = 0;
            double minLat = 90, minLon = 180, maxLat = -90, maxLon = -180;
            JSONArray cpos = new JSONArray();
            JSONArray statuses = new JSONArray();
            for (JSONObject point : members) {
                double pLat = point.getDouble("latitude");
                double pLon = point.getDouble("longitude");
                lat += pLat / members.size();
                lon += pLon / members.size();
                minLat = Math.min(minLat, pLat);
                maxLat = Math.max(maxLat, pLat);
                minLon = Math.min(minLon, pLon);
                maxLon = Math.max(maxLon, pLon);
                if (!contains(cpos, point.optString("cpo"))) {
                    cpos.put(point.optString("cpo"));
                }
                if (!contains(statuses, store.pointStatus(point))) {
                    statuses.put(store.pointStatus(point));
                }
            }
            features.put(new JSONObject()
                    .put("type", "Feature")
                    .put("geometry", new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(lon).put(lat)))
                    .put("properties", new JSONObject()
                            .put("count", members.size())
                            .put("bounds", new JSONArray()
                                    .put(new JSONArray().put(minLon).put(minLat))
                                    .put(new JSONArray().put(maxLon).put(maxLat)))
                            .put("cpos", cpos)
                            .put("status", statuses)));
        }
        call.json(200, new JSONObject().put("type", "FeatureCollection").put("features", features));
    }

    private JSONObject view(JSONObject point) throws JSONException {
        return Store.pub(point).put("status", store.pointStatus(point));
    }

    /**
     * The point's tariffs, an authorization URL naming the point and tariff; without the comfort
     * tariffs (which need an account) for unregistered customers.
     */
    private JSONArray tariffs(JSONObject point, boolean unregistered) throws JSONException, IOException {
        JSONArray out = new JSONArray();
        JSONArray ids = point.getJSONArray("_tariffs");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject tariff = Store.pub(store.tariff(ids.getString(i)));
            if (unregistered && "comfort_charging".equals(tariff.getString("product_type"))) {
                continue;
            }
            if (tariff.has("price_authorization_url")) {
                tariff.put("price_authorization_url", tariff.getString("price_authorization_url")
                        + "?evseid=" + URLEncoder.encode(point.getString("evseid"), "UTF-8")
                        + "&tariff=" + URLEncoder.encode(tariff.getString("price"), "UTF-8"));
            }
            out.put(tariff);
        }
        return out;
    }

    private static boolean inBox(Call call, JSONObject point) throws JSONException {
        double lat = point.getDouble("latitude");
        double lon = point.getDouble("longitude");
        return lat >= Double.parseDouble(call.param("south_west_lat")) && lat <= Double.parseDouble(call.param("north_east_lat"))
                && lon >= Double.parseDouble(call.param("south_west_lon")) && lon <= Double.parseDouble(call.param("north_east_lon"));
    }

    /**
     * The search text is in one of the searched attributes, and each filter with values has one
     * of them in the point's attribute (a point without the attribute passes).
     */
    private boolean matches(Call call, JSONObject point) throws JSONException {
        String search = call.param("search").toLowerCase();
        if (!search.isEmpty()) {
            boolean hit = false;
            for (String key : SEARCHED) {
                hit |= point.optString(key).toLowerCase().contains(search);
            }
            if (!hit) {
                return false;
            }
        }
        for (String name : call.query.keySet()) {
            List<String> values = call.params(name);
            String key = "auth_type".equals(name) ? "authentication_types" : name;
            if (NON_FILTERS.contains(name) || values.isEmpty() || !point.has(key)) {
                continue;
            }
            Object value = "status".equals(key) ? store.pointStatus(point) : point.get(key);
            JSONArray have = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value.toString());
            boolean hit = false;
            for (String wanted : values) {
                hit |= contains(have, wanted);
            }
            if (!hit) {
                return false;
            }
        }
        return true;
    }

    /**
     * Great-circle distance in metres.
     */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
