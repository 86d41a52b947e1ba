/*
 * Holds app configuration read through the SDK's JSON serializer. getMappings declares which keys
 * exist and their types, createInstance and createArray supply empty objects and arrays for nested
 * values, and setField and getField move each value into and out of the matching field. Fields
 * start with defaults, which stay until setField replaces them. Callers then read values through
 * getters, several of which substitute a default when the stored value is null. Filter on/off
 * states are kept separately in shared preferences, and a DomainConfig attached through
 * setDomainConfig narrows the country map and decides card login.
 */
package com.garnotec.wireleanelib.data.config;

import android.text.TextUtils;

import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.data.poi.POIFilterCategoryDefinition;
import com.garnotec.android.sdk.data.poi.POIFilterDefinition;
import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.util.CollectionsUtils;
import com.garnotec.android.sdk.util.SafeValue;
import com.garnotec.wireleanelib.app.WirelaneApp;
import com.garnotec.wireleanelib.data.account.Tenant;
import com.garnotec.wireleanelib.data.poi.ExternalTariffDomainMapping;
import com.garnotec.wireleanelib.data.poi.POIStatusMap;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingTariff;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class WirelaneConfig extends RuntimeObjectBase implements SerializableObject {

    /**
     * The string values are the JSON keys, and the constants are shared by the mappings and by the
     * setField, getField, createInstance and createArray dispatch. A key added here needs a
     * mapping entry and a setField/getField branch, or serialization throws UNDEFINED_FIELD.
     */
    public static final class Fields {
        public static final String
                APP_FEATURES = "app_features",
                APP_ID = "app_id",
                APP_LANGUAGES = "app_languages",
                DEFAULT_SEAT_LIMIT = "default_seat_limit",
                EMPS = "emps",
                EXTERNAL_TARIFF_DOMAIN_MAPPINGS = "external_tariff_domain_mappings",
                FILTER_MAP = "filter_map",
                INFO_LINKS = "info_links",
                LOGGING = "logging",
                MAX_PASSOWRD_LENGTH = "max_passowrd_length",
                MOCK_TARIFF_DECORATIONS = "mock_tariff_decorations",
                MOCK_TARIFF = "mock_tariff",
                PULL_NOT_PENDING = "pull_not_pending",
                PULL_WHILE_PENDING = "pull_while_pending",
                SESSION_STATUS_MAPPING = "session_status_mapping",
                STATUS_MAP = "status_map",
                TAC_VERSION = "tac_version";
    }

    /**
     * Each opt entry groups the keys that share one value type, and merge joins the groups into a
     * single array. A key's listed type must match the cast in setField, or loading fails with a
     * ClassCastException.
     */
    private static final FieldMapping[] WIRELANECONFIG_JSON_MAPPINGS =
            FieldMapping.Builder.merge(
                    FieldMapping.Builder.opt(Integer.class,
                            Fields.PULL_NOT_PENDING,
                            Fields.PULL_WHILE_PENDING,
                            Fields.DEFAULT_SEAT_LIMIT,
                            Fields.MAX_PASSOWRD_LENGTH),
                    FieldMapping.Builder.opt(POIStatusMap.class,
                            Fields.STATUS_MAP),
                    FieldMapping.Builder.opt(POIFilterCategoryDefinition.class,
                            Fields.FILTER_MAP),
                    FieldMapping.Builder.opt(Boolean.class,
                            Fields.LOGGING),
                    FieldMapping.Builder.opt(Tenant[].class,
                            Fields.EMPS),
                    FieldMapping.Builder.opt(InfoLink[].class,
                            Fields.INFO_LINKS),
                    FieldMapping.Builder.opt(AppFeatures.class,
                            Fields.APP_FEATURES),
                    FieldMapping.Builder.opt(String.class,
                            Fields.APP_ID,
                            Fields.TAC_VERSION),
                    FieldMapping.Builder.opt(ExternalTariffDomainMapping[].class,
                            Fields.EXTERNAL_TARIFF_DOMAIN_MAPPINGS),
                    FieldMapping.Builder.opt(String[].class,
                            Fields.APP_LANGUAGES),
                    FieldMapping.Builder.opt(ChargingSessionHint[].class,
                            Fields.SESSION_STATUS_MAPPING),
                    FieldMapping.Builder.opt(String[].class,
                            Fields.MOCK_TARIFF_DECORATIONS),
                    FieldMapping.Builder.opt(WirelaneChargingTariff.class,
                            Fields.MOCK_TARIFF)
            );
    /**
     * These two have no default and no null-guarding getter, so callers receive null when the
     * config omits them.
     */
    private Integer pull_while_pending;
    private Integer pull_not_pending;
    /**
     * Starts false, and isLogging also falls back to false if setField stores null.
     */
    private Boolean logging = Boolean.FALSE;
    /**
     * Filled from the "emps" key. It starts empty so isSingleTenant can read its length before any
     * config has been loaded.
     */
    private Tenant[] tenants = new Tenant[0];
    private InfoLink[] infoLinks = new InfoLink[0];
    /**
     * The getter passes this same 20 as its fallback, so the default holds even if null is stored.
     */
    private Integer default_seat_limit = Integer.valueOf(20);
    private ExternalTariffDomainMapping[] external_tariff_domain_mappings = new ExternalTariffDomainMapping[0];
    /**
     * The getter falls back to this same single-entry array.
     */
    private String[] app_languages = new String[]{"en"};
    private String[] mockTariffDecorations;
    /**
     * Never serialized; it is set only through setDomainConfig and read by getSupportedCountryMap
     * and isCard_login_enabled.
     */
    private DomainConfig domainConfig = null;
    private ChargingSessionHint[] chargingSessionHints = new ChargingSessionHint[0];
    /**
     * Unlike the seat limit, the getter returns this field unguarded, so a stored null reaches
     * callers as null.
     */
    private Integer maxPasswordLength = Integer.valueOf(48);
    /**
     * Its filter map is what saveFilterSettings writes and loadFilterSettings updates.
     */
    private POIFilterCategoryDefinition rootFilterCategory = new POIFilterCategoryDefinition(null);
    /**
     * Replaced only by a non-empty map from setField, so this instance survives an empty
     * "status_map".
     */
    private POIStatusMap status_map = new POIStatusMap();
    private AppFeatures app_features = new AppFeatures();

    private String tac_version;
    private String app_id;
    private WirelaneChargingTariff mockTariff;

    /**
     * Only the JSON serializer is supported; any other serializer gets UNSUPPORTED_FORMAT.
     */
    @Override
    public FieldMapping[] getMappings(final ObjectSerializer<?> serializer) throws SerializationException {
        if (serializer instanceof JSONSerializer) {
            return WIRELANECONFIG_JSON_MAPPINGS;
        }
        throw new SerializationException(SerializationException.ErrorCode.UNSUPPORTED_FORMAT);
    }

    /**
     * Dispatches on the key name and casts the value to the field's type. Every key except the
     * status map assigns the value as given, so a null replaces the field's default. An unknown
     * key throws UNDEFINED_FIELD.
     */
    @Override
    public void setField(FieldMapping field,
                         Object value) throws SerializationException {
        if (Fields.PULL_WHILE_PENDING.equals(field.FieldName)) {
            pull_while_pending = (Integer) value;
        } else if (Fields.PULL_NOT_PENDING.equals(field.FieldName)) {
            pull_not_pending = (Integer) value;
        } else if (Fields.STATUS_MAP.equals(field.FieldName)) {
            // an empty status map keeps the default one
            if (value != null && ((POIStatusMap) value).length() > 0)
                status_map = (POIStatusMap) value;
        } else if (Fields.FILTER_MAP.equals(field.FieldName)) {
            // Unlike the status map, a null here replaces the default root category, and
            // getRootFilterCategory then returns null.
            rootFilterCategory = (POIFilterCategoryDefinition) value;
        } else if (Fields.TAC_VERSION.equals(field.FieldName)) {
            tac_version = (String) value;
        } else if (Fields.APP_ID.equals(field.FieldName)) {
            app_id = (String) value;
        } else if (Fields.LOGGING.equals(field.FieldName)) {
            logging = (Boolean) value;
        } else if (Fields.EMPS.equals(field.FieldName)) {
            tenants = (Tenant[]) value;
        } else if (Fields.INFO_LINKS.equals(field.FieldName)) {
            infoLinks = (InfoLink[]) value;
        } else if (Fields.APP_FEATURES.equals(field.FieldName)) {
            app_features = (AppFeatures) value;
        } else if (Fields.DEFAULT_SEAT_LIMIT.equals(field.FieldName)) {
            default_seat_limit = (Integer) value;
        } else if (Fields.EXTERNAL_TARIFF_DOMAIN_MAPPINGS.equals(field.FieldName)) {
            external_tariff_domain_mappings = (ExternalTariffDomainMapping[]) value;
        } else if (Fields.SESSION_STATUS_MAPPING.equals(field.FieldName)) {
            chargingSessionHints = (ChargingSessionHint[]) value;
        } else if (Fields.APP_LANGUAGES.equals(field.FieldName)) {
            app_languages = (String[]) value;
        } else if (Fields.MAX_PASSOWRD_LENGTH.equals(field.FieldName)) {
            maxPasswordLength = (Integer) value;
        } else if (Fields.MOCK_TARIFF_DECORATIONS.equals(field.FieldName)) {
            mockTariffDecorations = (String[]) value;
       } else if (Fields.MOCK_TARIFF.equals(field.FieldName)) {
            mockTariff = (WirelaneChargingTariff) value;
        } else {
            throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD,
                    field.FieldName);
        }
    }

    /**
     * Returns the raw fields, not the defaulted values the getters give, so writing this object
     * out emits nulls exactly as stored.
     */
    @Override
    public Object getField(FieldMapping field) throws SerializationException {
        if (Fields.PULL_WHILE_PENDING.equals(field.FieldName)) {
            return pull_while_pending;
        } else if (Fields.PULL_NOT_PENDING.equals(field.FieldName)) {
            return pull_not_pending;
        } else if (Fields.STATUS_MAP.equals(field.FieldName)) {
            return status_map;
        } else if (Fields.FILTER_MAP.equals(field.FieldName)) {
            return rootFilterCategory;
        } else if (Fields.TAC_VERSION.equals(field.FieldName)) {
            return tac_version;
        } else if (Fields.APP_ID.equals(field.FieldName)) {
            return app_id;
        } else if (Fields.LOGGING.equals(field.FieldName)) {
            return logging;
        } else if (Fields.EMPS.equals(field.FieldName)) {
            return tenants;
        } else if (Fields.INFO_LINKS.equals(field.FieldName)) {
            return infoLinks;
        } else if (Fields.APP_FEATURES.equals(field.FieldName)) {
            return app_features;
        } else if (Fields.DEFAULT_SEAT_LIMIT.equals(field.FieldName)) {
            return default_seat_limit;
        } else if (Fields.EXTERNAL_TARIFF_DOMAIN_MAPPINGS.equals(field.FieldName)) {
            return external_tariff_domain_mappings;
        } else if (Fields.SESSION_STATUS_MAPPING.equals(field.FieldName)) {
            return chargingSessionHints;
        } else if (Fields.APP_LANGUAGES.equals(field.FieldName)) {
            return app_languages;
        } else if (Fields.MAX_PASSOWRD_LENGTH.equals(field.FieldName)) {
            return maxPasswordLength;
        } else if (Fields.MOCK_TARIFF_DECORATIONS.equals(field.FieldName)) {
            return mockTariffDecorations;
        } else if (Fields.MOCK_TARIFF.equals(field.FieldName)) {
            return mockTariff;
        } else {
            throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, field.FieldName);
        }
    }

    /**
     * Supplies an empty object for the serializer to fill. For the array keys it returns one
     * element, and it is called per element. Keys holding scalars, strings, string arrays or the
     * status map have no branch and throw CANT_CREATE_INSTANCE.
     */
    @Override
    public SerializableObject createInstance(FieldMapping field) throws SerializationException {
        if (Fields.FILTER_MAP.equals(field.FieldName)) {
            return new POIFilterCategoryDefinition(null);
        } else if (Fields.EMPS.equals(field.FieldName)) {
            return new Tenant();
        } else if (Fields.INFO_LINKS.equals(field.FieldName)) {
            return new InfoLink();
        } else if (Fields.APP_FEATURES.equals(field.FieldName)) {
            return new AppFeatures();
        } else if (Fields.EXTERNAL_TARIFF_DOMAIN_MAPPINGS.equals(field.FieldName)) {
            return new ExternalTariffDomainMapping();
        } else if (Fields.SESSION_STATUS_MAPPING.equals(field.FieldName)) {
            return new ChargingSessionHint();
        } else if (Fields.MOCK_TARIFF.equals(field.FieldName)) {
            return new WirelaneChargingTariff();
        } else {
            throw new SerializationException(
                    SerializationException.ErrorCode.CANT_CREATE_INSTANCE,
                    field.FieldName);
        }
    }

    /**
     * Creates a typed array of the given size for the four object-array keys. The String[] keys
     * are not handled here and throw CANT_CREATE_INSTANCE.
     */
    @Override
    public SerializableObject[] createArray(FieldMapping field,int count) throws SerializationException {
        if (Fields.EMPS.equals(field.FieldName)) {
            return new Tenant[count];
        } else if (Fields.INFO_LINKS.equals(field.FieldName)) {
            return new InfoLink[count];
        } else if (Fields.EXTERNAL_TARIFF_DOMAIN_MAPPINGS.equals(field.FieldName)) {
            return new ExternalTariffDomainMapping[count];
        } else if (Fields.SESSION_STATUS_MAPPING.equals(field.FieldName)) {
            return new ChargingSessionHint[count];
        } else {
            throw new SerializationException(
                    SerializationException.ErrorCode.CANT_CREATE_INSTANCE,
                    field.FieldName);
        }
    }

    public Integer getPull_while_pending() {
        return pull_while_pending;
    }

    public Integer getPull_not_pending() {
        return pull_not_pending;
    }

    public POIStatusMap getStatus_map() {
        return status_map;
    }

    public POIFilterCategoryDefinition getRootFilterCategory() {
        return rootFilterCategory;

    }

    public String getTac_version() {
        return SafeValue.ofString(tac_version);
    }

    public Integer getDefault_seat_limit() {
        // The fallback passed here is the same 20 the field is initialised with.
        return SafeValue.of(default_seat_limit, Integer.valueOf(20));
    }

    /**
     * Builds one JSON object mapping each filter's key to its current value and stores its text
     * under "pref_filter". putOpt skips an entry whose value is null, and a JSONException on one
     * entry is logged and skipped, so the remaining filters are still saved.
     */
    public void saveFilterSettings() {
        final Map<String, POIFilterDefinition> filterMap = getRootFilterCategory().getFilterMap();
        final JSONObject root = new JSONObject();

        for (Map.Entry<String, POIFilterDefinition> filterEntry : filterMap.entrySet()) {
            try {
                root.putOpt(filterEntry.getKey(), filterEntry.getValue().getValue());
            } catch (JSONException e) {
                ServiceLog.e("Config", e);
            }
        }

        // commit writes synchronously and blocks the calling thread until the preference is
        // stored.
        WirelaneApp.sharedPreferences().edit().putString("pref_filter", root.toString()).commit();
    }

    /**
     * Restores filter values saved by saveFilterSettings. An empty or absent preference leaves
     * every filter untouched. If parsing fails, the error is logged before any filter changes.
     * Otherwise only keys still present in the current filter map are applied: stored
     * {"x":true,"gone":true} sets filter "x" and ignores "gone". Filters missing from the stored
     * text keep their current value.
     */
    public void loadFilterSettings() {
        final String settingsStr = WirelaneApp.sharedPreferences().getString("pref_filter", "");
        if (!TextUtils.isEmpty(settingsStr)) {
            try {
                final Map<String, POIFilterDefinition> filterMap = getRootFilterCategory().getFilterMap();
                final JSONObject root = new JSONObject(settingsStr);
                final Iterator<String> iter = root.keys();
                while (iter.hasNext()) {
                    final String key = iter.next();
                    final POIFilterDefinition filter = filterMap.get(key);
                    // optBoolean yields false for a value that is neither a boolean nor the text
                    // "true".
                    if (filter != null)
                        filter.setValue(root.optBoolean(key));
                }
            } catch (JSONException e) {
                ServiceLog.e("Config", e);
            }
        }
    }

    public String getApp_id() {
        return SafeValue.of(app_id, "");
    }

    public Integer getMaxPasswordLength() {
        return maxPasswordLength;
    }

    public Boolean isLogging() {
        return SafeValue.of(logging, Boolean.FALSE);
    }

    public Tenant[] getTenants() {
        return tenants;
    }

    /**
     * True only for exactly one tenant, so zero tenants gives false.
     */
    public boolean isSingleTenant() {
        return tenants.length == 1;
    }

    public InfoLink[] getInfoLinks() {
        return SafeValue.of(infoLinks, new InfoLink[]{});
    }

    public boolean qrSearchEnabled() {
        return app_features.qr_search();
    }

    public String[] getMockTariffDecorations() {
        return mockTariffDecorations;
    }

    public WirelaneChargingTariff getMockTariff() {
        return mockTariff;
    }

    /**
     * Returns the first link whose id matches ignoring case, so "FAQ" finds "faq". It searches the
     * raw field, not the defaulted getInfoLinks result.
     */
    public InfoLink getInfoLinkById(final String link_id) {
        return CollectionsUtils.find(infoLinks,
                new CollectionsUtils.Filter<InfoLink>() {
                    @Override
                    public boolean accept(InfoLink obj) {
                        return obj.getId().equalsIgnoreCase(link_id);
                    }
                });
    }

    /**
     * The comparison is called on the argument, so tag must be non-null. A link whose tag is null
     * simply does not match.
     */
    public List<InfoLink> getInfoLinksWithTag(final String tag) {
        return CollectionsUtils.filterElements(infoLinks,
                new CollectionsUtils.Filter<InfoLink>() {
                    @Override
                    public boolean accept(InfoLink obj) {
                        return tag.equalsIgnoreCase(obj.getTag());
                    }
                });
    }

    public ExternalTariffDomainMapping[] getExternal_tariff_domain_mappings() {
        return external_tariff_domain_mappings;
    }

    /**
     * Returns the first mapping whose domain equals the argument ignoring case.
     */
    public ExternalTariffDomainMapping getExternalTariffDomainMappingsByDomain(final String domain) {
        return CollectionsUtils.find(external_tariff_domain_mappings,
                new CollectionsUtils.Filter<ExternalTariffDomainMapping>() {
                    @Override
                    public boolean accept(ExternalTariffDomainMapping obj) {
                        return obj.getDomain().equalsIgnoreCase(domain);
                    }
                });
    }

    /**
     * Returns the first hint whose status equals the given session status ignoring case.
     */
    public ChargingSessionHint findChargingSessionHint(final String sessionStatus) {
        return CollectionsUtils.find(chargingSessionHints,
                new CollectionsUtils.Filter<ChargingSessionHint>() {
                    @Override
                    public boolean accept(ChargingSessionHint obj) {
                        return obj.getStatus().equalsIgnoreCase(sessionStatus);
                    }
                });
    }

    public DomainConfig getDomainConfig() {
        return domainConfig;
    }

    public void setDomainConfig(DomainConfig domainConfig) {
        this.domainConfig = domainConfig;
    }

    /**
     * Starts from the country code map and removes every entry whose key is not in the owner's
     * supported set. Without a domain config, without an owner, or with an empty set, the map is
     * returned unfiltered. For example, {DE, AT, FR} with supported {DE, AT} yields {DE, AT}. Keys
     * are matched exactly by the HashSet.
     */
    public Map<String, String> getSupportedCountryMap() {
        final Map<String, String> appCountryMap = ResourceUtils.getCountryCodeMap(false);
        if (this.domainConfig != null && this.domainConfig.getOwner() != null) {
            final HashSet<String> supportedCountries = this.domainConfig.getOwner().getSupported_countries();
            if (!supportedCountries.isEmpty()) {
                final Iterator<Map.Entry<String, String>> entryIter = appCountryMap.entrySet().iterator();
                while (entryIter.hasNext()) {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // walking the entry set.
                    if (!supportedCountries.contains(entryIter.next().getKey()))
                        entryIter.remove();
                }
            }
        }
        return appCountryMap;
    }

    public String[] getApp_languages() {
        return SafeValue.of(app_languages, new String[]{"en"});
    }

    /**
     * Gives false when no domain config or owner has been attached.
     */
    public Boolean isCard_login_enabled(){
        return (domainConfig != null && domainConfig.getOwner() != null) ? domainConfig.getOwner().isCard_login_enabled() : false;
    }
}
