/*
 * Holds one hyperlink entry (type, rel, href) that a JSON serializer fills and reads through
 * field-mapping callbacks, and turns its href into an android Uri. The serializer gets the field
 * table from getMappings, then moves each value through setField or getField, which switch on the
 * mapping's field name. The object has no nested serializable members, so both factory callbacks
 * refuse. All three fields start as non-null strings, so optional keys absent from the JSON still
 * read back as strings.
 */
package com.garnotec.wireleanelib.data.session;

import android.net.Uri;

import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.util.SafeValue;

public final class WirelaneActivationLink extends RuntimeObjectBase implements SerializableObject {

    private String type = "";
    private String rel = "";
    private String href = "";

    public WirelaneActivationLink() {
    }

    /**
     * Used by WirelaneSessionAuthorization to build a single link from a bare href without going
     * through a serializer.
     */
    public WirelaneActivationLink(String href) {
        this.href = href;
    }

    static class Fields {
        static final String TYPE = "type";
        static final String REL = "rel";
        static final String HREF = "href";
    }

    /**
     * href is the one required key; type and rel share a single optional mapping entry.
     */
    static final FieldMapping[] JSON_MAPPINGS = FieldMapping.Builder.merge(
            FieldMapping.Builder.req(String.class, Fields.HREF),
            FieldMapping.Builder.opt(String.class, Fields.TYPE, Fields.REL)
    );

    @Override
    public FieldMapping[] getMappings(ObjectSerializer<?> serializer) throws SerializationException {
        // Only JSON is supported; any other serializer is rejected with UNSUPPORTED_FORMAT,
        // carrying its class name.
        if (serializer instanceof JSONSerializer)
            return JSON_MAPPINGS;
        throw new SerializationException(
                SerializationException.ErrorCode.UNSUPPORTED_FORMAT, serializer.getClass().toString());
    }

    @Override
    public void setField(FieldMapping mapping, Object value) throws SerializationException {
        switch (mapping.FieldName) {
            case Fields.TYPE:
                // The casts rely on every mapping here declaring String.class.
                type = (String) value;
                break;
            case Fields.REL:
                rel = (String) value;
                break;
            case Fields.HREF:
                href = (String) value;
                break;
            // A name outside Fields can only come from a mapping not in JSON_MAPPINGS, so it is
            // reported as UNDEFINED_FIELD rather than ignored.
            default:
                throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD,
                        mapping.FieldName);
        }
    }

    @Override
    public Object getField(FieldMapping mapping) throws SerializationException {
        switch (mapping.FieldName) {
            case Fields.TYPE:
                return type;
            case Fields.REL:
                return rel;
            case Fields.HREF:
                return href;
            default:
                throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD,
                        mapping.FieldName);
        }
    }

    @Override
    public SerializableObject createInstance(FieldMapping mapping) throws SerializationException {
        // No field here is an object or array, so a request for a nested instance or array is an
        // error.
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, mapping.FieldName);
    }

    @Override
    public SerializableObject[] createArray(FieldMapping mapping, int size) throws SerializationException {
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, mapping.FieldName);
    }

    /**
     * href passes through SafeValue.ofString before parsing; Uri.parse does no validation, so a
     * malformed href still yields a Uri instead of an exception.
     */
    public Uri getUri() {
        return Uri.parse(SafeValue.ofString(href));
    }
}
