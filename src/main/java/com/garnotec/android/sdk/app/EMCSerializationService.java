package com.garnotec.android.sdk.app;

import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.ClassConverter;
import com.garnotec.android.sdk.lang.MergeClassConverter;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Service that turns JSON bodies into objects made by createObject. Attached decorators see each
 * JSON object, in attach order, before it is deserialized.
 */
public abstract class EMCSerializationService extends EMCService {
    private final List<EMCDataDecorator> decorators = new CopyOnWriteArrayList<>();

    protected EMCSerializationService(int threadCount) {
        super(threadCount);
    }

    protected void attachDecorator(EMCDataDecorator decorator) {
        decorators.add(decorator);
    }

    /**
     * Creates the top-level object that deserialize fills.
     */
    protected abstract SerializableObject createObject(Class<? extends SerializableObject> target) throws SerializationException;

    protected <T extends SerializableObject> T deserialize(EMCServiceRequest request, Class<T> cls, String body) throws SerializationException {
        return deserialize(request, cls, body, null);
    }

    /**
     * A null converter means MergeClassConverter.SHARED. A body that is no JSON object throws
     * SOURCE_DATA_ERROR.
     */
    protected <T extends SerializableObject> T deserialize(EMCServiceRequest request, Class<T> cls, String body, ClassConverter converter) throws SerializationException {
        try {
            return fill(request, cls, new JSONObject(body), converter);
        } catch (JSONException e) {
            throw new SerializationException(SerializationException.ErrorCode.SOURCE_DATA_ERROR, e);
        }
    }

    /**
     * Adds one object per JSON object of the body to out, in body order. The body is an array or
     * a single object. When it holds no object, each decorator's non-null empty object is used
     * instead.
     */
    protected <T extends SerializableObject> void deserialize(EMCServiceRequest request, Class<T> cls, String body, List<T> out, ClassConverter converter) throws SerializationException {
        List<JSONObject> objects = new ArrayList<>();
        try {
            Object json = new JSONTokener(body).nextValue();
            if (json instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) json).length(); i++) {
                    objects.add(((JSONArray) json).getJSONObject(i));
                }
            } else if (json instanceof JSONObject) {
                objects.add((JSONObject) json);
            } else {
                throw new SerializationException(SerializationException.ErrorCode.SOURCE_DATA_ERROR, "Body is no JSON array or object");
            }
        } catch (JSONException e) {
            throw new SerializationException(SerializationException.ErrorCode.SOURCE_DATA_ERROR, e);
        }
        if (objects.isEmpty()) {
            for (EMCDataDecorator decorator : decorators) {
                JSONObject empty = decorator.createEmptyObject(request);
                if (empty != null) {
                    objects.add(empty);
                }
            }
        }
        for (JSONObject object : objects) {
            out.add(fill(request, cls, object, converter));
        }
    }

    protected JSONObject serialize(SerializableObject source) throws SerializationException {
        return new JSONSerializer().serialize(source, MergeClassConverter.SHARED);
    }

    /**
     * Decorates json, then fills a new object from it.
     */
    private <T extends SerializableObject> T fill(EMCServiceRequest request, Class<T> cls, JSONObject json, ClassConverter converter) throws SerializationException {
        for (EMCDataDecorator decorator : decorators) {
            decorator.decorateObject(json, request);
        }
        T result = cls.cast(createObject(cls));
        return new JSONSerializer().deserialize(result, json, converter == null ? MergeClassConverter.SHARED : converter);
    }
}
