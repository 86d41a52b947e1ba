package com.garnotec.android.sdk.security.JNCryptor;

/**
 * Used internally to hold and manage the data in the header of a JNCryptor
 * message stream.
 */
class AES256v2HeaderData {
	/**
	 * 18 bytes is 1 version, 1 options and a 16-byte IV; 34 adds an 8-byte encryption salt and an
	 * 8-byte HMAC salt.
	 */
	private final static int SIZE_WITHOUT_PASSWORD = 18;
	private final static int SIZE_WITH_PASSWORD = 34;

	private final byte version;
	private final byte options;
	private final byte[] encryptionSalt;
	private final byte[] hmacSalt;
	private final byte[] iv;
	private final boolean isPasswordBased;

	/**
	 * @param data
	 *            data from which the header can be read. By the time this
	 *            function returns, all of the header information will have been
	 *            read.
	 * @throws InvalidDataException
	 */
	AES256v2HeaderData(byte[] data) throws InvalidDataException {
		Validate.notNull(data, "Data cannot be null.");

		// Two bytes are needed to read version and options, which decide how long the rest of the
		// header must be.
		if (data.length < 2) {
			throw new InvalidDataException("Not enough data to read header.");
		}

		int index = 0;

		// Read version
		version = data[index];
		// Only version 3 headers are accepted.
		if (version != 3) {
			throw new InvalidDataException(String.format(
					"Expected version %d but found %d.", 3, version));
		}

		index += 1;

		// Read Options
		options = data[index];
		// Any option bit other than the lowest is rejected.
		if (options != 0 && options != 1) {
			throw new InvalidDataException(
					"Unrecognised bit in the options byte.");
		}

		// This is an option, but it is so pervasive to the rest of the code
		// that we store it as a field.
		isPasswordBased = (options & 0x01) == 1;

		// Verify the size of the data
		int minimumSize = isPasswordBased ? SIZE_WITH_PASSWORD
				: SIZE_WITHOUT_PASSWORD;

		// Checked only once the option is known, e.g. a 20-byte password-based header fails
		// because 34 is needed.
		if (data.length < minimumSize) {
			throw new InvalidDataException(
					String.format(
							"Data must be a minimum length of %d bytes, but found %d bytes.",
							minimumSize, data.length));
		}

		index += 1;

		if (isPasswordBased) {
			// Read encryption salt
			encryptionSalt = new byte[AES256Ciphertext.SALT_LENGTH];
			System.arraycopy(data, index, encryptionSalt, 0,
					encryptionSalt.length);

			index += encryptionSalt.length;

			// Read HMAC salt
			hmacSalt = new byte[AES256Ciphertext.SALT_LENGTH];
			System.arraycopy(data, index, hmacSalt, 0, hmacSalt.length);

			index += hmacSalt.length;
		} else {
			// Without a password these stay null, so callers must check isPasswordBased first.
			encryptionSalt = null;
			hmacSalt = null;
		}

		// Read IV (whether it's present or not)
		iv = new byte[AES256Ciphertext.IV_LENGTH];
		// The IV starts at offset 2 without a password and at 18 with one.
		System.arraycopy(data, index, iv, 0, iv.length);
	}

	byte getVersion() {
		return version;
	}

	byte getOptions() {
		return options;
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

	boolean isPasswordBased() {
		return isPasswordBased;
	}

	static int getSizeWithPassword() {
		return SIZE_WITH_PASSWORD;
	}

	static int getSizeWithoutPassword() {
		return SIZE_WITHOUT_PASSWORD;
	}
}
