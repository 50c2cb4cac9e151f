package y.layout.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.layout.LayoutGraph;

/** Path checks shared by the router tests. */
class RouterTestSupport {
  /**
   * x and y are the top-left corner of the node box.
   */
  static Node node(LayoutGraph g, double x, double y, double w, double h) {
    Node v = g.createNode();
    g.setSize(v, w, h);
    g.setLocation(v, x, y);
    return v;
  }

  /** Fails unless every segment of the path is horizontal or vertical. */
  static void assertOrthogonal(LayoutGraph g, Edge e) {
    YPoint[] p = g.getPath(e).toArray();
    for (int i = 1; i < p.length; i++) {
      assertTrue("segment " + p[i - 1] + " " + p[i], p[i - 1].x == p[i].x || p[i - 1].y == p[i].y);
    }
  }

  /** Tells whether a segment of the path runs through the inside of the node box. */
  static boolean crosses(LayoutGraph g, Edge e, Node v) {
    return crosses(g, e, g.getX(v), g.getY(v), g.getWidth(v), g.getHeight(v));
  }

  /** Tells whether an (orthogonal) segment of the path runs through the inside of the box. */
  static boolean crosses(LayoutGraph g, Edge e, double x, double y, double w, double h) {
    YPoint[] p = g.getPath(e).toArray();
    for (int i = 1; i < p.length; i++) {
      double x1 = Math.min(p[i - 1].x, p[i].x);
      double x2 = Math.max(p[i - 1].x, p[i].x);
      double y1 = Math.min(p[i - 1].y, p[i].y);
      double y2 = Math.max(p[i - 1].y, p[i].y);
      // Strict comparisons: a segment that only touches the box border does not count, so ports on
      // a node's border never cross it.
      if (x1 < x + w && x2 > x && y1 < y + h && y2 > y) {
        return true;
      }
    }
    return false;
  }

  /** Tells whether a segment of the path comes closer to the node box than the distance. */
  static boolean near(LayoutGraph g, Edge e, Node v, double d) {
    // The box is grown by d on every side; a segment exactly d away is not near.
    return crosses(g, e, g.getX(v) - d, g.getY(v) - d, g.getWidth(v) + 2 * d, g.getHeight(v) + 2 * d);
  }

  /** Fails unless the point lies on the border of the node box. */
  static void assertOnBorder(LayoutGraph g, YPoint p, Node v) {
    double x = g.getX(v);
    double y = g.getY(v);
    double w = g.getWidth(v);
    double h = g.getHeight(v);
    boolean inside = p.x >= x && p.x <= x + w && p.y >= y && p.y <= y + h;
    // Coordinates are compared exactly, so a port must land on the border value itself.
    boolean border = p.x == x || p.x == x + w || p.y == y || p.y == y + h;
    assertTrue(p + " on border of " + g.getRectangle(v), inside && border);
  }

  /** Fails unless the path is orthogonal and its ends lie on the borders of its nodes. */
  static void assertRouted(LayoutGraph g, Edge e) {
    assertOrthogonal(g, e);
    assertOnBorder(g, g.getSourcePointAbs(e), e.source());
    assertOnBorder(g, g.getTargetPointAbs(e), e.target());
    // The path is source port, bends, target port, so it holds two points more than the bends.
    assertEquals(g.getPath(e).toArray().length, g.getEdgeLayout(e).pointCount() + 2);
  }
}
