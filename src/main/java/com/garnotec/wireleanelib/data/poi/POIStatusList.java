package com.garnotec.wireleanelib.data.poi;

import com.garnotec.android.sdk.lang.ClassConverter;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.log.ServiceLog;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the POI Status information
 *
 */
public final class POIStatusList extends ArrayList<Map.Entry<String, Integer>>  {

	/**
	 * Creates a status list from a source JSON object
	 * @param source the source POI object to convert
	 */
	public POIStatusList(JSONObject source) {

		// extract the status info from the JSON object
		for (Iterator<String> iterator = source.keys(); iterator.hasNext(); ) {
			String key = iterator.next();
			// Non-numeric values become 0, which POIStatusMap.match and matchList treat as not
			// present.
			add(new AbstractMap.SimpleEntry<String, Integer>(key, source.optInt(key, 0)));
		}
	}


	/**
	 * Returns the JSON representation of the status map
	 * @return The JSON representation of the status map
	 */
	public JSONObject toJsonObject() {
		JSONObject ret = new JSONObject();
		for (Map.Entry<String, Integer> aStatusInfo: this) {
			try {
				// putOpt leaves out entries whose key or value is null instead of failing.
				ret.putOpt(aStatusInfo.getKey(), aStatusInfo.getValue());
			} catch (JSONException e) {
				// A failing entry is logged and skipped, and the others are still written.
				ServiceLog.e(POIStatusList.class.getSimpleName(), e);
			}
		}

		return ret;
	}

	/**
	 * Converts the list into a JSON object and vice versa
	 */
	public static final class SerializationConverter implements ClassConverter {

		@Override
		public boolean canConvert(Class<?> source, Class<?> target) {
			return (JSONObject.class.equals(source) && POIStatusList.class.equals(target))
					|| (POIStatusList.class.equals(source) && JSONObject.class.equals(target));
		}

		@Override
		public Object convert(Object value, Class<?> target) throws SerializationException {

			// Only the two directions allowed by canConvert are handled; any other target throws
			// CANT_CONVERT_VALUE.
			if (JSONObject.class.equals(target)) {
				return ((POIStatusList) value).toJsonObject();
			} else if (POIStatusList.class.equals(target)) {
				return new POIStatusList((JSONObject) value);
			}

			throw new SerializationException(SerializationException.ErrorCode.CANT_CONVERT_VALUE, target.toString());
		}
	}

}
