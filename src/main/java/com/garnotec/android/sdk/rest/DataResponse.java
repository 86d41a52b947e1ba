package com.garnotec.android.sdk.rest;

/**
 * The answer of a RequestExecutor.
 */
public interface DataResponse {

    /** The body bytes. */
    byte[] data();

    boolean successful();

    int responseCode();

    /** Text written to the log for this response. */
    String getLog();
}
