/*
 * Vertical panel holding one list of strings on an opaque grey background; the caller fills it
 * with setItems and hears taps through the callbacks interface. setItems installs a new adapter
 * holding the array and the current value. The adapter draws each entry upper-cased in a centred
 * one-line text view, with the current entry in a medium font. A tap looks the string back up in
 * that adapter's array by its position.
 */
package com.garnotec.wireleanelib.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.util.CollectionsUtils;
import com.garnotec.android.sdk.widget.CIEditText;
import com.garnotec.android.sdk.widget.CILinearLayout;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;

public class ComboSelectorView extends CILinearLayout {

    private ExtendedListView listView;

    private CIEditText searchBar;

    /**
     * Optional; taps are ignored while this is null.
     */
    private ComboSelectorViewCallbacks callbacks;

    public interface ComboSelectorViewCallbacks {
        void itemSelected(ComboSelectorView view, int position, String item);
    }

    public ComboSelectorView(Context context) {
        super(context);
        doInit();
    }

    public ComboSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        doInit();
    }

    public ComboSelectorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        doInit();
    }

    public void setCallbacks(ComboSelectorViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    private void doInit() {

        setOrientation(VERTICAL);

        listView = new ExtendedListView(getContext());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> list, View target, int position, long id) {
                // The string comes from the adapter's own array, so the callback receives the
                // entry in its original case, not the upper-cased text shown.
                if (callbacks != null)
                    callbacks.itemSelected(ComboSelectorView.this, position, ((ComboSelectorViewAdapter) listView.getAdapter()).items[position]);
            }
        });

        setBackground(new ColorDrawable(0xFFCCCCCC));
        addView(listView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The current value is matched ignoring case, both for the scroll position and for the font in
     * the adapter. For example, current "b" with items {"A","B"} scrolls to index 1 and draws "B"
     * in the medium font.
     */
    public void setItems(String[] items, final String current) {
        listView.setAdapter(new ComboSelectorViewAdapter(items, current));
        // With a null or empty current value, the scroll position is left wherever the new adapter
        // starts it.
        if (!TextUtils.isEmpty(current)) {
            int index = CollectionsUtils.indexOf(items, new CollectionsUtils.Filter<String>() {
                @Override
                public boolean accept(String item) {
                    return current.equalsIgnoreCase(item);
                }
            });
            // A current value that is not in items leaves the position alone, since -1 is not a
            // valid position.
            if (index >= 0)
                listView.setSelection(index);
        }
    }


    private static final class ComboSelectorViewAdapter extends BaseAdapter {

        /**
         * Held by reference; item ids are positions, so getView, getItemId and the tap callback
         * all rely on this array's order.
         */
        final String[] items;
        final String current;

        ComboSelectorViewAdapter(String[] items, String current) {
            this.items = items;
            this.current = current;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String item = items[position];

            CITextView textView;
            // Only a recycled CITextView is reused; anything else is replaced by a new, fully
            // styled view, so the styling below runs once per created view.
            if (convertView instanceof CITextView) {
                textView = (CITextView) convertView;
            } else {
                textView = new CITextView(parent.getContext());
                textView.setGravity(Gravity.CENTER);
                textView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, (int) ResourceUtils.getDimension(R.dimen.dimen_list_icon_size)));
                textView.setBackground(ResourceUtils.getDrawable(R.drawable.transparent_rectangle_ripple));
                textView.setCiBackgroundTint("app_highlight");
                textView.setCiTextSize("text_h3");
                textView.setCiTextColor("app_text_dark");
                textView.setLines(1);
            }

            // The font is set on every bind because a recycled view may previously have shown the
            // current item.
            textView.setCiFont(item.equalsIgnoreCase(current) ? "medium" : "regular");
            // Upper-casing affects only the display; the stored item keeps its case.
            textView.setText(item.toUpperCase());

            return textView;
        }

    }

}
