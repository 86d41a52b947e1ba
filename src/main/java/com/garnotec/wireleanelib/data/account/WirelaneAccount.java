/*
 * Holds one user account: identity, profile fields, billing address and access token, read from
 * and written to JSON by a field-mapping serializer. The serializer gets the field list from
 * getMappings, then calls setField or getField by field name, and calls createInstance for the
 * nested address and token objects. Payment methods, RFID cards, the seat limit and the avatar
 * bitmap are not in the mappings; callers set them directly. They feed derived answers such as how
 * many RFID cards may still be ordered and whether important data is missing. The nested enums
 * translate status and salutation between server strings, constants and localized titles.
 */
package com.garnotec.wireleanelib.data.account;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Patterns;

import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.util.CollectionsUtils;
import com.garnotec.android.sdk.util.SafeValue;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.data.rfid.RFIDCard;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class WirelaneAccount extends RuntimeObjectBase implements SerializableObject {

    /**
     * JSON keys shared by JSON_MAPPINGS, setField, getField and createInstance; a new field needs
     * a matching branch in each.
     */
    public static final class Fields{
        public static final String ACCOUNT_ID 		    = "account_id";
        public static final String COMPANY_NAME 		= "company_name";
        public static final String VAT_NUMBER           = "vat_number";
        public static final String SALUTATION           = "salutation";
        public static final String USERNAME			    = "username";
        public static final String EMAIL 			    = "email";
        public static final String TENANT			    = "tenant";
        public static final String AVATAR_URL		    = "avatar_url";
        public static final String LANGUAGE			    = "language";
        public static final String ADDRESS 			    = "address";
        public static final String TOKEN			    = "token";
        public static final String STATUS 			    = "status";
        public static final String PHONE_NUMBER = "phone_number";
    }

    public enum AccountStatus{
        ACTIVE,
        INACTIVE,
        BLOCKED,
        UNKNOWN;

        /**
         * Matching ignores case because the input is lowercased with Locale.ROOT, so "Active" and
         * "ACTIVE" both give ACTIVE; any other text gives UNKNOWN.
         */
        public static AccountStatus accountStatusOf(String val){
            String value = SafeValue.ofString(val).toLowerCase(Locale.ROOT);
            switch(value){
                case "active":
                    return ACTIVE;
                case "inactive":
                    return INACTIVE;
                case "blocked":
                    return BLOCKED;
                default:
                    return UNKNOWN;
            }
        }

        /**
         * Gives the constant name, such as "ACTIVE", which accountStatusOf reads back as the same
         * constant because it lowercases first.
         */
        public static String serverValueOf(AccountStatus status){
            return status.toString();
        }
    }

    public enum Salutation {
        UNDEFINED,
        MR,
        MRS,
        COMPANY,
        LOCAL_AUTHORITY;

        /**
         * Lowercases before matching, so "Male", "mr" and "MR" all give MR, and "female" gives
         * MRS; unmatched text gives UNDEFINED. The argument must be non-null because it is
         * dereferenced directly; setField and getSalutation pass it through SafeValue.ofString
         * first.
         */
        public static Salutation salutationOf(String value) {
            String lowerCase = value.toLowerCase(Locale.ROOT);
            switch (lowerCase) {
                case "mr":
                case "male":
                    return MR;
                case "mrs":
                case "female":
                    return MRS;

                case "local authority":
                    return LOCAL_AUTHORITY;
                case "company":
                    return COMPANY;
            }
            return UNDEFINED;
        }

        /**
         * Inverse of getTitle: compares the text, ignoring case, against each localized title in
         * the order MR, MRS, LOCAL_AUTHORITY, COMPANY, and the first match wins. Text matching
         * none gives UNDEFINED.
         */
        public static Salutation salutationByTitle(String text) {
            if (ResourceUtils.getLocalizedString("salutation_mr").equalsIgnoreCase(text)) {
                return MR;
            } else if (ResourceUtils.getLocalizedString("salutation_mrs").equalsIgnoreCase(text)) {
                return MRS;
            } else if (ResourceUtils.getLocalizedString("salutation_local_authority").equalsIgnoreCase(text)) {
                return LOCAL_AUTHORITY;
            } else if (ResourceUtils.getLocalizedString("salutation_company").equalsIgnoreCase(text)) {
                return COMPANY;
            } else {
                return UNDEFINED;
            }
        }

        /**
         * Canonical server string, the form that setField stores; UNDEFINED maps to an empty
         * string.
         */
        public String getServerValue() {
            switch(this) {
                case MR: {
                    return "mr";
                }
                case MRS: {
                    return "mrs";
                }
                case LOCAL_AUTHORITY: {
                    return "local authority";
                }
                case COMPANY: {
                    return "company";
                }
                default: {
                    return "";
                }
            }
        }

        public String getTitle() {
            switch(this) {
                case MR: {
                    return ResourceUtils.getLocalizedString("salutation_mr");
                }
                case MRS: {
                    return ResourceUtils.getLocalizedString("salutation_mrs");
                }
                case LOCAL_AUTHORITY: {
                    return ResourceUtils.getLocalizedString("salutation_local_authority");
                }
                case COMPANY: {
                    return ResourceUtils.getLocalizedString("salutation_company");
                }
                default: {
                    return "";
                }
            }
        }

        /**
         * Maps each server value to its localized title, for example "mr" to the "salutation_mr"
         * string. UNDEFINED is skipped because its server value is empty, so the map holds four
         * entries.
         */
        public static Map<String, String> enumeratedValues() {
            Map<String, String> values = new HashMap<>(Salutation.values().length);
            for (Salutation item : Salutation.values()) {
                if (TextUtils.isEmpty(item.getServerValue())) continue;
                values.put(item.getServerValue(), item.getTitle());
            }
            return values;
        }
    }

    /**
     * General Settings
     */
    private String account_id = "";
    private String username = "";
    private String tenant = "";
    private String email = "";

    private String language = "";
    private String status = "";

    //Profile data
    private String avatar_url = "";
    private String salutation = "";
    private String company_name = "";
    private String vat_number = "";
    private String phone_number = "";

    //Implementation
    private AccessToken token = null;
    /**
     * Null until serialized or first asked for; getAddress fills it in lazily.
     */
    private AccountAddress address = null;

    /**
     * Every listed field is optional, so a JSON object missing any of them still deserializes.
     * String fields, the address and the token each get their own group, because the type tells
     * the serializer whether to read a plain value or build a nested object.
     */
    public static final FieldMapping[] JSON_MAPPINGS      = FieldMapping.Builder.merge(
            FieldMapping.Builder.opt(String.class, new String[]{Fields.ACCOUNT_ID,
                    Fields.USERNAME, Fields.TENANT, Fields.STATUS,
                    Fields.EMAIL, Fields.TENANT, Fields.LANGUAGE, Fields.AVATAR_URL,
                    Fields.SALUTATION, Fields.COMPANY_NAME, Fields.VAT_NUMBER, Fields.PHONE_NUMBER}),
            FieldMapping.Builder.opt(AccountAddress.class, new String[]{Fields.ADDRESS}),
            FieldMapping.Builder.opt(AccessToken.class, new String[]{Fields.TOKEN})
    );

    /**
     * Lookup by JSON key over the same mappings as JSON_MAPPINGS.
     */
    public static final Map<String, FieldMapping> JSON_MAPPINGS_MAP = FieldMapping.Builder.map(JSON_MAPPINGS);

    private PaymentMethod[] paymentMethods = null;
    private RFIDCard[] rfidCards = null;
    /**
     * Cache of the ACTIVE cards filtered from rfidCards; setRFIDCards clears it so it is rebuilt
     * from the new list.
     */
    private RFIDCard[] activeCards = null;

    public WirelaneAccount() {
        super();
        // Fields are set in reset rather than in their declarations, so the constructor and a
        // later reset leave the account in the same state.
        this.reset();
    }

    public void reset() {
        paymentMethods = null;
        /**
         * General Settings
         */
        account_id = "";
        username = "";
        tenant = "";
        email = "";
        address = null;

        language = "";
        status = "";
        salutation = "";
        // A fresh AccessToken rather than null, so isLoggedIn, isRFIDAccount and getAccountName
        // have an object to call methods on after a reset.
        token = new AccessToken();
        // Profile
        avatar_url = "";
        avatar = null;

        company_name = "";
        vat_number = "";
        phone_number = "";
    }

    private Integer seatLimit;

    /**
     * A stored limit above zero wins; otherwise the default comes from the shared account service
     * config. For example, a stored 0 yields the configured default, while a stored 3 yields 3.
     */
    public Integer getSeatLimit() {
        if (SafeValue.ofInt(seatLimit) > 0) {
            return seatLimit;
        }
        else {
            return WirelaneAccountService.shared().getConfig().getDefault_seat_limit();
        }
    }

    public void setSeatLimit(Integer seatLimit) {
        this.seatLimit = seatLimit;
    }

    public String getAccountId() {
        return account_id;
    }

    public String getAuthKey() {
        // Empty string when no token is set.
        return (token != null) ? this.token.getAccess_token() : "";
    }

    @Override
    public FieldMapping[] getMappings(ObjectSerializer<?> serializer) throws SerializationException {

        // Only JSON is supported; any other serializer fails with UNSUPPORTED_FORMAT before a
        // field is touched.
        if (!(serializer instanceof JSONSerializer)) {
            throw new SerializationException(SerializationException.ErrorCode.UNSUPPORTED_FORMAT);
        }

        return JSON_MAPPINGS;
    }

    @Override
    public void setField(FieldMapping field, Object value) throws SerializationException {
        // Branches on the mapping's key; an unknown key throws UNDEFINED_FIELD rather than being
        // ignored.
        if (Fields.ACCOUNT_ID.equals(field.FieldName)) {
            account_id = (String) value;
        } else if (Fields.USERNAME.equals(field.FieldName)) {
            username = (String) value;
        } else if (Fields.TENANT.equals(field.FieldName)) {
            tenant = (String) value;
        } else if (Fields.EMAIL.equals(field.FieldName)) {
            email = (String) value;
        } else if (Fields.STATUS.equals(field.FieldName)) {
            status = (String) value;
        } else if (Fields.ADDRESS.equals(field.FieldName)) {
            address = (AccountAddress) value;
        } else if (Fields.LANGUAGE.equals(field.FieldName)) {
            language = (String) value;
        } else if (Fields.TOKEN.equals(field.FieldName)) {
            this.token = (AccessToken) value;
        } else if (Fields.AVATAR_URL.equals(field.FieldName)) {
            avatar_url = (String) value;
        } else if (Fields.SALUTATION.equals(field.FieldName)) {
            // The salutation is normalized on the way in, so "Female" is stored as "mrs" and
            // unrecognized text as an empty string.
            salutation = Salutation.salutationOf(SafeValue.ofString((String) value)).getServerValue();
        } else if(Fields.COMPANY_NAME.equals(field.FieldName)) {
            company_name = (String) value;
        } else if (Fields.VAT_NUMBER.equals(field.FieldName)) {
            vat_number = (String) value;
        } else if(Fields.PHONE_NUMBER.equals(field.FieldName)) {
            phone_number = (String) value;
        } else {
            throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, field.FieldName);
        }
    }

    @Override
    public Object getField(FieldMapping field) throws SerializationException {
        if (Fields.ACCOUNT_ID.equals(field.FieldName)) {
            return account_id;
        } else if (Fields.USERNAME.equals(field.FieldName)) {
            return username;
        } else if (Fields.TENANT.equals(field.FieldName)) {
            return tenant;
        } else if (Fields.EMAIL.equals(field.FieldName)) {
            return email;
        } else if (Fields.STATUS.equals(field.FieldName)) {
            return status;
        } else if (Fields.ADDRESS.equals(field.FieldName)) {
            return address;
        } else if (Fields.LANGUAGE.equals(field.FieldName)) {
            return language;
        } else if (Fields.TOKEN.equals(field.FieldName)) {
            return this.token;
        } else if (Fields.AVATAR_URL.equals(field.FieldName)) {
            return avatar_url;
        } else if (Fields.SALUTATION.equals(field.FieldName)) {
            return salutation;
        } else if(Fields.COMPANY_NAME.equals(field.FieldName)) {
            return company_name;
        } else if (Fields.VAT_NUMBER.equals(field.FieldName)) {
            return vat_number;
        } else if(Fields.PHONE_NUMBER.equals(field.FieldName)) {
            return phone_number;
        } else {
            throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, field.FieldName);
        }
    }

    @Override
    public SerializableObject createInstance(FieldMapping field) throws SerializationException {
        // Called by the serializer to get an empty target for nested JSON objects; only address
        // and token are objects, so any other key throws CANT_CREATE_INSTANCE.
        if (Fields.ADDRESS.equals(field.FieldName)) {
            return new AccountAddress();
        } else if (Fields.TOKEN.equals(field.FieldName)) {
            return new AccessToken();
        } else {
            throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, field.FieldName);
        }
    }

    @Override
    public SerializableObject[] createArray(FieldMapping field, int size) throws SerializationException {
        // No mapped field is an array, so any request for one fails.
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, field.FieldName);
    }

    public boolean isLoggedIn() {
        // Login state depends only on the token type: a USER token counts as logged in, and an
        // RFID token is handled by isRFIDAccount.
        return this.token.getTokenType() == AccessToken.TokenType.USER;
    }

    public boolean isRFIDAccount() {
        return this.token.getTokenType() == AccessToken.TokenType.RFID;
    }

    public Salutation getSalutation() {
        return Salutation.salutationOf(SafeValue.ofString(this.salutation));
    }

    public static boolean validateEmail(String emailAddress) {
        // Uses Android's built-in email pattern and requires the whole string to match, not just a
        // part of it.
        return Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
    }

    public AccountAddress getAddress(){
        if (this.address == null) {
            // Defaults the country to that of the current locale. The created address is kept, so
            // later calls return the same object, and getField serializes it.
            this.address = new AccountAddress(ResourceUtils.getCurrentLocale().getCountry());
        }
        return this.address;
    }

    /**
     * Both COMPANY and LOCAL_AUTHORITY count as company accounts; MR, MRS and UNDEFINED do not.
     */
    public boolean isCompanyAccount() {
        switch (this.getSalutation()) {
            case COMPANY:
            case LOCAL_AUTHORITY: {
                return true;
            }
        }
        return false;
    }

    public boolean isActive(){
        return (AccountStatus.accountStatusOf(this.status) == AccountStatus.ACTIVE);
    }

    public PaymentMethod[] getPaymentMethods() {
        return paymentMethods;
    }

    public void setPaymentMethods(PaymentMethod[] paymentMethods) {
        this.paymentMethods = paymentMethods;
    }

    public void setRFIDCards(RFIDCard[] rfidCards) {
        this.rfidCards = rfidCards;
        this.activeCards = null;
    }

    public RFIDCard[] getRfidCards() {
        return this.rfidCards;
    }

    public RFIDCard[] getRFIDCardsWithStatus(final RFIDCard.Status status) {
        // Null when no card list has been set; otherwise a new array, which may be empty if no
        // card has the status.
        if (this.rfidCards == null) return null;
        return CollectionsUtils.filterElements(this.rfidCards, new CollectionsUtils.Filter<RFIDCard>() {
            @Override
            public boolean accept(RFIDCard element) {
                return element.getStatus() == status;
            }
        }).toArray(new RFIDCard[0]);
    }

    /**
     * Free order slots are the seat limit minus active cards, floored at zero. For example, a
     * limit of 5 with 3 active cards gives 2, and 6 active cards give 0. A negative limit, or no
     * card list yet, returns the limit unchanged.
     */
    public int getRFIDOrderLimit(){
        if(getSeatLimit() < 0 || this.rfidCards == null){
            return getSeatLimit();
        }

        if (this.getActiveRFIDCards().length >= getSeatLimit()) {
            return 0;
        } else {
            return getSeatLimit()-this.getActiveRFIDCards().length;
        }
    }

    public RFIDCard[] getActiveRFIDCards() {
        // The cache is refilled whenever it is empty, so an account with no active cards runs the
        // filter again on each call.
        if (CollectionsUtils.isEmpty(this.activeCards)) {
            this.activeCards = this.getRFIDCardsWithStatus(RFIDCard.Status.ACTIVE);
        }
        return this.activeCards;
    }

    public boolean isMissingImportantData(){
        // True if either payment methods or active RFID cards are empty, as judged by
        // CollectionsUtils.isEmpty.
        return CollectionsUtils.isEmpty(this.getPaymentMethods()) || CollectionsUtils.isEmpty(this.getActiveRFIDCards());
    }

    public String getTenantKey() {
        return SafeValue.ofString(this.tenant);
    }

    public AccessToken getToken() {
        return token;
    }

    public void setToken(AccessToken token) {
        this.token = token;
    }

    public String getAccountName() {
        // A USER token is named by the account email; any other token type is named by the RFID
        // number held in the token.
        return this.getToken().getTokenType() == AccessToken.TokenType.USER ? this.email : this.getToken().getRfid_number();
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    /**
     * In-memory bitmap only: it is not in the JSON mappings, and reset clears it.
     */
    private Bitmap avatar = null;
    /**
     * Both accessors synchronize on the account, so a bitmap set on one thread is seen by readers
     * on another.
     */
    public synchronized Bitmap getAvatar() {
        return this.avatar;
    }

    public synchronized void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }
}
