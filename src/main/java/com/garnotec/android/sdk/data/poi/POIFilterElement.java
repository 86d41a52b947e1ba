/*
 * Provides the fields and behavior shared by filter categories and filters: translated title, info
 * and description, and icon, tint and active-icon names. setField and getField handle these base
 * fields and throw UNDEFINED_FIELD for any other name, which ends the subclasses' dispatch chains.
 * The class also turns the icon name into a Drawable with a fallback glyph, and the tint string
 * into a color.
 */
package com.garnotec.android.sdk.data.poi;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.garnotec.android.sdk.app.EMCApplication;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.graphics.CustomGlyphSet;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.lang.TranslatedText;

/**
 * Server filter definition base properties 
 */
public  abstract class POIFilterElement extends RuntimeObjectBase implements SerializableObject {

	public static final class Fields {
		public static final String TITLE 		= "title";
		public static final String INFO 		= "info";
        public static final String ICON 		= "icon";		        
        public static final String DESCRIPTION 	= "description";
        public static final String ICON_TINT	= "tint";
        public static final String ICON_ACTIVE	= "icon-active";
	}
	
	/**
	 * Title is required and every other base field is optional; subclasses merge this array into
	 * their own mappings.
	 */
	public static final FieldMapping[] POIFILTERELEMENT_BASE_MAPPINGS = FieldMapping.Builder.merge(	        		      	        	
	        	FieldMapping.Builder.req(TranslatedText.class,	Fields.TITLE),
	        	FieldMapping.Builder.opt(TranslatedText.class,	Fields.INFO, Fields.DESCRIPTION),
	        	FieldMapping.Builder.opt(String.class, 			Fields.ICON, Fields.ICON_TINT, Fields.ICON_ACTIVE)
	        	);
		
	/**
	 * Set once at construction; categories and filters receive their owning category here.
	 */
	protected final POIFilterElement parent;
	protected TranslatedText title, info, description;	    
    protected String icon, icon_tint, icon_active;
    
    protected POIFilterElement(POIFilterElement pparent)
    {
        parent = pparent;
    }
    
	public final POIFilterElement getParent() {
		return parent;
	}          
    
    @Override
    public void setField(FieldMapping pm, Object value) throws SerializationException
    {
        if (Fields.TITLE.equals(pm.FieldName)) title = (TranslatedText)value;          
        else if (Fields.ICON.equals(pm.FieldName)) icon = (String)value;
        else if (Fields.INFO.equals(pm.FieldName)) info = (TranslatedText)value;
        else if (Fields.DESCRIPTION.equals(pm.FieldName)) description = (TranslatedText)value;
        else if (Fields.ICON_TINT.equals(pm.FieldName)) icon_tint = (String)value;
        else if (Fields.ICON_ACTIVE.equals(pm.FieldName)) icon_active = (String)value;
        else throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, pm.FieldName);
    }
    
    @Override
    public Object getField(FieldMapping pm) throws SerializationException
    {
        if (Fields.TITLE.equals(pm.FieldName)) return title;
        else if (Fields.ICON.equals(pm.FieldName)) return icon;
        else if (Fields.INFO.equals(pm.FieldName)) return info;
        else if (Fields.DESCRIPTION.equals(pm.FieldName)) return description;
        else if (Fields.ICON_TINT.equals(pm.FieldName)) return icon_tint;
        else if (Fields.ICON_ACTIVE.equals(pm.FieldName)) return icon_active;
        else throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, pm.FieldName);
    }    
    	    
	public String getDescription() {
		return description != null ? description.toString() : "";
	}

	public String getTitle() {
		// Calls toString on title directly, since the mappings make it required.
		return title.toString();
	}
	
	public String getInfo() {
		return info != null ? info.toString() : "";
	}
	
	public String getIcon() {
		return icon;
	}	
	
	public int getIconTintColor()
	{
		if (!TextUtils.isEmpty(icon_tint))
		{
			// Adds a leading '#' when missing, so "ff0000" becomes "#ff0000" before
			// Color.parseColor. An empty tint returns 0, and a string that cannot be parsed makes
			// parseColor throw IllegalArgumentException.
			String tinted = (icon_tint.charAt(0) == '#' ? "" : "#") + icon_tint;	
			return Color.parseColor(tinted);
		}
		return 0;
	}
		
	public Drawable getIconDrawable() {
	    // getIcon is virtual, so subclasses can swap in the active icon. The resolved drawable is
	    // mutated before it is returned, and the cached "unknown" glyph is used when no drawable
	    // matches the name.
	    Drawable result = ResourceUtils.getDrawableByName(getIcon());
		return result != null ? result.mutate() : CustomGlyphSet.cached(EMCApplication.i()).getGlyphDrawable("unknown");
	}
	
}
