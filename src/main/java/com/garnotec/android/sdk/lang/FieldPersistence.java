package com.garnotec.android.sdk.lang;

/**
 * 
 * This enum describes possible serializable field persistence types
 * 
 */
public enum FieldPersistence {
	
	/** Field is optional. If it is null object will be serialized without it. */
	OPTIONAL,
	
	/** Field is required. If object don't have it serialization will fail. */
	REQUIRED,
	
	/** Object is inline i.e. source data will be passed directly to object as part of parent object field. */
	INLINE_OBJECT
	
}
