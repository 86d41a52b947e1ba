/*
 * Holds the app's feature switches as an object that the JSON serializer fills and reads by field
 * name; so far that is a single QR-search flag. The serializer gets the field list from
 * getMappings, then calls setField or getField with each mapping, and the mapping's Fields
 * constant picks the switch branch. Callers read the flag through qr_search(), which passes false
 * as the fallback value.
 */
package com.garnotec.wireleanelib.data.config;

import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.util.SafeValue;

public class AppFeatures extends RuntimeObjectBase implements SerializableObject {
    /**
     * Built once in the static block and shared by every instance; QR_SEARCH is registered with
     * opt rather than req, so the key is optional.
     */
    private static final FieldMapping[] JSON_MAPPINGS;

    static {
        JSON_MAPPINGS = FieldMapping.Builder.merge(
                FieldMapping.Builder.opt(Boolean.class, Fields.QR_SEARCH)
        );
    }

    /**
     * Starts at false, but setField stores whatever it is given, including null, so the getter
     * supplies false as a fallback.
     */
    Boolean qr_search = false;

    @Override
    public FieldMapping[] getMappings(ObjectSerializer<?> serializer) throws SerializationException {
        // Only JSON is accepted; any other serializer, or null, fails the instanceof test and
        // raises UNSUPPORTED_FORMAT with no detail text.
        if (!(serializer instanceof JSONSerializer)) {
            throw new SerializationException(SerializationException.ErrorCode.UNSUPPORTED_FORMAT);
        }
        return JSON_MAPPINGS;
    }

    @Override
    public void setField(FieldMapping fieldMapping, Object o) throws SerializationException {
        switch (fieldMapping.FieldName) {
            case Fields.QR_SEARCH:
                // A value that is not a Boolean throws ClassCastException here instead of a
                // SerializationException.
                qr_search = (Boolean) o;
                break;
            default:
                throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD,
                                                 fieldMapping.FieldName);
        }
    }

    @Override
    public Object getField(FieldMapping fieldMapping) throws SerializationException {
        switch (fieldMapping.FieldName) {
            case Fields.QR_SEARCH:
                return qr_search;
            default:
                throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD,
                                                 fieldMapping.FieldName);
        }
    }

    @Override
    public SerializableObject createInstance(FieldMapping fieldMapping) throws SerializationException {
        // No mapped field is a nested serializable object, so instance requests, and array
        // requests below, always fail with CANT_CREATE_INSTANCE.
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE,
                                         fieldMapping.FieldName);
    }

    @Override
    public SerializableObject[] createArray(FieldMapping fieldMapping, int i) throws SerializationException {
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE,
                                         fieldMapping.FieldName);
    }

    public Boolean qr_search() {
        return SafeValue.of(qr_search, false);
    }

    public static final class Fields {
        /**
         * Serves as both the JSON key in the mapping and the switch label, so it must remain a
         * compile-time constant; renaming it changes the JSON that is accepted.
         */
        public static final String QR_SEARCH = "qr_search";
    }
}
