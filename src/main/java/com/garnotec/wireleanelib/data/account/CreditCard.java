/*
 * Holds a payment card's details as seven optional JSON strings: type, full number, last digits,
 * expiration date, CVV and the holder's first and last name. A JSON serializer gets the mapping
 * list from getMappings and moves each value in or out through setField and getField, which switch
 * on the mapping name. The class has no other accessors, so its private fields are reachable only
 * through that serializer interface.
 */
package com.garnotec.wireleanelib.data.account;

import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;

public final class CreditCard extends RuntimeObjectBase implements SerializableObject {

    public CreditCard() {
    }

    /**
     * Literal constants, so they can serve as case labels in the switches below.
     */
    public static final class Fields {
        public static final String TYPE = "type";
        public static final String NUMBER = "number";
        public static final String LAST_DIGITS = "last_digits";
        public static final String EXPIRATION_DATE = "expiration_date";
        public static final String CVV = "cvv";
        public static final String CARD_HOLDER_LAST_NAME = "card_holder_last_name";
        public static final String CARD_HOLDER_FIRST_NAME = "card_holder_first_name";
    }

    /**
     * A single group passed through merge, in which every card field is an optional String.
     */
    public static final FieldMapping[] JSON_MAPPINGS = FieldMapping.Builder.merge(
            FieldMapping.Builder.opt(String.class, Fields.TYPE, Fields.NUMBER, Fields.LAST_DIGITS, Fields.EXPIRATION_DATE, Fields.CVV, Fields.CARD_HOLDER_FIRST_NAME, Fields.CARD_HOLDER_LAST_NAME)
    );

    /**
     * Every field defaults to an empty string, so getField returns an empty string for any field
     * that setField has not set.
     */
    private String type = "";
    private String number = "";
    private String last_digits = "";
    private String expiration_date = "";
    private String cvv = "";
    private String card_holder_last_name = "";
    private String card_holder_first_name = "";

    @Override
    public FieldMapping[] getMappings(ObjectSerializer<?> params) throws SerializationException {
        // Any serializer other than the JSON one is refused with UNSUPPORTED_FORMAT.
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
            // Each value is cast to String; a non-string value throws ClassCastException, and a
            // null is stored as it is, replacing the empty default.
            case Fields.TYPE:
                this.type = (String) value;
                break;
            case Fields.NUMBER:
                this.number = (String) value;
                break;
            case Fields.LAST_DIGITS:
                this.last_digits = (String) value;
                break;
            case Fields.EXPIRATION_DATE:
                this.expiration_date = (String) value;
                break;
            case Fields.CVV:
                this.cvv = (String) value;
                break;
            case Fields.CARD_HOLDER_LAST_NAME:
                this.card_holder_last_name = (String) value;
                break;
            case Fields.CARD_HOLDER_FIRST_NAME:
                this.card_holder_first_name = (String) value;
                break;
            default:
                throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, field.FieldName);
        }
    }

    @Override
    public Object getField(FieldMapping field) throws SerializationException {
        // Mapped Fields
        switch (field.FieldName) {
            // Returns the stored reference directly, so after a null has been set the result is
            // null.
            case Fields.TYPE:
                return this.type;
            case Fields.NUMBER:
                return this.number;
            case Fields.LAST_DIGITS:
                return this.last_digits;
            case Fields.EXPIRATION_DATE:
                return this.expiration_date;
            case Fields.CVV:
                return this.cvv;
            case Fields.CARD_HOLDER_LAST_NAME:
                return this.card_holder_last_name;
            case Fields.CARD_HOLDER_FIRST_NAME:
                return this.card_holder_first_name;
            // Names outside Fields are rejected here, the same way setField rejects them.
            default:
                throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, field.FieldName);
        }
    }

    @Override
    public SerializableObject createInstance(FieldMapping fm) throws SerializationException {
        // All mappings are plain strings, so any request to create a nested object or array fails
        // with CANT_CREATE_INSTANCE naming the field.
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, fm.FieldName);
    }

    @Override
    public SerializableObject[] createArray(FieldMapping fm, int iSize) throws SerializationException {
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, fm.FieldName);
    }
}
