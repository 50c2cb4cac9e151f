package y.geom;

/**
 * A rectangle on the Euclidean plane.
 */
public class YRectangle extends YDimension implements PlaneObject {

  public final double x;
  public final double y;

  /**
   * Cached location; getLocation creates it lazily and returns the same instance afterwards.
   */
  private YPoint sc;

  /**
   * Creates a YRectangle at the origin with zero size.
   */
  public YRectangle() {
    super(0.0, 0.0);
    this.x = 0.0f;
    this.y = 0.0f;
  }

  /**
   * Creates a YRectangle with the given coordinates and dimension.
   */
  public YRectangle(YPoint p, YDimension dim) {
    super(dim.width, dim.height);
    this.x = p.x;
    this.y = p.y;
    sc = p;
  }

  /**
   * Creates a YRectangle with the given coordinates and size.
   */
  public YRectangle(double x, double y, double width, double height) {
    super(width, height);
    this.x = x;
    this.y = y;
  }

  public final double getX() {
    return x;
  }

  public final double getY() {
    return y;
  }

  public final YPoint getLocation() {
    // The cache is not synchronized, so concurrent first calls may create separate but equal
    // points.
    if (sc == null) sc = new YPoint(x, y);
    return sc;
  }

  public YRectangle getBoundingBox() {
    return this;
  }

  /**
   * Tests whether the YRectangle contains the given point: excluding the
   * right and bottom border.
   */
  public boolean contains(double px, double py) {
    return contains(x, y, width, height, px, py, false);
  }

  /**
   * Tests whether the YRectangle defined by the given params contains the
   * point: excluding the right and bottom border.
   */
  public static boolean contains(double rx, double ry, double rw, double rh,
          double px, double py) {
    return contains(rx, ry, rw, rh, px, py, false);
  }

  /**
   * Tests whether the YRectangle defined by the given params contains the
   * point: excluding the right and bottom border if addBorder is
   * <code>false</code>.
   */
  public static boolean contains(double rx, double ry, double rw, double rh,
          double px, double py, boolean addBorder) {
    if (addBorder) {
      return px >= rx && px - rx <= rw && py >= ry && py - ry <= rh;
    } else {
      // Half-open test: a point at x + width or y + height is outside, e.g. rectangle 0,0,10,10
      // contains 9.9,0 but not 10,0.
      return px >= rx && px - rx < rw && py >= ry && py - ry < rh;
    }
  }

  public boolean contains(YPoint p) {
    return contains(p.x, p.y);
  }

  public boolean contains(YRectangle r) {
    return contains(r.x, r.y, r.width, r.height);
  }

  /**
   * Tests whether the rectangle contains the other. If the rectangle has
   * zero extent, returns false.
   * The right and bottom border of this rectangle are excluded.
   */
  public boolean contains(double x, double y, double width, double height) {
    // Because the far corner is tested with the exclusive border, a rectangle never contains one
    // equal to itself, and a zero-size rectangle contains nothing.
    return contains(x, y) && contains(x + width, y + height);
  }

  /**
   * Tests whether the rectangles have nonempty intersection.
   */
  public static boolean intersects(YRectangle A, YRectangle B) {
    // Strict comparisons: rectangles that only touch along an edge do not intersect.
    return
    (A.x + A.width > B.x)
            && (A.y + A.height > B.y)
            && (A.x < B.x + B.width)
            && (A.y < B.y + B.height);
  }

  public String toString() {
    return new StringBuffer().append("[").append(x).append(',').append(y).append(',').append(width).append(',').append(height).append(']').toString();
  }

  public int hashCode() {
    // Folds the 64-bit mix of x and y into an int and combines it with the size hash, consistent
    // with equals on all four fields.
    long i = Double.doubleToLongBits(x) >> 1 ^ Double.doubleToLongBits(y);
    return super.hashCode() << 1 ^ (int) (i ^ i >> 32);
  }

  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof YRectangle)) return false;
    YRectangle o = (YRectangle) other;
    return o.x == x && o.y == y && o.width == width && o.height == height;
  }

  /**
   * Performs lexicographical ordering on corners x,y of the rectangles.
   */
  public int compareTo(Object other) {
    YRectangle o = (YRectangle) other;
    if (x < o.x) return -1;
    if (x > o.x) return 1;
    if (y < o.y) return -1;
    if (y > o.y) return 1;
    // Ties on the corner fall back to the size comparison of YDimension.
    return super.compareTo(other);
  }
}
