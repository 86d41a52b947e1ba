/*
 * Carries a domain's basic configuration, which is so far only the optional owning organization,
 * as a JSON-serializable object. getMappings gives the serializer the single owner mapping.
 * createInstance supplies a new AccountOrganization for that mapping, setField stores the object
 * it receives, and getField or getOwner return it. Only the JSON serializer is accepted.
 */
package com.garnotec.wireleanelib.data.config;

import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.wireleanelib.data.account.AccountOrganization;

/**
 * Basic domain configuration.
 */
public final class DomainConfig extends RuntimeObjectBase implements SerializableObject {
    /**
     * Public and built once in the static block, shared by every instance; owner is registered
     * with opt, so the key may be absent.
     */
    public static final FieldMapping[] JSON_MAPPINGS;

    static {
        JSON_MAPPINGS = FieldMapping.Builder.merge(
                /** @see Fields#OWNER */
                FieldMapping.Builder.opt(AccountOrganization.class, Fields.OWNER)
        );
    }

    /**
     * Owning organization.
     */
    private AccountOrganization owner = null;

    @Override
    public FieldMapping[] getMappings(ObjectSerializer<?> serializer) throws SerializationException {
        if (!(serializer instanceof JSONSerializer)) {
            // Non-JSON serializers are rejected with UNSUPPORTED_FORMAT, and no detail text is
            // attached.
            throw new SerializationException(SerializationException.ErrorCode.UNSUPPORTED_FORMAT);
        }
        return JSON_MAPPINGS;
    }

    @Override
    public void setField(FieldMapping fieldMapping, Object o) throws SerializationException {
        switch (fieldMapping.FieldName) {
            case Fields.OWNER:
                owner = (AccountOrganization) o;
                break;
            default:
                throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD,
                                                 fieldMapping.FieldName);
        }
    }

    @Override
    public Object getField(FieldMapping fieldMapping) throws SerializationException {
        switch (fieldMapping.FieldName) {
            case Fields.OWNER:
                return owner;
            default:
                throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD,
                                                 fieldMapping.FieldName);
        }
    }

    @Override
    public SerializableObject createInstance(FieldMapping fieldMapping) throws SerializationException {
        // Only the owner mapping yields a nested object, a fresh empty AccountOrganization; any
        // other name fails with UNDEFINED_FIELD rather than CANT_CREATE_INSTANCE.
        switch (fieldMapping.FieldName) {
            case Fields.OWNER:
                return new AccountOrganization();
            default:
                throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD,
                                                 fieldMapping.FieldName);
        }
    }

    @Override
    public SerializableObject[] createArray(FieldMapping fieldMapping, int i) throws SerializationException {
        // owner is mapped as a single object, not an array, so array creation always fails.
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE,
                                         fieldMapping.FieldName);
    }

    public AccountOrganization getOwner() {
        return owner;
    }

    public static final class Fields {
        /**
         * Used as the JSON key and as the case label in setField, getField and createInstance;
         * changing the string changes the expected JSON key in all three.
         */
        public static final String OWNER = "owner";
    }
}
