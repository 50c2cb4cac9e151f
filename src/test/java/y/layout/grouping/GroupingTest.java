/*
 * Tests Grouping, the tree view built from the node id, parent id and group marker providers:
 * outer holds inner and b, inner holds a, and top names an unknown parent so it lands at the root.
 * The queries checked are children, descendants, parents, the representative of a node below a
 * group, and the edges that cross a group's border.
 */
package y.layout.grouping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeMap;
import y.layout.DefaultLayoutGraph;

public class GroupingTest {
  @Test
  public void treeIsBuiltFromTheKeys() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    assertTrue(Grouping.isFlat(g));
    Node outer = g.createNode();
    Node inner = g.createNode();
    Node a = g.createNode();
    Node b = g.createNode();
    Node top = g.createNode();
    Edge in = g.createEdge(top, a);
    Edge out = g.createEdge(b, top);
    Edge within = g.createEdge(a, b);
    NodeMap ids = g.createNodeMap();
    NodeMap parents = g.createNodeMap();
    NodeMap groups = g.createNodeMap();
    Node[] nodes = {outer, inner, a, b, top};
    for (int i = 0; i < nodes.length; i++) {
      ids.set(nodes[i], "n" + i);
    }
    parents.set(inner, "n0");
    parents.set(a, "n1");
    parents.set(b, "n0");
    parents.set(top, "unknown");
    groups.setBool(outer, true);
    groups.setBool(inner, true);
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, ids);
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
    // Ids and parents alone are not enough: isGrouped needs the group marker provider too.
    assertFalse(Grouping.isGrouped(g));
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, groups);
    assertTrue(Grouping.isGrouped(g));
    assertFalse(Grouping.isFlat(g));

    Grouping grouping = new Grouping(g);
    // null stands for the root; the lists follow node creation order here.
    assertEquals(Arrays.asList(new Node[] {outer, top}), grouping.getChildren(null));
    assertEquals(Arrays.asList(new Node[] {outer, inner, a, b, top}), grouping.getDescendants(grouping.getRoot()));
    assertEquals(Arrays.asList(new Node[] {inner, a, b}), grouping.getDescendants(outer));
    assertNull(grouping.getParent(top));
    assertSame(inner, grouping.getParent(a));
    assertTrue(grouping.isGroupNode(inner) && grouping.hasChildren(inner));
    assertFalse(grouping.isGroupNode(a) || grouping.hasChildren(a));
    // The representative is the ancestor of a directly below the given group: inner below outer,
    // outer below the root, and none for top, which is not under outer.
    assertSame(inner, grouping.getRepresentative(a, outer));
    assertSame(outer, grouping.getRepresentative(a, null));
    assertNull(grouping.getRepresentative(top, outer));
    assertEquals(Arrays.asList(new Edge[] {in}), grouping.getEdgesGoingIn(outer));
    assertEquals(Arrays.asList(new Edge[] {out}), grouping.getEdgesGoingOut(outer));
    assertEquals(Arrays.asList(new Edge[] {within}), grouping.getEdgesGoingOut(inner));
    // the crossing edges are those at creation: hiding a node, which unlinks its edges, keeps them
    g.hide(a);
    assertEquals(Arrays.asList(new Edge[] {in}), grouping.getEdgesGoingIn(outer));
    g.unhide(a);
    // within goes from a inside inner to b outside it, so it crosses a group border and does not
    // count as normal.
    assertFalse(grouping.isNormalEdge(within));
    grouping.dispose();
  }
}
