package com.garnotec.android.sdk.security.JNCryptor;

/***
 * The data handed to the JNCryptor framework is not a well-formed message,
 * e.g. it is too short, or its version or options byte is not recognised.
 */
public class InvalidDataException extends CryptorException {

	private static final long serialVersionUID = 1L;

	/**
	 * Subclass of CryptorException, so decryptData can throw it unwrapped.
	 */
	public InvalidDataException() {
		super();
	}

	public InvalidDataException(String message) {
		super(message);
	}

	public InvalidDataException(Throwable inner) {
		super(inner);
	}

	public InvalidDataException(String message, Throwable inner) {
		super(message, inner);
	}
}
