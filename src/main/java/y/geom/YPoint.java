package y.geom;

/**
 * An immutable point on the plane.
 */
public class YPoint implements Comparable {

  /**
   * The point (0,0).
   */
  public static final YPoint ORIGIN = new YPoint(0, 0);

  /**
   * The x coordinate.
   */
  public final double x;

  /**
   * The y coordinate.
   */
  public final double y;

  /**
   * Creates the point (0,0).
   */
  public YPoint() {
    this(0, 0);
  }

  /**
   * Creates the point (x,y).
   */
  public YPoint(double x, double y) {
    this.x = x;
    this.y = y;
  }

  /**
   * Returns the x coordinate.
   */
  public double getX() {
    return x;
  }

  /**
   * Returns the y coordinate.
   */
  public double getY() {
    return y;
  }

  /**
   * Returns the Euclidean distance between two points.
   */
  public static double distance(YPoint p, YPoint q) {
    return distance(p.x, p.y, q.x, q.y);
  }

  /**
   * Returns the Euclidean distance between (x1,y1) and (x2,y2).
   */
  public static double distance(double x1, double y1, double x2, double y2) {
    double dx = x2 - x1;
    double dy = y2 - y1;
    return Math.sqrt(dx * dx + dy * dy);
  }

  /**
   * Returns the point halfway between p and q.
   */
  public static YPoint midPoint(YPoint p, YPoint q) {
    return new YPoint((p.x + q.x) * 0.5, (p.y + q.y) * 0.5);
  }

  /**
   * Returns the coordinate-wise sum p + q.
   */
  public static YPoint add(YPoint p, YPoint q) {
    return new YPoint(p.x + q.x, p.y + q.y);
  }

  /**
   * Orders points lexicographically: by x, then by y.
   */
  public int compareTo(Object o) {
    YPoint p = (YPoint) o;
    // Like the x then y order the hull code relies on; it agrees with equals except for NaN.
    if (x < p.x) return -1;
    if (x > p.x) return 1;
    if (y < p.y) return -1;
    if (y > p.y) return 1;
    return 0;
  }

  /**
   * Two points are equal when both coordinates are equal.
   */
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof YPoint)) return false;
    YPoint p = (YPoint) o;
    // == makes -0.0 equal to 0.0, which hashCode has to match.
    return p.x == x && p.y == y;
  }

  /**
   * Hash code consistent with {@link #equals(Object)}.
   */
  public int hashCode() {
    // adding 0.0 turns -0.0 into 0.0, which equals compares as equal
    long bits = Double.doubleToLongBits(x + 0.0) * 31 ^ Double.doubleToLongBits(y + 0.0);
    // This folds the upper 32 bits into the lower ones.
    return (int) (bits ^ (bits >>> 32));
  }

  /**
   * Returns "(x,y)".
   */
  public String toString() {
    return "(" + x + "," + y + ")";
  }
}
