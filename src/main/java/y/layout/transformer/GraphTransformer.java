package y.layout.transformer;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.layout.CanonicMultiStageLayouter;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;

/**
 * A layouter that transforms the existing drawing of a graph instead of computing a new one.
 * Operation 2 rotates the drawing about the origin by the rotation angle; the other operations
 * leave the drawing as it is. No stage runs around the transformation.
 */
public class GraphTransformer extends CanonicMultiStageLayouter {
  // the operation that rotates the drawing
  private static final int ROTATE = 2;

  private int operation;
  private double rotationAngle;

  /**
   * Creates a transformer; its stages are switched off.
   */
  public GraphTransformer() {
    // Switched off so that nothing besides the rotation changes the drawing.
    setComponentLayouterEnabled(false);
    setGroupNodeHidingEnabled(false);
    setSelfLoopLayouterEnabled(false);
  }

  /**
   * Sets the operation; 2 rotates the drawing.
   */
  public void setOperation(int operation) {
    this.operation = operation;
  }

  /**
   * Sets the rotation angle in degrees; a positive angle turns clockwise on the screen (y down).
   */
  public void setRotationAngle(double rotationAngle) {
    this.rotationAngle = rotationAngle;
  }

  /**
   * Returns true: every graph can be transformed.
   */
  protected boolean canLayoutCore(LayoutGraph graph) {
    return true;
  }

  /**
   * Applies the operation to the drawing: node centers, bends and port offsets are rotated;
   * node sizes stay.
   */
  public void doLayoutCore(LayoutGraph graph) {
    if (operation != ROTATE) {
      return;
    }
    double rad = Math.toRadians(rotationAngle);
    // Computed once for all points. The angle is not snapped, so 90 degrees leaves residues such
    // as 6e-17 instead of 0.
    double cos = Math.cos(rad);
    double sin = Math.sin(rad);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      YPoint c = rotate(graph.getCenterX(n), graph.getCenterY(n), cos, sin);
      graph.setCenter(n, c.x, c.y);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      EdgeLayout el = graph.getLayout(ec.edge());
      for (int i = 0; i < el.pointCount(); i++) {
        YPoint p = rotate(el.getPoint(i).x, el.getPoint(i).y, cos, sin);
        el.setPoint(i, p.x, p.y);
      }
      // Port offsets are relative to their node's centre, and the rotation has no translation
      // part, so the same matrix keeps each port at the turned spot of its node. Node sizes are
      // not swapped.
      el.setSourcePoint(rotate(el.getSourcePoint().x, el.getSourcePoint().y, cos, sin));
      el.setTargetPoint(rotate(el.getTargetPoint().x, el.getTargetPoint().y, cos, sin));
    }
  }

  private static YPoint rotate(double x, double y, double cos, double sin) {
    // Example: at 90 degrees (1, 0) becomes (0, 1), one unit lower on the screen, which is a
    // clockwise turn.
    return new YPoint(x * cos - y * sin, x * sin + y * cos);
  }

  /**
   * Moves all nodes and bends of the graph by (dx, dy).
   */
  public static void translate(LayoutGraph graph, double dx, double dy) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      graph.setLocation(n, graph.getX(n) + dx, graph.getY(n) + dy);
    }
    // Ports are offsets from the node centres and move with their nodes; only the absolute bend
    // points are shifted.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      EdgeLayout el = graph.getLayout(e);
      for (int i = 0; i < el.pointCount(); i++) {
        YPoint p = el.getPoint(i);
        el.setPoint(i, p.x + dx, p.y + dy);
      }
    }
  }
}
