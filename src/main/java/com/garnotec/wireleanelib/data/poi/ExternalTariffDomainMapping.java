package com.garnotec.wireleanelib.data.poi;

import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.lang.TranslatedText;

/**
 * Tariff texts for one domain, read from and written to JSON only.
 */
public final class ExternalTariffDomainMapping extends RuntimeObjectBase implements SerializableObject {
		
	/** definition of the JSON data mapping */
	public static final FieldMapping[] JSON_MAPPINGS = FieldMapping.Builder.merge(
			
			FieldMapping.Builder.opt(String.class, Fields.DOMAIN), 
			FieldMapping.Builder.opt(TranslatedText.class, Fields.PRICE, Fields.PRICE_DESCRIPTION));
	/**
	 * Empty defaults keep getPrice and getPrice_description from hitting null when the keys are
	 * absent.
	 */
	private String domain = "";
	private TranslatedText price = new TranslatedText("");
	private TranslatedText price_description = new TranslatedText("");
		
	public static final class Fields {
		
		/**
		 * Each name is both the JSON key and the FieldName tested in setField and getField, so
		 * change them together.
		 */
		public static final String DOMAIN = "domain";
		public static final String PRICE = "price";
		public static final String PRICE_DESCRIPTION = "price_description";

	}

	/**
	 * Returns the mappings of this object.
	 * 
	 * @param serializer
	 *            the serializer invoking this method
	 * @return an array of description for field mapping
	 * @throws SerializationException
	 *             if the field list can not be generated
	 */
	@Override
	public FieldMapping[] getMappings(ObjectSerializer<?> serializer) throws SerializationException {
		// Any serializer other than JSONSerializer fails with UNSUPPORTED_FORMAT.
		if (serializer instanceof JSONSerializer) {
			return JSON_MAPPINGS;
		} else {
			throw new SerializationException(SerializationException.ErrorCode.UNSUPPORTED_FORMAT);
		}
	}
	
	/**
	 * Sets the values of a fields.
	 * 
	 * @param field
	 *            the field
	 * @param value
	 *            the value of the field
	 * @throws SerializationException
	 *             if the field can not be set
	 */
	@Override
	public void setField(FieldMapping field, Object value) throws SerializationException {
		if (Fields.DOMAIN.equals(field.FieldName)) {
			this.domain = (String)value;
		} else if (Fields.PRICE.equals(field.FieldName)) {
			this.price = (TranslatedText)value;
		} else if (Fields.PRICE_DESCRIPTION.equals(field.FieldName)) {
			this.price_description = (TranslatedText)value;
		}else {
			// Unknown field names are rejected instead of being ignored.
			throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, field.FieldName);
		}

	}
	


	/**
	 * Returns the value of a fields.
	 * 
	 * @param field
	 *            the field
	 * @return the value of the field
	 * @throws SerializationException
	 *             if the value of the field can not be returned
	 */
	@Override
	public Object getField(FieldMapping field) throws SerializationException {
		if (Fields.DOMAIN.equals(field.FieldName)) {
			return this.domain;
		}else if (Fields.PRICE.equals(field.FieldName)) {
			return this.price;
		}else if (Fields.PRICE_DESCRIPTION.equals(field.FieldName)) {
			return this.price_description;
		}else {
			throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, field.FieldName);
		}
	}
	
	
	
	/**
	 * Creates an instance for a field.
	 * 
	 * @param field
	 *            the field
	 * @throws SerializationException
	 *             always, as this object creates no instances
	 */
	@Override
	public SerializableObject createInstance(FieldMapping field) throws SerializationException {
		// The mapped fields are only String and TranslatedText, so no nested object is built here.
		throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, field.FieldName);
	}

	/**
	 * Creates an array instance for a field.
	 * 
	 * @param field
	 *            the field
	 * @param size
	 *            the size of the array
	 * @throws SerializationException
	 *             always, as this object creates no array instances
	 */
	@Override
	public SerializableObject[] createArray(FieldMapping field, int size) throws SerializationException {
		throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, field.FieldName);
	}

	public String getDomain() {
		return domain;
	}

	/**
	 * Gives the text form of the TranslatedText, which is empty when price was not in the source.
	 */
	public String getPrice() {
		return price.toString();
	}

	public String getPrice_description() {
		return price_description.toString();
	}

}
