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
    // Starts at 0, so labels that stay inside the node never lower the result; a null node adds
    // nothing.
    double d = 0;
    if (left != null && considered(ldp, left)) {
      double border = graph.getX(left) + graph.getWidth(left);
      NodeLabelLayout[] labels = graph.getLabelLayout(left);
      for (int i = 0; labels != null && i < labels.length; i++) {
        YRectangle box = labels[i].getBox();
        // For example, a node at x 10 with width 30 has its border at 40, and a label from 35 to
        // 55 sticks out 15.
        d = Math.max(d, box.getX() + box.getWidth() - border);
      }
    }
    double r = 0;
    if (right != null && considered(ldp, right)) {
      double border = graph.getX(right);
      NodeLabelLayout[] labels = graph.getLabelLayout(right);
      for (int i = 0; labels != null && i < labels.length; i++) {
        // How far a label starts left of the node's left border.
        r = Math.max(r, border - labels[i].getBox().getX());
      }
    }
    return d + r;
  }

  /** Tells whether the node's labels count for the distances: not with label modes never and self-loops. */
  private static boolean considered(LayoutDataProvider ldp, Node node) {
    NodeLayoutDescriptor d = ldp.getNodeData(node).getNodeLayoutDescriptor();
    // && binds tighter than ||, so a node without a descriptor always counts.
    return d == null || d.getNodeLabelMode() != NodeLayoutDescriptor.NODE_LABEL_MODE_NEVER
        && d.getNodeLabelMode() != NodeLayoutDescriptor.NODE_LABEL_MODE_CONSIDER_FOR_SELF_LOOPS;
  }

  /** Does nothing. */
  public void dispose(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
  }
}
