package y.base;

/**
 * A directed edge of a {@link Graph}. It sits in the out-list of its source and in the
 * in-list of its target.
 */
public class Edge {
  Graph graph;
  Node source;
  Node target;
  int index;
  /**
   * The cell stays with the edge and is reused on reinsertion.
   */
  ListCell cell;
  Edge prevOut;
  Edge nextOut;
  Edge prevIn;
  Edge nextIn;

  Edge(Graph graph, Node source, Node target) {
    this.graph = graph;
    this.source = source;
    this.target = target;
  }

  /**
   * Returns the source node.
   */
  public Node source() {
    return source;
  }

  /**
   * Returns the target node.
   */
  public Node target() {
    return target;
  }

  /**
   * Returns the end node that is not <code>v</code>; for a self-loop that is <code>v</code> itself.
   */
  public Node opposite(Node v) {
    // If v is neither end, the source is returned.
    return v == source ? target : source;
  }

  /**
   * Returns true if source and target are the same node.
   */
  public boolean isSelfLoop() {
    return source == target;
  }

  /**
   * Returns the position of this edge in the edge list of its graph, 0 to E()-1.
   * A hidden or removed edge keeps its last index.
   */
  public int index() {
    // Indices are renumbered lazily on the first read after a non-last edge left the graph. A
    // hidden or removed edge has no graph and keeps a stale index.
    if (graph != null && graph.edgeIndicesDirty) {
      graph.renumberEdges();
    }
    return index;
  }

  /**
   * Returns the graph this edge belongs to, or null if it was hidden or removed.
   */
  public Graph getGraph() {
    return graph;
  }

  /**
   * Returns the next edge in the out-list of the source, or null.
   * Not valid after the edge was hidden or removed.
   */
  public Edge nextOutEdge() {
    return nextOut;
  }

  /**
   * Returns the previous edge in the out-list of the source, or null.
   * Not valid after the edge was hidden or removed.
   */
  public Edge prevOutEdge() {
    return prevOut;
  }

  /**
   * Returns the next edge in the in-list of the target, or null.
   * Not valid after the edge was hidden or removed.
   */
  public Edge nextInEdge() {
    return nextIn;
  }

  /**
   * Returns the previous edge in the in-list of the target, or null.
   * Not valid after the edge was hidden or removed.
   */
  public Edge prevInEdge() {
    return prevIn;
  }

  /**
   * Returns the indices of source and target.
   */
  public String toString() {
    return "[" + source + "->" + target + "]";
  }
}
