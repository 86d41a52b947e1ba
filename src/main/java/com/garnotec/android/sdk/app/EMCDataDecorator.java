package com.garnotec.android.sdk.app;

import org.json.JSONObject;

/**
 * Adjusts response JSON before an {@link EMCSerializationService} deserializes it.
 */
public interface EMCDataDecorator {

    /**
     * Returns an object to deserialize when a list response holds none, or null.
     */
    JSONObject createEmptyObject(EMCServiceRequest request);

    /**
     * Changes the JSON of one object of the response to the given request in place.
     */
    void decorateObject(JSONObject json, EMCServiceRequest request);
}
