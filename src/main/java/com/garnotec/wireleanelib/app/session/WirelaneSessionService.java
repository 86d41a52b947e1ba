/*
 * Runs charging sessions against a remote API: it starts, stops, pulls and lists sessions, and it
 * supplies notification text for session pushes. executeRequest first refreshes the account token
 * if one is due, then dispatches on the request type. Start and stop both end by pulling the
 * session. The pull updates the map from charging point to active session, persists that map,
 * attaches a tariff and may write a local JSON copy of the session. Listing merges those local
 * copies, on page one only, with a page from the server. The mapping JSON object is shared state,
 * and reads and writes of its entries synchronize on it.
 */
package com.garnotec.wireleanelib.app.session;

import android.content.Intent;
import android.text.TextUtils;

import com.garnotec.android.sdk.app.EMCApplication;
import com.garnotec.android.sdk.app.EMCService;
import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.io.IOUtils;
import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.ISO8601DateConverter;
import com.garnotec.android.sdk.lang.MergeClassConverter;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.net.HttpExecutor;
import com.garnotec.android.sdk.net.HttpHeader;
import com.garnotec.android.sdk.net.HttpRequest;
import com.garnotec.android.sdk.net.HttpResponse;
import com.garnotec.android.sdk.util.CollectionsUtils;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.WirelaneApp;
import com.garnotec.wireleanelib.app.account.AccountRefreshRequest;
import com.garnotec.wireleanelib.app.account.SaveConfigRequest;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.app.notification.NotificationDecorator;
import com.garnotec.wireleanelib.app.notification.NotificationService;
import com.garnotec.wireleanelib.app.poi.LogoRequest;
import com.garnotec.wireleanelib.app.poi.LogoResponse;
import com.garnotec.wireleanelib.app.poi.TariffRequest;
import com.garnotec.wireleanelib.app.poi.TariffResponse;
import com.garnotec.wireleanelib.app.poi.WirelanePOIService;
import com.garnotec.wireleanelib.core.WirelaneRequestError;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingPoint;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingTariff;
import com.garnotec.wireleanelib.data.session.WirelaneChargingSession;
import com.garnotec.wireleanelib.data.session.WirelaneSessionAuthorization;
import com.garnotec.wireleanelib.http.M2CApiUrlBuilder;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the session requests, it implements the notification callbacks. These build a title, a
 * body and a broadcast Intent from a push data map keyed by "session_id" and "status".
 */
public final class WirelaneSessionService extends EMCService implements NotificationDecorator {
    
    /**
     * Broadcast action and extra used by getNotificationBroadcast to hand the pushed session id to
     * receivers.
     */
    public static final String ACTION_SESSION_UPDATE = "WirelaneSessionService.ACTION_SESSION_UPDATE";
    public static final String EXTRA_SESSION_ID = "WirelaneSessionService.EXTRA_SESSION_ID";
    /**
     * Created on the first call to shared() and reused after that.
     */
    private static WirelaneSessionService inst;
    private static final String MAPPED_SESSIONS = "mapped_sessions";
    /**
     * A push topic is this prefix plus a session id, so session "s1" uses the topic
     * "charging_session_s1".
     */
    private static final String SESSION_TOPIC_PREFIX = "charging_session_";
    private final HttpExecutor httpExecutor = new HttpExecutor();
    private final JSONSerializer jsonSerializer = new JSONSerializer();
    /**
     * Maps an EVSE (charging point) id to the id of the session currently active on it. It is kept
     * as JSON so it can be stored as one preferences string under MAPPED_SESSIONS.
     */
    private final JSONObject mappedSessions;

    /**
     * Restores the mapping from shared preferences. If the key is missing, or the stored text is
     * not valid JSON, the service starts with an empty mapping.
     */
    public WirelaneSessionService() {
        super(1);
        if (WirelaneApp.sharedPreferences().contains(MAPPED_SESSIONS)) {
            JSONObject storedMapping;
            try {
                storedMapping = new JSONObject(WirelaneApp.sharedPreferences().getString(MAPPED_SESSIONS, "{}"));
            } catch (JSONException e) {
                // A corrupt stored mapping is logged and discarded rather than failing
                // construction of the service.
                ServiceLog.e(logName(), e);
                storedMapping = new JSONObject();
            }
            this.mappedSessions = storedMapping;
            return;
        }
        this.mappedSessions = new JSONObject();
    }

    @Override
    protected String logName() {
        return "Session service";
    }

    public static WirelaneSessionService shared() {
        if (inst == null) {
            inst = new WirelaneSessionService();
        }
        return inst;
    }

    /**
     * Refreshes through the account service only when the current token reports that a refresh is
     * due. An IOException from the refresh propagates and aborts the request that called this.
     */
    private void ensureToken() throws IOException {
        if (WirelaneAccountService.shared().getCurrentAccount().getToken().isRefreshDue()) {
            WirelaneAccountService.shared().executeRequest(new AccountRefreshRequest());
        }
    }

    /**
     * optString yields an empty string, not null, when the point has no mapped session. Callers
     * therefore test for emptiness.
     */
    public String getMappedSession(String cpId) {
        String optString;
        synchronized (this.mappedSessions) {
            optString = this.mappedSessions.optString(cpId);
        }
        return optString;
    }

    @Override
    public EMCServiceResponse executeRequest(EMCServiceRequest request) throws IOException {
        // The token check runs before dispatch, so every request type uses a fresh token. An
        // unknown request type still triggers a refresh before it fails with IOException.
        ensureToken();
        if (request instanceof SessionStartRequest) {
            return executeStart((SessionStartRequest) request);
        }
        if (request instanceof SessionPullRequest) {
            return executePull((SessionPullRequest) request);
        }
        if (request instanceof SessionStopRequest) {
            return executeStop((SessionStopRequest) request);
        }
        if (request instanceof SessionListRequest) {
            return executeSessionList((SessionListRequest) request);
        }
        throw new IOException("Unknown request " + request.getClass().toString());
    }

    /**
     * Same lookup as getMappedSession: it returns the mapped session id, or an empty string.
     */
    public String getMappedSessionId(String cpId) {
        String optString;
        synchronized (this.mappedSessions) {
            optString = this.mappedSessions.optString(cpId);
        }
        return optString;
    }

    private EMCServiceResponse executeStart(SessionStartRequest request) throws IOException {
        try {
            // A comfort-charging tariff needs an account that is logged in or RFID-based.
            // Otherwise LOGIN_REQUIRED is thrown before any HTTP call is made.
            if (request.tariff.getProduct_type() == WirelaneChargingTariff.ProductType.COMFORT_CHARGING && !WirelaneAccountService.shared().getCurrentAccount().isLoggedIn() && !WirelaneAccountService.shared().getCurrentAccount().isRFIDAccount()) {
                throw SessionError.LOGIN_REQUIRED;
            }
            // The start URL is derived from the tariff price. The body carries the charging point
            // id, service_level_entitled_only fixed at "0", and the request's activationUrl as
            // client_redirect_url.
            HttpResponse start = this.httpExecutor.executeRequest(new HttpRequest.Builder(M2CApiUrlBuilder.getStartChargingSessionUrl(request.tariff.getPrice())).setMethod("POST").setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList()).setBody(new JSONObject().put("charging_point_id", request.pointId).put("service_level_entitled_only", "0").put("client_redirect_url", request.activationUrl).toString()).build());
            if (start.successful()) {
                JSONObject body = new JSONObject(start.getBody());
                // With state "authorize", the body is merged into a WirelaneSessionAuthorization
                // and returned as is. With any other state, the session named by session_id is
                // pulled. If that field is missing, getString throws, and the error surfaces as an
                // IOException.
                if (body.optString("state", "").equals("authorize")) {
                    WirelaneSessionAuthorization authorization = this.jsonSerializer.deserialize(new WirelaneSessionAuthorization(), body, MergeClassConverter.SHARED);
                    return new SessionAuthorizationResponse(authorization);
                }
                return executePull(new SessionPullRequest(body.getString("session_id")));
            } else if (start.responseCode() != 400 || !new JSONObject(start.getBody()).optString("error_code", "").equals("payment_method_not_found")) {
                throw new WirelaneRequestError(start.responseCode());
            } else {
                throw SessionError.NO_PAYMENT_METHOD;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * On a successful stop, the session is pulled, so the caller gets its current state and the
     * point mapping is cleared if the session is no longer active.
     */
    private EMCServiceResponse executeStop(SessionStopRequest request) throws IOException {
        try {
            HttpResponse stop = this.httpExecutor.executeRequest(new HttpRequest.Builder(M2CApiUrlBuilder.getSessionStopUrl()).setMethod("POST").setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList()).setBody(new JSONObject().put("session_id", request.sessionId).toString()).build());
            if (stop.successful()) {
                return executePull(new SessionPullRequest(request.sessionId));
            }
            throw new WirelaneRequestError(stop.responseCode());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * The name is the begin timestamp in milliseconds, "_", then the session id, so begin 1000 and
     * id "s1" give "1000_s1". loadLocalSessions filters files by date on that leading number, so
     * the order of the parts matters. The session must have a begin time.
     */
    private String getLocalSessionFileName(WirelaneChargingSession session) {
        return Long.toString(session.getProcess_begin().getTime()) + "_" + session.getSessionId();
    }

    /**
     * Local session copies live in "wss" under the app files directory. The directory is created
     * on first use.
     */
    private File getLocalSessionsDir() {
        File dir = new File(EMCApplication.i().getFilesDir(), "wss");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private File getLocalSessionFile(WirelaneChargingSession session) {
        return new File(getLocalSessionsDir(), getLocalSessionFileName(session));
    }

    private EMCServiceResponse executePull(SessionPullRequest request) throws IOException {
        HttpResponse httpResponse = this.httpExecutor.executeRequest(new HttpRequest.Builder(M2CApiUrlBuilder.getSessionPullUrl(request.sessionId)).setMethod("GET").setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList()).build());
        if (httpResponse.successful()) {
            try {
                JSONObject sessionJson = new JSONObject(httpResponse.getBody());
                WirelaneChargingSession session = this.jsonSerializer.deserialize(new WirelaneChargingSession(), sessionJson, MergeClassConverter.SHARED);
                synchronized (this.mappedSessions) {
                    // An active session maps its EVSE id to its id, replacing any earlier session
                    // on that point. When the push_notifications flag resource is set, it also
                    // subscribes to the topic for the requested session id.
                    if (session.isActive()) {
                        this.mappedSessions.put(session.getEvseid(), session.getSessionId());
                        if (ResourceUtils.getBoolean(R.bool.push_notifications)) {
                            NotificationService.shared().subscribe(SESSION_TOPIC_PREFIX + request.sessionId);
                        }
                    } else if (this.mappedSessions.has(session.getEvseid()) && this.mappedSessions.optString(session.getEvseid()).equals(session.getSessionId())) {
                        this.mappedSessions.remove(session.getEvseid());
                        if (ResourceUtils.getBoolean(R.bool.push_notifications)) {
                            NotificationService.shared().unSubscribe(SESSION_TOPIC_PREFIX + request.sessionId);
                        }
                    }
                }
                // The whole map is written to preferences with commit after every pull, then the
                // account config is saved. A failure to save the config is only logged.
                WirelaneApp.sharedPreferences().edit().putString(MAPPED_SESSIONS, this.mappedSessions.toString()).commit();
                try {
                    WirelaneAccountService.shared().executeRequest(new SaveConfigRequest());
                } catch (IOException e) {
                    ServiceLog.e(getClass().toString(), e);
                }
                try {
                    // Tariff lookup for the session's point. The first tariff returned is
                    // attached. An empty list or an IOException leaves the tariff unset, and the
                    // pull still succeeds.
                    EMCServiceResponse tariffResponse = WirelanePOIService.shared().executeRequest(new TariffRequest(new WirelaneChargingPoint(session.getEvseid())));
                    if ((tariffResponse instanceof TariffResponse) && !CollectionsUtils.isEmpty(((TariffResponse) tariffResponse).tariffs)) {
                        session.setChargingTariff(((TariffResponse) tariffResponse).tariffs[0]);
                    }
                } catch (IOException e) {
                    ServiceLog.e(getClass().toString(), e);
                }
                // A local copy is kept only for direct-charging sessions or RFID accounts. It
                // holds the raw server JSON, so the attached tariff is not stored. Pulls of the
                // same session with the same begin time overwrite one file.
                if (session.getSessionType() == WirelaneChargingSession.SessionType.DIRECT_CHARGING || WirelaneAccountService.shared().getCurrentAccount().isRFIDAccount()) {
                    IOUtils.writeText(getLocalSessionFile(session), sessionJson.toString());
                }
                return new SessionResponse(session);
            } catch (SerializationException e) {
                throw new IOException(e);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        // Any unsuccessful pull response becomes WirelaneRequestError with the HTTP status.
        throw new WirelaneRequestError(httpResponse.responseCode());
    }

    /**
     * Local copies are added only for page 1, so later pages contain server results alone. A null
     * dateFrom or dateTo becomes an open bound through Long.MIN_VALUE or Long.MAX_VALUE.
     */
    private void loadLocalSessions(final ArrayList<WirelaneChargingSession> sessionsOut, Set<String> sessionIdsOut, SessionListRequest request) {
        if (request.page == 1) {
            final long fromMillis = request.dateFrom != null ? request.dateFrom.getTime() : Long.MIN_VALUE;
            final long toMillis = request.dateTo != null ? request.dateTo.getTime() : Long.MAX_VALUE;
            for (File localSessionFile : getLocalSessionsDir().listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (!pathname.isFile()) {
                        return false;
                    }
                    try {
                        // File names start with the session begin timestamp
                        long beginMillis = new Scanner(pathname.getName()).useDelimiter("\\D+").nextLong();
                        // Both bounds are inclusive, so a session beginning exactly at dateFrom or
                        // dateTo is kept.
                        if (fromMillis <= beginMillis && beginMillis <= toMillis) {
                            return true;
                        }
                        return false;
                    } catch (NumberFormatException e) {
                        ServiceLog.e(WirelaneSessionService.this.logName(), e);
                        return false;
                    } catch (IllegalStateException e) {
                        ServiceLog.e(WirelaneSessionService.this.logName(), e);
                        return false;
                    } catch (NoSuchElementException e) {
                        ServiceLog.e(WirelaneSessionService.this.logName(), e);
                        return false;
                    }
                }
            })) {
                try {
                    WirelaneChargingSession wirelaneChargingSession = this.jsonSerializer.deserialize(new WirelaneChargingSession(), new JSONObject(IOUtils.readText(localSessionFile)), MergeClassConverter.SHARED);
                    // The search term is matched case-sensitively against the session's search
                    // string, and an empty term accepts everything. Accepted sessions are inserted
                    // at index 0, so their order is the reverse of the order listFiles returned.
                    if (!sessionIdsOut.contains(wirelaneChargingSession.getSessionId())) {
                        if (TextUtils.isEmpty(request.searchTerm) || wirelaneChargingSession.getSearchString().contains(request.searchTerm)) {
                            sessionIdsOut.add(wirelaneChargingSession.getSessionId());
                            sessionsOut.add(0, wirelaneChargingSession);
                        }
                    }
                } catch (IOException e) {
                    // An unreadable or malformed local file is logged and skipped, so one bad file
                    // does not fail the whole list.
                    ServiceLog.e(logName(), e);
                } catch (JSONException e) {
                    ServiceLog.e(logName(), e);
                }
            }
        }
    }

    /**
     * Builds the list from local copies first, then fetches the server page and merges it by
     * session id.
     */
    private EMCServiceResponse executeSessionList(SessionListRequest request) throws IOException {
        ArrayList<WirelaneChargingSession> sessions = new ArrayList<WirelaneChargingSession>();
        Set<String> sessionIds = new HashSet<String>();
        loadLocalSessions(sessions, sessionIds, request);
        // The page count starts at the number of local sessions, and the server's X-Total-Pages
        // value is added to it. Two local sessions and a header of "3" give 5.
        int totalPageCount = sessions.size();
        // Missing date bounds are sent to the server as empty strings.
        String dateFrom = request.dateFrom != null ? ISO8601DateConverter.convert(request.dateFrom) : "";
        String dateTo = request.dateTo != null ? ISO8601DateConverter.convert(request.dateTo) : "";
        // The server is queried only for a logged-in account. Otherwise the result holds only the
        // local copies from page 1, and is empty on other pages. An unsuccessful server response
        // also falls back to local results without an exception.
        if (WirelaneAccountService.shared().getCurrentAccount().isLoggedIn()) {
            HttpResponse httpResponse = this.httpExecutor.executeRequest(new HttpRequest.Builder(M2CApiUrlBuilder.getUserSessionsUrl(request.page, request.pageSize, dateFrom, dateTo, request.searchTerm, request.status)).setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList()).setMethod("GET").build());
            if (httpResponse.successful()) {
                try {
                    JSONArray sessionsJson = new JSONArray(httpResponse.getBody());
                    for (int i = 0; i < sessionsJson.length(); i++) {
                        final WirelaneChargingSession wirelaneChargingSession = this.jsonSerializer.deserialize(new WirelaneChargingSession(), sessionsJson.optJSONObject(i), MergeClassConverter.SHARED);
                        // Same mapping rule as in executePull, but push topics are not subscribed
                        // or unsubscribed here.
                        synchronized (this.mappedSessions) {
                            if (wirelaneChargingSession.isActive()) {
                                this.mappedSessions.put(wirelaneChargingSession.getEvseid(), wirelaneChargingSession.getSessionId());
                            } else if (this.mappedSessions.has(wirelaneChargingSession.getEvseid()) && this.mappedSessions.optString(wirelaneChargingSession.getEvseid()).equals(wirelaneChargingSession.getSessionId())) {
                                this.mappedSessions.remove(wirelaneChargingSession.getEvseid());
                            }
                        }
                        // The logo size comes from a dimension resource and is used for both width
                        // and height. A logo is fetched only when the session names an emp, and
                        // fetch failures are only logged.
                        int dimension = (int) ResourceUtils.getDimension(R.dimen.dimen_list_item_provider_logo);
                        if (!TextUtils.isEmpty(wirelaneChargingSession.getEmp())) {
                            try {
                                EMCServiceResponse logoResponse = WirelanePOIService.shared().executeRequest(new LogoRequest(dimension, dimension, wirelaneChargingSession.getEmp()));
                                if (logoResponse instanceof LogoResponse) {
                                    wirelaneChargingSession.setLogo(((LogoResponse) logoResponse).bitmap);
                                }
                            } catch (IOException e) {
                                ServiceLog.e(getClass().toString(), e);
                            }
                        }
                        // A server entry whose id is already in the list replaces that local copy
                        // in place, keeping its position. New ids are appended after the local
                        // ones. The linear search runs only when the id set says a match exists.
                        int existingIndex = -1;
                        if (sessionIds.contains(wirelaneChargingSession.getSessionId())) {
                            existingIndex = CollectionsUtils.indexOf(sessions, new CollectionsUtils.Filter<WirelaneChargingSession>() {
                                @Override
                                public boolean accept(WirelaneChargingSession obj) {
                                    return obj.getSessionId().equals(wirelaneChargingSession.getSessionId());
                                }
                            });
                        }
                        if (existingIndex >= 0) {
                            sessions.set(existingIndex, wirelaneChargingSession);
                        } else {
                            sessions.add(wirelaneChargingSession);
                            sessionIds.add(wirelaneChargingSession.getSessionId());
                        }
                    }
                    // The map is persisted and the config saved once per listed page, after all
                    // entries are processed.
                    WirelaneApp.sharedPreferences().edit().putString(MAPPED_SESSIONS, this.mappedSessions.toString()).commit();
                    try {
                        WirelaneAccountService.shared().executeRequest(new SaveConfigRequest());
                    } catch (IOException e) {
                        ServiceLog.e(getClass().toString(), e);
                    }
                    for (HttpHeader httpHeader : httpResponse.getHeaders()) {
                        // The header name is compared case-insensitively. A non-numeric value is
                        // logged and leaves the count unchanged.
                        if (httpHeader.getName().equalsIgnoreCase("X-Total-Pages")) {
                            try {
                                totalPageCount += Integer.parseInt(httpHeader.getValue());
                            } catch (NumberFormatException e) {
                                ServiceLog.e(getClass().toString(), e);
                            }
                        }
                    }
                } catch (SerializationException e) {
                    // A serialization or JSON failure on any server entry fails the whole list
                    // request.
                    throw new IOException(e);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        }
        // The response carries the merged sessions, the requested page, and the page count
        // computed above.
        return new SessionResponse(sessions.toArray(new WirelaneChargingSession[sessions.size()]), request.page, totalPageCount);
    }

    @Override
    public String getNotificationTitle(Map<String, String> data) {
        // The title is produced only for pushes that carry a session_id. Other pushes get null.
        if (data.containsKey("session_id")) {
            return ResourceUtils.getLocalizedString("charging_text_notification_title");
        }
        return null;
    }

    @Override
    public String getNotificationBody(Map<String, String> data) {
        // Status is matched case-insensitively. "stopped" and "closed" share one message. A
        // missing or unrecognized status yields null.
        String str = data.get("status");
        if (str != null) {
            switch (str.toLowerCase()) {
                case "started":
                    return ResourceUtils.getLocalizedString("charging_text_notification_subtitle_started");
                case "stopped":
                case "closed":
                    return ResourceUtils.getLocalizedString("charging_text_notification_subtitle_stopped");
                case "error":
                    return ResourceUtils.getLocalizedString("charging_text_notification_subtitle_error");
            }
        }
        return null;
    }

    @Override
    public Intent getNotificationBroadcast(Map<String, String> data) {
        // Pushes with a session_id become an ACTION_SESSION_UPDATE broadcast carrying that id in
        // EXTRA_SESSION_ID.
        if (data.containsKey("session_id")) {
            return new Intent(ACTION_SESSION_UPDATE).putExtra(EXTRA_SESSION_ID, data.get("session_id"));
        }
        return null;
    }
}
