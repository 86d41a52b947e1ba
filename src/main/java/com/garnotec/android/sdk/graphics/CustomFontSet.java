/*
 * Loads named typefaces from a JSON asset and keeps one instance per package name. The string
 * resource R.string.emc_font_set gives the asset's name. Each entry maps a label to an object
 * whose "name" is the font file's asset path, and the Typeface is created while parsing rather
 * than on lookup. merge adds or replaces entries using the Context from EMCApplication.i().
 * getTypeface and getTypefaceSpan throw for unknown labels.
 */
package com.garnotec.android.sdk.graphics;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.garnotec.android.sdk.R;
import com.garnotec.android.sdk.app.EMCApplication;
import com.garnotec.android.sdk.io.IOUtils;
import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.text.TypefaceSpan;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class CustomFontSet {
    private static final Object lock = new Object();
    private static final HashMap<String, CustomFontSet> cache = new HashMap<>();

    // Mapping of label of a file and a Typeface object
    private final HashMap<String, Typeface> fonts;

    private CustomFontSet(Context context) {
        fonts = new HashMap<>();

        String fontSetFile = context.getResources().getString(R.string.emc_font_set);
        if (TextUtils.isEmpty(fontSetFile))
            throw new RuntimeException("Main font set is not specified - R.string.emc_main_font_set must be defined");

        try {
            String fileText = IOUtils.readText(context.getAssets().open(fontSetFile));
            JSONObject jsonObject = new JSONObject(fileText);
            parseJson(context, jsonObject);
        } catch (JSONException | IOException e) {
            throw new RuntimeException("Could not load font set asset", e);
        }
    }

    private void parseJson(Context context, JSONObject jsonObject) throws JSONException {
        for (Iterator<String> i = jsonObject.keys(); i.hasNext(); ) {
            String key = i.next();
            // Every value must be a JSON object with a "name" string, otherwise JSONException ends
            // the parse.
            JSONObject fileInfo = jsonObject.getJSONObject(key);
            String fName = fileInfo.getString("name");
            fonts.put(key, Typeface.createFromAsset(context.getAssets(), fName));
        }
    }

    public Typeface getTypeface(String label) {
        Typeface typeface = fonts.get(label);
        // An unknown label throws instead of returning null.
        if (typeface == null)
            throw new RuntimeException("Font " + label + " does not exist");
        return typeface;
    }

    /**
     * Parses JSON and merges it with current set
     * Return true if parsing was successful
     */
    public boolean merge(JSONObject jsonObject) {
        try {
            // merge takes no Context, so it gets one from EMCApplication.i() to reach the assets.
            parseJson(EMCApplication.i(), jsonObject);
            return true;
        } catch (JSONException e) {
            // Entries parsed before the failing one stay in the map.
            ServiceLog.e(e);
            return false;
        }
    }

    public static CustomFontSet cached(Context context) {
        synchronized (lock) {
            // The first call for a package builds the set under the lock; later calls return the
            // same instance.
            CustomFontSet cset = cache.get(context.getPackageName());
            if (cset == null) {
                cset = new CustomFontSet(context);
                cache.put(context.getPackageName(), cset);
            }
            return cset;
        }
    }

    public TypefaceSpan getTypefaceSpan(String label) {
        return new TypefaceSpan(getTypeface(label));
    }
}
