/*
 * Turns reservation requests into HTTP calls against URLs from M2CApiUrlBuilder and deserializes
 * the JSON replies into POIReservationResponse objects. executeRequest first refreshes the account
 * token when it is due, then picks a handler by the request's concrete type. Each handler sends
 * the base API headers and, on success, merges the body into a new WirelanePOIReservation built
 * with the response's server date. Failing status codes become a WirelaneRequestError carrying
 * that code, while the handlers that build or parse JSON objects report a JSONException as a
 * WirelaneRequestError with code 0. The HTTP executor and both serializers belong to the instance
 * and are reused by all of its calls.
 */
package com.garnotec.wireleanelib.app.reservation;

import com.garnotec.android.sdk.app.EMCService;
import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.json.JSONStringSerializer;
import com.garnotec.android.sdk.lang.MergeClassConverter;
import com.garnotec.android.sdk.net.HttpExecutor;
import com.garnotec.android.sdk.net.HttpRequest;
import com.garnotec.android.sdk.net.HttpResponse;
import com.garnotec.wireleanelib.app.account.AccountRefreshRequest;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.core.WirelaneRequestError;
import com.garnotec.wireleanelib.data.reservation.WirelanePOIReservation;
import com.garnotec.wireleanelib.http.M2CApiUrlBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WirelaneReservationService extends EMCService {

    /**
     * Created lazily by shared(); the public constructor still allows separate instances, each
     * with its own executor and serializers.
     */
    private static WirelaneReservationService inst;

    private final HttpExecutor httpExecutor = new HttpExecutor();
    /**
     * Deserializes a whole body string into one reservation; every handler except executeList uses
     * it.
     */
    private final JSONStringSerializer stringSerializer = new JSONStringSerializer();
    /**
     * Deserializes an already parsed JSONObject; executeList uses it once per array element.
     */
    private final JSONSerializer objectSerializer = new JSONSerializer();

    /**
     * Synchronized so that concurrent first calls create only one instance; every later call
     * returns that same one.
     */
    public static synchronized WirelaneReservationService shared() {
        if (inst == null) {
            inst = new WirelaneReservationService();
        }

        return inst;
    }

    public WirelaneReservationService() {
        super(1);
    }

    /**
     * The token check runs before dispatch, so it applies to all five request types.
     * POIReservationUpdateRequest goes to executeById, which only reads.
     */
    @Override
    public EMCServiceResponse executeRequest(final EMCServiceRequest request) throws IOException {
        ensureToken();

        if (request instanceof POIReservationStartRequest) {
            return executeStart((POIReservationStartRequest) request);
        }
        if (request instanceof POIReservationByPointRequest) {
            return executeByPoint((POIReservationByPointRequest) request);
        }
        if (request instanceof POIReservationUpdateRequest) {
            return executeById((POIReservationUpdateRequest) request);
        }
        if (request instanceof POIReservationCancelRequest) {
            return executeCancel((POIReservationCancelRequest) request);
        }
        if (request instanceof POIReservationListRequest) {
            return executeList((POIReservationListRequest) request);
        }

        // A null request fails every instanceof test and then throws NullPointerException here,
        // not IOException.
        throw new IOException("Unknown request " + request.getClass().toString());
    }

    /**
     * Refreshes through the account service only when the current token reports that a refresh is
     * due; an IOException from the refresh leaves executeRequest before any reservation call is
     * sent.
     */
    private void ensureToken() throws IOException {
        if (WirelaneAccountService.shared().getCurrentAccount().getToken().isRefreshDue()) {
            WirelaneAccountService.shared().executeRequest(new AccountRefreshRequest());
        }
    }

    /**
     * POSTs a new reservation. The tariff price goes into the URL, and the charging point id and
     * CPO go into the JSON body.
     */
    private POIReservationResponse executeStart(final POIReservationStartRequest request) throws IOException{

        try {
            final String            url = M2CApiUrlBuilder.getStartReservationUrl(request.tariff.getPrice());
            // If either getter returns null, org.json's put removes that key, so the body is sent
            // without it rather than with a JSON null.
            final String            postBody = new JSONObject().put("charge_point_id", request.point.getCharging_point_id())
                                                               .put("organisation", request.point.getCpo())
                                                               .toString();
            final HttpResponse response = httpExecutor.executeRequest(new HttpRequest.Builder(url).setMethod("POST")
                                                                                                  .setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList())
                                                                                                  .setBody(postBody)
                                                                                                  .build());
            // On success the one deserialized reservation is wrapped through the single-item
            // constructor, so first() returns it.
            if (response.successful()) {
                return new POIReservationResponse(stringSerializer.deserialize(new WirelanePOIReservation(response.getServerDate()),
                                                                               response.getBody(),
                                                                               MergeClassConverter.SHARED));
            } else if (response.responseCode() == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
                // Rethrows one shared exception instance, so its stack trace is the one captured
                // when ReservationError was initialized, not this call site.
                throw ReservationError.MISSING_RFID_CARD;
            } else {
                throw new WirelaneRequestError(response.responseCode());
            }
        }
        catch (JSONException exception) {
            // JSON failures get code 0 with the JSONException passed along, which keeps them apart
            // from HTTP failures that carry the status code.
            throw new WirelaneRequestError(0, exception);
        }
    }

    /**
     * GETs the reservation for one charging point by its id. Unlike executeStart there is no 406
     * mapping: every failing status becomes a WirelaneRequestError with that code.
     */
    private POIReservationResponse executeByPoint(final POIReservationByPointRequest request) throws IOException{

        final String            url = M2CApiUrlBuilder.getReservationByPointIdUrl(request.point.getCharging_point_id());
        final HttpResponse response = httpExecutor.executeRequest(new HttpRequest.Builder(url).setMethod("GET")
                                                                                              .setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList())
                                                                                              .build());

        if (response.successful()) {
            return new POIReservationResponse(stringSerializer.deserialize(new WirelanePOIReservation(response.getServerDate()),
                                                                           response.getBody(),
                                                                           MergeClassConverter.SHARED));
        } else {
            throw new WirelaneRequestError(response.responseCode());
        }
    }

    /**
     * Fetches the current state of a known reservation by its id; it sends nothing that changes
     * the reservation, and the body is read as one object.
     */
    private POIReservationResponse executeById(final POIReservationUpdateRequest request) throws IOException{

        final String            url = M2CApiUrlBuilder.getReservationByIdUrl(request.reservation.getReservation_id());
        final HttpResponse response = httpExecutor.executeRequest(new HttpRequest.Builder(url).setMethod("GET")
                                                                                              .setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList())
                                                                                              .build());

        if (response.successful()) {
            return new POIReservationResponse(stringSerializer.deserialize(new WirelanePOIReservation(response.getServerDate()),
                                                                           response.getBody(),
                                                                           MergeClassConverter.SHARED));
        } else {
            throw new WirelaneRequestError(response.responseCode());
        }
    }

    /**
     * Cancels by POSTing only the reservation id to a fixed URL; the reply body is then
     * deserialized as one reservation and returned.
     */
    private POIReservationResponse executeCancel(final POIReservationCancelRequest request) throws IOException{

        try {
            final String            url = M2CApiUrlBuilder.getCancelReservationUrl();
            // If getReservation_id() returns null, the body is an empty object, because org.json's
            // put removes a key given a null value.
            final String            postBody = new JSONObject().put("reservation_id", request.reservation.getReservation_id())
                                                               .toString();
            final HttpResponse response = httpExecutor.executeRequest(new HttpRequest.Builder(url).setMethod("POST")
                                                                                                  .setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList())
                                                                                                  .setBody(postBody)
                                                                                                  .build());

            if (response.successful()) {
                return new POIReservationResponse(stringSerializer.deserialize(new WirelanePOIReservation(response.getServerDate()),
                                                                               response.getBody(),
                                                                               MergeClassConverter.SHARED));
            } else {
                throw new WirelaneRequestError(response.responseCode());
            }
        }
        catch (JSONException exception) {
            throw new WirelaneRequestError(0, exception);
        }
    }

    /**
     * Lists all reservations. The body is read as a JSON array and each element is deserialized
     * separately, so the result can hold zero or many reservations.
     */
    private POIReservationResponse executeList(final POIReservationListRequest request) throws IOException{

        try {
            final String            url = M2CApiUrlBuilder.getReservationListUrl();
            final HttpResponse response = httpExecutor.executeRequest(new HttpRequest.Builder(url).setMethod("GET")
                                                                                                  .setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList())
                                                                                                  .build());

            if (response.successful()) {
                // Throws JSONException when the body is not a JSON array, and the catch below
                // turns that into code 0.
                final JSONArray array = new JSONArray(response.getBody());
                final int length = array.length();
                // Sized to the array length, so adding never has to grow it; an empty array gives
                // a zero-length response rather than null.
                final List<WirelanePOIReservation> reservations = new ArrayList<WirelanePOIReservation>(length);

                for(int i = 0; i < length ; i++) {
                    final JSONObject object = array.getJSONObject(i);
                    // Each element is merged into its own new WirelanePOIReservation, and all of
                    // them carry this one response's server date.
                    final WirelanePOIReservation reservation =
                            objectSerializer.deserialize(new WirelanePOIReservation(response.getServerDate()),
                                                         object,
                                                         MergeClassConverter.SHARED);

                    reservations.add(reservation);
                }

                // For example, a body of three objects yields an array of length 3, whose first
                // element is what first() returns.
                return new POIReservationResponse(reservations.toArray(new WirelanePOIReservation[reservations.size()]));
            }
            else {
                throw new WirelaneRequestError(response.responseCode());
            }
        }
        catch (JSONException exception) {
            // Covers both a body that is not an array and an element that getJSONObject cannot
            // read as an object.
            throw new WirelaneRequestError(0, exception);
        }
    }

    @Override
    protected String logName() {
        return "WirelaneReservationService";
    }
}
