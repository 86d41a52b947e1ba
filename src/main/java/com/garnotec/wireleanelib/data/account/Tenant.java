/*
 * Holds a tenant's name, key and optional long name, filled either by the two-argument constructor
 * or through setField during JSON reading. getMappings hands out the JSON field list, and setField
 * and getField map each field name to its member. The getters expose the stored values. Every
 * field is a plain string, so createInstance and createArray always throw.
 */
package com.garnotec.wireleanelib.data.account;

import static com.garnotec.android.sdk.lang.FieldMapping.Builder.opt;
import static com.garnotec.android.sdk.lang.FieldMapping.Builder.req;

import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.lang.SerializationException.ErrorCode;

/**
 * Represents a Tenant containing the following information:
 * <ul>
 * <li> The <i>Tenant name*</i> (<code>name</code>)
 * <li> The <i>Tenant key*</i> (<code>key</code>)
 * <li> The <i>Tenant long name</i> (<code>name_long</code>)
 * </ul>
 * Fields marked with * are required.
 */
public final class Tenant extends RuntimeObjectBase implements SerializableObject {

    /**
     * JSON marshallable fields for a {@linkplain Tenant}.
     */
    public static final class Fields {
        public static final String NAME = "name";
        public static final String KEY = "key";

        public static final String NAME_LONG = "name_long";
    }

    /**
     * The same array is returned to every caller of getMappings.
     */
    protected static final FieldMapping[] JSON_MAPPINGS = FieldMapping.Builder.merge(
            req(String.class, Fields.NAME, Fields.KEY),
            opt(String.class, Fields.NAME_LONG));


    /**
     * These fields have no initial values, so each stays null until the constructor or setField
     * assigns it; getLongName returns null whenever no long name was set.
     */
    private String name;
    private String key;

    private String name_long;

    public Tenant() {
        super();
    }

    /**
     * Calls this() first, so the base constructor runs before name and key are stored; the long
     * name is left null.
     */
    public Tenant(String name, String key) {
        this();

        this.name = name;
        this.key = key;
    }

    @Override
    public FieldMapping[] getMappings(ObjectSerializer<?> serializer) throws SerializationException {
        if (serializer instanceof JSONSerializer) { return JSON_MAPPINGS; }
        throw new SerializationException(ErrorCode.UNSUPPORTED_FORMAT);
    }

    @Override
    public void setField(FieldMapping field, Object value) throws SerializationException {
        // Unknown names raise UNDEFINED_FIELD, and a value that is not a String fails the cast
        // with ClassCastException.
        switch (field.FieldName) {
        case Fields.NAME:
            name = (String) value;
            break;
        case Fields.KEY:
            key = (String) value;
            break;

        case Fields.NAME_LONG:
            name_long = (String) value;
            break;

        default:
            throw new SerializationException(ErrorCode.UNDEFINED_FIELD, field.FieldName);
        }
    }

    @Override
    public Object getField(FieldMapping field) throws SerializationException {
        switch (field.FieldName) {
        case Fields.NAME:
            return this.name;
        case Fields.KEY:
            return this.key;

        case Fields.NAME_LONG:
            return this.name_long;

        default:
            throw new SerializationException(ErrorCode.UNDEFINED_FIELD, field.FieldName);
        }
    }

    @Override
    public SerializableObject createInstance(FieldMapping field) throws SerializationException {
        // Every field is a plain string, so there is no nested object to create.
        throw new SerializationException(ErrorCode.CANT_CREATE_INSTANCE, field.FieldName);
    }

    @Override
    public SerializableObject[] createArray(FieldMapping field, int count)
            throws SerializationException {
        // No field is an array either, so this always fails.
        throw new SerializationException(ErrorCode.CANT_CREATE_INSTANCE, field.FieldName);
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public String getLongName() {
        return name_long;
    }



}
