/*
 * Base for the app's dialogs. onCreateView is final: it removes the title, inflates the subclass's
 * layout and hands it to initMainLayout. onStart makes the window background transparent, so only
 * the layout's own drawing shows.
 */
package com.garnotec.wireleanelib.app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

public abstract class BaseDialog extends DialogFragment {

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must happen before the dialog shows its content, which is why it is done here and not in
        // onStart.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View mainLayout  = inflater.inflate(getMainLayoutId(), container, false);
        initMainLayout(mainLayout);
        return mainLayout;
    }

    /**
     * Layout resource inflated for every dialog instance.
     */
    protected abstract int getMainLayoutId();

    /**
     * Called once with the freshly inflated layout to set texts and click handlers.
     */
    protected abstract void initMainLayout(View mainLayout);
}
