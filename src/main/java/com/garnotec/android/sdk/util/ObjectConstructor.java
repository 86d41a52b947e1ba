package com.garnotec.android.sdk.util;

/**
 * The construct method sintax simplify the if (obj != null) pattern with a more readable and compressed format<br> 
 */
public final class ObjectConstructor 
{
	/**
	 * Try to construct a target after taking inputs and processing them 
	 * @param <T> The target / returned type
	 * @param trg The target that:
	 * - If not null will be constructed using a {@link Constructor} object
	 * - If null will be returned as null
	 * @param constructor The constructor that will do the target object constructions
	 * @return the output of the {@link Constructor#construct(Object)} invocation, or null if no object has been passed
	 */
	public static <T> T construct(T trg, Constructor<T> constructor)
	{
		// The constructor runs only for a non-null target, and its result, null included, is
		// returned as is.
		return  trg != null ? constructor.construct(trg) : null;
	}
	
	/**
	 * Construct a target function of input parameters
	 * @param <T> The target / returned type
	 * @param <E> The exception type thrown by the {@link TConstructor}
	 * @param trg The target that will be constructed (if not null)
	 * @param constructor The constructor that will do the target object constructions
	 * @return null if target has not been passed, or the objects built by the target
	 * @throws E if the event processing failed
	 */
	public static <T, E extends Throwable> T construct(T trg, TConstructor<T, E> constructor) throws E
	{
		// Same null rule; any E thrown by the constructor reaches the caller unchanged.
		return  trg != null ? constructor.construct(trg) : null;
	}
	
	
	private ObjectConstructor()
	{
	}
	
}
