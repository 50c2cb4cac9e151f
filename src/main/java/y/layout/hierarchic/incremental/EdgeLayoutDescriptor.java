package y.layout.hierarchic.incremental;

/**
 * Settings for the layout of one edge in a layered layout.
 */
public class EdgeLayoutDescriptor {
  /**
   * Only the first and last segment lengths and the routing have setters; the minimum distance and
   * length keep these values.
   */
  private double minimumFirstSegmentLength = 10;
  private double minimumLastSegmentLength = 15;
  private double minimumDistance = 10;
  private double minimumLength = 20;
  /**
   * False by default, so edges are not limited to orthogonal segments.
   */
  private boolean orthogonallyRouted;

  /** Returns the minimum length of the first segment at the source. */
  public double getMinimumFirstSegmentLength() {
    return minimumFirstSegmentLength;
  }

  /** Sets the minimum length of the first segment at the source. */
  public void setMinimumFirstSegmentLength(double length) {
    this.minimumFirstSegmentLength = length;
  }

  /** Returns the minimum length of the last segment at the target. */
  public double getMinimumLastSegmentLength() {
    return minimumLastSegmentLength;
  }

  /** Sets the minimum length of the last segment at the target. */
  public void setMinimumLastSegmentLength(double length) {
    this.minimumLastSegmentLength = length;
  }

  /** Returns the minimum distance of the edge to other edges. */
  public double getMinimumDistance() {
    return minimumDistance;
  }

  /** Returns the minimum length of the edge. */
  public double getMinimumLength() {
    return minimumLength;
  }

  /** Tells whether the edge is routed with horizontal and vertical segments only. */
  public boolean isOrthogonallyRouted() {
    return orthogonallyRouted;
  }

  /** Sets whether the edge is routed with horizontal and vertical segments only. */
  public void setOrthogonallyRouted(boolean orthogonal) {
    this.orthogonallyRouted = orthogonal;
  }
}
