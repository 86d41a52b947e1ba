package com.garnotec.android.sdk.security.JNCryptor;

import javax.crypto.SecretKey;

/**
 * Defines the contract for all JNCryptor implementations.
 */
public interface JNCryptor {
	/**
	 * The number which identifies the JNCryptor message version this class
	 * implements.
	 * 
	 * @return The version number implemented by this JNCryptor.
	 */
	int getVersionNumber();

	/**
	 * Gets the number of PBKDF2 iterations which will be applied.
	 * 
	 * @return
	 */
	int getPBKDFIterations();

	/**
	 * Sets the number of PBKDF2 iterations to be applied.
	 * 
	 * @param value
	 */
	void setPBKDFIterations(int value);

	/**
	 * Creates a password key pair for the specified password. The caller is
	 * responsible for securely erasing both password and key data entirely.
	 * 
	 * @param password
	 * @return newly created key pair
	 * @throws CryptorException
	 */
	PasswordKey getPasswordKey(char[] password) throws CryptorException;

	/**
	 * Encrypts a byte array and returns a JNCryptor message. Packs data into a
	 * message format, but does not Base-64 encode it.
	 * 
	 * @param plaintext
	 *            The plaintext you want to encrypt.
	 * @param password
	 *            The password for encryption
	 * @return A JNCryptor encrypted message.
	 * @throws CryptorException
	 */
	byte[] encryptData(byte[] plaintext, char[] password)
			throws CryptorException;

	/**
	 * Encrypts a byte array and returns a JNCryptor message. Packs data into a
	 * message format, but does not Base-64 encode it.
	 * 
	 * @param plaintext
	 *            The plaintext you want to encrypt.
	 * @param encryptionKey
	 *            Key to be used for AES256 encryption of the plaintext.
	 * @param hmacKey
	 *            Key to be used for HMAC SHA-256 authentication.
	 * @return A JNCryptor encrypted message.
	 * @throws CryptorException
	 */
	byte[] encryptData(byte[] plaintext, SecretKey encryptionKey,
			SecretKey hmacKey) throws CryptorException;

	/**
	 * Encrypts a byte array and returns a JNCryptor message. Packs data into a
	 * message format, but does not Base-64 encode it.
	 * 
	 * @param plaintext
	 *            Plaintext to encrypt.
	 * @param encryptionKey
	 *            Key pair for encrypting and decrypting the payload.
	 * @param hmacKey
	 *            Key pair for hashing and verifying the payload.
	 * @return A JNCryptor encrypted message.
	 * @throws CryptorException
	 */
	byte[] encryptData(byte[] plaintext, PasswordKey encryptionKey,
			PasswordKey hmacKey) throws CryptorException;

	/**
	 * Encrypts a byte array and returns a JNCryptor message. Packs data into a
	 * message format, but does not Base-64 encode it.
	 * 
	 * @param plaintext
	 *            The plaintext you want to encrypt.
	 * @param password
	 *            The password for encryption.
	 * @param encryptionSalt
	 *            8 bytes of data used as a salt for the encryption password.
	 * @param hmacSalt
	 *            8 bytes of data used as a salt for the HMAC password.
	 * @param iv
	 *            16 bytes of data used as a salt for IV generation.
	 * @return A JNCryptor encrypted message.
	 * @throws CryptorException
	 */
	byte[] encryptData(byte[] plaintext, char[] password,
			byte[] encryptionSalt, byte[] hmacSalt, byte[] iv)
			throws CryptorException;

	/**
	 * Decrypts a byte array in JNCryptor format, returning the original
	 * plaintext.
	 * 
	 * @param ciphertext
	 *            A properly-formatted data in JNCryptor format.
	 * @param password
	 *            The password which will be used for decryption.
	 * @return The decrypted plaintext.
	 * @throws CryptorException
	 */
	byte[] decryptData(byte[] ciphertext, char[] password)
			throws CryptorException, InvalidHMACException;

	/**
	 * Decrypts a byte array in JNCryptor format, returning the original
	 * plaintext.
	 * 
	 * In this approach, the decryption and hmac keys are explicitly specified.
	 * This approach *does not* use the encryption and hmac salt values embedded
	 * in the ciphertext message, nor does it use any PBKDF operation to
	 * transform a password into a key.
	 * 
	 * @param ciphertext
	 *            A properly-formatted data in JNCryptor format.
	 * @param encryptionKey
	 *            Key to be used for AES256 decryption of the ciphertext.
	 * @param hmacKey
	 *            Key to be used for HMAC SHA-256 authentication.
	 * @return The decrypted plaintext.
	 * @throws CryptorException
	 */
	byte[] decryptData(byte[] ciphertext, SecretKey encryptionKey,
			SecretKey hmacKey) throws CryptorException, InvalidHMACException;

	/**
	 * Creates a secret key based on a password and salt. The caller is
	 * responsible for securely erasing both password and key data entirely.
	 * 
	 * @param password
	 * @param salt
	 * @return a newly-created secret key
	 * @throws CryptorException
	 */
	SecretKey keyForPassword(char[] password, byte[] salt)
			throws CryptorException;
}
