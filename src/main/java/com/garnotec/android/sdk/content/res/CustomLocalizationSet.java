/*
 * Loads translations from a JSON asset whose name comes from a string resource and keeps every
 * top-level entry whose value is a JSON object. Entries are stored raw and turned into
 * TranslatedText on first lookup; the converted object then replaces the raw one in the same map.
 * Instances are cached per package name, and merge can add or override entries later. Inspect mode
 * skips the map and builds a TranslatedText from the key itself.
 */
package com.garnotec.android.sdk.content.res;

import android.content.Context;
import android.text.TextUtils;

import com.garnotec.android.sdk.R;
import com.garnotec.android.sdk.io.IOUtils;
import com.garnotec.android.sdk.lang.TranslatedText;
import com.garnotec.android.sdk.log.ServiceLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class CustomLocalizationSet {

    private final Context context;
    /**
     * Each value is either a JSONObject not yet looked up or the TranslatedText built from it on
     * first access.
     */
    private final HashMap<String, Object> localizations;

    private boolean inspectMode = false;

    private CustomLocalizationSet(Context context) {
        this.context = context;
        this.localizations = new HashMap<String, Object>();
        // An empty asset name throws here, and so does a read or parse failure below, so a
        // constructed set always comes from a parsed asset.
        String localizationFileAssetName =  context.getResources().getString(R.string.emc_localization_set);
        if (TextUtils.isEmpty(localizationFileAssetName)) {
            throw new RuntimeException("Main dimension set is not specified - R.string.emc_main_dimension_set must be defined");
        }
        try {
            String json = IOUtils.readText(context.getAssets().open(localizationFileAssetName));
            parseJson(new JSONObject(json));
        } catch (JSONException | IOException e) {
            throw new RuntimeException("Could not load dimension set asset", e);
        }
    }

    /**
     * Top-level values that are not JSON objects (strings, numbers, arrays) are skipped silently.
     * An existing key is overwritten, even one already converted, so a later merge wins over the
     * asset.
     */
    private void parseJson(JSONObject jsonObj) throws JSONException {
        Iterator<String> iter = jsonObj.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            JSONObject value = jsonObj.optJSONObject(key);
            if (value != null) {
                localizations.put(key, value);
            }
        }
    }

    /**
     * On failure the error is logged and false is returned; entries put before the failure stay in
     * the map.
     */
    public boolean merge(JSONObject jsonObj) {
        try {
            parseJson(jsonObj);
            return true;
        } catch ( JSONException e) {
            ServiceLog.e(e);
        }
        return false;
    }

    /**
     * Returns null for an unknown key, so callers can fall back instead of catching.
     */
    public TranslatedText optTranslatedText(String key) {
        if (inspectMode) {
            return new TranslatedText(key);
        }
        Object obj = localizations.get(key);
        if (obj instanceof JSONObject) {
            TranslatedText value = new TranslatedText((JSONObject) obj);
            // Storing the converted object means later calls return this same instance without
            // building it from the JSON again.
            localizations.put(key, value);
            return value;
        } else if (obj instanceof TranslatedText){
            return (TranslatedText) obj;
        }
        return null;
    }

    public void setInspectMode(boolean inspectMode) {
        this.inspectMode = inspectMode;
    }

    /**
     * Same lookup as optTranslatedText, but a missing key throws a RuntimeException instead of
     * returning null.
     */
    public TranslatedText getTranslatedText(String key) {
        if (inspectMode) {
            return new TranslatedText(key);
        }
            TranslatedText ret =  optTranslatedText(key);
        if (ret != null) {
            return ret;
        }
        throw new RuntimeException("Translated text " + key + " does not exists");
    }

    /**
     * Checks the key only, whether its value is converted or not, and ignores inspect mode.
     */
    public boolean containsTranslatedText(String key) {
        return localizations.containsKey(key);
    }

    private static final Object lock = new Object();

    private static final HashMap<String, CustomLocalizationSet> cache = new HashMap<String, CustomLocalizationSet>();
    /**
     * The first Context seen for a package builds the set, and later calls with that package get
     * the same instance. The lock makes creation happen once even when threads race.
     */
    public static CustomLocalizationSet cached(Context ctx) {
        synchronized (lock) {
            CustomLocalizationSet localization = cache.get(ctx.getPackageName());
            if (localization == null) {
                localization = new CustomLocalizationSet(ctx);
                cache.put(ctx.getPackageName(), localization);
            }
            return localization;
        }
    }
}
