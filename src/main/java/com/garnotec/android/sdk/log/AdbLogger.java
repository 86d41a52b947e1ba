/*
 * Sends each record to the Android system log and reports VERBOSE as enabled only while the
 * application's verbose flag is on. VERBOSE records are written at info priority rather than
 * verbose priority. Null or empty tags and messages become the base class's placeholder. Upload is
 * not offered: isUploadSupported returns false and createUploadFile always throws.
 */
package com.garnotec.android.sdk.log;

import android.util.Log;

import com.garnotec.android.sdk.app.EMCApplication;

import java.io.File;
import java.net.UnknownHostException;

public final class AdbLogger extends LoggerBase { //Default logging to the Android log
    @Override
    public void log(LogLevel level, String tag, String message, Throwable throwable) {
        switch (level) {
            case INFO:
            case VERBOSE:
                Log.i(safeString(tag), safeString(message));
                break;
            case WARNING:
                if (throwable != null) {
                    Log.w(safeString(tag), safeString(message), throwable);
                } else {
                    Log.w(safeString(tag), safeString(message));
                }
                break;
            case ERROR:
                if (throwable != null) {
                    // Adds a marker to the message when any throwable in the cause chain is an
                    // UnknownHostException, e.g. message "fetch" with an IOException caused by one
                    // gives "fetch UnknownHostException".
                    Log.e(safeString(tag), safeString(message) + (hasUnknownHostCause(throwable) ? " UnknownHostException" : ""), throwable);
                } else {
                    Log.e(safeString(tag), safeString(message));
                }
                break;
        }
    }

    @Override
    public boolean isEnabled(LogLevel level) {
        switch (level) {
            case VERBOSE:
                return EMCApplication.isVerboseLoggingEnabled();
            default:
                return true;
        }
    }

    @Override
    public File createUploadFile() throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isUploadSupported() {
        return false;
    }

    private static boolean hasUnknownHostCause(Throwable throwable) {
        // Walks getCause() from the given throwable until it reaches null, checking each link.
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (t instanceof UnknownHostException) {
                return true;
            }
        }
        return false;
    }
}
