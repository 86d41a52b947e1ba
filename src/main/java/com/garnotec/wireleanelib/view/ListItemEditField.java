package com.garnotec.wireleanelib.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.graphics.CustomColorSet;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.view.RecyclingViewWrapper;
import com.garnotec.android.sdk.widget.CIEditText;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.widget.EditableFieldBinding;

import java.util.Map;

/**
 * Row with a title, an edit field and an error subtitle for one EditableFieldBinding. Every edit
 * is written back to the binding, validated, and reported to the listener. The class is its own
 * watcher and listener, so all of them are attached and removed together.
 */
public final class ListItemEditField extends RecyclingViewWrapper implements TextView.OnEditorActionListener, TextWatcher, View.OnFocusChangeListener {
    /**
     * The graphical view components
     */
    private CITextView item_list_edit_field_title;
    private CIEditText item_list_edit_field_value;
    private CITextView item_list_edit_field_subtitle;

    /**
     * Reference to the binding which is the source and target for values
     */
    private final EditableFieldBinding binding;

    /**
     * Event listener
     */
    private ListItemEditListener listItemEditListener;

    /**
     * Constructs a new list item edit field component
     *
     * @param context              The application context object
     * @param view                 The main linear layout
     * @param binding              The binding to the data source of the field
     * @param validateOnStart      If true, then the value will be validated after the edit field was constructed
     * @param listItemEditListener The {@link ListItemEditListener} object notified about changes
     */
    public ListItemEditField(Context context, View view, EditableFieldBinding binding, boolean validateOnStart, ListItemEditListener listItemEditListener) {
        // The member views are read right after super returns, so they are bound by then. Giving
        // those fields an initializer would reset them, since Java runs field initializers after
        // super.
        super(context, view);

        // Binding and listener objects
        this.binding = binding;
        this.listItemEditListener = listItemEditListener;

        // Disable the watchers during initialization
        setControlWatchEnabled(false);

        // Assign initial texts
        item_list_edit_field_title.setText(binding.getTitle());
        // The watchers were switched off just above. Without that, this setText would call
        // afterTextChanged, write the value back into the binding and notify the listener as if
        // the user had typed it. If reading the value fails, the field text is left untouched.
        try {
            item_list_edit_field_value.setText(binding.getValue());
        } catch (SerializationException e) {
            ServiceLog.e(e);
        }
        // Hidden by default; only validateValue makes it visible.
        item_list_edit_field_subtitle.setVisibility(View.GONE);

        // Assign the initial status
        item_list_edit_field_value.setEnabled(!binding.isReadonly());
        // The background is set in both branches so a reused view does not keep the grey of an
        // earlier readonly binding.
        if (binding.isReadonly()) {
            getView().setBackground(new ColorDrawable(CustomColorSet.cached(context).getColor("app_light_grey")));
        } else {
            getView().setBackground(null); // Clear the background
        }

        // Set length limit if any
        if (binding.getMaxLength() > 0)
            item_list_edit_field_value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(binding.getMaxLength())});
        else
            item_list_edit_field_value.setFilters(new InputFilter[0]);

        // Validate the initial value
        if (validateOnStart) {
            // Without validateOnStart, an empty mandatory field shows no error until its first
            // edit.
            try {
                validateValue(binding.getValue());
            } catch (SerializationException e) {
                ServiceLog.e(e);
            }
        }

        // Enabled only after all initial state is set, so later text changes are treated as edits.
        setControlWatchEnabled(true);
    }

    /**
     * Activates or deactivates the control event handlers
     *
     * @param enabled If true, the control event handlers gets activated, otherwise they get removed
     */
    private void setControlWatchEnabled(boolean enabled) {
        // The three handlers always change together.
        setTextWatcher(enabled ? this : null);
        setOnEditorActionListener(enabled ? this : null);
        setFocusListener(enabled ? this : null);
    }

    @Override
    protected void recycle() {
        super.recycle();
        // Detached so a reused view cannot push text into this item's binding. Transformation and
        // input type are reset because the setters below change them per item.
        setControlWatchEnabled(false);
        item_list_edit_field_value.setTransformationMethod(null);
        item_list_edit_field_value.setInputType(InputType.TYPE_CLASS_TEXT);
    }

    @Override
    protected int getMainLayoutId() {
        return R.layout.item_list_edit_field;
    }

    /**
     * Sets custom text transformation for the underlying control (e.g. to mask the entered text like password field)
     *
     * @param transformationMethod The transformation method to be used
     * @return Returns the current object to allow appendable API
     */
    public ListItemEditField setEditFieldTransformationMethod(TransformationMethod transformationMethod) {
        // Watchers are off while the transformation changes, so any text refresh it causes is not
        // taken as an edit.
        setControlWatchEnabled(false);
        item_list_edit_field_value.setTransformationMethod(transformationMethod);
        setControlWatchEnabled(true);
        return this;
    }

    /**
     * Sets custom text input type to be used for the control
     *
     * @param inputType The input type to be used
     * @return Returns the current object to allow appendable API
     */
    public ListItemEditField setEditFieldInputType(int inputType) {
        item_list_edit_field_value.setInputType(inputType);
        return this;
    }

    @Override
    protected void initMemberViews() {
        item_list_edit_field_title = (CITextView) findOrBindView(R.id.item_list_edit_field_title);
        item_list_edit_field_value = (CIEditText) findOrBindView(R.id.item_list_edit_field_value);
        item_list_edit_field_subtitle = (CITextView) findOrBindView(R.id.item_list_edit_field_subtitle);
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Returning false leaves the editor action to the default handling.
        return false;
    }

    /**
     * Assigns an event handler for the control
     *
     * @param listener The event handler to be used
     */
    private void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        item_list_edit_field_value.setOnEditorActionListener(listener);
    }

    /**
     * Sets the text watcher for the control
     *
     * @param textWatcher The text watcher, or null to clear the watcher
     */
    private void setTextWatcher(TextWatcher textWatcher) {
        // Clearing first keeps at most one watcher attached, even if watching is enabled twice.
        item_list_edit_field_value.removeAllTextChangedListeners();
        if (textWatcher != null)
            item_list_edit_field_value.addTextChangedListener(textWatcher);
    }

    /**
     * Registers a focus change listener for the edit field
     *
     * @param focusChangeListener An implementation of the focus change listener to be used, or null to remove the focus listener
     */
    private void setFocusListener(View.OnFocusChangeListener focusChangeListener) {
        item_list_edit_field_value.setOnFocusChangeListener(focusChangeListener);
    }

    /**
     * Validates the field with the specified value
     *
     * @param value The value to be validated
     */
    private void validateValue(String value) throws SerializationException {
        // The mandatory check comes first; the listener's validator is only asked otherwise.
        // TextUtils.isEmpty treats null as empty. An empty optional value still goes to the
        // listener.
        if (TextUtils.isEmpty(value) && binding.isMandatory()) {
            item_list_edit_field_subtitle.setText(ResourceUtils.getLocalizedString("account_text_required_property"));
            item_list_edit_field_subtitle.setVisibility(View.VISIBLE);
        } else if (listItemEditListener != null && !listItemEditListener.validateValue(binding, value)) {
            item_list_edit_field_subtitle.setText(listItemEditListener.getErrorText(binding, value));
            item_list_edit_field_subtitle.setVisibility(View.VISIBLE);
        } else {
            item_list_edit_field_subtitle.setVisibility(View.GONE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        try {
            final String value = editable.toString();
            // The binding is updated before validation, so it holds the new value even when the
            // value is invalid. If setValue throws, validation and notification are skipped and
            // the error is only logged.
            Map.Entry<String, String> mappedValue = binding.setValue(value);
            validateValue(value);
            if (listItemEditListener != null) {
                // Exactly one change callback fires: the mapped one when setValue returned an
                // entry, otherwise the plain one with the raw text.
                if (mappedValue != null) {
                    listItemEditListener.onMappedValueChanged(binding, mappedValue);
                } else {
                    listItemEditListener.onValueChanged(binding, value);
                }
            }
        } catch (SerializationException e) {
            ServiceLog.e(e);
        }
    }

    @Override
    public void onFocusChange(View view, boolean b) {

    }
}
