/*
 * Tests GroupNodeHider, which runs a core on the graph with group nodes taken out and then sizes
 * each group around its children. A shared fixture with a group holding a and b, an empty group,
 * an edge between the children and one from the group to a gives the counts the asserts check;
 * JUnit builds it anew for each test method.
 */
package y.layout.grouping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.layout.Layouter;

public class GroupNodeHiderTest {
  /** Records whether the graph looked grouped and moves the visible nodes apart. */
  static class SpreadCore implements Layouter {
    /**
     * Node count and grouping state the core saw on its last call.
     */
    int nodes;
    boolean grouped;

    public boolean canLayout(LayoutGraph graph) {
      return true;
    }

    public void doLayout(LayoutGraph graph) {
      nodes = graph.N();
      grouped = Grouping.isGrouped(graph);
      // Nodes are spread 100 apart along y 300, so the group bounds must be recomputed afterwards.
      double x = 200;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        graph.setLocation(nc.node(), x, 300);
        x += 100;
      }
    }
  }

  DefaultLayoutGraph g = new DefaultLayoutGraph();
  Node group = g.createNode();
  Node a = g.createNode();
  Node b = g.createNode();
  Node empty = g.createNode();

  {
    NodeMap ids = g.createNodeMap();
    NodeMap parents = g.createNodeMap();
    NodeMap isGroup = g.createNodeMap();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      // Each node serves as its own id, so parents map to the group node itself.
      ids.set(nc.node(), nc.node());
    }
    parents.set(a, group);
    parents.set(b, group);
    isGroup.setBool(group, true);
    isGroup.setBool(empty, true);
    g.createEdge(a, b);
    g.createEdge(group, a);
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, ids);
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
  }

  private boolean encloses(Node outer, Node inner) {
    Rectangle2D r = new Rectangle2D.Double(g.getX(outer), g.getY(outer), g.getWidth(outer), g.getHeight(outer));
    return r.contains(new Rectangle2D.Double(g.getX(inner), g.getY(inner), g.getWidth(inner), g.getHeight(inner)));
  }

  @Test
  public void groupsAreHiddenDuringTheCoreAndFittedAfterwards() {
    SpreadCore core = new SpreadCore();
    new GroupNodeHider(core).doLayout(g);
    // Only a and b reach the core: both group nodes are hidden together with the edge from group
    // to a, and all of them come back afterwards.
    assertEquals(2, core.nodes);
    assertFalse(core.grouped);
    assertEquals(4, g.N());
    assertEquals(2, g.E());
    assertTrue(Grouping.isGrouped(g));
    assertTrue(encloses(group, a));
    assertTrue(encloses(group, b));
    // the default calculator leaves 15 around the children
    assertEquals(g.getX(a) - 15, g.getX(group), 1e-9);
  }

  @Test
  public void emptyGroupsCalculatorAndHidingWithoutCore() {
    // empty groups can stay: the core then lays them out as normal nodes
    SpreadCore core = new SpreadCore();
    GroupNodeHider gnh = new GroupNodeHider(core);
    gnh.setHidingEmptyGroupNodes(false);
    // This calculator ignores the children and returns a fixed 10 by 10 box, which the width check
    // below picks up.
    gnh.setGroupBoundsCalculator(new GroupBoundsCalculator() {
      public Rectangle2D calculateBounds(LayoutGraph graph, Node groupNode, y.base.NodeList children) {
        return new Rectangle2D.Double(-5, -5, 10, 10);
      }
    });
    gnh.doLayout(g);
    assertEquals(3, core.nodes);
    assertEquals(10, g.getWidth(group), 1e-9);
    // The kept empty group was placed by the core like any node, at y 300.
    assertEquals(300, g.getY(empty), 1e-9);

    // hide/unhide on their own
    GroupNodeHider hider = new GroupNodeHider();
    // Hiding alone removes both groups and the group-to-a edge, leaving a, b and their edge.
    hider.hideGroupNodes(g);
    assertEquals(2, g.N());
    assertEquals(1, g.E());
    hider.unhideGroupNodes(g);
    assertEquals(4, g.N());
    assertEquals(2, g.E());

    // a graph without grouping keys goes straight to the core
    g.removeDataProvider(GroupingKeys.GROUP_DPKEY);
    new GroupNodeHider(core).doLayout(g);
    assertEquals(4, core.nodes);
    assertNull(g.getDataProvider(GroupingKeys.GROUP_DPKEY));
  }
}
