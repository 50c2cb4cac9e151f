package y.view;

import java.awt.geom.Point2D;

import y.geom.YPoint;

/**
 * A small box on a node where edges can end. It is found by its tag through its node realizer;
 * an edge whose port tag names it is clipped at this box instead of at the node.
 */
public class NodePort {
  Object tag;
  NodeRealizer owner;
  private double offsetX;
  private double offsetY;
  private double width;
  private double height;

  /**
   * Creates a port box of the given size centred at the given offset from the node centre.
   */
  NodePort(Object tag, double offsetX, double offsetY, double width, double height) {
    this.tag = tag;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.width = width;
    this.height = height;
  }

  /**
   * Returns the offset of the port's centre from the node's centre.
   */
  static YPoint getOffset(NodePort port) {
    return new YPoint(port.offsetX, port.offsetY);
  }

  /**
   * Returns the absolute location of the port's centre.
   */
  public YPoint getLocation() {
    // owner is set only by NodeRealizer.addPort; on a port that was never added this call throws a
    // NullPointerException.
    return new YPoint(owner.getCenterX() + offsetX, owner.getCenterY() + offsetY);
  }

  /**
   * Tells whether the point lies in the port's box, borders included.
   */
  public boolean contains(double x, double y) {
    YPoint p = getLocation();
    // Half extents are compared with the distance from the centre, so border points count as
    // inside. Example: width 10 centred at x 50 accepts x from 45 to 55.
    return Math.abs(x - p.x) <= width * 0.5 && Math.abs(y - p.y) <= height * 0.5;
  }

  /**
   * Finds where the segment from (x1, y1) to (x2, y2) crosses the border of the port's box and
   * stores that point in result.
   * @return false unless exactly one end of the segment lies in the box
   */
  public boolean findIntersection(double x1, double y1, double x2, double y2, Point2D.Double result) {
    YPoint p = getLocation();
    // intersectBox takes the upper-left corner, so the centre-based box is shifted back by half
    // its size.
    return NodeRealizer.intersectBox(p.x - width * 0.5, p.y - height * 0.5, width, height,
        x1, y1, x2, y2, result);
  }
}
