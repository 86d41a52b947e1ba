/*
 * Holds bank account details as five optional JSON strings: IBAN, BIC, bank name and the holder's
 * last and first name. A JSON serializer reads the mapping list from getMappings and moves values
 * through setField and getField, which switch on the mapping name and throw UNDEFINED_FIELD for
 * any other name. The class has no other accessors.
 */
package com.garnotec.wireleanelib.data.account;

import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;

public final class DebitCard extends RuntimeObjectBase implements SerializableObject {

    public DebitCard() {
    }

    /**
     * Plain literal constants, usable as the switch case labels below.
     */
    public static final class Fields {
        public static final String IBAN = "iban";
        public static final String BIC = "bic";
        public static final String BANKNAME = "bankname";
        public static final String ACCOUNT_HOLDER_LAST_NAME = "account_holder_last_name";
        public static final String ACCOUNT_HOLDER_FIRST_NAME = "account_holder_first_name";
    }

    /**
     * One String group merged on its own, so every field is optional text.
     */
    public static final FieldMapping[] JSON_MAPPINGS = FieldMapping.Builder.merge(
            FieldMapping.Builder.opt(String.class, Fields.IBAN, Fields.BIC, Fields.BANKNAME, Fields.ACCOUNT_HOLDER_LAST_NAME, Fields.ACCOUNT_HOLDER_FIRST_NAME)
    );

    /**
     * All fields default to empty strings, so getField returns an empty string for any field that
     * has not been set.
     */
    private String iban = "";
    private String bic = "";
    private String bankname = "";
    private String account_holder_last_name = "";
    private String account_holder_first_name = "";

    @Override
    public FieldMapping[] getMappings(ObjectSerializer<?> params) throws SerializationException {
        // Only the JSON serializer gets the mappings; any other serializer gets
        // UNSUPPORTED_FORMAT.
        if (params instanceof JSONSerializer) {
            return JSON_MAPPINGS;
        } else {
            throw new SerializationException(SerializationException.ErrorCode.UNSUPPORTED_FORMAT);
        }
    }

    @Override
    public void setField(FieldMapping field, Object value) throws SerializationException {
        // Mapped Fields
        switch (field.FieldName) {
            // Casting to String means a non-string value throws ClassCastException, while a null
            // is stored and later returned as null.
            case Fields.IBAN:
                this.iban = (String) value;
                break;
            case Fields.BIC:
                this.bic = (String) value;
                break;
            case Fields.BANKNAME:
                this.bankname = (String) value;
                break;
            case Fields.ACCOUNT_HOLDER_LAST_NAME:
                this.account_holder_last_name = (String) value;
                break;
            case Fields.ACCOUNT_HOLDER_FIRST_NAME:
                this.account_holder_first_name = (String) value;
                break;
            default:
                throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, field.FieldName);
        }
    }

    @Override
    public Object getField(FieldMapping field) throws SerializationException {
        // Mapped Fields
        switch (field.FieldName) {
            case Fields.IBAN:
                return this.iban;
            case Fields.BIC:
                return this.bic;
            case Fields.BANKNAME:
                return this.bankname;
            case Fields.ACCOUNT_HOLDER_LAST_NAME:
                return this.account_holder_last_name;
            case Fields.ACCOUNT_HOLDER_FIRST_NAME:
                return this.account_holder_first_name;
            // Unknown names fail here just as they do in setField.
            default:
                throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, field.FieldName);
        }
    }

    @Override
    public SerializableObject createInstance(FieldMapping fm) throws SerializationException {
        // No mapping declares a nested serializable type, so both creation methods always throw
        // CANT_CREATE_INSTANCE naming the field.
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, fm.FieldName);
    }

    @Override
    public SerializableObject[] createArray(FieldMapping fm, int iSize) throws SerializationException {
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, fm.FieldName);
    }
}
