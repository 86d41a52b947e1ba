/*
 * Extends the short info row with a title line: the superclass sets the icon and label, then this
 * constructor sets the title text and, when a colour name is given, its colour from the cached
 * colour set.
 */
package com.garnotec.wireleanelib.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.garnotec.android.sdk.graphics.CustomColorSet;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;

public class ListItemInfo extends ListItemInfoShort {
    /**
     * Must stay without an initializer: it is assigned in initMemberViews while the superclass
     * constructor runs, and an initializer would run afterwards and overwrite that binding.
     */
    protected CITextView title;

    public ListItemInfo(Context context, View view, InfoEntry info) {
        super(context, view, info);

        title.setText(info.title);

        if(!TextUtils.isEmpty(info.titleColorName)) {
            title.setTextColor(CustomColorSet.cached(context).getColor(info.titleColorName));
        }

    }

    @Override
    protected int getMainLayoutId() {
        return R.layout.item_list_info;
    }

    @Override
    protected void initMemberViews() {
        super.initMemberViews();
        title = (CITextView) findOrBindView(R.id.item_list_info_title);
    }

    public static ListItemInfo attachToView(View view, InfoEntry info) {
        return new ListItemInfo(view.getContext(), view, info);
    }
}
