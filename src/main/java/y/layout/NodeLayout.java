package y.layout;

/**
 * The box of a node. x and y are its upper-left corner.
 */
public interface NodeLayout {
  /**
   * Returns the x of the upper-left corner.
   */
  double getX();

  /**
   * Returns the y of the upper-left corner.
   */
  double getY();

  /**
   * Returns the width.
   */
  double getWidth();

  /**
   * Returns the height.
   */
  double getHeight();

  /**
   * Moves the upper-left corner to (x, y).
   */
  void setLocation(double x, double y);

  /**
   * Sets the size; the upper-left corner stays.
   */
  void setSize(double width, double height);
}
