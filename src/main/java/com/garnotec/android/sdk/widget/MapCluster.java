/*
 * Holds one marker's point, region, feature count, cpos strings and status in final fields set by
 * the constructor; cpos is null when a feature has none.
 */
package com.garnotec.android.sdk.widget;

import com.garnotec.android.sdk.math.WGS84Point;
import com.garnotec.android.sdk.math.WGS84Region;

public class MapCluster<T> {
	public final WGS84Region region;

	public final int count;

	public final WGS84Point location;

	public final String[] cpos;

	public final String status;

	public MapCluster(WGS84Point location, WGS84Region region, int count, String[] cpos, String status) {
		this.region = region;
		this.count = count;
		this.location = location;
		this.cpos = cpos;
		this.status = status;
	}

	public int getCount() {
		return count;
	}

}
