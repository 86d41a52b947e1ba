/*
 * Common base for loggers: replaces null or empty strings with a placeholder and supplies no log
 * file and a no-op save.
 */
package com.garnotec.android.sdk.log;

import android.text.TextUtils;

import java.io.File;

public abstract class LoggerBase implements Logger {
    private static final String EMPTY_STRING = "[EMPTY]";

    protected final String safeString(String s) {
        return TextUtils.isEmpty(s) ? EMPTY_STRING : s;
    }

    @Override
    public synchronized File getLogFile() {
        return null;
    }

    @Override
    public void saveInstance() {
        //no-op
    }
}
