/*
 * Axis-aligned rectangle kept as four corner points, with y growing downward so that bottom
 * corners have the larger y. Most methods read b as the top-left corner and d as the bottom-right
 * one. On that basis it provides sizes, area, center, triangle halves, an n-by-n grid split, and
 * inclusive containment and overlap tests.
 */
package com.garnotec.android.sdk.math;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class Rectangle {
  // Corners: a = left bottom, b = left top, c = right top, d = right bottom
  public Point a;
  public Point b;
  public Point c;
  public Point d;

  public Rectangle(Point topLeft, Point bottomRight) {
    this.a = new Point(topLeft.x, bottomRight.y); 
    this.b = new Point(topLeft); 
    this.c = new Point(bottomRight.x, topLeft.y); 
    this.d = new Point(bottomRight);
  }

  public Rectangle(Point point, double width, double height) {
    this.a = new Point(point.x, point.y + height); 
    this.b = new Point(point); 
    this.c = new Point(point.x + width, point.y); 
    this.d = new Point(point.x + width, point.y + height);
  }

  public Rectangle() {
    this(new Point(), new Point());
  }

  public String toString() {
    return "a(" + a.toString() + "), b(" + b.toString() + "), c(" + c.toString() + "), d(" + d.toString() + ")"; 
  }
  public RectF toRectF() {
    return new RectF((float) leftTop().x, (float) leftTop().y, (float) rightBottom().x, (float) rightBottom().y);
  }

  public Point leftTop() {
    return b;
  }

  public Point rightBottom() {
    return d;
  }

  public double width() {
    return Math.abs(c.x - b.x); 
  }

  public double height() {
    return Math.abs(b.y - a.y);
  }

  /**
   * Half the cross product of the diagonals a-c and b-d. For a 4-by-3 rectangle both terms are 12,
   * giving 12.
   */
  public double area() {
    return 0.5d * Math.abs( ((a.y - c.y) * (d.x - b.x)) + ((b.y - d.y) * (a.x - c.x)) );
  }

  public Point center() {
    return new Point( (d.x + b.x) * 0.5, (d.y + b.y) * 0.5);
  }

  /**
   * Together, the two triangles split the rectangle along diagonal a-c.
   */
  public Triangle leftTopTriangle() {
    return new Triangle(b, c, a);
  }

  public Triangle rightBottomTriangle() {
    return new Triangle(d, c, a);
  }

  /**
   * Returns n*n tiles row by row from the top-left, each of size width/n by height/n. A 4-by-2
   * rectangle with n 2 gives four 2-by-1 tiles, and n 0 gives an empty list.
   */
  public List<Rectangle> divide(int n) {
    double stepX = width() / n; 
    double stepY = height() / n;

    double y = b.y; 

    List<Rectangle> res = new ArrayList<Rectangle>(n);
    
    for(int i = 0; i < n; ++i) {
      double x = b.x;
      for(int j = 0; j < n; ++j) {
       res.add(new Rectangle(new Point(x, y), stepX, stepY));
       x += stepX;
      }
      y += stepY; 
    }

    return res;
  }

  public boolean contains(Point p) {
    return p.x >= leftTop().x && p.y >= leftTop().y
        && p.x <= rightBottom().x && p.y <= rightBottom().y;

  }

  /**
   * Rectangles that share only an edge or a corner count as intersecting.
   */
  public boolean intersects(Rectangle r) {
    return (leftTop().x <= r.rightBottom().x) 
            && (rightBottom().x >= r.leftTop().x)
            && (leftTop().y <= r.rightBottom().y)
            && (rightBottom().y >= r.leftTop().y);
  }
}
