package y.view;

/**
 * A bend of an edge, a point in world coordinates that the edge path passes through.
 */
public class Bend {
  private double x;
  private double y;

  /**
   * Creates a bend at (x, y).
   */
  public Bend(double x, double y) {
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
   * Moves the bend to (x, y).
   */
  public void setLocation(double x, double y) {
    // Bends are mutable objects, so a bend shared between lists moves in all of them.
    this.x = x;
    this.y = y;
  }
}
