/*
 * Builds triangulations into a Graph, either from a list of points or from the node positions of a
 * given graph, and checks their structure: each directed edge has its reverse recorded in a map,
 * no two edges cross, the edge count matches the point set, and points given twice get no edges of
 * their own. checkTriangulation and hasEdge read node positions from the NodeMap that the
 * triangulation is built with.
 */
package y.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeMap;
import y.base.YList;

/**
 * Triangulations built with the Geom sign conventions and the positional edge insertion of Graph.
 */
public class TriangulatorTest {

  /**
   * Reads the array as x, y pairs, so its length must be even.
   */
  private static YList points(double[] xy) {
    YList l = new YList();
    for (int i = 0; i < xy.length; i += 2) {
      l.add(new YPoint(xy[i], xy[i + 1]));
    }
    return l;
  }

  /** Checks the reversal map and that no two edges cross; returns the number of edge pairs. */
  private static int checkTriangulation(Graph g, NodeMap pn, EdgeMap rev) {
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // The reverse must map back to e and swap its ends, so every undirected edge is stored as
      // two directed edges; this is why the count at the end halves edgeCount().
      Edge r = (Edge) rev.get(e);
      assertNotNull(r);
      assertSame(e, rev.get(r));
      assertSame(e.source(), r.target());
      assertSame(e.target(), r.source());
      for (EdgeCursor ec2 = g.edges(); ec2.ok(); ec2.next()) {
        Edge f = ec2.edge();
        // Edges that share an end meet at that node without crossing, so the orientation test is
        // skipped for them.
        if (f.source() == e.source() || f.source() == e.target()
            || f.target() == e.source() || f.target() == e.target()) {
          continue;
        }
        YPoint a = (YPoint) pn.get(e.source());
        YPoint b = (YPoint) pn.get(e.target());
        YPoint c = (YPoint) pn.get(f.source());
        YPoint d = (YPoint) pn.get(f.target());
        // A proper crossing puts c and d strictly on opposite sides of line ab and a and b on
        // opposite sides of cd; touching or collinear cases give a zero product and pass.
        assertFalse(e + " crosses " + f, Geom.orientation(a, b, c) * Geom.orientation(a, b, d) < 0
            && Geom.orientation(c, d, a) * Geom.orientation(c, d, b) < 0);
      }
    }
    return g.edgeCount() / 2;
  }

  /**
   * Compares positions with YPoint equality and looks for p to q in that direction only.
   */
  private static boolean hasEdge(Graph g, NodeMap pn, YPoint p, YPoint q) {
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      if (pn.get(ec.edge().source()).equals(p) && pn.get(ec.edge().target()).equals(q)) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void unitSquareWithCentre() {
    // the centre is given twice: the copy is left out
    Graph g = new Graph();
    NodeMap pn = g.createNodeMap();
    EdgeMap rev = g.createEdgeMap();
    // Six points with the centre twice; six nodes are asserted although only five points are
    // distinct.
    Edge last = Triangulator.triangulatePoints(points(new double[]{1, 1, 0, 0, 0.5, 0.5, 1, 0, 0.5, 0.5, 0, 1}),
        g, pn, rev);
    assertNotNull(last);
    assertEquals(6, g.nodeCount());
    // 3n - 3 - h = 15 - 3 - 4 undirected edges
    assertEquals(8, checkTriangulation(g, pn, rev));
    for (int i = 0; i < 4; i++) {
      double[] c = {0, 0, 1, 0, 1, 1, 0, 1};
      // The centre must be joined to each of the four corners.
      assertTrue(hasEdge(g, pn, new YPoint(0.5, 0.5), new YPoint(c[2 * i], c[2 * i + 1])));
    }
  }

  @Test
  public void delauneyFlipsTheIllegalDiagonal() {
    // the sweep joins (1,-3) and (1,3); (2,0) lies inside the circle through (0,0),(1,-3),(1,3)
    double[] xy = {0, 0, 1, -3, 1, 3, 2, 0};
    Graph g = new Graph();
    NodeMap pn = g.createNodeMap();
    EdgeMap rev = g.createEdgeMap();
    Triangulator.triangulatePoints(points(xy), g, pn, rev);
    // triangulatePoints keeps the diagonal of the sweep, in either direction.
    assertTrue(hasEdge(g, pn, new YPoint(1, -3), new YPoint(1, 3))
        || hasEdge(g, pn, new YPoint(1, 3), new YPoint(1, -3)));

    // A second graph with the same four points, one more node at (0,0) and an edge from it to the
    // first node, which the Delaunay triangulation replaces.
    Graph d = new Graph();
    NodeMap dn = d.createNodeMap();
    for (int i = 0; i < xy.length; i += 2) {
      dn.set(d.createNode(), new YPoint(xy[i], xy[i + 1]));
    }
    Node extra = d.createNode();
    dn.set(extra, new YPoint(0, 0));
    d.createEdge(extra, d.firstNode());
    EdgeMap drev = d.createEdgeMap();
    assertNotNull(Triangulator.calcDelauneyTriangulation(d, dn, drev));
    // the coincident point is left out, old edges are removed
    assertEquals(5, checkTriangulation(d, dn, drev));
    // The circle through (0,0), (1,-3), (1,3) has centre (5,0) and radius 5, and (2,0) lies 3 from
    // the centre, so the diagonal is flipped to (0,0)-(2,0).
    assertTrue(hasEdge(d, dn, new YPoint(0, 0), new YPoint(2, 0))
        || hasEdge(d, dn, new YPoint(2, 0), new YPoint(0, 0)));
    assertFalse(hasEdge(d, dn, new YPoint(1, -3), new YPoint(1, 3))
        || hasEdge(d, dn, new YPoint(1, 3), new YPoint(1, -3)));
  }
}
