/*
 * Adapts JSONSerializer to JSON text. deserialize parses the string into a JSONObject and hands it
 * to the wrapped serializer, and serialize renders the wrapped serializer's JSONObject with
 * toString. All field mapping and conversion rules are those of JSONSerializer.
 */
package com.garnotec.android.sdk.json;

import com.garnotec.android.sdk.lang.ClassConverter;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.util.ClassWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONStringSerializer extends ClassWrapper<JSONSerializer> implements ObjectSerializer<String> {

    public JSONStringSerializer() {
        super(new JSONSerializer());
    }

    @Override
    public <T extends SerializableObject> T deserialize(T result, String source, ClassConverter converter) throws SerializationException {
        try {
            return wrappedInstance.deserialize(result, new JSONObject(source), converter);
        } catch (JSONException e) {
            // Text that does not parse as a JSON object becomes a source data error; the parser's
            // exception is not attached.
            throw new SerializationException(SerializationException.ErrorCode.SOURCE_DATA_ERROR);
        }
    } 

    @Override
    public <T extends SerializableObject> String serialize(T result, ClassConverter converter) throws SerializationException {
        return wrappedInstance.serialize(result, converter).toString();
    }

}
