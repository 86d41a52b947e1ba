/*
 * Handles account and app-config requests against a REST backend and keeps one config object and
 * one account object in memory, saving them to the app's serializable shared preferences after
 * each change. executeRequest routes init, refresh, login, logout, password reset, registration
 * and config save straight to their handlers. Every other request type first gets a token refresh
 * if one is due, and then goes to its handler. Handlers build HTTP requests with header lists from
 * M2CApiUrlBuilder and map failed responses to AccountError or WirelaneRequestError. Response
 * bodies are read through the inherited deserialize helpers, which get their instances from
 * createObject.
 */
package com.garnotec.wireleanelib.app.account;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.garnotec.android.sdk.app.EMCApplication;
import com.garnotec.android.sdk.app.EMCSerializationService;
import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.content.EncryptedPreferences;
import com.garnotec.android.sdk.content.SerializablePreferences.SerializablePreferencesEditor;
import com.garnotec.android.sdk.content.StageConfig;
import com.garnotec.android.sdk.content.res.CustomLocalizationSet;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.io.IOUtils;
import com.garnotec.android.sdk.json.JSONStringSerializer;
import com.garnotec.android.sdk.lang.MergeClassConverter;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.log.StackFileLogger;
import com.garnotec.android.sdk.net.HttpExecutor;
import com.garnotec.android.sdk.net.HttpHeader;
import com.garnotec.android.sdk.net.HttpRequest;
import com.garnotec.android.sdk.net.HttpResponse;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.WirelaneApp;
import com.garnotec.wireleanelib.app.rfid.RFIDCardsListRequest;
import com.garnotec.wireleanelib.app.rfid.RFIDCardsListResponse;
import com.garnotec.wireleanelib.app.rfid.WirelaneRFIDService;
import com.garnotec.wireleanelib.core.WirelaneRequestError;
import com.garnotec.wireleanelib.data.account.AccessToken;
import com.garnotec.wireleanelib.data.account.PaymentMethod;
import com.garnotec.wireleanelib.data.account.Receipt;
import com.garnotec.wireleanelib.data.account.WirelaneAccount;
import com.garnotec.wireleanelib.data.config.DomainConfig;
import com.garnotec.wireleanelib.data.config.WirelaneConfig;
import com.garnotec.wireleanelib.http.M2CApiUrlBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes 1 to the base service and registers an RFIDLoginDecorator with it. Every network call
 * runs on the calling thread through the shared httpExecutor.
 */
public class WirelaneAccountService extends EMCSerializationService {
    /**
     * Returned by logName() and used as the tag for most error logs here. The constructor logs
     * under "Account", and some handlers log without a tag.
     */
    private static final String LOG_NAME = "WirelaneAccountManager";
    private final HttpExecutor httpExecutor = new HttpExecutor();
    private final JSONStringSerializer jsonSerializer = new JSONStringSerializer();
    /**
     * Final and only ever filled in place by deserialize calls, so a reference returned by
     * getConfig stays current across reloads in init, the constructor and saveConfig.
     */
    private final WirelaneConfig config = new WirelaneConfig();
    /**
     * Changed in place by almost every handler. It is replaced with a new object only in
     * loadLegacyPrefs, so a reference taken from getCurrentAccount before a legacy migration can
     * point at the old object.
     */
    private WirelaneAccount account = new WirelaneAccount();
    /**
     * Created by shared(). The public constructor can still build other instances, and each of
     * those has its own config and account.
     */
    private static WirelaneAccountService inst;

    /**
     * Creates the instance on the first call and returns that same instance on later calls.
     */
    public static WirelaneAccountService shared() {
        if (inst == null) {
            inst = new WirelaneAccountService();
        }
        return inst;
    }

    /**
     * Builds config in layers. The bundled def_conf resource comes first, then any stored
     * pref_app_config is read on top of it, and then the stored account is loaded. Each step logs
     * its failure and carries on, so a missing or unreadable preference leaves the earlier values
     * in place.
     */
    public WirelaneAccountService() {
        super(1);
        try {
            new JSONStringSerializer().deserialize(config, IOUtils.readText(ResourceUtils.getRaw(R.raw.def_conf)), MergeClassConverter.SHARED);
        } catch (IOException e) {
            ServiceLog.e("Account", e);
        }
        // The contains check means a first start with nothing stored only logs the bundled load
        // and does not raise a serialization error for a missing key.
        if (WirelaneApp.sharedPreferences().contains("pref_app_config")) {
            try {
                WirelaneApp.sharedPreferences().deserialize("pref_app_config", config);
            } catch (SerializationException e) {
                ServiceLog.e("Account", e);
            }
        }
        if (WirelaneApp.sharedPreferences().contains("pref_app_account")) {
            try {
                WirelaneApp.sharedPreferences().deserialize("pref_app_account", account);
            } catch (SerializationException e) {
                ServiceLog.e("Account", e);
            }
        }
        attachDecorator(new RFIDLoginDecorator());
    }

    public WirelaneConfig getConfig() {
        return config;
    }

    public WirelaneAccount getCurrentAccount() {
        return account;
    }

    /**
     * Checks the shared instance's account, not this instance's, and sends a non-forced
     * AccountRefreshRequest through the dispatcher. The flags are whatever that constructor sets
     * by default.
     */
    private void ensureToken() throws IOException {
        if (shared().getCurrentAccount().getToken().isRefreshDue()) {
            shared().executeRequest(new AccountRefreshRequest());
        }
    }

    @Override
    public EMCServiceResponse executeRequest(EMCServiceRequest request) throws IOException {
        if (request instanceof AccountInitRequest) {
            return executeInit();
        }
        else if (request instanceof AccountRefreshRequest) {
            return executeAccount((AccountRefreshRequest) request);
        }
        else if (request instanceof LoginRequest) {
            LoginRequest r = (LoginRequest) request;
            // Login, password reset and registration all read the key from tenant, so these
            // requests need a non-null tenant.
            return executeLogin(r.userName, r.userPass, r.tenant.getKey());
        }
        else if (request instanceof RFIDLoginRequest) {
            return executeRFIDLogin((RFIDLoginRequest) request);
        }
        else if (request instanceof LogoutRequest) {
            return executeLogout();
        }
        else if (request instanceof PasswordResetRequest) {
            PasswordResetRequest r = (PasswordResetRequest) request;
            return executePasswordReset(r.email, r.tenant.getKey());
        }
        else if (request instanceof RegisterRequest) {
            RegisterRequest r = (RegisterRequest) request;
            return executeRegister(r.userName, r.userPass, r.tenant.getKey());
        }
        else if (request instanceof SaveConfigRequest) {
            return executeSaveConfig();
        }
        // Any error from the refresh, such as AccountError.ACCOUNT_REFRESH_FAILED, propagates
        // here, so the handler below does not run.
        ensureToken();
        if (request instanceof PaymentMethodsRequest) {
            PaymentMethodsRequest r = (PaymentMethodsRequest) request;
            return executePaymentMethods(r);
        }
        else if(request instanceof PullAccountDataRequest) {
            PullAccountDataRequest r = (PullAccountDataRequest) request;
            return executePullData(r);
        }
        else if(request instanceof PutAccountDataRequest) {
            PutAccountDataRequest r = (PutAccountDataRequest) request;
            return executePutData(r);
        }
        else if(request instanceof ChangePasswordRequest) {
            ChangePasswordRequest r = (ChangePasswordRequest) request;
            return executeChangePassword(r);
        }
        else if (request instanceof ReceiptsListRequest) {
            ReceiptsListRequest r = (ReceiptsListRequest) request;
            return executeReceiptsList(r);
        }
        else if (request instanceof DownloadReceiptRequest) {
            DownloadReceiptRequest r = (DownloadReceiptRequest) request;
            return executeDownloadReceipt(r);
        }
        // This is reached only after ensureToken, so an unknown request type can still trigger a
        // token refresh before it is rejected.
        throw new IOException("Unknown request " + request.getClass().toString());
    }

    /**
     * Receipt PDFs go in a "receipts" folder under the app's external cache directory. The folder
     * is created on demand, and the result of mkdirs is not checked.
     */
    private File getReceiptsDir() throws IOException {
        File cacheDir = new File(EMCApplication.i().getExternalCacheDir(), "receipts");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    @Override
    protected String logName() {
        return LOG_NAME;
    }

    /**
     * Reloads config from the bundled resource, stored preferences and the remote config endpoint,
     * in that order. It then forces a token refresh and, if stage config provides the keys, loads
     * domain config and a custom localization set. The response from the forced refresh is what
     * gets returned.
     */
    private EMCServiceResponse executeInit() throws IOException {
        final String asset = IOUtils.readText(ResourceUtils.getRaw(R.raw.def_conf));
        String asset_modified = asset;
        jsonSerializer.deserialize(config, asset, MergeClassConverter.SHARED);
        // Stored config text is reused only when it was saved under the current app version name.
        // After an app update, asset_modified keeps the bundled text, so the bundled config
        // replaces the stored copy.
        if (WirelaneApp.sharedPreferences().contains("pref_app_config") &&
                WirelaneApp.sharedPreferences().getString("pref_config_appver", "").equals(WirelaneApp.appVersionName())) {
            asset_modified = WirelaneApp.sharedPreferences().getString("pref_app_config", "");
        }

        // The default is true, so the migration runs on first use. loadLegacyPrefs stores false,
        // which stops it running on later inits.
        if(WirelaneApp.sharedPreferences().getBoolean("pref_legacy_migrate", true)) {
            loadLegacyPrefs();
        }

        // commit runs in finally, so the version name is written even if serializing config fails.
        // Filter settings are reloaded from the new config afterwards.
        SerializablePreferencesEditor editor = WirelaneApp.sharedPreferences().serializableEdit();
        try {
            jsonSerializer.deserialize(config, asset_modified, MergeClassConverter.SHARED);
            editor.serialize("pref_app_config", config);
            editor.putString("pref_config_appver", WirelaneApp.appVersionName());
            // Reloads the account from preferences, which picks up an account that loadLegacyPrefs
            // migrated moments earlier.
            WirelaneApp.sharedPreferences().deserialize("pref_app_account", account);
        } catch (SerializationException e) {
            ServiceLog.e(LOG_NAME, e);
        } finally {
            editor.commit();
            config.loadFilterSettings();
        }

        // A failed fetch of the remote config is ignored, and init goes on with the local config.
        HttpResponse response = httpExecutor.executeRequest(new HttpRequest.Builder(M2CApiUrlBuilder.getConfigUrl())
                .setMethod("GET")
                .setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList())
                .build());
        if(response.successful()) {
            editor = WirelaneApp.sharedPreferences().serializableEdit();
            try {
                jsonSerializer.deserialize(config, response.getBody(), MergeClassConverter.SHARED);
                // Persists the merged remote config with the version name and app_id, so a later
                // init with the same version starts from this copy.
                editor.serialize("pref_app_config", config).
                        putString("pref_config_appver", WirelaneApp.appVersionName()).
                        putString("app_id", config.getApp_id());
                WirelaneApp.sharedPreferences().deserialize("pref_app_account", account);
                // The log file is uploaded only when the remote config just merged has logging
                // enabled.
                if(config.isLogging()) uploadLog();
            } catch (SerializationException e) {
                ServiceLog.e(LOG_NAME, e);
            } finally {
                editor.commit();
                config.loadFilterSettings();
            }
        }

        // A forced refresh always requests a new token. Errors from it propagate out of init,
        // unlike the domain-config errors below.
        AccountServiceResponse r = (AccountServiceResponse) executeAccount(new AccountRefreshRequest(true));

        // Load domain config if stage config is provided
        try {
            // Domain config loads only when stage config defines app_domain. Failures are logged
            // and leave the current domain config unchanged.
            if (StageConfig.shared().containsKey("app_domain")) {
                DomainConfigResponse dr = executeDomainConfig(new DomainConfigRequest(StageConfig.shared().get("app_domain")));
                config.setDomainConfig(dr.domainConfig);
            }
        }
        catch (IOException e) {
            ServiceLog.e(LOG_NAME, e);
        }
        // Load custom localization if stage config is provided
        if (StageConfig.shared().containsKey("localization_api_file_name") &&
                StageConfig.shared().containsKey("localization_api_key")) {
            updateLocalizationSet(StageConfig.shared().get("localization_api_file_name"),
                    StageConfig.shared().get("localization_api_key"));
            CustomLocalizationSet.cached(WirelaneApp.i()).setInspectMode(WirelaneApp.sharedPreferences().getBoolean("pref_localization_inspect", false));
        }
        return r;
    }

    /**
     * Moves an account stored by the older EncryptedPreferences file "_p" into the serializable
     * preferences. pref_legacy_migrate is set to false first and committed in finally, so once an
     * editor was obtained the migration is not tried again, even if reading the legacy file fails.
     */
    private void loadLegacyPrefs() {
        SerializablePreferencesEditor editor = null;
        try {
            editor = WirelaneApp.sharedPreferences().serializableEdit();
            editor.putBoolean("pref_legacy_migrate", false);

            EncryptedPreferences legacyPref = new EncryptedPreferences("_p", new JSONStringSerializer(), MergeClassConverter.SHARED);
            if(legacyPref.contains("pref_app_account")) {
                // Replaces the account field with the object returned from the legacy store,
                // rather than filling the existing one.
                account = legacyPref.deserialize("pref_app_account", account);
                editor.serialize("pref_app_account", account);
            }
        }
        catch (IOException | PackageManager.NameNotFoundException | GeneralSecurityException e) {
            ServiceLog.e("AccountService-Legacy", e);
        }
        finally {
            if(editor != null) {
                editor.commit();
            }
        }
    }

    /**
     * Runs only when a StackFileLogger is registered. It reads the whole log file, Base64-encodes
     * it and POSTs it to the config URL. The response is ignored and IO failures are only logged.
     */
    private void uploadLog() {
        StackFileLogger stackLogger = (StackFileLogger) ServiceLog.getLoggerByClass(StackFileLogger.class);
        if (stackLogger != null) {
            try {
                final String base64 = Base64.encodeToString(IOUtils.readFile(stackLogger.getLogFile()), Base64.DEFAULT);
                httpExecutor.executeRequest(new HttpRequest.Builder(M2CApiUrlBuilder.getConfigUrl())
                        .setMethod("POST")
                        .setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList())
                        .setBody(base64)
                        .build());
            } catch (IOException e) {
                ServiceLog.e(e);
            }
        }
    }

    /**
     * Fetches an app-level token for one call without storing it on the account. A 400 maps to
     * ACCOUNT_REFRESH_FAILED, and any other failure becomes WirelaneRequestError with the response
     * code.
     */
    private AccessToken getAppTokenDirect() throws IOException {
        HttpResponse tokenResp = httpExecutor.executeRequest(new HttpRequest.Builder(M2CApiUrlBuilder.getAccessTokenUrl())
                .setMethod("POST")
                .setHeaders(M2CApiUrlBuilder.getAuthApiHeaderList())
                .setBody(M2CApiUrlBuilder.getAppAuthTokenBody())
                .build());
        if(tokenResp.responseCode() == 400) {
            throw AccountError.ACCOUNT_REFRESH_FAILED;
        }
        if(!tokenResp.successful()) {
            throw new WirelaneRequestError("Account get failed", tokenResp.responseCode(), null);
        }
        return jsonSerializer.deserialize(new AccessToken(), tokenResp.getBody(), MergeClassConverter.SHARED);
    }

    /**
     * Works in two phases. The token phase runs when the refresh is forced or the token is due.
     * The profile phase runs whenever the account is logged in. Flags on the request choose which
     * extra data the profile phase reloads.
     */
    private EMCServiceResponse executeAccount(AccountRefreshRequest request) throws IOException {
        if (request.forceRefresh || account.getToken().isRefreshDue()) {
            final HttpRequest tokenReq;
            // APP tokens are renewed with the app credentials body. Every other token type uses
            // its stored refresh token.
            switch (account.getToken().getTokenType()) {
                case APP:
                    tokenReq = new HttpRequest.Builder(M2CApiUrlBuilder.getAccessTokenUrl())
                            .setMethod("POST")
                            .setHeaders(M2CApiUrlBuilder.getAuthApiHeaderList())
                            .setBody(M2CApiUrlBuilder.getAppAuthTokenBody())
                            .build();
                    break;
                default:
                    tokenReq = new HttpRequest.Builder(M2CApiUrlBuilder.getAccessTokenUrl())
                            .setMethod("POST")
                            .setHeaders(M2CApiUrlBuilder.getAuthApiHeaderList())
                            .setBody(M2CApiUrlBuilder.getRefreshAuthTokenBody(account.getToken().getRefresh_token()))
                            .build();
                    break;
            }
            HttpResponse tokenResp = httpExecutor.executeRequest(tokenReq);
            // The 400 check must come before the generic success check, because a 400 is also
            // unsuccessful and would otherwise surface as WirelaneRequestError.
            if(tokenResp.responseCode() == 400) throw AccountError.ACCOUNT_REFRESH_FAILED;
            if(!tokenResp.successful()) throw new WirelaneRequestError("Account get failed", tokenResp.responseCode(), null);
            SerializablePreferencesEditor editor = WirelaneApp.sharedPreferences().serializableEdit();
            try {
                // setToken replaces the token object. If deserialization fails, the old token is
                // kept, but the finally block still commits the account.
                account.setToken(deserialize(request, AccessToken.class, tokenResp.getBody()));
                editor.serialize("pref_app_account", account);
            } catch (SerializationException e) {
                ServiceLog.e(LOG_NAME, e);
            } finally {
                editor.commit();
            }

            // Only forced refreshes of a logged-in account pull full account data, and only RFID
            // cards and payment methods are copied from it. Failures are logged, so the refresh
            // still succeeds.
            if(request.forceRefresh && account.isLoggedIn()) {
                try {
                    WirelaneAccount data = executePullData(new PullAccountDataRequest(account)).account;
                    account.setRFIDCards(data.getRfidCards());
                    account.setPaymentMethods(data.getPaymentMethods());
                }
                catch (IOException e) {
                    ServiceLog.e(e);
                }
            }
        }

        if(account.isLoggedIn()) {
            // A failed profile GET throws after the new token has already been saved.
            HttpResponse accountResp = httpExecutor.executeRequest(new HttpRequest.Builder(M2CApiUrlBuilder.getAccountUrl())
                    .setMethod("GET")
                    .setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList())
                    .build());
            if(!accountResp.successful()) throw new WirelaneRequestError("Account get failed", accountResp.responseCode(), null);

            SerializablePreferencesEditor editor = WirelaneApp.sharedPreferences().serializableEdit();
            try {
                // The profile body is read into the existing account object and then persisted.
                jsonSerializer.deserialize(account, accountResp.getBody(), MergeClassConverter.SHARED);
                editor.serialize("pref_app_account", account);
            } catch (SerializationException e) {
                ServiceLog.e(LOG_NAME, e);
            } finally {
                editor.commit();
            }

            // Load avatar
            if (!TextUtils.isEmpty(account.getAvatar_url()) && (request.flags & AccountRefreshRequest.FLAG_REFRESH_AVATAR) != 0) {
                try {
                    URL avatarUrl = new URL(account.getAvatar_url());
                    URLConnection connection = avatarUrl.openConnection();
                    InputStream avatarStream = connection.getInputStream();
                    try {
                        account.setAvatar(BitmapFactory.decodeStream(avatarStream));
                    } finally {
                        avatarStream.close();
                    }
                }
                catch (IOException e) {
                    account.setAvatar(null);
                    ServiceLog.e(LOG_NAME, e);
                }
            }
            // Load payment methods
            if ((request.flags & AccountRefreshRequest.FLAG_REFRESH_PAYMENT_METHODS) != 0) {
                try {
                    account.setPaymentMethods(executePaymentMethods(new PaymentMethodsRequest(account)).paymentMethods);
                }
                catch (IOException e) {
                    account.setPaymentMethods(null);
                    ServiceLog.e(LOG_NAME, e);
                }
            }
            // Load RFID cards
            if ((request.flags & AccountRefreshRequest.FLAG_REFRESH_RFID_CARDS) != 0) {
                try {
                    account.setRFIDCards(executeRFIDCards(account).cards);
                }
                catch (IOException e) {
                    account.setRFIDCards(null);
                    ServiceLog.e(LOG_NAME, e);
                }
            }
        }
        // Carries no data. Callers read the updated state through getCurrentAccount.
        return new AccountServiceResponse();
    }

    /**
     * Password login. A 401 becomes INVALID_CREDENTIALS, and any other failure becomes
     * WirelaneRequestError with the code. The token body is merged into the existing token object
     * and persisted. Account data is then pulled on a best-effort basis, and only cards and
     * payment methods are copied from it.
     */
    private EMCServiceResponse executeLogin(String userName, String userPass, String tenant) throws IOException {
        HttpResponse tokenResp = httpExecutor.executeRequest(new HttpRequest.Builder(M2CApiUrlBuilder.getAccessTokenUrl())
                .setMethod("POST")
                .setHeaders(M2CApiUrlBuilder.getAuthApiHeaderList())
                .setBody(M2CApiUrlBuilder.getUserTokenBody(userName, userPass, tenant))
                .build());
        if(!tokenResp.successful()) {
            if (tokenResp.responseCode() == 401) {
                throw AccountError.INVALID_CREDENTIALS;
            }
            throw new WirelaneRequestError(tokenResp.responseCode());
        }

        SerializablePreferencesEditor editor = WirelaneApp.sharedPreferences().serializableEdit();
        try {
            jsonSerializer.deserialize(account.getToken(), tokenResp.getBody(), MergeClassConverter.SHARED);
            editor.serialize("pref_app_account", account);
        } catch (SerializationException e) {
            ServiceLog.e(LOG_NAME, e);
        } finally {
            editor.commit();
        }

        try {
            WirelaneAccount data = executePullData(new PullAccountDataRequest(account)).account;
            account.setRFIDCards(data.getRfidCards());
            account.setPaymentMethods(data.getPaymentMethods());
        }
        catch (IOException e) {
            ServiceLog.e(e);
        }

        return new AccountServiceResponse();
    }

    /**
     * Same flow as executeLogin, with the RFID number sent as the user name. The token is replaced
     * through setToken instead of being merged.
     */
    private EMCServiceResponse executeRFIDLogin(RFIDLoginRequest request) throws IOException {
        HttpResponse tokenResp = httpExecutor.executeRequest(new HttpRequest.Builder(M2CApiUrlBuilder.getAccessTokenUrl())
                .setMethod("POST")
                .setHeaders(M2CApiUrlBuilder.getAuthApiHeaderList())
                .setBody(M2CApiUrlBuilder.getUserTokenBody(request.rfidNumber, request.password, request.tenant.getKey()))
                .build());
        if(!tokenResp.successful()) {
            if (tokenResp.responseCode() == 401) {
                throw AccountError.INVALID_CREDENTIALS;
            }
            throw new WirelaneRequestError(tokenResp.responseCode());
        }

        SerializablePreferencesEditor editor = WirelaneApp.sharedPreferences().serializableEdit();
        try {
            account.setToken(deserialize(request, AccessToken.class, tokenResp.getBody()));
            editor.serialize("pref_app_account", account);
        } catch (SerializationException e) {
            ServiceLog.e(LOG_NAME, e);
        } finally {
            editor.commit();
        }

        try {
            WirelaneAccount data = executePullData(new PullAccountDataRequest(account)).account;
            account.setRFIDCards(data.getRfidCards());
            account.setPaymentMethods(data.getPaymentMethods());
        }
        catch (IOException e) {
            ServiceLog.e(e);
        }

        return new AccountServiceResponse();
    }

    /**
     * Resets the account and then forces a refresh. That refresh requests a token of whatever type
     * reset leaves behind, and the profile phase runs only if isLoggedIn still returns true.
     */
    private EMCServiceResponse executeLogout() throws IOException {
        account.reset();
        return executeAccount(new AccountRefreshRequest(true));
    }

    /**
     * Checks the email's availability using a one-off app token and throws EMAIL_NOT_REGISTERED
     * when is_available differs from the registered argument. Password reset passes false, so an
     * address reported as available fails. Registration passes true, so a taken address
     * (is_available false) fails too. A missing field reads as false through optBoolean. putOpt
     * leaves out null values.
     */
    private EMCServiceResponse executeCheckEmail(String email, String tenant, boolean registered) throws IOException {
        JSONObject json;
        try {
            HttpResponse resp = httpExecutor.executeRequest(new HttpRequest.Builder(M2CApiUrlBuilder.getAccountCheckEmailUrl()).setMethod("POST").
                    setBody(new JSONObject().
                            putOpt("email", email).
                            putOpt("tenant", tenant).toString()).
                    setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList(getAppTokenDirect())).build());
            if(!resp.successful()) throw new WirelaneRequestError(resp.responseCode());
            json = new JSONObject(resp.getBody());
            // For example, during registration with a taken address the server returns
            // is_available false, and false != true, so this throws.
            if(json.optBoolean("is_available") != registered)
                throw AccountError.EMAIL_NOT_REGISTERED;
        }
        catch (JSONException e) {
            ServiceLog.e(LOG_NAME, e);
            throw new IOException(e);
        }
        return new AccountServiceResponse();
    }

    /**
     * Calls executeCheckEmail first, so an unknown address never reaches the reset endpoint. This
     * endpoint expects the key email_address, not email. Each call fetches two separate app
     * tokens.
     */
    private EMCServiceResponse executePasswordReset(String email, String tenant) throws IOException {
        executeCheckEmail(email, tenant, false);
        try {
            HttpResponse resp = httpExecutor.executeRequest(new HttpRequest.Builder(M2CApiUrlBuilder.getAccountPasswordResetUrl()).setMethod("POST").
                    setBody(new JSONObject().
                            putOpt("email_address", email).
                            putOpt("tenant", tenant).toString()).
                    setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList(getAppTokenDirect())).build());
            if(!resp.successful()) throw new WirelaneRequestError(resp.responseCode());
        }
        catch (JSONException e) {
            ServiceLog.e(LOG_NAME, e);
            throw new IOException(e);
        }
        return new AccountServiceResponse();
    }

    /**
     * Sends the email as both username and email, and the current locale's language code as
     * language. It uses base headers without an app token. After success it logs in with the same
     * credentials, so the returned response is the login response.
     */
    private EMCServiceResponse executeRegister(String userName, String userPass, String tenant) throws IOException {
        executeCheckEmail(userName, tenant, true);
        try {
            HttpResponse resp = httpExecutor.executeRequest(new HttpRequest.Builder(M2CApiUrlBuilder.getAccountUrl()).
                    setMethod("POST").setBody(new JSONObject().
                    putOpt("tenant", tenant).
                    putOpt("username", userName).
                    putOpt("email", userName).
                    putOpt("password", userPass).
                    putOpt("language", ResourceUtils.getCurrentLocale().getLanguage()).toString()).
                    setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList()).build());
            if (!resp.successful()) throw new WirelaneRequestError(resp.responseCode());
        } catch (JSONException e) {
            ServiceLog.e(LOG_NAME, e);
            throw new IOException(e);
        }
        return executeLogin(userName, userPass, tenant);
    }

    /**
     * Calls saveFilterSettings on config before it is serialized, then persists config together
     * with its app_id. Errors are logged and the editor is still committed.
     */
    private EMCServiceResponse executeSaveConfig() throws IOException {
        config.saveFilterSettings();

        SerializablePreferencesEditor editor = WirelaneApp.sharedPreferences().serializableEdit();
        try {
            editor.serialize("pref_app_config", config).putString("app_id", config.getApp_id());
        } catch (SerializationException e) {
            ServiceLog.e(LOG_NAME, e);
        } finally {
            editor.commit();
        }
        return new AccountServiceResponse();
    }

    /**
     * The request object is passed along to the inherited deserialize. An empty list in the body
     * gives an empty array, not null.
     */
    private PaymentMethodsResponse executePaymentMethods(PaymentMethodsRequest request) throws IOException {
        HttpResponse cardsResp = httpExecutor.executeRequest(new HttpRequest.Builder(M2CApiUrlBuilder.getAccountPaymentMethodsUrl())
                .setMethod("GET")
                .setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList())
                .build());
        if(!cardsResp.successful()) throw new WirelaneRequestError(cardsResp.responseCode());
        ArrayList<PaymentMethod> cards = new ArrayList<>();
        deserialize(request, PaymentMethod.class, cardsResp.getBody(), cards, null);
        return new PaymentMethodsResponse(cards.toArray(new PaymentMethod[cards.size()]));
    }

    /**
     * Sends a new RFIDCardsListRequest to the shared RFID service and casts the reply. The account
     * argument is not read.
     */
    private RFIDCardsListResponse executeRFIDCards(WirelaneAccount account) throws IOException {
        return (RFIDCardsListResponse) WirelaneRFIDService.shared().executeRequest(new RFIDCardsListRequest());
    }

    /**
     * Builds a fresh account object from the server rather than changing the current one. It adds
     * the seat limit from the first subscription, then payment methods and RFID cards. Failures in
     * the subscription lookup are only logged, but failures while loading payment methods or cards
     * propagate.
     */
    private AccountDataResponse executePullData(PullAccountDataRequest request) throws IOException {
        HttpResponse accountResp = httpExecutor.executeRequest(new HttpRequest.Builder(M2CApiUrlBuilder.getAccountUrl())
                .setMethod("GET")
                .setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList())
                .build());
        if(!accountResp.successful()) throw new WirelaneRequestError(accountResp.responseCode());
        WirelaneAccount data = deserialize(request, WirelaneAccount.class, accountResp.getBody(), null);

        // set seat limit from the current subscription plan
        try {
            HttpResponse subscriptionResp = httpExecutor.executeRequest(new HttpRequest.Builder(M2CApiUrlBuilder.getSubscriptionUrl())
                    .setMethod("GET")
                    .setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList())
                    .build());
            // For example, the body [{"current_period":{"plan":{"properties":{"seats":5}}}}] sets
            // the seat limit to 5. If seats is missing, it becomes 0. If any level is missing, the
            // limit is left unchanged. An unsuccessful response sets it to 0.
            if(subscriptionResp.successful()) {
                final JSONArray subList = new JSONArray(subscriptionResp.getBody());
                final JSONObject mainSub = subList.optJSONObject(0);
                if(mainSub != null) {
                    final JSONObject period = mainSub.optJSONObject("current_period");
                    if(period != null) {
                        final JSONObject plan = period.optJSONObject("plan");
                        if(plan != null) {
                            final JSONObject properties = plan.optJSONObject("properties");
                            if(properties != null) {
                                data.setSeatLimit(properties.optInt("seats", 0));
                            }
                        }
                    }
                }
            }
            else {
                data.setSeatLimit(0);
            }
        }
        catch (JSONException | IOException e) {
            ServiceLog.e(e);
        }

        if (data != null) {
            // Payment methods are requested for the current account field, not for request's
            // account.
            data.setPaymentMethods(executePaymentMethods(new PaymentMethodsRequest(account)).paymentMethods);
            data.setRFIDCards(((RFIDCardsListResponse) WirelaneRFIDService.shared().executeRequest(new RFIDCardsListRequest())).cards);
        }
        return new AccountDataResponse(data);
    }

    /**
     * PUTs the serialized account from the request and reads back the server's copy. Only payment
     * methods are refetched, so RFID cards on the returned object are whatever the PUT response
     * contained.
     */
    private AccountDataResponse executePutData(PutAccountDataRequest request) throws IOException {
        HttpResponse accountResp = httpExecutor.executeRequest(new HttpRequest.Builder(M2CApiUrlBuilder.getAccountUrl())
                .setMethod("PUT")
                .setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList())
                .setBody(jsonSerializer.serialize(request.account, MergeClassConverter.SHARED))
                .build());
        if(!accountResp.successful()) throw new WirelaneRequestError(accountResp.responseCode());
        WirelaneAccount data = deserialize(request, WirelaneAccount.class, accountResp.getBody(), null);
        if (data != null) {
            data.setPaymentMethods(executePaymentMethods(new PaymentMethodsRequest(account)).paymentMethods);
        }
        return new AccountDataResponse(data);
    }

    private AccountDataResponse executeChangePassword(ChangePasswordRequest request) throws IOException {
        HttpResponse accountResp;
        try {
            // put throws JSONException only on invalid input. That exception is wrapped as an
            // IOException for the dispatcher's signature.
            accountResp = httpExecutor.executeRequest(new HttpRequest.Builder(M2CApiUrlBuilder.getAccountPasswordUrl())
                    .setMethod("PUT")
                    .setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList())
                    .setBody(
                            new JSONObject().
                                    put("old_password", request.oldPass).
                                    put("new_password", request.newPass).toString())
                    .build());
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if(!accountResp.successful()) throw new WirelaneRequestError(accountResp.responseCode());
        // After a successful change, a forced refresh renews the token before the account data is
        // pulled again for the returned response.
        executeAccount(new AccountRefreshRequest(true));
        return executePullData(new PullAccountDataRequest(getCurrentAccount()));
    }

    @Override
    protected SerializableObject createObject(Class<? extends SerializableObject> target) throws SerializationException {
        if(PaymentMethod.class.equals(target)) {
            return new PaymentMethod();
        } else if(WirelaneAccount.class.equals(target)) {
            return new WirelaneAccount();
        } else if(Receipt.class.equals(target)) {
            return new Receipt();
        } else if(DomainConfig.class.equals(target)) {
            return new DomainConfig();
        } else if(AccessToken.class.equals(target)) {
            return new AccessToken();
        }
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, target.toString());
    }

    /**
     * Page and page size go into the URL. The total page count comes from the X-Total-Pages
     * header, and a missing or unparsable header gives 0. For example, a header value of 7 for
     * page 2 yields a response for page 2 of 7.
     */
    private ReceiptsListResponse executeReceiptsList(ReceiptsListRequest request) throws IOException {
        final HttpResponse accountResp = httpExecutor.executeRequest(new HttpRequest.Builder(M2CApiUrlBuilder.getReceiptsListUrl(request.page, request.pageSize))
                .setMethod("GET")
                .setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList())
                .build());
        if(!accountResp.successful()) throw new WirelaneRequestError(accountResp.responseCode());
        final HttpHeader totalPagesHeader = accountResp.getHeader("X-Total-Pages");
        int totalPages = 0;
        if(totalPagesHeader != null) totalPages = totalPagesHeader.intValue(0);
        ArrayList<Receipt> data = new ArrayList<>();
        deserialize(request, Receipt.class, accountResp.getBody(), data, null);
        return new ReceiptsListResponse(data.toArray(new Receipt[data.size()]), request.page, totalPages);
    }

    /**
     * Buffers the whole PDF in memory and writes it to the fixed name receipt.pdf, so each
     * download overwrites the previous one. The Accept header is added after the base headers. A
     * failed response throws before the file is touched.
     */
    private DownloadReceiptResponse executeDownloadReceipt(DownloadReceiptRequest request) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int responseCode = httpExecutor.executeRaw(new HttpRequest.Builder(M2CApiUrlBuilder.getReceiptDownloadUrl(request.receipt))
                .setMethod("GET")
                .setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList())
                .addHeader(new HttpHeader("Accept", "application/pdf"))
                .build(), bos);
        if (!HttpResponse.isSuccessfulResponseCode(responseCode)) {
            throw new WirelaneRequestError(responseCode);
        }
        File receipt = new File(getReceiptsDir(), "receipt.pdf");
        FileOutputStream fos = new FileOutputStream(receipt);
        try {
            fos.write(bos.toByteArray());
            fos.flush();
        } finally {
            fos.close();
        }
        return new DownloadReceiptResponse(receipt);
    }

    /**
     * The body is read as a list, and only its first element is used. An empty list raises
     * WirelaneRequestError with code 0.
     */
    private DomainConfigResponse executeDomainConfig(DomainConfigRequest request) throws IOException {
        HttpResponse resp = httpExecutor.executeRequest(new HttpRequest.Builder(M2CApiUrlBuilder.getDomainConfigUrl(request.domainName))
                .setMethod("GET")
                .setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList())
                .build());
        if(!resp.successful()) throw new WirelaneRequestError(resp.responseCode());

        ArrayList<DomainConfig> data = new ArrayList<>();
        deserialize(request, DomainConfig.class, resp.getBody(), data, null);
        if (data.isEmpty()) {
            throw new WirelaneRequestError("Missing domain config object", 0);
        }
        return new DomainConfigResponse(data.get(0));
    }

    /**
     * Loads the cached localization_<ns>.json from app-private storage and copies each entry under
     * ns into target. It returns the cached update_ts, or null when the language list has changed.
     * optLong gives 0 when update_ts is missing. A missing file or bad JSON returns null and
     * leaves target unchanged.
     */
    private Long loadCachedLocalization(String ns, JSONObject target) {
        JSONObject cachedJson;
        try {
            cachedJson = new JSONObject(IOUtils.readText(WirelaneApp.i().openFileInput("localization_" + ns + ".json")));
            Long lastUpdate = cachedJson.optLong("update_ts");
            // Check if languages are still the same
            JSONArray langs = cachedJson.optJSONArray("languages");
            // Compares language lists in order, ignoring case. A cached ["de","en"] joins to
            // "\"de\",\"en\"" and becomes "de,en" once the quotes are stripped. That matches
            // config languages de and en, but not en then de.
            if (langs == null || !langs.join(",").replace("\"", "").equalsIgnoreCase(TextUtils.join(",", config.getApp_languages()))) {
                lastUpdate = null;
            }
            JSONObject sets = cachedJson.optJSONObject(ns);
            if (sets != null) {
                Iterator<String> i = sets.keys();
                while (i.hasNext()) {
                    final String key = i.next();
                    target.put(key, sets.optJSONObject(key));
                }
            }
            return lastUpdate;
        }
        catch (FileNotFoundException | JSONException e) {
            ServiceLog.e(e);
            return null;
        }
    }

    /**
     * Writes the given sets, the current language list and the current time in milliseconds.
     * MODE_PRIVATE overwrites any earlier file. Failures are only logged, so the next update may
     * request more data.
     */
    private void cacheLocalization(String ns, JSONObject source) {
        try {
            JSONObject cachedJson = new JSONObject().
                    put(ns, source).
                    put("languages", new JSONArray(Arrays.asList(config.getApp_languages()))).
                    put("update_ts", new Date().getTime());
            IOUtils.writeText(WirelaneApp.i().openFileOutput("localization_" + ns + ".json", Context.MODE_PRIVATE), cachedJson.toString());
        }
        catch (JSONException | FileNotFoundException e) {
            ServiceLog.e(e);
        }
    }

    /**
     * Starts from the cached entries and then requests translations, passing the cached timestamp
     * (null when there is no usable cache). Server entries overwrite cached entries with the same
     * key. If the response fails, this throws before anything is merged, so the cached entries are
     * not applied on this run.
     */
    private void updateLocalizationSet(String ns, String key) throws IOException {
        JSONObject target = new JSONObject();
        Long lastUpdate = loadCachedLocalization(ns, target);

        HttpResponse resp = httpExecutor.executeRequest(new HttpRequest.Builder(
                M2CApiUrlBuilder.getTranslationUrl(ns, config.getApp_languages(), lastUpdate))
                .setMethod("GET")
                .setHeaders(M2CApiUrlBuilder.getTranslationApiHeaderList(key))
                .build());
        if(!resp.successful()) throw new WirelaneRequestError(resp.responseCode());

        try {
            JSONObject latest = new JSONObject(resp.getBody());
            JSONObject image = latest.optJSONObject(ns);
            if (image != null) {
                Iterator<String> i = image.keys();
                while (i.hasNext()) {
                    final String head = i.next();
                    target.put(head, image.optJSONObject(head));
                }
            }
            // The combined set is merged into the app's CustomLocalizationSet and then cached, so
            // the next call starts from these entries.
            CustomLocalizationSet.cached(WirelaneApp.i()).merge(target);
            cacheLocalization(ns, target);
        }
        catch (JSONException e) {
            ServiceLog.e(e);
        }
    }
}
