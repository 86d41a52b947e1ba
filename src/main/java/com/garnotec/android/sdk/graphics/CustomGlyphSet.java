/*
 * Loads a glyph font and a map from labels to hex character codes out of a JSON asset, and keeps
 * one instance per package name. The string resource R.string.emc_glyph_set gives the asset's
 * name. The JSON's "font" object names the font asset; every other key holds either a hex code or
 * an "@" reference to another label. getGlyph follows references, stores the resolved code under
 * the requested id and parses it into a char. getGlyphDrawable and getGlyphBitmap render that char
 * with the set's typeface through GlyphDrawable.
 */
package com.garnotec.android.sdk.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.garnotec.android.sdk.R;
import com.garnotec.android.sdk.app.EMCApplication;
import com.garnotec.android.sdk.io.IOUtils;
import com.garnotec.android.sdk.log.ServiceLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class CustomGlyphSet {
    private static final Object lock = new Object();
    private static final HashMap<String, CustomGlyphSet> cache = new HashMap<>();

    // Font to load
    private Typeface glyphTypeface;

    /**
     * label to unicode map
     */
    private HashMap<String, String> glyphs;

    private CustomGlyphSet(Context context) {
        String glyphSetFile = context.getResources().getString(R.string.emc_glyph_set);
        if (TextUtils.isEmpty(glyphSetFile))
            throw new RuntimeException("Main glyph set is not specified - R.string.main_glyph_set must be defined");

        try {
            String text = IOUtils.readText(context.getAssets().open(glyphSetFile));
            JSONObject jsonObject = new JSONObject(text);
            parseJson(context, jsonObject);
        } catch (JSONException | IOException e) {
            throw new RuntimeException("Could not load glyph set asset", e);
        }
    }

    private void parseJson(Context context, JSONObject jsonObject) throws JSONException {
        JSONObject fontData = jsonObject.getJSONObject("font");
        String fontName = fontData.getString("name");
        // A missing "name" already throws JSONException; an empty one throws this
        // RuntimeException, which merge does not catch.
        if (TextUtils.isEmpty(fontName))
            throw new RuntimeException("Font object does not contain name element");

        // Each parse replaces the typeface and adds its glyphs to the existing map, so merge
        // keeps glyphs loaded before.
        glyphTypeface = Typeface.createFromAsset(context.getAssets(), fontName);

        if (glyphs == null)
            glyphs = new HashMap<>();

        for (Iterator<String> i = jsonObject.keys(); i.hasNext(); ) {
            String key = i.next();
            if (key.equals("font"))
                continue;
            String val = jsonObject.getString(key);
            glyphs.put(key, val);
        }
    }

    public Character getGlyph(String id) {
        String unicode = glyphs.get(id);
        // Missing and empty codes both throw.
        if (TextUtils.isEmpty(unicode))
            throw new RuntimeException("Glyph " + id + " not found");
        if (unicode.startsWith("@")) {
            // Example: "close":"@base" and "base":"e001" resolve close to "e001"; a broken link
            // throws with the original id in the message.
            while (unicode.startsWith("@")) {
                unicode = glyphs.get(unicode.substring(1));
                if (TextUtils.isEmpty(unicode))
                    throw new RuntimeException("Glyph reference " + id + " not found");
            }
            // Only the requested id is rewritten; intermediate labels keep their references.
            glyphs.put(id, unicode);
        }

        // Example: "e001" parses to 57345 and casts to that char. Codes above FFFF keep only their
        // low 16 bits, and non-hex text throws NumberFormatException.
        int charCode = Integer.parseInt(unicode, 16);
        return (char) charCode;
    }

    public boolean containsGlyph(String label) {
        return glyphs.containsKey(label);
    }

    public GlyphDrawable getGlyphDrawable(String id) {
        GlyphDrawable drawable = null;
        // An unknown id yields null, but a known id whose reference chain is broken still throws
        // through getGlyph.
        if (containsGlyph(id))
            drawable = new GlyphDrawable(getGlyphTypeface(), getGlyph(id));
        return drawable;
    }

    public Bitmap getGlyphBitmap(String id, int width, int height) {
        GlyphDrawable drawable = getGlyphDrawable(id);
        if (drawable != null) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds must be set before draw, since setBounds is what sizes and positions the
            // glyph.
            drawable.setBounds(new Rect(0, 0, width, height));
            drawable.draw(canvas);

            return bitmap;
        }
        // Null when the id is not in the set.
        return null;
    }

    /**
     * Parses JSON and merges it with current set
     * Return true if parsing was successful
     */
    public boolean merge(JSONObject jsonObject) {
        try {
            parseJson(EMCApplication.i(), jsonObject);
            return true;
        } catch (JSONException e) {
            // Glyphs parsed before the failure stay, and the typeface may already have been
            // replaced.
            ServiceLog.e(e);
            return false;
        }
    }

    public Typeface getGlyphTypeface() {
        return glyphTypeface;
    }

    public static CustomGlyphSet cached(Context context) {
        synchronized (lock) {
            CustomGlyphSet cset = cache.get(context.getPackageName());
            if (cset == null) {
                cset = new CustomGlyphSet(context);
                cache.put(context.getPackageName(), cset);
            }
            return cset;
        }
    }
}
