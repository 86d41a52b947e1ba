package com.garnotec.android.sdk.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.ClassConverter;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.log.ServiceLog;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility for intent extras checks & easy retrieve
 */
public final class IntentUtils
{
	
	private IntentUtils()
	{
	}
	
	
	/** Get an intent String extra (no exception at all)
	 * @param intent
	 * @param name
	 * @return
	 */
	public static String getIntentStringExtra(Intent intent, String name)
	{
		// A null intent gives "", but a missing extra gives null.
		return intent != null ? intent.getStringExtra(name) : "";
	}
	
	/**
	 * Get a double intent extra
	 * @param intent
	 * @param name
	 * @return
	 */
	public static Double getIntentDoubleExtra(Intent intent, String name)
	{
		if(intent != null)
		{
			// Read as a string extra, not a double extra; non-numeric text throws
			// NumberFormatException, while missing or empty gives 0.
			String text = intent.getStringExtra(name);
			return !TextUtils.isEmpty(text) ? Double.parseDouble(text) : 0d;
		}
		
		return 0D;
	}
	
	/** Get intent boolean extra (no exception at all)
	 * @param intent
	 * @param name
	 * @return
	 */
	public static boolean getIntentBooleanExtra(Intent intent, String name)
	{
		return intent != null ? intent.getBooleanExtra(name, false) : false;
	}
	
	/** Get intent bundle extra 
	 * @param intent
	 * @param name
	 * @return
	 */
	public static Bundle getBundleExtra(Intent intent, String name)
	{
		return intent != null ? intent.getBundleExtra(name) : null;
	}
	
	public static Uri getData(Intent intent, String scheme)
	{
		// scheme must be non-null; the comparison is case-sensitive.
		if(intent != null && intent.getData() != null && scheme.equals(intent.getData().getScheme()))
		{
			return intent.getData();
		}
		else
		{
			return null;
		}
	}
	
	
	/**
	 * A deserializeExtra shortcut for {@link JSONSerializer#deserialize(SerializableObject, JSONObject, ClassConverter)} 
	 * @param i
	 * @param name
	 * @param base
	 * @param converter
	 * @return
	 * @throws SerializationException
	 */
	public static <T extends SerializableObject> T deserializeJSONExtra(Intent i, String name, T base, ClassConverter converter) throws SerializationException
	{
		T out = null;
		
		String json = getIntentStringExtra(i, name);
		
		// A missing or empty extra returns null without calling the serializer.
		if(!TextUtils.isEmpty(json))
		{
			try 
			{
				out = new JSONSerializer().deserialize(base, new JSONObject(json), converter);
			} 
			catch (JSONException e)
			{
				// Malformed JSON is logged, then rethrown as SOURCE_DATA_ERROR.
				ServiceLog.e("SA_ACT", e);
				throw new SerializationException(SerializationException.ErrorCode.SOURCE_DATA_ERROR, e);
			}
		}
		
		return out;
	}
	
	/**
	 * A serializeExtra shortcut for {@link JSONSerializer#serialize(SerializableObject, ClassConverter)}
	 * @param i
	 * @param name
	 * @param object
	 * @param converter
	 * @return
	 * @throws SerializationException
	 */
	public static Intent serializeJSONExtra(Intent i, String name, SerializableObject object, ClassConverter converter) throws SerializationException
	{
		JSONObject jsonizedObject = new JSONSerializer().serialize(object, converter);
		// i must be non-null. Stored as a string extra, the form deserializeJSONExtra reads back.
		i.putExtra(name, jsonizedObject.toString());
		return i;
	}
	
	/**
	 * Delegate for {@link Intent#hasExtra(String)} with null safe
	 * @param i
	 * @param name
	 * @return
	 */
	public static boolean hasExtra(Intent i, String name)
	{
		return i != null && i.hasExtra(name); 
	}
	
	/**
	 * Given an url value you could try to parse that to make an {@link Uri} (if the passed string is an url)
	 * @param url
	 * @return null if string is not an url
	 */
	private static Uri makeUri(String url)
	{
		try 
	    {
			// Any exception from the check or the parse is logged and becomes null, so callers
			// only ever see null.
			// URLUtil rejects the intent scheme, which is accepted as well.
			return URLUtil.isValidUrl(url) || (url != null && isIntentUri(Uri.parse(url))) ? Uri.parse(url) : null;
		} 
	    catch(Exception e) 
	    {
	    	ServiceLog.e(e);
			return null;
		}
	}
	
	/**
	 * A shortcut method for {@link IntentUtils#isIntentUri(Uri)}
	 * @param url
	 * @return true if this is an intent url
	 */
	public static boolean isIntentUri(String url)
	{
		return isIntentUri(makeUri(url));
	}
	
	/**
	 * Determines if an url is an intent url
	 * @param url
	 * @return true if this is an intent url
	 */
	public static boolean isIntentUri(Uri url)
	{
		// The scheme match ignores case, so "INTENT" also counts.
		return url != null && INTENT_SCHEME.equalsIgnoreCase(url.getScheme());
	}
	
	/**
	 * Extracts the correct applications scheme from an intent url (="intent://")
	 * @param url
	 * @return
	 * @throws MalformedURLException
	 */
	public static Uri parseIntentUri(String url) throws MalformedURLException
	{
		return parseIntentUri(makeUri(url));
	}

	/**
	 * Extracts the correct applications scheme from an intent url (="intent://")
	 * @param url
	 * @return
	 * @throws MalformedURLException
	 */
	public static Uri parseIntentUri(Uri url) throws MalformedURLException
	{
		
		if(isIntentUri(url))
		{
			String appScheme = "";
			
			String fragment = url.getFragment();
			
			// A null fragment goes through SafeValue.ofString before splitting.
			String[] fragments = SafeValue.ofString(fragment).split(";");
			
			for(String frg : fragments)
			{
				// The length check guarantees a character after "scheme=", so index 1 of the split
				// exists. Only the first such entry is used.
				if(frg.startsWith(INTENT_SCHEME_NAV_KEY) && frg.length() > INTENT_SCHEME_NAV_KEY.length())
				{
					appScheme = frg.split("=")[1];
					break;
				}
			}
			
			if(!TextUtils.isEmpty(appScheme))
			{
				return url.buildUpon().scheme(appScheme).build();
			}
			else
			{
				throw new MalformedURLException("Missing app scheme");
			}
		}
		else
		{
			throw new MalformedURLException("Base url is not intent url");
		}
		
		
	}
	
	/**
	 * Navigation scheme parameter key
	 */
	private static final String INTENT_SCHEME_NAV_KEY = "scheme=";

	/**
	 * The intent uri key
	 */
	private static final String INTENT_SCHEME = "intent";
}
