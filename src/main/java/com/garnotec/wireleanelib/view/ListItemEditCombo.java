/*
 * Edits an enumerated field as a list row with a title, the current value, a disclosure icon and a
 * required-field note. Tapping the value or the disclosure opens a PopupMenu of the binding's
 * enumerated titles. Choosing one goes through setValue, which writes to the binding, refreshes
 * the row and notifies the optional ListItemEditListener. The listener is cleared on recycle so
 * that a reused row stops reporting to its former owner.
 */
package com.garnotec.wireleanelib.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.view.RecyclingViewWrapper;
import com.garnotec.android.sdk.widget.CIImageView;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.widget.EditableFieldBinding;

import java.util.Map;

public final class ListItemEditCombo extends RecyclingViewWrapper implements View.OnClickListener
{
	private final EditableFieldBinding binding ;
	
	private CITextView item_list_edit_combo_title ;
	
	private CITextView item_list_edit_combo_value ;
	
	private CIImageView item_list_edit_combo_disclosure ;
	
	private CITextView item_list_edit_combo_subtitle ;
	
    private ListItemEditListener listItemEditListener ;

    public ListItemEditCombo(Context context, View convertView, EditableFieldBinding binding) {
        super(context, convertView);
        this.binding = binding ;
        item_list_edit_combo_title.setText(binding.getTitle());
        try {
            // The current value is written back through the binding so that it is displayed. The
            // listener is still null at this point, so construction reports no change.
            setValue(binding.getValue()) ;
        } catch (SerializationException ex) {
            ServiceLog.e(ex);
        }
        // Readonly disables only the value view. onClick checks readonly as well, because the
        // disclosure icon stays clickable.
        item_list_edit_combo_value.setEnabled(!binding.isReadonly());
        item_list_edit_combo_value.setOnClickListener(this);
        item_list_edit_combo_disclosure.setOnClickListener(this);
        item_list_edit_combo_subtitle.setText(ResourceUtils.getLocalizedString("account_text_required_property"));
    }

    @Override
    protected int getMainLayoutId() {
        return R.layout.item_list_edit_combo;
    }

    @Override
    protected void initMemberViews() {
        item_list_edit_combo_title = findOrBindView(R.id.item_list_edit_combo_title) ;
        item_list_edit_combo_value = findOrBindView(R.id.item_list_edit_combo_value) ;
        item_list_edit_combo_disclosure = findOrBindView(R.id.item_list_edit_combo_disclosure) ;
        item_list_edit_combo_subtitle = findOrBindView(R.id.item_list_edit_combo_subtitle) ;
    }

    public ListItemEditListener getListItemEditListener()
    {
        return listItemEditListener;
    }

    public ListItemEditCombo setListItemEditListener(ListItemEditListener listItemEditListener)
    {
        this.listItemEditListener = listItemEditListener;
        return this ;
    }

    /**
     * If binding.setValue throws, the text, subtitle and listener are left untouched. Otherwise
     * the subtitle shows only when the field is mandatory and the value is null or empty. The
     * listener gets the mapped entry when one is returned, and the raw string otherwise.
     */
    public void setValue(String value) throws SerializationException
    {
        Map.Entry<String,String> mapped_value = binding.setValue(value);
        item_list_edit_combo_value.setText(value);
        if (binding.isMandatory() && TextUtils.isEmpty(value)) {
            item_list_edit_combo_subtitle.setVisibility(View.VISIBLE);
        } else {
            item_list_edit_combo_subtitle.setVisibility(View.GONE);
        }
        if (listItemEditListener != null) {
            if (mapped_value != null) {
                listItemEditListener.onMappedValueChanged(binding, mapped_value);
            } else {
                listItemEditListener.onValueChanged(binding, value);
            }
        }
    }

    @Override
    protected void recycle() {
        super.recycle();
        setListItemEditListener(null);
    }

    @Override
    public void onClick(View view) {
        if (binding.isReadonly()) {
            return;
        }
        PopupMenu popupMenu = new PopupMenu(context, item_list_edit_combo_value);
		String currentValue ;
		try
		{
			currentValue = binding.getValue();
		} catch (SerializationException ex)
		{
			ServiceLog.e(ex);
			currentValue = "";
		}

		// With preferCurrentValue, the current value is listed first and checked, and the loop
		// skips the title that matches it, ignoring case. Without it, the matching title keeps its
		// enumeration position and is checked. Example: for titles A, B, C and current "b",
		// preferring gives b, A, C; otherwise A, B (checked), C.
		if (binding.isPreferCurrentValue()) {
			popupMenu.getMenu().add(262144, 1, 1, currentValue).setCheckable(true).setChecked(true);
		}
        for (String title : binding.getEnumeratedTitles()) {
            if (!title.equalsIgnoreCase(currentValue)) {
                // Ids and orders follow the menu size, so items keep their insertion order: 1, 2,
                // 3, and so on.
                popupMenu.getMenu().add(262144, popupMenu.getMenu().size() + 1, popupMenu.getMenu().size() + 1, title);
            } else if (!binding.isPreferCurrentValue()){
                popupMenu.getMenu().add(262144, popupMenu.getMenu().size() + 1, popupMenu.getMenu().size() + 1, title).setCheckable(true).setChecked(true);
            }
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                try {
                    // The chosen title goes through setValue, so a selection is reported like any
                    // other change. Returning true consumes the click.
                    setValue(item.getTitle().toString()) ;
                } catch (SerializationException ex) {
                    ServiceLog.e(ex);
                }
                return true;
            }
        });
        popupMenu.show();
    }
}
