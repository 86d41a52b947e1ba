/*
 * Holds one receipt read from JSON and turns its date and price into display text. Only id is
 * required; the date, price, currency, type and payment method type are optional, and each keeps
 * its default until setField assigns it. setField and getField move values by mapping name. No
 * field is a nested object or an array, so createInstance and createArray always fail.
 * getFormattedDate and getFormattedPrice read the stored values afresh on each call.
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
import com.garnotec.android.sdk.util.SafeValue;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;

public final class Receipt extends RuntimeObjectBase implements SerializableObject {

    public final class Fields {
        public static final String ID = "id";

        public static final String DATE = "date";
        public static final String PRICE = "price";
        public static final String CURRENCY = "currency";

        public static final String TYPE = "type";
        public static final String PAYMENT_METHOD_TYPE = "payment_method_type";
    }

    public static final FieldMapping[] JSON_MAPPINGS = FieldMapping.Builder.merge(
            req(String.class, Fields.ID),
            opt(String.class, Fields.CURRENCY, Fields.TYPE, Fields.PAYMENT_METHOD_TYPE),
            opt(Date.class, Fields.DATE),
            opt(Double.class, Fields.PRICE));


    private String id = "";
    /**
     * The date starts as null, which getFormattedDate shows as "-"; the price starts at 0, so it
     * formats as "0,00" until set.
     */
    private Date date = null;
    private Double price = 0d;
    private String currency = "";
    private String type = "";
    private String payment_method_type = "";

    @Override
    public FieldMapping[] getMappings(ObjectSerializer<?> serializer) throws SerializationException {
        // Any serializer other than a JSONSerializer gets UNSUPPORTED_FORMAT.
        if (serializer instanceof JSONSerializer) { return JSON_MAPPINGS; }
        throw new SerializationException(ErrorCode.UNSUPPORTED_FORMAT);
    }

    @Override
    public void setField(FieldMapping field, Object value) throws SerializationException {
        switch (field.FieldName) {
        case Fields.ID: id = (String) value; break;
        case Fields.DATE: date = (Date) value; break;
        // The cast expects a Double, so the price mapping must keep Double.class; any other type
        // in value fails with ClassCastException.
        case Fields.PRICE: price = (Double) value; break;
        case Fields.CURRENCY: currency = (String) value; break;
        case Fields.TYPE: type = (String) value; break;
        case Fields.PAYMENT_METHOD_TYPE:
            payment_method_type = (String) value;
            break;

        default:
            throw new SerializationException(ErrorCode.UNDEFINED_FIELD, field.FieldName);
        }
    }

    @Override
    public Object getField(FieldMapping field) throws SerializationException {
        switch (field.FieldName) {
        case Fields.ID: return this.id;
        case Fields.DATE: return this.date;
        case Fields.PRICE: return this.price;
        case Fields.CURRENCY: return this.currency;
        case Fields.TYPE: return this.type;
        case Fields.PAYMENT_METHOD_TYPE: return this.payment_method_type;

        default:
            throw new SerializationException(ErrorCode.UNDEFINED_FIELD, field.FieldName);
        }
    }

    @Override
    public SerializableObject createInstance(FieldMapping field) throws SerializationException {
        throw new SerializationException(ErrorCode.CANT_CREATE_INSTANCE, field.FieldName);
    }

    @Override
    public SerializableObject[] createArray(FieldMapping field, int count)
            throws SerializationException {
        throw new SerializationException(ErrorCode.CANT_CREATE_INSTANCE, field.FieldName);
    }

    public String getId() {
        return id;
    }

    public String getFormattedDate() {
        if (date != null) {
            // A new formatter is built per call, using the default locale and time zone with short
            // date and time styles, so no DateFormat instance is shared between calls or threads.
            DateFormat dateFormat =
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            return dateFormat.format(date);
        }
        return "-";
    }

    public String getFormattedPrice() {
        // The decimal separator is forced to a comma whatever the locale. The pattern "0.00" gives
        // at least one integer digit and exactly two decimals, and RoundingMode.DOWN truncates
        // toward zero, so 9.999 becomes "9,99", 3 becomes "3,00" and -1.239 becomes "-1,23".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(',');
        DecimalFormat format = new DecimalFormat("0.00", symbols);
        format.setRoundingMode(RoundingMode.DOWN);
        // The currency follows after a single space, so a price of 12.5 with currency "EUR" reads
        // "12,50 EUR".
        return format.format(SafeValue.of(price, 0d)) + " " + SafeValue.ofString(currency);
    }


}
