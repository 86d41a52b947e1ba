package com.garnotec.android.sdk.content;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.garnotec.android.sdk.app.EMCApplication;
import com.garnotec.android.sdk.io.IOUtils;
import com.garnotec.android.sdk.lang.ClassConverter;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.security.JNCryptor.AES256JNCryptor;
import com.garnotec.android.sdk.security.JNCryptor.CryptorException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * SerializablePreferences whose values are stored as Base64 of RNCryptor v3 messages. Keys stay
 * plain text.
 *
 * The two keys are derived once, here in the constructor: the password is a random secret made at
 * the first use and kept in the folder that backups leave out, so it stays the same across
 * restarts and updates of one installation, and the salts come from a digest of the store name.
 */
public class EncryptedPreferences extends SerializablePreferences {

    private final AES256JNCryptor cryptor = new AES256JNCryptor();
    private final SecretKey encryptionKey;
    private final SecretKey hmacKey;

    public EncryptedPreferences(String name, ObjectSerializer<String> serializer, ClassConverter converter)
            throws IOException, PackageManager.NameNotFoundException, GeneralSecurityException {
        super(name, serializer, converter);
        char[] password = Base64.encodeToString(installSecret(EMCApplication.i()), Base64.NO_WRAP).toCharArray();
        byte[] salts = MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8));
        try {
            encryptionKey = cryptor.keyForPassword(password, Arrays.copyOfRange(salts, 0, 8));
            hmacKey = cryptor.keyForPassword(password, Arrays.copyOfRange(salts, 8, 16));
        } catch (CryptorException e) {
            throw new GeneralSecurityException(e);
        }
    }

    private static synchronized byte[] installSecret(Context context) throws IOException {
        File file = new File(context.getNoBackupFilesDir(), "emc_pref_secret");
        if (file.exists()) {
            return IOUtils.readFile(file);
        }
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        IOUtils.writeFile(file, secret);
        return secret;
    }

    /**
     * An encryption failure cannot be reported to the editor's callers, so it is thrown unchecked.
     */
    @Override
    protected String encode(String value) {
        try {
            return Base64.encodeToString(cryptor.encryptData(value.getBytes(StandardCharsets.UTF_8), encryptionKey, hmacKey), Base64.NO_WRAP);
        } catch (CryptorException e) {
            throw new RuntimeException("Could not encrypt preference value", e);
        }
    }

    /**
     * A value that is not Base64 or does not decrypt with this store's keys reads as absent.
     */
    @Override
    protected String decode(String value) {
        try {
            return new String(cryptor.decryptData(Base64.decode(value, Base64.NO_WRAP), encryptionKey, hmacKey), StandardCharsets.UTF_8);
        } catch (CryptorException | IllegalArgumentException e) {
            ServiceLog.w("EncryptedPreferences", "Could not decrypt a stored value", e);
            return null;
        }
    }
}
