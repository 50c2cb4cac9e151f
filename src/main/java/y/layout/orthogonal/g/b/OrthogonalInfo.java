package y.layout.orthogonal.g.b;

import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;

/**
 * Orthogonal information of a graph: the orientation each edge must have and, per node, the
 * out-edges where the upper and the lower run of edges start in cyclic order.
 */
public class OrthogonalInfo {
  /**
   * Read only through getOrientation, which returns the stored int unchecked, so a value outside 0
   * to 2 is passed on as it stands.
   */
  private final DataProvider orientation;
  /**
   * Despite its name, getFirstInEdge reads this provider as the out-edge where the lower run
   * starts.
   */
  private final DataProvider firstIn;
  private final DataProvider firstOut;

  /**
   * Creates the information from an int provider of orientations (0 none, 1 horizontal,
   * 2 vertical) and node providers of the first in- and out-edge.
   */
  public OrthogonalInfo(DataProvider orientation, DataProvider firstIn, DataProvider firstOut) {
    this.orientation = orientation;
    this.firstIn = firstIn;
    this.firstOut = firstOut;
  }

  /**
   * Returns the orientation of the edge: 0 none, 1 horizontal, 2 vertical.
   */
  public int getOrientation(Edge e) {
    return orientation.getInt(e);
  }

  /**
   * Returns the out-edge where the lower run of edges at the node starts, or null.
   */
  public Edge getFirstInEdge(Node n) {
    // A stored value that is not an Edge makes this cast throw ClassCastException.
    return (Edge) firstIn.get(n);
  }

  /**
   * Returns the out-edge where the upper run of edges at the node starts, or null.
   */
  public Edge getFirstOutEdge(Node n) {
    return (Edge) firstOut.get(n);
  }
}
