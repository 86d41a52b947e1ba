package com.garnotec.android.sdk.rest;

/**
 * Runs a DataRequest synchronously on the calling thread.
 */
public interface RequestExecutor {

    DataResponse executeRequest(DataRequest request) throws RestException;
}
