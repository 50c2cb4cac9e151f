package y.layout.hierarchic.incremental;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;

/**
 * Gives the extra room needed between two layer neighbours for the edges that leave the left one at
 * its east side and the right one at its west side: the sum of their minimum edge distances.
 */
public class PortDistanceCalculator implements DrawingDistanceCalculator {
  /** Does nothing. */
  public void initialize(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
  }

  /** Returns the room for the side ports facing each other. */
  public double getMinDistance(LayoutGraph graph, Layer layer, LayoutDataProvider ldp, Node left, Node right) {
    return sideRoom(ldp, left, PortConstraint.EAST) + sideRoom(ldp, right, PortConstraint.WEST);
  }

  /**
   * A null neighbour is a layer border and adds no room.
   */
  private static double sideRoom(LayoutDataProvider ldp, Node node, byte side) {
    double room = 0;
    if (node == null) {
      return room;
    }
    for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      EdgeData ed = ldp.getEdgeData(e);
      if (ed == null) {
        continue;
      }
      // For a self-loop the source test matches first, so only the source constraint is checked.
      PortConstraint pc = e.source() == node ? ed.getSPC() : ed.getTPC();
      if (pc != null && pc.getSide() == side) {
        EdgeLayoutDescriptor d = ed.getEdgeLayoutDescriptor();
        // Each matching edge adds its own distance. Two east edges with minimum distances 5 and 3
        // on the left node and one west edge with 4 on the right node give 12.
        room += d == null ? 0 : d.getMinimumDistance();
      }
    }
    return room;
  }

  /** Does nothing. */
  public void dispose(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
  }
}
