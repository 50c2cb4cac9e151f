package y.geom;

/**
 * An immutable width/height pair.
 */
public class YDimension implements Comparable {

  /**
   * The width.
   */
  public final double width;

  /**
   * The height.
   */
  public final double height;

  /**
   * Creates a dimension of the given width and height.
   */
  public YDimension(double width, double height) {
    this.width = width;
    this.height = height;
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
   * Two dimensions are equal when width and height are equal.
   */
  public boolean equals(Object o) {
    if (o == this) return true;
    // Comparing classes keeps subclasses unequal, which keeps equals symmetric.
    if (o == null || o.getClass() != getClass()) return false;
    YDimension d = (YDimension) o;
    // The == test makes -0.0 equal to 0.0, and a NaN field unequal to any other instance.
    return d.width == width && d.height == height;
  }

  /**
   * Hash code consistent with {@link #equals(Object)}.
   */
  public int hashCode() {
    // adding 0.0 turns -0.0 into 0.0, which equals compares as equal
    long bits = Double.doubleToLongBits(width + 0.0) * 31 ^ Double.doubleToLongBits(height + 0.0);
    // This folds the upper 32 bits into the lower ones.
    return (int) (bits ^ (bits >>> 32));
  }

  /**
   * Orders dimensions lexicographically: by width, then by height.
   */
  public int compareTo(Object o) {
    YDimension d = (YDimension) o;
    // NaN passes none of these tests, so it compares as 0 with anything.
    if (width < d.width) return -1;
    if (width > d.width) return 1;
    if (height < d.height) return -1;
    if (height > d.height) return 1;
    return 0;
  }

  /**
   * Returns "[width,height]".
   */
  public String toString() {
    return "[" + width + "," + height + "]";
  }
}
