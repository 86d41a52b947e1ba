package com.garnotec.android.sdk.lang;

import android.text.TextUtils;

import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.log.ServiceLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  This class encapsulates functionality to work translated text given by the as a JSONObject
 *  in a specific manner and when in context returns the correct translation
 */
public final class TranslatedText {

	/** Fall back default locale*/
	public static final String FALLBACK_DEFAULT_LOCALE = "en";

	/**
	 * Other methods lock on this map itself. The constructors fill it before the instance is
	 * returned.
	 */
	private final HashMap<String, String> translations = new HashMap<String, String>();


	/** Fallback text. This is used in case the user's locale is
	 *  not defined in the translations collection */
	private final String fallback;

	public TranslatedText(String value) {
		fallback = value;
	}

	/**
	 * Create a new TranslatedText instance from the received JSon object and fall back text
	 * @param src The JSON object to read the translations from. key is the two-letter (lower case) code
	 *            of the language as specified by ISO-639-1
	 * @param fallback The fall back text that should be used in case the current language is not found in JSon
	 */
	public TranslatedText(JSONObject src, String fallback) {
		this(fallback);

		// Only non-empty values are stored. The "he" check ignores case, so "HE" is also copied
		// under "iw".
		Iterator<String> keys = src.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			String value = src.optString(key);
			if (!TextUtils.isEmpty(value)) {
				translations.put(key, value);
				// Java locales may report Hebrew as "iw"
				if (key.equalsIgnoreCase("he")) {
					translations.put("iw", value);
				}
			}
		}

	}

	/**
	 * Create a new TranslatedText instance from the received JSon object.
	 * The fall back value will be attempted to pull form the English value in the JSON.
	 * @param src The JSON object to read the translations from
	 */
	public TranslatedText(JSONObject src) {
		// optString gives an empty string when "en" is missing, so the fallback may be empty. A
		// null src throws NullPointerException.
		this(src, src.optString(FALLBACK_DEFAULT_LOCALE));
	}

	public JSONObject toJsonObject() {
		// Make a thread safe copy of the object's contents
		synchronized (translations) {
			JSONObject result = new JSONObject();
			for (Map.Entry<String, String> tr : translations.entrySet()) {
				try {
					result.putOpt(tr.getKey(), tr.getValue());
				} catch (JSONException e) {
					ServiceLog.e("TranslatedText", e);
				}
			}
			return result;
		}
	}

	/**
	 * Keyed by language code only, so country variants share one entry. A later call replaces the
	 * earlier value.
	 */
	public void addTranslation(Locale locale, String value) {
		synchronized (translations) {
			String h = locale.getLanguage();
			translations.put(h, value);
		}
	}

	public String getTranslation(Locale locale) {
		synchronized (translations) {
			String h = locale.getLanguage();
			return translations.get(h);
		}
	}

	@Override
	public String toString() {
		synchronized (translations) {
			// Handle the case where a single translation is defined
			if (translations.size() == 1) {
				// With exactly one entry, that entry is returned whatever the current locale is.
				return translations.values().iterator().next();
			}
			Locale locale = ResourceUtils.getCurrentLocale();

			String h = locale.getLanguage();
			String v = translations.get(h);

			// A missing or empty translation falls back to fallback, which may itself be empty or
			// null.
			if (TextUtils.isEmpty(v)) {
				v = fallback;
			}
			return v;
		}
	}

	// Implement JSON De/Serializer
	public static final class SerializationConverter implements ClassConverter {

		@Override
		public boolean canConvert(Class<?> fromClass, Class<?> toClass) {
			// Arrays convert only from JSONArray to TranslatedText[], never the reverse.
			return ((JSONObject.class.equals(fromClass) && TranslatedText.class.equals(toClass)) ||
					(TranslatedText.class.equals(fromClass) && JSONObject.class.equals(toClass)) ||
					(JSONArray.class.equals(fromClass)) && TranslatedText[].class.equals(toClass));
		}

		@Override
		public Object convert(Object fromObj, Class<?> toClass) throws SerializationException {
			Object result;

			// Dispatch uses toClass only; fromObj is cast to the matching source type, and a wrong
			// type throws ClassCastException.
			if (JSONObject.class.equals(toClass)) {
				result =  ((TranslatedText) fromObj).toJsonObject();
			} else if (TranslatedText.class.equals(toClass)) {
				result = new TranslatedText((JSONObject) fromObj);
			} else if (TranslatedText[].class.equals(toClass)) {
				JSONArray array = (JSONArray) fromObj;
				int n = array.length();
				result = new TranslatedText[n];
				// The result keeps the JSON array's length and order, element by element.
				for (int i = 0; i < n; i++) {
					((TranslatedText[]) result)[i] = new TranslatedText(array.optJSONObject(i));
				}
			} else {
				throw new SerializationException(SerializationException.ErrorCode.CANT_CONVERT_VALUE, toClass.toString());
			}
			return result;
		}
	}

}
