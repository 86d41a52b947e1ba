/*
 * Turns a tree of POI filter category definitions into a flat set of named string arrays that a
 * serializer can write out. The constructor walks the tree breadth-first from the given root. Each
 * category that has a transfer name and at least one filter definition adds its chosen filter
 * values to dynamicVals under that name, plus a matching optional mapping in dynamicMappings. The
 * serializer then reads the values back by field name through getMappings and getField. The object
 * works in write direction only: setField, createInstance and createArray all throw.
 */
package com.garnotec.wireleanelib.data.poi;

import android.text.TextUtils;

import com.garnotec.android.sdk.data.poi.POIFilter;
import com.garnotec.android.sdk.data.poi.POIFilterCategoryDefinition;
import com.garnotec.android.sdk.data.poi.POIFilterDefinition;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Filter whose serializable fields are not fixed but built at construction from the category tree
 * it is given.
 */
public class WirelanePOIFilter extends POIFilter {
    public static final String PROVIDER_FILTER_ID = "charging_provider";

    /**
     * Maps each category transfer name to the filter values chosen for it, and getField reads from
     * here. A later category with the same transfer name replaces the earlier entry.
     */
    private final HashMap<String,String[]> dynamicVals=new HashMap<>();
    /**
     * Starts empty and grows by one optional String[] mapping for each category that qualifies in
     * the constructor. It is returned unchanged by getMappings.
     */
    private FieldMapping[] dynamicMappings = new FieldMapping[]{};
    /**
     * The tree is walked with a FIFO queue, so the categories are visited level by level. Children
     * are queued only after their parent has been handled.
     */
    public WirelanePOIFilter(POIFilterCategoryDefinition filter){
        final LinkedList<POIFilterCategoryDefinition> queue =
                new LinkedList<POIFilterCategoryDefinition>();
        queue.add(filter);
        while (!queue.isEmpty()){
            final POIFilterCategoryDefinition current  = queue.removeFirst();
            final POIFilterDefinition[] definitions = current.getFilters();
            // A category needs both a non-empty transfer name and a non-empty filters array to be
            // exported. A category without filters is still walked for its children.
            if (!TextUtils.isEmpty(current.getTransfer_name()) && definitions != null && definitions.length>0){
                dynamicVals.put(current.getTransfer_name(),getFiltersValsAsArray(definitions));
                // The mapping uses the same name as the dynamicVals key, so getField can look the
                // value up by field.FieldName.
                dynamicMappings = FieldMapping.Builder.merge(dynamicMappings, FieldMapping.Builder.opt(String[].class,current.getTransfer_name()));
            }
            final POIFilterCategoryDefinition[] categories = current.getCategories();
            if (categories!=null && categories.length>0)  queue.addAll(Arrays.asList(categories));
        }
    }

    /**
     * Picks one value per definition: the enabled value when getValue() is true, the disabled
     * value otherwise, and drops empty ones. For example, defs {true, "ac", "x"} and {false, "dc",
     * ""} give ["ac"]. The result can be an empty array.
     */
    private String[] getFiltersValsAsArray(POIFilterDefinition[] filtrDefs) {
        final ArrayList<String> vals = new ArrayList<>();
        for (POIFilterDefinition def : filtrDefs){
            final String value = def.getValue() ? def.getEnabled_value():def.getDisabled_value();
            if (!TextUtils.isEmpty(value)) vals.add(value);
        }
        final String[] valsArr = new String[vals.size()];
        vals.toArray(valsArr);
        return valsArr;
    }

    /**
     * Returns the mappings built in the constructor for any serializer type.
     */
    @Override
    public FieldMapping[] getMappings(ObjectSerializer<?> serializer) throws SerializationException {
        return dynamicMappings;
    }

    @Override
    public void setField(FieldMapping field, Object o) throws SerializationException {
        throw new SerializationException(
                SerializationException.ErrorCode.OBJECT_IS_NOT_DESERIALIZABLE,
                field.FieldName
        );
    }

    /**
     * Returns null for a name that has no entry in dynamicVals.
     */
    @Override
    public Object getField(FieldMapping field) throws SerializationException {
        return dynamicVals.get(field.FieldName);
    }

    @Override
    public SerializableObject createInstance(FieldMapping field) throws SerializationException {
        throw new SerializationException(
                SerializationException.ErrorCode.CANT_CREATE_INSTANCE,
                field.FieldName
        );
    }

    @Override
    public SerializableObject[] createArray(FieldMapping field, int capacity) throws SerializationException {
        throw new SerializationException(
                SerializationException.ErrorCode.CANT_CREATE_INSTANCE,
                field.FieldName
        );
    }
}
