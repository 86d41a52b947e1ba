package com.garnotec.android.sdk.security.JNCryptor;

import java.io.IOException;

/***
 * An unavoidable decryption error on the stream makes the streaming read
 * operation impossible to complete. That is, either the HMAC was invalid
 * (corrupt or untrusted stream data) or the payload length could not be reached
 * (bad data, or not enough data).
 * 
 * Because the stream has already been presented as plaintext, you must:
 * 
 * 1. Immediately stop using the plaintext, wherever it may appear. 2. Dispose
 * of the stream and any partially-complete objects as soon as practicable (in
 * case they still act on the plaintext stream.) 3. Raise a security alert so
 * that the user knows that something is amiss.
 */
public class StreamIntegrityException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * Extends IOException rather than CryptorException so stream read methods can throw it;
	 * catching CryptorException will not catch it.
	 */
	public StreamIntegrityException() {
		super();
	}

	public StreamIntegrityException(String message) {
		super(message);
	}

	public StreamIntegrityException(Throwable inner) {
		super(inner);
	}

	public StreamIntegrityException(String message, Throwable inner) {
		super(message, inner);
	}
}
