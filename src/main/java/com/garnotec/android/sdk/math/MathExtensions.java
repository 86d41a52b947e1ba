/*
 * Static helpers on a class that cannot be instantiated, converting between the map library's
 * LatLng and LatLngBounds and the SDK's WGS84Point and WGS84Region.
 */
package com.garnotec.android.sdk.math;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class MathExtensions {

  private MathExtensions() { }

  public static WGS84Point latLngToPoint(LatLng latLng) {
    return new WGS84Point(latLng.latitude, latLng.longitude);
  }

  public static LatLng pointToLatLng(WGS84Point point) {
    return new LatLng(point.lat, point.lon);
  }

  /**
   * A region stores its north-west and south-east corners, so each of those corners takes its
   * latitude from one bound and its longitude from the other.
   */
  public static WGS84Region latLngBoundsToRegion(LatLngBounds latLngBounds) {
    return new WGS84Region(new WGS84Point(latLngBounds.northeast.latitude, latLngBounds.southwest.longitude),
                           new WGS84Point(latLngBounds.southwest.latitude, latLngBounds.northeast.longitude));
  }

  /**
   * The two diagonal corners are enough for the builder to span the whole box.
   */
  public static LatLngBounds regionToLatLng(WGS84Region r) {
    return LatLngBounds.builder()
                       .include(pointToLatLng(r.getNorthEast()))
                       .include(pointToLatLng(r.getSouthWest()))
                       .build();
  }
}
