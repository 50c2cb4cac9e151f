package y.layout;

/**
 * A layout algorithm: it computes new coordinates for the nodes and edges of a layout graph.
 */
public interface Layouter {
  /**
   * Data provider key for a node provider that gives each node a unique id object.
   */
  Object NODE_ID_DPKEY = "y.layout.Layouter.NODE_ID_DPKEY";

  /**
   * Data provider key for an edge provider that gives each edge a unique id object.
   */
  Object EDGE_ID_DPKEY = "y.layout.Layouter.EDGE_ID_DPKEY";

  /**
   * Returns true if this layouter can lay out the given graph.
   */
  boolean canLayout(LayoutGraph graph);

  /**
   * Lays out the given graph.
   */
  void doLayout(LayoutGraph graph);
}
