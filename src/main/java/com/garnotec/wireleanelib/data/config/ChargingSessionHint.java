/*
 * Pairs a charging session status string with a translated hint text. The serializer fills the
 * pair from JSON through getMappings and setField and reads it back through getField, and callers
 * use the two getters. Both keys are registered with req, and the Fields constants tie each
 * mapping to its switch branch.
 */
package com.garnotec.wireleanelib.data.config;

import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.lang.TranslatedText;

/**
 * Hint text for a charging session status.
 */
public final class ChargingSessionHint extends RuntimeObjectBase implements SerializableObject {
    /**
     * Package-private and built once for all instances; both entries use req, so both keys are
     * marked required.
     */
    static final FieldMapping[] JSON_MAPPINGS;

    static {
        JSON_MAPPINGS = FieldMapping.Builder.merge(
                /** @see Fields#STATUS */
                FieldMapping.Builder.req(String.class, Fields.STATUS),

                /** @see Fields#HINT */
                FieldMapping.Builder.req(TranslatedText.class, Fields.HINT)
        );
    }

    /** Hint text */
    TranslatedText hint;
    /** Charging session status */
    String status;

    public ChargingSessionHint() {
    }

    @Override
    public FieldMapping[] getMappings(ObjectSerializer<?> serializer) throws SerializationException {
        if (!(serializer instanceof JSONSerializer)) {
            // The error carries the serializer's class name, so the rejected format can be seen in
            // the exception.
            throw new SerializationException(SerializationException.ErrorCode.UNSUPPORTED_FORMAT, serializer.getClass().toString());
        }
        return JSON_MAPPINGS;
    }

    @Override
    public void setField(FieldMapping fieldMapping, Object o) throws SerializationException {
        switch (fieldMapping.FieldName) {
            case Fields.STATUS:
                status = (String) o;
                break;
            case Fields.HINT:
                // The cast checks the type: a value that is not a TranslatedText throws
                // ClassCastException rather than a SerializationException.
                hint = (TranslatedText) o;
                break;
            default:
                throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, fieldMapping.FieldName);
        }
    }

    @Override
    public Object getField(FieldMapping fieldMapping) throws SerializationException {
        switch (fieldMapping.FieldName) {
            case Fields.STATUS:
                return status;
            case Fields.HINT:
                return hint;
            default:
                throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, fieldMapping.FieldName);
        }
    }

    @Override
    public SerializableObject createInstance(FieldMapping fieldMapping) throws SerializationException {
        // Neither field is treated as a nested serializable object here, so both instance and
        // array requests fail with CANT_CREATE_INSTANCE.
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, fieldMapping.FieldName);
    }

    @Override
    public SerializableObject[] createArray(FieldMapping fieldMapping, int i) throws SerializationException {
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, fieldMapping.FieldName);
    }

    public String getStatus() {
        return status;
    }

    public String getHint() {
        // Returns the string form of the TranslatedText; hint must already be set, otherwise this
        // throws NullPointerException.
        return hint.toString();
    }

    /**
     * The string values are the JSON keys and also the case labels in setField and getField, so
     * they must remain compile-time constants and match the JSON exactly.
     */
    static final class Fields {
        public static final String STATUS = "status";
        public static final String HINT = "hint";
    }
}
