package y.layout.hierarchic.incremental;

import y.base.Edge;
import y.layout.LayoutGraph;

/**
 * Takes the edges that become same-layer edges while the group edges are restored (such as the
 * self-loops at group borders); the layouter hands them to its same-layer edge routing.
 */
interface SameLayerEdgeHandler {
  /**
   * Registers the edge as a same-layer edge of the graph.
   */
  void addSameLayerEdge(LayoutGraph graph, Edge edge);
}
