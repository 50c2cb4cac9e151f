package y.geom;

import y.base.YCursor;
import y.base.YList;

/**
 * Geometric predicates and helpers. Orientations are those of the usual mathematical frame:
 * a positive orientation means counterclockwise there (clockwise on a screen whose y axis points
 * down).
 */
public class Geom {

  /**
   * All members are static, so there are no instances.
   */
  private Geom() {
  }

  /**
   * Returns the sign (1, 0 or -1) of the cross product (b-a) x (c-a): 1 when c lies to the left
   * of the directed line from a to b, that is a, b, c turn counterclockwise.
   */
  public static int orientation(YPoint a, YPoint b, YPoint c) {
    return orientation(a.x, a.y, b.x, b.y, c.x, c.y);
  }

  /**
   * Coordinate version of {@link #orientation(YPoint, YPoint, YPoint)}.
   */
  public static int orientation(double ax, double ay, double bx, double by, double cx, double cy) {
    // d is twice the signed area of the triangle abc; coincident points also give 0.
    double d = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
    return d > 0 ? 1 : (d < 0 ? -1 : 0);
  }

  /**
   * Tests whether a, b, c turn counterclockwise (orientation &gt; 0).
   */
  public static boolean leftTurn(YPoint a, YPoint b, YPoint c) {
    return orientation(a, b, c) > 0;
  }

  /**
   * Tests whether a, b, c lie on one line (orientation 0).
   */
  public static boolean collinear(YPoint a, YPoint b, YPoint c) {
    return orientation(a, b, c) == 0;
  }

  /**
   * Returns a value that is positive when d lies inside the circle through a, b, c, zero when
   * it lies on it and negative when it lies outside, provided a, b, c turn counterclockwise
   * (the sign flips for clockwise a, b, c).
   */
  public static double sideOfCircle(YPoint a, YPoint b, YPoint c, YPoint d) {
    double ax = a.x - d.x;
    double ay = a.y - d.y;
    double bx = b.x - d.x;
    double by = b.y - d.y;
    double cx = c.x - d.x;
    double cy = c.y - d.y;
    double a2 = ax * ax + ay * ay;
    double b2 = bx * bx + by * by;
    double c2 = cx * cx + cy * cy;
    // This is the in-circle determinant with d moved to the origin. For a=(1,0), b=(0,1), c=(-1,0)
    // and d=(0,0) it gives 2, so d lies inside.
    return ax * (by * c2 - b2 * cy) - ay * (bx * c2 - b2 * cx) + a2 * (bx * cy - by * cx);
  }

  /**
   * Returns the convex hull of a list of YPoints as a new list of its corners, without
   * duplicate or collinear points. The hull starts at the point with the smallest x (the
   * smallest y among those) and runs clockwise in the mathematical frame, that is up the left
   * side first: the square (0,0),(s,0),(s,s),(0,s) gives (0,0),(0,s),(s,s),(s,0).
   */
  public static YList calcConvexHull(YList points) {
    YList sorted = new YList(points.cursor());
    sorted.sort();
    YPoint[] p = new YPoint[sorted.size()];
    int n = 0;
    for (YCursor c = sorted.cursor(); c.ok(); c.next()) {
      YPoint q = (YPoint) c.current();
      // Dropping duplicates by comparing with the last kept point only works if the sort put equal
      // points next to each other.
      if (n == 0 || !q.equals(p[n - 1])) p[n++] = q;
    }
    YList hull = new YList();
    // With fewer than three distinct points there is no polygon, so the points are returned as
    // they are.
    if (n < 3) {
      for (int i = 0; i < n; i++) hull.add(p[i]);
      return hull;
    }
    // monotone chain: the upper chain from left to right, then the lower chain back
    YPoint[] h = new YPoint[2 * n];
    int k = 0;
    // The test pops collinear points too (orientation 0), so none of them reach the hull.
    for (int i = 0; i < n; i++) {
      while (k >= 2 && orientation(h[k - 2], h[k - 1], p[i]) >= 0) k--;
      h[k++] = p[i];
    }
    // The second chain may not pop below this mark, so the end of the first chain stays.
    int upper = k + 1;
    for (int i = n - 2; i >= 0; i--) {
      while (k >= upper && orientation(h[k - 2], h[k - 1], p[i]) >= 0) k--;
      h[k++] = p[i];
    }
    // the last point repeats the first one
    for (int i = 0; i < k - 1; i++) hull.add(h[i]);
    return hull;
  }

  /**
   * Converts radians to degrees.
   */
  public static double toDegrees(double radians) {
    return radians * 180.0 / Math.PI;
  }

  /**
   * Converts degrees to radians.
   */
  public static double toRadians(double degrees) {
    return degrees * Math.PI / 180.0;
  }
}
