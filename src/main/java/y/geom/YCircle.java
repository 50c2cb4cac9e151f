package y.geom;

/**
 * A circle on the plane.
 */
public class YCircle {

  private final YPoint center;
  private final double radius;

  /**
   * Creates the circle with the given center and radius.
   */
  public YCircle(YPoint center, double radius) {
    this.center = center;
    this.radius = radius;
  }

  /**
   * Creates the circle through three points. For collinear points the center has infinite or NaN
   * coordinates.
   */
  public YCircle(YPoint a, YPoint b, YPoint c) {
    // intersection of the perpendicular bisectors of ab and ac, relative to a
    double bx = b.x - a.x;
    double by = b.y - a.y;
    double cx = c.x - a.x;
    double cy = c.y - a.y;
    // d is 0 for collinear points; double division by zero then gives infinity or NaN and throws
    // nothing.
    double d = 2 * (bx * cy - by * cx);
    double b2 = bx * bx + by * by;
    double c2 = cx * cx + cy * cy;
    // For a=(0,0), b=(2,0), c=(0,2): d=8, b2=c2=4, ux=uy=1, so the center is (1,1) and the radius
    // is sqrt(2).
    double ux = (cy * b2 - by * c2) / d;
    double uy = (bx * c2 - cx * b2) / d;
    this.center = new YPoint(a.x + ux, a.y + uy);
    // (ux,uy) is the center relative to a, so its length is the radius.
    this.radius = Math.sqrt(ux * ux + uy * uy);
  }

  /**
   * Returns the center.
   */
  public YPoint getCenter() {
    return center;
  }

  /**
   * Returns the radius.
   */
  public double getRadius() {
    return radius;
  }

  /**
   * Returns the points where the circle meets the horizontal line at the given y (a line
   * parallel to the x axis), ordered by x: two points, one when the line touches the circle, or
   * null when it misses the circle.
   */
  public YPoint[] getXCut(double y) {
    double dy = y - center.y;
    double h = radius * radius - dy * dy;
    if (h < 0) return null;
    // One point is returned only on an exact 0; rounding usually gives two very close points.
    if (h == 0) return new YPoint[]{new YPoint(center.x, y)};
    double w = Math.sqrt(h);
    // w is positive here, so the smaller x comes first.
    return new YPoint[]{new YPoint(center.x - w, y), new YPoint(center.x + w, y)};
  }

  /**
   * Returns the points where the circle meets the vertical line at the given x (a line parallel
   * to the y axis), ordered by y: two points, one when the line touches the circle, or null when
   * it misses the circle.
   */
  public YPoint[] getYCut(double x) {
    double dx = x - center.x;
    double h = radius * radius - dx * dx;
    if (h < 0) return null;
    if (h == 0) return new YPoint[]{new YPoint(x, center.y)};
    double w = Math.sqrt(h);
    return new YPoint[]{new YPoint(x, center.y - w), new YPoint(x, center.y + w)};
  }

  /**
   * Returns "center, r=radius".
   */
  public String toString() {
    return center + ", r=" + radius;
  }
}
