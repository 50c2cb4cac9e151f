package y.geom;

/**
 * A vector on the plane. {@link #norm()} and {@link #scale(double)} change it in place.
 */
public class YVector {

  private double dx;
  private double dy;

  /**
   * Creates the vector (dx,dy).
   */
  public YVector(double dx, double dy) {
    this.dx = dx;
    this.dy = dy;
  }

  /**
   * Creates the vector from b to a, that is a - b.
   */
  public YVector(YPoint a, YPoint b) {
    // The argument order matters: the vector runs from b to a.
    this(a.x - b.x, a.y - b.y);
  }

  /**
   * Returns the x component.
   */
  public double getX() {
    return dx;
  }

  /**
   * Returns the y component.
   */
  public double getY() {
    return dy;
  }

  /**
   * Scales this vector to length 1. A zero vector stays unchanged.
   */
  public void norm() {
    double l = Math.sqrt(dx * dx + dy * dy);
    // A zero vector is skipped to avoid 0/0, which would give NaN components.
    if (l > 0) {
      dx /= l;
      dy /= l;
    }
  }

  /**
   * Multiplies both components by the factor.
   */
  public void scale(double factor) {
    dx *= factor;
    dy *= factor;
  }

  /**
   * Returns the unit vector with the direction of v.
   */
  public static YVector getNormal(YVector v) {
    YVector n = new YVector(v.dx, v.dy);
    n.norm();
    return n;
  }

  /**
   * Returns the unit vector perpendicular to v that points to its right side on the screen
   * (y axis pointing down): (1,0) gives (0,1).
   */
  public static YVector orthoNormal(YVector v) {
    // (-dy,dx) turns (1,0) into (0,1); a zero vector stays zero.
    YVector n = new YVector(-v.dy, v.dx);
    n.norm();
    return n;
  }

  /**
   * Returns the angle in radians, in [0, 2*PI), by which v1 must be turned in the direction
   * from the x axis to the y axis (clockwise on the screen) to point like v2.
   * For example angle((0,-1), (1,0)) is PI/2.
   */
  public static double angle(YVector v1, YVector v2) {
    // For (0,-1) to (1,0) this is 0 - (-PI/2) = PI/2. The difference lies in [-2*PI,2*PI].
    double a = Math.atan2(v2.dy, v2.dx) - Math.atan2(v1.dy, v1.dx);
    if (a < 0) a += 2 * Math.PI;
    // This handles a difference of exactly 2*PI, and a tiny negative a that rounds up to 2*PI.
    if (a >= 2 * Math.PI) a -= 2 * Math.PI;
    return a;
  }

  /**
   * Returns the point p moved by v.
   */
  public static YPoint add(YPoint p, YVector v) {
    return new YPoint(p.x + v.dx, p.y + v.dy);
  }

  /**
   * Returns "(dx,dy)".
   */
  public String toString() {
    return "(" + dx + "," + dy + ")";
  }
}
