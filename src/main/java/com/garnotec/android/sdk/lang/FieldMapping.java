package com.garnotec.android.sdk.lang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * This class describes one java object field.
 * 
 */
public final class FieldMapping {	
	
	/** Static constructor helper class */
	public static final class Builder {
		
		/**
		 * Holds only static factory methods and is never instantiated.
		 */
		private Builder(){}
		
		/** Creates list of field mappings from list of names and sets mapping type and class of mapped fields */
		private static FieldMapping[] map(FieldPersistence persist, Class<?> as, String[] names) {
			ArrayList<FieldMapping> result = new ArrayList<FieldMapping>(names.length);
			
			for (String name : names) {
				result.add(new FieldMapping(name, as, persist));
			}
			
			return result.toArray(new FieldMapping[result.size()]);
		}
		
		/** Makes list of optional field mappings */ 
		public static FieldMapping[] opt(Class<?> as, String... names) {
			return map(FieldPersistence.OPTIONAL, as, names);
		}
		
		/** makes list of required field mappings */
		public static FieldMapping[] req(Class<?> as, String... names) {
			return map(FieldPersistence.REQUIRED, as, names);
		}
		
		/** makes list of inline field mappings */
		public static FieldMapping[] inline(Class<?> as, String... names) {
			return map(FieldPersistence.INLINE_OBJECT, as, names);
		}
		
		/** merges field mappings */
		public static FieldMapping[] merge(FieldMapping[] ... mappings) {
			ArrayList<FieldMapping> fieldsList = new ArrayList<FieldMapping>();
			
			for (FieldMapping[] mapping : mappings) {
				fieldsList.addAll(Arrays.asList(mapping));
			}

			return fieldsList.toArray(new FieldMapping[fieldsList.size()]);
		}
		
		/** Creates mappings table from list of class mappings */
		public static Map<String, FieldMapping> map(FieldMapping ...fields) {
			Map<String, FieldMapping> mappings = new HashMap<String, FieldMapping>(fields.length);
			
			for (FieldMapping fieldMapping : fields) {
				mappings.put(fieldMapping.FieldName, fieldMapping);
			}
			
			return mappings;
		}
		
	}
	
	/**
	 * Structure {@link FieldMapping#FieldName}
	 */
	public final String FieldName;
	
	/**
	 * Structure {@link FieldMapping#FieldClass}
	 */
	public final Class<?> FieldClass; 
	
	/**
	 * Structure {@link FieldMapping#Persistence}
	 */	
	public final FieldPersistence Persistence;
	
	/**
	 * Creates new instance of {@link FieldMapping}
	 * 
	 * @param fieldName Field name.
	 * @param fieldClass Field class.
	 * @param fieldPersistence Field persistence.
	 */
	public FieldMapping(String fieldName, Class<?> fieldClass, FieldPersistence fieldPersistence) {
		this.FieldName = fieldName;
		this.FieldClass = fieldClass;
		this.Persistence = fieldPersistence;
	}
	
}
