/*
 * Holds an organization's account settings as read from JSON: identity and contact strings,
 * currency and tax rate, flags, and two string arrays for rights and supported country codes.
 * Serialization goes through getMappings, which accepts only the JSON serializer, and through
 * setField and getField. Those two switch on the mapping name and throw UNDEFINED_FIELD for names
 * outside Fields. Only two values have public accessors: the card-login flag, and the supported
 * countries, which come back as an upper-case set.
 */
package com.garnotec.wireleanelib.data.account;

import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.util.SafeValue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

public final class AccountOrganization extends RuntimeObjectBase implements SerializableObject {

    public AccountOrganization() {
    }

    /**
     * The names are compile-time literals, which lets setField and getField use them as switch
     * case labels; the private constructor keeps this holder from being instantiated.
     */
    public static final class Fields {
        private Fields() {
        }

        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String EMAIL = "email";
        public static final String VAT_NUMBER = "vat_number";
        public static final String ICON_URL = "icon_url";
        public static final String CURRENCY = "currency";
        public static final String TAX_RATE = "tax_rate";
        public static final String PLANS_WITH_CODE = "plans_with_code";
        public static final String CONTRACT_HOLDER = "contract_holder";
        public static final String RIGHTS = "rights";
        public static final String CARD_LOGIN_ENABLED = "card_login_enabled";
        public static final String PRICE_ROUNDING_MODE = "price_rounding_mode";
        public static final String SUPPORTED_COUNTRIES = "supported_countries";
    }

    /**
     * Each field is optional and typed here; RIGHTS and SUPPORTED_COUNTRIES are mapped as
     * String[], so setField receives them as String arrays and casts them that way.
     */
    public static final FieldMapping[] JSON_MAPPINGS = FieldMapping.Builder.merge(
            FieldMapping.Builder.opt(String.class, Fields.ID, Fields.NAME, Fields.EMAIL, Fields.VAT_NUMBER, Fields.ICON_URL, Fields.CURRENCY, Fields.CONTRACT_HOLDER, Fields.PRICE_ROUNDING_MODE),
            FieldMapping.Builder.opt(Double.class, Fields.TAX_RATE),
            FieldMapping.Builder.opt(Boolean.class, Fields.PLANS_WITH_CODE, Fields.CARD_LOGIN_ENABLED),
            FieldMapping.Builder.opt(String[].class, Fields.RIGHTS, Fields.SUPPORTED_COUNTRIES)
    );

    private String id = "";
    private String name = "";
    private String email = "";
    private String vat_number = "";
    private String icon_url = "";
    private String currency = "";
    private Double tax_rate = 0d;
    private Boolean plans_with_code = false;
    private String contract_holder = "";
    private String price_rounding_mode = "";
    /**
     * rights and supported_countries start as null rather than as empty arrays, and
     * getSupported_countries reads through SafeValue instead of using the field directly.
     */
    private String[] rights = null;
    private Boolean card_login_enabled = false;
    private String[] supported_countries = null;

    @Override
    public FieldMapping[] getMappings(ObjectSerializer<?> params) throws SerializationException {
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
            // A switch on a String compares with equals and throws NullPointerException if
            // FieldName is null. Each value is cast to its mapped type, so a value of the wrong
            // type throws ClassCastException, while null is stored as null.
            case Fields.ID:
                this.id = (String) value;
                break;
            case Fields.NAME:
                this.name = (String) value;
                break;
            case Fields.EMAIL:
                this.email = (String) value;
                break;
            case Fields.VAT_NUMBER:
                this.vat_number = (String) value;
                break;
            case Fields.ICON_URL:
                this.icon_url = (String) value;
                break;
            case Fields.CURRENCY:
                this.currency = (String) value;
                break;
            case Fields.TAX_RATE:
                this.tax_rate = (Double) value;
                break;
            case Fields.PLANS_WITH_CODE:
                this.plans_with_code = (Boolean) value;
                break;
            case Fields.CONTRACT_HOLDER:
                this.contract_holder = (String) value;
                break;
            case Fields.RIGHTS:
                this.rights = (String[]) value;
                break;
            case Fields.CARD_LOGIN_ENABLED:
                this.card_login_enabled = (Boolean) value;
                break;
            case Fields.PRICE_ROUNDING_MODE:
                this.price_rounding_mode = (String) value;
                break;
            case Fields.SUPPORTED_COUNTRIES:
                this.supported_countries = (String[]) value;
                break;
            default:
                throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, field.FieldName);
        }
    }

    @Override
    public Object getField(FieldMapping field) throws SerializationException {
        // Mapped Fields
        switch (field.FieldName) {
            // Returns the stored object itself; for the two arrays the caller receives this
            // object's own array, not a copy.
            case Fields.ID:
                return this.id;
            case Fields.NAME:
                return this.name;
            case Fields.EMAIL:
                return this.email;
            case Fields.VAT_NUMBER:
                return this.vat_number;
            case Fields.ICON_URL:
                return this.icon_url;
            case Fields.CURRENCY:
                return this.currency;
            case Fields.TAX_RATE:
                return this.tax_rate;
            case Fields.PLANS_WITH_CODE:
                return this.plans_with_code;
            case Fields.CONTRACT_HOLDER:
                return this.contract_holder;
            case Fields.RIGHTS:
                return this.rights;
            case Fields.CARD_LOGIN_ENABLED:
                return this.card_login_enabled;
            case Fields.PRICE_ROUNDING_MODE:
                return this.price_rounding_mode;
            case Fields.SUPPORTED_COUNTRIES:
                return this.supported_countries;
            default:
                throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, field.FieldName);
        }
    }

    /**
     * Getters
     */

    public Boolean isCard_login_enabled() {
        // Returns the boxed flag, which is false by default but becomes null if setField stores a
        // null value, so callers that unbox it must allow for that.
        return card_login_enabled;
    }

    @Override
    public SerializableObject createInstance(FieldMapping fm) throws SerializationException {
        // No mapping names a nested serializable type, so instance and array creation always fail
        // with CANT_CREATE_INSTANCE.
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, fm.FieldName);
    }

    @Override
    public SerializableObject[] createArray(FieldMapping fm, int iSize) throws SerializationException {
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, fm.FieldName);
    }

    public HashSet<String> getSupported_countries() {
        // SafeValue.ofString supplies the array to walk in place of the raw field, which starts as
        // null.
        String[] country_codes = SafeValue.ofString(this.supported_countries);
        for (int i = 0; i < country_codes.length; i++) {
            // Upper-casing with Locale.ROOT makes the result independent of the device language,
            // so lower-case codes are converted the same way on every device.
            country_codes[i] = country_codes[i].toUpperCase(Locale.ROOT);
        }
        // The HashSet drops duplicates after upper-casing; for example, de, DE and at become the
        // set DE, AT.
        return new HashSet<String>(Arrays.asList(country_codes));
    }
}
