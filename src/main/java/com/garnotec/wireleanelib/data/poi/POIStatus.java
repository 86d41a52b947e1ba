package com.garnotec.wireleanelib.data.poi;

import android.graphics.Color;

import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.lang.TranslatedText;
import com.garnotec.android.sdk.util.SafeValue;

/**
 * The POI Status
 *
 * {
	"City Magazine": {
		"color": "990000",
		"status": [
			"cityMagazine"
		],
		"priority": 1000,
		"active": true,
		"title": "City Magazin"
	},
 *
 */
public final class POIStatus extends RuntimeObjectBase implements SerializableObject {

	/** fields for the status information */
	private String color;
	/**
	 * Status names this description stands for; containsStatus and isStatus compare them
	 * case-insensitively.
	 */
	private String[] status;
	/**
	 * All mapped fields are req and stay null until deserialization; isActive, getTitle,
	 * containsStatus and isStatus need them set.
	 */
	private Integer priority;
	private Boolean active;
	private TranslatedText title;
	/**
	 * Not in JSON_MAPPINGS; the constructor sets it, and POIStatusMap passes the enclosing JSON
	 * key as the name.
	 */
	private String name;

	/** the JSON mappings to deserialize status descriptions */
	public static final FieldMapping[] JSON_MAPPINGS = FieldMapping.Builder
			.merge(FieldMapping.Builder.req(String.class, Fields.COLOR),
					FieldMapping.Builder.req(String[].class, Fields.STATUS),
					FieldMapping.Builder.req(Integer.class, Fields.PRIORITY),
					FieldMapping.Builder.req(Boolean.class, Fields.ACTIVE),
					FieldMapping.Builder.req(TranslatedText.class, Fields.TITLE));
	/**
	 * Each name is both the JSON key and the FieldName tested in setField and getField.
	 */
	public static final class Fields {
		public static final String ACTIVE = "active";
		public static final String COLOR = "color";
		public static final String PRIORITY = "priority";
		public static final String STATUS = "status";
		public static final String TITLE = "title";
	}


	/**
	 * Creates a status description
	 * @param name it's name
	 */
	public POIStatus(String name) {
		this.name = name;

	}

	/**
	 * Returns the mappings of this object.
	 * @param s      the serializer invoking this method
	 * @return an array of description for field mapping
	 * @throws SerializationException if the field list can not be generated
	 */
	@Override
	public FieldMapping[] getMappings(ObjectSerializer<?> s) throws SerializationException {
		if (s instanceof JSONSerializer) {
			return JSON_MAPPINGS;
		} else {
			throw new SerializationException(SerializationException.ErrorCode.UNSUPPORTED_FORMAT);
		}
	}

	/**
	 * Sets the values of a fields.
	 *
	 * @param field the field
	 * @param value the value of the field
	 * @throws SerializationException if the field can not be set
	 */
	@Override
	public void setField(FieldMapping field, Object value) throws SerializationException {
		if (Fields.COLOR.equals(field.FieldName)) {
			this.color = (String) value;
		} else if (Fields.ACTIVE.equals(field.FieldName)) {
			this.active = (Boolean) value;
		} else if (Fields.PRIORITY.equals(field.FieldName)) {
			this.priority = (Integer) value;
		} else if (Fields.STATUS.equals(field.FieldName)) {
			this.status =  (String[]) value;
		} else if (Fields.TITLE.equals(field.FieldName)) {
			this.title = (TranslatedText) value;
		} else {
			throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, field.FieldName);
		}
	}


	/**
	 * Returns the value of a fields.
	 *
	 * @param field the field
	 * @return the value of the field
	 * @throws SerializationException if the value of the field can not be returned
	 */
	@Override
	public Object getField(FieldMapping field) throws SerializationException {
		if (Fields.COLOR.equals(field.FieldName)) {
			return color;
		} else if (Fields.ACTIVE.equals(field.FieldName)) {
			return active;
		} else if (Fields.PRIORITY.equals(field.FieldName)) {
			return priority;
		} else if (Fields.STATUS.equals(field.FieldName)) {
			return status;
		} else if (Fields.TITLE.equals(field.FieldName)) {
			return title;
		} else {
			throw new SerializationException(SerializationException.ErrorCode.UNDEFINED_FIELD, field.FieldName);
		}
	}


	/**
	 * Creates an instance for a field.
	 *
	 * @param field the field
	 * @throws SerializationException always, as this object creates no instances
	 */
	@Override
	public SerializableObject createInstance(FieldMapping field) throws SerializationException {
		throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE);
	}

	/**
	 * Creates an array instance for a field.
	 *
	 * @param field the field
	 * @param size  the size of the array
	 * @throws SerializationException always, as this object creates no array instances
	 */
	@Override
	public SerializableObject[] createArray(FieldMapping field, int size) throws SerializationException {
		throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE);
	}

	/**
	 * Get the status priority
	 *
	 * @return The priority or <code>null</code> if not specified
	 */
	public Integer getPriority() {
		return priority;
	}

	/**
	 * Get whether the status is active or not
	 *
	 * @return <code>true</code> if the status is active or <code>false</code> if not
	 */
	public boolean isActive() {
		// Unboxing throws NullPointerException if active was never set.
		return active.booleanValue();
	}

	/**
	 * Get the color for display this status
	 *
	 * @return The color as integer or black if not defined
	 */
	public int getColor() {
		// color holds hex digits without '#', e.g. "990000" becomes "#990000", and null falls back
		// to black. Color.parseColor throws IllegalArgumentException for any other unparsable
		// value.
		String colorStr = SafeValue.of(color, "000000");
		return Color.parseColor("#" + colorStr);
	}

	/**
	 * Get the status title
	 *
	 * @return the effective status title
	 */
	public String getTitle() {
		// Throws NullPointerException if no title was deserialized.
		return title.toString();
	}

	/**
	 * Get the name
	 *
	 * @return The name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the status vector for matching
	 *
	 * @return The vector for matching
	 */
	public String[] getStatusNames() {
		return status;
	}


	/**
	 * Set the status name.
	 *
	 * @param name the new name
	 */
	public void setName(String name) {
		// Renaming changes the key under which POIStatusMap.toJsonObject writes this status.
		this.name = name;
	}

	/**
	 * Checks whether the given status is part of this status vector (case insensitive)
	 *
	 * @param name the status
	 * @return <code>true</code> if the status is present or
	 * <code>false</code> in all other cases
	 */
	public boolean containsStatus(String name) {
		// A null name matches nothing, since equalsIgnoreCase returns false for null.
		for (String e : status) {
			if (e.equalsIgnoreCase(name)) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Checks if all given states are present
	 *
	 * @param array the states
	 * @return <code>true</code> if all the required status are present or
	 * <code>false</code> in all other cases
	 */
	public boolean isStatus(String[] array) {

		// compare the length
		if (status.length != array.length) {
			// Equal length plus every entry found counts as a match. Duplicates are not counted,
			// so status {a, b} against {A, A} returns true. Two empty arrays also return true.
			return false;
		}


		for (String aCheck : array) {
			// find the check in our name vector
			int index = 0;

			// Stops at the first case-insensitive hit; reaching the last index without one fails
			// the whole check.
			while (index < status.length && !aCheck.equalsIgnoreCase(status[index])) {

				// check for the last index
				if (index == status.length - 1) return false;

				// shift the index
				index++;
			}
		}

		return true;
	}
}
