package com.garnotec.android.sdk.security.JNCryptor;

import java.util.Arrays;

/**
 * A JNCryptor message split into its parts: header (version, options, salts
 * and IV), AES ciphertext and HMAC. Subclasses give the version number.
 */
abstract class AES256Ciphertext {
	static final int HMAC_SIZE = 32;
	static final int SALT_LENGTH = 8;
	static final int IV_LENGTH = 16;

	private final boolean isPasswordBased;
	private final byte[] encryptionSalt;
	private final byte[] hmacSalt;
	private final byte[] iv;
	private final byte[] ciphertext;
	private byte[] hmac;

	/**
	 * Reads a whole message: header, ciphertext and the 32-byte HMAC at its
	 * end.
	 * 
	 * @param data
	 * @throws InvalidDataException
	 *             if the header is not valid or the data is too short
	 */
	AES256Ciphertext(byte[] data) throws InvalidDataException {
		AES256v2HeaderData header = new AES256v2HeaderData(data);

		int headerSize = header.isPasswordBased() ? AES256v2HeaderData
				.getSizeWithPassword() : AES256v2HeaderData
				.getSizeWithoutPassword();
		if (data.length < headerSize + HMAC_SIZE) {
			throw new InvalidDataException(
					String.format(
							"Data must be a minimum length of %d bytes, but found %d bytes.",
							headerSize + HMAC_SIZE, data.length));
		}

		isPasswordBased = header.isPasswordBased();
		encryptionSalt = header.getEncryptionSalt();
		hmacSalt = header.getHmacSalt();
		iv = header.getIv();
		ciphertext = Arrays.copyOfRange(data, headerSize, data.length
				- HMAC_SIZE);
		hmac = Arrays.copyOfRange(data, data.length - HMAC_SIZE, data.length);
	}

	/**
	 * Creates a password-based message; the HMAC is set afterwards.
	 * 
	 * @param ciphertext
	 * @param encryptionSalt
	 * @param hmacSalt
	 * @param iv
	 */
	AES256Ciphertext(byte[] ciphertext, byte[] encryptionSalt,
			byte[] hmacSalt, byte[] iv) {
		Validate.notNull(ciphertext, "Ciphertext cannot be null.");
		Validate.isCorrectLength(encryptionSalt, SALT_LENGTH, "Encryption salt");
		Validate.isCorrectLength(hmacSalt, SALT_LENGTH, "HMAC salt");
		Validate.isCorrectLength(iv, IV_LENGTH, "IV");
		this.isPasswordBased = true;
		this.ciphertext = ciphertext;
		this.encryptionSalt = encryptionSalt;
		this.hmacSalt = hmacSalt;
		this.iv = iv;
	}

	/**
	 * Creates a key-based message, which carries no salts; the HMAC is set
	 * afterwards.
	 * 
	 * @param ciphertext
	 * @param iv
	 */
	AES256Ciphertext(byte[] ciphertext, byte[] iv) {
		Validate.notNull(ciphertext, "Ciphertext cannot be null.");
		Validate.isCorrectLength(iv, IV_LENGTH, "IV");
		this.isPasswordBased = false;
		this.ciphertext = ciphertext;
		this.encryptionSalt = null;
		this.hmacSalt = null;
		this.iv = iv;
	}

	abstract int getVersionNumber();

	/**
	 * @return header followed by ciphertext, the data the HMAC covers
	 */
	byte[] getDataToHMAC() {
		int headerSize = isPasswordBased ? AES256v2HeaderData
				.getSizeWithPassword() : AES256v2HeaderData
				.getSizeWithoutPassword();
		byte[] result = new byte[headerSize + ciphertext.length];

		result[0] = (byte) getVersionNumber();
		result[1] = (byte) (isPasswordBased ? 1 : 0);
		int index = 2;
		if (isPasswordBased) {
			System.arraycopy(encryptionSalt, 0, result, index, SALT_LENGTH);
			index += SALT_LENGTH;
			System.arraycopy(hmacSalt, 0, result, index, SALT_LENGTH);
			index += SALT_LENGTH;
		}
		System.arraycopy(iv, 0, result, index, IV_LENGTH);
		index += IV_LENGTH;
		System.arraycopy(ciphertext, 0, result, index, ciphertext.length);
		return result;
	}

	/**
	 * @return the whole message: header, ciphertext and HMAC
	 */
	byte[] getRawData() {
		byte[] data = getDataToHMAC();
		byte[] result = Arrays.copyOf(data, data.length + HMAC_SIZE);
		System.arraycopy(hmac, 0, result, data.length, HMAC_SIZE);
		return result;
	}

	boolean isPasswordBased() {
		return isPasswordBased;
	}

	byte[] getEncryptionSalt() {
		return encryptionSalt;
	}

	byte[] getHmacSalt() {
		return hmacSalt;
	}

	byte[] getIv() {
		return iv;
	}

	byte[] getCiphertext() {
		return ciphertext;
	}

	byte[] getHmac() {
		return hmac;
	}

	void setHmac(byte[] hmac) {
		Validate.isCorrectLength(hmac, HMAC_SIZE, "HMAC");
		this.hmac = hmac;
	}
}
