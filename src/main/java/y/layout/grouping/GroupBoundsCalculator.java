package y.layout.grouping;

import java.awt.geom.Rectangle2D;

import y.base.Node;
import y.base.NodeList;
import y.layout.LayoutGraph;

/**
 * Computes the bounds a group node should get for its children.
 */
public interface GroupBoundsCalculator {
  /**
   * Returns the bounds of the group node for the given children; the graph is not changed.
   */
  Rectangle2D calculateBounds(LayoutGraph graph, Node groupNode, NodeList children);
}
