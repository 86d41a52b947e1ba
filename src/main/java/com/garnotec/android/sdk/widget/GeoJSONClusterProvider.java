/*
 * Turns GeoJSON features into map markers, drawing each marker image from the adapter's views and
 * caching the images by cluster id. buildClusterDataAsync cancels any running ClusterTask, empties
 * clusterData and starts a new task. The task parses features in the background, builds tokens at
 * once for cached images and sends cache misses through publishProgress to the main thread, which
 * draws the view into a bitmap. When a task finishes without being cancelled, its tokens replace
 * clusterData and the listeners are told, after which cluster puts the markers on a GoogleMap. The
 * adapter must be set before building.
 */
package com.garnotec.android.sdk.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.View;

import com.garnotec.android.sdk.data.geojson.GeoJSONFeature;
import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.math.MathUtils;
import com.garnotec.android.sdk.math.Rectangle;
import com.garnotec.android.sdk.math.WGS84Point;
import com.garnotec.android.sdk.math.WGS84Region;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GeoJSONClusterProvider extends ClusterProvider<GeoJSONFeature> {
	/**
	 * Used by both the background and the main thread, so each access locks on it; the same lock
	 * also guards the task's result list.
	 */
	final ClusterCache cache = new ClusterCache();
	final ArrayList<ClusterToken<GeoJSONFeature>> clusterData = new ArrayList<>();
	ClusterTask task;

	@Override
	public boolean isEmpty() {
		return clusterData.isEmpty();
	}

	@Override
	public void buildClusterDataAsync(List<GeoJSONFeature> data, Rectangle viewport) {
		if (task != null) {
			// cancel(false) does not interrupt doInBackground; instead, the stale task is kept
			// from publishing its result.
			task.cancel(false);
			task = null;
		}
		synchronized (clusterData) {
			clusterData.clear();
		}
		task = new ClusterTask(this);
		task.execute(data);
	}

	@Override
	public void cluster(GoogleMap map) {
		// Removes every marker and overlay on the map, including ones added elsewhere.
		map.clear();
		for (ClusterToken<GeoJSONFeature> token : clusterData) {
			Object tag = token.point;
			// ClusterTask always sets cluster, so each marker is tagged with its MapCluster.
			if (token.cluster != null) tag = token.cluster;
			map.addMarker(token.options).setTag(tag);
		}
	}

	private final static class ClusterTask extends AsyncTask<List<GeoJSONFeature>, MapCluster<GeoJSONFeature>, Void> {
		private final GeoJSONClusterProvider provider;
		private final List<ClusterToken<GeoJSONFeature>> result;

		ClusterTask(GeoJSONClusterProvider provider) {
			this.provider = provider;
			this.result = new ArrayList<>();
		}

		@Override
		protected Void doInBackground(List<GeoJSONFeature>... lists) {
			for (GeoJSONFeature feature : lists[0]) {
				try {
					// Building the region
					Object bound = feature.getProperty("bounds");
					WGS84Region region;
					if (bound instanceof JSONArray) {
						// Bounds are [longitude, latitude] pairs, so index 1 is latitude: [[8.5,
						// 47.3], [8.6, 47.4]] gives a minimum of 47.3/8.5 and a maximum of
						// 47.4/8.6.
						double minlat = ((JSONArray) bound).getJSONArray(0).getDouble(1);
						double minlong = ((JSONArray) bound).getJSONArray(0).getDouble(0);
						double maxlat = ((JSONArray) bound).getJSONArray(1).getDouble(1);
						double maxlong = ((JSONArray) bound).getJSONArray(1).getDouble(0);
						region = new WGS84Region(new WGS84Point(minlat, minlong), new WGS84Point(maxlat, maxlong));
					} else {
						region = new WGS84Region(feature.getGeometry().getCoordinates()[0], 20);
					}
					// Building the cluster
					int count = 0;
					Object cnt = feature.getProperty("count");
					// Only an Integer is read; a missing property or any other type leaves the
					// count at 0.
					if (cnt instanceof Integer) count = (int) cnt;
					String[] cpos = null;
					if (feature.getProperty("cpos") instanceof JSONArray) {
						JSONArray cposRaw = (JSONArray) feature.getProperty("cpos");
						ArrayList<String> cposList = new ArrayList<>(cposRaw.length());
						for (int i = 0; i < cposRaw.length(); i++) {
							cposList.add(cposRaw.optString(i));
						}
						cpos = cposList.toArray(new String[0]);
					}
					String status = "";
					if (feature.getProperty("status") instanceof JSONArray) {
						JSONArray statusRaw = (JSONArray) feature.getProperty("status");
						// Status is kept only when the array has exactly one entry; zero or
						// several entries leave it empty.
						if (statusRaw.length() == 1) {
							status = statusRaw.optString(0, "");
						}
					}
					// Build cluster
					MapCluster<GeoJSONFeature> cluster = new MapCluster<>(feature.getGeometry().getCoordinates()[0], region, count, cpos, status);
					// Check cache if such cluster already available
					String clusterId = provider.adapter.getClusterId(cluster);
					synchronized (provider.cache) {
						ClusterCacheToken ct = provider.cache.get(clusterId);
						if (ct == null) {
							// Cluster was not in cache, need to render it first
							publishProgress(cluster);
						} else {
							// Cluster was found in cache, build token
							ClusterToken<GeoJSONFeature> token = new ClusterToken<>();
							token.cluster = cluster;
							// The marker sits on the region's center, not on location, and is
							// anchored at the middle of the icon.
							token.options = new MarkerOptions().position(MathUtils.pointToLatLng(cluster.region.getCenter())).icon(ct.descriptor).anchor(0.5f, 0.5f);
							result.add(token);
						}
					}
				} catch (JSONException e) {
					// A malformed bounds array skips only this feature.
					ServiceLog.e("ClusterTask", e);
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(MapCluster<GeoJSONFeature>... values) {
			super.onProgressUpdate(values);
			// Generate the view for the cluster on this main thread
			MapCluster<GeoJSONFeature> cluster = values[0];
			View view;
			// A count of 1 or a radius of at most 8.0 gets the point view: count 5 with radius 12
			// gets the cluster view, and count 5 with radius 8 gets the point view.
			if (cluster.count != 1 && !(cluster.region.getRadius() <= 8.0)) {
				view = provider.adapter.getClusterView(cluster);
			} else {
				view = provider.adapter.getPointView(cluster);
			}
			// Draw the view into a bitmap
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas vCanvas = new Canvas(bitmap);
			view.draw(vCanvas);
			// Cache the bitmap
			ClusterCacheToken token = new ClusterCacheToken(bitmap);
			synchronized (provider.cache) {
				provider.cache.put(provider.adapter.getClusterId(cluster), token);
			}
			// Add a new token
			ClusterToken<GeoJSONFeature> t = new ClusterToken<>();
			t.cluster = cluster;
			t.options = new MarkerOptions().position(MathUtils.pointToLatLng(cluster.region.getCenter())).icon(token.descriptor).anchor(0.5f, 0.5f);
			synchronized (provider.cache) {
				// doInBackground also appends to result, so cache misses can end up after later
				// cache hits.
				result.add(t);
			}
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// Keeps a superseded task from overwriting the newer build's data.
			if (isCancelled()) return;
			synchronized (provider.clusterData) {
				provider.clusterData.clear();
				provider.clusterData.addAll(result);
				synchronized (provider.listeners) {
					for (ClusterProvider.OnClusteringListener listener : provider.listeners) {
						listener.onClusteringFinished();
					}
				}
			}
		}
	}

	private static final class ClusterToken<GeoJSONFeature> {
		MapCluster cluster = null;
		GeoJSONFeature point = null;
		MarkerOptions options = null;
	}

	private final static class ClusterCache extends LruCache<String, ClusterCacheToken> {

		ClusterCache() {
			// Use 8mb cache size
			super(8 * 1024 * 1024);
		}

		@Override
		protected int sizeOf(String key, ClusterCacheToken value) {
			// Counts bytes against the 8 MiB limit, so a 100 by 100 ARGB_8888 bitmap counts as
			// 40,000.
			return value.getByteCount();
		}

		@Override
		protected void entryRemoved(boolean evicted, String key, ClusterCacheToken oldValue, ClusterCacheToken newValue) {
			super.entryRemoved(evicted, key, oldValue, newValue);
			// Also runs when put replaces a key, so a replaced bitmap is recycled as well.
			oldValue.release();
		}
	}

	private static final class ClusterCacheToken {
		Bitmap bitmap;
		BitmapDescriptor descriptor;

		ClusterCacheToken(Bitmap bitmap) {
			this.bitmap = bitmap;
			this.descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
		}

		int getByteCount() {
			return bitmap.getByteCount();
		}

		void release() {
			descriptor = null;
			bitmap.recycle();
			bitmap = null;
		}
	}
}
