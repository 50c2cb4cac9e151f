package y.geom;

/**
 * A straight line segment between two end points.
 */
public class LineSegment implements PlaneObject {

  private final YPoint p1;
  private final YPoint p2;

  /**
   * Creates the segment from p1 to p2.
   */
  public LineSegment(YPoint p1, YPoint p2) {
    this.p1 = p1;
    this.p2 = p2;
  }

  /**
   * Returns the first end point.
   */
  public YPoint getFirstEndPoint() {
    return p1;
  }

  /**
   * Returns the second end point.
   */
  public YPoint getSecondEndPoint() {
    return p2;
  }

  /**
   * Returns the length of the segment.
   */
  public double length() {
    return YPoint.distance(p1, p2);
  }

  /**
   * Returns the vector from the first to the second end point.
   */
  public YVector toYVector() {
    // YVector(a, b) is a - b, so this gives p2 - p1.
    return new YVector(p2, p1);
  }

  /**
   * Returns the infinite line through both end points.
   */
  public AffineLine toAffineLine() {
    return new AffineLine(p1, toYVector());
  }

  /**
   * Returns the axis-parallel bounding box of the segment.
   */
  public YRectangle getBoundingBox() {
    double x = Math.min(p1.x, p2.x);
    double y = Math.min(p1.y, p2.y);
    // min and max keep width and height non-negative whatever the order of the end points.
    return new YRectangle(x, y, Math.max(p1.x, p2.x) - x, Math.max(p1.y, p2.y) - y);
  }

  /**
   * Tests whether p lies on the segment, end points included. A tiny tolerance relative to the
   * segment length absorbs rounding; axis-parallel segments are tested exactly.
   */
  public boolean contains(YPoint p) {
    // The box test rejects collinear points beyond the ends. It also pins the coordinate of an
    // axis-parallel segment, whose cross product is then exactly 0.
    if (p.x < Math.min(p1.x, p2.x) || p.x > Math.max(p1.x, p2.x)
        || p.y < Math.min(p1.y, p2.y) || p.y > Math.max(p1.y, p2.y)) {
      return false;
    }
    double cross = (p2.x - p1.x) * (p.y - p1.y) - (p2.y - p1.y) * (p.x - p1.x);
    double l = length();
    // Both sides grow with the square of the length. For length 100 the tolerance is 1e-6; a
    // zero-length segment accepts only its own point.
    return Math.abs(cross) <= 1e-10 * l * l;
  }

  /**
   * Tests whether the segment has a point in common with the closed rectangle.
   */
  public boolean intersects(YRectangle r) {
    // Liang-Barsky clipping of the parameter range [0,1] against the four borders
    double dx = p2.x - p1.x;
    double dy = p2.y - p1.y;
    double[] p = {-dx, dx, -dy, dy};
    double[] q = {p1.x - r.x, r.x + r.width - p1.x, p1.y - r.y, r.y + r.height - p1.y};
    double t0 = 0;
    double t1 = 1;
    for (int i = 0; i < 4; i++) {
      // A zero direction component means the segment runs parallel to that border and lies wholly
      // inside or outside it.
      if (p[i] == 0) {
        if (q[i] < 0) return false;
      } else {
        double t = q[i] / p[i];
        // A negative p means the segment enters across this border, which raises t0; a positive p
        // means it leaves, which lowers t1.
        if (p[i] < 0) {
          if (t > t0) t0 = t;
        } else {
          if (t < t1) t1 = t;
        }
      }
    }
    // Equality counts, so a segment touching the rectangle in a single point intersects it.
    return t0 <= t1;
  }

  /**
   * Returns the common point of two segments, or null if they do not meet. Parallel segments
   * (collinear ones too) give null.
   */
  public static YPoint getIntersection(LineSegment s1, LineSegment s2) {
    double d1x = s1.p2.x - s1.p1.x;
    double d1y = s1.p2.y - s1.p1.y;
    double d2x = s2.p2.x - s2.p1.x;
    double d2y = s2.p2.y - s2.p1.y;
    double cross = d1x * d2y - d1y * d2x;
    // Only an exact zero counts as parallel; nearly parallel segments go on and usually fail the
    // range test.
    if (cross == 0) return null;
    double ex = s2.p1.x - s1.p1.x;
    double ey = s2.p1.y - s1.p1.y;
    double t = (ex * d2y - ey * d2x) / cross;
    double s = (ex * d1y - ey * d1x) / cross;
    // t runs along s1 and s runs along s2; the closed range [0,1] lets end points meet.
    if (t < 0 || t > 1 || s < 0 || s > 1) return null;
    // axis-parallel segments give exact coordinates
    double x = d1x == 0 ? s1.p1.x : (d2x == 0 ? s2.p1.x : s1.p1.x + t * d1x);
    double y = d1y == 0 ? s1.p1.y : (d2y == 0 ? s2.p1.y : s1.p1.y + t * d1y);
    return new YPoint(x, y);
  }

  /**
   * Returns "first -> second".
   */
  public String toString() {
    return p1 + " -> " + p2;
  }
}
