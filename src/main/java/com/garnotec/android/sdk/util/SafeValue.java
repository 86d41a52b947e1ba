package com.garnotec.android.sdk.util;

import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.lang.SimpleClassConverter;

public final class SafeValue 
{
	private SafeValue()
	{
	}
	
	/**
	 * A non-null object is returned unchanged; null is replaced by SimpleClassConverter's value
	 * for clazz, or stays null if that fails.
	 */
	public static Object ofSimpleType(Object object, Class<?> clazz)
	{
		if(object == null)
		{
			try
			{
				object = SimpleClassConverter.createSimpleObject(clazz);
			}
			catch(SerializationException e)
			{
				object = null;
			}
		}
		
		return object;
	}
	
	public static Object[] ofSimpleArray(Object[] val, Class<?> clazz)
	{
		if(val == null)
		{
			try
			{
				// A null array becomes a zero-length array of clazz, or stays null if that fails.
				val = SimpleClassConverter.createSimpleArray(clazz, 0);
			}
			catch(SerializationException e)
			{				
				val = null;
			}
		}
		
		return val;
	}
	
	/**
	 * Returns the string itself, or a default string if it is null.
	 * If the resulting string is not empty, the given strings are appended to it
	 * @param object
	 * @param appendAll A list of strings that should be appended to regular object string value
	 * @return The extracted string
	 */
	public static String ofString(String object, String... appendAll)
	{
		String output = (String)ofSimpleType(object, String.class);
		
		// appendAll is added only to a non-empty string. Example: ofString("a", "b", "c") gives
		// "abc", and ofString("", "b") gives "".
		if(!output.isEmpty())
		{
			StringBuilder build = new StringBuilder(output);
			
			for(String append : appendAll)
			{
				build.append(append);
			}
			
			output = build.toString();
		}
		
		return output;
	}
	
	/**
	 * Returns an empty string[] if the <code>val</code> is null.
	 * @param val
	 * @return
	 */
	public static String[] ofString(String[] val)
	{
		return (String[])ofSimpleArray(val, String.class);
	}
	
	public static Boolean ofBool(Boolean val)
	{
		return (Boolean)ofSimpleType(val, Boolean.class);
	}
	
	public static Boolean[] ofBool(Boolean[] val)
	{
		return (Boolean[])ofSimpleArray(val, Boolean.class);
	}
	
	public static Integer ofInt(Integer val)
	{
		return (Integer)ofSimpleType(val, Integer.class);
	}
	
	public static Integer[] ofInt(Integer[] val)
	{
		return (Integer[])ofSimpleArray(val, Integer.class);
	}
	
	public static Double ofDouble(Double val)
	{
		return (Double)ofSimpleType(val, Double.class);
	}
	
	public static Double[] ofDouble(Double[] val)
	{
		return (Double[])ofSimpleArray(val, Double.class);
	}
	
	public static Long ofLong(Long val)
	{
		return (Long)ofSimpleType(val, Long.class);
	}
	
	public static Long[] ofDouble(Long[] val)
	{
		return (Long[])ofSimpleArray(val, Long.class);
	}
	
	/**
	 * Extracts a string representation of an object value - even if it has null value.
	 * You could request string representation of any object. It will call {@link Object#toString()} method
	 * on that object
	 * @param object The object to extract the string representation of
	 * @return The extracted string
	 */
	public static String toString(Object object)
	{
		// Null gives "", never null.
		return object != null ? object.toString() : "";
	}
	
	/**
	 * Tell whether the object is null or not
	 * @param <T> The target type
	 * @param value The object that might be null 
	 * @param compliant The object that is checked for null
	 * @return The value itself if different from null, or the compliant object otherwise
	 */
	public static <T> T of(T value, T compliant)
	{
		// compliant may itself be null and is then returned.
		return value != null ? value : compliant;
	}
	
	/**
	 * The array version of {@link #of(Object, Object)}
	 * @param <T> The target type generic
	 * @param value The object to check for nullity
	 * @param compliant The object compliant to @param value
	 * @return The value itself if different from null, or the compliant object otherwise
	 */
	public static <T> T[] of(T[] value, T[] compliant)
	{
		return value != null ? value : compliant;
	}

	
}
