/*
 * Tests GroupNodeRouterStage around an OrthogonalEdgeRouter. Grouping data is given through the
 * node id, parent id and group providers. The fixture has a group holding c1 and c2, outer nodes a
 * and b, and three edges: one crossing the group's span, one leaving it from c1, and one ending on
 * the group. The tests check that edges avoid foreign groups, keep their distance, and stay inside
 * their own group. They also check that a router selection and sphere of action set by the caller
 * survive, and that a core without groups or without a router gets the graph unchanged.
 */
package y.layout.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static y.layout.router.RouterTestSupport.assertRouted;
import static y.layout.router.RouterTestSupport.crosses;
import static y.layout.router.RouterTestSupport.near;
import static y.layout.router.RouterTestSupport.node;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.grouping.GroupingKeys;

public class GroupNodeRouterStageTest {
  DefaultLayoutGraph g = new DefaultLayoutGraph();
  /**
   * a and b lie left and right of the group at the same height, so a straight a-b edge would pass
   * through the group.
   */
  Node group = node(g, 100, 0, 100, 100);
  Node c1 = node(g, 120, 20, 20, 20);
  Node c2 = node(g, 160, 60, 20, 20);
  Node a = node(g, 0, 40, 20, 20);
  Node b = node(g, 300, 40, 20, 20);
  Edge ab = g.createEdge(a, b);
  Edge c1b = g.createEdge(c1, b);
  Edge ag = g.createEdge(a, group);
  OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
  GroupNodeRouterStage stage = new GroupNodeRouterStage(router);

  {
    // Runs after the field initializers, so every node exists when ids maps it to itself. Only c1
    // and c2 get a parent, and only group is marked as a group.
    NodeMap ids = g.createNodeMap();
    NodeMap parents = g.createNodeMap();
    NodeMap isGroup = g.createNodeMap();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      ids.set(nc.node(), nc.node());
    }
    parents.set(c1, group);
    parents.set(c2, group);
    isGroup.setBool(group, true);
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, ids);
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
  }

  @Test
  public void keepsNormalEdgesOutOfGroups() {
    stage.doLayout(g);
    assertRouted(g, ab);
    assertFalse(crosses(g, ab, group));
    // the edge from inside crosses the group border once and avoids the other child
    assertRouted(g, c1b);
    assertFalse(crosses(g, c1b, c2));
    // the group edge ends on the group border; the graph is as before
    assertRouted(g, ag);
    assertSame(group, ag.target());
    assertEquals(5, g.N());
    assertEquals(3, g.E());
    // Before the test sets them, no selected-edges provider is present and the sphere of action is
    // 0, and both must read the same after the stage has run.
    assertNull(g.getDataProvider(router.getSelectedEdgesDpKey()));
    assertEquals(0, router.getSphereOfAction());
  }

  @Test
  public void spreadSegmentsStayOutOfOtherGroups() {
    DefaultLayoutGraph h = new DefaultLayoutGraph();
    NodeMap ids = h.createNodeMap();
    NodeMap parents = h.createNodeMap();
    NodeMap isGroup = h.createNodeMap();
    Node[] n = new Node[13];
    // groups G0, G3, G6, G9 and their children: x, y and the index of the group
    int[][] at = {{0, 0}, {15, 36, 0}, {60, 104, 0}, {200, 0}, {215, 31, 3}, {260, 61, 3}, {0, 200},
        {15, 257, 6}, {60, 230, 6}, {200, 200}, {215, 262, 9}, {260, 266, 9}, {305, 226, 9}};
    for (int k = 0; k < n.length; k++) {
      // Rows with two entries are the 150-by-150 groups; rows with three are 30-by-30 children,
      // whose third entry is the index of their group.
      boolean grp = at[k].length == 2;
      n[k] = node(h, at[k][0], at[k][1], grp ? 150 : 30, grp ? 150 : 30);
      ids.set(n[k], n[k]);
      isGroup.setBool(n[k], grp);
      parents.set(n[k], grp ? null : n[at[k][2]]);
    }
    h.addDataProvider(GroupingKeys.NODE_ID_DPKEY, ids);
    h.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
    h.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
    // Each edge joins children of different groups, or a child and a group, so its route must pass
    // other groups.
    Edge[] edges = {h.createEdge(n[10], n[2]), h.createEdge(n[1], n[11]), h.createEdge(n[7], n[8]),
        h.createEdge(n[7], n[9]), h.createEdge(n[5], n[8])};
    stage.doLayout(h);
    for (int i = 0; i < edges.length; i++) {
      assertRouted(h, edges[i]);
      Node s = edges[i].source();
      Node t = edges[i].target();
      for (int k = 0; k < n.length; k++) {
        // Only an edge's own ends and their parent groups are exempt. Every other node, other
        // groups included, must stay at least the router's minimum distance away.
        boolean end = n[k] == s || n[k] == t || n[k] == parents.get(s) || n[k] == parents.get(t);
        assertTrue(end || !near(h, edges[i], n[k], router.getMinimumDistance()));
      }
    }
  }

  @Test
  public void spreadSegmentsStayInsideTheirGroup() {
    DefaultLayoutGraph h = new DefaultLayoutGraph();
    NodeMap ids = h.createNodeMap();
    NodeMap parents = h.createNodeMap();
    NodeMap isGroup = h.createNodeMap();
    Node grp = node(h, 0, 0, 200, 200);
    ids.set(grp, grp);
    // two edges inside the group go round the wide node on one line, 5 right of the group border
    Node[] n = {node(h, 10, 10, 20, 20), node(h, 40, 10, 20, 20), node(h, 10, 80, 180, 40),
        node(h, 10, 170, 20, 20), node(h, 40, 170, 20, 20)};
    for (int k = 0; k < n.length; k++) {
      ids.set(n[k], n[k]);
      parents.set(n[k], grp);
    }
    isGroup.setBool(grp, true);
    h.addDataProvider(GroupingKeys.NODE_ID_DPKEY, ids);
    h.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
    h.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
    Edge[] edges = {h.createEdge(n[0], n[3]), h.createEdge(n[1], n[4])};
    stage.doLayout(h);
    for (int i = 0; i < edges.length; i++) {
      YPoint[] p = h.getPath(edges[i]).toArray();
      for (int k = 0; k < p.length; k++) {
        // Strict bounds mean no point may even lie on the group border at 0 or 200.
        assertTrue(p[k] + " inside the group", p[k].x > 0 && p[k].x < 200 && p[k].y > 0 && p[k].y < 200);
      }
    }
  }

  @Test
  public void keepsTheSelectionAndPassesFlatGraphsOn() {
    // Only ag is selected and the sphere of action is set to 2, so ab must stay unrouted with no
    // bends.
    EdgeMap selected = g.createEdgeMap();
    selected.setBool(ag, true);
    g.addDataProvider(router.getSelectedEdgesDpKey(), selected);
    router.setSphereOfAction((byte) 2);
    stage.doLayout(g);
    assertRouted(g, ag);
    assertEquals(0, g.getEdgeLayout(ab).pointCount());
    assertSame(selected, g.getDataProvider(router.getSelectedEdgesDpKey()));
    assertEquals(2, router.getSphereOfAction());

    // canLayout asks the core and puts it back
    assertTrue(stage.canLayout(g));
    assertSame(router, stage.getCoreLayouter());

    // without group nodes, or without a router in the core chain, the core gets the graph as is
    final int[] runs = new int[1];
    // This core only counts the nodes it receives; 5 shows it got the original graph with no added
    // nodes.
    Layouter core = new Layouter() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }

      public void doLayout(LayoutGraph graph) {
        runs[0] += graph.N();
      }
    };
    new GroupNodeRouterStage(core).doLayout(g);
    assertEquals(5, runs[0]);
    // Without parent ids the graph has no group structure, so the stage passes it to the router,
    // which with sphere 0 routes the edges itself.
    g.removeDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
    router.setSphereOfAction((byte) 0);
    stage.doLayout(g);
    assertRouted(g, ab);
    assertRouted(g, ag);
  }
}
