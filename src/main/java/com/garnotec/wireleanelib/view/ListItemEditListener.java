/*
 * Callback contract for an editable list field: after each edit exactly one of the two change
 * methods runs, and validity and error text come from the other two.
 */
package com.garnotec.wireleanelib.view;

import com.garnotec.wireleanelib.widget.EditableFieldBinding;

import java.util.Map;

/**
 * The listener for list item editing
 */
public interface ListItemEditListener {
    public void onValueChanged(EditableFieldBinding binding, String value);
    void onMappedValueChanged(EditableFieldBinding binding, Map.Entry<String, String> value);
    public boolean validateValue(EditableFieldBinding binding, String value);
    public String getErrorText(EditableFieldBinding binding, String value);
}
