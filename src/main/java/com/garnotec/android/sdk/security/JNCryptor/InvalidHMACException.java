package com.garnotec.android.sdk.security.JNCryptor;

/***
 * The HMAC during the processing of the message was found to be invalid.
 * 
 * Typically, the decryption key, HMAC salt or header information is incorrect.
 * However, it may also indicate that the payload has been tampered with or
 * otherwise corrupted.
 */
public class InvalidHMACException extends CryptorException {

	private static final long serialVersionUID = 1L;

	/**
	 * Subclass of CryptorException, so catch this first to handle HMAC failures apart from other
	 * errors.
	 */
	public InvalidHMACException() {
		super();
	}

	public InvalidHMACException(String message) {
		super(message);
	}

	public InvalidHMACException(Throwable inner) {
		super(inner);
	}

	public InvalidHMACException(String message, Throwable inner) {
		super(message, inner);
	}
}
