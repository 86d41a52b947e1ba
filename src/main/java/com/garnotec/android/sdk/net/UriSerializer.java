/*
 * Maps a SerializableObject's field mappings to and from URI query parameters. serialize appends
 * one parameter per mapping to the parsed base URL, and deserialize reads each mapping's parameter
 * back, converts it and stores it with setField. Values convert through the supplied
 * ClassConverter, and arrays of simple types are joined or split on commas. An absent non-optional
 * field, or a type the converter cannot handle, raises SerializationException. baseUrl must hold a
 * parseable URL before serialize runs.
 */
package com.garnotec.android.sdk.net;

import android.net.Uri;

import com.garnotec.android.sdk.lang.ClassConverter;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.FieldPersistence;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.lang.SimpleClassConverter;
import com.garnotec.android.sdk.util.CollectionsUtils;

public final class UriSerializer implements ObjectSerializer<Uri> {
	/**
	 * Elements are not escaped before joining, so {"a,b","c"} is written as "a,b,c" and read back
	 * as three elements.
	 */
	private static final String ARRAY_SEPARATOR = ",";
	private String baseUrl;

	public UriSerializer(String baseUrl) {
		setBaseUrl(baseUrl);
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public void setBaseUri(Uri uri) {
		baseUrl = uri.toString();
	}

	/**
	 * Fills the given object in place and returns that same instance; fields whose parameter is
	 * absent and optional keep their current value.
	 */
	@Override
	public <T extends SerializableObject> T deserialize(T object, Uri data,
			ClassConverter converter) throws SerializationException,
			NumberFormatException {
		for (FieldMapping fieldMapping : object.getMappings(this)) {
			// getQueryParameter yields null only when the parameter is absent; "?x=" gives "",
			// which goes on to conversion.
			final String value = data.getQueryParameter(fieldMapping.FieldName);

			if (value == null) {
				// if field is OPTIONAL can be null so just continue
				if (fieldMapping.Persistence != FieldPersistence.OPTIONAL)
					throw new SerializationException(
							SerializationException.ErrorCode.MISSING_NON_OPTIONAL_FIELD,
							fieldMapping.FieldName);
				continue;
			}

			final Object converted;
			// Array fields need a simple component type that the converter can produce from a
			// string; otherwise the read fails with CANT_CONVERT_VALUE.
			if (fieldMapping.FieldClass.isArray()) {
				if (!SimpleClassConverter.isSimpleType(fieldMapping.FieldClass
						.getComponentType())
						|| !converter.canConvert(String.class,
								fieldMapping.FieldClass.getComponentType()))
					throw new SerializationException(
							SerializationException.ErrorCode.CANT_CONVERT_VALUE, fieldMapping.FieldName);
				// String.split drops trailing empty parts, so "1,2," yields two elements, while ""
				// yields one empty element.
				final String[] parts = value.split(ARRAY_SEPARATOR);
				converted = SimpleClassConverter
						.createSimpleArray(fieldMapping.FieldClass
								.getComponentType(), parts.length);
				for (int i = 0; i < parts.length; i++)
					((Object[]) converted)[i] = converter
							.convert(parts[i], fieldMapping.FieldClass
									.getComponentType());
			} else {
				// Non-array fields only need converter support, not a simple type.
				if (!converter.canConvert(String.class, fieldMapping.FieldClass))
					throw new SerializationException(
							SerializationException.ErrorCode.CANT_CONVERT_VALUE, fieldMapping.FieldName);
				converted = converter
						.convert(value, fieldMapping.FieldClass);
			}

			object.setField(fieldMapping, converted);
		}
		return object;
	}

	@Override
	public Uri serialize(SerializableObject source, ClassConverter converter)
			throws SerializationException, NumberFormatException {
		// Parameters are appended after any query already present in baseUrl.
		final Uri.Builder builder = Uri.parse(baseUrl).buildUpon();

		for (FieldMapping field : source.getMappings(this)) {
			final StringBuilder paramValue;
			// Simple scalars are tried first, then arrays of simple types; every other field type,
			// including arrays of non-simple types, is rejected.
			if (SimpleClassConverter.isSimpleType(field.FieldClass)
					&& converter.canConvert(field.FieldClass, String.class)) {
				paramValue = new StringBuilder(
						(String) converter.convert(source.getField(field),
								String.class));
			} else if (field.FieldClass.isArray()
					&& SimpleClassConverter.isSimpleType(field.FieldClass
							.getComponentType())
					&& converter.canConvert(field.FieldClass.getComponentType(),
							String.class)) {
				final Object[] all = (Object[]) source.getField(field);
				paramValue = new StringBuilder();
				// Joins with no trailing separator: {1,2,3} becomes "1,2,3", and an empty array
				// becomes an empty value.
				final CollectionsUtils.ArrayIter<Object> iter = new CollectionsUtils.ArrayIter<Object>(all);
				while (iter.hasNext()) {
					paramValue.append((String) converter.convert(iter.next(),
							String.class));
					if (iter.hasNext())
						paramValue.append(ARRAY_SEPARATOR);
				}
			} else
				throw new SerializationException(SerializationException.ErrorCode.CANT_CONVERT_VALUE,
						field.FieldName);

			// appendQueryParameter encodes the name and value, and getQueryParameter decodes them
			// again in deserialize.
			builder.appendQueryParameter(field.FieldName, paramValue.toString());
		}

		return builder.build();
	}
}
