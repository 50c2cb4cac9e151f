package y.layout;

import java.util.ArrayList;
import java.util.List;

import y.base.Edge;
import y.base.EdgeCursor;
import y.geom.YPoint;

/**
 * A stage that runs its core, if it has one, and then removes every bend that lies on the
 * straight segment between its neighbours on the edge path (ports included).
 */
public class RemoveColinearBendsStage extends AbstractLayoutStage {
  // tolerance of the collinearity test (area of the parallelogram of the two segments)
  private static final double EPSILON = 1.0E-6;

  /**
   * Creates the stage without a core layouter.
   */
  public RemoveColinearBendsStage() {
  }

  /**
   * Returns true if there is no core or the core can lay out the graph.
   */
  public boolean canLayout(LayoutGraph graph) {
    return getCoreLayouter() == null || getCoreLayouter().canLayout(graph);
  }

  /**
   * Runs the core and then removes the collinear bends of all edges.
   */
  public void doLayout(LayoutGraph graph) {
    // The core runs first, so bends it creates are removed as well.
    doLayoutCore(graph);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      EdgeLayout el = graph.getLayout(e);
      if (el.pointCount() == 0) {
        continue;
      }
      // The ports are added as the path's ends so the first and last bends are tested against
      // them; the ports themselves are never removed.
      List points = new ArrayList();
      points.add(graph.getSourcePointAbs(e));
      for (int i = 0; i < el.pointCount(); i++) {
        points.add(el.getPoint(i));
      }
      points.add(graph.getTargetPointAbs(e));
      boolean removed = false;
      // After a removal i stays, so the next point is tested against the same predecessor; a run
      // of three collinear bends all goes.
      for (int i = 1; i < points.size() - 1; ) {
        if (isRedundant((YPoint) points.get(i - 1), (YPoint) points.get(i), (YPoint) points.get(i + 1))) {
          points.remove(i);
          removed = true;
        } else {
          i++;
        }
      }
      if (removed) {
        el.clearPoints();
        // Only the inner points are written back, as the first and last are the ports.
        for (int i = 1; i < points.size() - 1; i++) {
          YPoint p = (YPoint) points.get(i);
          el.addPoint(p.x, p.y);
        }
      }
    }
  }

  // b lies on the segment from a to c
  private static boolean isRedundant(YPoint a, YPoint b, YPoint c) {
    double cross = (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
    // dot <= 0 means a and c lie on opposite sides of b: a=(0,0), b=(1,0), c=(2,0) gives -1 and
    // the bend goes, while b=(2,0), c=(1,0) gives 2 and the turn back stays.
    double dot = (a.x - b.x) * (c.x - b.x) + (a.y - b.y) * (c.y - b.y);
    return Math.abs(cross) <= EPSILON && dot <= EPSILON;
  }
}
