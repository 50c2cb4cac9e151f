package y.layout.orthogonal;

/**
 * Holds the data provider key of the orthogonal layouters.
 */
public class OrthogonalLayouter {
  /**
   * Edge data provider key for an {@link EdgeLayoutDescriptor} per edge.
   */
  public static final Object EDGE_LAYOUT_DESCRIPTOR_DPKEY =
      "y.layout.orthogonal.OrthogonalLayouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY";
}
