/*
 * Extends the base Address with first and last name fields and fits them into the same JSON
 * mapping scheme. Its mappings are the base address mappings plus two optional strings. setField
 * and getField handle the two names themselves and pass every other name to Address.
 */
package com.garnotec.wireleanelib.data.account;

import com.garnotec.android.sdk.data.location.Address;
import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.SerializationException;

import java.util.Map;

public class AccountAddress extends Address {

    public static final class AccountAddressFields {
        public static final String FIRST_NAME = "first_name";
        public static final String LAST_NAME = "last_name";
    }

    /**
     * Merging with ADDRESS_BASE_MAPPINGS lets the serializer see the inherited address fields as
     * well as the two names.
     */
    public static final FieldMapping[] ACCOUNT_ADDRESS_MAPPINGS = FieldMapping.Builder.merge(
            ADDRESS_BASE_MAPPINGS,
            FieldMapping.Builder.opt(String.class,
                    AccountAddressFields.FIRST_NAME, AccountAddressFields.LAST_NAME
            )
    );

    /**
     * A String-keyed lookup built from the same merged array, so it covers both the base mappings
     * and the name mappings.
     */
    public static final Map<String, FieldMapping> ACCOUNT_ADDRESS_MAPPINGS_MAP = FieldMapping.Builder.map(ACCOUNT_ADDRESS_MAPPINGS);

    /**
     * Fields
     */
    protected String first_name = "";
    protected String last_name = "";

    //anonymous
    public AccountAddress() {
    }

    //copy
    public AccountAddress(AccountAddress address) {
        // Passes the six address parts through the Address constructor, then copies the two names;
        // the String references are shared with the source object.
        super(address.country, address.county, address.city, address.zip, address.street, address.number);
        this.first_name = address.first_name;
        this.last_name = address.last_name;
    }

    //from address string
    public AccountAddress(String address) {
        // Only the address part comes from the string; first_name and last_name keep their empty
        // defaults.
        super(address);
    }

    /**
     * Serializable Object
     */
    @Override
    public FieldMapping[] getMappings(ObjectSerializer<?> params) throws SerializationException {
        if (params instanceof JSONSerializer) {
            return ACCOUNT_ADDRESS_MAPPINGS;
        } else {
            throw new SerializationException(SerializationException.ErrorCode.UNSUPPORTED_FORMAT);
        }
    }

    @Override
    public void setField(FieldMapping field, Object value) throws SerializationException {
        // Unmatched names go to Address.setField, so the base class decides how address fields and
        // unknown names are handled; getField below delegates the same way.
        if (AccountAddressFields.FIRST_NAME.equals(field.FieldName))
            this.first_name = (String) value;
        else if (AccountAddressFields.LAST_NAME.equals(field.FieldName))
            this.last_name = (String) value;
        else
            super.setField(field, value);
    }

    @Override
    public Object getField(FieldMapping field) throws SerializationException {
        if (AccountAddressFields.FIRST_NAME.equals(field.FieldName))
            return this.first_name;
        if (AccountAddressFields.LAST_NAME.equals(field.FieldName))
            return this.last_name;
        return super.getField(field);
    }
}
