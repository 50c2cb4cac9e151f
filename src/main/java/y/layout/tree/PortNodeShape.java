package y.layout.tree;

import y.layout.NodeLayout;

/**
 * The extent of a node along the axes of a node placer's frame.
 */
public class PortNodeShape {
  private final byte orientation;
  private final NodeLayout layout;

  /**
   * Creates the shape of the node layout for a frame of the given orientation
   * (see {@link AbstractRotatableNodePlacer.Matrix#orientation()}).
   */
  public PortNodeShape(byte orientation, NodeLayout layout) {
    this.orientation = orientation;
    this.layout = layout;
  }

  /**
   * Returns the extent of the node across the direction from root to children.
   */
  public double width() {
    // An odd orientation swaps the axes, so the extent across the frame is the layout's height; an
    // even one keeps the width.
    return (orientation & 1) == 0 ? layout.getWidth() : layout.getHeight();
  }

  /**
   * Returns the extent of the node along the direction from root to children.
   */
  public double height() {
    return (orientation & 1) == 0 ? layout.getHeight() : layout.getWidth();
  }
}
