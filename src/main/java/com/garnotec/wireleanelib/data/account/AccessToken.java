/*
 * Holds the token set for an account and lets a JSON serializer read and write it field by field.
 * The serializer gets the list of optional fields from getMappings. It then calls setField or
 * getField with each mapping; both dispatch on the mapping's name and throw UNDEFINED_FIELD for
 * any other name. The token's age is measured from creation_stamp, which the constructor and
 * markTs set to the current time and which deserialization can overwrite. isRefreshDue compares
 * that age with expires_in, and getTokenType classifies the token by which of its string fields
 * are non-empty.
 */
package com.garnotec.wireleanelib.data.account;

import android.text.TextUtils;

import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.wireleanelib.R;

import java.util.Date;

public class AccessToken extends RuntimeObjectBase implements SerializableObject {

    // Field names
    public static final class AccessTokenFields {
        /**
         * The JSON key names are read from string resources when this nested class is first
         * initialised, which happens as soon as JSON_MAPPINGS is built. Because they are runtime
         * values rather than compile-time constants, they cannot be switch case labels, so
         * setField and getField compare them in equals chains.
         */
        public final static String CREATION_STAMP = ResourceUtils.getString(R.string.data_account_creation_stamp);
        public final static String ACCESS_TOKEN = ResourceUtils.getString(R.string.data_account_access_token);
        public final static String EXPIRES_IN = ResourceUtils.getString(R.string.data_account_expires_in);
        public final static String TOKEN_TYPE = ResourceUtils.getString(R.string.data_account_token_type);
        public final static String SCOPE = ResourceUtils.getString(R.string.data_account_scope);
        public final static String REFRESH_TOKEN = ResourceUtils.getString(R.string.data_account_refresh_token);
        public final static String TENANT = ResourceUtils.getString(R.string.data_account_tenant);
        public final static String USER_ID = ResourceUtils.getString(R.string.data_account_user_id);
        public final static String CUSTOMER_ID = ResourceUtils.getString(R.string.data_account_customer_id);
        public final static String RFID_NUMBER = ResourceUtils.getString(R.string.data_account_rfid_number);
    }

    // Mapped Fields
    public static final FieldMapping[] JSON_MAPPINGS = FieldMapping.Builder.merge(
            FieldMapping.Builder.opt(String.class,
                    AccessTokenFields.ACCESS_TOKEN,
                    AccessTokenFields.TOKEN_TYPE,
                    AccessTokenFields.SCOPE,
                    AccessTokenFields.CUSTOMER_ID,
                    AccessTokenFields.TENANT,
                    AccessTokenFields.REFRESH_TOKEN,
                    AccessTokenFields.USER_ID,
                    AccessTokenFields.RFID_NUMBER
            ),
            FieldMapping.Builder.opt(Integer.class,
                    AccessTokenFields.EXPIRES_IN
            ),
            FieldMapping.Builder.opt(Long.class,
                    AccessTokenFields.CREATION_STAMP
            )
    );

    /**
     * Field variables
     */
    protected String access_token = "";
    protected Integer expires_in = 0; //[seconds]
    protected String token_type = "";
    protected String scope = "";
    protected String customer_id = "";
    protected String tenant = "";
    protected String refresh_token = "";
    protected String user_id = "";
    /**
     * Epoch milliseconds from Date.getTime, and the start point for isRefreshDue. The constructor
     * replaces the initial 0, so the stamp is 0 only if setField stores 0.
     */
    protected Long creation_stamp = 0L;
    protected String rfid_number = "";

    /**
     * Contructor
     */
    public AccessToken() {
        //set creation time
        creation_stamp = (new Date()).getTime();
    }

    /**
     * Serializable Object
     */
    @Override
    public FieldMapping[] getMappings(ObjectSerializer<?> params) throws SerializationException {
        // Only the JSON serializer is supported; any other ObjectSerializer gets
        // UNSUPPORTED_FORMAT.
        if (params instanceof JSONSerializer) {
            return JSON_MAPPINGS;
        } else {
            throw new SerializationException(SerializationException.ErrorCode.UNSUPPORTED_FORMAT);
        }
    }

    @Override
    public void setField(FieldMapping field, Object value) throws SerializationException {
        // Each value is cast to the type its mapping declares: String, Integer for expires_in and
        // Long for creation_stamp. A value of another type throws ClassCastException, and a null
        // value is stored as null, replacing the empty-string or zero default.
        if (AccessTokenFields.ACCESS_TOKEN.equals(field.FieldName)) {
            this.access_token = (String) value;
        } else if (AccessTokenFields.EXPIRES_IN.equals(field.FieldName)) {
            this.expires_in = (Integer) value;
        } else if (AccessTokenFields.TOKEN_TYPE.equals(field.FieldName)) {
            this.token_type = (String) value;
        } else if (AccessTokenFields.SCOPE.equals(field.FieldName)) {
            this.scope = (String) value;
        } else if (AccessTokenFields.CUSTOMER_ID.equals(field.FieldName)) {
            this.customer_id = (String) value;
        } else if (AccessTokenFields.TENANT.equals(field.FieldName)) {
            this.tenant = (String) value;
        } else if (AccessTokenFields.REFRESH_TOKEN.equals(field.FieldName)) {
            this.refresh_token = (String) value;
        } else if (AccessTokenFields.USER_ID.equals(field.FieldName)) {
            this.user_id = (String) value;
        } else if (AccessTokenFields.CREATION_STAMP.equals(field.FieldName)) {
            // Restoring the stamp keeps a stored token's age across serialization; without it the
            // constructor's current time would make a reloaded token look newly issued.
            this.creation_stamp = (Long) value;
        } else if (AccessTokenFields.RFID_NUMBER.equals(field.FieldName)) {
            this.rfid_number = (String) value;
        } else throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, field.FieldName);
    }

    @Override
    public Object getField(FieldMapping field) throws SerializationException {
        if (AccessTokenFields.ACCESS_TOKEN.equals(field.FieldName))
            return this.access_token;
        if (AccessTokenFields.EXPIRES_IN.equals(field.FieldName))
            return this.expires_in;
        if (AccessTokenFields.TOKEN_TYPE.equals(field.FieldName))
            return this.token_type;
        if (AccessTokenFields.SCOPE.equals(field.FieldName))
            return this.scope;
        if (AccessTokenFields.CUSTOMER_ID.equals(field.FieldName))
            return this.customer_id;
        if (AccessTokenFields.TENANT.equals(field.FieldName))
            return this.tenant;
        if (AccessTokenFields.REFRESH_TOKEN.equals(field.FieldName))
            return this.refresh_token;
        if (AccessTokenFields.USER_ID.equals(field.FieldName))
            return this.user_id;
        if (AccessTokenFields.CREATION_STAMP.equals(field.FieldName))
            return this.creation_stamp;
        if (AccessTokenFields.RFID_NUMBER.equals(field.FieldName))
            return this.rfid_number;
        throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, field.FieldName);
    }

    @Override
    public SerializableObject createInstance(FieldMapping fm) throws SerializationException {
        // No mapping declares a nested serializable type, so a request to create one always fails
        // with CANT_CREATE_INSTANCE naming the field; createArray below does the same.
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, fm.FieldName);
    }

    @Override
    public SerializableObject[] createArray(FieldMapping fm, int iSize) throws SerializationException {
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, fm.FieldName);
    }

    /**
     * Methods
     */

    //Check last update vs expir time
    public boolean isRefreshDue() {
        // Elapsed milliseconds since creation_stamp are compared with expires_in converted from
        // seconds to milliseconds. For example, with a stamp 3,600,000 ms ago and expires_in 3600,
        // the check is 3,600,000 >= 3,600,000, so a refresh is due exactly at expiry. With the
        // default expires_in of 0 the token is due at once.
        return ((new Date()).getTime() - this.creation_stamp) >= (expires_in * 1000);
    }

    //Set refresh time to now
    public void markTs() {
        // Restarts the expiry window from the current time without touching expires_in, so
        // isRefreshDue measures age from this call.
        this.creation_stamp = (new Date()).getTime();
    }

    public String getAccess_token() {
        return access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public String getRfid_number() {
        return rfid_number;
    }

    public enum TokenType {
        APP, USER, RFID;
    }

    public TokenType getTokenType() {
        // The RFID check comes first, so a token with an RFID number counts as RFID even if user,
        // refresh and access tokens are also set.
        if (!TextUtils.isEmpty(rfid_number)) {//has rfid
            return TokenType.RFID;
        }

        // USER needs all three strings to be non-empty; for example, user_id and access_token
        // without a refresh_token fall through to APP.
        if (!TextUtils.isEmpty(user_id) &&
            !TextUtils.isEmpty(refresh_token) &&
            !TextUtils.isEmpty(access_token)) {//has user, refresh, access
            return TokenType.USER;
        }

        return TokenType.APP;//default app type
    }
}
