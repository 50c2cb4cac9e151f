package y.layout.router;

/**
 * Axis-parallel rectangular area used in routing. A horizontal area (vertical false) runs along
 * x: its extent along the axis is [getStart(), getEnd()] in x and its coordinate range
 * [getLow(), getHigh()] is in y. A vertical area swaps the two.
 */
class RoutingArea {
  /** True if the area runs along y. */
  protected boolean vertical;
  private double minX;
  private double minY;
  private double maxX;
  private double maxY;

  /**
   * Creates the area between the corners (minX, minY) and (maxX, maxY).
   */
  public RoutingArea(double minX, double minY, double maxX, double maxY, boolean vertical) {
    // The corners are always in drawing coordinates; only the getters swap axes. Example: a
    // vertical area from (0, 10) to (5, 100) has low 0, high 5, start 10 and end 100.
    this.minX = minX;
    this.minY = minY;
    this.maxX = maxX;
    this.maxY = maxY;
    this.vertical = vertical;
  }

  /**
   * Returns the smallest coordinate across the axis.
   */
  public double getLow() {
    return vertical ? minX : minY;
  }

  /**
   * Returns the largest coordinate across the axis.
   */
  public double getHigh() {
    return vertical ? maxX : maxY;
  }

  /**
   * Returns where the area starts along its axis.
   */
  public double getStart() {
    return vertical ? minY : minX;
  }

  /**
   * Returns where the area ends along its axis.
   */
  public double getEnd() {
    return vertical ? maxY : maxX;
  }
}
