/*
 * Static float geometry for drawing on circles. It converts between angles in degrees and points,
 * intersects circles, and compares angles in [0, 360) by how far one must turn from another. The
 * direction helpers rest on clockwiseAngleDistance and counterClockwiseAngleDistance, which treat
 * increasing degrees as clockwise.
 */
package com.garnotec.android.sdk.math;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class MathUtils {
	private final static double PI_DEG_FACTOR = 180.0 / Math.PI;
	private final static double PI_RAD_FACTOR = Math.PI / 180.0;

	/**
	 * Clockwise direction.
	 */
	public static final int CLOCKWISE = 1;

	/**
	 * Counter clockwise direction.
	 */
	public static final int COUNTER_CLOCKWISE = -1;

	/**
	 * No direction.
	 */
	public static final int SAME = 0;

	private MathUtils() {
	}

	/**
	 * Writes x to p[offset] and y to p[offset + 1], so p needs two free slots from offset. The
	 * angle is given in degrees.
	 */
	public static void pointOnCircle(final float centerX, final float centerY, final float radius,
	                                 float angle, final float[] p, final int offset) {

		angle = (float) (angle * MathUtils.PI_RAD_FACTOR); 

		p[offset] = centerX + radius * (float) Math.cos(angle);
		p[offset + 1] = centerY + radius * (float) Math.sin(angle);
	}

  /**
   * Returns false for separated, nested or concentric circles; otherwise it writes both crossing
   * points to p[offset..offset+3]. a is the distance from the first center to the chord's midpoint
   * (x3, y3), and b is half the chord divided by dist. Example: circles at (0,0) and (8,0), both
   * with radius 5, give a 4 and b 3/8, so the points are (4,3) and (4,-3). Circles that just touch
   * yield the same point twice.
   */
  public static boolean circleIntersect(final float x1, final float y1, final float r1,
                                        final float x2, final float y2, final float r2,
                                        final float[] p, final int offset) {
    final double diffX = x2 - x1;
    final double diffY = y2 - y1;
    final double dist = Math.hypot(diffX, diffY);

    if (dist > r1 + r2) return false;

    // One circle lies wholly inside the other, or both share a center.
    if (dist < Math.abs(r1 - r2) || dist == 0) return false;

    final double a = ((r1 * r1) - (r2 * r2) + (dist * dist)) / (2 * dist);

    final double x3 = x1 + (diffX * a / dist);
    final double y3 = y1 + (diffY * a / dist);

    final double b = Math.sqrt((r1 * r1) - (a * a)) / dist;

    final double x4 = -diffY * b;
    final double y4 = diffX * b;

    int o = offset;

    p[o++] = (float) (x3 + x4);
    p[o++] = (float) (y3 + y4);
    p[o++] = (float) (x3 - x4);
    p[o] = (float) (y3 - y4);

    return true;
  }

  /**
   * A negative input becomes 360 minus its magnitude, and values above 360 then wrap. For example,
   * -30 gives 330 and 450 gives 90, while 360 itself is returned unchanged.
   */
  public static float trimDegree(float d) {
      if ( d < 0 ) d = 360 - Math.abs(d); 
      return (d > 360) ? d % 360 : d;
  }
  

	public static float angleOfPoint(final float centerX, final float centerY,
																	 final float x, final float y) {
		float angle = (float) (Math.atan2(y - centerY, x - centerX) * PI_DEG_FACTOR);
    if ( angle < 0 ) angle = 360 - Math.abs(angle); 
    return angle;
	}

	public static float distanceOfPoints(final float ax, final float ay,
																			 final float bx, final float by) {
	  final float dx = ax - bx;
    final float dy = ay - by;
    return (float) Math.sqrt((dx * dx) + (dy * dy));

	}

	/**
	 * Degrees turned going up from ad to bd, wrapping past 360. For example, ad 350 and bd 10 give
	 * 20. Equal angles count as a full 360.
	 */
	public static float clockwiseAngleDistance(final float ad, final float bd) {
		if (bd > ad) return bd - ad;
		return (360f - ad) + bd;
	}

	/**
	 * Mirror of the clockwise case: ad 10 and bd 350 give 20, and equal angles give 360.
	 */
	public static float counterClockwiseAngleDistance(final float ad, final float bd) {
		if (bd < ad) return ad - bd;
		return (ad + 360f) - bd;
	}

	/**
	 * For ad 0 and bd 90, the clockwise distance is 90 against 270 counter clockwise, so the
	 * result is CLOCKWISE. Equal or opposite angles tie and give SAME.
	 */
	public static int angleNearestDirection(final float ad, final float bd) {
		final float cw = clockwiseAngleDistance(ad, bd);
		final float ccw = counterClockwiseAngleDistance(ad, bd);

		if (cw == ccw) return SAME;
		return (cw < ccw)? CLOCKWISE : COUNTER_CLOCKWISE;
	}

	/**
	 * Returns whichever angle is reached first when turning clockwise from startAngle, and angle2
	 * on a tie. For example, start 300 with 10 (70 away) and 320 (20 away) returns 320.
	 */
	public static float angleClockwiseMid(final float startAngle,
																				final float angle1, final float angle2) {
		final float angle1Clockwise = clockwiseAngleDistance(startAngle, angle1);
		final float angle2Clockwise = clockwiseAngleDistance(startAngle, angle2);

		if (angle1Clockwise < angle2Clockwise) return angle1;
		return angle2;
	}

	/**
	 * Same choice made turning the other way, with ties again going to angle2.
	 */
	public static float angleCounterClockwiseMid(final float startAngle,
																							 final float angle1, final float angle2) {
		final float angle1CounterClockwise = counterClockwiseAngleDistance(startAngle, angle1);
		final float angle2CounterClockwise = counterClockwiseAngleDistance(startAngle, angle2);

		if (angle1CounterClockwise < angle2CounterClockwise) return angle1;
		return angle2;
	}

  public static WGS84Point latLngToPoint(LatLng latLng) {
    return new WGS84Point(latLng.latitude, latLng.longitude);
  }

  public static LatLng pointToLatLng(WGS84Point point) {
    return new LatLng(point.lat, point.lon);
  }

  public static WGS84Region latLngBoundsToRegion(LatLngBounds latLngBounds) {
    return new WGS84Region(new WGS84Point(latLngBounds.northeast.latitude, latLngBounds.southwest.longitude),
                           new WGS84Point(latLngBounds.southwest.latitude, latLngBounds.northeast.longitude));
  }

  public static LatLngBounds regionToLatLng(WGS84Region r) {
    return LatLngBounds.builder()
                       .include(pointToLatLng(r.getNorthEast()))
                       .include(pointToLatLng(r.getSouthWest()))
                       .build();
  }
  
}
