package com.garnotec.wireleanelib.data.poi;

import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.ClassConverter;
import com.garnotec.android.sdk.lang.MergeClassConverter;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.log.ServiceLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to hold an tuple array of POI status as key-value pair
 * <p/>
 * <code>
 * <p/>
 * {
 * "City Magazine": {
 * "color": "990000",
 * "status": [
 * "cityMagazine"
 * ],
 * "priority": 1000,
 * "active": true
 * },
 * ...
 * }
 * </code>
 */
public final class POIStatusMap<T> extends RuntimeObjectBase {


    /**
     * Converts a JSON object to a POIStatusMap and back; converting from JSON can fail with the
     * constructor's SerializationException.
     */
    public static final class SerializationConverter implements ClassConverter {

        @Override
        public boolean canConvert(Class<?> source, Class<?> target) {
            return (JSONObject.class.equals(source) && POIStatusMap.class.equals(target))
                    || (POIStatusMap.class.equals(source) && JSONObject.class.equals(target));
        }

        @Override
        public Object convert(Object value, Class<?> target) throws SerializationException {

            if (JSONObject.class.equals(target)) {
                return ((POIStatusMap<?>) value).toJsonObject();
            } else if (POIStatusMap.class.equals(target)) {
                return new POIStatusMap<Object>((JSONObject) value);
            }

            throw new SerializationException(SerializationException.ErrorCode.CANT_CONVERT_VALUE, target.toString());
        }
    }

    /** the map with the status informations */
    private final POIStatus[] statusMap;

    private T value;

    /**
     * Creates an empty status map
     */
    public POIStatusMap() {

        // create an empty array
        statusMap = new POIStatus[0];
    }


    /**
     * Creates the status map from the source JSON object
     *
     * @param source the source POI object
     */
    public POIStatusMap(JSONObject source) throws SerializationException {

        ServiceLog.v(source.toString());

        // create a new status map with the required length
        statusMap = new POIStatus[source.length()];
        JSONSerializer s = new JSONSerializer();

        // extract the status info from the JSON object
        try {
            // Slots are filled in key iteration order; the array was sized to the key count, so
            // each slot is filled exactly once.
            int index = 0;
            for (Iterator<String> iterator = source.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                POIStatus aStatus = new POIStatus(key);
                // The JSON key becomes the status name, which toJsonObject writes back as the key.
                aStatus = s.deserialize(aStatus, source.getJSONObject(key), MergeClassConverter.SHARED);

                // add the newly created information
                statusMap[index++] = aStatus;
            }
        } catch (JSONException e) {
            // A key whose value is not a JSON object aborts the whole map with SOURCE_DATA_ERROR.
            throw new SerializationException(SerializationException.ErrorCode.SOURCE_DATA_ERROR, e);
        }

        // sort the map related to the priority (highest priorities in front)
        Arrays.sort(statusMap, new Comparator<POIStatus>() {
            @Override
            public int compare(POIStatus status1, POIStatus status2) {
                // Descending priority, e.g. 10, 1000, 500 sorts to 1000, 500, 10. Ties keep key
                // order because the object sort is stable. Every priority must be non-null.
                return status2.getPriority().compareTo(status1.getPriority());
            }
        });
    }


    /**
     * Match the POI status map with a status list and return the first with the highest matching priority
     * The matching status with the highest priority in the map is returned
     *
     * @param statusInfo the status information for matching
     * @return the matching status information
     */
    public POIStatus match(POIStatusList statusInfo) {

        // loop over all status  map entries
        for (POIStatus aTest : statusMap) {
            // loop over all available input status informations
            for (Map.Entry<String, Integer> aCurrent : statusInfo) {

                // if a match with non-zero entry count is found, return it as matching status
                if (aTest.containsStatus(aCurrent.getKey()) && aCurrent.getValue() > 0) {
                    // Entries are sorted by priority, so the first hit wins. With no hit, the last
                    // entry (the lowest priority) is the default, and an empty map then throws
                    // ArrayIndexOutOfBoundsException.
                    return aTest;
                }
            }
        }

        // return the default item
        return statusMap[statusMap.length - 1];
    }

    /**
     * Match the POI status map with a status list and return a list of matching status entries for
     * sorting and composition, each status is added as often as its entry count
     *
     * @param statusInfo the status information for matching
     * @return the matching status information
     */
    public ArrayList<POIStatus> matchList(POIStatusList statusInfo) {
        // This is only the initial capacity; the list grows to the sum of all matching counts.
        ArrayList<POIStatus> matchList = new ArrayList<POIStatus>(statusInfo.size());

        // loop over all status  map entries
        for (POIStatus aTest : statusMap) {

            // reference to the input
            for (Map.Entry<String, Integer> aCurrent : statusInfo) {

                // if a match with non-zero entry count is found, add it once per count
                if (aTest.containsStatus(aCurrent.getKey()) && aCurrent.getValue() > 0) {

                    // A count of 3 adds the same instance three times, and a status matching
                    // several keys is added for each of them.
                    for (int i = 0; i < aCurrent.getValue(); i++) {
                        matchList.add(aTest);
                    }
                }
            }

        }
        return matchList;
    }


    /**
     * Finds and returns a status in the list of all available POI status
     *
     * @param name the name of the status to find
     * @return the POI instance or null if not found
     */
    public POIStatus find(String name) {

        // loop over the available POIs and return the first matching
        for (POIStatus aStatus : statusMap) {
            // The search runs in priority order, so a name found in several statuses returns the
            // highest priority one.
            if (aStatus.containsStatus(name)) {
                return aStatus;
            }
        }
        return null;
    }


    /**
     * Returns the JSON representation of the status map
     *
     * @return The JSON representation of the status map
     */
    public JSONObject toJsonObject() {
        JSONObject ret = new JSONObject();
        JSONSerializer s = new JSONSerializer();
        for (POIStatus aStatusInfo : statusMap) {
            try {
                ret.put(aStatusInfo.getName(),
                        s.serialize(aStatusInfo, MergeClassConverter.SHARED));

            } catch (JSONException | SerializationException e) {
                // Entries that fail to serialize are logged and left out, and the rest are still
                // written.
                ServiceLog.e(POIStatusMap.class.getSimpleName(), e);
            }
        }

        return ret;
    }

    /**
     * Returns the number of states in the map
     *
     * @return the number of states
     */
    public int length() {
        return statusMap.length;
    }
}
