/*
 * Shows a fixed info layout whose OK button dismisses the dialog. It needs no arguments.
 */
package com.garnotec.wireleanelib.app.dialog;

import android.view.View;

import com.garnotec.wireleanelib.R;

public final class PoiListInfoDialog extends BaseDialog {

    @Override
    protected int getMainLayoutId() {
        return R.layout.dialog_poi_list_info;
    }

    @Override
    protected void initMainLayout(View mainLayout) {
        // Set during view creation rather than in a constructor as the other dialogs do.
        setCancelable(true);
        mainLayout.findViewById(R.id.dialog_poi_list_info_button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
    }

}
