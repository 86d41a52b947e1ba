/*
 * Models one RFID card as the server describes it. The server's state string is kept as is, and
 * getStatus maps it to the Status enum only when read. Deserialization goes through getMappings,
 * setField and getField as in the order classes. Every field is a flat value, so createInstance
 * and createArray always throw. getNumber uses the card id as a fallback display number.
 */
package com.garnotec.wireleanelib.data.rfid;

import android.text.TextUtils;

import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.util.SafeValue;

import java.util.Locale;
import java.util.Map;

public class RFIDCard extends RuntimeObjectBase implements SerializableObject {

    public static enum Status {

        UNKNOWN,

        ORDERED,

        ACTIVE,

        INACTIVE,

        BLOCKED;

        /**
         * Lowercases the input with Locale.ROOT, so case does not matter and the device language
         * has no effect. For example, "Blocked" gives BLOCKED, and any unlisted value such as
         * "lost" gives UNKNOWN.
         */
        public static Status statusOf(final String state) {

            switch (SafeValue.ofString(state).toLowerCase(Locale.ROOT)) {

                case "active":{

                    return ACTIVE;
                }
                case "inactive":{

                    return INACTIVE;
                }
                case "ordered":{

                    return ORDERED;
                }
                case "blocked":{

                    return  BLOCKED;
                }
                default:{

                    return UNKNOWN;
                }
            }
        }

        /**
         * The inverse of statusOf for the four known states. UNKNOWN maps to "", and statusOf("")
         * gives UNKNOWN again, so the round trip holds for every constant. A null argument throws
         * NullPointerException, because Java cannot switch on a null enum.
         */
        public static String serverValueOf(final Status state){

            switch (state) {

                case ACTIVE:{

                    return "active";
                }
                case INACTIVE:{

                    return "inactive";
                }
                case ORDERED:{

                    return "ordered";
                }
                case BLOCKED:{

                    return  "blocked";
                }
                default:{

                    return "";
                }
            }
        }
    }

    public final static class Fields {

        public final static String ID = "id";

        public final static String ISSUER = "issuer";

        public final static String NUMBER = "number";

        public final static String STATE = "state";

        public final static String ORDER_ID = "order_id";

        public final static String SHORT_REFERENCE = "short_reference";

        public final static String LONG_REFERENCE = "long_reference";

        public final static String PASSWORD = "password";

    }

    /**
     * Only id is an Integer, built with Builder.req; all the other fields are Strings added
     * through Builder.opt.
     */
    public final static FieldMapping[] FIELD_MAPPINGS = FieldMapping.Builder.merge(
            FieldMapping.Builder.req(Integer.class, Fields.ID),
            FieldMapping.Builder.opt(String.class,
                    Fields.ISSUER,
                    Fields.NUMBER,
                    Fields.STATE,
                    Fields.ORDER_ID,
                    Fields.SHORT_REFERENCE,
                    Fields.LONG_REFERENCE,
                    Fields.PASSWORD
                    ));

    public final static Map<String, FieldMapping> FIELD_MAPPINGS_MAP = FieldMapping.Builder.map(FIELD_MAPPINGS);

    private Integer id = 0;

    private String issuer = "";

    private String number = "";

    private String state = "";

    private String order_id = "";

    private String short_reference = "";

    private String long_reference = "";

    private String password = "";

    /**
     * Sets state to "", the server value for UNKNOWN, so getStatus returns UNKNOWN until a state
     * is set.
     */
    public RFIDCard() {

        this.state = Status.serverValueOf(Status.UNKNOWN);
    }

    @Override
    public FieldMapping[] getMappings(final ObjectSerializer<?> s) throws SerializationException {

        if (s instanceof JSONSerializer) {

            return FIELD_MAPPINGS;

        } else {

            throw new SerializationException(SerializationException.ErrorCode.UNSUPPORTED_FORMAT);
        }
    }

    @Override
    public void setField(final FieldMapping m,
                         final Object v) throws SerializationException {

        // Each known name casts v to the type listed in FIELD_MAPPINGS; a mismatched type throws
        // ClassCastException. Names not matched here throw UNDEFINED_FIELD.
        switch (m.FieldName) {

            default: {

                throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, m.FieldName);
            }

            case RFIDCard.Fields.ID: {

                this.id = (Integer)v;

                break;
            }

            case RFIDCard.Fields.ISSUER: {

                this.issuer = (String)v;

                break;
            }

            case RFIDCard.Fields.NUMBER: {

                this.number = (String)v;

                break;
            }

            case RFIDCard.Fields.STATE: {

                this.state = (String)v;

                break;
            }

            case RFIDCard.Fields.ORDER_ID: {

                this.order_id = (String)v;

                break;
            }

            case RFIDCard.Fields.SHORT_REFERENCE: {

                this.short_reference = (String)v;

                break;
            }

            case RFIDCard.Fields.LONG_REFERENCE: {

                this.long_reference = (String)v;

                break;
            }

            // Stored here and returned only through getField; the class has no public getter for
            // it.
            case RFIDCard.Fields.PASSWORD: {

                this.password = (String)v;

                break;
            }
        }
    }

    @Override
    public Object getField(final FieldMapping m) throws SerializationException {

        switch (m.FieldName) {

            default: {

                throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, m.FieldName);
            }

            case RFIDCard.Fields.ID: {

                return this.id;
            }

            case RFIDCard.Fields.ISSUER: {

                return this.issuer;
            }

            case RFIDCard.Fields.NUMBER: {

                return this.number;
            }

            case RFIDCard.Fields.STATE: {

                return this.state;
            }

            case RFIDCard.Fields.ORDER_ID: {

                return this.order_id;
            }

            case RFIDCard.Fields.SHORT_REFERENCE: {

                return this.short_reference;
            }

            case RFIDCard.Fields.LONG_REFERENCE: {

                return this.long_reference;
            }

            case RFIDCard.Fields.PASSWORD: {

                return this.password;
            }
        }
    }

    /**
     * No field needs a nested object, so any request to create one fails.
     */
    @Override
    public SerializableObject createInstance(final FieldMapping m) throws SerializationException {

        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, m.FieldName);
    }

    @Override
    public SerializableObject[] createArray(final FieldMapping m, final int l) throws SerializationException {

        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, m.FieldName);
    }

    /**
     * Returns the stored Integer unchanged, which is null if setField was given null.
     */
    public Integer getId() {
        return id;
    }

    /**
     * TextUtils.isEmpty is true for both null and "". In that case the id is shown in decimal
     * instead: with id 42 and no number, the result is "42". The id goes through SafeValue.ofInt
     * first, so the result depends on how that call handles a null id.
     */
    public String getNumber() {

        return TextUtils.isEmpty(this.number) ? Integer.toString(SafeValue.ofInt(this.id)) : this.number;
    }

    /**
     * Maps the raw server string on every call, so a state set later through setField shows up at
     * once.
     */
    public Status getStatus() {

        return Status.statusOf(this.state);
    }

    /**
     * Passes the field through SafeValue.ofString instead of returning it raw, for the case where
     * setField stored null. getLong_reference below does the same.
     */
    public String getShort_reference(){
        return SafeValue.ofString(short_reference);
    }
    public String getLong_reference() {
        return SafeValue.ofString(long_reference);
    }

}
