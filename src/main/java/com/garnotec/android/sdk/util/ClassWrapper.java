package com.garnotec.android.sdk.util;

/**
* A simple wrapper around a {@link Object} instance<br>
* This wrapper automatically supports equals and hash code generation for {@link HashSet}s etc.s
*/
public class ClassWrapper<T>
{
	protected final T wrappedInstance;

	/**
	 * val must be non-null: toString, hashCode and equals all call into it.
	 */
	public ClassWrapper(T val)
	{
		wrappedInstance = val;
	}
	
	@Override
	public String toString()
	{
		return wrappedInstance.toString();
	}
	
	@Override
	public int hashCode()
	{
		return wrappedInstance.hashCode();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object o)
	{
		// A wrapper equals another wrapper with equal content or the raw value itself, matching
		// hashCode, which also delegates.
		return (o instanceof ClassWrapper) ? wrappedInstance.equals(((ClassWrapper<T>)o).wrappedInstance) : wrappedInstance.equals(o);
	}
}
