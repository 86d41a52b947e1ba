package com.garnotec.android.sdk.lang;

/**
 * This interface describes tools for serialization of custom data objects. Description does not have to be 100% precise but it should reflect data object contents.
 * Current interface is not intended to perform data processing. It is basically used for data discovery.
 * 
 */
public interface SerializableObject extends RuntimeObject {

	/**
	 * Creates instance of source SerializableObject type with specified path.
	 * 
	 * @param fmap Field mapping that should be used for creation of child object
	 * @return Serializable object instance.
	 * 
	 * @throws SerializationException Throws when object create failed.
	 */
	public SerializableObject createInstance(FieldMapping fmap) throws SerializationException;

	/**
	 * Creates array of SerializableObject.
	 * 
	 * @param child Field mapping for which should be used for array creation.
	 * @param capacity Array length.
	 * @return A array of SerializableObject.
	 * @throws SerializationException Throws when object create failed.
	 */
	public SerializableObject[] createArray(FieldMapping child, int capacity) throws SerializationException;
	
	/**
	 * Replaces current field content with new from source object.
	 * 
	 * @param fMap Mapping of the field where source object value should be persisted.
	 * @param source Source object where value should be taken from.
	 * 
	 * @throws SerializationException Throws when paths in context and in instance does not match.
	 */
	public void setField(FieldMapping fMap, Object source) throws SerializationException;
	
	/**
	 * Requests field value by specified field map
	 * 
	 * @param fMap Field map to be requested.
	 * @return Field value.
	 * @throws SerializationException Throws when field not found or field is unreachable.
	 */
	public Object getField(FieldMapping fMap) throws SerializationException;
	
	/**
	 * Returns field mappings of this object.
	 * 
	 * @return List of field mappings.
	 */
	public FieldMapping[] getMappings(ObjectSerializer<?> ctx) throws SerializationException;
	
	
}
