/*
 * Extends the pending card order with what exists once an order is placed: an id, a state string
 * and a time. It parses and writes JSON the same way as its parent. Its own three fields are
 * handled here, and every other name goes up to PendingRFIDCardOrder, which owns the address and
 * amount. The formatting methods give display text and return "-" when a value is missing.
 */
package com.garnotec.wireleanelib.data.rfid;

import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.wireleanelib.data.account.AccountAddress;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

public class PlacedRFIDCardOrder extends PendingRFIDCardOrder {

    public final static class PlacedRFIDCardOrderFields {

        public final static String ID = "id";

        public final static String STATE = "state";

        /**
         * The constant is named DATE, but its JSON key is "time".
         */
        public final static String DATE = "time";

    }

    /**
     * The parent's two entries come first, followed by id and state as String and time as Date,
     * all added through Builder.opt.
     */
    public final static FieldMapping[] PLACED_FIELD_MAPPINGS = FieldMapping.Builder.merge(
        PendingRFIDCardOrder.FIELD_MAPPINGS,
        FieldMapping.Builder.opt(String.class, PlacedRFIDCardOrderFields.ID, PlacedRFIDCardOrderFields.STATE),
        FieldMapping.Builder.opt(Date.class, PlacedRFIDCardOrderFields.DATE));

    public final static Map<String, FieldMapping> PLACED_FIELD_MAPPINGS_MAP = FieldMapping.Builder.map(PLACED_FIELD_MAPPINGS);

    private String id = "";

    private String state = "";

    /**
     * Stays null until setField receives a time; getFormattedDate prints "-" while it is null.
     */
    private Date date = null;

    /**
     * Must return PLACED_FIELD_MAPPINGS instead of the parent's array, otherwise id, state and
     * time would never be read or written.
     */
    @Override
    public FieldMapping[] getMappings(final ObjectSerializer<?> s) throws SerializationException {

        if (s instanceof JSONSerializer) {

            return PLACED_FIELD_MAPPINGS;

        } else {

            throw new SerializationException(SerializationException.ErrorCode.UNSUPPORTED_FORMAT);
        }
    }

    @Override
    public void setField(final FieldMapping m, final Object v) throws SerializationException {

        switch (m.FieldName) {

            case PlacedRFIDCardOrderFields.ID: {
                this.id = (String)v;
                break;
            }

            case PlacedRFIDCardOrderFields.DATE: {
                this.date = (Date)v;
                break;
            }

            case PlacedRFIDCardOrderFields.STATE: {
                this.state = (String)v;
                break;
            }

            // Unknown names are passed to the parent, which handles delivery_address and amount
            // and throws UNDEFINED_FIELD for anything else.
            default:

                super.setField(m, v);
                break;
        }
    }

    @Override
    public Object getField(final FieldMapping m) throws SerializationException {

        switch (m.FieldName) {

            case PlacedRFIDCardOrderFields.ID: {

                return id;
            }

            case PlacedRFIDCardOrderFields.DATE: {

                return this.date;
            }

            case PlacedRFIDCardOrderFields.STATE: {

                return this.state;
            }

            default:
                return super.getField(m);

        }
    }

    /**
     * Formats the date with the medium style of the default locale, so the text depends on the
     * device's language settings.
     */
    public String getFormattedDate() {

        return date != null ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) : "-";
    }

    /**
     * Reads the address through getAddress because the parent's field is private.
     */
    public String getFormattedAddress() {

        AccountAddress address = getAddress();
        return address != null ? address.getShortFormatted() : "-";
    }

}
