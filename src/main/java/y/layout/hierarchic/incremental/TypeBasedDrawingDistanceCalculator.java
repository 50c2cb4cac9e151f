package y.layout.hierarchic.incremental;

import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Gives the gap between two layer neighbours by their kinds: two real nodes keep the node distance,
 * a real node and an edge dummy the node-to-edge distance, two edge dummies the edge distance; a real
 * node keeps at least the minimum distance of its descriptor.
 * A layer border needs no gap.
 */
public class TypeBasedDrawingDistanceCalculator implements DrawingDistanceCalculator {
  /**
   * Defaults: 30 between nodes, 15 between a node and an edge, 20 between edges.
   */
  private double node2NodeDistance = 30;
  private double node2EdgeDistance = 15;
  private double edge2EdgeDistance = 20;

  /** Sets the distance between two nodes. */
  public void setNode2NodeDistance(double distance) {
    this.node2NodeDistance = distance;
  }

  /** Sets the distance between a node and an edge. */
  public void setNode2EdgeDistance(double distance) {
    this.node2EdgeDistance = distance;
  }

  /** Sets the distance between two edges. */
  public void setEdge2EdgeDistance(double distance) {
    this.edge2EdgeDistance = distance;
  }

  /** Does nothing. */
  public void initialize(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
  }

  /** Returns the gap between the two neighbours. */
  public double getMinDistance(LayoutGraph graph, Layer layer, LayoutDataProvider ldp, Node left, Node right) {
    // A null neighbour is a layer border. Returning here keeps getNodeData from being called with
    // null.
    if (left == null || right == null) {
      return 0;
    }
    boolean n1 = isNode(ldp.getNodeData(left));
    boolean n2 = isNode(ldp.getNodeData(right));
    double d = n1 && n2 ? node2NodeDistance : n1 || n2 ? node2EdgeDistance : edge2EdgeDistance;
    // The larger of the two descriptor distances wins, not their sum. A real node whose descriptor
    // asks for 40 next to an edge dummy gives max(15, 40) = 40.
    return Math.max(d, Math.max(nodeDistance(ldp, left), nodeDistance(ldp, right)));
  }

  /** Returns the minimum distance the descriptor of a real node asks for, else 0. */
  private static double nodeDistance(LayoutDataProvider ldp, Node node) {
    NodeData data = ldp.getNodeData(node);
    // Only type 0 nodes contribute a descriptor distance. Types 12 and 13 count as nodes for the
    // kind only.
    NodeLayoutDescriptor d = data.getType() == 0 ? data.getNodeLayoutDescriptor() : null;
    return d == null ? 0 : d.getMinimumDistance();
  }

  private static boolean isNode(NodeData data) {
    byte t = data.getType();
    return t == 0 || t == 12 || t == 13;
  }

  /** Does nothing. */
  public void dispose(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
  }
}
