/*
 * Checks OrthogonalEdgeRouter on small hand-placed graphs. Each test builds boxes with
 * RouterTestSupport.node, adds edges and sometimes data providers (selected edges or nodes, port
 * candidates), and calls doLayout on the shared router. It then checks the resulting paths with
 * assertRouted, which requires axis-parallel segments and end points on the node borders, and with
 * the crosses and near box tests. routeThroughGap builds one fixed scene that three tests reuse,
 * each with a different router setting, to compare how parallel segments are placed in a narrow
 * channel.
 */
package y.layout.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static y.layout.router.RouterTestSupport.assertRouted;
import static y.layout.router.RouterTestSupport.crosses;
import static y.layout.router.RouterTestSupport.near;
import static y.layout.router.RouterTestSupport.node;

import java.util.Collections;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;
import y.layout.PortCandidate;

public class OrthogonalEdgeRouterTest {
  /**
   * JUnit creates a new test instance for each test method, so every test starts from an empty
   * graph and a router with default settings.
   */
  DefaultLayoutGraph g = new DefaultLayoutGraph();
  OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();

  @Test
  public void routesOrthogonallyAroundNodes() {
    Node a = node(g, 0, 0, 30, 30);
    Node b = node(g, 200, 0, 30, 30);
    Node wall = node(g, 90, -20, 40, 70);
    Node d = node(g, 200, 200, 30, 30);
    Edge ab = g.createEdge(a, b);
    Edge ad = g.createEdge(a, d);
    Edge wd = g.createEdge(wall, d);
    router.doLayout(g);
    Edge[] edges = {ab, ad, wd};
    Node[] nodes = {a, b, wall, d};
    for (int i = 0; i < edges.length; i++) {
      assertRouted(g, edges[i]);
      for (int k = 0; k < nodes.length; k++) {
        assertFalse(crosses(g, edges[i], nodes[k]));
      }
    }
    // the wall forces a detour with bends, kept at the minimum distance from the wall
    assertTrue(g.getEdgeLayout(ab).pointCount() >= 2);
    double dist = router.getMinimumDistance();
    // Grows the wall's box by the minimum distance less one on every side, so the check fails if
    // any segment of ab comes closer to the wall than that distance.
    assertFalse(crosses(g, ab, 90 - dist + 1, -20 - dist + 1, 40 + 2 * dist - 2, 70 + 2 * dist - 2));
  }

  @Test
  public void sphereOfActionSelectsEdges() {
    Node a = node(g, 0, 0, 30, 30);
    Node b = node(g, 200, 100, 30, 30);
    Node c = node(g, 0, 200, 30, 30);
    Edge ab = g.createEdge(a, b);
    Edge bc = g.createEdge(b, c);
    EdgeMap selected = g.createEdgeMap();
    selected.setBool(ab, true);
    g.addDataProvider(router.getSelectedEdgesDpKey(), selected);
    // With the value 2 the router takes only the edges marked in the selected-edges provider: ab
    // is routed, while bc keeps zero bends and its old port.
    router.setSphereOfAction((byte) 2);
    router.doLayout(g);
    assertRouted(g, ab);
    assertEquals(0, g.getEdgeLayout(bc).pointCount());
    // The port is b's centre: b sits at (200, 100) and is 30 by 30, so its centre is (215, 115).
    assertEquals(new YPoint(215, 115), g.getSourcePointAbs(bc)); // untouched centre port

    NodeMap nodes = g.createNodeMap();
    nodes.setBool(c, true);
    // The selected-nodes key is set to the same string under which the node map is registered, so
    // the router can find the map. With the value 4, marking node c alone is enough to get bc
    // routed.
    router.setSelectedNodesDpKey("selected");
    g.addDataProvider("selected", nodes);
    router.setSphereOfAction((byte) 4);
    router.doLayout(g);
    assertRouted(g, bc);
  }

  @Test
  public void portCandidatesFixSidesAndPoints() {
    Node a = node(g, 0, 0, 30, 30);
    Node b = node(g, 200, 0, 30, 30);
    Edge ab = g.createEdge(a, b);
    EdgeMap targetPCs = g.createEdgeMap();
    // The target candidate is given only by the number 2; the assertions at the end expect the
    // path to enter b's bottom side.
    targetPCs.set(ab, Collections.singletonList(PortCandidate.createCandidate(2)));
    g.addDataProvider(PortCandidate.TARGET_PCLIST_DPKEY, targetPCs);
    EdgeMap sourcePCs = g.createEdgeMap();
    // The offset (10, -15) is taken from a's centre (15, 15), which gives the fixed point (25, 0)
    // on a's top border. The assertions check that the path starts there and first runs upward.
    sourcePCs.set(ab, Collections.singletonList(PortCandidate.createCandidate(10, -15, 1)));
    g.addDataProvider(PortCandidate.SOURCE_PCLIST_DPKEY, sourcePCs);
    router.doLayout(g);
    assertRouted(g, ab);
    // The array holds the source port, then the bends, then the target port, so p[1] is the first
    // bend and p[p.length - 2] is the last bend.
    YPoint[] p = g.getPath(ab).toArray();
    assertEquals(new YPoint(25, 0), p[0]); // fixed candidate on the top side
    assertTrue(p[1].x == 25 && p[1].y < 0);
    assertEquals(30, p[p.length - 1].y, 0); // enters the bottom side from below
    assertTrue(p[p.length - 2].y > 30);
  }

  /**
   * Routes two edges through the gap between two walls (free from y 55 to 75), the second nested
   * in the first, and returns the y of their segments in the gap.
   */
  double[] routeThroughGap() {
    // The inner edge's end nodes lie between the outer edge's end nodes, so its horizontal run
    // must lie above the outer one if the two paths are not to cross.
    Edge outer = g.createEdge(node(g, 0, -300, 30, 30), node(g, 300, -300, 30, 30));
    Edge inner = g.createEdge(node(g, 40, -300, 30, 30), node(g, 260, -300, 30, 30));
    // The two walls share x 150 to 180. One ends at y 50 and the other starts at y 80, so each
    // path has to drop through that opening.
    node(g, 150, -1000, 30, 1050);
    node(g, 150, 80, 30, 250);
    router.doLayout(g);
    assertRouted(g, outer);
    assertRouted(g, inner);
    // Index 1 is the first bend. Its y is taken as the height of the edge's horizontal run through
    // the opening.
    return new double[] {g.getPath(outer).toArray()[1].y, g.getPath(inner).toArray()[1].y};
  }

  @Test
  public void spreadsSegmentsInASharedChannel() {
    double[] y = routeThroughGap();
    // the inner edge runs above the outer one, so they do not cross
    assertTrue(y[1] >= 55 && y[0] - y[1] >= router.getMinimumDistance());
  }

  @Test
  public void spreadsEndSegmentsAlongTheirNodeSides() {
    Node a = node(g, 0, 0, 30, 30);
    Node b = node(g, 0, 200, 30, 30);
    Edge ab1 = g.createEdge(a, b);
    Edge ab2 = g.createEdge(a, b);
    router.doLayout(g);
    assertRouted(g, ab1);
    assertRouted(g, ab2);
    // a and b are stacked vertically, so both edges leave a's bottom side. Their source points
    // must differ in x by exactly the minimum distance.
    assertEquals(router.getMinimumDistance(),
        Math.abs(g.getSourcePointAbs(ab1).x - g.getSourcePointAbs(ab2).x), 0);
  }

  @Test
  public void minimumDistanceKeepsSegmentsApart() {
    router.setMinimumDistance(8);
    double[] y = routeThroughGap();
    // Trace: the upper wall ends at y 50. The inner run sits 8 below it at 58, and the outer run
    // sits another 8 lower at 66.
    assertEquals(58, y[1], 0);
    assertEquals(66, y[0], 0);
  }

  @Test
  public void spreadSegmentsKeepTheMinimumDistanceFromOtherNodes() {
    // n0 lies between the sources n1, n2 and the target n3, and n4 sits directly under n3, so the
    // space the router can use is tight.
    Node[] n = {node(g, 140, 120, 40, 60), node(g, 0, 30, 30, 60), node(g, 70, 110, 30, 50),
        node(g, 320, 110, 60, 50), node(g, 320, 160, 40, 40)};
    Edge[] edges = {g.createEdge(n[1], n[3]), g.createEdge(n[2], n[3])};
    router.doLayout(g);
    for (int i = 0; i < edges.length; i++) {
      assertRouted(g, edges[i]);
      for (int k = 0; k < n.length; k++) {
        // An edge may touch its own end nodes; every other node must keep at least 5 units of
        // clearance from each of its segments.
        assertTrue(n[k] == edges[i].source() || n[k] == edges[i].target() || !near(g, edges[i], n[k], 5));
      }
    }
    // the channel above n0 is too narrow: the segments come closer to each other, not to n0
    assertTrue(g.getTargetPointAbs(edges[0]).y < g.getTargetPointAbs(edges[1]).y);
  }

  @Test
  public void withoutLocalCrossingMinimizationSegmentsKeepTheEdgeOrder() {
    router.setLocalCrossingMinimizationEnabled(false);
    double[] y = routeThroughGap();
    // Without crossing minimization the first-created outer edge gets the top slot at 55 and the
    // inner edge follows 5 lower, the order that makes them cross.
    assertEquals(55, y[0], 0);
    assertEquals(60, y[1], 0);
  }

  @Test
  public void crossingCostWeighsCrossingsWithKeptPaths() {
    Node a = node(g, 0, 0, 30, 30);
    Node b = node(g, 200, 0, 30, 30);
    // A kept vertical edge between two small nodes at x 110. The box (111, -38, 1, 100) used below
    // is a thin strip along it, so crosses on that box tells whether ab passes over it.
    g.createEdge(node(g, 110, -40, 4, 4), node(g, 110, 60, 4, 4));
    Edge ab = g.createEdge(a, b);
    EdgeMap selected = g.createEdgeMap();
    selected.setBool(ab, true);
    g.addDataProvider(router.getSelectedEdgesDpKey(), selected);
    router.setSphereOfAction((byte) 2);
    router.doLayout(g);
    // With the default crossing cost the straight route over the kept edge wins. Raising the cost
    // to 5 makes the router pay for a detour instead.
    assertTrue(crosses(g, ab, 111, -38, 1, 100));
    router.setCrossingCost(5);
    router.doLayout(g);
    assertRouted(g, ab);
    assertFalse(crosses(g, ab, 111, -38, 1, 100));
  }

  @Test
  public void avoidsCrossingsSelfLoopsAndFallsBack() {
    Node a = node(g, 0, 0, 30, 30);
    Node b = node(g, 200, 200, 30, 30);
    // of the two L-shaped routes the one above the diagonal would cross the fixed edge
    Node p = node(g, 110, -40, 4, 4);
    Node q = node(g, 110, 60, 4, 4);
    Edge fixedEdge = g.createEdge(p, q);
    Edge ab = g.createEdge(a, b);
    Edge loop = g.createEdge(a, a);
    EdgeMap selected = g.createEdgeMap();
    selected.setBool(ab, true);
    selected.setBool(loop, true);
    g.addDataProvider(router.getSelectedEdgesDpKey(), selected);
    router.setSphereOfAction((byte) 2);
    router.doLayout(g);
    assertRouted(g, ab);
    // One bend means an L-shaped path. Of the two L shapes, the assertion below requires the one
    // that stays clear of the strip.
    assertEquals(1, g.getEdgeLayout(ab).pointCount());
    assertFalse(crosses(g, ab, 111, -38, 1, 100));
    assertRouted(g, loop);
    // A self-loop leaves and re-enters the same node, so an orthogonal path needs at least two
    // bends.
    assertTrue(g.getEdgeLayout(loop).pointCount() >= 2);
    // The fixed edge is not selected, so routing with the value 2 must leave it with no bends.
    assertEquals(0, g.getEdgeLayout(fixedEdge).pointCount());

    // a target walled in on all sides gets a path with one bend between the centres
    DefaultLayoutGraph h = new DefaultLayoutGraph();
    Node s = node(h, 0, 0, 20, 20);
    Node t = node(h, 100, 100, 20, 20);
    // Four blockers surround t, which spans 100 to 120 on both axes, each leaving only a 3-unit
    // gap: above from y 80 to 97, below from 123 to 140, left from x 80 to 97, right from 123 to
    // 140.
    node(h, 90, 80, 40, 17);
    node(h, 90, 123, 40, 17);
    node(h, 80, 90, 17, 40);
    node(h, 123, 90, 17, 40);
    Edge st = h.createEdge(s, t);
    new OrthogonalEdgeRouter().doLayout(h);
    YList path = h.getPathList(st);
    assertEquals(3, path.size());
    // The bend combines s's centre x (10) with t's centre y (110). The path is source port, bend,
    // target port, which gives the three points.
    assertEquals(new YPoint(10, 110), path.get(1));
  }
}
