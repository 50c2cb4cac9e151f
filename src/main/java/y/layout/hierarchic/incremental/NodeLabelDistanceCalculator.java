package y.layout.hierarchic.incremental;

import y.base.Node;
import y.geom.YRectangle;
import y.layout.LayoutGraph;
import y.layout.NodeLabelLayout;

/**
 * Gives the room that node labels need where they stick out of their nodes towards each other.
 */
public class NodeLabelDistanceCalculator implements DrawingDistanceCalculator {
  /** Does nothing. */
  public void initialize(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
  }

  /** Returns how far the labels of the two neighbours reach beyond the facing node borders. */
  public double getMinDistance(LayoutGraph graph, Layer layer, LayoutDataProvider ldp, Node left, Node right) {
    double d = 0;
    if (left != null) {
      double border = graph.getX(left) + graph.getWidth(left);
      NodeLabelLayout[] labels = graph.getLabelLayout(left);
      for (int i = 0; labels != null && i < labels.length; i++) {
        YRectangle box = labels[i].getBox();
        d = Math.max(d, box.getX() + box.getWidth() - border);
      }
    }
    double r = 0;
    if (right != null) {
      double border = graph.getX(right);
      NodeLabelLayout[] labels = graph.getLabelLayout(right);
      for (int i = 0; labels != null && i < labels.length; i++) {
        r = Math.max(r, border - labels[i].getBox().getX());
      }
    }
    return d + r;
  }

  /** Does nothing. */
  public void dispose(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
  }
}
