/*
 * Checks the organic layouter's results on small graphs: nodes end up apart, grouped content stays
 * inside its group under each group policy, nodes outside the sphere of action keep their start
 * positions, tree parts fan away from the rest, and deterministic mode repeats itself. The helpers
 * build each graph with known start centres and chain nodes into paths, and the tests check the
 * geometry after doLayout. The last two tests run with an empty selection and then check that
 * nodes and edges are all still there and that the same layouter still works on another graph.
 */
package y.layout.organic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.layout.grouping.GroupingKeys;

public class OrganicLayouterTest {
  private static Node[] nodes(DefaultLayoutGraph g, int n) {
    Node[] v = new Node[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
      // Start centres grow fast in y, e.g. i = 3 gives (300, 90); sphereOfAction later compares
      // against these exact values. A second call on the same graph starts again at i = 0, so its
      // nodes share centres with the first ones.
      g.setCenter(v[i], 100 * i, 10 * i * i);
    }
    return v;
  }

  /**
   * Links v[i] to v[i+1], giving n - 1 edges; for n = 1 no edge is made.
   */
  private static Node[] path(DefaultLayoutGraph g, int n) {
    Node[] v = nodes(g, n);
    for (int i = 0; i + 1 < n; i++) {
      g.createEdge(v[i], v[i + 1]);
    }
    return v;
  }

  /**
   * Tests each unordered pair once, so the cost is quadratic in the array length.
   */
  private static void assertNoOverlap(LayoutGraph g, Node[] v) {
    for (int i = 0; i < v.length; i++) {
      for (int j = i + 1; j < v.length; j++) {
        assertFalse(YRectangle.intersects(g.getRectangle(v[i]), g.getRectangle(v[j])));
      }
    }
  }

  /**
   * Both rectangles are built from the top-left corner and size; inner must lie wholly inside
   * outer.
   */
  private static boolean encloses(LayoutGraph g, Node outer, Node inner) {
    Rectangle2D r = new Rectangle2D.Double(g.getX(outer), g.getY(outer), g.getWidth(outer), g.getHeight(outer));
    return r.contains(new Rectangle2D.Double(g.getX(inner), g.getY(inner), g.getWidth(inner), g.getHeight(inner)));
  }

  private static double dist(LayoutGraph g, Node a, Node b) {
    return YPoint.distance(g.getCenter(a), g.getCenter(b));
  }

  @Test
  public void pathGraphIsSpreadWithoutOverlaps() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = path(g, 6);
    new OrganicLayouter().doLayout(g);
    assertNoOverlap(g, v);
    double maxAdjacent = 0;
    double minOther = Double.MAX_VALUE;
    for (int i = 0; i < v.length; i++) {
      for (int j = i + 1; j < v.length; j++) {
        if (j == i + 1) {
          maxAdjacent = Math.max(maxAdjacent, dist(g, v[i], v[j]));
        } else {
          minOther = Math.min(minOther, dist(g, v[i], v[j]));
        }
      }
    }
    // Every adjacent pair is closer than every non-adjacent pair, so the path is stretched out
    // rather than folded back on itself.
    assertTrue(maxAdjacent < minOther);
  }

  @Test
  public void groupPolicies() {
    // Visits every policy value from LAYOUT_GROUPS_POLICY up to IGNORE_GROUPS_POLICY inclusive,
    // building a fresh graph each time.
    for (byte policy = OrganicLayouter.LAYOUT_GROUPS_POLICY; policy <= OrganicLayouter.IGNORE_GROUPS_POLICY; policy++) {
      // group g0 with a path v1-v2-v3, and outside v4-v5 with an edge v4-v1 into the group
      DefaultLayoutGraph g = new DefaultLayoutGraph();
      Node[] v = path(g, 6);
      // Dropping v0->v1 and v3->v4 leaves v1-v2-v3 and v4-v5; with v4->v1 that makes the 4 edges
      // asserted after the layout.
      g.removeEdge(v[0].firstOutEdge());
      g.removeEdge(v[3].firstOutEdge());
      g.createEdge(v[4], v[1]);
      NodeMap ids = g.createNodeMap();
      NodeMap parents = g.createNodeMap();
      NodeMap groups = g.createNodeMap();
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        // Each node serves as its own id, so the parent map can hold the group node v0 directly.
        ids.set(nc.node(), nc.node());
      }
      for (int i = 1; i <= 3; i++) {
        parents.set(v[i], v[0]);
      }
      groups.setBool(v[0], true);
      g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, ids);
      g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
      g.addDataProvider(GroupingKeys.GROUP_DPKEY, groups);
      // Recorded before the layout: from the start centres (300, 90) - (100, 10) = (200, 80).
      double offsetX = g.getCenterX(v[3]) - g.getCenterX(v[1]);
      double offsetY = g.getCenterY(v[3]) - g.getCenterY(v[1]);

      OrganicLayouter ol = new OrganicLayouter();
      ol.setGroupNodePolicy(policy);
      ol.doLayout(g);
      assertEquals(6, g.N());
      assertEquals(4, g.E());
      for (int i = 1; i <= 3; i++) {
        assertTrue(encloses(g, v[0], v[i]));
      }
      // v0 is left out because it encloses v1 to v3 and so always intersects them.
      assertNoOverlap(g, new Node[] {v[1], v[2], v[3], v[4], v[5]});
      if (policy == OrganicLayouter.FIXED_GROUPS_POLICY) {
        // the content of a fixed group moves as a whole
        assertEquals(offsetX, g.getCenterX(v[3]) - g.getCenterX(v[1]), 1e-6);
        assertEquals(offsetY, g.getCenterY(v[3]) - g.getCenterY(v[1]), 1e-6);
      }
    }
  }

  @Test
  public void sphereOfAction() {
    // Runs once for each mode from MAINLY_SELECTION to ONLY_SELECTION inclusive.
    for (byte mode = OrganicLayouter.MAINLY_SELECTION; mode <= OrganicLayouter.ONLY_SELECTION; mode++) {
      DefaultLayoutGraph g = new DefaultLayoutGraph();
      Node[] v = path(g, 10);
      NodeMap selected = g.createNodeMap();
      selected.setBool(v[0], true);
      selected.setBool(v[1], true);
      g.addDataProvider(OrganicLayouter.SPHERE_OF_ACTION_NODES, selected);
      OrganicLayouter ol = new OrganicLayouter();
      ol.setSphereOfAction(mode);
      ol.doLayout(g);
      // v0 starts at centre x 0, so a different x shows that a selected node was moved.
      assertTrue(g.getCenterX(v[0]) != 0);
      // MAINLY_SELECTION also moves the nodes up to 4 layers away from the selection
      int firstFixed = mode == OrganicLayouter.ONLY_SELECTION ? 2 : 6;
      for (int i = firstFixed; i < v.length; i++) {
        // Zero tolerance: untouched nodes must keep their exact start coordinates.
        assertEquals(100 * i, g.getCenterX(v[i]), 0);
        assertEquals(10 * i * i, g.getCenterY(v[i]), 0);
      }
    }

    // a restricted sphere of action needs its provider
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    // No SPHERE_OF_ACTION_NODES provider is added here, so the layout must throw
    // IllegalStateException.
    path(g, 2);
    OrganicLayouter ol = new OrganicLayouter();
    ol.setSphereOfAction(OrganicLayouter.ONLY_SELECTION);
    try {
      ol.doLayout(g);
      fail();
    } catch (IllegalStateException expected) {
    }
  }

  @Test
  public void treeBeautifierPlacesTreesAwayFromTheRest() {
    // a square v0..v3 with a tree v4..v7 hanging at v0
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = path(g, 4);
    Node[] t = nodes(g, 4);
    // Closes v0..v3 into a square; t0 and t3 hang at v0, t1 below t0, and t2 points into t0, for 8
    // edges in all.
    g.createEdge(v[3], v[0]);
    g.createEdge(v[0], t[0]);
    g.createEdge(t[0], t[1]);
    g.createEdge(t[2], t[0]);
    g.createEdge(v[0], t[3]);
    OrganicLayouter ol = new OrganicLayouter();
    ol.setActivateTreeBeautifier(true);
    ol.doLayout(g);
    assertEquals(8, g.N());
    assertEquals(8, g.E());
    assertNoOverlap(g, new Node[] {v[0], v[1], v[2], v[3], t[0], t[1], t[2], t[3]});
    // the children of v0 lie on the side facing away from its neighbours v1 and v3
    double awayX = 2 * g.getCenterX(v[0]) - g.getCenterX(v[1]) - g.getCenterX(v[3]);
    double awayY = 2 * g.getCenterY(v[0]) - g.getCenterY(v[1]) - g.getCenterY(v[3]);
    for (int i = 0; i < 4; i += 3) {
      double dx = g.getCenterX(t[i]) - g.getCenterX(v[0]);
      double dy = g.getCenterY(t[i]) - g.getCenterY(v[0]);
      // A positive dot product puts the child on the far side of v0 from its square neighbours.
      assertTrue(dx * awayX + dy * awayY > 0);
    }
  }

  @Test
  public void deterministicModeRepeatsItsResult() {
    YPoint[][] result = new YPoint[2][];
    // Each run builds an identical fresh graph and starts from a random placement, so equal
    // results depend on deterministic mode.
    for (int run = 0; run < 2; run++) {
      DefaultLayoutGraph g = new DefaultLayoutGraph();
      Node[] v = path(g, 5);
      g.createEdge(v[4], v[1]);
      OrganicLayouter ol = new OrganicLayouter();
      ol.setActivateDeterministicMode(true);
      ol.setInitialPlacement(OrganicLayouter.RANDOM);
      ol.doLayout(g);
      result[run] = new YPoint[v.length];
      for (int i = 0; i < v.length; i++) {
        result[run][i] = g.getCenter(v[i]);
      }
    }
    for (int i = 0; i < result[0].length; i++) {
      assertEquals(result[0][i], result[1][i]);
    }
  }

  @Test
  public void treePartsComeBackWhenNoNodeIsSelected() {
    // a square v0..v3 with the leaf t at v0, and an empty selection
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = path(g, 4);
    Node t = nodes(g, 1)[0];
    g.createEdge(v[3], v[0]);
    g.createEdge(v[0], t);
    // An empty node map acts as the selection provider, so no node is selected.
    g.addDataProvider(OrganicLayouter.SPHERE_OF_ACTION_NODES, g.createNodeMap());
    OrganicLayouter ol = new OrganicLayouter();
    ol.setActivateTreeBeautifier(true);
    ol.setSphereOfAction(OrganicLayouter.MAINLY_SELECTION);
    ol.doLayout(g);
    // The counts show that the leaf t and its edge are back in the graph after the tree beautifier
    // ran.
    assertEquals(5, g.N());
    assertEquals(5, g.E());
  }

  @Test
  public void groupedRunWithoutSelectionLeavesNothingForTheNextRun() {
    // v1 in group v0, and an empty selection
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = path(g, 4);
    NodeMap ids = g.createNodeMap();
    NodeMap parents = g.createNodeMap();
    NodeMap groups = g.createNodeMap();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      ids.set(nc.node(), nc.node());
    }
    parents.set(v[1], v[0]);
    groups.setBool(v[0], true);
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, ids);
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, groups);
    // Same setup with an empty selection, now combined with grouping data.
    g.addDataProvider(OrganicLayouter.SPHERE_OF_ACTION_NODES, g.createNodeMap());
    OrganicLayouter ol = new OrganicLayouter();
    ol.setSphereOfAction(OrganicLayouter.MAINLY_SELECTION);
    ol.doLayout(g);

    // the same layouter on a larger plain graph
    DefaultLayoutGraph h = new DefaultLayoutGraph();
    Node[] w = path(h, 8);
    // The same instance is reused on a new graph; an overlap-free result shows the grouped run
    // left nothing that disturbs the next one.
    ol.setSphereOfAction(OrganicLayouter.ALL);
    ol.doLayout(h);
    assertNoOverlap(h, w);
  }
}
