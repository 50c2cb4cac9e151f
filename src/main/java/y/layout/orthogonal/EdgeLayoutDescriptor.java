package y.layout.orthogonal;

/**
 * Settings for the layout of one edge in an orthogonal layout: the minimum lengths of the first
 * segment at the source and of the last segment at the target.
 */
public class EdgeLayoutDescriptor {
  /**
   * A global toggle the layouters consult; it stays false unless set.
   */
  public static boolean z;

  /**
   * OrthogonalCore raises both lengths to at least its grid spacing, so with its default grid of
   * 20 these defaults of 10 act as 20.
   */
  private double minimumFirstSegmentLength = 10;
  private double minimumLastSegmentLength = 10;

  /**
   * Creates a descriptor with minimum segment lengths of 10.
   */
  public EdgeLayoutDescriptor() {
  }

  /**
   * Returns a new descriptor with the same settings.
   */
  public EdgeLayoutDescriptor createCopy() {
    EdgeLayoutDescriptor copy = new EdgeLayoutDescriptor();
    // Every setting field has to be copied here, or a copy falls back to the default for it.
    copy.minimumFirstSegmentLength = minimumFirstSegmentLength;
    copy.minimumLastSegmentLength = minimumLastSegmentLength;
    return copy;
  }

  /**
   * Returns the minimum length of the first segment at the source.
   */
  public double getMinimumFirstSegmentLength() {
    return minimumFirstSegmentLength;
  }

  /**
   * Sets the minimum length of the first segment at the source.
   */
  public void setMinimumFirstSegmentLength(double length) {
    // Stored as given; zero or negative values are allowed and lose to the grid minimum in
    // OrthogonalCore.
    this.minimumFirstSegmentLength = length;
  }

  /**
   * Returns the minimum length of the last segment at the target.
   */
  public double getMinimumLastSegmentLength() {
    return minimumLastSegmentLength;
  }

  /**
   * Sets the minimum length of the last segment at the target.
   */
  public void setMinimumLastSegmentLength(double length) {
    this.minimumLastSegmentLength = length;
  }
}
