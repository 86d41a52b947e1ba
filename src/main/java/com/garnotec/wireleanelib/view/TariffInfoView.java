package com.garnotec.wireleanelib.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.garnotec.android.sdk.view.AutoView;
import com.garnotec.android.sdk.view.RecyclingViewWrapper;
import com.garnotec.android.sdk.view.ViewGetter;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingTariff;

/**
 * Fills layout_tariff_info inside an existing container view, either as title, price and suffix,
 * or as a description alone.
 */
public class TariffInfoView extends RecyclingViewWrapper {

    /**
     * Fields are matched by resource id name, so these names must match the ids in
     * layout_tariff_info.
     */
    @AutoView(resourceIdName = "layout_tariff_info_title")
    CITextView layout_tariff_info_title;

    @AutoView(resourceIdName = "layout_tariff_info_suffix")
    CITextView layout_tariff_info_suffix;

    @AutoView(resourceIdName = "layout_tariff_info_description")
    CITextView layout_tariff_info_description;

    /**
     * used by {@link #attachToView(View, WirelaneChargingTariff, String)} method
     *
     * @param tariff        the tariff object to show with tariff price and title
     * @param suffix        shown after the price; hidden when empty
     */
    public TariffInfoView(Context context, View containerView, WirelaneChargingTariff tariff, String suffix) {
        super(context, containerView);
        // Both constructors set every row's visibility, so each form fully decides which rows
        // show.
        layout_tariff_info_title.setVisibility(View.VISIBLE);
        layout_tariff_info_title.setText(tariff.getTariff_title());
        layout_tariff_info_description.setText(tariff.getPrice_description());
        // A null or empty suffix hides the suffix view.
        if (TextUtils.isEmpty(suffix)) {
            layout_tariff_info_suffix.setVisibility(View.GONE);
        } else {
            layout_tariff_info_suffix.setText(suffix);
            layout_tariff_info_suffix.setVisibility(View.VISIBLE);
        }
    }

    /**
     * used by {@link #attachToView(View, String)} method
     *
     * @param description   the tariff description to be shown on view
     */
    public TariffInfoView(Context context, View containerView, String description) {
        super(context, containerView);
        layout_tariff_info_title.setVisibility(View.GONE);
        layout_tariff_info_suffix.setVisibility(View.GONE);
        layout_tariff_info_description.setText(description);
    }

    @Override
    protected int getMainLayoutId() {
        return R.layout.layout_tariff_info;
    }

    @Override
    protected void initMemberViews() {
        // initMemberViews cannot declare the checked exception, so it is rethrown unchecked.
        try {
            ViewGetter.tagAutoViews(this, getView());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a TariffInfo view for the given view showing the tariff title and price
     *
     * @param view     the view which contains the tariff information
     * @param tariff   the tariff to be shown
     * @param suffix   the suffix shown after the tariff price
     * @return the TariffInfo view to show tariff information
     */
    public static TariffInfoView attachToView(View view, WirelaneChargingTariff tariff, String suffix) {
        return new TariffInfoView(view.getContext(), view, tariff, suffix);
    }

    /**
     * Creates a TariffInfo view for the given view showing only the description,
     * without title or suffix
     *
     * @param view     the view which contains the tariff information
     * @param description the string description to show on the view
     * @return the TariffInfo view to show tariff information
     */
    public static TariffInfoView attachToView(View view, String description) {
        return new TariffInfoView(view.getContext(), view, description);
    }

}
