// Stand-in for com.google.android.libraries.places.api.Places of the Places SDK for Android, which can't be had
// here. Only the members the code calls. Google's place service is replaced by the place list places.json in
// stubs/resources (own data); Tasks are those of the real play-services-tasks library.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Places {
    /** The real service answers at most five predictions. */
    private static final int MAX_PREDICTIONS = 5;

    private static JSONArray places;

    private Places() {
    }

    /**
     * Reads the place list. The list needs no API key.
     */
    public static synchronized void initialize(Context context, String apiKey) {
        if (places != null) {
            return;
        }
        try (InputStream in = Places.class.getResourceAsStream("/places.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            places = new JSONArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("place list can't be read", e);
        }
    }

    public static PlacesClient createClient(Context context) {
        return new PlacesClient() {
            /**
             * The places whose full text contains the query, ignoring case, in the list's order.
             */
            @Override
            public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
                String query = request.getQuery().trim().toLowerCase(Locale.ROOT);
                List<AutocompletePrediction> predictions = new ArrayList<>();
                // an empty query matches nothing
                for (int i = 0; i < places.length() && predictions.size() < MAX_PREDICTIONS && !query.isEmpty(); i++) {
                    JSONObject place = places.optJSONObject(i);
                    String fullText = place.optString("fullText");
                    int match = fullText.toLowerCase(Locale.ROOT).indexOf(query);
                    if (match >= 0) {
                        predictions.add(new AutocompletePrediction(place.optString("id"), fullText, match, query.length()));
                    }
                }
                return Tasks.forResult(FindAutocompletePredictionsResponse.newInstance(predictions));
            }

            /**
             * The place with the id, with only the fields asked for; fails when the list has no such id.
             */
            @Override
            public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
                for (int i = 0; i < places.length(); i++) {
                    JSONObject place = places.optJSONObject(i);
                    if (place.optString("id").equals(request.getPlaceId())) {
                        LatLng latLng = null;
                        LatLngBounds viewport = null;
                        if (request.getPlaceFields().contains(Place.Field.LAT_LNG)) {
                            latLng = new LatLng(place.optDouble("lat"), place.optDouble("lng"));
                        }
                        JSONObject box = place.optJSONObject("viewport");
                        if (box != null && request.getPlaceFields().contains(Place.Field.VIEWPORT)) {
                            viewport = new LatLngBounds(new LatLng(box.optDouble("south"), box.optDouble("west")),
                                    new LatLng(box.optDouble("north"), box.optDouble("east")));
                        }
                        return Tasks.forResult(FetchPlaceResponse.newInstance(new Place(latLng, viewport)));
                    }
                }
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "NOT_FOUND: " + request.getPlaceId())));
            }
        };
    }
}
