package y.geom;

/**
 * An infinite straight line given by a point on it and a direction.
 */
public class AffineLine {

  private final YPoint p;
  private final YVector d;

  /**
   * Creates the line through p with direction d.
   */
  public AffineLine(YPoint p, YVector d) {
    this.p = p;
    this.d = d;
  }

  /**
   * Returns the crossing point of two lines, or null if they are parallel (or a direction is
   * the zero vector).
   */
  public static YPoint getCrossing(AffineLine l1, AffineLine l2) {
    double d1x = l1.d.getX();
    double d1y = l1.d.getY();
    double d2x = l2.d.getX();
    double d2y = l2.d.getY();
    double cross = d1x * d2y - d1y * d2x;
    // Only exact zero counts as parallel. Nearly parallel lines give a distant crossing instead of
    // null.
    if (cross == 0) return null;
    // solve l1.p + t * d1 = l2.p + s * d2 for t
    double t = ((l2.p.x - l1.p.x) * d2y - (l2.p.y - l1.p.y) * d2x) / cross;
    // For example, take l1 through (0,0) with direction (1,0), and l2 through (2,1) with direction
    // (0,1). Then cross is 1, t is 2, and the crossing is (2,0).
    return new YPoint(l1.p.x + t * d1x, l1.p.y + t * d1y);
  }

  /**
   * Returns "point + t * direction".
   */
  public String toString() {
    return p + " + t * " + d;
  }
}
