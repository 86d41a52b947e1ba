/*
 * Serves point-of-interest requests for charging points: text and region searches, single lookups,
 * lists by EVSEID, map clusters, tariffs and provider logos, each dispatched from executeRequest
 * after a token refresh check. Lookup, search and list responses are parsed into
 * WirelaneChargingPoint arrays and can be enriched per point with a logo from the logo path and a
 * current reservation from the reservation service. Logos pass through three layers: an in-memory
 * LruCache bounded by bitmap bytes, PNG files in app storage, and a per-file timestamp map in
 * shared preferences that spaces network downloads by 24 hours. Favorites are a separate EVSEID
 * set kept in shared preferences and guarded by synchronizing on its JSONObject.
 */
package com.garnotec.wireleanelib.app.poi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.LruCache;

import com.garnotec.android.sdk.app.EMCSerializationService;
import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.data.geojson.GeoJSONFeature;
import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.MergeClassConverter;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.math.WGS84Point;
import com.garnotec.android.sdk.math.WGS84Region;
import com.garnotec.android.sdk.net.HttpExecutor;
import com.garnotec.android.sdk.net.HttpRequest;
import com.garnotec.android.sdk.net.HttpResponse;
import com.garnotec.android.sdk.net.UriSerializer;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.WirelaneApp;
import com.garnotec.wireleanelib.app.account.AccountRefreshRequest;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.app.reservation.POIReservationByPointRequest;
import com.garnotec.wireleanelib.app.reservation.POIReservationResponse;
import com.garnotec.wireleanelib.app.reservation.WirelaneReservationService;
import com.garnotec.wireleanelib.core.WirelaneRequestError;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingPoint;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingTariff;
import com.garnotec.wireleanelib.data.poi.WirelanePOIFilter;
import com.garnotec.wireleanelib.http.M2CApiUrlBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A process-wide instance is reached through shared(), but the constructor is public too, and each
 * instance loads its own copies of the favorite and logo-timestamp maps from preferences.
 */
public final class WirelanePOIService extends EMCSerializationService {
    private static WirelanePOIService sharedInstance;
    /**
     * The capacity 8388608 is counted in bytes, because sizeOf reports each bitmap's byte count; a
     * 48x48 logo decoded as ARGB_8888 costs 48*48*4 = 9216 bytes, so about 900 such logos fit
     * before eviction starts.
     */
    private final LruCache<String, Bitmap> logoCache = new LruCache<String, Bitmap>(8388608) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
           return value.getByteCount();
        }

        // LruCache calls this for evictions and also when put or remove displaces an entry, so
        // every bitmap leaving the cache is recycled here.
        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            ServiceLog.v("Recycling image " + key);
            oldValue.recycle();
        }
    };
    private final HttpExecutor httpExecutor = new HttpExecutor();
    /**
     * Used for charging point JSON, while tariffs go through the inherited deserialize and
     * createObject instead.
     */
    private final JSONSerializer jsonSerializer = new JSONSerializer();
    /**
     * Cache map for storing a unix timestamp for download images.
     */
    private final JSONObject logoCacheMap;
    /**
     * Keys are EVSEIDs and only their presence matters; the stored value 1 is a placeholder.
     * Persisted as a whole under pref_favorites.
     */
    private final JSONObject favMap;

    public WirelanePOIService() {
        super(1);
        // Each map is parsed from its preference string; malformed JSON is logged and the finally
        // block falls back to an empty JSONObject, so both final fields are assigned even when
        // parsing fails.
        JSONObject logoCacheMap = null;
        try {
            logoCacheMap = new JSONObject(WirelaneApp.sharedPreferences().getString("pref_logo_cache_map", "{}"));
        } catch (JSONException e) {
            ServiceLog.e(getClass().toString(), e);
        } finally {
            this.logoCacheMap = logoCacheMap != null ? logoCacheMap : new JSONObject();
        }

        JSONObject favMap = null;
        try {
            favMap = new JSONObject(WirelaneApp.sharedPreferences().getString("pref_favorites", "{}"));
        } catch (JSONException e) {
            ServiceLog.e(logName(), e);
        } finally {
            this.favMap = favMap != null ? favMap : new JSONObject();
        }

        // Only apps flagged as non-account get the ExternalTariffDecorator attached, once per
        // constructed instance.
        if(WirelaneApp.isNonAccountApp()) {
            attachDecorator(new ExternalTariffDecorator());
        }
    }

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static WirelanePOIService shared() {
        if (sharedInstance == null) {
            sharedInstance = new WirelanePOIService();
        }

        return sharedInstance;
    }

    /**
     * Determines whether or not a POI is set as favorite or not.
     * @param evseid The EVSEID of the PO in question.
     * @return true if the POI is a favorite, false otherwise
     */
    public boolean isFavorite(String evseid) {
        synchronized (favMap) {
            return favMap.has(evseid);
        }
    }

    /**
     * Toggles a POI favorite status
     * @param evseid EVSEID of the POI in question
     */
    public void toggleFavorite(String evseid) {
        synchronized (favMap) {
            // Adding and removing flip the key's presence; the whole map is then serialized and
            // stored with apply(), which writes to disk asynchronously.
            if (favMap.has(evseid)) {
                favMap.remove(evseid);
            } else {
                try {
                    favMap.put(evseid, 1);
                } catch (JSONException e) {
                    ServiceLog.e(this.getClass().toString(), e);
                }
            }

            WirelaneApp.sharedPreferences().edit().putString("pref_favorites", favMap.toString()).apply();
        }
    }

    @Override
    public EMCServiceResponse executeRequest(EMCServiceRequest request) throws IOException {
        // Runs before dispatch for every request type, so even a logo request can first trigger an
        // account token refresh.
        ensureToken();
        // Branches are tested in order and the first instanceof match wins, so a subclass of an
        // earlier request type is handled by that earlier branch; anything unmatched fails with
        // IOException.
        if (request instanceof POISearchRequest) {
            return executeSearch((POISearchRequest) request);
        } else if (request instanceof LogoRequest) {
            return executeLogo((LogoRequest) request);
        } else if (request instanceof TariffRequest) {
            return executeTariff((TariffRequest) request);
        } else if (request instanceof POIRequest) {
            return executePoi((POIRequest) request);
        } else if (request instanceof PoiListRequest) {
            return executePoiList((PoiListRequest) request);
        } else if (request instanceof POIClusterRequest) {
            return executeCluster((POIClusterRequest) request);
        } else {
            throw new IOException("Unknown request " + request.getClass().toString());
        }
    }

    private void ensureToken() throws IOException {
        // Assumes a current account with a token; when the token reports a refresh is due, the
        // refresh request runs on the calling thread before this request continues.
        if (WirelaneAccountService.shared().getCurrentAccount().getToken().isRefreshDue()) {
            WirelaneAccountService.shared().executeRequest(new AccountRefreshRequest());
        }
    }

    private void tryGetReservation(WirelaneChargingPoint point) throws IOException {
        // Only queried when the reservation feature is on and the point is marked reserved; a
        // response of any other type leaves the point's reservation unchanged.
        if (WirelaneApp.reservationFeature() && point.isReserved()) {
            EMCServiceResponse reservationResponse = WirelaneReservationService.shared().executeRequest(new POIReservationByPointRequest(point));
            if (reservationResponse instanceof POIReservationResponse) {
                point.setCurrentReservation(((POIReservationResponse) reservationResponse).first());
            }
        }
    }

    private void tryGetLogo(WirelaneChargingPoint point) throws IOException {
        // TextUtils.isEmpty treats null as empty, so a point with no provider gets no logo request
        // at all. The dimension is truncated to int and used for both sides, giving a square logo.
        if (!TextUtils.isEmpty(point.getEmp())) {
            int logoSize = (int)ResourceUtils.getDimension(R.dimen.dimen_list_item_provider_logo);
            point.setLogo(executeLogo(new LogoRequest(logoSize, logoSize, point.getEmp())).bitmap);
        }
    }

    private EMCServiceResponse executePoi(POIRequest request) throws IOException {
        HttpResponse response = httpExecutor.executeRequest(new HttpRequest.Builder(M2CApiUrlBuilder.getPoiUrl(request.evseid)).
                setMethod("GET").
                setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList()).
                build());

        if (response.successful()) {
            try {
                WirelaneChargingPoint point = jsonSerializer.deserialize(new WirelaneChargingPoint(), new JSONObject(response.getBody()), MergeClassConverter.SHARED);
                // Enrichment failures are contained: a failed logo leaves the point with a null
                // logo and a failed reservation is only logged, so the point is still returned.
                try {
                    tryGetLogo(point);
                } catch (IOException e) {
                    ServiceLog.e(logName(), e);
                    point.setLogo(null);
                }
                try {
                    tryGetReservation(point);
                } catch (IOException e) {
                    ServiceLog.e(logName(), e);
                }
                // A single point is wrapped as a one-element search result with 0 total pages and
                // a region whose two corners are both the point's location.
                return new POISearchResponse(new WirelaneChargingPoint[]{point}, 0, new WGS84Region(point.getLocation(), point.getLocation()));
            } catch (SerializationException | JSONException e) {
                throw new IOException(e);
            }
        } else {
            // Any non-successful status is raised as WirelaneRequestError carrying the response
            // code, while JSON or serialization failures above are wrapped in IOException.
            throw new WirelaneRequestError(response.responseCode());
        }
    }

    /**
     * Shared by search and list; loadLogo is only consulted when loadExtendedData is true, so a
     * request with extended data off never loads logos.
     */
    private POISearchResponse deserializePoiResponse(HttpResponse response, boolean loadExtendedData, boolean loadLogo) throws JSONException, SerializationException {
        // A null or empty body is treated as an empty array, giving a result with no points.
        JSONArray responseArray = !TextUtils.isEmpty(response.getBody()) ? new JSONArray(response.getBody()) : new JSONArray();
        // The total number of pages available
        int totalPages = 0;
        // A missing header or non-integer value leaves totalPages at 0; for example "12" yields
        // 12, while "abc" is logged and yields 0.
        if (response.getHeader("X-Total-Pages") != null) {
            try {
                totalPages = Integer.parseInt(response.getHeader("X-Total-Pages").getValue());
            } catch (NumberFormatException e) {
                ServiceLog.e(getClass().toString(), e);
            }
        }

        ArrayList<WirelaneChargingPoint> pois = new ArrayList<>(responseArray.length());
        // Region corners start from default-constructed points and fold in each location through
        // minimizeTo and maximizeTo; with no points the region is built from the two defaults.
        WGS84Point minRegionLocation = new WGS84Point();
        WGS84Point maxRegionLocation = new WGS84Point();
        for (int i = 0; i < responseArray.length(); i++) {
            JSONObject poiJson = responseArray.optJSONObject(i);
            WirelaneChargingPoint chargingPoint = jsonSerializer.deserialize(new WirelaneChargingPoint(), poiJson, MergeClassConverter.SHARED);
            pois.add(chargingPoint);
            minRegionLocation = minRegionLocation.minimizeTo(chargingPoint.getLocation());
            maxRegionLocation = maxRegionLocation.maximizeTo(chargingPoint.getLocation());
            // Enrichment runs sequentially inside the loop, so a page of N points can trigger up
            // to N logo loads and N reservation requests before the result is returned.
            if (loadExtendedData) {
                if (loadLogo) {
                    try {
                        tryGetLogo(chargingPoint);
                    } catch (IOException e) {
                        ServiceLog.e(logName(), e);
                        chargingPoint.setLogo(null);
                    }
                }

                try {
                    tryGetReservation(chargingPoint);
                } catch (IOException e) {
                    ServiceLog.e(logName(), e);
                }
            }
        }

        return new POISearchResponse(pois.toArray(new WirelaneChargingPoint[pois.size()]), totalPages, new WGS84Region(minRegionLocation, maxRegionLocation));
    }

    private EMCServiceResponse executeSearch(POISearchRequest request) throws IOException {
        // Detail flag, region, paging, search term and sort location go into the base URL; the
        // account config's root filter category is then serialized onto it by UriSerializer.
        UriSerializer uriSerializer = new UriSerializer(M2CApiUrlBuilder.getPoiSearchUrl(request.detailed, request.region, request.pageSize, request.page, request.searchTerm, request.sortLocation));
        WirelanePOIFilter filter = new WirelanePOIFilter(WirelaneAccountService.shared().getConfig().getRootFilterCategory());
        try {
            HttpResponse response = httpExecutor.executeRequest(new HttpRequest.Builder(uriSerializer.serialize(filter, MergeClassConverter.SHARED).toString()).
                    setMethod("GET").
                    setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList()).
                    build());

            if (response.successful()) {
                // request.detailed also decides whether logos and reservations are loaded for the
                // results.
                return deserializePoiResponse(response, request.detailed, request.loadLogo);
            } else {
                throw new WirelaneRequestError(response.responseCode());
            }
        } catch (JSONException | SerializationException e) {
            ServiceLog.e(getClass().toString(), e);
            throw new IOException(e);
        }
    }

    /**
     * Determines whether or not a logo is due for download.
     * @param localFileBase The logo cache key to check
     * @return true if the logo has never been downloaded or was downloaded more than a day ago.
     */
    private boolean isLogoDue(String localFileBase) {
        synchronized (logoCacheMap) {
            // Timestamps are epoch milliseconds keyed by logo file name; a missing key reads as 0
            // and counts as due. The window is 24*3600*1000 = 86,400,000 ms, so a logo stamped at
            // time t is due again at t+86,400,001.
            long logoDate = logoCacheMap.optLong(localFileBase, 0);
            return logoDate == 0 || new Date().getTime() - logoDate > 24 * 3600 * 1000L;
        }
    }

    /**
     * Returns the local logo file name in the application storage.
     * @param width The logo width in pixels.
     * @param height The logo height in pixels
     * @param emp The eMobility provider
     * @return The logo file name at the application storage.
     */
    private String getLocalLogoFileName(int width, int height, String emp) {
        // For example provider "ABC" at 48x48 gives wirelane_list_ABC_48_48.png; this name is the
        // key in the memory cache, in the timestamp map and on disk.
        return "wirelane_list_" + emp + "_" +  Integer.toString(width) + "_" + Integer.toString(height) + ".png";
    }

    /**
     * Resolves a logo from memory, then disk or network, stamping the timestamp map after every
     * attempt past the memory check so downloads for a name are spaced by the 24-hour window.
     */
    private LogoResponse executeLogo(LogoRequest request) throws IOException {
        InputStream inputStream = null;
        File logoFile = new File(WirelaneApp.i().getFilesDir(), getLocalLogoFileName(request.width, request.height, request.emp));
        Bitmap cachedBitmap;
        synchronized (logoCache){
            // A memory hit returns at once without touching the timestamp map or the file.
            cachedBitmap = logoCache.get(logoFile.getName());
            if (cachedBitmap != null) {
                ServiceLog.v("Returning cached logo " + logoFile.getName());
                return new LogoResponse(cachedBitmap);
            }
        }

        Bitmap inMemoryLogo = null;
        try {
            // Not due but no file means a recent attempt stamped the name without leaving a file,
            // so it fails fast with "Logo locked" instead of hitting the network.
            if (!isLogoDue(logoFile.getName())) {
                if (logoFile.exists()) {
                    inputStream = new FileInputStream(logoFile);
                } else {
                    throw new IOException("Logo locked " + logoFile.getName());
                }
            } else {
                // When due, the logo is downloaded even if a local file exists, which refreshes
                // stale files.
                inputStream = new URL(M2CApiUrlBuilder.getProviderLogoUrl(request.emp, request.width, request.height)).openStream();
            }
        } catch (Throwable e) {
            // in the case of an exception, we want to lock the logo as well
            synchronized (logoCacheMap) {
                try {
                    // lock the attempt to download the logo so further trials are blocked for an x amount of time
                    logoCacheMap.put(logoFile.getName(), new Date().getTime());
                    WirelaneApp.sharedPreferences().edit().putString("pref_logo_cache_map", logoCacheMap.toString()).commit();
                } catch (JSONException e1) {
                    ServiceLog.e(logName(), e1);
                }
            }
            // The caught exception is rethrown after stamping, so the caller sees the file or
            // network error while later calls within 24 hours take the locked branch.
            throw e;
        }

        if (inputStream != null) {
            // A stream that decodes to null is neither cached nor written, but is still stamped
            // below and then fails with WirelaneRequestError(0).
            inMemoryLogo = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            if (inMemoryLogo != null) {
                synchronized (logoCache){
                    logoCache.put(logoFile.getName(), inMemoryLogo);
                }
                // Checked before the stamp below: a fresh download is still due here and gets
                // written, while a logo read from an existing file is neither missing nor due, so
                // the file is not rewritten.
                if (!logoFile.exists() || isLogoDue(logoFile.getName())) {
                    FileOutputStream outputStream = new FileOutputStream(logoFile);
                    try {
                        inMemoryLogo.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    } finally {
                        outputStream.close();
                    }
                }
            }
        }

        // Stamping after a successful load means the next memory miss within 24 hours reads the
        // file instead of downloading; commit() writes the preference synchronously.
        synchronized (logoCacheMap) {
            try {
                // lock the attempt to download the logo so further trials are blocked for an x amount of time
                logoCacheMap.put(logoFile.getName(), new Date().getTime());
                WirelaneApp.sharedPreferences().edit().putString("pref_logo_cache_map", logoCacheMap.toString()).commit();
            } catch (JSONException e) {
                ServiceLog.e(logName(), e);
            }
        }

        if (inMemoryLogo == null){
            throw new WirelaneRequestError(0);
        } else {
            return new LogoResponse(inMemoryLogo);
        }
    }

    private EMCServiceResponse executeTariff(TariffRequest tariffRequest) throws IOException {
        // Tariffs are fetched by the EVSEID of the request's point; a non-successful status
        // becomes WirelaneRequestError with the response code.
        HttpResponse response = httpExecutor.executeRequest(new HttpRequest.Builder(M2CApiUrlBuilder.getTariffUrl(tariffRequest.point.getEvseid())).
                setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList()).
                setMethod("GET").
                build());

        if (response.successful()) {
            try {
                // The inherited deserialize fills the raw list using instances from createObject,
                // and the list is then copied into a typed array.
                ArrayList tariffList = new ArrayList();
                deserialize(tariffRequest, WirelaneChargingTariff.class, response.getBody(), tariffList, null);
                WirelaneChargingTariff[] tariffs = (WirelaneChargingTariff[]) tariffList.toArray(new WirelaneChargingTariff[tariffList.size()]);
                return new TariffResponse(tariffs);
            } catch (SerializationException e) {
                ServiceLog.e(getClass().toString(), e);
                throw new IOException(e);
            }
        } else {
            throw new WirelaneRequestError(response.responseCode());
        }
    }

    private EMCServiceResponse executePoiList(PoiListRequest request) throws IOException {
        try {
            // An empty EVSEID list returns an empty result without any HTTP request.
            if (request.evseids.isEmpty()) {
                return new POISearchResponse(new WirelaneChargingPoint[0]);
            } else {
                HttpResponse response = httpExecutor.executeRequest(new HttpRequest.Builder(M2CApiUrlBuilder.getPoiListUrl(request.evseids, request.pageSize, request.page)).
                        setMethod("GET").
                        setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList()).
                        build());
                if (response.successful()) {
                    // List results always load logos and reservations, unlike search, where
                    // request.detailed decides.
                    return deserializePoiResponse(response, true, true);
                } else {
                    throw new WirelaneRequestError(response.responseCode());
                }
            }
        } catch (JSONException | SerializationException e) {
            ServiceLog.e(getClass().toString(), e);
            throw new IOException(e);
        }
    }

    private EMCServiceResponse executeFavorites(FavoritesRequest request) throws IOException {
        // Passing a FavoritesRequest here compiles only because it is a PoiListRequest, so
        // favorites share the empty-list shortcut and the paged list endpoint.
        return executePoiList(request);
    }

    private POIClusterResponse executeCluster(POIClusterRequest request) throws IOException {
        ArrayList<GeoJSONFeature> fList = new ArrayList<>();
        // One request per region, run in order with the same root-category filter as search;
        // features from all regions are concatenated, and no regions means no requests and an
        // empty result.
        for (WGS84Region r : request.regions) {
            UriSerializer uriSerializer = new UriSerializer(M2CApiUrlBuilder.getPoiClusterUrl(r, request.zoom));
            WirelanePOIFilter filter = new WirelanePOIFilter(WirelaneAccountService.shared().getConfig().getRootFilterCategory());
            try {
                HttpResponse response = httpExecutor.executeRequest(new HttpRequest.Builder(uriSerializer.serialize(filter, MergeClassConverter.SHARED).toString()).
                        setMethod("GET").
                        setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList()).
                        build());

                if (response.successful()) {
                    JSONObject responseJson = new JSONObject(response.getBody());
                    // A missing features array or a failed response for any region aborts the
                    // whole call and discards features already collected, while a single malformed
                    // feature is only logged and skipped.
                    JSONArray featureArray = responseJson.getJSONArray("features");
                    for (int i = 0; i < featureArray.length(); i++) {
                        try {
                            GeoJSONFeature f = new GeoJSONFeature(featureArray.getJSONObject(i));
                            fList.add(f);
                        } catch (JSONException e) {
                            ServiceLog.e(logName(), "Coul not parse geo feature", e);
                        }
                    }

                } else {
                    throw new WirelaneRequestError(response.responseCode());
                }
            } catch (JSONException | SerializationException e) {
                ServiceLog.e(getClass().toString(), e);
                throw new IOException(e);
            }
        }

        return new POIClusterResponse(fList.toArray(new GeoJSONFeature[fList.size()]));
    }

    /**
     * Gets all the evseids of POIs that has been set as favorite.
     * @return A list of strings repoesenting all the favorite evseids
     */
    public List<String> getFavoriteEvseids() {
        synchronized (favMap) {
            ArrayList<String> evseids = new ArrayList<String>();
            // JSONObject.names() returns null for an empty object, so this early return keeps the
            // loop from dereferencing it.
            if (favMap.length() == 0) {
                return evseids;
            }

            for (int i = 0; i < favMap.names().length(); i++) {
                try {
                    evseids.add(favMap.names().get(i).toString());
                } catch (JSONException e) {
                    ServiceLog.e(e);
                }
            }

            return evseids;
        }
    }

    @Override
    protected SerializableObject createObject(Class<? extends SerializableObject> targetClass) throws SerializationException {
        // Only WirelaneChargingTariff can be created, which covers the tariff deserialize call;
        // any other class fails with CANT_CREATE_INSTANCE.
        if (WirelaneChargingTariff.class.equals(targetClass)) {
            return new WirelaneChargingTariff();
        } else {
            throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, targetClass.toString());
        }
    }

    @Override
    protected String logName() {
        // Tag given to ServiceLog by the catch blocks that call logName().
        return "POIService";
    }
}
