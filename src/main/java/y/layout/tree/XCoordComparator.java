package y.layout.tree;

import java.util.Comparator;

import y.base.Edge;
import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Orders the children of a tree node by the current x-coordinate of their centres. It compares
 * out-edges by their target nodes, and nodes directly.
 */
public class XCoordComparator implements Comparator {
  /**
   * Creates the comparator.
   */
  public XCoordComparator() {
  }

  /**
   * Compares the centre x-coordinates of the two nodes or edge targets.
   */
  public int compare(Object o1, Object o2) {
    return Double.compare(centerX(o1), centerX(o2));
  }

  private static double centerX(Object o) {
    // An edge stands for its target, so edges and nodes can be compared with each other. Any other
    // object fails the cast.
    Node v = o instanceof Edge ? ((Edge) o).target() : (Node) o;
    // The node's graph must be a LayoutGraph.
    return ((LayoutGraph) v.getGraph()).getCenterX(v);
  }
}
