/*
 * Paged list adapter for SerializableObject subclasses; subclasses supply loadPage to fetch data
 * and getItemView to draw objects. Rows live in one list guarded by synchronized(data), and
 * observers sit in a set guarded by their own lock. Every method that changes rows replaces or
 * rebuilds the trailing marker and then notifies observers. The adapter also tracks which newly
 * added rows should animate, passing that flag to getItemView as each row is bound in order.
 */
package com.garnotec.wireleanelib.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.view.ViewGetter;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.ObjectListResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Paged adapter in which loaded objects are always followed by exactly one marker row: loader,
 * retry or last. Binding the loader row requests the next page. Results arrive through addResult,
 * and failures through setRetry.
 */
public abstract class ObjectListViewAdapter<T extends SerializableObject> implements ListAdapter {

	/**
	 * Page length passed to loadPage; it also scales how many newly added rows animate.
	 */
	public static final int	PAGE_SIZE					= 20;

	private enum ItemType {
		OBJECT,
		LOADER,
		RETRY,
		LAST,
	}

	private final Context			context;

	private final ArrayList<Object>	data				= new ArrayList<Object>();
	/**
	 * Plain object sentinels compared by identity, so they can't be confused with loaded objects.
	 */
	private final Object			itemLoader			= new Object();
	private final Object			itemRetry			= new Object();
	private final Object			itemLast			= new Object();

	private final HashSet<DataSetObserver>	observers	= new HashSet<DataSetObserver>();

	/**
	 * 1-based number of the next page to request; it grows by one on each addResult.
	 */
	private int						page;
	private int						totalPageCount;

	/**
	 * Next position allowed to animate; rows below animateMax animate once each, in order.
	 */
	private				int			animate;
	private				int			animateMax;

	public ObjectListViewAdapter(Context context) {
		this.context = context;
		reset();
	}

	@Override
	public boolean isEnabled(int position) {
		Object o = this.data.get(position);
		// Objects and the retry row are clickable; the loader and end rows are not.
		return (o instanceof SerializableObject) || itemRetry.equals(o);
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
		synchronized (data) {
			return data.size();
		}
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@SuppressWarnings("unchecked")
	public T getObject(int position) {
		synchronized (data) {
			Object o = data.get(position);
			if (o instanceof SerializableObject) {
				return (T)o;
			}
			return null;
		}
	}

	@Override
    public boolean areAllItemsEnabled() {
	    return false;
    }

	@Override
    public long getItemId(int position) {
	    return position;
    }

	@Override
    public boolean hasStableIds() {
	    return false;
    }

	protected abstract View getItemView(int position, View currentView, ViewGroup parent, boolean animate);

	protected View getLastItemView(View currentView) {
		if (currentView == null) {
			currentView = LayoutInflater.from(context).inflate(R.layout.item_list_poi_last, null);
		}
		return currentView;
	}

	protected abstract void loadPage(int page, int length);

	protected View getLoadingView(View currentView) {
		if (currentView == null) {
			currentView = LayoutInflater.from(context).inflate(R.layout.item_list_lane_loader, null);
		}
		return currentView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		switch (getItemType(position)) {
		case OBJECT:
		{
			boolean animate  = false;
			// A row animates only when it is exactly the next one expected, so a row bound out of
			// order, or rebound later, does not animate.
			if (this.animate < animateMax && position == this.animate) {
				animate = true;
				this.animate++;
			}
			return getItemView(position, convertView, parent, animate);
		}
		case LOADER:
			// loadPage runs every time the loader row is bound, using the page number that
			// addResult will next advance past.
			loadPage(page, PAGE_SIZE);
			return getLoadingView(convertView);
		case LAST:
			return getLastItemView(convertView);
		case RETRY:
			if (convertView == null)
				convertView = LayoutInflater.from(context).inflate(R.layout.item_list_retry, null);
			View retry = ViewGetter.get(convertView, R.id.item_list_retry_button);
			// The listener is attached again on each bind. A click swaps the retry marker for the
			// loader and notifies observers, so the next bind of that row requests the same page
			// again.
			retry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					synchronized (data) {
						data.remove(data.size() - 1);
						data.add(itemLoader);
						notifyChange();
					}
				}
			});
			return convertView;
		}
		return null;
	}

	protected void notifyChange() {
		synchronized (observers) {
			for (DataSetObserver o : observers) {
				o.onChanged();
			}
		}
	}

	private void notifyInvalidate() {
		synchronized (observers) {
			for (DataSetObserver o : observers) {
				o.onInvalidated();
			}
		}
	}

	@Override
    public boolean isEmpty() {
	    // Every path that changes rows leaves a marker row in place, so the list never reports
	    // itself as empty.
	    return false;
    }

	/**
	 * Anything that is not an object, the loader or the retry sentinel counts as the end marker.
	 */
	private ItemType getItemType(int position) {
		ItemType type;
		Object o = data.get(position);
		if (o instanceof SerializableObject) {
			type = ItemType.OBJECT;
		} else if (itemLoader.equals(o)) {
			type = ItemType.LOADER;
		} else if (itemRetry.equals(o)) {
			type = ItemType.RETRY;
		} else {
			type = ItemType.LAST;
		}
		return type;
	}

	@Override
    public int getItemViewType(int position) {
		// Ordinals 0 to 3 stay below getViewTypeCount, as ListView requires.
		return getItemType(position).ordinal();
    }

	@Override
    public int getViewTypeCount() {
	    return ItemType.values().length;
    }

	public void reset() {
		synchronized (data) {
			data.clear();
			data.add(itemLoader);
			// Back to page 1 with a single loader row, so the next bind requests the first page
			// again.
			page = 1;
			totalPageCount = 1;
			animate = 0;
			animateMax = 0;
			notifyInvalidate();
		}
	}

	public void addResult(ObjectListResponse<T> result) {
		synchronized (data) {
			// Removes the trailing marker before the new page is appended.
			data.remove(data.size() - 1);
			animate = data.size();
			// First page: animate is 0, so animateMax is 20 and every row of that page animates.
			// With 40 rows already loaded, animate is 40 and animateMax is 45, so only the first 5
			// new rows animate.
			animateMax = animate == 0 ? PAGE_SIZE : animate + PAGE_SIZE / 4;
			page++;
			totalPageCount = result.getTotalPageCount();
			data.addAll(Arrays.asList(result.getObjects()));
			// page is the next page the loader will request. Once it passes the reported total,
			// the end marker replaces the loader.
			if (page > totalPageCount) {
				data.add(itemLast);
			} else {
				data.add(itemLoader);
			}
			notifyChange();
		}
	}

	/**
	 * Used after a failed load: the loader becomes a retry row, so reaching the end no longer
	 * triggers loads.
	 */
	public void setRetry() {
		synchronized (data) {
			data.remove(data.size() - 1);
			data.add(itemRetry);
			notifyChange();
		}
	}

	/**
	 * Like reset, but it ends with the end marker, so no page is requested.
	 */
	public void setEmpty() {
		synchronized (data) {
			data.clear();
			data.add(itemLast);
			page = 1;
			totalPageCount = 1;
			animate = 0;
			animateMax = 0;
			notifyInvalidate();
		}
	}

	public boolean isLastPage() {
		// True once the last reported page has been added.
		return page > totalPageCount;
	}

	public int getDataCount() {
		synchronized (data) {
			// Leaves out the single trailing marker row.
			return data.size() - 1;
		}
	}

}
