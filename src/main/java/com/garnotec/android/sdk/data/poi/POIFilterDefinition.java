/*
 * Holds one on/off filter inside a category, with the strings it stands for when enabled or
 * disabled, an id and a hidden flag, all filled from JSON through the same field-name dispatch as
 * its parent class. The current value starts unset and takes its default on first read. toggle
 * asks the parent category whether the filter may be turned off and reports the outcome to an
 * optional ToggleListener, as setValue also does.
 */
package com.garnotec.android.sdk.data.poi;

import android.text.TextUtils;

import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.util.SafeValue;

/**
 * Class POIFilterDefinition.
 */
public class POIFilterDefinition extends POIFilterElement {

    public static final class Fields {
        public static final String ENABLED_VALUE    = "enabled_value";
        public static final String DISABLED_VALUE   = "disabled_value";
        public static final String DEFAULT_ENABLED  = "default_enabled";
        public static final String VALUE            = "value";
        public static final String ID               = "id";
        public static final String HIDDEN           = "hidden";
    }
    
    /**
     * id and both value strings are required; the default state, current value and hidden flag are
     * optional.
     */
    public static final FieldMapping[] POIFILTERDEFINITION_MAPPINGS = FieldMapping.Builder.merge(	        		      
	        	POIFILTERELEMENT_BASE_MAPPINGS,
	        	FieldMapping.Builder.req(String.class,			Fields.ID, Fields.ENABLED_VALUE, Fields.DISABLED_VALUE),
	        	FieldMapping.Builder.opt(Boolean.class,			Fields.DEFAULT_ENABLED, Fields.VALUE, Fields.HIDDEN)	        	
	        	);
    
    private Boolean hidden = Boolean.FALSE;    
    protected String enabled_value;
    protected String disabled_value;
    /**
     * Stays null until it is set or first read; getValue then copies the default into it.
     */
    protected Boolean value = null;
    protected Boolean default_enabled = Boolean.TRUE;
    protected ToggleListener toggleListener = null;
    protected String id = "";
    	
	public POIFilterDefinition(POIFilterElement pparent) {
		super(pparent);		
	}

	@Override
	public Object getField(FieldMapping pm) throws SerializationException
    {
        if (Fields.ENABLED_VALUE.equals(pm.FieldName))
        {
            return enabled_value;
        }
        else if (Fields.DISABLED_VALUE.equals(pm.FieldName))
        {
            return disabled_value;
        }
        else if (Fields.DEFAULT_ENABLED.equals(pm.FieldName))
        {
            return default_enabled;
        }
        else if (Fields.VALUE.equals(pm.FieldName))
        {
            return value;
        }
        else if (Fields.ID.equals(pm.FieldName))
        {
            return id;
        }
        else if (Fields.HIDDEN.equals(pm.FieldName))
        {
            return hidden;
        }
                
        return super.getField(pm);
    }

	@Override
    public FieldMapping[] getMappings(ObjectSerializer<?> pos) throws SerializationException
    {
        if (pos instanceof JSONSerializer)
        {            
            return POIFILTERDEFINITION_MAPPINGS;     
        }
        throw new SerializationException(SerializationException.ErrorCode.UNSUPPORTED_FORMAT);
    }
	
	@Override
    public void setField(FieldMapping pm, Object value) throws SerializationException
    {
        // Writes fields directly, so a value loaded here does not notify the toggle listener the
        // way setValue does.
        if (Fields.ENABLED_VALUE.equals(pm.FieldName))
        {
            enabled_value = (String)value;
        }
        else if (Fields.DISABLED_VALUE.equals(pm.FieldName))
        {
            disabled_value = (String)value;
        }
        else if (Fields.DEFAULT_ENABLED.equals(pm.FieldName))
        {
            default_enabled = (Boolean)value;
        }
        else if (Fields.VALUE.equals(pm.FieldName))
        {
            this.value = (Boolean)value;
        }
        else if (Fields.ID.equals(pm.FieldName))
        {
            id = (String)value;
        }
        else if (Fields.HIDDEN.equals(pm.FieldName))
        {
            hidden = (Boolean)value;
        }
        else super.setField(pm, value);
    }
	
	/**
     * {@inheritDoc}
     */
	@Override
    public SerializableObject createInstance(FieldMapping pm) throws SerializationException
    {        
        // Filters have no nested objects, so this and createArray always throw.
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, pm.FieldName);
    }
	
	@Override
    public SerializableObject[] createArray(FieldMapping pm, int size) throws SerializationException
    {        
        throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, pm.FieldName);
    }

    /**
     * Checks only the enabled value for a case-insensitive substring match and returns true on the
     * first hit; an empty array gives false.
     */
    public Boolean containsAnyValue(String[] values) {				
		for (String val : values) {
			if (getEnabled_value().toLowerCase().contains(val.toLowerCase())) {
				return true;
			}	
		}
		return false;
	}
    	
	public void setToggleListener(ToggleListener toggleListener) {
		this.toggleListener = toggleListener;
	}

	public String getEnabled_value() {
		return enabled_value;
	}

	public String getDisabled_value() {
		return disabled_value;
	}

	public Boolean getDefault_enabled() {
		// A null default counts as enabled.
		return default_enabled == null ? true : default_enabled.booleanValue();
	}
	
	public String getId() {
		return id;
	}

	public Boolean getValue() {
		// Caches the default on first read, so later changes to default_enabled no longer affect
		// this filter once it has been read.
		if (value == null) value = getDefault_enabled();
		return value;
	}

	public void setValue(Boolean value) {	    
		// The listener is told before the field changes, and the value is unboxed to boolean for
		// the call.
		if (toggleListener != null)	toggleListener.onValueSet(this, value);
		this.value = value;
	}

	@Override
    public String getIcon()
	{
	    // Shows the active icon only while the filter is on and an active icon is set;
	    // getNonSelectedIcon always returns the plain icon.
	    if (!TextUtils.isEmpty(icon_active)
	                && getValue().booleanValue())
	    {
	        return icon_active;	        
        }
	    return icon;
	}
	
	public String getNonSelectedIcon()
    {       
        return icon;
    }
	
	public Boolean getHidden() {
        return SafeValue.ofBool(hidden);
    }

	public Boolean toggle() {															
		// Turning a filter off is blocked when the parent category's canToggleFilter says no; the
		// value then stays unchanged and onToggleImpossible fires. Turning a filter on is always
		// allowed, because a false getValue skips the check. The cast requires the parent to be a
		// POIFilterCategoryDefinition.
		if (getValue() && !((POIFilterCategoryDefinition)parent).canToggleFilter()) {
			if (toggleListener != null) toggleListener.onToggleImpossible(this);
		} else {	
			value = !getValue();
			if (toggleListener != null) toggleListener.onToggle(this, value);
		}
		return value;
	}		
	
	/**
	 * Callbacks for a successful toggle, a blocked toggle, and a direct setValue.
	 */
	public interface ToggleListener {		
		void onToggle(POIFilterDefinition filter, boolean enabled);
		void onToggleImpossible(POIFilterDefinition filter);
		void onValueSet(POIFilterDefinition filter, boolean value);		
	}
}
