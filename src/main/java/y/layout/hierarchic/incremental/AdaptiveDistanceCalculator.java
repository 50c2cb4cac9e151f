package y.layout.hierarchic.incremental;

import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Gives the gap between two edge dummies of a layer: the minimum edge distance, or 0 (no result) for
 * any other pair.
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

  /** Returns the gap between two edge dummies, 0 otherwise. */
  public double getMinDistance(LayoutGraph graph, Layer layer, LayoutDataProvider ldp, Node left, Node right) {
    if (left != null && right != null && ldp.getNodeData(left).getType() == 1
        && ldp.getNodeData(right).getType() == 1) {
      return minimumEdgeDistance;
    }
    return 0;
  }

  /** Does nothing. */
  public void dispose(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
  }
}
