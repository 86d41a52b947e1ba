/*
 * Offers three choices: direct charging, login or registration. Each button dismisses the dialog
 * and then calls the matching SelectionListener method. The listener is set only by newInstance,
 * and with no listener a button just closes the dialog.
 */
package com.garnotec.wireleanelib.app.dialog;

import android.view.View;

import com.garnotec.android.sdk.view.ViewGetter;
import com.garnotec.wireleanelib.R;

/**
 * Dialog offering direct charging, login or registration.
 */
public class DialogDirectChargingStart extends BaseDialog {

    /**
     * Each click calls exactly one of these methods, after the dialog has been dismissed.
     */
    public static interface SelectionListener {

        void onLoginSelected();

        void onRegisterSelected();

        void onDirectChargingSelected();

    }

    /**
     * Package-private and not saved with the fragment, so it is null unless newInstance set it.
     */
    SelectionListener listener;

    public DialogDirectChargingStart() {
        setCancelable(true);
    }

    @Override
    protected int getMainLayoutId() {
        return R.layout.dialog_direct_charging_start;
    }

    @Override
    protected void initMainLayout(View mainLayout) {
        // Every button follows the same pattern: dismiss first, then notify the listener if there
        // is one.
        ViewGetter.get(mainLayout, R.id.dialog_direct_charging_start_direct_charging).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                if (listener != null) {
                    listener.onDirectChargingSelected();
                }
            }
        });
        ViewGetter.get(mainLayout, R.id.dialog_direct_charging_start_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                if (listener != null) {
                    listener.onLoginSelected();
                }
            }
        });
        ViewGetter.get(mainLayout, R.id.dialog_direct_charging_start_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                if (listener != null) {
                    listener.onRegisterSelected();
                }
            }
        });
    }

    public static DialogDirectChargingStart newInstance(SelectionListener selectionListener) {
        final DialogDirectChargingStart rv = new DialogDirectChargingStart();
        rv.listener = selectionListener;
        return rv;
    }

}
