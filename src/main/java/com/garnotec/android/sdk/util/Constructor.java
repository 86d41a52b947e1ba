package com.garnotec.android.sdk.util;

/**
 * ObjectConstructor passes only non-null objects; implementations may return the same instance or
 * another one.
 */
public interface Constructor<T>
{
	/**
	 * This method provide a way to inline object constructions scontructions
	 * @param obj
	 * @return The constructed object
	 */
	public T construct(T obj);
}
