/*
 * Geographic box held by its north-west and south-east corners. It can be built from two corners,
 * a Rectangle, or a center and a distance. Containment and overlap go through toRectangle, and
 * LatLngBounds conversion goes through MathExtensions.
 */
package com.garnotec.android.sdk.math;

import com.google.android.gms.maps.model.LatLngBounds;

public class WGS84Region {
  public WGS84Point northWest;
  public WGS84Point southEast;

  public WGS84Region(WGS84Point northWest, WGS84Point southEast) {
    this.northWest = northWest;
    this.southEast = southEast;
  }

  public WGS84Region(Rectangle rectangle) {
    this(new WGS84Point(rectangle.leftTop()), new WGS84Point(rectangle.rightBottom()));
  }
  
  /**
   * Corners are placed radiusMeters from the center at bearings 315 and 135, using pointAtBearing.
   */
  public WGS84Region(WGS84Point center, double radiusMeters) {
    this(center.pointAtBearing(315d, radiusMeters), center.pointAtBearing(135d, radiusMeters));
  }

  public String toString() {
    return "northWest (" + northWest.toString() + "), southEast (" + southEast.toString() + ")";
  }

  public Rectangle toRectangle() {
    return new Rectangle(northWest.toPoint(), southEast.toPoint());
  }

  public WGS84Point getSouthWest() {
    return new WGS84Point(southEast.lat, northWest.lon);
  }

  public WGS84Point getNorthEast() {
    return new WGS84Point(northWest.lat, southEast.lon);
  }

  public WGS84Point getCenter() {
    return new WGS84Point(toRectangle().center());
  }

  public double getRadius() {
    return northWest.distanceTo(getCenter());
  }

  /**
   * Measured along the northern edge between the two north corners.
   */
  public double getWidthMeters() {
    return northWest.distanceTo(getNorthEast());
  }

  public boolean contains(WGS84Point p) {
    return toRectangle().contains(p.toPoint());
  }

  public boolean intersects(WGS84Region region) {
    return toRectangle().intersects(region.toRectangle());
  }

  public LatLngBounds toLatLngBounds() {
    return MathExtensions.regionToLatLng(this);
  }

  /**
   * True when the west longitude exceeds the east one, as with a box from 170 to -170 that crosses
   * the 180 meridian.
   */
  public boolean isLongitudeWrapping() {
    return northWest.lon > southEast.lon;
  }

  /**
   * Splits at the 180 meridian without checking isLongitudeWrapping. For example, 170 to -170
   * becomes 170 to 180 and -180 to -170.
   */
  public WGS84Region[] splitByLongitude() {
    return new WGS84Region[]
        {
            new WGS84Region(northWest, new WGS84Point(southEast.lat, 180d)),
            new WGS84Region(new WGS84Point(northWest.lat, -180d), southEast)
        };
  }
}
