/*
 * Shows the account's root POI filter category as a grid of toggleable filter icons under category
 * title rows, and reports filter changes to an optional listener. A list-style filter adapter
 * builds and binds the item views, and a thin RecyclerView adapter forwards its item count, view
 * types and change notifications to this RecyclerView. Clicking an icon toggles its filter
 * definition and refreshes the grid. The definition's toggle callbacks then reach this view, which
 * either notifies the registered listener or, when the toggle is refused, shows the parent
 * category's warning as a toast.
 */
package com.garnotec.wireleanelib.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.data.poi.POIFilterCategoryDefinition;
import com.garnotec.android.sdk.data.poi.POIFilterDefinition;
import com.garnotec.android.sdk.widget.CIImageView;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.android.sdk.widget.POIFilterViewAdapter;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;

/**
 * Set up entirely in doInit, so both constructors give the same grid, adapter and spacing.
 */
public final class QuickFilterView extends RecyclerView {

    /**
     * Optional; while it is null, filter changes are dropped silently.
     */
    private FilterValueChangeListener filterValueChangeListener;

    public QuickFilterView(Context context) {
        super(context);
        doInit();
    }

    public QuickFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        doInit();
    }

    private void doInit() {

        // The view fills its parent and has the same base margin on all four sides.
        final MarginLayoutParams layoutParams = new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.MATCH_PARENT);
        final int rootMargin = (int) ResourceUtils.getDimension(R.dimen.dimen_base_view_margin);

        layoutParams.setMargins(rootMargin, rootMargin, rootMargin, rootMargin);
        setLayoutParams(layoutParams);

        // The filter tree comes from the shared account service's config when the view is built,
        // so config changes made later are not picked up by an existing view.
        setAdapter(new RecyclerViewFilterAdapter(
                this,
                getContext(),
                WirelaneAccountService.shared().getConfig().getRootFilterCategory()
        ));

        // Vertical grid of SPAN_SIZE columns; the lookup below decides how many columns each row
        // item takes.
        setLayoutManager(new GridLayoutManager(getContext(), SPAN_SIZE, RecyclerView.VERTICAL, false));
        ((GridLayoutManager) getLayoutManager()).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The view type is used as an index into ItemType.values(), so the wrapped adapter
                // must report ItemType ordinals as view types.
                final POIFilterViewAdapter.ItemType itemType = POIFilterViewAdapter.ItemType.values()[getAdapter().getItemViewType(position)];

                final int spanSize;

                // Titles and spacers take the full row, and each filter takes one cell. With 4
                // columns, a category with six filters gives a title row, a row of four icons and
                // a row of two.
                switch (itemType) {
                    case CATEGORY_TITLE:
                    case SPACER:
                        spanSize = SPAN_SIZE;
                        break;
                    case FILTER:
                    default:
                        spanSize = 1;
                        break;
                }
                return spanSize;
            }
        });
        // Each item, whatever its type, gets a bottom gap of the base margin, which separates the
        // grid rows.
        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull State state) {
                outRect.bottom = (int) ResourceUtils.getDimension(R.dimen.dimen_base_view_margin);
            }
        });

    }

    private static final int SPAN_SIZE = 4;

    /**
     * Bridges the list-style FilterAdapter to RecyclerView: it does no layout work itself and asks
     * the wrapped adapter for counts, types, items and views.
     */
    private static final class RecyclerViewFilterAdapter extends Adapter<RecyclerView.ViewHolder> {

        private final FilterAdapter wrapAdapter;

        RecyclerViewFilterAdapter(QuickFilterView filterView, Context context, POIFilterCategoryDefinition category) {
            wrapAdapter = new FilterAdapter(filterView, context, category);
            // Turns the wrapped adapter's data set notifications into full RecyclerView refreshes;
            // the one a filter click raises reaches the grid only through this observer.
            wrapAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    super.onInvalidated();
                    notifyDataSetChanged();
                }
            });
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each holder starts from a fresh view, because a null convert view makes the create
            // methods build a new one; the content is filled in later by onBindViewHolder.
            final POIFilterViewAdapter.ItemType itemType = POIFilterViewAdapter.ItemType.values()[viewType];
            switch (itemType) {
                case CATEGORY_TITLE:
                    return new GenericHolder(wrapAdapter.createCategoryTitleView(null, parent));
                case SPACER:
                    return new GenericHolder(wrapAdapter.getSpacerView(null, parent));
                case FILTER:
                    return new GenericHolder(wrapAdapter.createFilterView(null, parent));
                default:
                    return null;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            // Binding passes the holder's own view back as the convert view. Because the holder
            // was created for this same type, the instanceof checks in the create methods reuse it
            // instead of building a new one.
            final POIFilterViewAdapter.ItemType itemType = POIFilterViewAdapter.ItemType.values()[wrapAdapter.getItemViewType(position)];

            switch (itemType) {
                case CATEGORY_TITLE:
                    wrapAdapter.getCategoryTitleView(
                            (POIFilterCategoryDefinition) wrapAdapter.getItem(position),
                            holder.itemView,
                            null
                    );
                    break;
                case SPACER:
                    wrapAdapter.getSpacerView(
                            holder.itemView,
                            null
                    );
                    break;
                case FILTER:
                    wrapAdapter.getFilterView(
                            (POIFilterDefinition) wrapAdapter.getItem(position),
                            holder.itemView,
                            null
                    );
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // Count and types come from the same wrapped adapter, so positions match between what
            // getItem returns and how each row is laid out.
            return wrapAdapter.getCount();
        }

        @Override
        public int getItemViewType(int position) {
            return wrapAdapter.getItemViewType(position);
        }

    }

    private static final class GenericHolder extends RecyclerView.ViewHolder {

        GenericHolder(@NonNull View itemView) {
            super(itemView);
        }

    }

    /**
     * Provides the concrete item views for the inherited filter adapter and also acts as the
     * toggle listener of every filter it binds, passing those events on to the owning view.
     */
    private static final class FilterAdapter extends POIFilterViewAdapter implements POIFilterDefinition.ToggleListener {

        final QuickFilterView filterView;

        public FilterAdapter(QuickFilterView filterView, Context context, POIFilterCategoryDefinition rootFilterCategory) {
            super(context, rootFilterCategory);
            this.filterView = filterView;
        }

        @Override
        protected View getSpacerView(View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = new View(context);
            }
            convertView.setLayoutParams(new ViewGroup.LayoutParams(10, 1));
            return convertView;
        }

        /**
         * Reuses the view only when it is already a CIImageView and otherwise inflates the grid
         * item layout, whose root is cast to CIImageView. Either way the icon is sized to a square
         * of the list icon dimension.
         */
        CIImageView createFilterView(View convertView, ViewGroup parent) {
            final CIImageView itemView;
            if (convertView instanceof CIImageView) {
                itemView = (CIImageView) convertView;
            } else {
                itemView = (CIImageView) LayoutInflater.from(context).inflate(R.layout.item_grid_poi_filter, null);
            }
            itemView.setLayoutParams(new ViewGroup.LayoutParams(
                    (int) ResourceUtils.getDimension(R.dimen.dimen_list_icon_size),
                    (int) ResourceUtils.getDimension(R.dimen.dimen_list_icon_size)));

            return itemView;
        }

        @Override
        protected View getFilterView(POIFilterDefinition poiFilterDefinition, View conversionView, ViewGroup parent) {

            final CIImageView itemView = createFilterView(conversionView, parent);

            itemView.setImageDrawable(poiFilterDefinition.getIconDrawable());
            // A custom tint is used only when it is non-zero and the filter is on; in every other
            // case a named colour is used. For example, tint 0 with the filter on gives
            // "app_dark_grey", and any tint with the filter off gives "app_grey".
            if (poiFilterDefinition.getIconTintColor() != 0 && poiFilterDefinition.getValue()) {
                itemView.setGlyphTint(poiFilterDefinition.getIconTintColor());
            } else {
                itemView.setCiGlyphTint(
                        poiFilterDefinition.getValue() ? "app_dark_grey" : "app_grey"
                );
            }

            // Registered on every bind, so toggles of any filter shown in the grid are forwarded
            // to filterValueChanged.
            poiFilterDefinition.setToggleListener(this);

            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The refresh rebinds the icon with its new value; the observer in
                    // RecyclerViewFilterAdapter passes it on to the grid.
                    poiFilterDefinition.toggle();
                    notifyDataSetChanged();
                }
            });

            return itemView;
        }

        private CITextView createCategoryTitleView(View conversionView, ViewGroup parent) {
            final CITextView itemView;
            // A reused text view keeps whatever text it had until getCategoryTitleView sets the
            // new title.
            if (conversionView instanceof CITextView) {
                itemView = (CITextView) conversionView;
            } else {
                itemView = new CITextView(context);
            }
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            itemView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            return itemView;
        }

        @Override
        protected View getCategoryTitleView(POIFilterCategoryDefinition category, View conversionView, ViewGroup parent) {

            final CITextView itemView = createCategoryTitleView(conversionView, parent);

            itemView.setCiFont("regular");
            itemView.setCiTextSize("text_body");
            itemView.setCiTextColor("app_text_dark");
            // Titles are upper-cased using the device's default locale.
            itemView.setText(category.getTitle().toUpperCase());

            return itemView;
        }

        @Override
        protected View getCategoryNavigateView(POIFilterCategoryDefinition category, View conversionView, ViewGroup parent) {
            return null;
        }

        @Override
        public void onToggle(POIFilterDefinition poiFilterDefinition, boolean newValue) {
            filterView.filterValueChanged(poiFilterDefinition);
        }

        @Override
        public void onValueSet(POIFilterDefinition poiFilterDefinition, boolean newValue) {
            filterView.filterValueChanged(poiFilterDefinition);
        }

        @Override
        public void onToggleImpossible(POIFilterDefinition poiFilterDefinition) {
            filterView.filterValueCantBeChanged(poiFilterDefinition);
        }
    }

    /**
     * Returns this so calls can be chained; passing null stops change notifications.
     */
    public QuickFilterView setFilterValueChangeListener(FilterValueChangeListener filterValueChangeListener) {
        this.filterValueChangeListener = filterValueChangeListener;
        return this;
    }

    public interface FilterValueChangeListener {
        void onFilterValueChanged(POIFilterDefinition poiFilterDefinition);
    }

    private void filterValueChanged(POIFilterDefinition poiFilterDefinition) {
        if (filterValueChangeListener != null) {
            filterValueChangeListener.onFilterValueChanged(poiFilterDefinition);
        }
    }

    private void filterValueCantBeChanged(POIFilterDefinition poiFilterDefinition) {
        // Assumes the filter's parent is a POIFilterCategoryDefinition and shows that category's
        // minimum warning text.
        Toast.makeText(getContext(), ((POIFilterCategoryDefinition) poiFilterDefinition.getParent()).getMin_warning(), Toast.LENGTH_SHORT).show();
    }
}
