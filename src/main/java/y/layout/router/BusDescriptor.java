package y.layout.router;

/**
 * Describes the bus an edge belongs to: the bus id and whether the edge is a bus edge rather than a
 * hyper edge.
 */
public class BusDescriptor {
  /**
   * createBuses uses the id as a HashMap key, so equals and hashCode of the id decide which edges
   * share a bus.
   */
  private final Object id;
  private final boolean busEdge;

  /**
   * Creates a descriptor for the bus with the given id; the ids of the two ends are not kept,
   * since nothing reads them.
   */
  public BusDescriptor(Object id, boolean busEdge, Object sourceId, Object targetId) {
    this.id = id;
    this.busEdge = busEdge;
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
}
