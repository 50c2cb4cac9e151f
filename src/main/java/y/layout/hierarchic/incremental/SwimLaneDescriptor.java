package y.layout.hierarchic.incremental;

/**
 * Describes one swim lane of a layered layout: a vertical stripe that holds the nodes mapped to it.
 * Lanes are ordered by their client objects; the layouter writes the computed index, position and
 * width of each lane back into its descriptor.
 */
public class SwimLaneDescriptor implements Comparable {
  /**
   * compareTo uses this object. It must be non-null and comparable with the other lanes' client
   * objects.
   */
  private final Comparable clientObject;
  /**
   * The default is true, unlike RowDescriptor, whose index is free by default.
   */
  private boolean indexFixed = true;
  private double leftLaneInset;
  private double rightLaneInset;
  private double minimumLaneWidth;
  /**
   * The value is not clamped. The 0 to 1 range is only what the getter documents.
   */
  private double laneTightness;
  /**
   * This stays -1 until the layouter writes it. The position and width stay 0 until then.
   */
  private int computedLaneIndex = -1;
  private double computedLanePosition;
  private double computedLaneWidth;

  /**
   * Creates a descriptor whose lane is ordered by the given client object.
   */
  public SwimLaneDescriptor(Comparable clientObject) {
    this.clientObject = clientObject;
  }

  /**
   * Returns whether the lane keeps the place its client object gives it (the default); if not,
   * the layouter may move it.
   */
  public boolean isIndexFixed() {
    return indexFixed;
  }

  /**
   * Sets whether the lane keeps the place its client object gives it.
   */
  public void setIndexFixed(boolean indexFixed) {
    this.indexFixed = indexFixed;
  }

  /**
   * Returns the space kept free at the left border of the lane.
   */
  public double getLeftLaneInset() {
    return leftLaneInset;
  }

  /**
   * Sets the space kept free at the left border of the lane.
   */
  public void setLeftLaneInset(double leftLaneInset) {
    this.leftLaneInset = leftLaneInset;
  }

  /**
   * Returns the space kept free at the right border of the lane.
   */
  public double getRightLaneInset() {
    return rightLaneInset;
  }

  /**
   * Sets the space kept free at the right border of the lane.
   */
  public void setRightLaneInset(double rightLaneInset) {
    this.rightLaneInset = rightLaneInset;
  }

  /**
   * Returns the minimum width of the lane.
   */
  public double getMinimumLaneWidth() {
    return minimumLaneWidth;
  }

  /**
   * Sets the minimum width of the lane.
   */
  public void setMinimumLaneWidth(double minimumLaneWidth) {
    this.minimumLaneWidth = minimumLaneWidth;
  }

  /**
   * Returns how strongly the lane is pulled to its minimum width (0 loose, 1 tight).
   */
  public double getLaneTightness() {
    return laneTightness;
  }

  /**
   * Sets how strongly the lane is pulled to its minimum width.
   */
  public void setLaneTightness(double laneTightness) {
    this.laneTightness = laneTightness;
  }

  /**
   * Returns the index of the lane among all lanes, or -1 if no node used the lane.
   */
  public int getComputedLaneIndex() {
    return computedLaneIndex;
  }

  /**
   * Returns the computed left border of the lane.
   */
  public double getComputedLanePosition() {
    return computedLanePosition;
  }

  /**
   * Returns the computed width of the lane.
   */
  public double getComputedLaneWidth() {
    return computedLaneWidth;
  }

  /**
   * Sets the computed index of the lane.
   */
  void setComputedLaneIndex(int index) {
    // The computed setters are package-private, so only code in this package writes results.
    this.computedLaneIndex = index;
  }

  /**
   * Sets the computed left border of the lane.
   */
  void setComputedLanePosition(double position) {
    this.computedLanePosition = position;
  }

  /**
   * Sets the computed width of the lane.
   */
  void setComputedLaneWidth(double width) {
    this.computedLaneWidth = width;
  }

  /**
   * Compares the client objects of the two lanes.
   */
  public int compareTo(Object o) {
    // Descriptors with equal client objects compare as 0. A non-SwimLaneDescriptor throws
    // ClassCastException.
    return clientObject.compareTo(((SwimLaneDescriptor) o).clientObject);
  }
}
