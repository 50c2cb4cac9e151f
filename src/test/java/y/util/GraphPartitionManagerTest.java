/*
 * Checks that GraphPartitionManager hides and shows nodes by the partition id a NodeMap gives each
 * node, and that edges follow their end nodes. One test builds two partitions of two nodes, each
 * with an inner edge, plus one edge across them, then walks through display, unhide, hide,
 * unhideAll and hideAll, checking node and edge counts after each step.
 */
package y.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.base.NodeMap;

/**
 * Hiding and showing partitions of a graph with GraphPartitionManager.
 */
public class GraphPartitionManagerTest {

  @Test
  public void hideAndUnhidePartitionsFromIntMap() {
    Graph g = new Graph();
    Node a0 = g.createNode();
    Node a1 = g.createNode();
    Node b0 = g.createNode();
    Node b1 = g.createNode();
    Edge inA = g.createEdge(a0, a1);
    Edge inB = g.createEdge(b0, b1);
    Edge across = g.createEdge(a1, b0);
    NodeMap part = g.createNodeMap();
    part.setInt(a0, 0);
    part.setInt(a1, 0);
    part.setInt(b0, 1);
    part.setInt(b1, 1);
    GraphPartitionManager pm = new GraphPartitionManager(g, part);

    // the Integer keys written through setInt select the partition
    pm.displayPartition(new Integer(1));
    assertEquals(2, g.N());
    assertTrue(g.contains(b0) && g.contains(b1) && g.contains(inB));
    assertFalse(g.contains(across));

    pm.unhidePartition(new Integer(0));
    assertEquals(4, g.N());
    assertTrue(g.contains(inA));
    // boundary edges come back once both ends are shown
    assertTrue(g.contains(across));

    // Hiding partition 0 again leaves b0, b1 and inB, and the across edge goes with a1, so one
    // edge remains.
    pm.hidePartition(new Integer(0));
    assertEquals(2, g.N());
    assertEquals(1, g.E());
    // b0 was created third, so it had index 2, and it now has index 0, which shows the remaining
    // nodes are reindexed.
    assertEquals(0, b0.index());

    pm.unhideAll();
    assertEquals(4, g.N());
    assertEquals(3, g.E());

    pm.hideAll();
    assertTrue(g.isEmpty());
    pm.unhideAll();
    assertEquals(3, g.E());
  }
}
