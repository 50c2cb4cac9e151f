package y.layout.router;

/**
 * Describes the bus an edge belongs to: the bus id, whether the edge is a bus edge rather than a
 * hyper edge, and the ids of its two ends.
 */
public class BusDescriptor {
  private final Object id;
  private final boolean busEdge;
  private final Object sourceId;
  private final Object targetId;

  /**
   * Creates a descriptor for the bus with the given id.
   */
  public BusDescriptor(Object id, boolean busEdge, Object sourceId, Object targetId) {
    this.id = id;
    this.busEdge = busEdge;
    this.sourceId = sourceId;
    this.targetId = targetId;
  }

  /**
   * Returns the id of the bus.
   */
  public Object getID() {
    return id;
  }

  /**
   * Returns whether the edge is a bus edge rather than a hyper edge.
   */
  public boolean isBusEdge() {
    return busEdge;
  }

  /**
   * Returns the id of the source end.
   */
  public Object getSourceID() {
    return sourceId;
  }

  /**
   * Returns the id of the target end.
   */
  public Object getTargetID() {
    return targetId;
  }
}
