package y.view;

import java.awt.geom.Point2D;

/**
 * An end point of an edge at a node, kept as an offset from the node's centre.
 */
public class Port {
  double offsetX;
  double offsetY;

  /**
   * Creates a port at the node's centre.
   */
  public Port() {
  }

  /**
   * Returns the absolute x coordinate of the port at the given node.
   */
  public double getX(NodeRealizer owner) {
    // The offset is taken from the centre, so moving the node moves the port with it. Example:
    // centre x 100 and offsetX -5 give 95.
    return owner.getCenterX() + offsetX;
  }

  /**
   * Returns the absolute y coordinate of the port at the given node.
   */
  public double getY(NodeRealizer owner) {
    return owner.getCenterY() + offsetY;
  }

  /**
   * Finds where the segment from (x1, y1) to (x2, y2) crosses the border of the given node and
   * stores that point in result.
   * @return false if the segment does not cross the border
   */
  public boolean findIntersection(NodeRealizer owner, double x1, double y1, double x2, double y2,
      Point2D.Double result) {
    // The port's offset is not used here; the crossing is always on the node's outline.
    return owner.findIntersection(x1, y1, x2, y2, result);
  }
}
