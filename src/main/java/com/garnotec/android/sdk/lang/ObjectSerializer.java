package com.garnotec.android.sdk.lang;

/**
 * This interface describes object serialization. It perform data bypass between actual serializable data and network communication interface.
 * 
 */
public interface ObjectSerializer<DT> {	
	
	/**
	 * Serializes source object to target
	 * 
	 * @param source Source serializable object i.e. object that will be serialized.
	 * @param converter class converter to be used
	 * 
	 * @return Serialized to target object.
	 * 
	 * @throws SerializationException Throws when object serialization failed.
	 */
	public <T extends SerializableObject> DT serialize(T source, ClassConverter converter) throws SerializationException;
	
	/**
	 * Deserialize target object to source en-mass
	 * 
	 * @param target Source serializable object
	 * @param deserializeFrom Object to be deserialized
	 * @param converter class converter to be used
	 * 
	 * @return deserialized to target object.
	 * @throws SerializationException
	 */
	public <T extends SerializableObject> T deserialize(T target, DT deserializeFrom, ClassConverter converter) throws SerializationException;
	
}
