/*
 * Shows a configured info link as a row with a title and a tinted icon, reusing the info row
 * layout with its label hidden. The getters hand the views to callers for further changes.
 */
package com.garnotec.wireleanelib.view;

import android.content.Context;
import android.view.View;

import com.garnotec.android.sdk.view.RecyclingViewWrapper;
import com.garnotec.android.sdk.widget.CIImageView;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.data.config.InfoLink;

public class ListItemInfoLink extends RecyclingViewWrapper {

    CITextView title;
    CIImageView icon;
    CITextView label;

    public ListItemInfoLink(Context context, View view, InfoLink info) {
        super(context, view);

        title.setText(info.getTitle());
        icon.setImageDrawable(info.getIcon());
        icon.setCiGlyphTint("app_toolbar_button_dark");
        // GONE rather than INVISIBLE, so the unused label takes no space in the row.
        label.setVisibility(View.GONE);

    }

    public CITextView getTitle() {
        return title;
    }

    public CIImageView getIcon() {
        return icon;
    }

    public CITextView getLabel() {
        return label;
    }

    /**
     * Shares the layout of ListItemInfo, so every id bound in initMemberViews must exist there,
     * including the icon and label ids that ListItemInfoShort also binds.
     */
    @Override
    protected int getMainLayoutId() {
        return R.layout.item_list_info;
    }

    @Override
    protected void initMemberViews() {
        title = (CITextView) findOrBindView(R.id.item_list_info_title);
        icon = (CIImageView) findOrBindView(R.id.item_list_info_short_icon);
        label = (CITextView) findOrBindView(R.id.item_list_info_short_label);
    }
}
