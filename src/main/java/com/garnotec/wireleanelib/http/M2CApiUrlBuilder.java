/*
 * Builds the request URLs, form-encoded token bodies and HTTP header lists that the library's
 * network calls use, all through static methods with no state of their own. Hosts are read by key
 * from the shared StageConfig, and path segments come from string resources. Each private base
 * method parses a host into a fresh Uri.Builder; the public methods extend it with path segments
 * and query parameters and turn it into a string. Header helpers pair with these URLs: JSON API
 * calls carry the app token, a new correlation id, language, device id and an optional bearer
 * token, while token calls use Basic authorization with a form body.
 */
package com.garnotec.wireleanelib.http;

import android.net.Uri;
import android.text.TextUtils;

import com.garnotec.android.sdk.content.StageConfig;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.math.WGS84Point;
import com.garnotec.android.sdk.math.WGS84Region;
import com.garnotec.android.sdk.net.HttpHeader;
import com.garnotec.android.sdk.util.CollectionsUtils;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.WirelaneApp;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.data.account.AccessToken;
import com.garnotec.wireleanelib.data.account.Receipt;
import com.garnotec.wireleanelib.data.rfid.RFIDCard;
import com.garnotec.wireleanelib.data.session.WirelaneChargingSession;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * A static helper class for API requests URL building
 * 
 */
public final class M2CApiUrlBuilder {

    /**
     * Header values shared by the header list builders below; the URL-encoded content type matches
     * the bodies produced by the token body methods.
     */
    private static final String CACHE_CONTROL_NONE = "no-cache";
    private static final String CONTENT_JSON = "application/json";
    private static final String CONTENT_URLENCODED = "application/x-www-form-urlencoded";

    /**
     * Header names used by the list builders below, public so callers can read or set the same
     * headers by the same spelling.
     */
    public static final String HEADER_APP_TOKEN = "X-Auth-Token";
    public static final String HEADER_DEVICE_ID = "X-Device-Id";
    public static final String HEADER_REQUEST_ID = "X-Correlation-Id";
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_ACCEPT_LANGUAGE = "Accept-Language";
    public static final String HEADER_CUSTOMER_ID = "X-Authenticated-Userid";
    public static final String HEADER_AUTHORIZATION = "Authorization";
    public static final String HEADER_CACHE_CONTROL = "Cache-Control";

    /**
     * Prefixes are joined directly to a credential, so the trailing space is the separator between
     * scheme and value; Basic takes the configured auth token, Bearer an account key or access
     * token.
     */
    private static final String AUTHORIZATION_BASIC_PREFIX = "Basic ";
    private static final String AUTHORIZATION_BEARER_PREFIX = "Bearer ";

    /**
     * Comma-separated field selection sent as the "fields" query parameter; the detail list starts
     * with every short field and adds station, address, plug and opening-hour fields, so a detail
     * response asks for a superset of a short one.
     */
    private static final String POI_SHORT_FIELDS = "evseid,charging_point_id,longitude,latitude,status,charging_provider";
    private static final String POI_DETAIL_FIELDS = POI_SHORT_FIELDS +
            ",charging_station_id,display_id,emp,cpo,plug_types,charging_type,power,voltage,authentication_types," +
            "country,city,zip_code,street,house_number,reservable,distance,opening_hours";


    /**
     * Private constructor keeps the class from being instantiated; every member is static.
     */
    private M2CApiUrlBuilder() {
    };

    /**
     * A random UUID string per call, so each header list built by getBaseApiHeaderList carries its
     * own correlation id.
     */
    private static String generateRequestId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Used for getting base for all api requests
     * @return - builder with apiEndpoint and apiBase
     */
    private static Uri.Builder getApiBase() {
        // Each call parses the host again and returns a new builder, so a caller appending
        // segments never changes the base another caller gets; appendEncodedPath inserts the
        // resource text as is, so slashes in it become path separators.
        return Uri.parse(StageConfig.shared().get("api_host"))
                .buildUpon().appendEncodedPath(ResourceUtils.getString(R.string.url_path_api_base));
    }

    /**
     * Used for getting translation base
     * @return - builder with localization host and translations path
     */
    private static Uri.Builder getTranslationBase() {
        // Translations read their own host key rather than api_host, so they can point at a
        // different server from the API.
        return Uri.parse(StageConfig.shared().get("localization_api_host"))
                .buildUpon().appendEncodedPath(ResourceUtils.getString(R.string.url_path_api_translations));
    }

    /**
     * Used for getting base for all api points requests
     * @return - builder with apiEndpoint, apiBase and poiBase
     */
    private static Uri.Builder getPOIBase() {
        // The points, account, sessions, tariff, RFID, receipts and domains bases all extend
        // getApiBase, so they share its host and base path and differ only in the appended
        // resource segment.
        return getApiBase().appendEncodedPath(ResourceUtils.getString(R.string.url_path_api_points));
    }

    /**
     * Used for getting base for all api account requests
     * @return - builder with apiEndpoint, apiBase and accountBase
     */
    private static Uri.Builder getAccountBase() {
        return getApiBase().appendEncodedPath(ResourceUtils.getString(R.string.url_path_api_account));
    }

    /**
     * Used for getting base for all api sessions requests
     * @return - builder with apiEndpoint, apiBase and sessionsBase
     */
    private static Uri.Builder getSessionsBase() {
        return getApiBase().appendEncodedPath(ResourceUtils.getString(R.string.url_path_api_sessions));
    }

    /**
     * Used for getting base for all api authorization requests
     * @return - builder with authorizationEndpoint and authTokenBase
     */
    private static Uri.Builder getAuthTokenBase() {
        // Token requests use the separate auth_host key; the body methods below also start from
        // this base, but only to reuse its query encoding.
        return Uri.parse(StageConfig.shared().get("auth_host"))
                .buildUpon().appendEncodedPath(ResourceUtils.getString(R.string.url_path_auth_token));
    }

    /**
     * Used for getting base for all api tariffs requests
     * @return - builder with apiEndpoint, apiBase and tariffPath
     */
    private static Uri.Builder getTariffBase() {
        return getApiBase().appendEncodedPath(ResourceUtils.getString(R.string.url_path_api_tariffs));
    }

    /**
     * Used for getting base for all config requests
     * @return - builder with config_host and config path
     */
    private static Uri.Builder getConfigBase() {
        // The config base comes from its own host key, config_host, independent of the API host.
        return Uri.parse(StageConfig.shared().get("config_host")).
                buildUpon().appendEncodedPath(ResourceUtils.getString(R.string.url_path_config));
    }


    /**
     * @return - base for all rfid requests urls
     */
    private static Uri.Builder getRFIDBase() {
        return getApiBase().appendEncodedPath(ResourceUtils.getString(R.string.url_path_api_rfid_cards));
    }

    /**
     * @return - base for all receipts requests urls
     */
    private static Uri.Builder getReceiptsBase() {
        return getApiBase().appendEncodedPath(ResourceUtils.getString(R.string.url_path_api_receipts));
    }

    private static Uri.Builder getDomainsBase() {
        return getApiBase().appendEncodedPath(ResourceUtils.getString(R.string.url_path_api_domains));
    }

    /********************************
     * STAND ALONE SUB-ROUTES *
     ********************************/

    /**
     * @return payment account regisration internal url
     */
    public static String getInternalPaymentRegistrationUrl() {
        return new Uri.Builder().scheme(ResourceUtils.getString(R.string.app_scheme)).authority("payment_register").build().toString();
    }

    /********************************
     * EXTERNAL APPLICATION URLS WITH CALLBACKS *
     ********************************/

    /**
     * @param param - params for creating string
     * @return - string for paramType
     */
    private static String createParamList(String[] param) {
        StringBuffer paramList = new StringBuffer();
        for (int i = 0; i < param.length; i++) {
            paramList.append(param[i]);
            if (i != param.length - 1) paramList.append(",");
        }
        return paramList.toString();
    }

    public static String getExternalRegistrationUrl(Class<?> containerActivity) {
        try {
            // Both app URLs are URL-decoded first because appendQueryParameter percent-encodes its
            // value; passing an already encoded link would escape its percent signs a second time.
            return Uri.parse(StageConfig.shared().get("external_registration"))
                    .buildUpon()
                    .appendQueryParameter("return_url", URLDecoder.decode(AppUrlApiBuilder.getAppInternalRegistrationUrl(containerActivity), "UTF-8"))
                    .appendQueryParameter("cancel_url", URLDecoder.decode(AppUrlApiBuilder.getAppInternalCancelOperationUrl(containerActivity), "UTF-8"))
                    .build().toString();
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected;
            // it is rethrown unchecked so callers need no try block.
            throw new RuntimeException(e);
        }
    }

    public static String getExternalSessionsStartUrl(Uri qrLinkUrl, Class<?> containerActivity) {
        // The callback parameters are appended to the scanned QR link, keeping whatever path and
        // query it already has.
        return qrLinkUrl.buildUpon()
                .appendQueryParameter("return_url", AppUrlApiBuilder.getAppInternalSessionUrl(containerActivity))
                .appendQueryParameter("cancel_url",AppUrlApiBuilder.getAppInternalCancelOperationUrl(containerActivity))
                .build().toString();
    }

    public static String getExternalSessionSupportUrl() {
        // Returns the configured URL as given; parsing and printing only round-trip it.
        return Uri.parse(StageConfig.shared().get("session_support"))
                .toString();
    }

    public static String getExternalPaymentManagementUrl(Class<?> containerActivity) {
        // Tenant and email are read from the current account at call time; all four values are
        // percent-encoded by the builder.
        return Uri.parse(StageConfig.shared().get("payment_management_webview"))
                .buildUpon()
                .appendQueryParameter("return_url", AppUrlApiBuilder.getAppInternalPaymentUrl(containerActivity))
                .appendQueryParameter("cancel_url", AppUrlApiBuilder.getAppInternalCancelOperationUrl(containerActivity))
                .appendQueryParameter("tenant", WirelaneAccountService.shared().getCurrentAccount().getTenantKey())
                .appendQueryParameter("email", WirelaneAccountService.shared().getCurrentAccount().getAccountName())
                .build().toString();
    }

    /********************************
     * CONFIG REQUESTS *
     ********************************/
    public static String getConfigUrl() {
        // The language code of the current locale, for example "de", is sent as the location
        // parameter.
        return getConfigBase()
                .appendQueryParameter("location", ResourceUtils.getCurrentLocale().getLanguage())
                .toString();
    }

    /********************************
     * API POI CALLS *
     ********************************/

    /**
     * Used for getting POI map markers in certain region
     * @param isDetailRequest -  to query short or detail POI schemas
     * @param region - map region coordinates
     * @param pageSize - results page size
     * @return - requestUrl for POI map markers fields and region
     * @param currentPage - requested page for results pagination
     * @param filter - additional query to perform search
     * @param location - current location to sort results by distance
     */
    public static String getPoiSearchUrl(boolean isDetailRequest, WGS84Region region, int pageSize, int currentPage, String filter, WGS84Point location) {
        // Page size and field schema are always sent; region, sort location, page and search are
        // each optional and are left out of the URL when absent.
        Uri.Builder requestUrlBuilder = getPOIBase();
        requestUrlBuilder.appendQueryParameter("page_size", Integer.toString(pageSize));
        requestUrlBuilder.appendQueryParameter("fields", isDetailRequest ? POI_DETAIL_FIELDS : POI_SHORT_FIELDS);

        if (region != null) {
            WGS84Point southWest = region.getSouthWest().toFloatPrecision();
            WGS84Point northEast = region.getNorthEast().toFloatPrecision();

            // Formatting with Locale.US forces a dot decimal separator whatever the device
            // language, and %.10f pads to ten decimals, so 48.1 becomes "48.1000000000".
            requestUrlBuilder.appendQueryParameter("south_west_lat", String.format(Locale.US, "%.10f", southWest.lat));
            requestUrlBuilder.appendQueryParameter("south_west_lon", String.format(Locale.US, "%.10f", southWest.lon));
            requestUrlBuilder.appendQueryParameter("north_east_lat", String.format(Locale.US, "%.10f", northEast.lat));
            requestUrlBuilder.appendQueryParameter("north_east_lon", String.format(Locale.US, "%.10f", northEast.lon));
        }

        // With a location the results are ordered by distance from that point; without one no sort
        // coordinates or order_by parameter are sent.
        if (location != null) {
            requestUrlBuilder
                    .appendQueryParameter("sort_lat",String.format(Locale.US, "%.10f", location.toFloatPrecision().lat))
                    .appendQueryParameter("sort_lon", String.format(Locale.US, "%.10f", location.toFloatPrecision().lon))
                    .appendQueryParameter("order_by", "distance");
        }

        // A page of zero or less leaves the page parameter out, and a null or empty filter leaves
        // out search.
        if (currentPage > 0) requestUrlBuilder.appendQueryParameter("page", Integer.toString(currentPage));
        if (!TextUtils.isEmpty(filter)) requestUrlBuilder.appendQueryParameter("search", filter);

        return requestUrlBuilder.build().toString();
    }

    public static String getPoiListUrl(Collection<String> evseIds, int pageSize, int currentPage) {
        // Unlike the search URL this always asks for the detail fields and restricts results to
        // the given EVSE ids joined by commas, so ids "A" and "B" become the value "A,B"; an empty
        // collection gives an empty evseid value.
        return getPOIBase()
                .appendQueryParameter("current_page", Integer.toString(currentPage))
                .appendQueryParameter("page_size", Integer.toString(pageSize))
                .appendQueryParameter("fields", POI_DETAIL_FIELDS)
                .appendQueryParameter("evseid", TextUtils.join(",", evseIds))
                .build().toString();
    }


    public static String getPoiClusterUrl(WGS84Region region, int zoomLevel) {
        // The region is required here, unlike getPoiSearchUrl; its bounds are formatted as in the
        // search URL and sent to the cluster sub-path together with the zoom level.
        WGS84Point southWest = region.getSouthWest().toFloatPrecision();
        WGS84Point northEast = region.getNorthEast().toFloatPrecision();

        return getPOIBase()
                .appendPath("cluster")
                .appendQueryParameter("south_west_lat", String.format(Locale.US, "%.10f", southWest.lat))
                .appendQueryParameter("south_west_lon", String.format(Locale.US, "%.10f", southWest.lon))
                .appendQueryParameter("north_east_lat", String.format(Locale.US, "%.10f", northEast.lat))
                .appendQueryParameter("north_east_lon", String.format(Locale.US, "%.10f", northEast.lon))
                .appendQueryParameter("zoom", Integer.toString(zoomLevel))
                .build().toString();
    }


    /**
     * Used for getting request url to retrieve poi with specific Id
     * @param evseId -  point Id
     * @return - requestUrl to retrieve poi with specific Id
     */
    public static String getPoiUrl(String evseId) {
        // The id is appended with appendEncodedPath and so is not escaped; an id containing a
        // slash or other reserved character would change the path, so callers must pass a
        // path-safe value.
        return getPOIBase()
                .appendEncodedPath(ResourceUtils.getString(R.string.url_path_api_points_evseid))
                .appendEncodedPath(evseId)
                .build().toString();
    }

    /**
     * Used for getting request url to start specific charging session
     * @param evseid - point Id
     * @return - requstUrl to start specific charging session
     */
    public static String getStartChargingSessionUrl(String evseid){
        // Start, stop, reservation and support URLs are complete configured URLs rather than paths
        // under getApiBase; the EVSE id is added as an unescaped path segment.
        return Uri.parse(StageConfig.shared().get("startsession_url"))
                .buildUpon()
                .appendEncodedPath(evseid)
                .build().toString();
    }

    /**
     * Used for getting stop charging session request url to stop charging session
     * @return - requstUrl to stop charging session
     */
    public static String getSessionStopUrl() {
        return Uri.parse(StageConfig.shared().get("stopsession_url"))
                .toString();
    }

    /**
     * Used for getting request url to pull info about a charging session
     * @param sessionId
     * @return - requstUrl to pull info about session
     */
    public static String getSessionPullUrl(String sessionId) {
        // The session id follows a fixed sub-path from resources and is appended unescaped as
        // well.
        return getSessionsBase()
                .appendEncodedPath(ResourceUtils.getString(R.string.url_path_api_sessions_id))
                .appendEncodedPath(sessionId)
                .build().toString();
    }

    public static String getUserSessionsUrl(int page, int pageSize, String dateStart, String dateEnd, String filter, WirelaneChargingSession.SessionState[] sessionStatus) {
        // Paging and newest-first ordering by creationDate are always present; the status, date
        // and search filters below are added only when supplied.
        Uri.Builder userSessionsUrl = getSessionsBase()
                .appendQueryParameter("page", Integer.toString(page))
                .appendQueryParameter("page_size", Integer.toString(pageSize))
                .appendQueryParameter("order_direction", "desc")
                .appendQueryParameter("order_by", "creationDate");

        // Each state is mapped to its server spelling and joined with commas and no trailing
        // separator, so two states give "a,b"; the hasNext check after each item decides whether a
        // comma follows.
        if (!CollectionsUtils.isEmpty(sessionStatus)) {
            StringBuilder sb = new StringBuilder();
            for (Iterator<WirelaneChargingSession.SessionState> itt = new CollectionsUtils.ArrayIter<>(sessionStatus); itt.hasNext(); ) {
                WirelaneChargingSession.SessionState state = itt.next();
                sb.append(WirelaneChargingSession.SessionState.serverValueOf(state));
                if (itt.hasNext()) sb.append(",");
            }
            userSessionsUrl.appendQueryParameter("status", sb.toString());
        }
        // Dates are passed through as given, so callers must already format them the way the
        // server expects.
        if(!TextUtils.isEmpty(dateStart)) userSessionsUrl.appendQueryParameter("date_picker_since", dateStart);
        if(!TextUtils.isEmpty(dateEnd)) userSessionsUrl.appendQueryParameter("date_picker_until", dateEnd);
        if(!TextUtils.isEmpty(filter)) userSessionsUrl.appendQueryParameter("search", filter);

        return userSessionsUrl.build().toString();
    }

    private static String getLogoTransformPath(int width, int height) {
        // Width is always present and height is added only when positive, so (100, 0) gives
        // "w_100" and (100, 50) gives "w_100,h_50".
        String out = "w_" + Integer.toString(width);
        if (height > 0) out += ",h_" + Integer.toString(height);
        return out;
    }

    private static String getLogoResourcePath(String drawableResourcePrefix, String extension) {
        // For prefix "abc" and extension "png" the file name is "wirelane_list_abc.png".
        return "wirelane_list_" + drawableResourcePrefix + "." + extension;
    }

    public static String getProviderLogoUrl(String providerLogoUrl, int width, int height) {
        // The providerLogoUrl argument is used only as the file name prefix; the path is the cloud
        // segment, the image segment, the size transform, "wirelane" and then the file name, all
        // appended unescaped.
        return Uri.parse(StageConfig.shared().get("logo_host"))
                .buildUpon()
                .appendEncodedPath(ResourceUtils.getString(R.string.url_logo_path_cloud))
                .appendEncodedPath(ResourceUtils.getString(R.string.url_logo_path_image))
                .appendEncodedPath(getLogoTransformPath(width, height))
                .appendEncodedPath("wirelane")
                .appendEncodedPath(getLogoResourcePath(providerLogoUrl, "png"))
                .build().toString();
    }

    /********************************
     * API TARIFF CALLS *
     ********************************/
    public static String getTariffUrl(String evseId) {
        // Tariffs sit below the same points-by-id path that getPoiUrl builds, with "tariffs" as
        // the last segment.
        Uri.Builder uri = getPOIBase()
                .appendEncodedPath(ResourceUtils.getString(R.string.url_path_api_points_evseid)).appendEncodedPath(evseId)
                .appendEncodedPath("tariffs");
        // Apps running without accounts ask for the unregistered customer tariffs; otherwise no
        // customer_type parameter is sent.
        if (WirelaneApp.isNonAccountApp()) {
            uri.appendQueryParameter("customer_type", "unregistered");
        }
        return uri.build().toString();

    }

    /********************************
     * NETWORK HEADER HELPERS *
     ********************************/
    public static Map<String, String> getBaseWebViewHeaderList() {
        // Returned as a plain map for web views rather than HttpHeader objects; the bearer value
        // is the current account's auth key, read at call time.
        Map<String, String> headerList = new HashMap<String, String>();
        headerList.put(HEADER_ACCEPT_LANGUAGE, ResourceUtils.getCurrentLocale().getLanguage());
        headerList.put(HEADER_AUTHORIZATION, AUTHORIZATION_BEARER_PREFIX + WirelaneAccountService.shared().getCurrentAccount().getAuthKey());
        return headerList;
    }

    public static String getAccountUrl() {
        return getAccountBase().build().toString();
    }

    public static String getSubscriptionUrl() {
        // Account sub-resources are fixed segments appended to the account base, with nothing
        // escaped.
        return getAccountBase().appendEncodedPath("subscriptions").build().toString();
    }

    public static String getAccountCheckEmailUrl() {
        return getAccountBase().appendEncodedPath(ResourceUtils
                .getString(R.string.url_path_api_account_check_email)).build().toString();
    }

    public static String getAccountPasswordResetUrl() {
        return getAccountBase().appendEncodedPath(ResourceUtils
                .getString(R.string.url_path_api_account_reset_password)).build().toString();
    }

    public static String getAccountPaymentMethodsUrl() {
        return getAccountBase().appendEncodedPath(ResourceUtils
                .getString(R.string.url_path_api_payment_methods)).build().toString();
    }

    public static String getStartReservationUrl(String evseid){
        return Uri.parse(StageConfig.shared().get("reservationstart_url"))
                .buildUpon()
                .appendEncodedPath(evseid)
                .toString();
    }

    public static String getReservationByPointIdUrl(String evseid){
        return Uri.parse(StageConfig.shared().get("reservationpoint_url"))
                .buildUpon()
                .appendEncodedPath(evseid)
                .toString();
    }
    public static String getReservationByIdUrl(String reservationId){
        return Uri.parse(StageConfig.shared().get("reservationid_url"))
                .buildUpon()
                .appendEncodedPath(reservationId)
                .toString();
    }

    public static String getCancelReservationUrl(){
        return Uri.parse(StageConfig.shared().get("reservationstop_url"))
                .toString();
    }

    public static String getReservationListUrl(){
        return Uri.parse(StageConfig.shared().get("reservationlist_url"))
                .toString();
    }

    public static String getAccountPasswordUrl() {
        return getAccountBase().appendEncodedPath(ResourceUtils
                .getString(R.string.url_path_api_account_password)).build().toString();
    }

    /********************************
     * RFID CALLS *
     ********************************/

    /**
     * Creates url for getting user's rfid list
     */
    public static String getRFIDCardsListUrl() {
        // The bare RFID base, with no further path, lists the user's cards.
        return getRFIDBase().build().toString();
    }

    /**
     * Creates url for deactivating rfid card
     *
     * @param rfidCard rfid card for deactivating
     */

    public static String getRFIDDeactivateUrl(RFIDCard rfidCard) {
        // The card number sits between the id sub-path and the deactivation segment and is
        // appended unescaped; getRFIDEditUrl produces the same URL without the final segment.
        return getRFIDBase()
                .appendEncodedPath(ResourceUtils.getString(R.string.url_path_api_rfid_id))
                .appendEncodedPath(rfidCard.getNumber())
                .appendEncodedPath(ResourceUtils.getString(R.string.url_path_api_rfid_deactivation))
                .build().toString();
    }

    /**
     * Creates url for activating rfid card
     */

    public static String getRFIDActivateUrl() {
        return getRFIDBase()
                .appendEncodedPath(ResourceUtils.getString(R.string.url_path_api_rfid_activation))
                .build().toString();
    }

    /**
     * Creates url for editing rfid card
     *
     * @param rfidCard card for editing
     */

    public static String getRFIDEditUrl(RFIDCard rfidCard) {
        return getRFIDBase()
                .appendEncodedPath(ResourceUtils.getString(R.string.url_path_api_rfid_id))
                .appendEncodedPath(rfidCard.getNumber())
                .build().toString();
    }

    /**
     * Creates url for getting list of placed rfid orders
     *
     * @param pageCurrent - current page
     * @param pageSize    - size of results page
     */
    public static String getRFIDOrdersListUrl(int pageCurrent, int pageSize) {
        // Orders are requested newest first by time; getRFIDPlaceOrderUrl uses the same orders
        // path without query parameters.
        return getRFIDBase()
                .appendEncodedPath(ResourceUtils.getString(R.string.url_path_api_rfid_orders))
                .appendQueryParameter("page", Integer.toString(pageCurrent))
                .appendQueryParameter("page_size", Integer.toString(pageSize))
                .appendQueryParameter("order_by", "time")
                .appendQueryParameter("order_direction", "desc")
                .build().toString();
    }

    /**
     * Creates url for getting list of user receipts
     *
     * @param pageCurrent - current page
     * @param pageSize    - size of results page
     */
    public static String getReceiptsListUrl(int pageCurrent, int pageSize) {
        // Receipts are paged and ordered by date, newest first.
        return getReceiptsBase()
                .appendQueryParameter("page", Integer.toString(pageCurrent))
                .appendQueryParameter("page_size", Integer.toString(pageSize))
                .appendQueryParameter("order_by", "date")
                .appendQueryParameter("order_direction", "desc")
                .build().toString();
    }

    /**
     * Creates url for getting single receipt document
     *
     * @param receipt
     */
    public static String getReceiptDownloadUrl(Receipt receipt) {
        // The receipt id is appended unescaped after the fixed id sub-path.
        return getReceiptsBase()
                .appendEncodedPath(ResourceUtils.getString(R.string.url_path_api_receipts_id))
                .appendEncodedPath(receipt.getId())
                .build().toString();
    }

    /**
     * Creates url for placing RFID order
     */
    public static String getRFIDPlaceOrderUrl() {
        return getRFIDBase()
                .appendEncodedPath(ResourceUtils.getString(R.string.url_path_api_rfid_orders))
                .build().toString();
    }

    /**
     * Creates url for a single RFID card
     */
    public static String getRFIDCardUrl(String rfid) {
        // Same shape as getRFIDEditUrl, but takes the card number directly instead of a card
        // object.
        return getRFIDBase()
                .appendEncodedPath(ResourceUtils.getString(R.string.url_path_api_rfid_id))
                .appendEncodedPath(rfid)
                .build().toString();
    }

    /********************************
     * DOMAIN CALLS *
     ********************************/

    public static String getDomainConfigUrl(String domain) {
        // The domain name becomes a raw path segment after the domains base.
        return getDomainsBase()
                .appendEncodedPath(domain)
                .build().toString();
    }

    /********************************
     * TRANSLATIONS CALLS *
     ********************************/

    public static String getTranslationUrl(String file, String[] locales, Long date) {
        // Languages are comma-joined, so {"de","en"} gives "de,en" and an empty array gives an
        // empty language value.
        Uri.Builder builder = getTranslationBase()
                .appendQueryParameter("file", file)
                .appendQueryParameter("language", TextUtils.join(",", locales));
        // A null date requests translations with no updated_after filter; otherwise the
        // epoch-milliseconds value is printed in UTC, so 0 becomes "1970-01-01 00:00:00".
        if (date != null) {
            // A new formatter per call, because SimpleDateFormat instances must not be shared
            // across threads; the UTC zone keeps the output independent of the device time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            builder.appendQueryParameter("updated_after", sdf.format(new Date(date)));
        }
        return builder.build().toString();
    }

    /********************************
     * NETWORK HEADER HELPERS *
     ********************************/

    /**
     * @return- list of HTTP headers for making api requests with custom bearerToken
     */
    public static ArrayList<HttpHeader> getBaseApiHeaderList(AccessToken bearerToken) {
        // Headers are added as app token from stage config, JSON content type, a fresh correlation
        // id, language and the device id from the account service config; the authorization header
        // comes last and only for a non-null token, so a null token yields five headers.
        ArrayList<HttpHeader> headerList = new ArrayList<HttpHeader>();
        headerList.add(new HttpHeader(HEADER_APP_TOKEN, StageConfig.shared().get("api_token")));
        headerList.add(new HttpHeader(HEADER_CONTENT_TYPE, CONTENT_JSON));
        headerList.add(new HttpHeader(HEADER_REQUEST_ID, generateRequestId()));
        headerList.add(new HttpHeader(HEADER_ACCEPT_LANGUAGE, ResourceUtils.getCurrentLocale().getLanguage()));
        headerList.add(new HttpHeader(HEADER_DEVICE_ID, WirelaneAccountService.shared().getConfig().getApp_id()));
        if (bearerToken != null) {
            headerList.add(new HttpHeader(HEADER_AUTHORIZATION, AUTHORIZATION_BEARER_PREFIX + bearerToken.getAccess_token()));
        }
        return headerList;
    }

    /**
     * @return- list of HTTP headers for making api requests
     */
    public static ArrayList<HttpHeader> getBaseApiHeaderList() {
        // Passes the current account's token to the overload above; if that token is null the list
        // carries no authorization header.
        return getBaseApiHeaderList(WirelaneAccountService.shared().getCurrentAccount().getToken());
    }

    /********************************
     * AUTHORIZATION API CALLS *
     ********************************/

    /**
     * Used for getting authorization url
     * @return -  authorization url
     */
    public static String getAccessTokenUrl() {
        // The token endpoint itself, with no query parameters.
        return getAuthTokenBase().build().toString();
    }

    /**
     * Used for creating request body for application access token
     * @return - encoded request for application access token
     */
    public static String getAppAuthTokenBody() {
        // The builder only form-encodes the pairs: getEncodedQuery drops scheme, host and path and
        // returns "grant_type=client_credentials&scope=..." as the POST body, matching the
        // URL-encoded content type set in getAuthApiHeaderList.
        return getAuthTokenBase()
                .appendQueryParameter("grant_type", "client_credentials")
                .appendQueryParameter("scope", ResourceUtils.getString(R.string.app_token_scope))
                .build().getEncodedQuery();
    }

    /**
     * @param refreshToken - current refresh token
     * @return- request body for token refresh
     */
    public static String getRefreshAuthTokenBody(String refreshToken) {
        // Same technique as the app token body; appendQueryParameter percent-encodes the refresh
        // token, so characters such as + or / in it survive form decoding.
        return getAuthTokenBase()
                .appendQueryParameter("grant_type", "refresh_token")
                .appendQueryParameter("refresh_token", refreshToken)
                .build().getEncodedQuery();
    }
    /**
     * @param userName
     * @param password
     * @return- request body for user token
     */
    public static String getUserTokenBody(String userName, String password, String tenant) {
        // Username, password and tenant are percent-encoded into the body in this fixed order,
        // together with the password grant type and a token response type.
        return getAuthTokenBase()
                .appendQueryParameter("username", userName)
                .appendQueryParameter("password", password)
                .appendQueryParameter("grant_type", "password")
                .appendQueryParameter("tenant", tenant)
                .appendQueryParameter("response_type", "token")
                .build().getEncodedQuery();
    }

    /**
     * @return - list of http headers to perform authorization calls
     */
    public static ArrayList<HttpHeader> getAuthApiHeaderList() {
        ArrayList<HttpHeader> headerList = new ArrayList<HttpHeader>();
        // The configured auth_token value is used after the Basic prefix exactly as stored;
        // caching is switched off so token responses are not reused.
        headerList.add(new HttpHeader(HEADER_AUTHORIZATION, AUTHORIZATION_BASIC_PREFIX + StageConfig.shared().get("auth_token")));
        headerList.add(new HttpHeader(HEADER_CACHE_CONTROL, CACHE_CONTROL_NONE));
        headerList.add(new HttpHeader(HEADER_CONTENT_TYPE, CONTENT_URLENCODED));
        return headerList;
    }

    /********************************
     * TRANSLATIONS API CALLS *
     ********************************/
    public static ArrayList<HttpHeader> getTranslationApiHeaderList(String bearerToken) {
        // Unlike the API list, no content type, correlation id or device id is added; the caller
        // supplies the bearer token directly.
        ArrayList<HttpHeader> headerList = new ArrayList<HttpHeader>();
        headerList.add(new HttpHeader(HEADER_AUTHORIZATION, AUTHORIZATION_BEARER_PREFIX + bearerToken));
        headerList.add(new HttpHeader(HEADER_CACHE_CONTROL, CACHE_CONTROL_NONE));
        return headerList;
    }

}
