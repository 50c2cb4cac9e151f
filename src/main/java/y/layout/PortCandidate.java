package y.layout;

/**
 * A possible port of an edge end: a side of the node (direction 1 north, 2 south, 4 east, 8 west,
 * or several of them) and, when fixed, an offset from the node centre, with a cost.
 */
public class PortCandidate {
  /**
   * Edge to the collection of PortCandidates at its source.
   */
  public static final Object SOURCE_PCLIST_DPKEY = "y.layout.PortCandidate.SOURCE_PCLIST_DPKEY";

  /**
   * Edge to the collection of PortCandidates at its target.
   */
  public static final Object TARGET_PCLIST_DPKEY = "y.layout.PortCandidate.TARGET_PCLIST_DPKEY";

  private final double xOffset;
  private final double yOffset;
  /**
   * Same bit values as the PortConstraint side constants.
   */
  private final int direction;
  private final double cost;
  private final boolean fixed;

  /**
   * Instances come only from the factories; free candidates have offsets 0 and isFixed false.
   */
  private PortCandidate(double xOffset, double yOffset, int direction, double cost, boolean fixed) {
    this.xOffset = xOffset;
    this.yOffset = yOffset;
    this.direction = direction;
    this.cost = cost;
    this.fixed = fixed;
  }

  /**
   * Returns a free candidate anywhere on the given side, with cost 0.
   */
  public static PortCandidate createCandidate(int direction) {
    return new PortCandidate(0, 0, direction, 0, false);
  }

  /**
   * Returns a fixed candidate at the given offset from the node centre, with cost 0.
   */
  public static PortCandidate createCandidate(double xOffset, double yOffset, int direction) {
    return new PortCandidate(xOffset, yOffset, direction, 0, true);
  }

  /**
   * Returns a fixed candidate at the given offset from the node centre with the given cost.
   */
  public static PortCandidate createCandidate(double xOffset, double yOffset, int direction, double cost) {
    return new PortCandidate(xOffset, yOffset, direction, cost, true);
  }

  /**
   * Returns the x offset from the node centre.
   */
  public double getXOffset() {
    return xOffset;
  }

  /**
   * Returns the y offset from the node centre.
   */
  public double getYOffset() {
    return yOffset;
  }

  /**
   * Returns the direction bits.
   */
  public int getDirection() {
    return direction;
  }

  /**
   * Returns the cost.
   */
  public double getCost() {
    return cost;
  }

  /**
   * Tells whether the candidate has a fixed offset.
   */
  public boolean isFixed() {
    return fixed;
  }

  /**
   * Tells whether the candidate lies on (one of) the given side(s).
   */
  public boolean isInDirection(int direction) {
    // True if any bit is shared, so a candidate for several sides matches each; direction 0
    // matches nothing.
    return (this.direction & direction) != 0;
  }

  /**
   * Returns the x offset as a core layouter sees it, the way OrientationLayouter maps the drawing
   * back into the core's top-to-bottom view: orientation 0 (top to bottom) and 2 (bottom to top)
   * keep x, 1 (right to left) and 3 (left to right) take y. Bit (1 &lt;&lt; orientation) of the
   * mirror mask negates the result.
   */
  public double getXOffsetForLayoutOrientation(byte orientation, int mirrorMask) {
    // Example: offset (3, 7) with orientation 1 gives 7, or -7 when mask bit 2 is set; orientation
    // 2 gives 3.
    double x = orientation == 1 || orientation == 3 ? yOffset : xOffset;
    return (mirrorMask & (1 << orientation)) != 0 ? -x : x;
  }
}
