package com.garnotec.android.sdk.content;

import android.content.Context;
import android.content.SharedPreferences;

import com.garnotec.android.sdk.app.EMCApplication;
import com.garnotec.android.sdk.lang.ClassConverter;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;

/**
 * A store of strings, booleans and serialized objects, kept in the private SharedPreferences file
 * of the given name. Objects are stored as the text of the serializer, and booleans as "true" or
 * "false". Every value passes through encode before it is written and through decode when read.
 */
public abstract class SerializablePreferences {

    private final SharedPreferences prefs;
    private final ObjectSerializer<String> serializer;
    private final ClassConverter converter;

    public SerializablePreferences(String name, ObjectSerializer<String> serializer, ClassConverter converter) {
        this.prefs = EMCApplication.i().getSharedPreferences(name, Context.MODE_PRIVATE);
        this.serializer = serializer;
        this.converter = converter;
    }

    /**
     * Turns a value into the text that is stored.
     */
    protected abstract String encode(String value);

    /**
     * Turns stored text back into the value, or returns null when that is not possible.
     */
    protected abstract String decode(String value);

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    /**
     * Returns def when the key is absent or its value cannot be decoded.
     */
    public String getString(String key, String def) {
        String value = prefs.getString(key, null);
        if(value == null) {
            return def;
        }
        value = decode(value);
        return value != null ? value : def;
    }

    public boolean getBoolean(String key, boolean def) {
        String value = getString(key, null);
        return value != null ? Boolean.parseBoolean(value) : def;
    }

    /**
     * Fills target from the stored text. When the key is absent or its value cannot be decoded,
     * target is returned unchanged.
     */
    public <T extends SerializableObject> T deserialize(String key, T target) throws SerializationException {
        String value = getString(key, null);
        if(value == null) {
            return target;
        }
        return serializer.deserialize(target, value, converter);
    }

    public SerializablePreferencesEditor edit() {
        return new SerializablePreferencesEditor(prefs.edit());
    }

    public SerializablePreferencesEditor serializableEdit() {
        return edit();
    }

    /**
     * Collects changes until commit (synchronous) or apply (asynchronous) writes them.
     */
    public class SerializablePreferencesEditor {

        private final SharedPreferences.Editor editor;

        private SerializablePreferencesEditor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        /**
         * A null value removes the key, as in SharedPreferences.
         */
        public SerializablePreferencesEditor putString(String key, String value) {
            editor.putString(key, value == null ? null : encode(value));
            return this;
        }

        public SerializablePreferencesEditor putBoolean(String key, boolean value) {
            return putString(key, Boolean.toString(value));
        }

        public <T extends SerializableObject> SerializablePreferencesEditor serialize(String key, T value) throws SerializationException {
            return putString(key, serializer.serialize(value, converter));
        }

        public boolean commit() {
            return editor.commit();
        }

        public void apply() {
            editor.apply();
        }
    }
}
