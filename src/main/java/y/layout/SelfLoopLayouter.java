package y.layout;

import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.geom.YPoint;

/**
 * A stage that hides the self-loops while its core runs and routes them afterwards. The loops of
 * a node go around its corners in turn (upper right, lower right, lower left, upper left); the
 * loops at one corner are nested, each further out. Style 0 routes a loop with right angles,
 * style 1 cuts its outer corner.
 */
public class SelfLoopLayouter extends AbstractLayoutStage {
  // distance between the node border and the innermost loop, and between two nested loops
  private static final double LOOP_DISTANCE = 15.0;

  /**
   * In y-down coordinates the corners are upper right, lower right, lower left and upper left.
   */
  private static final int[] CORNER_X = {1, 1, -1, -1};
  private static final int[] CORNER_Y = {-1, 1, 1, -1};

  private byte layoutStyle;

  /**
   * Creates a self-loop stage without a core layouter.
   */
  public SelfLoopLayouter() {
  }

  /**
   * Sets the loop style: 0 orthogonal, 1 with the outer corner cut.
   */
  public void setLayoutStyle(byte layoutStyle) {
    this.layoutStyle = layoutStyle;
  }

  /**
   * Returns true if there is no core or the core can lay out the graph without its self-loops.
   */
  public boolean canLayout(LayoutGraph graph) {
    if (getCoreLayouter() == null) {
      return true;
    }
    // The loops are hidden only for the core's check and shown again before returning.
    EdgeList loops = hideLoops(graph);
    boolean result = getCoreLayouter().canLayout(graph);
    unhide(graph, loops);
    return result;
  }

  /**
   * Hides the self-loops, runs the core, shows the loops again and routes them.
   */
  public void doLayout(LayoutGraph graph) {
    EdgeList loops = hideLoops(graph);
    doLayoutCore(graph);
    unhide(graph, loops);
    // Loops are counted per node. The i-th loop takes corner i % 4 and level i / 4, so i = 5 gives
    // lower right, level 1.
    Map count = new HashMap();
    for (EdgeCursor ec = loops.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Integer k = (Integer) count.get(e.source());
      int i = k == null ? 0 : k.intValue();
      count.put(e.source(), new Integer(i + 1));
      route(graph, e, i);
    }
  }

  private static EdgeList hideLoops(LayoutGraph graph) {
    EdgeList loops = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (ec.edge().isSelfLoop()) {
        loops.add(ec.edge());
      }
    }
    for (EdgeCursor ec = loops.edges(); ec.ok(); ec.next()) {
      graph.hide(ec.edge());
    }
    return loops;
  }

  private static void unhide(LayoutGraph graph, EdgeList loops) {
    for (EdgeCursor ec = loops.edges(); ec.ok(); ec.next()) {
      graph.unhide(ec.edge());
    }
  }

  // routes the i-th loop of its node: from the horizontal side around a corner to the vertical side
  private void route(LayoutGraph graph, Edge e, int i) {
    Node n = e.source();
    int corner = i % 4;
    int level = i / 4;
    double sx = CORNER_X[corner];
    double sy = CORNER_Y[corner];
    double hw = graph.getWidth(n) / 2;
    double hh = graph.getHeight(n) / 2;
    double cx = graph.getCenterX(n);
    double cy = graph.getCenterY(n);
    // Level 0 lies 15 from the border, level 1 lies 30.
    double dist = LOOP_DISTANCE * (level + 1);
    // loops further out keep their ports further from the corner, so nested loops do not cross
    double portX = sx * hw / (level + 2);
    double portY = sy * hh / (level + 2);
    double outX = cx + sx * (hw + dist);
    double outY = cy + sy * (hh + dist);

    EdgeLayout el = graph.getLayout(e);
    // Any bends the loop had are replaced.
    el.clearPoints();
    // Both ports are relative to the node centre: the source on the top or bottom side, the target
    // on the left or right side.
    el.setSourcePoint(new YPoint(portX, sy * hh));
    el.setTargetPoint(new YPoint(sx * hw, portY));
    el.addPoint(cx + portX, outY);
    if (layoutStyle == 1) {
      // Style 1 replaces the corner point by two points half the loop distance from it.
      el.addPoint(outX - sx * dist / 2, outY);
      el.addPoint(outX, outY - sy * dist / 2);
    } else {
      el.addPoint(outX, outY);
    }
    el.addPoint(outX, cy + portY);
  }
}
