/*
 * Flattens one level of a POI filter category tree into a single row list for a list widget, and
 * lets the user move into subcategories and back out. deflateCategory rebuilds the shared
 * deflatedList for the current category, and each adapter method reads rows from that list by
 * position. getItemType sorts each row into a kind, and getItemViewType, isEnabled and getView all
 * branch on that kind, so subclasses only supply the concrete views. After construction,
 * currentCategory changes only through switchCategory, which goBack also uses; it rebuilds the
 * list and then notifies observers.
 */
package com.garnotec.android.sdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garnotec.android.sdk.data.poi.POIFilterCategoryDefinition;
import com.garnotec.android.sdk.data.poi.POIFilterDefinition;
import com.garnotec.android.sdk.data.poi.POIFilterElement;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Base class for rendering views of POI filters.
 */
public abstract class POIFilterViewAdapter extends BaseAdapter {

    /**
     * The ordinal of each constant is used as the adapter view type, so reordering or adding
     * constants changes the view type numbers and getViewTypeCount.
     */
    public enum ItemType {
        CATEGORY_NAVIGATE, CATEGORY_TITLE, FILTER, SPACER, CUSTOM_SEARCH, RADIUS_BAR, HIDDEN_FILTER
    }

    protected final Context context;
    /**
     * Marker rows stored in deflatedList next to real categories and filters; a plain Object's
     * equals is identity, so each marker matches only its own row kind.
     */
    private static final Object OBJECT_SPACER = new Object();
    private static final Object OBJECT_CUSTOM_SEARCH = new Object();
    private static final Object OBJECT_RADIUS_BAR = new Object();

    protected final POIFilterCategoryDefinition rootCategory;
    private final boolean useCustomSearch;
    private final boolean useRadiusBar;

    /**
     * currentCategory is the category whose rows deflatedList holds; deflateCategory keeps the two
     * in step.
     */
    private POIFilterCategoryDefinition currentCategory;
    private ArrayList<Object> deflatedList;

    public POIFilterViewAdapter(Context context, POIFilterCategoryDefinition rootCategory, boolean useCustomSearch,
                                boolean useRadiusBar) {
        this.useCustomSearch = useCustomSearch;
        this.useRadiusBar = useRadiusBar;
        this.rootCategory = rootCategory;
        this.context = context;
        currentCategory = rootCategory;
        // The list is built here so that getCount and getView work before any category switch.
        deflateCategory(rootCategory);
    }

    public POIFilterViewAdapter(Context context, POIFilterCategoryDefinition rootCategory, boolean useCustomSearch) {
        this(context, rootCategory, useCustomSearch, false);
    }

    public POIFilterViewAdapter(Context context, POIFilterCategoryDefinition rootCategory) {
        this(context, rootCategory, false, false);
    }

    /**
     * Replaces deflatedList with the rows for category: each direct subcategory in order, and
     * after an INLINE one its own subcategories, its filters and a spacer, then the category's own
     * filters. For the root only, a radius bar and a custom search row can be added. Example: a
     * root with subcategories A (INLINE, filters f1, f2) and B, its own filter g, and both flags
     * on gives [radius, spacer, A, f1, f2, spacer, B, g, spacer, search].
     */
    private void deflateCategory(final POIFilterCategoryDefinition category) {
        deflatedList = new ArrayList<>();
        final POIFilterCategoryDefinition[] subcategories = category.getCategories();
        if (subcategories != null && subcategories.length > 0) {
            for (POIFilterCategoryDefinition subcat : subcategories) {
                deflatedList.add(subcat);
                // Inline expansion goes only one level deep: the inline category's own
                // subcategories are added as single rows and are not expanded.
                if (subcat.getViewType() == POIFilterCategoryDefinition.ViewType.INLINE) {
                    final POIFilterCategoryDefinition[] subcatsubcat = subcat.getCategories();
                    if (subcatsubcat != null && subcatsubcat.length > 0) {
                        deflatedList.addAll(Arrays.asList(subcatsubcat));
                    }
                    final POIFilterDefinition[] subcatFilters = subcat.getFilters();
                    if (subcatFilters != null && subcatFilters.length > 0) {
                        deflatedList.addAll(Arrays.asList(subcatFilters));
                    }
                    deflatedList.add(OBJECT_SPACER);
                }
            }
        }
        final POIFilterDefinition[] filters = category.getFilters();
        if (filters != null && filters.length > 0) {
            deflatedList.addAll(Arrays.asList(filters));
        }

        // Inserting at index 0 and then 1 puts the radius bar first and its spacer right after it,
        // ahead of all category rows.
        if (rootCategory.equals(category) && useRadiusBar) {
            deflatedList.add(0, OBJECT_RADIUS_BAR);
            deflatedList.add(1, OBJECT_SPACER);
        }

        // Appended after the filters, so the custom search row is always last on the root list.
        if (rootCategory.equals(category) && useCustomSearch) {
            deflatedList.add(OBJECT_SPACER);
            deflatedList.add(OBJECT_CUSTOM_SEARCH);
        }
    }

    @Override
    public final int getCount() {
        return deflatedList.size();
    }

    @Override
    public final Object getItem(int position) {
        return deflatedList.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The position serves as the id, so after the list is rebuilt the same id can refer to a
        // different item.
        return position;
    }

    /**
     * Gives the row's object when it is a POIFilterElement and null otherwise, so spacer, radius
     * bar and custom search rows always return null.
     */
    public final POIFilterElement getPOIFilterElement(int position) {
        Object item = deflatedList.get(position);
        return item instanceof POIFilterElement ? (POIFilterElement) item : null;
    }

    @Override
    public final int getViewTypeCount() {
        return ItemType.values().length;
    }

    /**
     * Filters are checked first, then the three markers; any other row is cast to a category. An
     * INLINE category whose parent is the current category was expanded in place and shows as a
     * title. Any other category, such as an inline grandchild listed under its inline parent,
     * shows as a navigable row.
     */
    protected final ItemType getItemType(int position) {
        Object item = deflatedList.get(position);
        if (item instanceof POIFilterDefinition) {
            return ((POIFilterDefinition) item).getHidden() ? ItemType.HIDDEN_FILTER : ItemType.FILTER;
        } else if (OBJECT_SPACER.equals(item)) {
            return ItemType.SPACER;
        } else if (OBJECT_CUSTOM_SEARCH.equals(item)) {
            return ItemType.CUSTOM_SEARCH;
        } else if (OBJECT_RADIUS_BAR.equals(item)) {
            return ItemType.RADIUS_BAR;
        } else {
            POIFilterCategoryDefinition category = (POIFilterCategoryDefinition) item;
            switch (category.getViewType()) {
                case INLINE:
                    return category.getParent().equals(currentCategory) ? ItemType.CATEGORY_TITLE :
                            ItemType.CATEGORY_NAVIGATE;
                default:
                    return ItemType.CATEGORY_NAVIGATE;
            }
        }
    }

    @Override
    public final int getItemViewType(int position) {
        return getItemType(position).ordinal();
    }

    @Override
    public final boolean isEnabled(int position) {
        // Title, spacer and hidden filter rows cannot be selected; filters, navigable categories,
        // custom search and the radius bar can.
        switch (getItemType(position)) {
            case FILTER:
            case CATEGORY_NAVIGATE:
            case CUSTOM_SEARCH:
            case RADIUS_BAR:
                return true;
            case CATEGORY_TITLE:
            case SPACER:
            case HIDDEN_FILTER:
            default:
                return false;
        }
    }

    public final POIFilterCategoryDefinition getCurrentCategory() {
        return currentCategory;
    }

    /**
     * Accepts any category, not only a child of the current one. The list is rebuilt before
     * notifyDataSetChanged so that observers read the new rows.
     */
    public final void switchCategory(POIFilterCategoryDefinition category) {
        currentCategory = category;
        deflateCategory(currentCategory);
        notifyDataSetChanged();
    }

    public final boolean canGoBack() {
        return currentCategory.getParent() != null;
    }

    /**
     * Moves to the parent, but an INLINE parent is skipped for its own parent, because an inline
     * category's rows appear inside its parent's list; an inline parent with no parent is used
     * directly.
     */
    public final void goBack() {
        if (currentCategory.getParent() != null) {
            POIFilterCategoryDefinition parentCategory = (POIFilterCategoryDefinition) currentCategory.getParent();
            switchCategory(parentCategory.getViewType() == POIFilterCategoryDefinition.ViewType.INLINE ?
                    (parentCategory.getParent() != null ? ((POIFilterCategoryDefinition) parentCategory.getParent()) :
                            parentCategory) :
                    parentCategory);
        }
    }

    protected abstract View getFilterView(POIFilterDefinition filter, View convertView, ViewGroup parent);

    protected abstract View getCategoryNavigateView(POIFilterCategoryDefinition category, View convertView,
                                                    ViewGroup parent);

    /**
     * Only called for the custom search row, which exists only when useCustomSearch was true; the
     * default returns null.
     */
    protected View getCustomSearch(View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * Only called for the radius bar row, which exists only when useRadiusBar was true; the
     * default returns null.
     */
    protected View getRadiusBar(View convertView, ViewGroup parent) {
        return null;
    }

    protected abstract View getCategoryTitleView(POIFilterCategoryDefinition category, View convertView,
                                                 ViewGroup parent);

    protected abstract View getSpacerView(View convertView, ViewGroup parent);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemType(position)) {
            case CATEGORY_NAVIGATE:
                return getCategoryNavigateView((POIFilterCategoryDefinition) deflatedList.get(position),
                        convertView, parent);
            case FILTER:
                return getFilterView((POIFilterDefinition) deflatedList.get(position),
                        convertView, parent);
            case CUSTOM_SEARCH:
                return getCustomSearch(convertView, parent);
            case RADIUS_BAR:
                return getRadiusBar(convertView, parent);
            case CATEGORY_TITLE:
                return getCategoryTitleView((POIFilterCategoryDefinition) deflatedList.get(position), convertView,
                        parent);
            case HIDDEN_FILTER:
                // Hidden filters are not passed to the subclass: a plain light gray View is
                // created once here and then reused through convertView.
                if (convertView == null) {
                    convertView = new View(context);
                    convertView.setWillNotDraw(false);
                    convertView.setBackground(new ColorDrawable(Color.LTGRAY));
                }
                return convertView;
            case SPACER:
            default:
                return getSpacerView(convertView, parent);
        }
    }

}
