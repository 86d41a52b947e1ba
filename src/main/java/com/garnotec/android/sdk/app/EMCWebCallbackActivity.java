package com.garnotec.android.sdk.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.util.IntentUtils;

import java.net.MalformedURLException;

/**
 * Web screen that leaves for the app when the page navigates to one of its callback URIs. The
 * callback URIs are the keys of the bundle extra EXTRA_CALLBACK_URI_BUNLDE.
 */
public abstract class EMCWebCallbackActivity extends EMCWebViewActivity {

    private static final String EXTRA_CALLBACK_URI_BUNLDE = "com.garnotec.android.sdk.app.EXTRA_CALLBACK_URI_BUNLDE";

    /**
     * A URL with the scheme and host of a callback URI, ignoring case, is opened as an app link
     * and closes this screen. Intent URLs are compared in their app-scheme form, so query
     * parameters the page appends do not matter. Any other URL loads normally.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Bundle callbacks = IntentUtils.getBundleExtra(getIntent(), EXTRA_CALLBACK_URI_BUNLDE);
        if (callbacks == null) {
            return false;
        }
        try {
            Uri uri = toAppUri(url);
            for (String key : callbacks.keySet()) {
                Uri callback = toAppUri(key);
                if (callback.getScheme() != null && callback.getScheme().equalsIgnoreCase(uri.getScheme())
                        && callback.getHost() != null && callback.getHost().equalsIgnoreCase(uri.getHost())) {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    finish();
                    return true;
                }
            }
        } catch (MalformedURLException e) {
            ServiceLog.e(LOG_NAME, e);
        }
        return false;
    }

    /**
     * Parses intent URLs through the Uri variants of IntentUtils, which take any valid intent
     * URL.
     */
    private static Uri toAppUri(String url) throws MalformedURLException {
        Uri uri = Uri.parse(url);
        return IntentUtils.isIntentUri(uri) ? IntentUtils.parseIntentUri(uri) : uri;
    }
}
