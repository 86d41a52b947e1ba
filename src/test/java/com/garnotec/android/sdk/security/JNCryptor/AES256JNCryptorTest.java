/*
 * Decrypts two RNCryptor v3 password test vectors with AES256JNCryptor and checks that the HMAC
 * check refuses a wrong password.
 */
package com.garnotec.android.sdk.security.JNCryptor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class AES256JNCryptorTest {

    /** RNCryptor v3 password vector "One byte": password "thepassword", plaintext 01. */
    private static final String ONE_BYTE = "03010001020304050607010203040506070802030405060708090a0b0c0d0e0f"
            + "0001a1f8730e0bf480eb7b70f690abf21e029514164ad3c474a51b30c7eaa1ca545b7de3de5b010acbad0a9a13857df696a8";

    /** RNCryptor v3 password vector "Multibyte password": the password is four CJK characters. */
    private static final String MULTIBYTE = "03010304050607000102040506070801020305060708090a0b0c0d0e0f000102"
            + "03048a9e08bdec1c4bfe13e81fb85f009ab3ddb91387e809c4ad86d9e8a6014557716657bd317d4bb6a7644615b3de402341";

    @Test
    public void decryptsPublishedPasswordVectorsAndRefusesAWrongPassword() throws Exception {
        AES256JNCryptor cryptor = new AES256JNCryptor();

        assertArrayEquals(hex("01"), cryptor.decryptData(hex(ONE_BYTE), "thepassword".toCharArray()));
        // The password is passed as chars; turning them into key bytes is the cryptor's work.
        assertArrayEquals(hex("23456789abcdef0123456701"),
                cryptor.decryptData(hex(MULTIBYTE), "\u4e2d\u6587\u5bc6\u7801".toCharArray()));

        // This password differs from the right one only in its last character, which is enough for
        // the HMAC check to fail.
        assertThrows(InvalidHMACException.class,
                () -> cryptor.decryptData(hex(ONE_BYTE), "thepasswore".toCharArray()));
    }

    private static byte[] hex(String s) {
        // Two hex digits make one byte; an odd final digit is ignored.
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // parseInt gives 0 to 255 and the cast keeps the low eight bits, so "ff" becomes -1.
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
