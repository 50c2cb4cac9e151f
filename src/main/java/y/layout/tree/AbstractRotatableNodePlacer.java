package y.layout.tree;

import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;

/**
 * Base class of the tree node placers whose arrangement can be turned by a modification matrix.
 * A placer computes its arrangement in its own frame, with the root above its children; the
 * matrix tells how that frame lies in the drawing. {@link Matrix#DEFAULT} leaves it as it is;
 * {@link GenericTreeLayouter} lays out a forest in the frame of the first matrix other than
 * {@link Matrix#DEFAULT} among its placers.
 */
public abstract class AbstractRotatableNodePlacer implements NodePlacer {
  /**
   * Static flag read by the tree layouters; it stays 0.
   */
  public static int z;

  private final Matrix modificationMatrix;

  /**
   * Creates a placer that uses the given modification matrix.
   */
  protected AbstractRotatableNodePlacer(Matrix modificationMatrix) {
    this.modificationMatrix = modificationMatrix;
  }

  /**
   * Returns the modification matrix of this placer.
   */
  public Matrix getModificationMatrix() {
    return modificationMatrix;
  }

  /**
   * The orientation of a placer's frame in the drawing.
   */
  public static class Matrix {
    /**
     * The matrix that leaves the frame as it is: the root above its children.
     */
    public static final Matrix DEFAULT = new Matrix((byte) 0);

    /**
     * The matrix that turns the frame so that the children lie right of their root.
     */
    public static final Matrix LEFT_TO_RIGHT = new Matrix((byte) 1);

    /**
     * The matrix that turns the frame so that the children lie above their root.
     */
    public static final Matrix BOTTOM_TO_TOP = new Matrix((byte) 2);

    /**
     * The matrix that turns the frame so that the children lie left of their root.
     */
    public static final Matrix RIGHT_TO_LEFT = new Matrix((byte) 3);

    // 0 top to bottom, 1 left to right, 2 bottom to top, 3 right to left
    private final byte orientation;

    private Matrix(byte orientation) {
      this.orientation = orientation;
    }

    /**
     * Returns the direction in which the frame's children lie from their root: 0 below, 1 right,
     * 2 above, 3 left.
     */
    public byte orientation() {
      return orientation;
    }

    // maps a point of the frame into the drawing (the neighbours across the direction from root
    // to children run left to right or top to bottom), or back if toFrame
    YPoint map(double x, double y, boolean toFrame) {
      // Linear with no offset, so it maps port offsets relative to a node centre as well as
      // absolute points. Cases 1 and 2 are their own inverse and ignore toFrame; case 3 is a
      // quarter turn whose inverse differs: (10, 20) maps to (-20, 10) and back.
      switch (orientation) {
        case 1:
          return new YPoint(y, x);
        case 2:
          return new YPoint(x, -y);
        case 3:
          return toFrame ? new YPoint(y, -x) : new YPoint(-y, x);
        default:
          return new YPoint(x, y);
      }
    }

    // moves the nodes and bends into the frame, or back into the drawing together with the
    // ports if asked, which are given in the frame (see PortNodeShape)
    void turn(LayoutGraph graph, NodeCursor nodes, EdgeCursor edges, boolean toFrame, boolean ports) {
      // Orientation 0 is the identity, so nothing is touched.
      if (orientation == 0) {
        return;
      }
      // Walks the given cursors from where they stand and leaves them at their end.
      for (NodeCursor nc = nodes; nc.ok(); nc.next()) {
        Node v = nc.node();
        YPoint c = map(graph.getCenterX(v), graph.getCenterY(v), toFrame);
        // Orientations 1 and 3 swap the axes, so width and height swap in both directions. The
        // size is set before the centre so the node ends centred at c.
        if ((orientation & 1) == 1) {
          graph.setSize(v, graph.getHeight(v), graph.getWidth(v));
        }
        graph.setCenter(v, c.x, c.y);
      }
      for (EdgeCursor ec = edges; ec.ok(); ec.next()) {
        EdgeLayout el = graph.getLayout(ec.edge());
        for (int i = 0; i < el.pointCount(); i++) {
          YPoint p = map(el.getPoint(i).x, el.getPoint(i).y, toFrame);
          el.setPoint(i, p.x, p.y);
        }
        if (ports) {
          // Always mapped from frame to drawing, whatever toFrame says, since the ports are kept
          // in the frame.
          el.setSourcePoint(map(el.getSourcePoint().x, el.getSourcePoint().y, false));
          el.setTargetPoint(map(el.getTargetPoint().x, el.getTargetPoint().y, false));
        }
      }
    }
  }
}
