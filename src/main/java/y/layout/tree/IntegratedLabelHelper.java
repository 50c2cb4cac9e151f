package y.layout.tree;

import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;

/**
 * Places the labels of the edge that leads into a tree node next to the end of that edge and
 * adds them to the node's shape, so that they move with the node and other subtrees keep clear
 * of them. The labels are the {@link LabelLayoutData} registered under
 * {@link LabelLayoutKeys#EDGE_LABEL_LAYOUT_KEY}; without them nothing happens.
 */
public class IntegratedLabelHelper {
  private final Node node;
  private final LayoutGraph graph;

  /**
   * Creates the helper for the in-edge of the given node; the edges must point from parent to
   * child and the ports must be set.
   */
  public IntegratedLabelHelper(Node node, LayoutGraph graph) {
    this.node = node;
    this.graph = graph;
  }

  /**
   * Stacks the labels of the in-edge upwards from the top of the shape, starting
   * <code>margin</code> above it and right of the edge's target port, each next label
   * <code>margin</code> above the previous one, and adds them to the shape. The
   * <code>direction</code> names the side the edge comes from in the placer's frame; 0, the top,
   * is the one the tree layouters use, and other values are treated the same.
   */
  public void apply(SubtreeShape shape, byte direction, double margin) {
    DataProvider dp = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    // A root has no in-edge, so it has no labels to place.
    if (dp == null || node.inDegree() == 0) {
      return;
    }
    // In a tree directed away from its root, this is the only in-edge.
    Edge e = node.firstInEdge();
    LabelLayoutData[] data = (LabelLayoutData[]) dp.get(e);
    if (data == null) {
      return;
    }
    YPoint port = graph.getTargetPointAbs(e);
    double x = port.x + margin;
    double y = shape.minY - margin;
    for (int i = 0; i < data.length; i++) {
      OrientedRectangle box = data[i].getBounds();
      double[] b = SubtreeShape.bounds(box);
      // Moves the label so that its left side is at x and its bottom at y. For example, with
      // margin 5 and shape top 0, a label 12 high gets its bottom at -5, and the next label gets
      // its bottom at -5 - 12 - 5 = -22.
      box.moveBy(x - b[0], y - b[3]);
      shape.addLabel(box);
      y -= b[3] - b[1] + margin;
    }
  }
}
