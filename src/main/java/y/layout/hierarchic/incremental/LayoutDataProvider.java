package y.layout.hierarchic.incremental;

import y.base.Edge;
import y.base.Node;

/**
 * Gives the layout data of the nodes and edges of a graph that is laid out in layers.
 */
public interface LayoutDataProvider {
  /** Returns the data of a node. */
  NodeData getNodeData(Node node);

  /** Returns the data of an edge, or <code>null</code>. */
  EdgeData getEdgeData(Edge edge);
}
