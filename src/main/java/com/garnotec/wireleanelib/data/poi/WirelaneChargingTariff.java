/*
 * Holds one charging tariff read from JSON through the SDK field-mapping serializer, using flat
 * fields only. getMappings returns the fixed key table, and the serializer reads and writes each
 * value by key through setField and getField, while nested objects and arrays of objects are
 * refused. The accessors turn raw server text into display values: a product type enum, a parsed
 * authorization URI and a title with a localized fallback.
 */
package com.garnotec.wireleanelib.data.poi;

import android.net.Uri;
import android.text.TextUtils;

import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.log.ServiceLog;

public final class WirelaneChargingTariff extends RuntimeObjectBase implements SerializableObject {
    public enum ProductType {
        UNKNOWN,
        DIRECT_CHARGING,
        COMFORT_CHARGING,
        EXTERNAL_CHARGING,
        ;

        /**
         * Matches the server text case-insensitively, and null or any other value gives UNKNOWN.
         * For example, Comfort_Charging gives COMFORT_CHARGING, while comfort gives UNKNOWN.
         */
        public static ProductType typeOfServerValue(String server_value) {
            if ("direct_charging".equalsIgnoreCase(server_value)) {
                return DIRECT_CHARGING;
            } else if ("comfort_charging".equalsIgnoreCase(server_value)) {
                return COMFORT_CHARGING;
            } else if ("external_charging".equalsIgnoreCase(server_value)) {
                return EXTERNAL_CHARGING;
            } else {
                return UNKNOWN;
            }

        }
    }

    /**
     * Literal JSON keys, public so other code can refer to the same names; each one needs branches
     * in both setField and getField.
     */
    public static final class Fields {
        public static final String TARIFF_TITLE = "tariff_title";
        public static final String ID = "id";
        public static final String PUBLIC_TARIFF = "public";
        public static final String TARIFF_NAME = "tariff_name";
        public static final String ACCOUNT_GROUP = "account_group";
        public static final String POINT_GROUP = "point_group";
        public static final String FREE = "free";
        public static final String PRICE = "price";
        public static final String PRICE_DESCRIPTION = "price_description";
        public static final String PRODUCT_TYPE = "product_type";
        public static final String PRICE_AUTHORIZATION_URL = "price_authorization_url";
    }

    /**
     * Lists every key the serializer handles, with its value type; all are optional plain values
     * and none is a nested object.
     */
    public static final FieldMapping[] JSON_MAPPINGS = FieldMapping.Builder.merge(
            FieldMapping.Builder.opt(String.class,
                    Fields.ID,
                    Fields.TARIFF_NAME,
                    Fields.PRICE,
                    Fields.PRICE_DESCRIPTION,
                    Fields.PRODUCT_TYPE,
                    Fields.PRICE_AUTHORIZATION_URL,
                    Fields.TARIFF_TITLE
            ),
            FieldMapping.Builder.opt(Boolean.class,
                    Fields.PUBLIC_TARIFF,
                    Fields.FREE
            ),
            FieldMapping.Builder.opt(String[].class,
                    Fields.ACCOUNT_GROUP,
                    Fields.POINT_GROUP
            )
    );

    /**
     * Defaults are empty text, false and empty arrays, so fields hold non-null values until
     * setField assigns them.
     */
    private String id = "";
    private String tariff_name = "";
    private Boolean public_tariff = false;
    private String[] account_group = new String[0];
    private String[] point_group = new String[0];
    private Boolean free = false;
    private String price = "";
    private String price_description = "";
    private String product_type = "";
    /**
     * Raw text of the authorization URL; get_price_authorization_url parses it on demand.
     */
    private String _price_authorization_url = "";
    private String tariff_title = "";

    public WirelaneChargingTariff() {
        // default constructor for serializable object
    }

    @Override
    public FieldMapping[] getMappings(ObjectSerializer<?> s) throws SerializationException {
        // Rejects any serializer other than JSON with UNSUPPORTED_FORMAT.
        if (!(s instanceof JSONSerializer)) {
            throw new SerializationException(SerializationException.ErrorCode.UNSUPPORTED_FORMAT);
        }

        return JSON_MAPPINGS;
    }

    @Override
    public void setField(FieldMapping field, Object value) throws SerializationException {
        if (Fields.ID.equals(field.FieldName)) {
            this.id = (String) value;
        } else if (Fields.TARIFF_NAME.equals(field.FieldName)) {
            this.tariff_name = (String) value;
        } else if (Fields.PUBLIC_TARIFF.equals(field.FieldName)) {
            this.public_tariff = (Boolean) value;
        } else if (Fields.ACCOUNT_GROUP.equals(field.FieldName)) {
            this.account_group = (String[]) value;
        } else if (Fields.POINT_GROUP.equals(field.FieldName)) {
            this.point_group = (String[]) value;
        } else if (Fields.FREE.equals(field.FieldName)) {
            this.free = (Boolean) value;
        } else if (Fields.PRICE.equals(field.FieldName)) {
            this.price = (String) value;
        } else if (Fields.PRICE_DESCRIPTION.equals(field.FieldName)) {
            this.price_description = (String) value;
        } else if (Fields.PRODUCT_TYPE.equals(field.FieldName)) {
            this.product_type = (String) value;
        } else if (Fields.PRICE_AUTHORIZATION_URL.equals(field.FieldName)) {
            this._price_authorization_url = (String) value;
        } else if (Fields.TARIFF_TITLE.equals(field.FieldName)) {
            this.tariff_title = (String) value;
        } else {
            // An unknown key ends parsing with UNDEFINED_FIELD.
            throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, field.FieldName);
        }
    }

    @Override
    public Object getField(FieldMapping field) throws SerializationException {
        if (Fields.ID.equals(field.FieldName)) {
            return id;
        } else if (Fields.TARIFF_NAME.equals(field.FieldName)) {
            return tariff_name;
        } else if (Fields.PUBLIC_TARIFF.equals(field.FieldName)) {
            return public_tariff;
        } else if (Fields.ACCOUNT_GROUP.equals(field.FieldName)) {
            return account_group;
        } else if (Fields.POINT_GROUP.equals(field.FieldName)) {
            return point_group;
        } else if (Fields.FREE.equals(field.FieldName)) {
            return free;
        } else if (Fields.PRICE.equals(field.FieldName)) {
            return price;
        } else if (Fields.PRICE_DESCRIPTION.equals(field.FieldName)) {
            return price_description;
        } else if (Fields.PRODUCT_TYPE.equals(field.FieldName)) {
            return product_type;
        } else if (Fields.PRICE_AUTHORIZATION_URL.equals(field.FieldName)) {
            return _price_authorization_url;
        } else if (Fields.TARIFF_TITLE.equals(field.FieldName)) {
            return tariff_title;
        } else {
            throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, field.FieldName);
        }
    }

    @Override
    public SerializableObject createInstance(FieldMapping field) throws SerializationException {
        // No mapping here is a nested object, so every instance request fails with
        // CANT_CREATE_INSTANCE.
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, field.FieldName);
    }

    @Override
    public SerializableObject[] createArray(FieldMapping field, int size) throws SerializationException {
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, field.FieldName);
    }


    // public access
    public String getPrice() {
        return price;
    }

    public String getPrice_description() {
        return price_description;
    }

    public ProductType getProduct_type() {
        // Kept as raw text and converted on every call, so an unrecognised server value is still
        // written back unchanged while reading as UNKNOWN here.
        return ProductType.typeOfServerValue(this.product_type);
    }

    public Uri get_price_authorization_url() {
        // Null or empty text gives null without parsing, and a parse failure is logged and also
        // gives null, so callers must handle a null result.
        if (!TextUtils.isEmpty(_price_authorization_url)) {
            try {
                return Uri.parse(_price_authorization_url);
            } catch (Exception e) {
                ServiceLog.e(e);
            }
        }

        return null;
    }

    public String getTariff_title() {
        // Falls back to the localized charging tariff text when the server sent no title or an
        // empty one.
        return !TextUtils.isEmpty(tariff_title) ?
                tariff_title :
                ResourceUtils.getLocalizedString("common_text_charging_tariff");
    }
}
