/*
 * Loads named colors from a JSON asset and keeps one instance per package name. The string
 * resource R.string.emc_color_set gives the asset's name. Each entry is either a "#" literal
 * parsed to an int or an "@" reference to another label. getColor follows reference chains and
 * stores the final int under the requested label, so a later lookup of that label needs no chain.
 * merge parses more JSON into the same map, overwriting repeated labels and keeping entries parsed
 * before a failure. Load and parse errors in the constructor become RuntimeException, while merge
 * logs them and returns false.
 */
package com.garnotec.android.sdk.graphics;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.garnotec.android.sdk.R;
import com.garnotec.android.sdk.io.IOUtils;
import com.garnotec.android.sdk.log.ServiceLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class CustomColorSet {
    private static final Object lock = new Object();
    /**
     * Instances are keyed by package name and reached only inside the lock.
     */
    private static final HashMap<String, CustomColorSet> cache = new HashMap<>();

    /**
     * Maps color label to color or reference to another color label
     */
    private final HashMap<String, Object> colors;

    private CustomColorSet(Context context) {
        colors = new HashMap<>();

        String colorSetFile = context.getResources().getString(R.string.emc_color_set);
        if (TextUtils.isEmpty(colorSetFile))
            throw new RuntimeException("Main color set is not specified - R.string.emc_main_color_set must be defined");

        try {
            String text = IOUtils.readText(context.getAssets().open(colorSetFile));
            JSONObject jsonObject = new JSONObject(text);
            parseJson(jsonObject);
        } catch (JSONException | IOException e) {
            throw new RuntimeException("Could not load color set asset", e);
        }
    }

    private void parseJson(JSONObject jsonObject) throws JSONException {
        for (Iterator<String> i = jsonObject.keys(); i.hasNext(); ) {
            String label = i.next();
            String colorHex = jsonObject.getString(label);
            // Values starting with neither "#" nor "@" are skipped, so their labels stay absent or
            // keep any earlier value.
            if (colorHex.startsWith("#")) {
                // Color.parseColor throws IllegalArgumentException on a malformed value, which is
                // why merge catches that type too.
                colors.put(label, Color.parseColor(colorHex));
            } else if (colorHex.startsWith("@")) {
                colors.put(label, colorHex.substring(1));
            }
        }
    }

    public int getColor(String label) {
        Object obj = colors.get(label);
        if (obj instanceof Integer)
            return (Integer) obj;

        if (obj instanceof String) {
            // Example: "accent":"@primary" and "primary":"#FF0000" resolve accent to the int for
            // red. A missing link in the chain throws and names that reference.
            while (obj instanceof String) {
                String reference = (String) obj;
                obj = colors.get(reference);
                if (obj == null)
                    throw new RuntimeException("Color reference " + reference + " not found");
            }
            // Only the requested label is rewritten to the int; intermediate labels keep their
            // references.
            colors.put(label, obj);
            return (Integer) obj;
        }

        // Reached for labels absent from the map.
        throw new RuntimeException("Color " + label + " not found");
    }

    public boolean containsColor(String label) {
        // True for reference entries too, even when their target does not exist.
        return colors.containsKey(label);
    }

    /**
     * Parses JSON and merges it with current set
     * Return true if parsing was successful
     */
    public boolean merge(JSONObject jsonObject) {
        try {
            parseJson(jsonObject);
            return true;
        } catch (JSONException | IllegalArgumentException e) {
            ServiceLog.e(e);
            return false;
        }
    }

    public static CustomColorSet cached(Context context) {
        synchronized (lock) {
            // Keyed by package name, so any Context of the same app shares one instance; the first
            // caller reads the asset while holding the lock.
            CustomColorSet cset = cache.get(context.getPackageName());
            if (cset == null) {
                cset = new CustomColorSet(context);
                cache.put(context.getPackageName(), cset);
            }
            return cset;
        }
    }

    public ForegroundColorSpan getForegroundColorSpan(String label) {
        return new ForegroundColorSpan(getColor(label));
    }
}
