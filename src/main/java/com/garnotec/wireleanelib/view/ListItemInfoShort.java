/*
 * Fills a compact info row from an InfoEntry: an icon glyph with an optional tint, and a label
 * that shows either text or a tinted circle. Subclasses reuse this constructor and swap the
 * layout, so their layouts need the same icon and label ids.
 */
package com.garnotec.wireleanelib.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.View;

import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.view.RecyclingViewWrapper;
import com.garnotec.android.sdk.widget.CIImageView;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;

public class ListItemInfoShort extends RecyclingViewWrapper {

    CIImageView icon;
    CITextView label;

    public ListItemInfoShort(Context context, View view, InfoEntry info) {
        super(context, view);
        icon.setCiGlyph(info.glyph);
        if(!TextUtils.isEmpty(info.glyphColorName)) {
            icon.setCiGlyphTint(info.glyphColorName);
        }

        if(!TextUtils.isEmpty(info.label)) {
            label.setVisibility(View.VISIBLE);
            label.setText(info.label);
            label.setTextColor(info.labelColor);
        } else {
            // INVISIBLE keeps the label's space in the layout, unlike GONE.
            label.setVisibility(View.INVISIBLE);
        }

        // A non-zero circleColor overrides the text branch above: the label is shown again with
        // its text cleared and a white circle tinted in that colour. An entry with label "A" and a
        // circle colour therefore shows only the circle. Zero means no circle and clears any
        // background left from an earlier binding.
        if(info.circleColor != 0) {
            label.setVisibility(View.VISIBLE);
            label.setText("");
            label.setBackground(ResourceUtils.getDrawable(R.drawable.white_circle));
            label.setBackgroundTintList(ColorStateList.valueOf(info.circleColor));
        } else {
            label.setBackground(null);
        }
    }

    @Override
    protected int getMainLayoutId() {
        return R.layout.item_list_info_short;
    }

    @Override
    protected void initMemberViews() {
        icon = (CIImageView)findOrBindView(R.id.item_list_info_short_icon);
        label = (CITextView)findOrBindView(R.id.item_list_info_short_label);
    }
}
