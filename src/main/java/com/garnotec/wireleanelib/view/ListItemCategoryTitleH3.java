/*
 * Category title row whose text is forced to the "text_h3" size. Its single label is bound by
 * initMemberViews from the item_list_category_title layout and then given the title.
 */
package com.garnotec.wireleanelib.view;

import android.content.Context;
import android.view.View;

import com.garnotec.android.sdk.view.RecyclingViewWrapper;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;

public class ListItemCategoryTitleH3 extends RecyclingViewWrapper
{
	private CITextView item_list_category_title_text;
	
	public ListItemCategoryTitleH3(Context context, View convertView, String title)
	{
		super(context, convertView);
		item_list_category_title_text.setCiTextSize("text_h3");
		item_list_category_title_text.setText(title);
	}
	
	@Override
	protected int getMainLayoutId()
	{
		return R.layout.item_list_category_title;
	}
	
	@Override
	protected void initMemberViews()
	{
		item_list_category_title_text = findOrBindView(R.id.item_list_category_title_text);
	}
}
