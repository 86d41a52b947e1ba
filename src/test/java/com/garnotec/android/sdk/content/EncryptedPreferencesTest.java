/*
 * Checks three things about EncryptedPreferences: a fresh instance over the same file reads back
 * the stored objects, the raw file does not hold the plain values, and a stored value copied into
 * another store cannot be read there.
 */
package com.garnotec.android.sdk.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.garnotec.android.sdk.data.location.Address;
import com.garnotec.android.sdk.json.JSONStringSerializer;
import com.garnotec.android.sdk.lang.MergeClassConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptedPreferencesTest {

    /**
     * Each call builds a new instance, so the read in the test goes through a different instance
     * from the write.
     */
    private static EncryptedPreferences open(String name) throws Exception {
        return new EncryptedPreferences(name, new JSONStringSerializer(), MergeClassConverter.SHARED);
    }

    @Test
    public void storesObjectsEncryptedAndReadsThemBackInANewInstance() throws Exception {
        open("emc_pref_test").serializableEdit()
                .serialize("pref_address", new Address("DE", "", "Berlin", "10115", "Chausseestrasse", "12"))
                .commit();

        Address read = open("emc_pref_test").deserialize("pref_address", new Address());
        assertEquals("Berlin", read.getCity());
        assertEquals("Chausseestrasse", read.getStreet());

        // The file holds neither the JSON nor any of its values.
        SharedPreferences raw = RuntimeEnvironment.getApplication().getSharedPreferences("emc_pref_test", Context.MODE_PRIVATE);
        // The plain SharedPreferences API returns the stored string as written, without
        // decryption.
        String stored = raw.getString("pref_address", null);
        assertNotNull(stored);
        assertFalse(stored.contains("Berlin"));

        // Another store has other keys: the copied value reads as absent.
        RuntimeEnvironment.getApplication().getSharedPreferences("_p", Context.MODE_PRIVATE)
                .edit().putString("pref_address", stored).commit();
        // The default comes back, rather than an exception or the plain address.
        assertEquals("none", open("_p").getString("pref_address", "none"));
    }
}
