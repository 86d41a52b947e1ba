/*
 * Same content as ListItemInfo in a vertical layout, which must contain every id that ListItemInfo
 * and ListItemInfoShort bind.
 */
package com.garnotec.wireleanelib.view;

import android.content.Context;
import android.view.View;

import com.garnotec.wireleanelib.R;

public class ListItemInfoVertical extends ListItemInfo {
    public ListItemInfoVertical(Context context, View view, InfoEntry info) {
        super(context, view, info);
    }

    @Override
    protected int getMainLayoutId() {
        return R.layout.item_list_info_vertical;
    }
}
