/*
 * Holds a payment method read from JSON: an id, a raw status string and two optional nested card
 * objects. getMappings supplies the field list for a JSONSerializer, setField and getField move
 * each value by its mapping name, and createInstance supplies an empty DebitCard or CreditCard for
 * the two object-typed fields. The status stays a raw string so it is written back unchanged, and
 * getStatus converts it on each call.
 */
package com.garnotec.wireleanelib.data.account;

import static com.garnotec.android.sdk.lang.FieldMapping.Builder.opt;

import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.lang.SerializationException.ErrorCode;
import com.garnotec.android.sdk.util.SafeValue;

import java.util.Locale;

public final class PaymentMethod extends RuntimeObjectBase implements SerializableObject {

    public enum Status {
        UNDEFINED, ACTIVE, INACTIVE, BLOCKED;

        /**
         * Matching ignores case because the text is lowered with Locale.ROOT, so the device locale
         * cannot change the result; for example "BLOCKED" becomes "blocked" and yields BLOCKED,
         * while "pending" or any other unknown text yields UNDEFINED.
         */
        static Status statusOf(String status) {
            switch (SafeValue.ofString(status).toLowerCase(Locale.ROOT)) {
            case "active": return ACTIVE;
            case "inactive": return INACTIVE;
            case "blocked": return BLOCKED;
            default: return UNDEFINED;
            }
        }

    }

    public static final class Fields {
        public static final String ID = "id";
        public static final String STATUS = "status";

        public static final String DIRECT_DEBIT = "direct_debit";
        public static final String CREDIT_CARD = "credit_card";
    }

    /**
     * Every field is optional, and the two card fields map to nested objects instead of strings.
     */
    public static final FieldMapping[] JSON_MAPPINGS = FieldMapping.Builder.merge(
            opt(String.class, Fields.ID, Fields.STATUS),
            opt(DebitCard.class, Fields.DIRECT_DEBIT),
            opt(CreditCard.class, Fields.CREDIT_CARD));


    /**
     * Until setField assigns them, the text fields hold empty strings and the cards hold null.
     */
    private String id = "";
    private String status = "";

    private DebitCard direct_debit = null;
    private CreditCard credit_card = null;

    /**
     * Parsed again on every call, so a later setField on the status shows up here.
     */
    public Status getStatus() {
        return Status.statusOf(status);
    }

    @Override
    public FieldMapping[] getMappings(ObjectSerializer<?> serializer) throws SerializationException {
        // Only JSON is supported; any other serializer gets UNSUPPORTED_FORMAT.
        if (serializer instanceof JSONSerializer) { return JSON_MAPPINGS; }
        throw new SerializationException(ErrorCode.UNSUPPORTED_FORMAT);
    }

    @Override
    public void setField(FieldMapping field, Object value) throws SerializationException {
        // A value of the wrong type fails the cast with ClassCastException, and a name outside
        // Fields raises UNDEFINED_FIELD.
        switch (field.FieldName) {
        case Fields.ID: id = (String) value; break;
        case Fields.STATUS: status = (String) value; break;

        case Fields.DIRECT_DEBIT: direct_debit = (DebitCard) value; break;
        case Fields.CREDIT_CARD: credit_card = (CreditCard) value; break;

        default:
            throw new SerializationException(ErrorCode.UNDEFINED_FIELD, field.FieldName);
        }
    }

    @Override
    public Object getField(FieldMapping field) throws SerializationException {
        switch (field.FieldName) {
        case Fields.ID: return this.id;
        case Fields.STATUS: return this.status;

        case Fields.DIRECT_DEBIT: return this.direct_debit;
        case Fields.CREDIT_CARD: return this.credit_card;

        default:
            throw new SerializationException(ErrorCode.UNDEFINED_FIELD, field.FieldName);
        }
    }

    @Override
    public SerializableObject createInstance(FieldMapping field) throws SerializationException {
        // Only the two nested-object fields can be instantiated; asking for id or status raises
        // CANT_CREATE_INSTANCE.
        switch (field.FieldName) {
        case Fields.DIRECT_DEBIT: return new DebitCard();
        case Fields.CREDIT_CARD: return new CreditCard();
        default:
            throw new SerializationException(ErrorCode.CANT_CREATE_INSTANCE, field.FieldName);
        }
    }

    @Override
    public SerializableObject[] createArray(FieldMapping field, int count)
            throws SerializationException {
        // No field is mapped as an array, so every call fails.
        throw new SerializationException(ErrorCode.CANT_CREATE_INSTANCE, field.FieldName);
    }
}
