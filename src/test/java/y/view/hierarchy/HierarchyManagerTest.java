/*
 * Exercises a HierarchyManager bound to a Graph2D: creating group and folder nodes, reparenting,
 * group auto bounds, ancestry and child counts across a folder's inner graph, and turning a folder
 * into a group. The helper count() walks a NodeCursor to its end to get the number of children.
 */
package y.view.hierarchy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Node;
import y.base.NodeCursor;
import y.view.Graph2D;
import y.view.NodeRealizer;

public class HierarchyManagerTest {
  private static int count(NodeCursor nc) {
    int n = 0;
    for (; nc.ok(); nc.next()) {
      n++;
    }
    return n;
  }

  @Test
  public void parentsChildrenAndAutoBounds() {
    Graph2D g = new Graph2D();
    HierarchyManager hm = new HierarchyManager(g);
    assertSame(hm, g.getHierarchyManager());
    Node group = hm.createGroupNode(g);
    Node v = g.createNode();
    NodeRealizer r = g.getRealizer(v);
    r.setLocation(100, 100);
    hm.setParentNode(v, group);
    // a group with auto bounds encloses its child with an inset of 15
    NodeRealizer gr = g.getRealizer(group);
    // The child's x is 100 and the inset is 15, so the group's x is 100 - 15 = 85, and its width
    // of 60 holds the child plus two insets of 15.
    assertEquals(85, gr.getX(), 0);
    assertEquals(60, gr.getWidth(), 0);
    ((GroupNodeRealizer) gr).setAutoBoundsEnabled(false);
    r.setLocation(300, 100);
    hm.setParentNode(v, group);
    // With auto bounds off, moving the child to x=300 and reparenting it leaves the group at 85.
    assertEquals(85, gr.getX(), 0);

    Node folder = hm.createFolderNode(g);
    hm.setParentNode(folder, group);
    Graph2D inner = (Graph2D) hm.getInnerGraph(folder);
    assertSame(hm, inner.getHierarchyManager());
    Node w = inner.createNode();
    // A node created directly in the folder's inner graph gets the folder as its parent.
    assertSame(folder, hm.getParentNode(w));
    assertTrue(hm.isAncestor(group, w));
    assertFalse(hm.isAncestor(w, group));
    // Only the group is top level, because the folder was moved into it.
    assertEquals(1, count(hm.getChildren(null)));
    assertEquals(2, count(hm.getChildren(group)));
    assertEquals(1, count(hm.getChildren(folder)));

    hm.convertToGroupNode(folder);
    assertTrue(hm.isGroupNode(folder));
    assertSame(null, hm.getInnerGraph(folder));
    assertEquals(0, count(hm.getChildren(folder)));
  }

  @Test
  public void folderWithInnerNodesCanBePutIntoAGroup() {
    Graph2D g = new Graph2D();
    HierarchyManager hm = new HierarchyManager(g);
    Node folder = hm.createFolderNode(g);
    NodeRealizer fr = g.getRealizer(folder);
    fr.setLocation(500, 500);
    Graph2D inner = (Graph2D) hm.getInnerGraph(folder);
    inner.createNode();
    Node group = hm.createGroupNode(g);
    hm.setParentNode(folder, group);
    // the closed folder keeps its box; the group encloses it
    assertEquals(500, fr.getX(), 0);
    // The group's x is the folder's x of 500 minus the inset of 15.
    assertEquals(485, g.getRealizer(group).getX(), 0);
  }
}
