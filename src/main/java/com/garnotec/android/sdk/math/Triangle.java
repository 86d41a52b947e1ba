/*
 * Holds three corner Points by reference, so moving a passed Point moves this triangle.
 */
package com.garnotec.android.sdk.math;

public class Triangle {
  public Point a;
  public Point b;
  public Point c;

  public Triangle(Point a, Point b, Point c) {
    this.a = a;
    this.b = b;
    this.c = c;
  }
}
