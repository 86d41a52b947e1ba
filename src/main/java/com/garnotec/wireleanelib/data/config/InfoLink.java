/*
 * Describes a server-provided link: an icon name, a translated URL and title, and an optional id
 * and tag, all filled from JSON through getMappings and setField. The getters turn the raw fields
 * into values ready for use. getIcon resolves the icon name to a drawable with a fallback, getUri
 * parses the translated URL, and getTitle returns the title as text. getId and getTag pass their
 * strings through SafeValue.ofString. The Fields constants link each mapping to its branch in
 * setField and getField.
 */
package com.garnotec.wireleanelib.data.config;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.lang.TranslatedText;
import com.garnotec.android.sdk.util.SafeValue;

/**
 * Server provided links.
 */
public final class InfoLink extends RuntimeObjectBase implements SerializableObject {
    /**
     * One req call registers two TranslatedText keys, url and title, and one opt call registers
     * two String keys, id and tag, so a single builder call can cover several names of the same
     * type.
     */
    static final FieldMapping[] JSON_MAPPINGS;

    static {
        JSON_MAPPINGS = FieldMapping.Builder.merge(
                /** @see Fields#ICON */
                FieldMapping.Builder.req(String.class, Fields.ICON),
                /** @see Fields#URL */
                /** @see Fields#TITLE */
                FieldMapping.Builder.req(TranslatedText.class, Fields.URL, Fields.TITLE),
                /** @see Fields#ID */
                /** @see Fields#TAG */
                FieldMapping.Builder.opt(String.class, Fields.ID, Fields.TAG)
        );
    }

    /** Icon drawable resource name */
    String icon;
    /** Universal resource identifier. */
    TranslatedText url;
    /** Human readable title */
    TranslatedText title;
    /** Optional identifier */
    String id;
    /** Optional link tag */
    String tag;

    public InfoLink() {
    }

    @Override
    public FieldMapping[] getMappings(ObjectSerializer<?> serializer) throws SerializationException {
        if (!(serializer instanceof JSONSerializer)) {
            // The serializer's class name goes into the error, so the rejected format can be
            // identified.
            throw new SerializationException(SerializationException.ErrorCode.UNSUPPORTED_FORMAT, serializer.getClass().toString());
        }
        return JSON_MAPPINGS;
    }

    @Override
    public void setField(FieldMapping fieldMapping, Object o) throws SerializationException {
        switch (fieldMapping.FieldName) {
            case Fields.ICON:
                icon = (String) o;
                break;
            case Fields.URL:
                url = (TranslatedText) o;
                break;
            case Fields.TITLE:
                title = (TranslatedText) o;
                break;
            case Fields.ID:
                // id and tag are optional in the mapping and may stay null; their getters pass
                // them through SafeValue.ofString.
                id = (String) o;
                break;
            case Fields.TAG:
                tag = (String) o;
                break;
            default:
                throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, fieldMapping.FieldName);
        }
    }

    @Override
    public Object getField(FieldMapping fieldMapping) throws SerializationException {
        switch (fieldMapping.FieldName) {
            case Fields.ICON:
                return icon;
            case Fields.URL:
                return url;
            case Fields.TITLE:
                return title;
            case Fields.ID:
                return id;
            case Fields.TAG:
                return tag;
            default:
                throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, fieldMapping.FieldName);
        }
    }

    @Override
    public SerializableObject createInstance(FieldMapping fieldMapping) throws SerializationException {
        // No field here is a nested serializable object, so both factory methods fail with
        // CANT_CREATE_INSTANCE.
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, fieldMapping.FieldName);
    }

    @Override
    public SerializableObject[] createArray(FieldMapping fieldMapping, int i) throws SerializationException {
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, fieldMapping.FieldName);
    }

    /**
     * Looks up the drawable named by the icon field.
     * Falls back to the drawable named "unknown" if not found.
     */
    public Drawable getIcon() {
        // If no drawable is found for the name, a second lookup of "unknown" is made; that result
        // is returned as it is, even if it is also null.
        Drawable result = ResourceUtils.getDrawableByName(SafeValue.ofString(icon));
        return result != null ? result : ResourceUtils.getDrawableByName("unknown");
    }

    public Uri getUri() {
        // Parses the string form of the translated URL; url must be set before this is called,
        // otherwise it throws NullPointerException.
        return Uri.parse(url.toString());
    }

    public String getTitle() {
        // title must be set before this is called, or it throws NullPointerException.
        return title.toString();
    }

    public String getId() {
        return SafeValue.ofString(id);
    }

    public String getTag() {
        return SafeValue.ofString(tag);
    }

    /**
     * The values are the JSON keys and the switch case labels, so they must remain compile-time
     * constants; changing one changes the JSON that is accepted.
     */
    static final class Fields {
        public static final String ICON = "icon";
        public static final String URL = "url";
        public static final String TITLE = "title";
        public static final String ID = "id";
        public static final String TAG = "tag";
    }
}
