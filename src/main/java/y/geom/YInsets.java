package y.geom;

/**
 * Immutable insets: the space kept free at the four sides of a rectangle.
 */
public class YInsets {

  /**
   * Space at the top.
   */
  public final double top;

  /**
   * Space at the left.
   */
  public final double left;

  /**
   * Space at the bottom.
   */
  public final double bottom;

  /**
   * Space at the right.
   */
  public final double right;

  /**
   * Creates insets with the given values.
   */
  public YInsets(double top, double left, double bottom, double right) {
    this.top = top;
    this.left = left;
    this.bottom = bottom;
    this.right = right;
  }

  /**
   * Converts a YInsets or java.awt.Insets value to YInsets; returns null for null.
   */
  public static YInsets asYInsets(Object o) {
    // A null cast to YInsets stays null; any type other than these two throws ClassCastException
    // below.
    if (o == null || o instanceof YInsets) return (YInsets) o;
    java.awt.Insets i = (java.awt.Insets) o;
    // The int fields of java.awt.Insets widen to double.
    return new YInsets(i.top, i.left, i.bottom, i.right);
  }

  /**
   * Returns "[top,left,bottom,right]".
   */
  public String toString() {
    return "[" + top + "," + left + "," + bottom + "," + right + "]";
  }
}
