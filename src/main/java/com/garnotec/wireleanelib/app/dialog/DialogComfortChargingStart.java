/*
 * Asks the user to confirm comfort charging at a charge point with a given tariff. The localized
 * message has the @evseid and @tarif placeholders replaced by the point's EVSE id and the tariff's
 * price description, both uppercased. Confirm and cancel dismiss the dialog first and then call
 * onYesClicked or onNoClicked. Instances come from newInstance, because the fields are set nowhere
 * else.
 */
package com.garnotec.wireleanelib.app.dialog;

import android.text.Spannable;
import android.view.View;

import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.text.CISpannableStringBuilder;
import com.garnotec.android.sdk.view.ViewGetter;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingPoint;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingTariff;

public class DialogComfortChargingStart extends BaseDialog {

    /**
     * Reused from YesNoDialog. If it is null, the buttons only dismiss.
     */
    private YesNoDialog.YesNoListener listener;
    WirelaneChargingPoint point;
    WirelaneChargingTariff tariff;


    public DialogComfortChargingStart() {
        setCancelable(true);
    }

    @Override
    protected int getMainLayoutId() {
        return R.layout.dialog_comfort_charging_start;
    }

    private Spannable getInfoText() {
        // The message is appended in the regular style. The builder is switched to medium before
        // the two placeholders are replaced, and each replacement is uppercased.
        return new CISpannableStringBuilder(getContext())
                .putStyle("medium", "medium", "text_body", "app_text_dark")
                .putStyle("regular", "regular", "text_body", "app_text_dark")
                .setStyle("regular")
                .append(ResourceUtils.getLocalizedString("charging_text_comfort_charging_message"))
                .setStyle("medium")
                .replace("@evseid", point.getEvseid().toUpperCase())
                .replace("@tarif", tariff.getPrice_description().toUpperCase())
                .build();
    }

    @Override
    protected void initMainLayout(View mainLayout) {
        // A dialog built through the no-argument constructor has no point or tariff. It closes
        // itself before getInfoText would dereference them.
        if (point == null || tariff == null) {
            dismiss();
            return;
        }
        ((CITextView) ViewGetter.get(mainLayout, R.id.dialog_comfort_charging_start_info)).setText(getInfoText());
        ViewGetter.get(mainLayout, R.id.dialog_comfort_charging_start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal comes before the callback, so the listener runs with the dialog
                // already closing.
                getDialog().dismiss();
                if (listener != null) {
                    listener.onYesClicked();
                }
            }
        });
        ViewGetter.get(mainLayout, R.id.dialog_comfort_charging_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                if (listener != null) {
                    listener.onNoClicked();
                }
            }
        });
    }

    /**
     * The only place that sets point, tariff and listener. None of them is stored in the
     * fragment's arguments.
     */
    public static DialogComfortChargingStart newInstance(WirelaneChargingPoint point, WirelaneChargingTariff tariff, YesNoDialog.YesNoListener listener) {
        final DialogComfortChargingStart rv = new DialogComfortChargingStart();
        rv.listener = listener;
        rv.tariff = tariff;
        rv.point = point;
        return rv;
    }
}
