/*
 * Holds one HTTP header as a Map.Entry name/value pair, passing both through SafeValue.ofString
 * when constructed and offering a lenient integer read of the value. The name is fixed once set,
 * while setValue replaces the value as given.
 */
package com.garnotec.android.sdk.net;

import android.os.Parcel;
import android.text.TextUtils;

import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.util.SafeValue;

import java.util.Map;

public final class HttpHeader implements Map.Entry<String, String> {
	private final String name;
	private String value;

	public HttpHeader(String name, String aValue) {
		this.name = SafeValue.ofString(name);
		this.value = SafeValue.ofString(aValue);
	}

	public HttpHeader(final Map.Entry<String, String> pair) {
		this(pair.getKey(), pair.getValue());
	}

	protected HttpHeader(Parcel in) {
		this(in.readString(), in.readString());
	}

	@Override
	public String toString() {
		// An empty or null name or value renders as nothing, so a header with both empty prints
		// just ":".
		return new StringBuilder().append(TextUtils.isEmpty(name) ? "" : name)
				.append(":")
				.append(TextUtils.isEmpty(value) ? "" : value)
				.toString();
	}

	public String getName() {
		return name;
	}

	@Override
	public String getKey() {
		return getName();
	}

	@Override
	public String getValue() {
		return value;
	}

	/**
	 * Falls back to defaultValue when the value is empty or not a decimal integer: "12" gives 12,
	 * while "1.5" or "abc" logs the NumberFormatException and returns defaultValue.
	 */
	public int intValue(int defaultValue) {
		if (TextUtils.isEmpty(value)) return defaultValue;
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			ServiceLog.e(e);
		}
		return defaultValue;
	}

	@Override
	public String setValue(String newValue) {
		String previousValue = value;
		value = newValue;
		return previousValue;
	}
}
