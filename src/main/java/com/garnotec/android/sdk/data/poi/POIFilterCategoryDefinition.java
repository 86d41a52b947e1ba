/*
 * Holds one category node in a tree of point-of-interest filter definitions that a JSONSerializer
 * fills through FieldMapping entries. setField and getField pick a field by its JSON name and pass
 * unknown names to POIFilterElement, while createInstance and createArray build nested categories
 * and filters with this category as their parent. Once the tree is built, the query methods walk
 * this category and, where asked, its descendants to count modified or disabled filters, map
 * filters by id, or find a category or filter by key or value. canToggleFilter is the rule that
 * POIFilterDefinition.toggle checks through its parent.
 */
package com.garnotec.android.sdk.data.poi;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.lang.TranslatedText;
import com.garnotec.android.sdk.util.CollectionsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Class POIFilterCategoryDefinition.
 */
public class POIFilterCategoryDefinition extends POIFilterElement {

	/**
	 * JSON key names for the category's own fields; TRANSFER_NAME stores the transfer_name field
	 * under the key "server_key".
	 */
	public static final class Fields
	{
	    public static final String CATEGORIES 			= "categories";	    
	    public static final String FILTERS 				= "filters";
	    public static final String TRANSFER_NAME		= "server_key";
	    public static final String VIEW_TYPE 			= "view_type";
	    public static final String MIN_ENABLED 			= "min_enabled";
	    public static final String MIN_WARNING			= "min_warning";
	    public static final String TINTABLE 			= "tintable";
	}
	
    /**
     * Base element mappings, plus view type and server key as required strings, plus optional
     * nested categories, filters, minimum enabled count, warning text and tint flag.
     */
    public static final FieldMapping[] POIFILTERCATEGORYDEFINITION_MAPPINGS = FieldMapping.Builder.merge(	        		      
	        	POIFILTERELEMENT_BASE_MAPPINGS,
	        	FieldMapping.Builder.req(String.class,			Fields.VIEW_TYPE, Fields.TRANSFER_NAME),
	        	FieldMapping.Builder.opt(POIFilterCategoryDefinition[].class,	Fields.CATEGORIES),
	        	FieldMapping.Builder.opt(POIFilterDefinition[].class,  Fields.FILTERS),
	        	FieldMapping.Builder.opt(Integer.class,			Fields.MIN_ENABLED),
	        	FieldMapping.Builder.opt(TranslatedText.class,	Fields.MIN_WARNING),
	        	FieldMapping.Builder.opt(Boolean.class,			Fields.TINTABLE)
	        	);
	
	private static final String VIEW_TYPE_VAL_NAVIGATE = "navigate";
	private static final String VIEW_TYPE_VAL_INLINE = "inline";

    public enum ViewType { INLINE, NAVIGATE;
    	/**
    	 * Only the navigate string is tested, so any other view_type, including null, maps to
    	 * INLINE.
    	 */
    	private static ViewType fromVal(String val) {        	
    		if (VIEW_TYPE_VAL_NAVIGATE.equals(val)) return NAVIGATE;
    		return INLINE;
    	}
    }    

    protected POIFilterCategoryDefinition[] categories;
    protected POIFilterDefinition[] filters;    
    protected String transfer_name;
    protected String view_type;
    /**
     * canToggleFilter requires more enabled direct filters than this number before one may be
     * switched off.
     */
    protected Integer min_enabled = 0; // By default no limit on changing all filters.
    protected TranslatedText min_warning;
    protected Boolean tintable;
	    
	/**
	 * pparent becomes the element returned by getParent; createInstance passes this so that nested
	 * nodes link back to their category.
	 */
	public POIFilterCategoryDefinition(POIFilterElement pparent) {
		super(pparent);
	}

	@Override
	public Object getField(FieldMapping pm) throws SerializationException {
		// Each JSON name maps to one field; names not matched here fall through to
		// POIFilterElement.getField, which throws UNDEFINED_FIELD for anything it also does not
		// know.
		if (Fields.CATEGORIES.equals(pm.FieldName))
        {
            return categories;
        }
        else if (Fields.FILTERS.equals(pm.FieldName))
        {
            return filters;
        }        
        else if (Fields.TRANSFER_NAME.equals(pm.FieldName))
        {
            return transfer_name;
        }
        else if (Fields.VIEW_TYPE.equals(pm.FieldName))
        {
            return view_type;
        }
        else if (Fields.MIN_ENABLED.equals(pm.FieldName))
        {
            return min_enabled;
        }
        else if (Fields.MIN_WARNING.equals(pm.FieldName))
        {
            return min_warning;
        }
        else if (Fields.TINTABLE.equals(pm.FieldName))
        {
            return tintable;
        }

        return super.getField(pm);
	}

    @Override
    public FieldMapping[] getMappings(ObjectSerializer<?> pos) throws SerializationException
    {
        // Only the JSON serializer is supported; any other ObjectSerializer gets
        // UNSUPPORTED_FORMAT.
        if (pos instanceof JSONSerializer)
        {            
            return POIFILTERCATEGORYDEFINITION_MAPPINGS;     
        }
        throw new SerializationException(SerializationException.ErrorCode.UNSUPPORTED_FORMAT);
    }
	
    @Override
    public void setField(FieldMapping pm, Object value) throws SerializationException
    {
	    // Casts assume the value already has the class declared in the mapping; a mismatch raises
	    // ClassCastException rather than SerializationException.
	    if (Fields.CATEGORIES.equals(pm.FieldName))
        {
            categories = (POIFilterCategoryDefinition[])value;
        }
        else if (Fields.FILTERS.equals(pm.FieldName))
        {
            filters = (POIFilterDefinition[])value;
        }        
        else if (Fields.TRANSFER_NAME.equals(pm.FieldName))
        {
            transfer_name = (String)value;
        }
        else if (Fields.VIEW_TYPE.equals(pm.FieldName))
        {
            view_type = (String)value;
        }
        else if (Fields.MIN_WARNING.equals(pm.FieldName))
        {
            min_warning = (TranslatedText)value;
        }
        else if (Fields.MIN_ENABLED.equals(pm.FieldName))
        {
            min_enabled = (Integer)value;
        }
        else if (Fields.TINTABLE.equals(pm.FieldName))
        {
            tintable = (Boolean)value;
        }
	    else super.setField(pm, value);
    }
	
	/**
     * {@inheritDoc}
     */
	@Override
    public SerializableObject createInstance(FieldMapping pm) throws SerializationException
    {
        // Nested categories and filters get this category as parent, which
        // POIFilterDefinition.toggle relies on when it casts its parent; any other field name
        // throws CANT_CREATE_INSTANCE.
        if (Fields.CATEGORIES.equals(pm.FieldName)) return new POIFilterCategoryDefinition(this);
        if (Fields.FILTERS.equals(pm.FieldName)) return new POIFilterDefinition(this);        
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, pm.FieldName);
    }

    @Override
    public SerializableObject[] createArray(FieldMapping pm, int size) throws SerializationException
    {
        // Array element types match the classes declared for CATEGORIES and FILTERS in the
        // mappings.
        if (Fields.CATEGORIES.equals(pm.FieldName)) 
            return new POIFilterCategoryDefinition[size];
        if (Fields.FILTERS.equals(pm.FieldName)) 
            return new POIFilterDefinition[size];        
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, pm.FieldName);
    }

	public POIFilterCategoryDefinition[] getCategories() {
		return categories;
	}
	
	public POIFilterDefinition[] getFilters() {
		return filters;
	}
	
    public String getTransfer_name() {
		return transfer_name;
	}

	/**
	 * view_type is parsed again on every call rather than stored as an enum.
	 */
	public POIFilterCategoryDefinition.ViewType getViewType() {
		return POIFilterCategoryDefinition.ViewType.fromVal(view_type);
	}
	
	public Integer getMin_enabled() {
		return min_enabled;
	}

	public String getMin_warning() {
		// Returns an empty string when no warning text was set.
		return min_warning != null ? min_warning.toString() : "";
	}
	
	public boolean isTintable()
	{
		// A missing tint flag counts as false.
		return tintable != null && tintable;
	}
	
	@Override
	public String getIcon()
	{
	    // Uses the active icon when one is set and some filter in this category or any nested
	    // category is off; otherwise it uses the base icon.
	    if (!TextUtils.isEmpty(icon_active)
	             && hasDisabledFilters(true))
	    {    	
	    	 return icon_active;
	    }
		return super.getIcon();
	}

	public int getModifiedFilterCount()
	{
		int mod_count = 0;
        
        // The LinkedList serves as a queue: removeFirst takes from the head and addAll appends
        // children at the tail, so categories are visited level by level, starting with this one.
        LinkedList<POIFilterCategoryDefinition> stack = new LinkedList<POIFilterCategoryDefinition>(Arrays.asList(
                                                                 POIFilterCategoryDefinition.this));
        while (!stack.isEmpty())
        {
        	POIFilterCategoryDefinition current = stack.removeFirst();
            
            POIFilterDefinition[] fltrs = current.getFilters();
            if (fltrs != null)
            {
                // For each filter, compares the Boolean results of getDefault_enabled and getValue
                // with !=; for example, a default of true with a current value of false adds one.
                for (POIFilterDefinition f : fltrs) if (f.getDefault_enabled() != f.getValue()) mod_count++;
            }
            
            POIFilterCategoryDefinition[] cats = current.getCategories();            
            if (cats != null && cats.length > 0) stack.addAll(Arrays.asList(cats));
        }
        
        
     	return mod_count;
	}
		
	public boolean canToggleFilter() {
		int enabled_count = 0;
		// Counts only this category's direct filters. With min_enabled 1, two enabled filters give
		// 2 > 1 and toggling is allowed, but one enabled filter gives false, so that last filter
		// stays on.
		for (POIFilterDefinition f : filters) if (f.getValue()) enabled_count++;
		return enabled_count > min_enabled;
	}
	
	public Map<String, POIFilterDefinition> getFilterMap()
	{
		// Collects filters from this category and all descendants keyed by id; when two filters
		// share an id, the one visited later replaces the earlier one.
		LinkedList<POIFilterCategoryDefinition> stack = new LinkedList<POIFilterCategoryDefinition>(Arrays.asList(POIFilterCategoryDefinition.this));
        HashMap<String, POIFilterDefinition> result = new HashMap<String, POIFilterDefinition>();
        while (!stack.isEmpty())
        {
        	POIFilterCategoryDefinition current = stack.removeFirst();
        	POIFilterDefinition[] children = current.getFilters();
        	
        	if (children != null && children.length > 0)
        	{
        		for (POIFilterDefinition item : children)
        		{
        			result.put(item.getId(), item);
        		}
        	}
        	
        	POIFilterCategoryDefinition[] categories = current.getCategories();
        	if ( categories != null && categories.length > 0) stack.addAll(Arrays.asList(categories));
        }
		return result;
	}
	
	public POIFilterCategoryDefinition findCategoryByServerKey(String key)
	{
		final String k = key;
		
		// Checks this category first and then searches descendants breadth-first, ignoring case.
		// It returns the first match, or null when none is found.
		if (transfer_name.equalsIgnoreCase(key)) return POIFilterCategoryDefinition.this;
		
		POIFilterCategoryDefinition[] categories = getCategories();
		if (categories != null && categories.length > 0)
		{
			LinkedList<POIFilterCategoryDefinition> stack = new LinkedList<POIFilterCategoryDefinition>(Arrays.asList(categories));
			
			while (!stack.isEmpty())
			{
				POIFilterCategoryDefinition current = stack.removeFirst();
				
				// Comparing lower-cased copies gives the same case-insensitive test as the
				// equalsIgnoreCase check above.
				if (current.transfer_name.toLowerCase().equals(k.toLowerCase())) return current;
				
	        	POIFilterCategoryDefinition[] cats = current.getCategories();
	        	if ( cats != null && cats.length > 0) stack.addAll(Arrays.asList(cats));
			}
		}
		return null;
	}
	
	public POIFilterDefinition findFilterByAnyValue(String value) {
	    return findFilterByAnyValue(value, true);
	}
	
	/**
	 * Returns the first filter whose enabled or disabled value contains the given text, ignoring
	 * case, so "bar" matches "FooBar". With recursive false, only this category's direct filters
	 * are searched.
	 */
	public POIFilterDefinition findFilterByAnyValue(String value, boolean recursive) {
		LinkedList<POIFilterCategoryDefinition> stack = new LinkedList<POIFilterCategoryDefinition>();
	
		stack.add(POIFilterCategoryDefinition.this);
		while (!stack.isEmpty())
		{
			POIFilterCategoryDefinition category = stack.removeFirst();
			POIFilterDefinition[] filters = category.getFilters();
			if (filters != null && filters.length > 0)
			{
				for (POIFilterDefinition f : filters) {
					if (f.getEnabled_value().toLowerCase().contains(value.toLowerCase())
					  || f.getDisabled_value().toLowerCase().contains(value.toLowerCase())) {					
							return f;						
					}
				}
			}
			
			if (recursive && !CollectionsUtils.isEmpty(category.categories)) {
                stack.addAll(Arrays.asList(category.categories));
            }
		}
				
		return null;
	}
	
	public POIFilterDefinition findFilterById(final String id)
	{
	    // Searches direct filters only, using an exact, case-sensitive match on id.
	    return CollectionsUtils.find(filters, new CollectionsUtils.Filter<POIFilterDefinition>() {
            @Override
            public boolean accept(POIFilterDefinition item) {                
                return item.getId().equals(id);
            }
        });
	}	
	
	public POIFilterDefinition[] findFiltersByValues(String[] values)
	{
		ArrayList<POIFilterDefinition> result = new ArrayList<POIFilterDefinition>();
		// Each value gets its own non-recursive lookup. Values with no match are skipped, so the
		// array can be shorter than the input, and a filter appears twice if two values match it.
		for (String val : values)
		{
			POIFilterDefinition findFilterByAnyValue = findFilterByAnyValue(val, false);
	        if (findFilterByAnyValue != null) result.add(findFilterByAnyValue);
		}
		return result.toArray(new POIFilterDefinition[result.size()]);
	}
	
	public Drawable getFilterIcon(String val)
	{
		// Searches recursively through all nested categories; returns null when no filter matches.
		POIFilterElement fltr = findFilterByAnyValue(val);
		return fltr != null ? fltr.getIconDrawable() : null;
	}
	
	public String getFilterTitle(String val)
    {
        POIFilterElement fltr = findFilterByAnyValue(val);
        // Returns an empty string when no filter matches, rather than null.
        return fltr != null ? fltr.getTitle() : "";
    }
	
	public List<POIFilterDefinition> getMissingFilterDefinitions(String[] filterValues)
	{
		ArrayList<POIFilterDefinition> result = new ArrayList<POIFilterDefinition>();
		// Returns direct filters whose enabled value is not in filterValues by exact,
		// case-sensitive equality; filters with enabled values a, b, c and input [a] give b and c.
		ArrayList<String> incomingValues = new ArrayList<String>(Arrays.asList(filterValues));
		
		if (!CollectionsUtils.isEmpty(filters))
		{
		    for (POIFilterDefinition vdef : filters)
		    {
		        if (incomingValues.indexOf(vdef.getEnabled_value()) < 0)
		        {
		            result.add(vdef);
		        }
		    }
		}
		return result;
	}
	
	public boolean hasDisabledFilters(boolean recursive) {
		LinkedList<POIFilterCategoryDefinition> stack = new LinkedList<POIFilterCategoryDefinition>();
	
		stack.add(POIFilterCategoryDefinition.this);
		while (!stack.isEmpty())
		{
			POIFilterCategoryDefinition category = stack.removeFirst();
			POIFilterDefinition[] filters = category.filters;
			
			if (!CollectionsUtils.isEmpty(filters)) {
                for (POIFilterDefinition f : filters) {
				    // Returns on the first filter that is off; getValue first fills an unset value
				    // from the filter's default.
				    if (!f.getValue()) return true; 
				}        			
			}
			
			if (recursive && !CollectionsUtils.isEmpty(category.categories)) {
        	    stack.addAll(Arrays.asList(category.categories));
            }
		}
				
		return false;	    
	}
	
	/**
	 * Uses the same level-by-level walk as hasDisabledFilters but counts every filter that is off
	 * instead of stopping at the first.
	 */
	public int disabledFiltersCount(boolean recursive) {
		int result = 0;
		LinkedList<POIFilterCategoryDefinition> stack = new LinkedList<POIFilterCategoryDefinition>();
	
		stack.add(POIFilterCategoryDefinition.this);
		while (!stack.isEmpty())
		{
			POIFilterCategoryDefinition category = stack.removeFirst();
			POIFilterDefinition[] filters = category.filters;
			
			if (!CollectionsUtils.isEmpty(filters)) {
                for (POIFilterDefinition f : filters) if (!f.getValue()) result++;        			
			}
			
			if (recursive && !CollectionsUtils.isEmpty(category.categories)) {
        	    stack.addAll(Arrays.asList(category.categories));
            }
		}
				
		return result;	    
	}

}
