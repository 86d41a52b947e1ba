/*
 * Shows a web page for session activation, catches the callback URL that page navigates to, and
 * turns it into an activity result. The callback is parsed, its scheme is checked, and its query
 * parameters are sorted into three cases: a missing state, a new session or an error. A new
 * session's content is Base64 decoded, decrypted if a key is configured, and read as JSON for its
 * session id. Every callback on the activation host finishes the activity with either RESULT_OK
 * and the id, or RESULT_VALIDATION_FAILED and a null id.
 */
package com.garnotec.wireleanelib.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;

import com.garnotec.android.sdk.content.StageConfig;
import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.security.JNCryptor.AES256JNCryptor;
import com.garnotec.android.sdk.util.IntentUtils;
import com.garnotec.wireleanelib.R;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActivitySessionActivate extends ActivityGenericWebView {

    public static final int RESULT_VALIDATION_SUCCESSFUL = RESULT_OK;

    /**
     * Result code for any callback that did not yield a session id, including wrong schemes, error
     * parameters and unreadable content.
     */
    public static final int RESULT_VALIDATION_FAILED = 2;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if (getString(R.string.app_host_activate_session).equals(uri.getHost())) {
            String sessionId = null;
            // Failure is the default, and only a parsed session_id switches it to success, so
            // every early exit reports failure.
            int resultCode = RESULT_VALIDATION_FAILED;
            StringBuffer sessionBuffer = new StringBuffer();
            try {
                Uri sessionUri = IntentUtils.parseIntentUri(uri);
                if (getString(R.string.app_scheme).equals(sessionUri.getScheme())// scheme correct
                        && validateSessionParameter(sessionUri, sessionBuffer)) { // and session content could be read
                    // parse session json
                    try {
                        // getString throws when session_id is missing, which leaves resultCode at
                        // failure.
                        sessionId = new JSONObject(sessionBuffer.toString()).getString("session_id");
                        resultCode = RESULT_OK;
                    } catch (JSONException e) {
                        ServiceLog.e("Session validation", e);
                    }
                }
            } catch (MalformedURLException e) {
                // A malformed callback is only printed, and the activity still finishes below with
                // failure.
                e.printStackTrace();
            }
            // the session content is only logged on failure, it holds the session id otherwise
            ServiceLog.i("ValidationWebActivity", "Session "
                    + (resultCode == RESULT_OK ? "validated" : sessionBuffer.toString()));
            handleSession(sessionId, resultCode);
            // Returning true stops the web view from loading the callback URL. Other hosts go to
            // the callback URIs of the base class (the cancel link) or load normally.
            return true;
        } else {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    void handleSession(String sessionId, int resultCode) {
        setResult(resultCode, new Intent().putExtra(ActivityExtras.EXTRA_SESSION_ID, sessionId));
        finish();
    }

    boolean validateSessionParameter(Uri uri, StringBuffer sessionBuffer) {
        String resultState = uri.getQueryParameter("state");
        String stateMsg = uri.getQueryParameter("error_message");
        String stateError = uri.getQueryParameter("error_code");
        // The query is cleared before logging, so only the scheme, host and path of the callback
        // are written.
        ServiceLog.i("ValidationWebActivity callback", uri.buildUpon().clearQuery().build().toString());
        // With no state and no error parameters, the callback carries nothing to act on. For
        // example, a callback with state set and no error fields takes the next branch, while one
        // with error_code 42 reaches the error branch whether or not state is set.
        if (TextUtils.isEmpty(resultState) && (TextUtils.isEmpty(stateMsg) && TextUtils.isEmpty(stateError))) { // validation went wrong -> close
            // activity
            ServiceLog.w("ValidationWebActivity", "Missing state or state is unknown");
            return false;
        } else if (TextUtils.isEmpty(stateError) && (TextUtils.isEmpty(stateMsg))) { // new session token
            String sessionDataBase64 = uri.getQueryParameter("content");
            // The stage config value under "session_token" is passed on as the decryption key.
            String sessionRaw = processResponseContent(sessionDataBase64, StageConfig.shared().get("session_token"));
            if (sessionRaw != null) {
                sessionBuffer.append(sessionRaw);
                return true;
            } else {
                return false;
            }
        } else { // error handling
            ServiceLog.w("ValidationWebActivity", "Session registration failed "
                    + (stateError != null ? (stateError + " ") : "") + (stateMsg != null ? stateMsg : ""));
            // The error message is preferred. If it is empty, error_code must be non-empty to
            // reach this branch, so the buffer always receives some text here.
            if (!TextUtils.isEmpty(stateMsg)) {
                sessionBuffer.append(stateMsg);
            } else {
                sessionBuffer.append(stateError);
            }
            return false;
        }
    }

    /**
     * we expect a base64 string or null to process here
     */
    private String processResponseContent(String content, String encryptionKey) {
        String data;
        // Null or empty content yields null, which makes the caller report failure.
        if (!TextUtils.isEmpty(content)) {
            try {
                byte[] decoded = Base64.decode(content.getBytes("UTF-8"), Base64.DEFAULT);
                // Without a configured key, the decoded bytes are read as they are. With a key,
                // they are decrypted by AES256JNCryptor using the key as a password.
                if (!TextUtils.isEmpty(encryptionKey)) {
                    AES256JNCryptor decryptor = new AES256JNCryptor();
                    decoded = decryptor.decryptData(decoded, encryptionKey.toCharArray());
                }
                // The bytes become text in the platform default charset, which is UTF-8 on
                // Android.
                data = new String(decoded);
                // Only the length is logged, not the decoded content.
                ServiceLog.i("ValidationWebActivity raw", "decoded " + data.length() + " chars");
                return data;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            ServiceLog.w("ValidationWebActivity", "Content is empty");
            return null;
        }
    }

}
