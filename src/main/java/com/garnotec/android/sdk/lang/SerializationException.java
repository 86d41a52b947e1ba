package com.garnotec.android.sdk.lang;

/**
 * Exception that can be thrown during data serialization.
 * See also {@link ClassConverter}
 * 
 */
public final class SerializationException extends CodeException {

	public enum ErrorCode {
		
		/** Serialization format does not supports current object type. */
		UNSUPPORTED_FORMAT,
		/** Object does not have value for non-optinal field. */
		MISSING_NON_OPTIONAL_FIELD,
		/** Required field expects array while current value is not an array. */
		FIELD_IS_NOT_ARRAY,
		/** Required field expects array with other objects while current array have incompatible type values. */
		ARRAY_VALUE_IS_NOT_OBJECT,
		/** This class can't be converted to specified type.  */
		CANT_CONVERT_VALUE,
		/** This class does not have default constructor so instances can't be created. */
		CANT_CREATE_INSTANCE,
		/** Source data have incorrect format. */
		SOURCE_DATA_ERROR,
		/** Access to undefined field. */
		UNDEFINED_FIELD,
		/** Object is not serializable, i.e. does not implement {@link SerializableObject} interface. */
		OBJECT_IS_NOT_SERIALIZABLE,
		/** Object is not deserializable, i.e. does not implement {@link SerializableObject} interface. */
		OBJECT_IS_NOT_DESERIALIZABLE
		
	}
	
	/** Creates new instance of {@link SerializationException}. */
	public SerializationException(ErrorCode errorCode, String message, Throwable cause) {
		// The enum ordinal is the exception code. Reordering or inserting ErrorCode constants
		// changes the codes reported for existing errors, and getCodeName relies on the same
		// ordinal.
		super(errorCode.ordinal(), message, cause);
	}
	 
	/** Creates new instance of {@link SerializationException}. */
	public SerializationException(ErrorCode errorCode, String message) {
		this(errorCode, message, null);
	}
	
	/** Creates new instance of {@link SerializationException}. */
	public SerializationException(ErrorCode errorCode, Throwable cause) {
		// Uses an empty message rather than null.
		this(errorCode, "", cause);
	}
	
	/** Creates new instance of {@link SerializationException}. */
	public SerializationException(ErrorCode errorCode) {
		this(errorCode, "", null);
	}

	@Override
	protected String getCodeName(int errCode) {
		// The range check guards the array lookup. A code outside the enum, such as
		// CodeException's Integer.MIN_VALUE, gets an empty name.
		if (errCode >= 0 && errCode < ErrorCode.values().length) { 
			return ErrorCode.values()[errCode].toString();
		}
		return "";
	}
	
}
