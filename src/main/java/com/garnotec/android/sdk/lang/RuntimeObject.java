package com.garnotec.android.sdk.lang;

/**
 * Interface declares that implementing class provides non-static identifier that can be used for effective object
 * comparison on run time
 *
 */
public interface RuntimeObject {
	/**
	 * Returns runtime object identity.
	 *
	 * @return Unique identifier.
	 */
	public String uuid();
}
