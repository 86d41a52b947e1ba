/*
 * Application class that picks the default server stage, chooses loggers by build type, registers
 * serialization converters for POI status collections at startup and, when the stage config has a
 * sentryKey entry, starts Sentry crash reporting. Static helpers read feature switches from
 * boolean resources, and the string constants name stages, preference keys and payment kinds.
 */
package com.garnotec.wireleanelib.app;

import com.garnotec.android.sdk.app.EMCApplication;
import com.garnotec.android.sdk.content.StageConfig;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.lang.MergeClassConverter;
import com.garnotec.android.sdk.log.Logger;
import com.garnotec.android.sdk.log.StackFileLogger;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.data.poi.POIStatusList;
import com.garnotec.wireleanelib.data.poi.POIStatusMap;

import io.sentry.android.core.SentryAndroid;

public class WirelaneApp extends EMCApplication {

    public static final String ENVIRONMENT_DEV = "dev";
    public static final String ENVIRONMENT_STAGE = "stage";
    public static final String ENVIRONMENT_PROD = "";
    public static final String PREF_LEGACY_MIGRATE = "pref_legacy_migrate";
    public static final String PREF_APP_CONFIG = "pref_app_config";
    public static final String PREF_CONFIG_UPDATE_TS = "pref_config_update_ts";
    public static final String PREF_CONFIG_APPVER = "pref_config_appver";
    public static final String PREF_ACCOUNT_SESSIONS_FIRST = "pref_account_sessions_first";
    public static final String PREF_APP_ACCOUNT = "pref_app_account";
    public static final String PREF_APP_ID = "app_id";
    public static final String PREF_FILTER = "pref_filter";
    public static final String PREF_FAVORITES = "pref_favorites";
    public static final String PREF_PAYMENT = "pref_app_payment";
    public static final String PAYMENT_ACCOUNT = "acc";
    public static final String PAYMENT_CARD = "card";
    public static final String PREF_ACCEPTED_TAC_VERSION = "pref_accepted_tac_version";
    public static final String PREF_LOCATION = "pref_location";
    public static final String PREF_ZOOM = "PREF_ZOOM";
    public static final String PREF_LOCALIZATION_INSPECT = "pref_localization_inspect";
    public static final String PREF_GPS_PERMISSION_ASKED = "pref_gps_permission_asked";
    public static final String PREF_LOGO_CACHE_MAP = "pref_logo_cache_map";

    /**
     * The switches come from bool resources, so resource overrides can change them without code
     * changes.
     */
    public static boolean isWirelanePoweredApp() {
        return ResourceUtils.getBoolean(R.bool.wirelane_powered_app);
    }

    public static boolean isNonAccountApp() {
        return ResourceUtils.getBoolean(R.bool.non_account_app);
    }

    public static boolean reservationFeature() {
        return ResourceUtils.getBoolean(R.bool.reservation_feature);
    }

    /**
     * Debug builds start on the stage environment and release builds on ENVIRONMENT_PROD.
     */
    @Override
    protected String getDefaultStage() {
        return isDebugBuild() ? ENVIRONMENT_STAGE : ENVIRONMENT_PROD;
    }

    /**
     * Wraps the cause in a plain Exception whose message is the app id from the account service
     * config, so the termination exception names the configured app.
     */
    @Override
    public Throwable createTerminationException(Throwable cause) {
        return new Exception(WirelaneAccountService.shared().getConfig().getApp_id(), cause);
    }

    /**
     * Release builds log only through a StackFileLogger; debug builds keep the parent's loggers.
     */
    @Override
    protected Logger[] getLogger() {
        return isDebugBuild() ? super.getLogger() : new Logger[]{new StackFileLogger()};
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered in onCreate so that the shared converter knows both POI status types early in
        // the process.
        MergeClassConverter.SHARED.addConverter(new POIStatusList.SerializationConverter());
        MergeClassConverter.SHARED.addConverter(new POIStatusMap.SerializationConverter());

        // Sentry starts only when the stage config supplies a sentryKey, and that value becomes
        // the DSN.
        if (StageConfig.shared().containsKey("sentryKey")) {
            SentryAndroid.init(this, options -> {
                options.setDsn(StageConfig.shared().get("sentryKey"));
                options.setDebug(false);
                options.setEnvironment(getSentryStage());
                // The release name is the app name, an at sign, then the version name.
                options.setRelease(getString(R.string.app_name) + "@" + appVersionName());
            });
        }
    }

    /**
     * An empty current stage is reported as production and any other stage as staging, so dev and
     * stage both count as staging.
     */
    private String getSentryStage() {
        return currentStage().isEmpty() ? "production" : "staging";
    }

}
