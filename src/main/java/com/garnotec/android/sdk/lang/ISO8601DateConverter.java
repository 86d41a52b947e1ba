/*
 * Converts between String and Date in both directions with one pattern that carries a numeric
 * time-zone offset, formatted in the US locale. One static instance backs the two static helpers,
 * and every use of its shared formatter is synchronized because SimpleDateFormat keeps mutable
 * state.
 */
package com.garnotec.android.sdk.lang;

import com.garnotec.android.sdk.util.SafeValue;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ISO8601DateConverter implements ClassConverter {

	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZ";

	private static final ISO8601DateConverter utilInst = new ISO8601DateConverter();

	private final DateFormat dateFormat;

	public ISO8601DateConverter() {
		dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
	}

	@Override
	public boolean canConvert(Class<?> fromClass, Class<?> toClass) {
		// True only when one side is String and the other Date; String to String or Date to Date
		// fails both clauses.
		return (String.class.equals(fromClass) || String.class.equals(toClass))
				&& (Date.class.equals(fromClass) || Date.class.equals(toClass));
	}

	@Override
	public Object convert(Object fromObj, Class<?> toClass) throws SerializationException {
		// Checks the exact runtime class, so Date subclasses fall through to CANT_CONVERT_VALUE.
		if (String.class.equals(fromObj.getClass()) && Date.class.equals(toClass)) {
			try {
				synchronized (dateFormat) {
					return dateFormat.parse((String) fromObj);
				}
			}
			catch (ParseException e) {
				// Unparseable text is reported as SOURCE_DATA_ERROR, keeping the parse error as
				// cause.
				throw new SerializationException(SerializationException.ErrorCode.SOURCE_DATA_ERROR, e);
			}
		}
		if (Date.class.equals(fromObj.getClass()) && String.class.equals(toClass)) {
			synchronized (dateFormat) {
				return dateFormat.format((Date) fromObj);
			}
		}
		throw new SerializationException(SerializationException.ErrorCode.CANT_CONVERT_VALUE, SafeValue.toString(fromObj) + " "
				+ SafeValue.toString(toClass));
	}

	public static String convert(Date date) throws SerializationException {
		return (String) utilInst.convert(date, String.class);
	}

	public static Date convert(String dateStr) throws SerializationException {
		return (Date) utilInst.convert(dateStr, Date.class);
	}

}
