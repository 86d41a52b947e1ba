package com.garnotec.android.sdk.security.JNCryptor;

/**
 * Base class for all exceptions thrown by the JNCryptor framework. Covers
 * issues to do with encryption, decryption and HMAC verification.
 */
public class CryptorException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked exception, so every encrypt and decrypt caller must catch or declare it.
	 */
	public CryptorException() {
		super();
	}

	public CryptorException(String message) {
		super(message);
	}

	public CryptorException(Throwable inner) {
		super(inner);
	}

	public CryptorException(String message, Throwable inner) {
		super(message, inner);
	}
}
