package y.layout.router;

import java.awt.geom.Rectangle2D;

import y.base.Node;

/**
 * A bus segment represented by a node: its box, its direction and whether edges starting at it
 * pay a penalty.
 */
class BusNode {
  private final Node node;
  private final Rectangle2D bounds;
  private final boolean horizontal;
  /**
   * routeBus sets this flag when the line lies outside the span of the end nodes' centres.
   */
  private final boolean penalty;

  /**
   * Creates the bus node for the given node with the box of the bus.
   */
  BusNode(Node node, Rectangle2D bounds, boolean horizontal, boolean penalty) {
    this.node = node;
    this.bounds = bounds;
    this.horizontal = horizontal;
    this.penalty = penalty;
  }

  /**
   * Returns the node.
   */
  Node getNode() {
    return node;
  }

  /**
   * Returns the box of the bus.
   */
  Rectangle2D getBounds() {
    return bounds;
  }

  /**
   * Returns the fixed coordinate of the bus: y if it is horizontal, else x.
   */
  double getCoordinate() {
    // The centre across the box is the line's position. For a horizontal box from y 19 to 21 it is
    // 20.
    return horizontal ? bounds.getCenterY() : bounds.getCenterX();
  }

  /**
   * Returns whether the bus runs along x.
   */
  boolean isHorizontal() {
    return horizontal;
  }

  /**
   * Returns the length of the bus.
   */
  double getLength() {
    // This is the extent along the run. A horizontal box 100 wide and 2 high gives 100.
    return horizontal ? bounds.getWidth() : bounds.getHeight();
  }

  /**
   * Returns whether edges starting at this bus node pay a penalty.
   */
  boolean hasPenalty() {
    return penalty;
  }
}
