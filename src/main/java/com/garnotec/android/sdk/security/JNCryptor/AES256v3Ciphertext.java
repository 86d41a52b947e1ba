package com.garnotec.android.sdk.security.JNCryptor;

/**
 * Version-specific ciphertext-handling methods for v3 ciphertext data.
 */
class AES256v3Ciphertext extends AES256Ciphertext {
	/**
	 * Version this ciphertext reports through getVersionNumber.
	 */
	static final int EXPECTED_VERSION = 3;

	public AES256v3Ciphertext(byte[] data) throws InvalidDataException {
		super(data);
	}

	/**
	 * Constructor used when creating v3 ciphertext data.
	 * 
	 * @param ciphertext
	 * @param encryptionSalt
	 * @param hmacSalt
	 * @param iv
	 */
	public AES256v3Ciphertext(byte[] ciphertext, byte[] encryptionSalt,
			byte[] hmacSalt, byte[] iv) {
		super(ciphertext, encryptionSalt, hmacSalt, iv);
	}

	/**
	 * Constructor for creating v3 ciphertext data when keying the encryption
	 * and hmac keys, directly.
	 * 
	 * @param ciphertext
	 * @param iv
	 */
	public AES256v3Ciphertext(byte[] ciphertext, byte[] iv) {
		// No salts are passed, because the keys are given directly rather than derived from a
		// password.
		super(ciphertext, iv);
	}

	@Override
	int getVersionNumber() {
		return EXPECTED_VERSION;
	}
}
