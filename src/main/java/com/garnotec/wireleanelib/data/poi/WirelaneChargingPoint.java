/*
 * Models one charging point read from JSON through the SDK's field-mapping serializer, with
 * display and reservation logic on top. getMappings hands the serializer a fixed key table, and
 * the serializer then calls setField, getField and createInstance by field name, so each key in
 * that table needs a matching branch in both setField and getField. Status, plug icons, plug
 * titles and supported authentication types are resolved against the shared account config from
 * WirelaneAccountService. An active, unexpired reservation held locally overrides the server
 * status, and a static resolver set on the class decides roaming for every instance.
 */
package com.garnotec.wireleanelib.data.poi;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.data.location.MapLocation;
import com.garnotec.android.sdk.data.poi.POIFilterCategoryDefinition;
import com.garnotec.android.sdk.data.poi.POIFilterDefinition;
import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.util.CollectionsUtils;
import com.garnotec.android.sdk.util.SafeValue;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.WirelaneApp;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.data.reservation.WirelanePOIReservation;

public class WirelaneChargingPoint extends RuntimeObjectBase implements SerializableObject {
    /**
     * Server key of the filter category that holds the plug type definitions; both plug lookups
     * below use it.
     */
    private static final String PLUG_TYPE_FILTER_CATEGORY = "plug_types";

    /**
     * Status keys looked up in the configured status map; user_reserved is what getServer_status
     * returns while the user holds an active reservation, and unknown also names the fallback plug
     * icon.
     */
    private static final String STATUS_RESERVED = "reserved";
    private static final String STATUS_USER_RESERVED = "user_reserved";
    private static final String STATUS_UNKNOWN = "unknown";

    /**
     * JSON key names, read from string resources once when this nested class is first used;
     * setField and getField compare against these same values, so keys and branches must stay in
     * step.
     */
    private static final class Fields {
        static final String EMP = ResourceUtils.getString(R.string.data_charging_point_organisation);

        static final String PLUG_TYPES = ResourceUtils.getString(R.string.data_charging_point_plug_types);

        static final String STATUS = ResourceUtils.getString(R.string.data_charging_point_status);
        static final String CHARGING_TYPE = ResourceUtils.getString(R.string.data_charging_point_charging_type);
        static final String POWER = ResourceUtils.getString(R.string.data_charging_point_power);

        static final String EVSEID = ResourceUtils.getString(R.string.data_charging_point_evseid);

        static final String LOCATION = ResourceUtils.getString(R.string.data_charging_station_map_location);

        static final String AUTHENTICATION_TYPES = ResourceUtils.getString(R.string.data_charging_point_authentication_types);
        static final String CHARGING_POINT_ID = ResourceUtils.getString(R.string.data_charging_point_id);
        static final String PAYMENT_URL = ResourceUtils.getString(R.string.data_charging_point_payment_url);
        static final String CPO = ResourceUtils.getString(R.string.data_charging_point_cpo);
        static final String RESERVABLE = ResourceUtils.getString(R.string.data_charging_point_reservable);
        static final String CHARGING_PROVIDER = ResourceUtils.getString(R.string.data_charging_point_charging_provider);
        static final String DISTANCE = ResourceUtils.getString(R.string.data_charging_point_distance);
        static final String OPENING_HOURS = ResourceUtils.getString(R.string.data_charging_point_opening_hours);
    }

    /**
     * Declares every key the JSON serializer handles, with its value type. Location is mapped
     * inline as a nested object built through createInstance, while the rest are plain values. A
     * key added here needs branches in setField and getField, which otherwise throw
     * UNDEFINED_FIELD.
     */
    private static final FieldMapping[] JSON_MAPPINGS = FieldMapping.Builder.merge(
            FieldMapping.Builder.opt(String.class,
                    Fields.EMP,
                    Fields.CHARGING_TYPE,
                    Fields.CPO,
                    Fields.CHARGING_POINT_ID,
                    Fields.EVSEID,
                    Fields.STATUS,
                    Fields.PAYMENT_URL,
                    Fields.CHARGING_PROVIDER,
                    Fields.OPENING_HOURS
            ),
            FieldMapping.Builder.opt(String[].class,
                    Fields.PLUG_TYPES,
                    Fields.AUTHENTICATION_TYPES
            ),
            FieldMapping.Builder.opt(Integer.class,
                    Fields.POWER
            ),
            FieldMapping.Builder.inline(MapLocation.class,
                    Fields.LOCATION
            ),
            FieldMapping.Builder.opt(Boolean.class,
                    Fields.RESERVABLE),
            FieldMapping.Builder.opt(Double.class,
                    Fields.DISTANCE)
    );

    /**
     * Runtime-only state: logo, tariff and reservation are not in the mappings and are set by
     * callers after parsing.
     */
    private Bitmap logo = null;
    private WirelaneChargingTariff tariff = null;
    private WirelanePOIReservation currentReservation = null;

    /**
     * Starts as true, so the point reads as reservable until setField supplies a value.
     */
    private Boolean reservable = true;

    /**
     * charging_provider and opening_hours start as empty text instead of null until setField
     * assigns them.
     */
    private String charging_point_id;
    private String charging_provider = "";
    /**
     * Enabled values of the auth-type filters that match auth_types, filled in by setAuth_types;
     * not part of the mappings and never serialized.
     */
    private String[] supported_auth_types;
    private Double distance = null;
    private String opening_hours = "";

    private String evseid;
    private String emp;
    private String[] plug_types;
    private String charging_type;
    private Integer power;
    private MapLocation location;
    private String[] auth_types;
    private String payment_url;
    private String cpo;
    /**
     * Set by getStatus from server_status and the current reservation, never set from JSON
     * directly.
     */
    private POIStatus status = null;
    /**
     * Raw status text from the JSON status key; getServer_status may replace it with user_reserved
     * before the status map lookup.
     */
    private String server_status;

    public WirelaneChargingPoint() {
        // default constructor
    }

    /**
     * Builds a point known only by its EVSE id; every other field keeps its default.
     */
    public WirelaneChargingPoint(String evseid) {
        this();
        this.evseid = evseid;
    }

    @Override
    public FieldMapping[] getMappings(ObjectSerializer<?> s) throws SerializationException {
        // Only the JSON serializer is supported; any other fails with UNSUPPORTED_FORMAT before
        // any field is touched.
        if (!(s instanceof JSONSerializer)) {
            throw new SerializationException(SerializationException.ErrorCode.UNSUPPORTED_FORMAT);
        }

        return JSON_MAPPINGS;
    }

    @Override
    public void setField(FieldMapping field, Object value) throws SerializationException {
        if (Fields.EMP.equals(field.FieldName)) {
            this.emp = (String) value;
        } else if (Fields.PLUG_TYPES.equals(field.FieldName)) {
            this.plug_types = (String[]) value;
        } else if (Fields.CHARGING_TYPE.equals(field.FieldName)) {
            this.charging_type = (String) value;
        } else if (Fields.POWER.equals(field.FieldName)) {
            this.power = (Integer) value;
        } else if (Fields.EVSEID.equals(field.FieldName)) {
            this.evseid = (String) value;
        } else if (Fields.STATUS.equals(field.FieldName)) {
            // The status key fills server_status, not status; status is only computed in
            // getStatus.
            this.server_status = (String) value;
        } else if (Fields.LOCATION.equals(field.FieldName)) {
            this.location = (MapLocation) value;
        } else if (Fields.AUTHENTICATION_TYPES.equals(field.FieldName)) {
            // Goes through the setter so supported_auth_types is derived from the config at parse
            // time.
            setAuth_types((String[]) value);
        } else if (Fields.CHARGING_POINT_ID.equals(field.FieldName)) {
            this.charging_point_id = (String) value;
        } else if (Fields.PAYMENT_URL.equals(field.FieldName)) {
            this.payment_url = (String) value;
        } else if (Fields.CPO.equals(field.FieldName)) {
            this.cpo = (String) value;
        } else if (Fields.RESERVABLE.equals(field.FieldName)) {
            this.reservable = (Boolean) value;
        } else if (Fields.CHARGING_PROVIDER.equals(field.FieldName)) {
            this.charging_provider = (String) value;
        } else if (Fields.DISTANCE.equals(field.FieldName)) {
            this.distance = (Double) value;
        } else if (Fields.OPENING_HOURS.equals(field.FieldName)) {
            this.opening_hours = (String) value;
        } else {
            // A mapped key with no branch here ends parsing with UNDEFINED_FIELD.
            throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, field.FieldName);
        }
    }

    @Override
    public Object getField(FieldMapping field) throws SerializationException {
        if (Fields.EMP.equals(field.FieldName)) {
            return this.emp;
        } else if (Fields.PLUG_TYPES.equals(field.FieldName)) {
            return this.plug_types;
        } else if (Fields.CHARGING_TYPE.equals(field.FieldName)) {
            return this.charging_type;
        } else if (Fields.POWER.equals(field.FieldName)) {
            return this.power;
        } else if (Fields.EVSEID.equals(field.FieldName)) {
            return this.evseid;
        } else if (Fields.STATUS.equals(field.FieldName)) {
            return this.server_status;
        } else if (Fields.LOCATION.equals(field.FieldName)) {
            return this.location;
        } else if (Fields.AUTHENTICATION_TYPES.equals(field.FieldName)) {
            // Writes back the raw auth types; the derived supported_auth_types is not written.
            return this.auth_types;
        } else if (Fields.CHARGING_POINT_ID.equals(field.FieldName)) {
            return this.charging_point_id;
        } else if (Fields.PAYMENT_URL.equals(field.FieldName)) {
            return this.payment_url;
        } else if (Fields.RESERVABLE.equals(field.FieldName)) {
            return this.reservable;
        } else if (Fields.CPO.equals(field.FieldName)) {
            return this.cpo;
        } else if (Fields.DISTANCE.equals(field.FieldName)) {
            return this.distance;
        } else if (Fields.CHARGING_PROVIDER.equals(field.FieldName)) {
            return this.charging_provider;
        } else if (Fields.OPENING_HOURS.equals(field.FieldName)) {
            return this.opening_hours;
        } else {
            throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, field.FieldName);
        }
    }

    @Override
    public SerializableObject createInstance(FieldMapping field) throws SerializationException {
        // Location is the only nested object in the mappings, so it is the only instance this
        // builds.
        if (Fields.LOCATION.equals(field.FieldName)) {
            return new MapLocation();
        } else {
            throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, field.FieldName);
        }
    }

    @Override
    public SerializableObject[] createArray(FieldMapping field, int size) throws SerializationException {
        // No mapping declares an array of serializable objects, so every such request is refused.
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, field.FieldName);
    }

    public String getEvseid() {
        return SafeValue.ofString(this.evseid);
    }

    public String getCharging_point_id() {
        return this.charging_point_id;
    }

    public String getEmp() {
        return this.emp;
    }

    public String[] getPlug_types() {
        return SafeValue.of(plug_types, new String[0]);
    }

    /**
     * Looked up on each call, so a reservation made or expired since is shown; a status the map
     * does not know gives a fresh unknown status.
     */
    public POIStatus getStatus() {
        // The lookup result is also cached in the status field, including null when the map has no
        // entry.
        this.status = WirelaneAccountService.shared().getConfig().getStatus_map().find(getServer_status());

        return this.status != null ? this.status : new POIStatus(STATUS_UNKNOWN);
    }

    private String getServer_status() {
        // The reservation is checked before the server value, so an active reservation shows as
        // user_reserved even when the server reports another state.
        if (getCurrentReservation() != null && getCurrentReservation().isActive()) {
            return STATUS_USER_RESERVED;
        }

        return this.server_status;
    }

    public boolean isReserved() {
        // Case-insensitive, and a null server status matches neither key and gives false. For
        // example, a server status of Reserved gives true, as does any active, unexpired
        // reservation.
        return STATUS_RESERVED.equalsIgnoreCase(getServer_status()) || STATUS_USER_RESERVED.equalsIgnoreCase(getServer_status());
    }

    public boolean isReservable() {
        return SafeValue.ofBool(reservable);
    }

    public String getCharging_type() {
        return this.charging_type;
    }

    public Integer getPower() {
        return SafeValue.ofInt(this.power);
    }

    public boolean isAvailable() {
        // Availability follows the resolved status's isActive, so an unmapped status is judged by
        // the fallback unknown POIStatus.
        return getStatus().isActive();
    }

    public MapLocation getLocation() {
        return location;
    }

    public Drawable findPlugTypeIcon(String plug_type) {
        // Finds the plug type among the configured plug-type filters and loads that filter's
        // non-selected icon by resource name.
        POIFilterCategoryDefinition plug_type_category = WirelaneAccountService.shared().getConfig().getRootFilterCategory().findCategoryByServerKey(PLUG_TYPE_FILTER_CATEGORY);

        Drawable result = null;
        if (plug_type_category != null) {
            POIFilterDefinition filter_def = plug_type_category.findFilterByAnyValue(plug_type);
            if (filter_def != null) {
                result = ResourceUtils.getDrawableByName(WirelaneApp.i(), filter_def.getNonSelectedIcon());
            }
        }

        // Falls back to the drawable named unknown when the category, the filter or the named
        // drawable is missing.
        return result != null ? result : ResourceUtils.getDrawableByName(STATUS_UNKNOWN);
    }

    public String findPlugTitle(String plug_type) {
        POIFilterCategoryDefinition plug_type_category = WirelaneAccountService.shared().getConfig().getRootFilterCategory().findCategoryByServerKey(PLUG_TYPE_FILTER_CATEGORY);

        if (plug_type_category != null) {
            POIFilterDefinition filter_def = plug_type_category.findFilterByAnyValue(plug_type);
            if (filter_def != null) {
                return filter_def.getTitle();
            }
        }

        // Question mark shown when the config has no matching plug filter.
        return "?";
    }

    public String getFormattedPower() {
        // A power of 22 gives 22 kW; a null power gives the localized unknown text.
        return power != null ? power + " kW" : ResourceUtils.getLocalizedString("common_text_unknown");
    }

    public Bitmap getLogo() {
        return logo;
    }

    public void setLogo(Bitmap logo) {
        this.logo = logo;
    }

    public Double getDistance() {
        return distance;
    }

    private void setAuth_types(String[] auth_types) {
        this.auth_types = auth_types;

        // Reads the shared config at the moment auth types are set; if the auth_type category is
        // absent, supported_auth_types keeps its earlier value, which is null on a fresh object.
        POIFilterCategoryDefinition auth_types_category = WirelaneAccountService.shared().getConfig().getRootFilterCategory().findCategoryByServerKey("auth_type");
        if (auth_types_category != null) {
            POIFilterDefinition[] filters = auth_types_category.findFiltersByValues(SafeValue.of(auth_types, new String[0]));

            // Maps each matching filter to its enabled value, so two matching filters give a
            // two-element array of their enabled values.
            supported_auth_types = CollectionsUtils.mapElements(new CollectionsUtils.ArrayIter<>(filters), new CollectionsUtils.Mapper<POIFilterDefinition, String>() {
                @Override
                public String map(POIFilterDefinition element) {
                    return element.getEnabled_value();
                }
            }).toArray(new String[0]);
        }
    }

    public String[] getSupported_auth_types() {
        return SafeValue.of(supported_auth_types, new String[0]);
    }

    public String[] getAuth_types() {
        return SafeValue.of(auth_types, new String[0]);
    }

    public WirelaneChargingTariff getTariff() {
        return tariff;
    }

    public void setTariff(WirelaneChargingTariff tariff) {
        this.tariff = tariff;
    }

    public String getPayment_url() {
        return SafeValue.of(payment_url, "");
    }

    public boolean isExternalTariff() {
        // External only when getPayment_url yields non-empty text.
        return !TextUtils.isEmpty(getPayment_url());
    }

    public String getCpo() {
        return cpo;
    }

    public void setCurrentReservation(WirelanePOIReservation currentReservation) {
        // With the reservation feature off, assignments are ignored and the point never holds a
        // reservation.
        if (!WirelaneApp.reservationFeature()) return;

        this.currentReservation = currentReservation;
    }

    public WirelanePOIReservation getCurrentReservation() {
        if (!WirelaneApp.reservationFeature()) return null;

        // A reservation whose expiresIn is at or below zero is dropped on read, so later status
        // checks fall back to the server status.
        if (this.currentReservation != null &&
                this.currentReservation.expiresIn() <= 0) {
            // reservation is no more in the future!
            setCurrentReservation(null);
        }

        return this.currentReservation;
    }

    public boolean isRoaming() {
        // Without a registered resolver, every point counts as non-roaming.
        return EXTERNAL_ROAMING_RESOLVER != null ? EXTERNAL_ROAMING_RESOLVER.isRoamingPoint(this) : false;
    }

    public String getOpening_hours() {
        return opening_hours;
    }

    public static ChargingPointRoamingResolver getExternalRoamingResolver() {
        return EXTERNAL_ROAMING_RESOLVER;
    }

    public static void setExternalRoamingResolver(ChargingPointRoamingResolver EXTERNAL_ROAMING_RESOLVER) {
        WirelaneChargingPoint.EXTERNAL_ROAMING_RESOLVER = EXTERNAL_ROAMING_RESOLVER;
    }

    /**
     * Static, so one resolver serves all charging points, and setting it replaces the previous one
     * for every instance.
     */
    private static ChargingPointRoamingResolver EXTERNAL_ROAMING_RESOLVER = null;
}
