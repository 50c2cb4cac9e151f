/*
 * Tests the directed orthogonal layouter on small graphs. Edge direction, port grouping and
 * per-edge segment minimums are passed in through edge maps registered as data providers before
 * doLayout. Each test builds a DefaultLayoutGraph, registers the maps and runs one layout. It then
 * checks the drawing with a shared helper and with its own assertions on port positions and
 * segment lengths. Several assertions also check that the layouter leaves the graph's edges and
 * registered providers as it found them.
 */
package y.layout.orthogonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.layout.PortConstraintKeys;
import y.layout.orthogonal.g.EdgeEndDescriptor;
import y.util.Maps;

public class DirectedOrthogonalLayouterTest {
  /** Asserts a grid orthogonal drawing: centres on the grid, no overlaps, axis-parallel segments. */
  static void assertOrthogonalGridDrawing(LayoutGraph g, int grid) {
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      // Math.IEEEremainder returns a value in [-grid/2, grid/2] that is zero exactly when the
      // coordinate is a multiple of grid, so negative centres pass too; a centre at 35 on grid 20
      // gives -5 and fails.
      assertEquals(0, Math.IEEEremainder(g.getCenterX(v), grid), 1e-6);
      assertEquals(0, Math.IEEEremainder(g.getCenterY(v), grid), 1e-6);
      // Every ordered pair is compared, so each overlap is caught twice; the v != w guard keeps a
      // node from being tested against itself.
      for (NodeCursor nc2 = g.nodes(); nc2.ok(); nc2.next()) {
        Node w = nc2.node();
        if (v != w) {
          assertFalse(YRectangle.intersects(g.getRectangle(v), g.getRectangle(w)));
        }
      }
    }
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      YPoint[] p = g.getPath(ec.edge()).toArray();
      for (int i = 1; i < p.length; i++) {
        // A segment is axis-parallel when its two ends share x or share y; a path with a single
        // point has no segments and passes.
        assertTrue(p[i - 1].x == p[i].x || p[i - 1].y == p[i].y);
      }
    }
  }

  @Test
  public void directedEdgesPointDownAndGroupsAreBundled() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] n = new Node[5];
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], 30, 30);
    }
    Edge ab = g.createEdge(n[0], n[1]);
    Edge ac = g.createEdge(n[0], n[2]);
    Edge bd = g.createEdge(n[1], n[3]);
    Edge cd = g.createEdge(n[2], n[3]);
    Edge de = g.createEdge(n[3], n[4]);
    // ea closes the cycle a, b, d, e back to a but is left out of the directed map, so the cycle
    // asks for no direction that cannot be met.
    Edge ea = g.createEdge(n[4], n[0]);
    // A self-loop cannot be drawn as one straight segment, hence the check below for more than two
    // path points.
    Edge loop = g.createEdge(n[2], n[2]);
    EdgeMap directed = Maps.createHashedEdgeMap();
    EdgeMap groups = Maps.createHashedEdgeMap();
    Edge[] dir = {ab, ac, bd, cd, de};
    for (int i = 0; i < dir.length; i++) {
      directed.setBool(dir[i], true);
    }
    groups.set(bd, "g");
    groups.set(cd, "g");
    g.addDataProvider(DirectedOrthogonalLayouter.DIRECTED_EDGE_DPKEY, directed);
    g.addDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY, groups);

    new DirectedOrthogonalLayouter().doLayout(g);

    assertOrthogonalGridDrawing(g, 20);
    for (int i = 0; i < dir.length; i++) {
      // Larger y is lower on screen, so every directed edge must run from top to bottom.
      assertTrue(g.getSourcePointAbs(dir[i]).y < g.getTargetPointAbs(dir[i]).y);
    }
    // bd and cd share target group "g" and must end at one point; ab and ac have no group and must
    // leave n[0] through separate ports.
    assertEquals(g.getTargetPointAbs(bd), g.getTargetPointAbs(cd));
    assertFalse(g.getSourcePointAbs(ab).equals(g.getSourcePointAbs(ac)));
    assertTrue(g.getPath(loop).toArray().length > 2);
    // Providers registered during layout must be gone afterwards.
    assertNull(g.getDataProvider(EdgeEndDescriptor.SOURCE_DPKEY));
    assertNull(g.getDataProvider(DirectedOrthogonalLayouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY));
  }

  @Test
  public void sourceGroupsDominateByReversingAndKeepTheDirection() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = g.createNode();
    Node b = g.createNode();
    Node c = g.createNode();
    Edge ab = g.createEdge(a, b);
    Edge ac = g.createEdge(a, c);
    Edge cb = g.createEdge(c, b);
    EdgeMap directed = Maps.createHashedEdgeMap();
    directed.setBool(ab, true);
    directed.setBool(ac, true);
    EdgeMap groups = Maps.createHashedEdgeMap();
    groups.set(ab, "s");
    groups.set(ac, "s");
    g.addDataProvider(DirectedOrthogonalLayouter.DIRECTED_EDGE_DPKEY, directed);
    g.addDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY, groups);
    DirectedOrthogonalLayouter layouter = new DirectedOrthogonalLayouter();
    layouter.setGrid(10);
    layouter.doLayout(g);
    assertOrthogonalGridDrawing(g, 10);
    // Both edges carry source group "s", so they leave a at the same point.
    assertEquals(g.getSourcePointAbs(ab), g.getSourcePointAbs(ac));
    assertTrue(g.getCenterY(a) < g.getCenterY(b) && g.getCenterY(a) < g.getCenterY(c));
    // The edge keeps its original source, and the caller's map is still the registered
    // source-group provider, with no target-group provider left behind.
    assertTrue(ab.source() == a && g.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY) == groups);
    assertNull(g.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY));
  }

  @Test
  public void perEdgeMinimumFirstAndLastSegmentsHold() {
    // Pass 0 puts the 120 minimum on the last segment of the even edges; pass 1 puts it on the
    // first segment of the odd edges and also groups the sources of edges 0 and 1.
    for (int sourceGroup = 0; sourceGroup < 2; sourceGroup++) {
      DefaultLayoutGraph g = new DefaultLayoutGraph();
      Node[] n = {g.createNode(), g.createNode(), g.createNode(), g.createNode(), g.createNode(),
          g.createNode()};
      EdgeMap directed = Maps.createHashedEdgeMap();
      EdgeMap descriptors = Maps.createHashedEdgeMap();
      Edge[] edges = new Edge[8];
      for (int i = 0; i < 8; i++) {
        // Edges 0 to 3 run from n[0] to n[1]..n[4]; edges 4 to 7 run from n[1]..n[4] into n[5], so
        // i - 3 maps edge 4 to n[1] and edge 7 to n[4].
        edges[i] = i < 4 ? g.createEdge(n[0], n[i + 1]) : g.createEdge(n[i - 3], n[5]);
        directed.setBool(edges[i], true);
        EdgeLayoutDescriptor d = new EdgeLayoutDescriptor();
        if (i % 2 == sourceGroup) {
          d.setMinimumFirstSegmentLength(120 * sourceGroup);
          d.setMinimumLastSegmentLength(120 * (1 - sourceGroup));
        }
        descriptors.set(edges[i], d);
      }
      EdgeMap groups = Maps.createHashedEdgeMap();
      groups.set(edges[0], "s");
      groups.set(edges[1], "s");
      g.addDataProvider(DirectedOrthogonalLayouter.DIRECTED_EDGE_DPKEY, directed);
      g.addDataProvider(DirectedOrthogonalLayouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY, descriptors);
      if (sourceGroup == 1) {
        g.addDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY, groups);
      }
      new DirectedOrthogonalLayouter().doLayout(g);
      for (int i = sourceGroup; i < 8; i += 2) {
        YPoint[] p = g.getPath(edges[i]).toArray();
        // k selects the first segment in pass 1, and in pass 0 the last segment, which starts at
        // the second-to-last point.
        int k = sourceGroup == 1 ? 0 : p.length - 2;
        assertTrue(YPoint.distance(p[k], p[k + 1]) >= 120);
      }
    }
  }
}
