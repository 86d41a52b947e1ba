/*
 * Maps SerializableObject trees to and from org.json objects, using each object's FieldMappings
 * and a ClassConverter for leaf values. Both directions walk the tree breadth-first with a work
 * queue of QueueEntry pairs instead of recursion. A nested object is created, attached to its
 * parent and queued first; its own fields are filled when it is dequeued. Because parents hold
 * references to these children, the returned root is complete only once the queue drains.
 * INLINE_OBJECT fields are flattened: the nested object shares its parent's JSON object instead of
 * living under its own key.
 */
package com.garnotec.android.sdk.json;

import com.garnotec.android.sdk.lang.ClassConverter;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.FieldPersistence;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.lang.SimpleClassConverter;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONSerializer implements ObjectSerializer<JSONObject> {

    public final static int JSON_SERIALIZER_FLAG = 0x02; 
    
    public JSONSerializer() {
    }
    
    /**
     * Pairs a JSON object with the SerializableObject that is read from or written to it; inline
     * children produce several entries that share one JSON object.
     */
    private static final class QueueEntry {
        public final JSONObject JsonObject;
        public final SerializableObject SerializableObject;
        
        public QueueEntry(JSONObject moveJsonObject, SerializableObject moveSerializableObject) {
            JsonObject = moveJsonObject;
            SerializableObject = moveSerializableObject;
        }
    }
    
    @Override
    public <T extends SerializableObject> T deserialize(T result, JSONObject source, ClassConverter converter) throws SerializationException, NumberFormatException {
        // Starts with the root; nested objects found while walking the mappings are appended to
        // the end, which gives breadth-first order.
        LinkedList<QueueEntry> serializationQueue = new LinkedList<QueueEntry>();
        serializationQueue.add(new QueueEntry(source, result));
        Object value;
        
        while(!serializationQueue.isEmpty()) {
            QueueEntry entry = serializationQueue.removeFirst();
            for (FieldMapping mapping : entry.SerializableObject.getMappings(this)) {
                value = null;
                // opt returns null for a missing key, so an absent field and an explicit JSON null
                // are handled alike below.
                Object source_value = entry.JsonObject.opt(mapping.FieldName);
                // Inline objects are checked before the null test, so they are created even when
                // the JSON has no key with their name. Their fields are read from the parent's
                // JSON object: for {"id":1,"x":2}, an inline child with a field x gets 2.
                if (SerializableObject.class.isAssignableFrom(mapping.FieldClass) && mapping.Persistence == FieldPersistence.INLINE_OBJECT) {
                    value = entry.SerializableObject.createInstance(mapping);
                    serializationQueue.add(new QueueEntry(entry.JsonObject, (SerializableObject)value));
                } else if (source_value == null || JSONObject.NULL.equals(source_value)) {
                    // A missing REQUIRED field aborts the whole deserialization. Any other missing
                    // field skips setField, so the object keeps whatever value it already had.
                    if (mapping.Persistence == FieldPersistence.REQUIRED) {
                        throw new SerializationException(SerializationException.ErrorCode.MISSING_NON_OPTIONAL_FIELD, mapping.FieldName);
                    }
                    continue;
                } else if (source_value instanceof JSONObject && SerializableObject.class.isAssignableFrom(mapping.FieldClass)) {
                    value = entry.SerializableObject.createInstance(mapping);
                    serializationQueue.add(new QueueEntry((JSONObject)source_value, (SerializableObject) value));
                } else if (source_value instanceof JSONArray) {
                    JSONArray array = (JSONArray) source_value;                    
                    // A JSON array can only fill an array-typed field; any other field type fails
                    // here, before the converter is asked.
                    if(!mapping.FieldClass.isArray()) {
                        throw new SerializationException(SerializationException.ErrorCode.FIELD_IS_NOT_ARRAY, mapping.FieldName);
                    }
                    // Simple element types are converted one by one into an array sized to the
                    // JSON array.
                    if (SimpleClassConverter.isSimpleType(mapping.FieldClass.getComponentType())) {
                        value = SimpleClassConverter.createSimpleArray(mapping.FieldClass.getComponentType(), array.length());
                        for (int i = 0; i < array.length(); i++) {
                            ((Object[])value)[i] = converter.convert(array.opt(i), mapping.FieldClass.getComponentType());
                        }
                    } else if (SerializableObject.class.isAssignableFrom(mapping.FieldClass.getComponentType())) {
                        // The first element decides whether this is an object array; any
                        // non-object element throws. An empty array leaves value null, so
                        // setField receives null.
                        if (array.opt(0) instanceof JSONObject) {
                            value = entry.SerializableObject.createArray(mapping, array.length());
                            for (int i = 0; i < array.length(); i++) {
                                if (!(array.opt(i) instanceof JSONObject)) {
                                    throw new SerializationException(SerializationException.ErrorCode.ARRAY_VALUE_IS_NOT_OBJECT, mapping.FieldName);
                                }
                                ((SerializableObject[])value)[i] = entry.SerializableObject.createInstance(mapping);
                                serializationQueue.add(new QueueEntry(array.optJSONObject(i), ((SerializableObject[])value)[i]));
                            }
                        } else if (array.length() > 0) {
                            throw new SerializationException(SerializationException.ErrorCode.ARRAY_VALUE_IS_NOT_OBJECT, mapping.FieldName);
                        }
                    } else if (converter.canConvert(JSONArray.class, mapping.FieldClass)) {
                        value = converter.convert(array, mapping.FieldClass);
                    } else if (converter.canConvert(String.class, mapping.FieldClass.getComponentType())) {
                        value = Array.newInstance(mapping.FieldClass.getComponentType(), array.length());
                        for (int i = 0; i < array.length(); i++) {
                            ((Object[])value)[i] = converter.convert(array.opt(i), mapping.FieldClass.getComponentType());
                        }
                    }
                } else if (converter.canConvert(source_value.getClass(), mapping.FieldClass)) {
                    // Any remaining value, such as a number, string or boolean, or a JSONObject
                    // for a non-serializable field, goes through the converter keyed by its
                    // runtime class.
                    value = converter.convert(source_value, mapping.FieldClass);
                } else {
                    throw new SerializationException(SerializationException.ErrorCode.CANT_CONVERT_VALUE, mapping.FieldName);
                }
                // Reached for every mapping not skipped by continue, including the array cases
                // that left value null.
                entry.SerializableObject.setField(mapping, value);
            }
        }
        return result;
    }

    @Override
    public <T extends SerializableObject> JSONObject serialize(T source, ClassConverter converter) throws SerializationException, NumberFormatException {
        // The root JSON object is returned; every nested JSON object created below is linked into
        // it before it is filled.
        JSONObject result = new JSONObject();
        FieldMapping[] mappings;
        Object obj;
        LinkedList<QueueEntry> serializationQueue = new LinkedList<QueueEntry>();
        serializationQueue.add(new QueueEntry(result, source));
        
        while(!serializationQueue.isEmpty()) {
            QueueEntry entry = serializationQueue.removeFirst();
            mappings = entry.SerializableObject.getMappings(this);
            try {
                for (FieldMapping mapping : mappings) {
                    obj = entry.SerializableObject.getField(mapping);
                    // Null fields are written as an explicit JSON null, except inline ones, which
                    // are not written at all.
                    if (obj == null) {
                        obj = JSONObject.NULL;
                    } else if (!SimpleClassConverter.isSimpleType(mapping.FieldClass)) {
                        if (SerializableObject.class.isAssignableFrom(mapping.FieldClass)) {
                            JSONObject subResult;
                            // An inline child writes its fields into the parent's JSON object, so
                            // the parent adds no key for it. Otherwise a fresh JSON object is put
                            // under the field name and filled later.
                            if (mapping.Persistence == FieldPersistence.INLINE_OBJECT) {
                                subResult = entry.JsonObject;
                            } else {
                                subResult = new JSONObject();
                            }
                            serializationQueue.add(new QueueEntry(subResult, (SerializableObject)obj));
                            obj = subResult;
                        } else if (!mapping.FieldClass.isArray()) {
                            // String conversion is preferred over JSONObject when the converter
                            // supports both.
                            if (converter.canConvert(mapping.FieldClass, String.class)) {
                                obj = converter.convert(obj, String.class);
                            } else if (converter.canConvert(mapping.FieldClass, JSONObject.class)) {
                                obj = converter.convert(obj, JSONObject.class);
                            } else {
                                throw new SerializationException(SerializationException.ErrorCode.CANT_CONVERT_VALUE, mapping.FieldName);
                            }
                        } else {
                            JSONArray arr;
                            if (SimpleClassConverter.isSimpleType(mapping.FieldClass.getComponentType())) {
                                // Simple element arrays are copied directly, which requires the
                                // field value to be an object array such as Integer[].
                                arr = new JSONArray(Arrays.asList((Object[])obj));
                            } else if (SerializableObject.class.isAssignableFrom(mapping.FieldClass.getComponentType())){
                                arr = new JSONArray();
                                JSONObject item;
                                for (int i = 0; i < ((SerializableObject[])obj).length; i++) {
                                    // Each element gets an empty JSON object placed in the array
                                    // at once, which keeps the element order; the object is filled
                                    // when its entry is dequeued.
                                    arr.put(item = new JSONObject());
                                    serializationQueue.add(new QueueEntry(item, ((SerializableObject[])obj)[i]));
                                }
                            } else if (converter.canConvert(mapping.FieldClass.getComponentType(), String.class)) {
                                arr = new JSONArray();
                                for (int i = 0; i < ((Object[])obj).length; i++) {
                                    arr.put(converter.convert(((Object[])obj)[i], String.class));
                                }
                            } else {
                                throw new SerializationException(SerializationException.ErrorCode.CANT_CONVERT_VALUE, mapping.FieldName);
                            }
                            obj = arr;
                        }
                    }
                    if (mapping.Persistence != FieldPersistence.INLINE_OBJECT)
                        entry.JsonObject.put(mapping.FieldName, obj);
                }
            } catch (JSONException e) {
                // Any JSONException raised while putting values is reported as a source data
                // error, with the cause kept.
                throw new SerializationException(SerializationException.ErrorCode.SOURCE_DATA_ERROR, e);
            }
        }
        return result;
    }
}
