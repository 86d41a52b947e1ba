/*
 * Holds one tenant entry whose key, short name and long name are filled by the JSON serializer
 * through setField. It has no nested objects, so createInstance and createArray always throw.
 * getName and getLongName each fall back to the other name when their own is empty, and
 * getSearchString joins the key with both resolved names.
 */
package com.garnotec.wireleanelib.data.config;

import android.text.TextUtils;

import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.util.SafeValue;

public final class WirelaneTenant extends RuntimeObjectBase implements SerializableObject {

    /**
     * Its name comes from a localized string looked up once, when the class is first initialised,
     * and its key is empty.
     */
    public static final WirelaneTenant EMPTY_TENANT = new WirelaneTenant(ResourceUtils.getLocalizedString("login_project_default"), "");

    public static final class Fields {
        public static final String
                KEY = "key",
                NAME = "name",
                NAME_LONG = "name_long";
    }

    public static final FieldMapping[] JSON_MAPPINGS =
            FieldMapping.Builder.opt(String.class,
                    Fields.NAME,
                    Fields.KEY,
                    Fields.NAME_LONG
            );

    private String name, name_long, key;

    public WirelaneTenant() {
        this("", "");
    }

    /**
     * Both names start equal, so a tenant built here reports the same short and long name.
     */
    public WirelaneTenant(final String name, final String key) {
        this.name = this.name_long = name;
        this.key = key;
    }

    @Override
    public FieldMapping[] getMappings(ObjectSerializer<?> serializer) throws SerializationException {
        if (serializer instanceof JSONSerializer)
            return JSON_MAPPINGS;
        throw new SerializationException(SerializationException.ErrorCode.UNSUPPORTED_FORMAT);
    }

    @Override
    public void setField(FieldMapping field, Object value) throws SerializationException {
        if (Fields.KEY.equals(field.FieldName))
            key = (String) value;
        else if (Fields.NAME.equals(field.FieldName))
            name = (String) value;
        else if (Fields.NAME_LONG.equals(field.FieldName))
            name_long = (String) value;
        else throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, field.FieldName);
    }

    @Override
    public Object getField(FieldMapping field) throws SerializationException {
        if (Fields.KEY.equals(field.FieldName))
            return key;
        else if (Fields.NAME.equals(field.FieldName))
            return name;
        else if (Fields.NAME_LONG.equals(field.FieldName))
            return name_long;
        else throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, field.FieldName);
    }

    /**
     * Every field is a plain string, so the serializer never needs a nested object from this
     * class.
     */
    @Override
    public SerializableObject createInstance(FieldMapping field) throws SerializationException {
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, field.FieldName);
    }

    @Override
    public SerializableObject[] createArray(FieldMapping field,int count) throws SerializationException {
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, field.FieldName);
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns the short name if it is non-empty, otherwise the long name, which may itself be
     * empty or null.
     */
    public String getName() {
        if (!TextUtils.isEmpty(name))
            return name;
        return name_long;
    }

    /**
     * Joins the key and both resolved names with no separator. For example, new
     * WirelaneTenant("Berlin", "b1") gives "b1BerlinBerlin".
     */
    public String getSearchString() {
        return new StringBuilder().append(SafeValue.ofString(key)).append(SafeValue.ofString(getName())).append(SafeValue.ofString(getLongName())).toString();
    }

    /**
     * Returns the long name if it is non-empty, otherwise the short name passed through
     * SafeValue.ofString.
     */
    public String getLongName() {
        if (!TextUtils.isEmpty(name_long))
            return name_long;
        return SafeValue.ofString(name);
    }
}
