package y.layout;

/**
 * A NodeLayout that stores its box in four fields.
 */
public class DefaultNodeLayout implements NodeLayout {
  private double x;
  private double y;
  private double width;
  private double height;

  /**
   * Creates a 30 by 30 box at the origin.
   */
  public DefaultNodeLayout() {
    // The centre of this box is (15, 15).
    this(0, 0, 30, 30);
  }

  /**
   * Creates a copy of the given layout.
   */
  public DefaultNodeLayout(NodeLayout nl) {
    // Copies the four values, so later changes to nl do not reach this layout.
    this(nl.getX(), nl.getY(), nl.getWidth(), nl.getHeight());
  }

  /**
   * Creates a box with upper-left corner (x, y) and the given size.
   */
  public DefaultNodeLayout(double x, double y, double width, double height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  /**
   * Returns the x of the upper-left corner.
   */
  public double getX() {
    return x;
  }

  /**
   * Returns the y of the upper-left corner.
   */
  public double getY() {
    return y;
  }

  /**
   * Returns the width.
   */
  public double getWidth() {
    return width;
  }

  /**
   * Returns the height.
   */
  public double getHeight() {
    return height;
  }

  /**
   * Moves the upper-left corner to (x, y).
   */
  public void setLocation(double x, double y) {
    this.x = x;
    this.y = y;
  }

  /**
   * Sets the size; the upper-left corner stays.
   */
  public void setSize(double width, double height) {
    // Only the corner is kept, so the centre moves. Growing a 30-wide box at x 0 to width 50
    // shifts its centre x from 15 to 25.
    this.width = width;
    this.height = height;
  }
}
