package com.garnotec.android.sdk.lang;

/**
 * Instance of this class gives basic set of class converters for types like {@link String}, {@link Long}, {@link Integer}, 
 * {@link Short}, {@link Byte}, {@link Float}, {@link Double}, {@link Boolean}<br /> 
 *  
 */
public final class SimpleClassConverter implements ClassConverter {
	
	/** List of allowed {@link Boolean} true values. */
	private static final String BOOLEAN_TRUES[] = new String[]{ "1", "true" };
	
	/**
	 * Represents predefined object types
	 * 
	 *
	 */
	public static enum SimpleType {
		/**
		 * Constant order must match CLASSES index by index, because ofClass returns values()[i].
		 * INVALID has no class and must stay last.
		 */
		STRING, BOOLEAN, LONG, INTEGER, SHORT, BYTE, FLOAT, DOUBLE, INVALID;
		
		static final Class<?> CLASSES[] = new Class<?>[] {
			String.class, Boolean.class, Long.class, Integer.class, Short.class, Byte.class, Float.class, Double.class
		};
		
		public static SimpleType ofClass(Class<?> clazz) {
			for (int i = 0; i < CLASSES.length; i++) {
				if (CLASSES[i].equals(clazz)) {
					return SimpleType.values()[i];
				}
			}
			return SimpleType.INVALID;
		}
		
		public static boolean isNumber(SimpleType clazz) {
			// INVALID's ordinal equals CLASSES.length, so INVALID is never a number.
			if (clazz.ordinal() < CLASSES.length) {
				return Number.class.isAssignableFrom(CLASSES[clazz.ordinal()]);
			}
			return false;
		}
		
		public static boolean isNumber(Class<?> clazz) {
			return isNumber(ofClass(clazz));
		}
		
	}
	
	/** Parses {@link Boolean} value using predefined {@link BOOLEAN_TRUES} array. */
	private synchronized Boolean parseBoolean(String stringVal) {
		// Only an exact "1" or "true" counts as true. The caller lower-cases first, so "TRUE" is
		// true while "yes" and "0" are false.
		for (String tok : BOOLEAN_TRUES) {
			if (tok.equals(stringVal)) {
				return true;
			}
		}
		return false;
	}
	
	/** Converts number value to one of basic numeric types {@link Byte}, {@link Short}, {@link Integer}, {@link Long}, {@link Float}, {@link Double} */
	private Object getNumberValue(Number val, SimpleType clazz) {
		switch (clazz) {
			
			case LONG: return val.longValue();
			case INTEGER: return val.intValue();
			case SHORT: return val.shortValue();
			// Narrowing keeps only the low bits. For example, 300 becomes byte 44.
			case BYTE: return val.byteValue();
			
			case FLOAT: return val.floatValue();
			case DOUBLE: return val.doubleValue();		
			
			default: return val;
		
		}
	}
	
	/** Converts {@link String} instance to one of basic numeric types or {@link Boolean}. */
	private Object convertString(String src, SimpleType trg) {
		switch (trg) {
			// Malformed text throws NumberFormatException from the parse methods; convert does not
			// wrap it in SerializationException.
			case LONG: return Long.parseLong(src);
			case INTEGER: return Integer.parseInt(src);
			case SHORT: return Short.parseShort(src);
			case BYTE: return Byte.parseByte(src);
			
			case FLOAT: return Float.parseFloat(src);
			case DOUBLE: return Double.parseDouble(src);			
			
			case BOOLEAN: return parseBoolean(src.toLowerCase());
			
			default: return src;
		}
	}
	
	/** Given {@link Boolean} to a target type. */
	private Object convertBoolean(Boolean from, SimpleType toClass) {
		if (SimpleType.isNumber(toClass)) {
			// true becomes 1 and false becomes 0 in the target numeric type.
			return getNumberValue(from ? 1 : 0, toClass);
		}
		if (toClass == SimpleType.STRING) {
			return from.toString();
		}
		return from;	
	}
	
	/** Given {@link Number} to a target type. */
	private Object convertNumber(Number from, SimpleType toClass) {
		if (toClass == SimpleType.BOOLEAN) {
			// Truncates to int before testing for zero. 0.5 gives false, and -1 or 2 give true.
			return from.intValue() == 0 ? false : true;
		}
		if (SimpleType.isNumber(toClass)) {
			return getNumberValue(from, toClass);
		}
		// A STRING target uses toString, so Double 1.0 becomes "1.0".
		return from.toString();			
	}	
	
	/** Checks if a given java type is supported by this class */
	public static boolean isSimpleType(Class<?> clazz) {
		return SimpleType.ofClass(clazz) != SimpleType.INVALID;
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean canConvert(Class<?> fromClass, Class<?> toClass) {
		return isSimpleType(fromClass) && isSimpleType(toClass);
	}

	/** {@inheritDoc} */
	@Override
	public Object convert(Object fromObj, Class<?> toClass) throws SerializationException {
		// A null fromObj throws NullPointerException.
		SimpleType from = SimpleType.ofClass(fromObj.getClass());
		SimpleType to = SimpleType.ofClass(toClass); 
		
		if (from != SimpleType.INVALID && to != SimpleType.INVALID) {			
			// Numeric sources are handled here because the switch below covers only BOOLEAN and
			// STRING.
			if (SimpleType.isNumber(from)) {
				return convertNumber((Number) fromObj, to);
			}
			switch (from) {
				case BOOLEAN:
					return convertBoolean((Boolean) fromObj, to);
				case STRING:
					return convertString((String) fromObj, to);
				default:
					break;
			}
		}
		
		throw new SerializationException(SerializationException.ErrorCode.CANT_CONVERT_VALUE, toClass.toString());
	}
	
	/** returns array of length with predefined class previous mapping SimpleType.ofClass */
	public static Object[] createSimpleArray(Class<?> clazz, int length) throws SerializationException {
		if (Integer.class.equals(clazz)) return new Integer[length];
		if (Long.class.equals(clazz)) return new Long[length];
		if (Double.class.equals(clazz)) return new Double[length];
		if (Float.class.equals(clazz)) return new Float[length];
		if (Boolean.class.equals(clazz)) return new Boolean[length];
		if (String.class.equals(clazz)) return new String[length];
		if (Byte.class.equals(clazz)) return new Byte[length];
		if (Short.class.equals(clazz)) return new Short[length];
		
		throw new SerializationException(SerializationException.ErrorCode.CANT_CONVERT_VALUE);
	}
	
	/** returns default object of previous mapped to SimpleType.ofClass */
	public static Object createSimpleObject(SimpleType type) throws SerializationException {
		// Gives zero, false or an empty string. INVALID throws CANT_CONVERT_VALUE.
		switch (type) {
			case LONG: return (long)0;
			case INTEGER: return 0;
			case SHORT: return (short)0;
			case BYTE: return (byte)0;
			case FLOAT: return (float)0.0;
			case DOUBLE: return 0.0;
			case BOOLEAN: return false;
			case STRING: return "";
			default: throw new SerializationException(SerializationException.ErrorCode.CANT_CONVERT_VALUE);
		}
	}
	
	public static Object createSimpleObject(Class<?> type) throws SerializationException {
		return createSimpleObject(SimpleType.ofClass(type));
	}
	
}
