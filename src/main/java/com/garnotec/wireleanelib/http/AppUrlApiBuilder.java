package com.garnotec.wireleanelib.http;

import android.net.Uri;

import com.garnotec.android.sdk.app.EMCApplication;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.wireleanelib.R;

public final class AppUrlApiBuilder {

    /**
     * Query key whose value is the activator class's canonical name.
     */
    public static final String APP_URL_PARAM_ACTIVATOR_CLASS = "activator_id";

    private AppUrlApiBuilder() {
        super();
    }

    private static Uri.Builder getIntentBase() {
        // Starts with an empty authority, which getAppIntentUrlBuilder fills with the host
        // resource.
        return Uri.parse("intent://").buildUpon();
    }

    // Intent;scheme=<app scheme>;package=<package name>;end
    private static String getIntentFragment() {
        // Rebuilt on every call from the scheme resource and the running application's package
        // name.
        return "Intent;" +
               "scheme=" + ResourceUtils.getString(R.string.app_scheme) + ";" +
               "package=" + EMCApplication.i().getPackageName() + ";"
               + "end";
    }

    private static Uri.Builder getAppIntentUrlBuilder(String urlPath, Class<?> activatorClass) {
        Uri.Builder uriBuilder = getIntentBase().authority(urlPath)
                .encodedFragment(getIntentFragment());
        // A null activator leaves the URL without a query string.
        if (activatorClass != null)
            uriBuilder.appendQueryParameter(APP_URL_PARAM_ACTIVATOR_CLASS, activatorClass.getCanonicalName());
        return uriBuilder;
    }
    
    public static String getAppInternalRegistrationUrl(Class<?> activatorClass) {
        return getAppIntentUrlBuilder(
                ResourceUtils.getString(R.string.app_host_commit_registration),
                activatorClass).build()
                .toString();
    }

    public static String getAppInternalSessionUrl(Class<?> activatorClass) {
        return getAppIntentUrlBuilder(
                ResourceUtils.getString(R.string.app_host_activate_session),
                activatorClass).build()
                .toString();
    }

    public static String getAppInternalCancelOperationUrl(Class<?> activatorClass) {
        return getAppIntentUrlBuilder(
                ResourceUtils.getString(R.string.app_host_cancel_web_operation),
                activatorClass).build()
                .toString();
    }

    public static String getAppInternalPaymentUrl(Class<?> activatorClass) {
        return getAppIntentUrlBuilder(
                ResourceUtils.getString(R.string.app_host_commit_payment), activatorClass).build()
                .toString();
    }
}
