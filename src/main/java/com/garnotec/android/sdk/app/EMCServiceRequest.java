package com.garnotec.android.sdk.app;

/**
 * Marker for requests handed to an {@link EMCService}. Services dispatch on the concrete type.
 */
public interface EMCServiceRequest {
}
