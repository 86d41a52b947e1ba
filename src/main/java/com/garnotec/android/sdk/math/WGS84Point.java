package com.garnotec.android.sdk.math;

import com.garnotec.android.sdk.data.location.MapLocation;
import com.google.android.gms.maps.model.LatLng;

/**
 * A latitude and longitude in degrees. Double.MIN_VALUE in either coordinate marks an unset
 * point, which is the default.
 */
public class WGS84Point {
  public double lat;
  public double lon;

  public WGS84Point(double lat, double lon) {
    this.lat = lat;
    this.lon = lon;
  }

  public WGS84Point() {
    this(Double.MIN_VALUE, Double.MIN_VALUE);
  }

  /**
   * Inverse of toPoint: x is the longitude and y the negated latitude, so y grows southward like
   * screen coordinates.
   */
  public WGS84Point(Point p) {
    this(-p.y, p.x);
  }

  public Point toPoint() {
    return new Point(lon, -lat);
  }

  public boolean isValid() {
    return lat != Double.MIN_VALUE && lon != Double.MIN_VALUE;
  }

  /**
   * Great-circle distance in metres.
   */
  public double distanceTo(WGS84Point other) {
    return MapLocation.distLatLon(lat, lon, other.lat, other.lon);
  }

  public WGS84Point pointAtBearing(double bearingDegrees, double distanceMeters) {
    double[] result = new double[2];
    MapLocation.latLonAtBearing(lat, lon, bearingDegrees, distanceMeters, result);
    return new WGS84Point(result[0], result[1]);
  }

  /**
   * Rounds both coordinates to float precision through Float.toString, so 52.52 stays 52.52.
   */
  public WGS84Point toFloatPrecision() {
    return new WGS84Point(Double.parseDouble(Float.toString((float) lat)),
                          Double.parseDouble(Float.toString((float) lon)));
  }

  /**
   * Component-wise minimum. An unset operand is skipped, so an unset point is neutral.
   */
  public WGS84Point minimizeTo(WGS84Point o) {
    if (!isValid()) return new WGS84Point(o.lat, o.lon);
    if (!o.isValid()) return new WGS84Point(lat, lon);
    return new WGS84Point(Math.min(lat, o.lat), Math.min(lon, o.lon));
  }

  /**
   * Component-wise maximum, with unset operands skipped as in minimizeTo.
   */
  public WGS84Point maximizeTo(WGS84Point o) {
    if (!isValid()) return new WGS84Point(o.lat, o.lon);
    if (!o.isValid()) return new WGS84Point(lat, lon);
    return new WGS84Point(Math.max(lat, o.lat), Math.max(lon, o.lon));
  }

  public LatLng toLatLng() {
    return new LatLng(lat, lon);
  }

  public String toString() {
    return "lat: " + Double.toString(lat) + ", lon: " + Double.toString(lon);
  }
}
