package com.garnotec.android.sdk.app;

/**
 * Marker for results returned by {@link EMCService#executeRequest(EMCServiceRequest)}.
 */
public interface EMCServiceResponse {
}
