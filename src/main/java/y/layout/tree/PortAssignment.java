package y.layout.tree;

import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Sets the ports of the tree edges at one node for {@link GenericTreeLayouter}.
 */
public interface PortAssignment {
  /**
   * Sets the target port of the node's in-edge and the source ports of its out-edges. It is
   * called while the edges point from parent to child, after the children have been sorted.
   */
  void assignPorts(LayoutGraph graph, Node node);
}
