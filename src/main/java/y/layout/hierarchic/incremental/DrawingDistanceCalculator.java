package y.layout.hierarchic.incremental;

import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Tells the minimum distance between two neighbours in a layer.
 */
public interface DrawingDistanceCalculator {
  /** Called before the distances are asked for. */
  void initialize(LayoutGraph graph, Layers layers, LayoutDataProvider ldp);

  /**
   * Returns the minimum distance between the right border of <code>left</code> and the left border of
   * <code>right</code>; a null node stands for the border of the layer.
   */
  double getMinDistance(LayoutGraph graph, Layer layer, LayoutDataProvider ldp, Node left, Node right);

  /** Called after the distances were asked for. */
  void dispose(LayoutGraph graph, Layers layers, LayoutDataProvider ldp);
}
