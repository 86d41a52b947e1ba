/*
 * Shows a title and an info text with an OK button that cancels the dialog. Spannable text gets
 * automatic links, and text longer than 100 characters is aligned to the start. Instances come
 * from newInstance, which alone sets both texts.
 */
package com.garnotec.wireleanelib.app.dialog;

import android.text.Spannable;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;

import com.garnotec.android.sdk.view.ViewGetter;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;

public final class InfoDialog extends BaseDialog {

    private CharSequence title;

    private CharSequence infoText;

    public InfoDialog() {
        setCancelable(true);
    }

    @Override
    protected int getMainLayoutId() {
        return R.layout.dialog_info;
    }

    @Override
    protected void initMainLayout(View mainLayout) {
        ((CITextView) ViewGetter.get(mainLayout, R.id.dialog_info_text_title)).setText(title);
        final CITextView textView = ((CITextView) ViewGetter.get(mainLayout, R.id.dialog_info_text_info));
        // Only Spannable text gets links for web addresses, email addresses, phone numbers and map
        // addresses. A plain String is shown as it is.
        if (infoText instanceof Spannable) {
            textView.setAutoLinkMask(Linkify.ALL);
        }
        // long texts read better aligned to the start
        if(infoText != null && infoText.length() > 100) {
            textView.setGravity(Gravity.START);
        }
        textView.setText(infoText);
        mainLayout.findViewById(R.id.dialog_info_button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses cancel rather than dismiss, so the OK button counts as a cancel.
                InfoDialog.this.getDialog().cancel();
            }
        });
    }

    public static InfoDialog newInstance(CharSequence title, CharSequence infoText) {
        final InfoDialog rv = new InfoDialog();
        rv.title = title;
        rv.infoText = infoText;
        return rv;
    }

}
