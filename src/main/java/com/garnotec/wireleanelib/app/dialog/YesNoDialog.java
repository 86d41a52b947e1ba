/*
 * Shows a title, an info text and two buttons whose labels are passed in. Each button dismisses
 * the dialog and then calls the YesNoListener if one is set. The shorter factory fills in the
 * localized yes and no labels.
 */
package com.garnotec.wireleanelib.app.dialog;

import android.text.Spannable;
import android.text.util.Linkify;
import android.view.View;

import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.view.ViewGetter;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;

/**
 * Yes/No dialog showing a given text and two buttons to allow to select an option.
 */
public final class YesNoDialog extends BaseDialog {

    /**
     * Exactly one method runs per click, after the dialog is dismissed.
     */
    public static interface YesNoListener {

        void onYesClicked();

        void onNoClicked();

    }

    /**
     * These fields are set only by newInstance and are not kept in the fragment's arguments.
     */
    CharSequence title;
    CharSequence infoText;
    CharSequence yesText;
    CharSequence noText;

    YesNoListener listener;

    public YesNoDialog() {
        setCancelable(true);
    }

    @Override
    protected int getMainLayoutId() {
        return R.layout.dialog_yesno;
    }

    @Override
    protected void initMainLayout(View mainLayout) {
        ((CITextView) ViewGetter.get(mainLayout, R.id.dialog_yesno_text_title)).setText(title);

        CITextView textInfo = ((CITextView) ViewGetter.get(mainLayout, R.id.dialog_yesno_text_info));

        // As in InfoDialog, only Spannable info text gets automatic links.
        if (infoText instanceof Spannable) {
            textInfo.setAutoLinkMask(Linkify.ALL);
        }

        textInfo.setText(infoText);

        CITextView textYes = ((CITextView) ViewGetter.get(mainLayout, R.id.dialog_yesno_button_yes));
        textYes.setText(yesText);
        textYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissal happens before the callback, and a null listener only closes the
                // dialog.
                getDialog().dismiss();
                if (listener != null) {
                    listener.onYesClicked();
                }
            }
        });

        CITextView textNo = ((CITextView) ViewGetter.get(mainLayout, R.id.dialog_yesno_button_no));
        textNo.setText(noText);
        textNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
                if (listener != null) {
                    listener.onNoClicked();
                }
            }
        });
    }

    public static YesNoDialog newInstance(CharSequence title, CharSequence infoText, CharSequence yesText, CharSequence noText, YesNoListener listener) {
        final YesNoDialog rv = new YesNoDialog();
        rv.title = title;
        rv.infoText = infoText;
        rv.yesText = yesText;
        rv.noText = noText;
        rv.listener = listener;
        return rv;
    }

    /**
     * Uses the localized common_text_yes and common_text_no strings as the button labels.
     */
    public static YesNoDialog newInstance(CharSequence title, CharSequence infoText, YesNoListener listener) {
        return YesNoDialog.newInstance(title, infoText, ResourceUtils.getLocalizedString("common_text_yes"), ResourceUtils.getLocalizedString("common_text_no"), listener);
    }


}
