/*
 * Models a circle by a mutable center and radius. It maps between points and angles in degrees
 * measured from the center, and tests whether a point lies on or inside the circle.
 */
package com.garnotec.android.sdk.math;

public class Circle {
  public static final double DEGREE_RADIAN_FACTOR = Math.PI / 180.0;
  public static final double RADIAN_DEGREE_FACTOR = 180.0 / Math.PI;
  
  public double radius; 
  public Point center;
  
  public Circle(double radius, Point center) {
    this.radius = radius; 
    this.center = center;
  }
  
  public Circle() {
    this(0, new Point());
  }
  
  public String toString() {
    return "center: ( " + center.toString() + "), radius: " + Double.toString(radius);
  }
  
  /**
   * atan2 gives degrees in (-180, 180], and negative results are shifted up. A point with the same
   * x as the center and a smaller y gives -90, which is returned as 270.
   */
  public double angleOfPoint(Point p) {
      double angle = Math.atan2(p.y - center.y, p.x - center.x) * RADIAN_DEGREE_FACTOR; 
      
      int res = Double.compare(angle, 0.0);
      if (res < 0)	angle = 360 - Math.abs(angle); 
      return angle; 
  }
  
  public Point pointAtAngle(double angle) {
      angle *= DEGREE_RADIAN_FACTOR;  
      return new Point(center.x + radius * Math.cos(angle),
                       center.y + radius * Math.sin(angle)); 
  }

  /**
   * Points exactly on the boundary count as inside.
   */
  public boolean contains(Point p) {
      double distToCenter = center.distanceTo(p);
      int cmp = Double.compare(distToCenter, radius);
      return cmp <= 0; 
  }
  
}
