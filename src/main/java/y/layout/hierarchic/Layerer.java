package y.layout.hierarchic;

import y.base.EdgeList;
import y.base.NodeMap;
import y.layout.LayoutGraph;

/**
 * Assigns a layer index to each node so that edges point to higher layers.
 */
public interface Layerer {
  /**
   * Writes a layer index (from 0) per node into <code>layer</code>, reverses edges to break cycles and
   * collects them in <code>reversedEdges</code>; returns the number of layers.
   */
  int assignNodeLayer(LayoutGraph graph, NodeMap layer, EdgeList reversedEdges);
}
