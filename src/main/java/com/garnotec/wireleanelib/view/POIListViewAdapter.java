/*
 * Holds a paged list of charging points, always followed by exactly one trailing row: loader,
 * retry or end. Rendering the loader row asks the callbacks for page `page` with PAGE_SIZE
 * entries. addResult replaces the trailer with the new points and a fresh trailer, setRetry swaps
 * it for a retry row, and tapping retry puts the loader back, which requests the page again. Each
 * change notifies the registered observers.
 */
package com.garnotec.wireleanelib.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.garnotec.android.sdk.view.ViewGetter;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.poi.POISearchResponse;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class POIListViewAdapter implements ListAdapter {

    private final Context context;
    /**
     * Every mutation removes or clears the trailer before adding a new one, and the constructor's
     * reset adds the first, so remove(size() - 1) always has a row to drop.
     */
    private final ArrayList<Object> poiData = new ArrayList<>();

    /**
     * Sentinel rows are plain Object instances, so equals compares them by identity.
     */
    private final Object itemLoader = new Object();
    private final Object itemRetry = new Object();
    private final Object itemLast = new Object();

    private final HashSet<DataSetObserver> observers = new HashSet<DataSetObserver>();

    public interface POIListViewAdapterCallbacks {
        void loadPage(int page, int pageSize);
    }

    private POIListViewAdapterCallbacks callbacks = null;
    /**
     * After reset, page is the next page to request, starting at 1. It moves past totalPageCount
     * once the last page has arrived.
     */
    private int page = 0;
    private int totalPageCount = 0;

    /**
     * Positions from animate up to, but not including, animateMax play their entry animation.
     */
    private int animate = 0;
    private int animateMax = 0;

    public POIListViewAdapterCallbacks getCallbacks() {
        return callbacks;
    }

    public void setCallbacks(POIListViewAdapterCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public POIListViewAdapter(final Context context, final POIListViewAdapterCallbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;
        this.reset();
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    /**
     * Charging points and the retry row are enabled. The loader and end rows are not.
     */
    @Override
    public boolean isEnabled(final int position) {
        final Object item = poiData.get(position);
        return item instanceof WirelaneChargingPoint || itemRetry.equals(item);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        synchronized (observers) {
            observers.add(observer);
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    @Override
    public int getCount() {
        synchronized (poiData) {
            return poiData.size();
        }
    }

    @Override
    public Object getItem(final int position) {
        return poiData.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    public WirelaneChargingPoint getChargingPoint(final int position){
        synchronized (poiData) {
            final Object item = poiData.get(position);

            if(item instanceof WirelaneChargingPoint){
                return (WirelaneChargingPoint) item;
            }

            return null;
        }
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        switch (getItemType(position)){
            case POI:
                final boolean animate_item;
                // An item animates only when it is rendered exactly at the next expected position,
                // and the counter then advances. This makes the animation run in order down the
                // list.
                if(animate < animateMax && position == animate){
                    animate_item = true;
                    this.animate++;
                } else {
                    animate_item = false;
                }

                return new ListItemPoi(context, convertView, (WirelaneChargingPoint) poiData.get(position), animate_item).getView();

            case LOADER:

                // Each time the loader row is bound it requests the current page. The next page is
                // set only when addResult runs.
                if(callbacks != null){
                    callbacks.loadPage(page, PAGE_SIZE);
                }

                return convertView == null ? LayoutInflater.from(context).inflate(R.layout.item_list_lane_loader, null) : convertView;

            case LAST:
                return convertView == null ? LayoutInflater.from(context).inflate(R.layout.item_list_poi_last, null) : convertView;

            case RETRY:
                final View view = convertView == null ? LayoutInflater.from(context).inflate(R.layout.item_list_retry, null): convertView;

                // Tapping retry replaces the retry row with the loader. The list then redraws, and
                // binding the loader requests the same page again.
                ViewGetter.get(view, R.id.item_list_retry_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        synchronized (poiData) {
                            poiData.remove(poiData.size() - 1);
                            poiData.add(itemLoader);
                            notifyChange();
                        }
                    }
                });

                return view;
        }

        return null;
    }

    private void notifyChange(){
        synchronized (observers) {
            for (final DataSetObserver observer : this.observers) {
                observer.onChanged();
            }
        }
    }

    private void notifyInvalidate(){
        synchronized (observers) {
            for (final DataSetObserver observer : this.observers) {
                observer.onInvalidated();
            }
        }
    }

    private ItemType getItemType(final int position){
        final Object item = poiData.get(position);

        if(item instanceof WirelaneChargingPoint){
            return ItemType.POI;
        } else if(itemLoader.equals(item)){
            return ItemType.LOADER;
        } else if(itemRetry.equals(item)){
            return ItemType.RETRY;
        }

        return ItemType.LAST;
    }

    /**
     * The view type is the ItemType ordinal, so convertView is only reused for rows of the same
     * kind.
     */
    @Override
    public int getItemViewType(final int position) {
        return getItemType(position).ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return ItemType.values().length;
    }

    /**
     * Clears everything back to a single loader row on page 1. The notification makes the list
     * render that row, which starts the first load.
     */
    public void reset() {
        synchronized (poiData) {
            poiData.clear();
            poiData.add(itemLoader);
            this.page = 1;
            this.totalPageCount = 1;

            this.animate = 0;
            this.animateMax = 0;
            notifyChange();
        }
    }

    /**
     * The trailing row is dropped before the new points are counted.
     */
    public void addResult(final POISearchResponse response) {
        synchronized (poiData) {
            poiData.remove(poiData.size() - 1);

            // Sets the animation window. With no earlier points it is 0 to 20. With 20 points
            // already listed it is 20 to 25, a quarter of a page.
            this.animate = poiData.size();
            if(this.animate == 0){
                this.animateMax = PAGE_SIZE;
            } else {
                this.animateMax = this.animate + (PAGE_SIZE / 4);
            }

            this.page++;
            // Example: if the response reports 3 pages, page 2 and page 3 end with a loader. After
            // page 3 arrives page becomes 4, so the end row is added.
            this.totalPageCount = response.totalPageCount;

            poiData.addAll(Arrays.asList(response.points));

            // page has already been advanced. Once it passes the total the trailer becomes the
            // end row, so no further request is made.
            if (page > totalPageCount) {
                poiData.add(itemLast);
            } else {
                poiData.add(itemLoader);
            }

            notifyChange();
        }
    }

    public void setRetry() {
        synchronized (poiData) {
            poiData.remove(poiData.size() - 1);
            poiData.add(itemRetry);
            notifyChange();
        }
    }

    /**
     * Leaves only the end row, so nothing triggers a load. Observers receive onInvalidated rather
     * than onChanged.
     */
    public void setEmpty() {
        synchronized (poiData) {
            poiData.clear();
            poiData.add(itemLast);
            this.page = 1;
            this.totalPageCount = 1;

            this.animate = 0;
            this.animateMax = 0;
            notifyInvalidate();
        }
    }

    public boolean isLastPage() {
        return page > totalPageCount;
    }

    /**
     * Counts the rows minus the single trailing row.
     */
    public int getPoiCount() {
        synchronized (poiData) {
            return poiData.size() - 1;
        }
    }

    private enum ItemType {
        POI,
        LOADER,
        RETRY,
        LAST
    }

    public static final int PAGE_SIZE = 20;
}
