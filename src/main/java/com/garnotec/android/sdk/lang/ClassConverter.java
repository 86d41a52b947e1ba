package com.garnotec.android.sdk.lang;

/**
 * This interface provides a way to create java instances from other java classes
 *
 */
public interface ClassConverter {

	/**
	 * Checks if this instance can convert data from specified class to other specified class.
	 * 
	 * @param fromClass Source class.
	 * @param toClass Required class.
	 * 
	 * @return If can convert data.
	 */
	public boolean canConvert(Class<?> fromClass, Class<?> toClass);
	
	/**
	 * Converts data from source java type to specified java type
	 * 
	 * @param fromObj Source instance.
	 * @param toClass Required destination type.
	 * 
	 * @return Converted instance.
	 * 
	 * @throws SerializationException Throws when data conversion error occurs.
	 */
	public Object convert(Object fromObj, Class<?> toClass) throws SerializationException;
	
}
