/*
 * Models a card order that has not been placed yet: a delivery address and a card count, read from
 * and written to JSON. The serializer asks getMappings for the field list, then moves each value
 * through setField or getField by its field name, and calls createInstance when it needs an empty
 * AccountAddress for the nested delivery_address object. Only JSONSerializer is accepted; any
 * other serializer gets UNSUPPORTED_FORMAT. PlacedRFIDCardOrder extends this class and reuses its
 * two fields.
 */
package com.garnotec.wireleanelib.data.rfid;

import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.util.SafeValue;
import com.garnotec.wireleanelib.data.account.AccountAddress;
import com.garnotec.wireleanelib.data.account.WirelaneAccount;

import java.util.Map;

public class PendingRFIDCardOrder extends RuntimeObjectBase implements SerializableObject {

    public final static class Fields {

        public final static String DELIVERY_ADDRESS = "delivery_address";

        public final static String AMOUNT = "amount";

    }

    /**
     * Both entries are built with Builder.req, unlike the opt entries that PlacedRFIDCardOrder
     * appends. PlacedRFIDCardOrder merges this array into its own, so a change here changes both
     * classes.
     */
    public final static FieldMapping[] FIELD_MAPPINGS = FieldMapping.Builder.merge(
        FieldMapping.Builder.req(AccountAddress.class, Fields.DELIVERY_ADDRESS),
        FieldMapping.Builder.req(Integer.class, Fields.AMOUNT));

    public final static Map<String, FieldMapping> FIELD_MAPPINGS_MAP = FieldMapping.Builder.map(FIELD_MAPPINGS);

    private AccountAddress address = null;

    private Integer amount = 0;

    /**
     * With no arguments, address stays null and amount stays 0 until setField fills them during
     * deserialization.
     */
    public PendingRFIDCardOrder() {
    }

    /**
     * Builds a one-card order for the given account. The account's address is wrapped in a new
     * AccountAddress rather than stored directly. A null account throws NullPointerException here.
     */
    public PendingRFIDCardOrder(final WirelaneAccount account) {

        amount = 1;
        this.address = new AccountAddress(account.getAddress());
    }

    @Override
    public FieldMapping[] getMappings(final ObjectSerializer<?> s) throws SerializationException {

        // The check is on the runtime type, so a subclass of JSONSerializer also gets
        // FIELD_MAPPINGS.
        if (s instanceof JSONSerializer) {

            return FIELD_MAPPINGS;

        } else {

            throw new SerializationException(SerializationException.ErrorCode.UNSUPPORTED_FORMAT);
        }
    }

    @Override
    public void setField(final FieldMapping m, final Object v) throws SerializationException {

        // The default branch comes first in the source, but Java still matches the named cases
        // before it. A name missing from this switch throws UNDEFINED_FIELD even if it is listed
        // in FIELD_MAPPINGS.
        switch (m.FieldName) {

            default:

                throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, m.FieldName);

            case Fields.DELIVERY_ADDRESS: {

                // The casts trust the types declared in FIELD_MAPPINGS. A value of any other type
                // throws ClassCastException, while null is stored as is.
                this.address = (AccountAddress)v;
                break;
            }

            case Fields.AMOUNT: {

                this.amount = (Integer)v;
                break;
            }

        }
    }

    public AccountAddress getAddress() {
        return address;
    }

    @Override
    public Object getField(final FieldMapping m) throws SerializationException {

        switch (m.FieldName) {

            default:

                throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, m.FieldName);

            case Fields.DELIVERY_ADDRESS: {

                return address;
            }

            case Fields.AMOUNT: {

                return amount;
            }
        }
    }

    @Override
    public SerializableObject createInstance(final FieldMapping m) throws SerializationException {

        // Only delivery_address holds a nested object, so it is the only name that gets a new
        // empty instance. Every other name throws CANT_CREATE_INSTANCE.
        switch (m.FieldName) {

            default: {

                throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, m.FieldName);
            }

            case Fields.DELIVERY_ADDRESS: {

                return new AccountAddress();
            }
        }
    }

    /**
     * No field is a list, so this always throws.
     */
    @Override
    public SerializableObject[] createArray(final FieldMapping m, final int l) throws SerializationException {

        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, m.FieldName);
    }

    /**
     * Passes 0 to SafeValue.of as the fallback, for the case where setField stored a null amount.
     */
    public Integer getAmount() {
        return SafeValue.of(amount, 0);
    }
}
