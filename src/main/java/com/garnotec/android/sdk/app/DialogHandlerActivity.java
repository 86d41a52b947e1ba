/*
 * Activity base that shows dialog fragments under one fixed tag, dismissing any dialog already
 * there first. A flag is set in onCreate and onResume and cleared in onSaveInstanceState. It gates
 * showing, looking up and dismissing, because fragment transactions after the state is saved throw
 * IllegalStateException.
 */
package com.garnotec.android.sdk.app;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.garnotec.android.sdk.log.ServiceLog;

public abstract class DialogHandlerActivity extends EMCAutoViewActivity {
    private final static String LOG_NAME = "DLG_HANDLER";
    private final static String TAG_CURRENT_DIALOG = "DialogHandlerActivity.TAG_CURRENT_DIALOG";

    /**
     * False from state save until the next onResume; while it is false, the methods below do
     * nothing.
     */
    private boolean canHandleDialog = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        canHandleDialog = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        canHandleDialog = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        canHandleDialog = false;
    }

    /**
     * Returns true only when the dialog was shown. It returns false when blocked by saved state or
     * when dismissing or showing threw.
     */
    public final boolean doShowDialog(DialogFragment dialog) {
        if(canHandleDialog) {
            try {
                DialogFragment current = getCurrentDialog();
                if (current != null) {
                    current.dismissAllowingStateLoss();
                }
                dialog.show(getSupportFragmentManager(), TAG_CURRENT_DIALOG);
            } catch (IllegalStateException e) {
                ServiceLog.e(LOG_NAME,"Close or show failed", e);
                return false;
            }
        }
        return canHandleDialog;
    }

    /**
     * Returns null while blocked, or when the tagged fragment is missing or is not a
     * DialogFragment.
     */
    public final DialogFragment getCurrentDialog() {
        if(canHandleDialog) {
            Fragment f = getSupportFragmentManager().findFragmentByTag(TAG_CURRENT_DIALOG);
            if (f != null && f instanceof DialogFragment) {
                return (DialogFragment) f;
            }
        }
        return null;
    }

    public final boolean doDismissCurrentDialog() {
        if(canHandleDialog) {
            DialogFragment currentDialog = getCurrentDialog();
            if(currentDialog != null) {
                currentDialog.dismissAllowingStateLoss();
                return true;
            }
        }
        return false;
    }
}
