package y.layout.orthogonal.g;

/**
 * Describes how the edges at one edge end are connected, for the orthogonal core
 * {@link OrthogonalCore}.
 * Edge ends that get the same instance with bundle mode 1 at the same node side share one port.
 */
public class EdgeEndDescriptor {
  /**
   * Edge data provider key for the descriptor of each edge's source end.
   */
  public static final Object SOURCE_DPKEY = "y.layout.orthogonal.g.e.SOURCE_DPKEY";

  /**
   * Edge data provider key for the descriptor of each edge's target end.
   */
  public static final Object TARGET_DPKEY = "y.layout.orthogonal.g.e.TARGET_DPKEY";

  private final short direction;
  private final short bundle;
  private final short weight;
  private final boolean flag;
  /**
   * Package-private so OrthogonalCore can read it; there weight times secondaryWeight is an int
   * product, at most 32767 * 32767, about 1.07e9, which fits an int.
   */
  final short secondaryWeight;

  /**
   * Creates a descriptor.
   * @param direction 1 if the edge flows in the main direction, 0 if it is undirected
   * @param bundle 1 if the ends with this descriptor form a group, 2 for a single end
   * @param weight the weight of the edge in the node ordering
   * @param flag a mark of target side groups
   * @param secondaryWeight a factor on the weight in the node ordering
   */
  public EdgeEndDescriptor(short direction, short bundle, short weight, boolean flag,
                           short secondaryWeight) {
    this.direction = direction;
    // OrthogonalCore shares ports by this instance, not by equal values: two descriptors with the
    // same fields still give separate ports, and any bundle value other than 1 gives each end its
    // own port.
    this.bundle = bundle;
    this.weight = weight;
    this.flag = flag;
    this.secondaryWeight = secondaryWeight;
  }

  /**
   * Returns the direction: 1 main direction, 0 undirected.
   */
  public short getDirection() {
    return direction;
  }

  /**
   * Returns the bundle mode: 1 group, 2 single end.
   */
  public short getBundleMode() {
    return bundle;
  }

  /**
   * Returns the weight.
   */
  public short getWeight() {
    return weight;
  }

  /**
   * Returns true if the ends take part in the flow, i.e. the direction is 1.
   */
  public boolean isDirected() {
    // Any direction other than 1 counts as undirected.
    return direction == 1;
  }

  /**
   * Returns the mark of target side groups.
   */
  public boolean isTargetGroup() {
    return flag;
  }
}
