package com.garnotec.android.sdk.security.JNCryptor;

/**
 * Utility class to help with argument validation.
 */
class Validate {
	/**
	 * Only static helpers, so instances are never created.
	 */
	private Validate() {
		// Do nothing, just preventing instantiation.
	}

	/**
	 * Throws IllegalArgumentException unless expression evaluates to true.
	 * message is the description for the exception. args are formatted into
	 * message if any are specified.
	 * */
	static void isTrue(boolean expression, String message, Object... args) {
		if (!expression) {
			// message is a format string, so a literal percent sign must be written as %%.
			throw new IllegalArgumentException(String.format(message, args));
		}
	}

	/**
	 * Throws NullPointerException if value is null. message is the description
	 * for the NullPointerException. args are formatted into message if any are
	 * specified.
	 * */
	static void notNull(Object value, String message, Object... args) {
		if (value == null) {
			throw new NullPointerException(String.format(message, args));
		}
	}

	/**
	 * Throws IllegalArgumentException if the byte array does not match the
	 * expected length.
	 * */
	static void isCorrectLength(byte[] value, int length, String paramName) {
		// A null array gives NullPointerException, a wrong length IllegalArgumentException.
		notNull(value, "%s cannot be null.", paramName);
		isTrue(value.length == length,
				"%s should be %d bytes, found %d bytes.", paramName, length,
				value.length);
	}
}
