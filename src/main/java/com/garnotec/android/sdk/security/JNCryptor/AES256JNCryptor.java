/*
 * Encrypts and decrypts version 3 messages, either from a password or from two caller-supplied
 * keys. The public encryptData overloads fill in random salts and an IV, derive keys through
 * keyForPassword, then pass the keys on to encrypt and hmac, which build an AES256v3Ciphertext and
 * serialise it. Decryption parses the message, checks its HMAC, and only then decrypts. The
 * iteration count is read on every key derivation, so it must be set before keys are derived, for
 * encryption and decryption alike.
 */
package com.garnotec.android.sdk.security.JNCryptor;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * JNCryptor for version 3 messages: AES-256 in CBC mode with PKCS#7 padding,
 * authenticated with HMAC SHA-256 over header and ciphertext. Password keys
 * are derived with PBKDF2 (HMAC SHA-1, 10,000 iterations by default).
 * 
 * Apart from the iteration count this class keeps no state, so one instance
 * can be used from several threads.
 */
public class AES256JNCryptor implements JNCryptor {
	/**
	 * The JCE name says PKCS5Padding, but with AES's 16-byte blocks this is PKCS#7 padding.
	 */
	private static final String AES_CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
	private static final String HMAC_ALGORITHM = "HmacSHA256";
	private static final String AES_NAME = "AES";
	private static final String KEY_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA1";
	private static final int PBKDF_DEFAULT_ITERATIONS = 10000;
	private static final int AES_256_KEY_SIZE = 256;

	/**
	 * One generator shared by all instances supplies every salt and IV.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();

	/**
	 * Messages are decrypted with this count too, so it must equal the count in use when the
	 * password message was encrypted, or the HMAC check fails.
	 */
	private int iterations = PBKDF_DEFAULT_ITERATIONS;

	@Override
	public int getVersionNumber() {
		return AES256v3Ciphertext.EXPECTED_VERSION;
	}

	@Override
	public int getPBKDFIterations() {
		return iterations;
	}

	@Override
	public void setPBKDFIterations(int value) {
		Validate.isTrue(value > 0, "Iteration value must be positive.");
		iterations = value;
	}

	@Override
	public SecretKey keyForPassword(char[] password, byte[] salt)
			throws CryptorException {
		try {
			SecretKeyFactory factory = SecretKeyFactory
					.getInstance(KEY_DERIVATION_ALGORITHM);
			// Asks PBKDF2 for 256 bits, which is 32 bytes, the length of an AES-256 key.
			SecretKey derived = factory.generateSecret(new PBEKeySpec(password,
					salt, getPBKDFIterations(), AES_256_KEY_SIZE));
			// Rewraps the derived bytes under the name AES so that Cipher accepts them; the HMAC
			// key is built the same way.
			return new SecretKeySpec(derived.getEncoded(), AES_NAME);
		} catch (GeneralSecurityException e) {
			throw new CryptorException(String.format(
					"Failed to generate key from password using %s.",
					KEY_DERIVATION_ALGORITHM), e);
		}
	}

	@Override
	public PasswordKey getPasswordKey(char[] password) throws CryptorException {
		byte[] salt = getSecureRandomData(AES256Ciphertext.SALT_LENGTH);
		return new PasswordKey(keyForPassword(password, salt), salt);
	}

	@Override
	public byte[] encryptData(byte[] plaintext, char[] password)
			throws CryptorException {
		// Two separate salts make the encryption key and the HMAC key differ, though both come
		// from one password.
		return encryptData(plaintext, password,
				getSecureRandomData(AES256Ciphertext.SALT_LENGTH),
				getSecureRandomData(AES256Ciphertext.SALT_LENGTH),
				getSecureRandomData(AES256Ciphertext.IV_LENGTH));
	}

	@Override
	public byte[] encryptData(byte[] plaintext, char[] password,
			byte[] encryptionSalt, byte[] hmacSalt, byte[] iv)
			throws CryptorException {
		return encryptData(plaintext, new PasswordKey(keyForPassword(password,
				encryptionSalt), encryptionSalt), new PasswordKey(
				keyForPassword(password, hmacSalt), hmacSalt), iv);
	}

	@Override
	public byte[] encryptData(byte[] plaintext, PasswordKey encryptionKey,
			PasswordKey hmacKey) throws CryptorException {
		return encryptData(plaintext, encryptionKey, hmacKey,
				getSecureRandomData(AES256Ciphertext.IV_LENGTH));
	}

	/**
	 * Writes a password-based message whose header carries the salts of the
	 * two keys, so it decrypts with the password they were derived from.
	 */
	private byte[] encryptData(byte[] plaintext, PasswordKey encryptionKey,
			PasswordKey hmacKey, byte[] iv) throws CryptorException {
		// The header fields must be in place before the HMAC is computed, and setHmac must run
		// before getRawData because the raw output includes the HMAC.
		AES256Ciphertext output = new AES256v3Ciphertext(encrypt(plaintext,
				encryptionKey.getKey(), iv), encryptionKey.getSalt(),
				hmacKey.getSalt(), iv);
		output.setHmac(hmac(output.getDataToHMAC(), hmacKey.getKey()));
		return output.getRawData();
	}

	@Override
	public byte[] encryptData(byte[] plaintext, SecretKey encryptionKey,
			SecretKey hmacKey) throws CryptorException {
		byte[] iv = getSecureRandomData(AES256Ciphertext.IV_LENGTH);
		// Uses the constructor without salts, so the message is not password-based and the
		// password overload of decryptData rejects it.
		AES256Ciphertext output = new AES256v3Ciphertext(encrypt(plaintext,
				encryptionKey, iv), iv);
		output.setHmac(hmac(output.getDataToHMAC(), hmacKey));
		return output.getRawData();
	}

	@Override
	public byte[] decryptData(byte[] ciphertext, char[] password)
			throws CryptorException, InvalidHMACException {
		AES256Ciphertext input = new AES256v3Ciphertext(ciphertext);
		// A key-based message has no salts from which the keys could be derived again.
		if (!input.isPasswordBased()) {
			throw new InvalidDataException(
					"Ciphertext was not encrypted with a password.");
		}
		// Each key is derived from the salt stored for it in the header.
		return decrypt(input,
				keyForPassword(password, input.getEncryptionSalt()),
				keyForPassword(password, input.getHmacSalt()));
	}

	@Override
	public byte[] decryptData(byte[] ciphertext, SecretKey encryptionKey,
			SecretKey hmacKey) throws CryptorException, InvalidHMACException {
		return decrypt(new AES256v3Ciphertext(ciphertext), encryptionKey,
				hmacKey);
	}

	/**
	 * Checks the HMAC before anything is decrypted.
	 */
	private byte[] decrypt(AES256Ciphertext input, SecretKey encryptionKey,
			SecretKey hmacKey) throws CryptorException {
		// Compared in constant time, so the comparison does not tell how many
		// leading bytes matched.
		if (!MessageDigest.isEqual(hmac(input.getDataToHMAC(), hmacKey),
				input.getHmac())) {
			// Raised for a wrong password or key as well as for altered data; no decryption is
			// attempted.
			throw new InvalidHMACException("Incorrect HMAC value.");
		}
		try {
			Cipher cipher = Cipher.getInstance(AES_CIPHER_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, encryptionKey,
					new IvParameterSpec(input.getIv()));
			// doFinal also strips the padding; bad padding surfaces as a GeneralSecurityException
			// and becomes a CryptorException.
			return cipher.doFinal(input.getCiphertext());
		} catch (GeneralSecurityException e) {
			throw new CryptorException("Failed to decrypt message.", e);
		}
	}

	private static byte[] encrypt(byte[] plaintext, SecretKey encryptionKey,
			byte[] iv) throws CryptorException {
		try {
			Cipher cipher = Cipher.getInstance(AES_CIPHER_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, encryptionKey,
					new IvParameterSpec(iv));
			return cipher.doFinal(plaintext);
		} catch (GeneralSecurityException e) {
			throw new CryptorException("Failed to encrypt message.", e);
		}
	}

	private static byte[] hmac(byte[] data, SecretKey hmacKey)
			throws CryptorException {
		try {
			// A new Mac is made on every call because Mac instances are not thread-safe; encrypt
			// and decrypt do the same with Cipher.
			Mac mac = Mac.getInstance(HMAC_ALGORITHM);
			mac.init(hmacKey);
			return mac.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new CryptorException("Failed to generate HMAC.", e);
		}
	}

	private static byte[] getSecureRandomData(int length) {
		byte[] result = new byte[length];
		// For a length of zero, this returns an empty array.
		SECURE_RANDOM.nextBytes(result);
		return result;
	}
}
