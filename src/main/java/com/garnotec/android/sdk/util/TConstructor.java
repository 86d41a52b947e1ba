package com.garnotec.android.sdk.util;

/**
 * E lets construct throw a checked exception, which ObjectConstructor.construct rethrows to its
 * caller.
 */
public interface TConstructor<T, E extends Throwable>
{
	/**
	 * This method provide a way inlined object processing, along with the {@link ObjectConstructor} diamond structure 
	 * @param obj Tthe object to be processed or created
	 * @return The constructed object
	 * @throws E if want to give predefined checked exceptions
	 */
	public T construct(T obj) throws E;
}
