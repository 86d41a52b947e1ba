/*
 * Postal address made of six string parts, serialized by mapping JSON field names onto those
 * fields through setField and getField. Formatting goes to the static global formatter when one is
 * set and is built locally otherwise. A non-empty weak address overrides both: it becomes the
 * first line and empties the second. A nested converter builds an Address from a
 * semicolon-separated string, and isValidAddress rejects null, the INVALID_ADDRESS sentinel, and
 * addresses with neither street nor city.
 */
package com.garnotec.android.sdk.data.location;

import android.text.TextUtils;

import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.ClassConverter;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.util.SafeValue;

public class Address extends RuntimeObjectBase implements SerializableObject {

    /**
     * Sentinel with all parts empty; isValidAddress compares against it with equals.
     */
    public static final Address INVALID_ADDRESS = new Address();

    public static final class Fields {
        public static final String COUNTRY = "country";
        public static final String COUNTY = "county";
        public static final String CITY = "city";
        public static final String ZIP = "zip_code";
        public static final String STREET = "street";
        public static final String NUMBER = "house_number";
    }

    protected String country = "";
    protected String county = "";
    protected String city ="";
    protected String zip = "";
    protected String street = "";
    protected String number = "";
    /**
     * When non-empty, returned as the whole first line in place of the formatted parts, and the
     * second line becomes empty.
     */
    protected String weakAddress = null;
    /**
     * Lower-cased concatenation of all parts, built on the first containsAny call and reused
     * afterwards.
     */
    private String searchStr = null;

    /**
     * All six parts are optional String fields for the JSON serializer, matched by name in
     * setField and getField.
     */
    protected static final FieldMapping[] ADDRESS_BASE_MAPPINGS =
            FieldMapping.Builder.opt(String.class, Fields.COUNTRY,
                                                   Fields.COUNTY,
                                                   Fields.CITY,
                                                   Fields.ZIP,
                                                   Fields.STREET,
                                                   Fields.NUMBER);
    public Address() {}

    public Address(final String country) {
        this(country, "", "", "", "", "");
    }

    public Address(String country, String county, String city, String zip, String street, String number) {
        this.country = country;
        this.county = county;
        this.city = city;
        this.zip = zip;
        this.street = street;
        this.number = number;
    }

    /**
     * Street takes only the platform address's first address line, and the house number is left
     * null.
     */
    public Address(android.location.Address address) {
        this();
        this.country = address.getCountryName();
        this.county = address.getAdminArea();
        this.city = address.getLocality();
        this.zip = address.getPostalCode();
        this.street = address.getAddressLine(0);
        this.number = null;
    }

    /**
     * Static, so one formatter set here changes toString and both line methods for every Address.
     */
    private static AddressFormatter globalFormatter = null;

    public static void setGlobalFormatter(AddressFormatter formatter) {
        globalFormatter = formatter;
    }

    @Override
    public FieldMapping[] getMappings(ObjectSerializer<?> ser) throws SerializationException {
        if (ser instanceof JSONSerializer) {
            return ADDRESS_BASE_MAPPINGS;
        }
        throw new SerializationException(SerializationException.ErrorCode.UNSUPPORTED_FORMAT);
    }

    @Override
    public void setField(FieldMapping map, Object value) throws SerializationException {
        if (Fields.COUNTRY.equals(map.FieldName)) {
            this.country = (String) value;
        } else
        if (Fields.COUNTY.equals(map.FieldName)) {
            this.county = (String) value;
        } else
        if (Fields.CITY.equals(map.FieldName)) {
            this.city = (String) value;
        } else
        if (Fields.ZIP.equals(map.FieldName)) {
            this.zip = (String) value;
        } else
        if (Fields.STREET.equals(map.FieldName)) {
            this.street = (String) value;
        } else
        if (Fields.NUMBER.equals(map.FieldName)) {
            this.number = (String) value;
        } else {
            throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, map.FieldName);
        }
    }

    @Override
    public Object getField(FieldMapping map) throws SerializationException {
        if (Fields.COUNTRY.equals(map.FieldName)) {
            return this.country;
        } else
        if (Fields.COUNTY.equals(map.FieldName)) {
            return this.county;
        } else
        if (Fields.CITY.equals(map.FieldName)) {
            return this.city;
        } else
        if (Fields.ZIP.equals(map.FieldName)) {
            return this.zip;
        } else
        if (Fields.STREET.equals(map.FieldName)) {
            return this.street;
        } else
        if (Fields.NUMBER.equals(map.FieldName)) {
            return this.number;
        }
        throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, map.FieldName);
    }

    @Override
    public SerializableObject createInstance(FieldMapping map) throws SerializationException {
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, map.FieldName);
    }

    @Override
    public SerializableObject[] createArray(FieldMapping map, int capacity) throws SerializationException {
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, map.FieldName);
    }

    public String getCountry() {
        return country;
    }

    public String getCounty() {
        return county;
    }

    public String getCity() {
        return city;
    }

    public String getZip() {
        return zip;
    }

    public String getStreet() {
        return street;
    }

    public String getNumber() {
        return SafeValue.ofString(number);
    }

    public boolean isWeakAddress() {
        return !TextUtils.isEmpty(weakAddress);
    }

    /**
     * Case-insensitive substring search over the concatenated parts. Matches can span part
     * boundaries: city "ab" followed by zip "cd" gives "abcd", which contains "bc".
     */
    public boolean containsAny(String text) {
        if (TextUtils.isEmpty(searchStr)) {
            searchStr = SafeValue.ofString(country).toLowerCase() + SafeValue.ofString(county).toLowerCase()
                        + SafeValue.ofString(city).toLowerCase() + SafeValue.ofString(zip).toLowerCase()
                        + SafeValue.ofString(street).toLowerCase() + SafeValue.ofString(number).toLowerCase();
        }
        return searchStr.contains(text.toLowerCase());
    }

    @Override
    public String toString() {
        // With a formatter set, the whole string comes from it and the line methods are not called
        // here.
        if (globalFormatter != null) {
            return globalFormatter.addressToString(this);
        } else {
            StringBuilder buff = new StringBuilder();
            buff.append(SafeValue.ofString(getFirstLineFormatted(), "\n"));
            buff.append(getSecondLineFormatted());
            return buff.toString();
        }
    }

    public String getFirstLineFormatted() {
        // The weak address takes priority even over the global formatter.
        if (isWeakAddress()) {
            return weakAddress;
        }
        if (globalFormatter != null) {
            return  globalFormatter.formatFirstAddressLine(this);
        } else {
            // Built-in form: house number, then street.
            StringBuilder buff = new StringBuilder();
            buff.append(SafeValue.ofString(number, " "));
            buff.append(SafeValue.ofString(street) );
            return  buff.toString();
        }
    }

    public String getSecondLineFormatted() {
        if (isWeakAddress()) {
            return "";
        }
        if (globalFormatter != null) {
            return  globalFormatter.formatSecondAddressLine(this);
        } else {
            // Built-in form: zip, city, then country; county is not included.
            StringBuilder buff = new StringBuilder();
            buff.append(SafeValue.ofString(zip, " "));
            buff.append(SafeValue.ofString(city, " " ));
            buff.append(SafeValue.ofString(country));
            return buff.toString();
        }
    }

    /**
     * Always built locally as street, number, zip and city. The global formatter, the weak
     * address, county and country are all ignored.
     */
    public String getShortFormatted() {
        StringBuilder buff = new StringBuilder();
        buff.append(SafeValue.ofString(street, " "));
        buff.append(SafeValue.ofString(number, ", "));
        buff.append(SafeValue.ofString(zip, " "));
        buff.append(SafeValue.ofString(city));
        return buff.toString();
    }

    /**
     * Converts a String of the form "street;number;country;zip;city", for example "Elm
     * St;5;XX;12345;Town". County is never set.
     */
    public static final class SemicolorSplitConverter implements  ClassConverter {

        private static final int IND_STREET = 0;
        private static final int IND_STREET_NUM = 1;
        private static final int IND_COUNTRY = 2;
        private static final int IND_ZIP = 3;
        private static final int IND_CITY = 4;
        private static final int COUNT_IND = 5;

        @Override
        public boolean canConvert(Class<?> src, Class<?> dest) {
            return  String.class.equals(src) && Address.class.equals(dest);
        }

        @Override
        public Object convert(Object value, Class<?> dest) throws SerializationException {
            Address address = new Address();
            // Limit -1 keeps trailing empty parts, so "Elm St;5;;;" still splits into five.
            String[] arr = ((String) value).split(";", -1);
            // Any other part count leaves every field at its empty default instead of failing.
            if (arr.length == COUNT_IND) {
                address.street = arr[IND_STREET];
                address.number = arr[IND_STREET_NUM];
                address.country = arr[IND_COUNTRY];
                address.zip = arr[IND_ZIP];
                address.city = arr[IND_CITY];
            }
            return address;
        }
    }

    /**
     * An address counts as valid if it is non-null, not equal to the sentinel, and has a non-empty
     * street or city.
     */
    public static boolean isValidAddress(Address address) {
        return address != null
                && !INVALID_ADDRESS.equals(address)
                && (!TextUtils.isEmpty(address.street)
                    || !TextUtils.isEmpty(address.city));
    }
}
