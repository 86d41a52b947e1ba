/*
 * Ties one field of a SerializableObject, addressed by a FieldMapping, to an editor that has a
 * title and flags such as readonly, mandatory and maximum length, all set through chainable
 * setters. With an enumerated map, the keys are stored values and the map values are the titles
 * shown to the user. setValue turns a picked title back into its key, converts that key to the
 * field's class and writes it; getValue turns the stored field back into its title.
 * getEnumeratedTitles builds and caches the list of titles, sorted unless sorting is turned off.
 */
package com.garnotec.wireleanelib.widget;

import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.MergeClassConverter;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.lang.SimpleClassConverter;
import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.util.CollectionsUtils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

public final class EditableFieldBinding {

    private final SerializableObject object;
    private final FieldMapping mapping;
    private final String title;

    private boolean readonly;
    private boolean mandatory;
    /**
     * Key is the stored value as text, value is the display title; null means the field takes free
     * text.
     */
    private Map<String, String> enumeratedMap = null;
    private boolean sortEnumerated = true;
    /**
     * Built lazily by getEnumeratedTitles and cleared only by setEnumeratedMap.
     */
    private String[] sortedTitles = null;
    /**
     * Defaults to zero; this class only stores and returns it.
     */
    private int maxLength = 0;
    private boolean preferCurrentValue = true;

    /**
     * When set, it takes priority over both the numeric order and the text order in
     * sortEnumerated.
     */
    private Comparator<String> enumeratedComparator = null;

    public EditableFieldBinding(SerializableObject object, FieldMapping mapping, String title) {
        this.readonly = false;
        this.mandatory = false;
        this.object = object;
        this.mapping = mapping;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    private void sortEnumerated() {
        if (CollectionsUtils.isEmpty(sortedTitles))
            return;
        if (enumeratedComparator != null) {
            Arrays.sort(sortedTitles, enumeratedComparator);
        } else if (SimpleClassConverter.SimpleType.isNumber(mapping.FieldClass)) {
            Arrays.sort(sortedTitles, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    BigDecimal l = toDecimal(lhs);
                    BigDecimal r = toDecimal(rhs);
                    if (l != null && r != null)
                        return l.compareTo(r);
                    // A title that parses sorts before one that does not, e.g. "5" before "n/a";
                    // two titles that don't parse fall back to case-sensitive string order.
                    if (l != null || r != null)
                        return l != null ? -1 : 1;
                    return lhs.compareTo(rhs);
                }
            });
        } else {
            Arrays.sort(sortedTitles, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareTo(rhs);
                }
            });
        }
    }

    private static BigDecimal toDecimal(String s) {
        try {
            return new BigDecimal(s);
        } catch (Exception e) {
            return null;
        }
    }

    public String[] getEnumeratedTitles() {
        if (enumeratedMap != null) {
            if (sortedTitles == null) {
                // The accept-all filter simply copies the map's titles into a new array,
                // duplicates included, so sorting never reorders the map itself.
                sortedTitles = CollectionsUtils.filterElements(enumeratedMap.values(), new CollectionsUtils.Filter<String>() {
                    @Override
                    public boolean accept(String item) {
                        return true;
                    }
                }).toArray(new String[enumeratedMap.size()]);
                // With sorting off, the titles keep the map's own iteration order.
                if (sortEnumerated)
                    sortEnumerated();
            }
            return sortedTitles;
        } else {
            // Without a map there are no choices, and a new empty array is returned on each call.
            return new String[0];
        }
    }

    public EditableFieldBinding setEnumeratedMap(Map<String, String> enumeratedMap, boolean sort) {
        this.enumeratedMap = enumeratedMap;
        this.sortedTitles = null;
        this.sortEnumerated = sort;
        return this;
    }

    public EditableFieldBinding setEnumeratedComparator(Comparator<String> comparator) {
        this.enumeratedComparator = comparator;
        return this;
    }

    public EditableFieldBinding setEnumeratedMap(Map<String, String> enumeratedMap) {
        return setEnumeratedMap(enumeratedMap, true);
    }

    public EditableFieldBinding setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public EditableFieldBinding setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        return this;
    }

    public EditableFieldBinding setPreferCurrentValue(boolean preferCurrentValue) {
        this.preferCurrentValue = preferCurrentValue;
        return this;
    }

    public boolean isPreferCurrentValue() {
        return preferCurrentValue;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public FieldMapping getMapping() {
        return mapping;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public EditableFieldBinding setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
        return this;
    }

    public Map.Entry<String, String> setValue(final String value) throws SerializationException {
        if (enumeratedMap != null) {
            // The match is made on titles, not keys, ignoring case. For example, map {"1":"Yes"}
            // with value "yes" stores key "1", converted to the field's class.
            Map.Entry<String, String> entry = CollectionsUtils.find(enumeratedMap.entrySet(), new CollectionsUtils.Filter<Map.Entry<String, String>>() {
                @Override
                public boolean accept(Map.Entry<String, String> item) {
                    return value.equalsIgnoreCase(item.getValue());
                }
            });
            if (entry == null) {
                throw new SerializationException(SerializationException.ErrorCode.SOURCE_DATA_ERROR, "Enumerated map does not contain mapped value " + value);
            }
            object.setField(mapping, MergeClassConverter.SHARED.convert(entry.getKey(), mapping.FieldClass));
            return entry;
        } else {
            // Free-text path: the raw string is converted and written, and null is returned
            // because there is no enumerated entry.
            object.setField(mapping, MergeClassConverter.SHARED.convert(value, mapping.FieldClass));
            return null;
        }
    }

    public String getValue() throws SerializationException {
        // The field is read as a String so it can be looked up as a map key.
        final String str = (String)MergeClassConverter.SHARED.convert(object.getField(mapping), String.class);
        if (enumeratedMap != null) {
            if (!enumeratedMap.containsKey(str)) {
                // A stored value with no matching key shows the title of the map's first key in
                // iteration order; an empty map yields null.
                return enumeratedMap.isEmpty() ? null : enumeratedMap.get(enumeratedMap.keySet().iterator().next());
            } else {
                return enumeratedMap.get(str);
            }
        } else {
            return str;
        }
    }

}
