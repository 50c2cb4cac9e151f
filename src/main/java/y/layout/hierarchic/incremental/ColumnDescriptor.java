package y.layout.hierarchic.incremental;

import y.util.Comparators;

/**
 * Describes one column of a {@link PartitionGrid}: its minimum width, insets and tightness, and the
 * position and width computed by the layout.
 */
public class ColumnDescriptor implements Comparable {
  /**
   * compareTo orders by this alone, so two descriptors with the same index compare as equal.
   */
  private int index;
  private boolean indexFixed;
  private double minimumWidth;
  private double leftInset;
  private double rightInset;
  /**
   * The setter stores any value as given.
   */
  private double tightness;
  /**
   * Both computed values stay 0 until the layout sets them.
   */
  private double computedPosition;
  private double computedWidth;

  /**
   * Creates the column with the given index.
   */
  ColumnDescriptor(int index) {
    // Only code in this package can create columns.
    this.index = index;
  }

  /**
   * Returns the index of the column in its grid.
   */
  public int getIndex() {
    return index;
  }

  /**
   * Returns whether the column keeps its index when the grid optimises the column order.
   */
  public boolean isIndexFixed() {
    return indexFixed;
  }

  /**
   * Sets whether the column keeps its index when the grid optimises the column order.
   */
  public void setIndexFixed(boolean indexFixed) {
    this.indexFixed = indexFixed;
  }

  /**
   * Returns the minimum width of the column.
   */
  public double getMinimumWidth() {
    return minimumWidth;
  }

  /**
   * Sets the minimum width of the column.
   */
  public void setMinimumWidth(double minimumWidth) {
    this.minimumWidth = minimumWidth;
  }

  /**
   * Returns the space kept free at the left of the column.
   */
  public double getLeftInset() {
    return leftInset;
  }

  /**
   * Sets the space kept free at the left of the column.
   */
  public void setLeftInset(double leftInset) {
    this.leftInset = leftInset;
  }

  /**
   * Returns the space kept free at the right of the column.
   */
  public double getRightInset() {
    return rightInset;
  }

  /**
   * Sets the space kept free at the right of the column.
   */
  public void setRightInset(double rightInset) {
    this.rightInset = rightInset;
  }

  /**
   * Returns how strongly the column is pulled to its minimum width (0 loose, 1 tight).
   */
  public double getTightness() {
    return tightness;
  }

  /**
   * Sets how strongly the column is pulled to its minimum width.
   */
  public void setTightness(double tightness) {
    this.tightness = tightness;
  }

  /**
   * Returns the computed left border of the column.
   */
  public double getComputedPosition() {
    return computedPosition;
  }

  /**
   * Sets the computed left border of the column.
   */
  public void setComputedPosition(double computedPosition) {
    this.computedPosition = computedPosition;
  }

  /**
   * Returns the computed width of the column.
   */
  public double getComputedWidth() {
    return computedWidth;
  }

  /**
   * Sets the computed width of the column.
   */
  public void setComputedWidth(double computedWidth) {
    this.computedWidth = computedWidth;
  }

  /**
   * Compares the columns by index.
   */
  public int compareTo(Object o) {
    // Ordering by index lets a sorted collection of columns follow the order of the grid.
    return Comparators.compare(index, ((ColumnDescriptor) o).index);
  }
}
