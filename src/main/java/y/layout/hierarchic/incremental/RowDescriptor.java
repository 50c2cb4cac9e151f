package y.layout.hierarchic.incremental;

import y.util.Comparators;

/**
 * Describes one row of a {@link PartitionGrid}: its minimum height, insets and tightness, and the
 * position and height computed by the layout.
 */
public class RowDescriptor implements Comparable {
  /**
   * No setter exists, so the index stays as created, and compareTo relies on it.
   */
  private int index;
  /**
   * The grid shown keeps the row order as it is, so this flag has no effect there.
   */
  private boolean indexFixed;
  private double minimumHeight;
  private double topInset;
  private double bottomInset;
  /**
   * The value is not clamped. The 0 to 1 range is only what the getter documents.
   */
  private double tightness;
  /**
   * Both computed values stay 0 until the layout writes them.
   */
  private double computedPosition;
  private double computedHeight;

  /**
   * Creates the row with the given index.
   */
  RowDescriptor(int index) {
    // The constructor is package-private, so rows come only from a PartitionGrid (or code in this
    // package).
    this.index = index;
  }

  /**
   * Returns the index of the row in its grid.
   */
  public int getIndex() {
    return index;
  }

  /**
   * Returns whether the row keeps its index when the grid optimises the row order.
   */
  public boolean isIndexFixed() {
    return indexFixed;
  }

  /**
   * Sets whether the row keeps its index when the grid optimises the row order.
   */
  public void setIndexFixed(boolean indexFixed) {
    this.indexFixed = indexFixed;
  }

  /**
   * Returns the minimum height of the row.
   */
  public double getMinimumHeight() {
    return minimumHeight;
  }

  /**
   * Sets the minimum height of the row.
   */
  public void setMinimumHeight(double minimumHeight) {
    this.minimumHeight = minimumHeight;
  }

  /**
   * Returns the space kept free at the top of the row.
   */
  public double getTopInset() {
    return topInset;
  }

  /**
   * Sets the space kept free at the top of the row.
   */
  public void setTopInset(double topInset) {
    this.topInset = topInset;
  }

  /**
   * Returns the space kept free at the bottom of the row.
   */
  public double getBottomInset() {
    return bottomInset;
  }

  /**
   * Sets the space kept free at the bottom of the row.
   */
  public void setBottomInset(double bottomInset) {
    this.bottomInset = bottomInset;
  }

  /**
   * Returns how strongly the row is pulled to its minimum height (0 loose, 1 tight).
   */
  public double getTightness() {
    return tightness;
  }

  /**
   * Sets how strongly the row is pulled to its minimum height.
   */
  public void setTightness(double tightness) {
    this.tightness = tightness;
  }

  /**
   * Returns the computed top of the row.
   */
  public double getComputedPosition() {
    return computedPosition;
  }

  /**
   * Sets the computed top of the row.
   */
  public void setComputedPosition(double computedPosition) {
    this.computedPosition = computedPosition;
  }

  /**
   * Returns the computed height of the row.
   */
  public double getComputedHeight() {
    return computedHeight;
  }

  /**
   * Sets the computed height of the row.
   */
  public void setComputedHeight(double computedHeight) {
    this.computedHeight = computedHeight;
  }

  /**
   * Compares the rows by index.
   */
  public int compareTo(Object o) {
    // Rows of different grids with the same index compare as equal. Any other type throws
    // ClassCastException.
    return Comparators.compare(index, ((RowDescriptor) o).index);
  }
}
