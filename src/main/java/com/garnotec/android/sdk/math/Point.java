/*
 * Mutable 2D point of doubles that defaults to the origin and gives the Euclidean distance to
 * another point.
 */
package com.garnotec.android.sdk.math;

public class Point {
  public double x;
  public double y;

  public Point(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public Point(Point p) {
    this(p.x, p.y);
  }

  public Point() {
    this(0, 0);
  }

  public String toString() {
    return Double.toString(x) + ", " + Double.toString(y);
  }

  /**
   * Math.hypot computes this without intermediate overflow; for example, (0,0) to (3,4) gives 5.
   */
  public double distanceTo(Point p) {
    return Math.hypot(p.x - x, p.y - y);
  }
}
