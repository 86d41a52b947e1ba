/*
 * Shows the filter tree from the shared account configuration as a list of category headers,
 * spacers and switch rows. Clicking a row or flipping its switch calls toggle on that row's
 * POIFilterDefinition. Each FilterListItem registers itself as its definition's ToggleListener and
 * redraws its switch, icon and title colours in onToggle, onValueSet and onToggleImpossible. On
 * onToggleImpossible it also passes the parent category's warning text to the optional
 * OnWarningListener.
 */
package com.garnotec.wireleanelib.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garnotec.android.sdk.data.poi.POIFilterCategoryDefinition;
import com.garnotec.android.sdk.data.poi.POIFilterDefinition;
import com.garnotec.android.sdk.data.poi.POIFilterElement;
import com.garnotec.android.sdk.graphics.CustomGlyphSet;
import com.garnotec.android.sdk.graphics.GlyphDrawable;
import com.garnotec.android.sdk.view.RecyclingViewWrapper;
import com.garnotec.android.sdk.view.ViewGetter;
import com.garnotec.android.sdk.widget.CIImageView;
import com.garnotec.android.sdk.widget.CISwitch;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.android.sdk.widget.POIFilterViewAdapter;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;

public final class FilterView extends RelativeLayout implements AdapterView.OnItemClickListener
{
	private ListView listView ;
	private OnWarningListener onWarningListener;
	/**
	 * Receives the parent category's minimum-warning text when a filter reports that it cannot
	 * toggle. It is set through setOnWarningListener and may stay null, in which case no warning
	 * is sent.
	 */
	public interface OnWarningListener
	{
		void onFilterWarning(String message);
	}
	public FilterView(Context context)
	{
		super(context);
		doInflate();
	}

	public FilterView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		doInflate();
	}

	public FilterView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		doInflate();
	}

	/**
	 * All three constructors share this step. It inflates layout_filter into this view, binds the
	 * list, and attaches an adapter built from the root filter category of the shared account
	 * configuration, so that configuration must be available when the view is created.
	 */
	private void doInflate()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.layout_filter, this);
		listView = ViewGetter.get(this, R.id.layout_filter_list);
		listView.setAdapter(new FilterAdapter(getContext()));
		listView.setOnItemClickListener(this);
	}

	public void setOnWarningListener(OnWarningListener onWarningListener)
	{
		this.onWarningListener = onWarningListener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		FilterAdapter filterAdapter = ((FilterAdapter)listView.getAdapter());
		POIFilterElement element = filterAdapter.getPOIFilterElement(position);
		// Only filter definitions react to a click; category headers, spacers and any other
		// element are ignored. The row does not redraw here but in its ToggleListener callbacks.
		if (element instanceof POIFilterDefinition) {
			((POIFilterDefinition)element).toggle();
		}
	}

	/**
	 * Maps each kind of filter element to a row view; this adapter builds no category navigate
	 * rows.
	 */
	private final class FilterAdapter extends POIFilterViewAdapter
	{
		FilterAdapter(Context context)
		{
			super(context, WirelaneAccountService.shared().getConfig().getRootFilterCategory(), false);

		}
		@Override
		protected View getSpacerView(View convertView, ViewGroup parent)
		{
			return LayoutInflater.from(context).inflate(R.layout.item_list_spacer, null);
		}

		@Override
		protected View getFilterView(POIFilterDefinition filterDefinition, View convertView, ViewGroup parent)
		{
			// A new wrapper is made for every call and handed convertView. It re-registers as the
			// definition's toggle listener, so the latest wrapper for a definition is the one that
			// gets callbacks.
			return new FilterListItem(context, convertView, filterDefinition).getView();
		}

		@Override
		protected View getCategoryTitleView(POIFilterCategoryDefinition categoryDefinition, View convertView, ViewGroup parent)
		{
			return new CategoryHeaderListItem(context, convertView, categoryDefinition).getView();
	    }

		@Override
		protected View getCategoryNavigateView(POIFilterCategoryDefinition categoryDefinition, View convertView, ViewGroup parent)
		{
			return null;
	    }
	}

	/**
	 * Header row showing a category title. The constructor reads title right after super(...), so
	 * it depends on initMemberViews having bound it by then.
	 */
	private final class CategoryHeaderListItem extends RecyclingViewWrapper
	{
		POIFilterCategoryDefinition definition ;
		CITextView title;
		CategoryHeaderListItem(Context context, View convertView, POIFilterCategoryDefinition definition)
		{
			super(context, convertView);
			this.definition = definition ;
			title.setText(definition.getTitle());
		}
		@Override
		protected int getMainLayoutId()
		{
			return R.layout.item_list_category_header;
		}

		@Override
		protected void initMemberViews()
		{
			title = findOrBindView(R.id.item_list_category_header_title);
		}
	}

	/**
	 * Row for one filter definition, with a glyph, a title and a switch. Both the switch and a
	 * list click call toggle, and the definition's callbacks then lead to refreshView.
	 */
	private final class FilterListItem extends RecyclingViewWrapper implements POIFilterDefinition.ToggleListener, View.OnClickListener
	{
		/**
		 * Only user changes should reach this listener. Every programmatic setChecked in this
		 * class runs with it detached; otherwise a redraw would toggle the definition a second
		 * time.
		 */
		private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				definition.toggle();
			}
		};
		CIImageView icon, info;
		CITextView title ;
		CISwitch check ;
		POIFilterDefinition definition;

		FilterListItem(Context context, View convertView, POIFilterDefinition definition)
		{
			super(context, convertView);
			this.definition = definition;
			this.definition.setToggleListener(this);
			// Marks the reused row as showing this definition, so an earlier wrapper no longer draws into it.
			check.setTag(this.definition);
			if (!TextUtils.isEmpty(this.definition.getIcon())) {
				CustomGlyphSet mGlyphSet = CustomGlyphSet.cached(context);
				GlyphDrawable glyphDrawable = mGlyphSet.getGlyphDrawable(this.definition.getIcon());
				icon.setImageDrawable(glyphDrawable);
				icon.setVisibility(VISIBLE);
			} else {
				icon.setVisibility(INVISIBLE);
			}
			title.setText(this.definition.getTitle());
			info.setVisibility(INVISIBLE);
			// The listener is detached before the initial state is set so that the reused switch
			// does not toggle this definition while showing its stored value.
			check.setOnCheckedChangeListener(null);
			check.setChecked(definition.getValue());
			check.setOnCheckedChangeListener(checkedChangeListener);
			refreshView(definition.getValue());
		}

		@Override
		protected int getMainLayoutId()
		{
			return R.layout.item_list_filter_element;
		}

		@Override
		protected void initMemberViews()
		{
			icon = findOrBindView(R.id.list_item_filter_element_icon);
			title = findOrBindView(R.id.list_item_filter_element_title);
			info =  findOrBindView(R.id.list_item_filter_element_info);
			check = findOrBindView(R.id.list_item_filter_element_check);
		}

		/**
		 * The tag check drops callbacks that reach a wrapper whose row now shows another
		 * definition, because that definition still holds this wrapper as its listener. When
		 * checked, the thumb and icon use the definition's tint if it is non-zero, otherwise named
		 * colours. When unchecked, the thumb, icon and title are all grey.
		 */
		private void refreshView(boolean checked)
		{
			if (check.getTag() != definition) {
				return;
			}
			check.setOnCheckedChangeListener(null);
			check.setChecked(checked);
			if (checked) {
				if (definition.getIconTintColor() != 0) {
					check.setThumbTint(definition.getIconTintColor());
				} else {
					check.setCiThumbTint("app_logo_primary");
				}
			} else {
				check.setCiThumbTint("app_light_grey");
			}
			check.setOnCheckedChangeListener(checkedChangeListener);
			icon.setImageDrawable(definition.getIconDrawable());

			if (definition.getIconTintColor() != 0  && checked) {
				icon.setGlyphTint(definition.getIconTintColor());
			} else {
				icon.setCiGlyphTint(checked ? "app_dark_grey" : "app_light_grey");
			}
			title.setCiTextColor(checked? "app_text_dark" : "app_light_grey");
		}

		@Override
		public void onToggle(POIFilterDefinition filterDefinition, boolean value)
		{
			refreshView(value);
		}

		@Override
		public void onValueSet(POIFilterDefinition filterDefinition, boolean value)
		{
			refreshView(value);
		}

		/**
		 * The parent is cast to a category to read its minimum warning. The row is then forced
		 * back to checked, whatever its switch showed.
		 */
		@Override
		public void onToggleImpossible(POIFilterDefinition filterDefinition)
		{
			if (onWarningListener != null) {
				POIFilterCategoryDefinition parentCategory = (POIFilterCategoryDefinition) filterDefinition.getParent();
				onWarningListener.onFilterWarning(parentCategory.getMin_warning());
			}
			refreshView(true);
		}

		@Override
		public void onClick(View v)
		{
			if (v.equals(info)) {

			}
		}
	}
}
