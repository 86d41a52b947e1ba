package com.garnotec.android.sdk.security.JNCryptor;

import javax.crypto.SecretKey;

/**
 * A key derived from a password, together with the 8-byte salt it was derived
 * with. A password-based message carries that salt in its header, so the key
 * can be derived again from the password alone.
 */
public final class PasswordKey {
	private final SecretKey key;
	private final byte[] salt;

	PasswordKey(SecretKey key, byte[] salt) {
		Validate.notNull(key, "Key cannot be null.");
		Validate.isCorrectLength(salt, AES256Ciphertext.SALT_LENGTH, "Salt");
		this.key = key;
		this.salt = salt;
	}

	SecretKey getKey() {
		return key;
	}

	byte[] getSalt() {
		return salt;
	}
}
