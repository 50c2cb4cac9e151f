package y.layout.hierarchic.incremental;

import y.base.EdgeCursor;
import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Gives the gap between two layer neighbours from the edges that must be packed between and around
 * them: the minimum edge distance for each edge at the two boxes that leaves their layer, plus one,
 * so two boxes without such edges keep the minimum edge distance. A layer border gives 0 (no result).
 */
public class AdaptiveDistanceCalculator implements DrawingDistanceCalculator {
  private double minimumEdgeDistance = 20;

  /** Sets the minimum distance between two edges. */
  public void setMinimumEdgeDistance(double distance) {
    this.minimumEdgeDistance = distance;
  }

  /** Does nothing. */
  public void initialize(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
  }

  /** Returns the gap the edges at the two neighbours need. */
  public double getMinDistance(LayoutGraph graph, Layer layer, LayoutDataProvider ldp, Node left, Node right) {
    // A null neighbour is the layer border, where no room is asked for.
    if (left == null || right == null) {
      return 0;
    }
    // Example: distance 20, the left node with 2 and the right with 1 edge leaving the layer give
    // 20 * (1 + 2 + 1) = 80.
    return minimumEdgeDistance * (1 + edges(ldp, left) + edges(ldp, right));
  }

  /** Returns the number of edges at the node that leave its layer. */
  private static int edges(LayoutDataProvider ldp, Node node) {
    int count = 0;
    for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
      // Edges inside one layer are not counted; a self-loop is not counted either, since its
      // opposite is the node itself.
      if (ldp.getNodeData(ec.edge().opposite(node)).getLayer() != ldp.getNodeData(node).getLayer()) {
        count++;
      }
    }
    return count;
  }

  /** Does nothing. */
  public void dispose(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
  }
}
