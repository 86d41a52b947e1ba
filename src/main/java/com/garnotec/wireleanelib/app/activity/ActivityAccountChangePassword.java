/*
 * Screen for changing the account password through a list of three masked edit rows for the old
 * password, the new one and its repeat. Each row is bound to one shared PasswordToken held by the
 * adapter, so the token always has the current input; replacing the adapter resets every field.
 * Any edit shows the save and discard bar; save runs validateData and sends a
 * ChangePasswordRequest only when nothing fails. An AccountDataResponse to that request ends the
 * screen with RESULT_OK and a success message, while a failure shows the error and restores empty
 * fields.
 */
package com.garnotec.wireleanelib.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garnotec.android.sdk.animation.AnimationUtils;
import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.view.AutoView;
import com.garnotec.android.sdk.widget.CIImageView;
import com.garnotec.android.sdk.widget.CIProgressBar;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.account.AccountDataResponse;
import com.garnotec.wireleanelib.app.account.ChangePasswordRequest;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.view.ListItemEditField;
import com.garnotec.wireleanelib.view.ListItemEditListener;
import com.garnotec.wireleanelib.widget.EditableFieldBinding;
import com.garnotec.wireleanelib.widget.ExtendedListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * An {@code Activity} for changing the account password.
 */
public final class ActivityAccountChangePassword extends ActivityAccountCriticalBase {


    /**
     * Each AutoView field is bound to the view whose resource id name is given in its annotation.
     */
    @AutoView(resourceIdName = "activity_account_change_password_list")
    ExtendedListView activity_account_change_password_list;

    @AutoView(resourceIdName = "activity_account_change_password_account_name")
    CITextView activity_account_change_password_account_name;

    /**
     * Save and discard bar; hidden at start and shown by valueChanged on the first edit.
     */
    @AutoView(resourceIdName = "activity_account_change_password_editbar")
    View activity_account_change_password_editbar;

    @AutoView(resourceIdName = "activity_account_change_password_discard_button")
    View activity_account_change_password_discard_button;

    @AutoView(resourceIdName = "activity_account_change_password_save_button")
    View activity_account_change_password_save_button;

    /**
     * Toolbar progress indicator, visible only between onRequestBegin and onRequestEnd.
     */
    @AutoView(resourceIdName = "toolbar_loader")
    CIProgressBar loader;

    @AutoView(resourceIdName = "toolbar_button_back")
    CIImageView toolbar_button_back;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_account_change_password;
    }

    @Override
    protected void onCreateAfterAccountValidation(Bundle savedInstanceState) {

        // In right-to-left layouts the back button shows the "logout" glyph instead of its default
        // one.
        if (ResourceUtils.isRTLText()) {
            toolbar_button_back.setCiGlyph("logout");
        }
        toolbar_button_back.setVisibility(View.VISIBLE);
        toolbar_button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        loader.setVisibility(View.INVISIBLE);
        // Shows the name of the account whose password is being changed.
        activity_account_change_password_account_name.setText(WirelaneAccountService.shared().getCurrentAccount().getAccountName());
        activity_account_change_password_list.setAdapter(new ChangePasswordAdapter(this));
        // The bar stays hidden until an edit calls valueChanged.
        activity_account_change_password_editbar.setVisibility(View.INVISIBLE);
        activity_account_change_password_discard_button.setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discarding hides the bar and installs a fresh adapter, whose new token starts
                // with empty strings, so all typed values are dropped.
                AnimationUtils.blendOut(activity_account_change_password_editbar);
                activity_account_change_password_list.setAdapter(new ChangePasswordAdapter
                        (ActivityAccountChangePassword.this));
            }
        });
        activity_account_change_password_save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ChangePasswordAdapter adapter = (ChangePasswordAdapter)
                        activity_account_change_password_list.getAdapter();
                // Indices come back in ascending order, so the first entry is the topmost invalid
                // row.
                final ArrayList<Integer> errors = adapter.validateData();
                if (errors.isEmpty()) {
                    AnimationUtils.blendOut(activity_account_change_password_editbar);
                    // The token values are read before the adapter is removed, since the token
                    // lives in the adapter.
                    executeEMCRequest(WirelaneAccountService.shared(), new ChangePasswordRequest
                            (adapter.token.old_pass,adapter.token.new_pass));
                    // Removing the adapter clears the rows while the request runs;
                    // handleFailedRequestOnMainThread installs a new one on failure, and success
                    // finishes the screen.
                    activity_account_change_password_list.setAdapter(null);
                } else {
                    // Scroll to the first invalid item if it is not visible
                    final int errIdx = errors.get(0);
                    // Example: with rows 1 to 2 visible and errIdx 0, 0 is below the first visible
                    // position, so the list jumps to row 0; an error already on screen causes no
                    // scroll.
                    if ((errIdx < activity_account_change_password_list
                            .getFirstVisiblePosition()) ||
                            errIdx > activity_account_change_password_list
                                    .getLastVisiblePosition()) {
                        activity_account_change_password_list.setSelection(errIdx);
                    }
                }
            }
        });
    }

    /**
     * Called by the adapter for every edit; reveals the save and discard bar.
     */
    void valueChanged() {
        AnimationUtils.blendIn(activity_account_change_password_editbar);
    }

    @Override
    protected void onRequestBegin() {
        super.onRequestBegin();
        loader.setVisibility(View.VISIBLE);
        // Blocks touches on the list while a request is running, so no row is edited mid-request.
        activity_account_change_password_list.setUserTouchEnabled(false);
    }

    @Override
    protected void onRequestEnd() {
        super.onRequestEnd();
        loader.setVisibility(View.INVISIBLE);
        activity_account_change_password_list.setUserTouchEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void handleFinishedRequestOnMainThread(EMCServiceRequest request,
                                                  EMCServiceResponse response) {
        // The base class handles the response first; only the pairing below ends the screen.
        super.handleFinishedRequestOnMainThread(request, response);
        if ( request instanceof ChangePasswordRequest &&
                response instanceof AccountDataResponse) {
            // The success text goes back to the caller under EXTRA_DISPLAY_MESSAGE before the
            // screen closes.
            setResult(RESULT_OK, new Intent().putExtra(ActivityExtras.EXTRA_DISPLAY_MESSAGE,
                    ResourceUtils.getLocalizedString("account_text_password_success")));
            finish();
        }
    }


    @Override
    public void handleFailedRequestOnMainThread(EMCServiceRequest request, IOException exception) {
        super.handleFailedRequestOnMainThread(request, exception);
        showCommonCommunicationError(exception);
        // A new adapter is needed because saving set the adapter to null; the user has to enter
        // all three fields again.
        activity_account_change_password_list.setAdapter(new ChangePasswordAdapter(this));
    }

    /**
     * Adapter that renders one editable row per PasswordToken mapping and validates those rows; it
     * forwards every edit to the activity.
     */
    private static final class ChangePasswordAdapter extends BaseAdapter
            implements ListItemEditListener {
        ChangePasswordAdapter(ActivityAccountChangePassword activity) {
            this.activity = activity;
        }

        @Override
        public int getCount() {
            // One row per mapping, so row positions and mapping indices are the same.
            return PasswordToken.MAPPINGS.length;
        }

        @Override
        public Object getItem(int position) {
            return PasswordToken.MAPPINGS[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String fieldTitle;
            // The mapping's field name picks the localized row title; a name outside the three
            // Fields constants throws.
            switch (PasswordToken.MAPPINGS[position].FieldName){
                case PasswordToken.Fields.OLD_PASS:
                    fieldTitle = ResourceUtils.getLocalizedString("account_text_old_password");
                    break;
                case PasswordToken.Fields.NEW_PASS:
                    fieldTitle = ResourceUtils.getLocalizedString("account_text_new_password");
                    break;
                case PasswordToken.Fields.NEW_PASS_REPEAT:
                    fieldTitle = ResourceUtils.getLocalizedString("account_text_repeat_password");
                    break;
                default:
                    throw new RuntimeException("Invalid adapter data");
            }
            // The binding ties the row to the shared token and the mapping at this position and is
            // marked mandatory; the flag is true when an old row view is passed in for reuse.
            ListItemEditField itemEditField = new ListItemEditField(activity, convertView,
                new EditableFieldBinding(token, PasswordToken.MAPPINGS[position],fieldTitle)
                        .setMandatory(true), convertView != null, this);
            // PasswordTransformationMethod masks the typed characters in every row.
            return itemEditField.setEditFieldTransformationMethod(PasswordTransformationMethod.getInstance()).getView();
        }

        @Override
        public void onValueChanged(EditableFieldBinding editableFieldBinding, String s) {
            activity.valueChanged();
        }

        @Override
        public void onMappedValueChanged(EditableFieldBinding editableFieldBinding,
                                         Map.Entry<String, String> stringStringEntry) {
            activity.valueChanged();
        }

        /**
         * Checks one edited value against the other new-password field as stored in the token.
         * Example: new_pass "abcdefgh" and edited repeat "abcdefgh" gives true; edited repeat
         * "abcdefg" has 7 characters and gives false. The old-password row and unknown fields
         * always pass.
         */
        @Override
        public boolean validateValue(EditableFieldBinding binding, String editedValue) {
            switch (binding.getMapping().FieldName) {
                case PasswordToken.Fields.NEW_PASS_REPEAT:
                    // Both new-password rows need at least 8 characters.
                    if (editedValue.length() < 8) {
                        return false;
                    } else if (editedValue.compareTo(token.new_pass) != 0) {
                        return false;
                    }
                    break;
                case PasswordToken.Fields.NEW_PASS:
                    if (editedValue.length() < 8) {
                        return false;
                    } else if(editedValue.compareTo(token.new_pass_repeat) != 0){
                        return false;
                    }
                    break;
            }
            return true;
        }

        /**
         * Returns the localized message for a failed check, or an empty string when no message
         * applies.
         */
        @Override
        public String getErrorText(EditableFieldBinding binding, String editedValue) {
            switch (binding.getMapping().FieldName) {
                case PasswordToken.Fields.NEW_PASS_REPEAT:
                    if (editedValue.length() < 8) {
                        return ResourceUtils.getLocalizedString("account_text_pass_min_length");
                    } else if (editedValue.compareTo(token.new_pass) != 0) {
                        return ResourceUtils.getLocalizedString("account_text_password_missmatch");
                    }
                    break;
                case PasswordToken.Fields.NEW_PASS:
                    if (editedValue.length() < 8) {
                        return ResourceUtils.getLocalizedString("account_text_pass_min_length");
                    }
                    break;
            }
            return "";
        }

        /**
         * Back-reference used only to report edits to the activity through valueChanged.
         */
        final ActivityAccountChangePassword activity;
        /**
         * One token per adapter; each new adapter therefore starts with empty values.
         */
        final PasswordToken token = new PasswordToken();

        /**
         * Checks the whole token and returns the row positions that fail: 0 for the old password,
         * 1 for the new one and 2 for the repeat. Example: old "", new "abcdefgh", repeat
         * "abcdefgh" gives [0]; old "x", new "abc", repeat "abc" gives [1, 2], as 3 characters is
         * under the minimum of 8.
         */
        ArrayList<Integer> validateData() {
            ArrayList<Integer> errors = new ArrayList<>();
            if (token.old_pass.isEmpty()) {
                errors.add(0);
            }
            if (token.new_pass.isEmpty() ||
                    token.new_pass.length() < 8 ||
                    token.new_pass.compareTo(token.new_pass_repeat) != 0) {
                errors.add(1);
            }
            if (token.new_pass_repeat.isEmpty() ||
                    token.new_pass_repeat.length() < 8 ||
                    token.new_pass_repeat.compareTo(token.new_pass) != 0) {
                errors.add(2);
            }
            // On failure the rows are rebuilt from the token so each one is drawn again.
            if (!errors.isEmpty())notifyDataSetChanged();

            return errors;
        }
    }

    /**
     * Value object that holds the three password strings and exposes them through the
     * SerializableObject field interface used by the edit bindings.
     */
    private static final class PasswordToken extends RuntimeObjectBase implements
            SerializableObject {
        @Override
        public FieldMapping[] getMappings(ObjectSerializer<?> objectSerializer) throws
                SerializationException {
            return MAPPINGS;
        }

        @Override
        public void setField(FieldMapping fieldMapping, Object value) throws
                SerializationException {
            // Values are cast to String; a mapping whose name is not one of the three fields
            // throws UNDEFINED_FIELD.
            switch (fieldMapping.FieldName) {
                case PasswordToken.Fields.OLD_PASS:
                    old_pass = (String) value;
                    break;
                case PasswordToken.Fields.NEW_PASS:
                    new_pass = (String) value;
                    break;
                case PasswordToken.Fields.NEW_PASS_REPEAT:
                    new_pass_repeat = (String) value;
                    break;
                default:
                    throw new SerializationException(SerializationException.ErrorCode
                            .UNDEFINED_FIELD,fieldMapping.FieldName);
            }
        }

        @Override
        public Object getField(FieldMapping fieldMapping) throws SerializationException {
            Object returnValue;
            // Same field-name dispatch as setField, returning the stored string.
            switch (fieldMapping.FieldName) {
                case PasswordToken.Fields.OLD_PASS:
                    returnValue = old_pass;
                    break;
                case PasswordToken.Fields.NEW_PASS:
                    returnValue = new_pass;
                    break;
                case PasswordToken.Fields.NEW_PASS_REPEAT:
                    returnValue = new_pass_repeat;
                    break;
                default:
                    throw new SerializationException(SerializationException.ErrorCode
                            .UNDEFINED_FIELD,fieldMapping.FieldName);
            }
            return returnValue;
        }

        @Override
        public SerializableObject createInstance(FieldMapping fieldMapping) throws
                SerializationException {
            // The token holds only String fields, so it never builds nested objects; both factory
            // methods always throw CANT_CREATE_INSTANCE.
            throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE,
                    fieldMapping.FieldName);
        }

        @Override
        public SerializableObject[] createArray(FieldMapping fieldMapping,
                                                int i) throws SerializationException {
            throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE,
                    fieldMapping.FieldName);
        }

        /**
         * These names are both the mapping field names and the switch keys used throughout this
         * file.
         */
        static class Fields {

            final static String OLD_PASS = "old_pass";
            final static String NEW_PASS = "new_pass";
            final static String NEW_PASS_REPEAT = "new_pass_repeat";

        }

        /**
         * Mappings for the three names, built with FieldMapping.Builder.opt for type String and
         * merged into one array; its order gives the row order.
         */
        final static FieldMapping[] MAPPINGS = FieldMapping.Builder.merge(
                FieldMapping.Builder.opt(String.class, PasswordToken.Fields.OLD_PASS,
                        PasswordToken.Fields.NEW_PASS,
                        PasswordToken.Fields.NEW_PASS_REPEAT));

        /**
         * Lookup built from MAPPINGS by FieldMapping.Builder.map.
         */
        final static Map<String, FieldMapping> MAPPINGS_MAP = FieldMapping.Builder.map
                (MAPPINGS);

        /**
         * Starting at empty strings lets validateData call isEmpty, length and compareTo before
         * any edit without hitting null.
         */
        String old_pass = "";
        String new_pass = "";
        String new_pass_repeat = "";

    }

}
