package com.garnotec.android.sdk.widget;

import android.view.View;

import com.garnotec.android.sdk.math.Rectangle;
import com.google.android.gms.maps.GoogleMap;

import java.util.HashSet;
import java.util.List;

/**
 * Subclasses build cluster data from points and a viewport, then place markers on a GoogleMap. The
 * adapter must be set before building, since subclasses call it.
 */
public abstract class ClusterProvider<T> {

	/**
	 * Guarded by its own monitor; adding the same listener twice registers it once.
	 */
	final protected HashSet<OnClusteringListener> listeners = new HashSet<>();
	protected Adapter<T> adapter;

	protected ClusterProvider() {
	}

	public void addOnClusteringListener(OnClusteringListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeOnClusteringListener(OnClusteringListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public void setAdapter(Adapter<T> adapter) {
		this.adapter = adapter;
	}

	/**
	 * @return True if this cluster provider holds no cluster data.
	 */
	public abstract boolean isEmpty();
	/**
	 * Builds the cluster data in the background.
	 * @param data A list of map elements
	 * @param viewport The currently visible region of the map.
	 */
	public abstract void buildClusterDataAsync(List<T> data, Rectangle viewport);
	/**
	 * Places the currently built cluster data on the map as markers.
	 */
	public abstract void cluster(GoogleMap map);

	/**
	 * Implement this interface to use a cluster provider.
	 * @param <T> The point type to be clustered. Chosen by the cluster provider.
	 */
	public interface Adapter<T> {
		String getPointId(T point);
		String getClusterId(MapCluster<T> cluster);
		View getPointView(MapCluster<T> point);
		View getClusterView(MapCluster<T> cluster);
	}

	public interface OnClusteringListener {
		void onClusteringFinished();
	}
}
