package com.garnotec.android.sdk.rest;

/**
 * A request that a RequestExecutor runs.
 */
public interface DataRequest {

    /** Text written to the log for this request. */
    String getLog();
}
