package com.garnotec.android.sdk.log;

import java.io.File;

/**
 * One output target. ServiceLog fans each record out to every logger that reports itself enabled
 * for the level.
 */
public interface Logger {
    boolean isEnabled(LogLevel level); //Check logging is enabled for the level

    void log(LogLevel level, String tag, String message, Throwable throwable); //Write the incoming record

    /**
     * May return null if building the file fails.
     */
    File createUploadFile() throws UnsupportedOperationException; //Make and return log file for upload

    boolean isUploadSupported(); //Check support log building file for upload

    File getLogFile(); //Return log file

    void saveInstance(); //Forced writing log to disk
}
