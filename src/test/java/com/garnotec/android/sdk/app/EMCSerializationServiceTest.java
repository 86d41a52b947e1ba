/*
 * Tests EMCSerializationService.deserialize with a subclass that builds an Item for each JSON
 * object and attaches two decorators. A JSON array and a lone JSON object both append to the same
 * caller's list. The assertions expect each object to pass through the decorators in attach order
 * before its fields land on the Item. Text that is not JSON must fail with SerializationException.
 */
package com.garnotec.android.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EMCSerializationServiceTest {

    /**
     * A minimal serializable with one required and one optional String field; setField and
     * getField route by field name, so any name other than "name" goes to tag.
     */
    public static final class Item extends RuntimeObjectBase implements SerializableObject {
        String name, tag;

        @Override
        public SerializableObject createInstance(FieldMapping fmap) {
            return null;
        }

        @Override
        public SerializableObject[] createArray(FieldMapping child, int capacity) {
            return null;
        }

        @Override
        public void setField(FieldMapping fMap, Object source) {
            if ("name".equals(fMap.FieldName)) name = (String) source;
            else tag = (String) source;
        }

        @Override
        public Object getField(FieldMapping fMap) {
            return "name".equals(fMap.FieldName) ? name : tag;
        }

        @Override
        public FieldMapping[] getMappings(ObjectSerializer<?> ctx) {
            return FieldMapping.Builder.merge(FieldMapping.Builder.req(String.class, "name"),
                    FieldMapping.Builder.opt(String.class, "tag"));
        }
    }

    /** Appends its mark to "tag", so the result shows which decorators ran and in what order. */
    private static final class Decorator implements EMCDataDecorator {
        final String mark;

        Decorator(String mark) {
            this.mark = mark;
        }

        @Override
        public JSONObject createEmptyObject(EMCServiceRequest request) {
            return null;
        }

        @Override
        public void decorateObject(JSONObject json, EMCServiceRequest request) {
            try {
                // optString gives an empty string when tag is absent, so for {"name":"x"}
                // decorator a writes "a1" (the request prints as 1), and b then writes "a1b1".
                json.put("tag", json.optString("tag") + mark + request);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static final class Service extends EMCSerializationService {
        Service() {
            super(1);
            // The assertions expect a's mark before b's, so these two lines fix the expected order
            // of marks in tag.
            attachDecorator(new Decorator("a"));
            attachDecorator(new Decorator("b"));
        }

        @Override
        protected SerializableObject createObject(Class<? extends SerializableObject> target) {
            // Returns a fresh Item on every call, so no two list entries share state.
            return new Item();
        }

        @Override
        public EMCServiceResponse executeRequest(EMCServiceRequest request) {
            return null;
        }

        @Override
        protected String logName() {
            return "TEST";
        }
    }

    private final EMCServiceRequest request = new EMCServiceRequest() {
        @Override
        public String toString() {
            // Decorators append the request's string form, so each decoration adds its mark
            // followed by 1.
            return "1";
        }
    };

    @Test
    public void deserializesListOrSingleObjectThroughDecoratorsInAttachOrder() throws Exception {
        Service service = new Service();
        List<Item> items = new ArrayList<>();
        service.deserialize(request, Item.class, "[{\"name\":\"x\"},{\"name\":\"y\",\"tag\":\"t\"}]", items, null);
        // A lone object, not wrapped in an array, is appended after the two from the array, giving
        // three.
        service.deserialize(request, Item.class, "{\"name\":\"z\"}", items, null);
        assertEquals(3, items.size());
        assertEquals("x", items.get(0).name);
        assertEquals("a1b1", items.get(0).tag);
        assertEquals("y", items.get(1).name);
        // An existing tag keeps its value and the marks follow it: t, then a1, then b1.
        assertEquals("ta1b1", items.get(1).tag);
        assertEquals("z", items.get(2).name);

        assertThrows(SerializationException.class,
                () -> service.deserialize(request, Item.class, "<html>", items, null));
    }
}
