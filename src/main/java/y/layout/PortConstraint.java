package y.layout;

/**
 * Fixes the side of a node at which an edge end must connect. A strong constraint also fixes the
 * port's position as it is.
 */
public class PortConstraint {
  /**
   * Any side.
   */
  public static final byte ANY_SIDE = 0;

  /**
   * The top side.
   */
  public static final byte NORTH = 1;

  /**
   * The bottom side.
   */
  public static final byte SOUTH = 2;

  /**
   * The right side.
   */
  public static final byte EAST = 4;

  /**
   * The left side.
   */
  public static final byte WEST = 8;

  /**
   * side is not checked. The values are bits like PortCandidate directions, but the isAt tests
   * compare for equality, so NORTH | EAST matches none of them.
   */
  private final byte side;
  private final boolean strong;

  /**
   * Instances come only from create.
   */
  private PortConstraint(byte side, boolean strong) {
    this.side = side;
    this.strong = strong;
  }

  /**
   * Returns a weak constraint for the given side.
   */
  public static PortConstraint create(byte side) {
    // The one-argument form is always weak.
    return new PortConstraint(side, false);
  }

  /**
   * Returns a constraint for the given side, strong or weak.
   */
  public static PortConstraint create(byte side, boolean strong) {
    return new PortConstraint(side, strong);
  }

  /**
   * Returns the side.
   */
  public byte getSide() {
    return side;
  }

  /**
   * Tells whether the constraint is strong.
   */
  public boolean isStrong() {
    return strong;
  }

  /**
   * Tells whether any side is allowed.
   */
  public boolean isAtAnySide() {
    return side == ANY_SIDE;
  }

  /**
   * Tells whether the side is the top.
   */
  public boolean isAtNorth() {
    return side == NORTH;
  }

  /**
   * Tells whether the side is the bottom.
   */
  public boolean isAtSouth() {
    return side == SOUTH;
  }

  /**
   * Tells whether the side is the right.
   */
  public boolean isAtEast() {
    return side == EAST;
  }

  /**
   * Tells whether the side is the left.
   */
  public boolean isAtWest() {
    return side == WEST;
  }
}
