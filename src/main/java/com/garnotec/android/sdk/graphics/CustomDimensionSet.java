/*
 * Loads named float dimensions from a JSON asset and keeps one instance per package name. The
 * string resource R.string.emc_dimension_set gives the asset's name. merge adds further JSON
 * entries to the same map and overwrites repeated labels. Lookups either throw for a missing label
 * (getDimension) or hand SafeValue a zero fallback (optDimension). getDimensionSpan turns a
 * looked-up value into a size span.
 */
package com.garnotec.android.sdk.graphics;

import android.content.Context;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;

import com.garnotec.android.sdk.R;
import com.garnotec.android.sdk.io.IOUtils;
import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.util.SafeValue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class CustomDimensionSet {
    private static final Object lock = new Object();
    private static final HashMap<String, CustomDimensionSet> cache = new HashMap<>();

    private final Context context;
    private final HashMap<String, Float> dimensions;

    private CustomDimensionSet(Context context) {
        // Keeps the application context rather than the one passed in.
        this.context = context.getApplicationContext();

        dimensions = new HashMap<>();

        String dimSetFile = context.getResources().getString(R.string.emc_dimension_set);
        if (TextUtils.isEmpty(dimSetFile))
            throw new RuntimeException("Main dimension set is not specified - R.string.emc_main_dimension_set must be defined");

        try {
            String text = IOUtils.readText(context.getAssets().open(dimSetFile));
            JSONObject jsonObject = new JSONObject(text);
            parseJson(jsonObject);
        } catch (JSONException | IOException e) {
            throw new RuntimeException("Could not load dimension set asset", e);
        }
    }

    private void parseJson(JSONObject jsonObject) throws JSONException {
        for (Iterator<String> i = jsonObject.keys(); i.hasNext(); ) {
            String label = i.next();
            // getDouble accepts numbers and numeric strings; any other value throws JSONException,
            // which stops the loop, and entries stored earlier remain.
            Float fVal = (float) jsonObject.getDouble(label);
            dimensions.put(label, fVal);
        }
    }

    public boolean merge(JSONObject jsonObject) {
        try {
            parseJson(jsonObject);
            return true;
        } catch (JSONException e) {
            ServiceLog.e(e);
            return false;
        }
    }

    public float getDimension(String label) {
        Float dimension = dimensions.get(label);
        // A missing label throws instead of yielding a default.
        if (dimension == null)
            throw new RuntimeException("Dimension" + label + " not found");
        return dimension;
    }

    public float optDimension(String label) {
        // Labels absent from the map go to SafeValue.of with 0 as the fallback.
        return SafeValue.of(dimensions.get(label), Float.valueOf(0f)).floatValue();
    }

    public boolean containsDimension(String label) {
        return dimensions.containsKey(label);
    }

    public static CustomDimensionSet cached(Context context) {
        synchronized (lock) {
            CustomDimensionSet cset = cache.get(context.getPackageName());
            if (cset == null) {
                cset = new CustomDimensionSet(context);
                cache.put(context.getPackageName(), cset);
            }
            return cset;
        }
    }

    public AbsoluteSizeSpan getDimensionSpan(String label, float textSize) {
        // The dimension is truncated to an int and read as dp because the dip flag is true.
        return new AbsoluteSizeSpan((int) getDimension(label), true);
    }
}
