/*
 * Small info row with a title, an icon and a badge. The constructor only applies a default text
 * colour and icon tint and hides the badge; callers set the content through the getters.
 */
package com.garnotec.wireleanelib.view;

import android.content.Context;
import android.view.View;

import com.garnotec.android.sdk.view.RecyclingViewWrapper;
import com.garnotec.android.sdk.widget.CIImageView;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.android.sdk.widget.CIView;
import com.garnotec.wireleanelib.R;

public class ListItemInfoSmall extends RecyclingViewWrapper {

    CITextView title;
    CIImageView icon;
    CIView badge;

    public ListItemInfoSmall(Context context, View view) {
        super(context, view);
        title.setCiTextColor("app_text_dark");
        icon.setCiGlyphTint("app_toolbar_button");
        // INVISIBLE keeps the badge's space; callers make it visible through getBadge when needed.
        badge.setVisibility(View.INVISIBLE);
    }

    public CITextView getTitle() {
        return title;
    }

    public CIImageView getIcon() {
        return icon;
    }

    public CIView getBadge() {
        return badge;
    }

    /**
     * This layout must provide the three ids bound in initMemberViews, because the constructor
     * reads those views right after super returns.
     */
    @Override
    protected int getMainLayoutId() {
        return R.layout.item_list_info_small;
    }

    @Override
    protected void initMemberViews() {
        title = (CITextView) findOrBindView(R.id.list_item_info_small_title);
        icon = (CIImageView) findOrBindView(R.id.list_item_info_small_icon);
        badge = (CIView) findOrBindView(R.id.list_item_info_small_badge);
    }
}
