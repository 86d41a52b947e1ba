/*
 * Static helpers for reading app resources. Most come in a Context form plus a shorthand that uses
 * EMCApplication.i() as the context. Drawables looked up by name check the custom glyph set before
 * resource identifiers. Localized strings go through the cached CustomLocalizationSet and fall
 * back to the key.
 */
package com.garnotec.android.sdk.content.res;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.garnotec.android.sdk.app.EMCApplication;
import com.garnotec.android.sdk.graphics.CustomGlyphSet;
import com.garnotec.android.sdk.io.IOUtils;
import com.garnotec.android.sdk.lang.TranslatedText;
import com.garnotec.android.sdk.log.ServiceLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class ResourceUtils {
    private ResourceUtils() {}

    /**
     * Lookup order: an empty name gives null; a glyph with that name wins next; then the drawable
     * resource with that name in the app package. An id of 0 (not found) or a NotFoundException,
     * which is logged, both give null.
     */
    public static Drawable getDrawableByName(Context ctx, String name) {
      if (TextUtils.isEmpty(name)) {
          return null;
      }
      Drawable ret = null;
      Resources res = ctx.getResources();
      if (CustomGlyphSet.cached(ctx).containsGlyph(name)) {
          return CustomGlyphSet.cached(ctx).getGlyphDrawable(name);
      }
      int id = res.getIdentifier(name, "drawable", ctx.getPackageName());
      try {
          ret = id > 0 ? res.getDrawable(id) : null;
      } catch (Resources.NotFoundException e) {
          ServiceLog.e("ResourceUtils", e);
      }
      if (ret != null) {
          // mutate gives this drawable its own state, so tinting or alpha changes on it do not
          // leak into other drawables loaded from the same resource.
          ret = ret.mutate();
      }
      return ret;
    }

    public static Drawable getDrawableByName(String name) {
        return getDrawableByName(EMCApplication.i(), name);
    }



    public static String getString(int resId) {
        return EMCApplication.i().getString(resId);
    }

    /**
     * Because optTranslatedText is used, inspect mode returns text built from the key, and a
     * missing key returns the key itself after a warning, never null.
     */
    public static String getLocalizedString(String translationKey)
    {
        TranslatedText text = CustomLocalizationSet.cached(EMCApplication.i()).optTranslatedText(translationKey);
        if (text != null) {
            return text.toString();
        }

        ServiceLog.w("ResourceUtils", "Missing translation " + translationKey);
        return translationKey;
    }


    public static Integer getInteger(int resId) {
        return EMCApplication.i().getResources().getInteger(resId);
    }

    public static Integer getColor(int resId) {
        return EMCApplication.i().getResources().getColor(resId);
    }

    /**
     * Returns the dimension in pixels, scaled by the current display metrics.
     */
    public static float getDimension(Context ctx, int resId) {
        return ctx.getResources().getDimension(resId);
    }

    public static float getDimension(int resId) {
        return getDimension(EMCApplication.i(), resId);
    }

    public static Drawable getDrawable(int resId) {
        return EMCApplication.i().getResources().getDrawable(resId);
    }

    public static InputStream getRaw(int resId) {
        return EMCApplication.i().getResources().openRawResource(resId);
    }

    /**
     * Reads the whole raw resource as text through IOUtils.
     */
    public static String readRawText(int resId) throws IOException {
        return IOUtils.readText(getRaw(resId));
    }

    /**
     * API 24 and later take the first entry of the configured locale list; older versions use the
     * single configuration locale.
     */
    public static Locale getCurrentLocale(Context ctx)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return ctx.getResources().getConfiguration().getLocales().get(0);
        } else{
            return ctx.getResources().getConfiguration().locale;
        }
    }


    public static Locale getCurrentLocale()
    {
        return getCurrentLocale(EMCApplication.i());
    }

    /**
     * Returns null instead of throwing when the id does not exist.
     */
    public static String getResourceName(Context ctx, int resId) {
        String ret = null;
        try {
            ret = ctx.getResources().getResourceEntryName(resId);
        } catch (Resources.NotFoundException e) {
            // ignore...
       }
        return ret;
    }

    public static String getResourceName(int resId) {
       return getResourceName(EMCApplication.i(), resId);
    }

    /**
     * Returns 0 when no resource of that name and type exists in the app package.
     */
    public static int getResourceId(Context context, String name, String type) {
        Resources res = context.getResources();
        return res.getIdentifier(name, type, context.getPackageName());
    }

    public static int getResourceId(String name, String type) {
        return getResourceId(EMCApplication.i(), name, type);
    }

    /**
     * The value is stored as a string resource and parsed, so non-numeric text throws
     * NumberFormatException.
     */
    public static Double getDouble(Context ctx, int resId) {
        return Double.parseDouble(ctx.getResources().getString(resId));
    }

    public static Double getDouble(int resId) {
        return getDouble(EMCApplication.i(), resId);
    }

    public static Boolean getBoolean(Context ctx, int resId) {
        return ctx.getResources().getBoolean(resId);
    }

    public static Boolean getBoolean(int resId) {
        return getBoolean(EMCApplication.i(), resId);
    }

    public static DisplayMetrics getDisplayMetrics(Context ctx) {
        return ctx.getResources().getDisplayMetrics();
    }

    public static DisplayMetrics getDisplayMetrics() {
        return getDisplayMetrics(EMCApplication.i());
    }

    /**
     * The float result is truncated by the cast, not rounded. Example: 3 dp at density 1.5 gives
     * 4.5 px and returns 4, while 10 dp at density 2.0 gives 20.
     */
    public static int dpToPixel(Context ctx, int dip) {
        Resources r = ctx.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dip,
                r.getDisplayMetrics());
        return (int)px;
    }

    public static int dpToPixel(int dip) {
        return dpToPixel(EMCApplication.i(), dip);
    }

    /**
     * Maps upper-case country code to its display name in the default locale. Several locales
     * sharing a country collapse into one entry. With includeEmpty, language-only locales add an
     * entry under the empty key.
     */
    public static Map<String,String> getCountryCodeMap(boolean includeEmpty) {
        Map<String, String> result = new HashMap<String, String>();
        Locale[] locales = Locale.getAvailableLocales();
        for(Locale l : locales) {
            if (!TextUtils.isEmpty(l.getCountry()) || includeEmpty) {
                result.put(l.getCountry().toUpperCase(), l.getDisplayCountry());
            }
        }
        return result;
    }

    /**
     * Uses the JVM default locale, not the resource configuration locale that getCurrentLocale
     * reads.
     */
    public static boolean isRTLText() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }
}
