/*
 * Represents a geographic point in degrees, optionally with an Address, and plugs into the SDK's
 * serializer framework: getMappings picks a field table per serializer, and setField, getField and
 * createInstance then read and write fields by mapping name. Missing coordinates are stored as
 * Double.MIN_VALUE, and a missing address as Address.INVALID_ADDRESS, so instances never hold null
 * parts after construction. Static helpers compute great-circle distance, destination points and
 * comparisons on a sphere of EARTH_RADIUS_METERS, and format distances for display. The nested
 * converter builds a MapLocation from a geocoding-style JSON object with geometry.location and
 * address_components.
 */
package com.garnotec.android.sdk.data.location;

import android.text.TextUtils;

import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.ClassConverter;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.math.WGS84Point;
import com.garnotec.android.sdk.net.UriSerializer;
import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * java representation of a GPS location
 */
public class MapLocation extends WGS84Point
        implements SerializableObject {
    /**
     * Sentinel with both coordinates at Double.MIN_VALUE and an invalid address; validLocation
     * rejects anything equal to it.
     */
    public static final MapLocation INVALID_LOCATION = new MapLocation((Address) null);
    public static final double EARTH_RADIUS_METERS = 6378137.0;
    public static final double EQUATOR_LENGTH_METERS = 4.0075004E7;
    private static final double RAD_TO_DEG_FACTOR = 57.29577951308232;
    private static final double DEG_TO_RAD_FACTOR = 0.017453292519943295;
    /**
     * Random per instance and absent from every field mapping, so it is never serialized and a
     * deserialized copy gets a new value.
     */
    private final String runtimeId = UUID.randomUUID().toString();
    protected Address address;

    public MapLocation(Double lat, Double lon) {
        this(lat, lon, null);
    }

    public MapLocation() {
        this(Double.valueOf(Double.MIN_VALUE), Double.valueOf(Double.MIN_VALUE));
    }

    public MapLocation(Address address) {
        this(Double.valueOf(Double.MIN_VALUE), Double.valueOf(Double.MIN_VALUE), address);
    }

    public MapLocation(LatLng pos, Address address) {
        this(Double.valueOf(pos.latitude), Double.valueOf(pos.longitude), address);
    }

    public MapLocation(LatLng pos) {
        this(pos, null);
    }

    public MapLocation(WGS84Point point) {
        this(Double.valueOf(point.lat), Double.valueOf(point.lon));
    }

    /**
     * Every other constructor ends here; null coordinates become the Double.MIN_VALUE sentinel and
     * a null address becomes Address.INVALID_ADDRESS.
     */
    public MapLocation(Double lat, Double lon, Address address) {
        this.lat = (lat == null ? Double.MIN_VALUE : lat.doubleValue());
        this.lon = (lon == null ? Double.MIN_VALUE : lon.doubleValue());
        this.address = (address == null ? Address.INVALID_ADDRESS : address);
    }

    public String uuid() {
        return this.runtimeId;
    }

    /**
     * JSON uses the long names with address; URI serialization carries only lat and lon, so an
     * address is dropped there; any other serializer gets UNSUPPORTED_FORMAT.
     */
    public FieldMapping[] getMappings(ObjectSerializer<?> serializer)
            throws SerializationException {
        if ((serializer instanceof JSONSerializer)) {
            return MAPLOCATION_BASE_MAPPINGS;
        }
        if ((serializer instanceof UriSerializer)) {
            return MAPLOCATION_URI_MAPPINGS;
        }
        throw new SerializationException(SerializationException.ErrorCode.UNSUPPORTED_FORMAT);
    }

    /**
     * Accepts both the JSON and URI field names so one instance can be filled by either
     * serializer; the value is cast directly, so a non-Double coordinate throws
     * ClassCastException, and a null address is allowed here, which getAddress later masks.
     */
    public void setField(FieldMapping mapping, Object value)
            throws SerializationException {
        if (("latitude".equals(mapping.FieldName)) || ("lat".equals(mapping.FieldName))) {
            this.lat = ((Double) value);
        } else if (("longitude".equals(mapping.FieldName)) || ("lon".equals(mapping.FieldName))) {
            this.lon = ((Double) value);
        } else if ("address".equals(mapping.FieldName)) {
            this.address = ((Address) value);
        } else {
            throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, mapping.FieldName);
        }
    }

    public Object getField(FieldMapping mapping) throws SerializationException {
        if (("latitude".equals(mapping.FieldName)) || ("lat".equals(mapping.FieldName)))
            return this.lat;
        if (("longitude".equals(mapping.FieldName)) || ("lon".equals(mapping.FieldName)))
            return this.lon;
        if ("address".equals(mapping.FieldName)) {
            return this.address;
        }
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, mapping.FieldName);
    }

    /**
     * Called by the serializer when it needs a nested object; only the Address field has one, so
     * any other mapping fails.
     */
    public SerializableObject createInstance(FieldMapping mapping) throws SerializationException {
        if (!mapping.FieldClass.equals(Address.class)) {
            throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, mapping.FieldName);
        }
        return new Address();
    }

    /**
     * No mapped field of this class is an array, so array creation always throws.
     */
    public SerializableObject[] createArray(FieldMapping mapping, int size) throws SerializationException {
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, mapping.FieldName);
    }

    public final boolean isComplete() {
        return (isValid()) && (Address.isValidAddress(this.address));
    }

    public final LatLng toLatLng() {
        return new LatLng(this.lat, this.lon);
    }

    public Double getLat() {
        return Double.valueOf(this.lat);
    }

    public Double getLon() {
        return Double.valueOf(this.lon);
    }

    public Address getAddress() {
        // Falls back because setField can store a null address.
        return this.address == null ? Address.INVALID_ADDRESS : this.address;
    }

    /**
     * Mutates this instance and returns it for chaining; going through the float's decimal string
     * keeps the shortest decimal form, so 0.1f becomes 0.1 instead of the 0.10000000149011612 a
     * plain widening cast gives.
     */
    public MapLocation trimToFloatPrecision() {
        this.lat = Double.parseDouble(Float.toString(Double.valueOf(this.lat).floatValue()));
        this.lon = Double.parseDouble(Float.toString(Double.valueOf(this.lon).floatValue()));
        return this;
    }

    /**
     * Returns the Double.MIN_VALUE sentinel instead of a distance when either point is invalid;
     * otherwise metres along the sphere.
     */
    public double distanceTo(MapLocation other) {
        if ((!isValid()) || (!validLocation(other))) {
            return Double.MIN_VALUE;
        }
        return distLatLon(this.lat, this.lon, other.lat, other.lon);
    }

    /**
     * The new location has no address, so it holds Address.INVALID_ADDRESS.
     */
    public MapLocation locationAtBearing(double bearing, double distance) {
        double[] result = new double[2];
        latLonAtBearing(this.lat, this.lon, bearing, distance, result);
        return new MapLocation(Double.valueOf(result[0]), Double.valueOf(result[1]));
    }

    /**
     * Orders by longitude first, then latitude.
     */
    public int compare(MapLocation other) {
        return compareLatLon(this.lat, this.lon, other.lat, other.lon);
    }

    public static boolean validLocation(MapLocation point) {
        return (point != null) && (!INVALID_LOCATION.equals(point)) && (point.isValid());
    }

    /**
     * Spherical law of cosines on degree inputs, result in metres. Rounding can push the cosine
     * slightly past 1 for identical or very close points, which would make acos return NaN; the
     * clamp turns that into 0 m.
     */
    public static double distLatLon(double lat1, double lon1, double lat2, double lon2) {
        double theta = lon2 * DEG_TO_RAD_FACTOR - lon1 * DEG_TO_RAD_FACTOR;

        double phi1 = lat1 * DEG_TO_RAD_FACTOR;
        double phi2 = lat2 * DEG_TO_RAD_FACTOR;

        double cosTheta = Math.cos(theta);
        double sinPhi1 = Math.sin(phi1);
        double sinPhi2 = Math.sin(phi2);
        double cosPhi1 = Math.cos(phi1);
        double cosPhi2 = Math.cos(phi2);

        double partialDist = sinPhi1 * sinPhi2 + cosPhi1 * cosPhi2 * cosTheta;
        return EARTH_RADIUS_METERS * Math.acos(Math.max(-1.0, Math.min(1.0, partialDist)));
    }

    /**
     * Bearing is in degrees, measured from north (bearing 0 only changes latitude), and distance
     * in metres; result must have room for two values and receives latitude then longitude in
     * degrees.
     */
    public static void latLonAtBearing(double lat, double lon, double bearing, double distance, double[] result) {
        double angularDistance = distance / EARTH_RADIUS_METERS;
        bearing *= DEG_TO_RAD_FACTOR;
        lat *= DEG_TO_RAD_FACTOR;

        Double lat2 = Double.valueOf(Math.asin(
                Math.sin(lat) * Math.cos(angularDistance) + Math.cos(lat) * Math.sin(angularDistance) * Math.cos(bearing)));
        // Stored in radians first because the longitude formula below still needs it, then
        // converted in place.
        result[0] = lat2.doubleValue();
        Double lon2 = Double.valueOf(lon * DEG_TO_RAD_FACTOR + Math.atan2(
                Math.sin(bearing) * Math.sin(angularDistance) * Math.cos(lat),
                Math.cos(angularDistance) - Math.sin(lat) * Math.sin(lat2.doubleValue())));
        result[0] *= RAD_TO_DEG_FACTOR;
        // Normalises longitude into [-180, 180): a raw 190° becomes (190 + 540) % 360 - 180 =
        // -170.
        result[1] = (((lon2.doubleValue() * RAD_TO_DEG_FACTOR + 540.0D) % 360.0D) - 180.0D);
    }

    public static int compareLatLon(double lat1, double lon1, double lat2, double lon2) {
        // Double.compare gives a total order, so NaN and -0.0 are ordered consistently rather than
        // comparing as with ==.
        int comp = Double.compare(lon1, lon2);
        if (comp == 0) {
            return Double.compare(lat1, lat2);
        }
        return comp;
    }

    /**
     * Zero or negative gives "-". From 1000 m upward it prints kilometres with exactly two
     * decimals using only the first character of decimalSeparator, which must be non-empty: 1234.5
     * with "," gives "1,23 km". Below 1000 the metres are truncated, so 999.9 gives "999 m".
     */
    public static String formatDistance(double d, String decimalSeparator) {
        if (d <= 0.0D) {
            return "-";
        }
        if (d >= 1000.0D) {
            DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
            decimalFormatSymbols.setDecimalSeparator(decimalSeparator.charAt(0));
            DecimalFormat decimalFormat = new DecimalFormat("###0.00", decimalFormatSymbols);
            return decimalFormat.format(d * 0.001D) + " km";
        }
        return String.valueOf((int) d) + " m";
    }

    public static String formatDistance(double d) {
        return formatDistance(d, ",");
    }

    /**
     * Assigned in the static block below, after INVALID_LOCATION is built; the constructors do not
     * read it, so that order is harmless.
     */
    public static final FieldMapping[] MAPLOCATION_BASE_MAPPINGS;

    static {
        // Both coordinates and the address are optional for JSON, and the address is listed twice,
        // once as a plain optional field and once as inline, under the same name.
        MAPLOCATION_BASE_MAPPINGS = FieldMapping.Builder.merge(new FieldMapping[][]{
                FieldMapping.Builder.opt(Double.class, new String[]{"latitude", "longitude"}),
                FieldMapping.Builder.opt(Address.class, new String[]{"address"}),
                FieldMapping.Builder.inline(Address.class, new String[]{"address"})});

    }

    public static final FieldMapping[] MAPLOCATION_URI_MAPPINGS = FieldMapping.Builder.opt(Double.class, new String[]{"lat", "lon"});

    /**
     * Names match the short branches in setField and getField.
     */
    public static final class UriFields {
        public static final String LAT = "lat";
        public static final String LON = "lon";
    }

    /**
     * Names match the long branches in setField and getField.
     */
    public static final class JsonFields {
        public static final String LAT = "latitude";
        public static final String LON = "longitude";
        public static final String ADDRESS = "address";
    }

    public static final class GAPISerializationConverter
            implements ClassConverter {
        private static final String FIELD_GEOMETRY = "geometry";
        private static final String FIELD_LOCATION = "location";
        private static final String FIELD_LAT = "lat";
        private static final String FIELD_LON = "lng";
        private static final String FIELD_LONG_NAME = "long_name";
        private static final String FIELD_TYPES = "types";
        private static final String FIELD_ADDRESS_COMPONENTS = "address_components";
        private static final String TYPES_ROUTE = "route";
        private static final String TYPES_LOCALITY = "locality";
        private static final String TYPES_COUNTRY = "country";
        private static final String TYPES_ADMINISTRATIVE_AREA_LEVEL_1 = "administrative_area_level_1";
        private static final String TYPES_POSTAL_CODE = "postal_code";
        private static final String TYPES_STREET_NUMBER = "street_number";

        public boolean canConvert(Class<?> sourceClass, Class<?> targetClass) {
            // Exact class equality, so subclasses of JSONObject or MapLocation are not accepted.
            return (JSONObject.class.equals(sourceClass)) && (MapLocation.class.equals(targetClass));
        }

        /**
         * Walks the path one key at a time and yields null as soon as a key is missing or not an
         * object.
         */
        private JSONObject getSubObject(JSONObject root, String[] fields) {
            JSONObject curSubObj = root;
            for (String fieldName : fields) {
                curSubObj = curSubObj.optJSONObject(fieldName);

                if (curSubObj == null) {
                    return null;
                }
            }
            return curSubObj;
        }

        /**
         * Returns the component's long_name when its types array contains partType, and an empty
         * string when it does not or has no types.
         */
        private String getAddressPartName(JSONObject addressComponent, String partType) {
            JSONArray types = addressComponent.optJSONArray(FIELD_TYPES);
            if (types != null) {

                for (int partIndx = 0; partIndx < types.length(); partIndx++) {

                    if (partType.equals(types.optString(partIndx))) {

                        return addressComponent.optString(FIELD_LONG_NAME, "");
                    }
                }
            }
            return "";
        }

        public Object convert(Object sourceObject, Class<?> targetClass)
                throws SerializationException {
            // The cast relies on canConvert having been checked first.
            JSONObject sourceJson = (JSONObject) sourceObject;
            // Starts from sentinel coordinates so a missing geometry.location, or a missing lat or
            // lng inside it, leaves Double.MIN_VALUE.
            MapLocation location = new MapLocation();

            JSONObject locationObj = getSubObject(sourceJson, new String[]{FIELD_GEOMETRY, FIELD_LOCATION});
            if (locationObj != null) {
                location.lat = locationObj.optDouble(FIELD_LAT, Double.MIN_VALUE);
                location.lon = locationObj.optDouble(FIELD_LON, Double.MIN_VALUE);
            }
            JSONArray addressComponents = sourceJson.optJSONArray(FIELD_ADDRESS_COMPONENTS);
            if (addressComponents != null) {

                // Replaces the invalid address only when address_components exists; parts that
                // never appear stay at Address defaults.
                location.address = new Address();

                // Part types still unfilled; each is removed once found, so the first component
                // carrying a type wins and later duplicates are ignored.
                ArrayList<String> partsToRetrieve = new ArrayList(Arrays.asList(new String[]{TYPES_STREET_NUMBER, TYPES_ROUTE, TYPES_LOCALITY,
                        TYPES_ADMINISTRATIVE_AREA_LEVEL_1, TYPES_COUNTRY, TYPES_POSTAL_CODE}));

                for (int componentIndx = 0; componentIndx < addressComponents.length(); componentIndx++) {
                    JSONObject component = addressComponents.optJSONObject(componentIndx);
                    if (component != null) {

                        // One component can fill several parts if its types list several wanted
                        // names.
                        for (int partTypeIndx = 0; partTypeIndx < partsToRetrieve.size(); partTypeIndx++) {
                            String partType = partsToRetrieve.get(partTypeIndx);

                            String partName = getAddressPartName(component, partType);
                            if (!TextUtils.isEmpty(partName)) {

                                if (TYPES_STREET_NUMBER.equals(partType)) {
                                    location.address.number = partName;
                                } else if (TYPES_ROUTE.equals(partType)) {
                                    location.address.street = partName;
                                } else if (TYPES_LOCALITY.equals(partType)) {
                                    location.address.city = partName;
                                } else if (TYPES_ADMINISTRATIVE_AREA_LEVEL_1.equals(partType)) {
                                    location.address.county = partName;
                                } else if (TYPES_COUNTRY.equals(partType)) {
                                    location.address.country = partName;
                                } else if (TYPES_POSTAL_CODE.equals(partType)) {
                                    location.address.zip = partName;
                                }
                                partsToRetrieve.remove(partTypeIndx);
                                // Steps back after removal so the element that shifted into this
                                // slot is not skipped: with [street_number, route, locality],
                                // matching route at index 1 removes it, and the loop then checks
                                // locality at index 1.
                                partTypeIndx--;
                            }
                        }
                    }
                }
            }
            return location;
        }
    }
}
