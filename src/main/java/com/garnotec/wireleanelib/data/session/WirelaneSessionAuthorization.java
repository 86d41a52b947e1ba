/*
 * Models a session authorization response: an optional state and authorization_id plus an array of
 * activation links, read from JSON through the same field-mapping callbacks as the link entries.
 * For the links key, createArray and createInstance supply the WirelaneActivationLink array and
 * its elements, and setField then stores the filled array. Callers read the result through
 * getFirstLink, which yields the first link's Uri, and getAuthorization_id. The single-argument
 * constructor builds an instance holding one link directly, without a serializer.
 */
package com.garnotec.wireleanelib.data.session;

import android.net.Uri;

import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.util.CollectionsUtils;

public final class WirelaneSessionAuthorization extends RuntimeObjectBase implements SerializableObject {

    /**
     * Keys are the JSON property names, shared by the mapping table and every switch below, so
     * renaming one changes both reading and writing.
     */
    static class Fields {
        public static final String STATE = "state";
        public static final String LINKS = "links";
        public static final String AUTHORIZATION_ID = "authorization_id";
    }

    /**
     * links is required; state and authorization_id are optional.
     */
    static final FieldMapping[] JSON_MAPPINGS = FieldMapping.Builder.merge(
            FieldMapping.Builder.req(WirelaneActivationLink[].class, Fields.LINKS),
            FieldMapping.Builder.opt(String.class, Fields.STATE),
            FieldMapping.Builder.opt(String.class, Fields.AUTHORIZATION_ID)
    );

    @SuppressWarnings("unused")
    String state = "";
    String authorization_id = "";
    /**
     * Starts as an empty array rather than null, so getFirstLink returns null instead of failing
     * when no links were ever set.
     */
    WirelaneActivationLink links[] = new WirelaneActivationLink[0];

    public WirelaneSessionAuthorization() {
    }

    /**
     * Wraps the given href as the only link, so getFirstLink returns its Uri.
     */
    public WirelaneSessionAuthorization(String firstLink) {
        this.links = new WirelaneActivationLink[] {
                new WirelaneActivationLink(firstLink)
        };
    }

    @Override
    public FieldMapping[] getMappings(ObjectSerializer<?> serializer) throws SerializationException {
        if (serializer instanceof JSONSerializer)
            return JSON_MAPPINGS;
        throw new SerializationException(
                SerializationException.ErrorCode.UNSUPPORTED_FORMAT, serializer.getClass().toString());
    }

    @Override
    public void setField(FieldMapping mapping, Object value) throws SerializationException {
        switch (mapping.FieldName) {
            case Fields.STATE:
                state = (String) value;
                break;
            case Fields.AUTHORIZATION_ID:
                authorization_id = (String)value;
                break;
            case Fields.LINKS:
                // Stores the array reference the serializer passes in; the cast depends on the
                // links mapping declaring WirelaneActivationLink[].class.
                links = (WirelaneActivationLink[]) value;
                break;
            default:
                throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD,
                        mapping.FieldName);
        }
    }

    @Override
    public Object getField(FieldMapping mapping) throws SerializationException {
        switch (mapping.FieldName) {
            case Fields.STATE:
                return state;
            case Fields.AUTHORIZATION_ID:
                return authorization_id;
            case Fields.LINKS:
                return links;
            default:
                throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD,
                        mapping.FieldName);
        }
    }

    @Override
    public SerializableObject createInstance(FieldMapping mapping) throws SerializationException {
        // links is the only field holding nested objects, so it is the only one that can yield an
        // instance; any other name is a CANT_CREATE_INSTANCE error.
        switch (mapping.FieldName) {
            case Fields.LINKS:
                return new WirelaneActivationLink();
            default:
                throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE,
                        mapping.FieldName);
        }
    }

    @Override
    public SerializableObject[] createArray(FieldMapping mapping, int size) throws SerializationException {
        switch (mapping.FieldName) {
            case Fields.LINKS:
                // The new array holds nulls until its elements are filled.
                return new WirelaneActivationLink[size];
            default:
                throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE,
                        mapping.FieldName);
        }
    }

    /**
     * Only links[0] is used; with two links, the Uri of the first is returned and the second is
     * ignored. An empty array gives null.
     */
    public Uri getFirstLink() {
        return !CollectionsUtils.isEmpty(links)
                ? links[0].getUri() : null;
    }

    public String getAuthorization_id() {
       return authorization_id;
    }
}
