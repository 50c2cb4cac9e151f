/*
 * Checks that IndependentSets.getIndependentSet returns an expected set on a star and a path, and
 * that no two chosen nodes are joined by an edge.
 */
package y.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;

public class IndependentSetsTest {
  @Test
  public void greedySetIsIndependentAndMaximal() {
    // star s with leaves l1..l3, and the path p - q - r
    Graph g = new Graph();
    Node s = g.createNode(), l1 = g.createNode(), l2 = g.createNode(), l3 = g.createNode();
    Node p = g.createNode(), q = g.createNode(), r = g.createNode();
    g.createEdge(s, l1);
    g.createEdge(l2, s);
    g.createEdge(s, l3);
    g.createEdge(p, q);
    g.createEdge(q, r);
    NodeList set = IndependentSets.getIndependentSet(g);
    // The star centre s and the path's middle q are left out; the chosen nodes are listed in
    // creation order.
    assertEquals(Arrays.asList(new Node[]{l1, l2, l3, p, r}), set);
    for (NodeCursor nc = set.nodes(); nc.ok(); nc.next()) {
      for (NodeCursor mc = set.nodes(); mc.ok(); mc.next()) {
        // Also compares each node with itself, which passes because the graph has no self-loops.
        assertNull(nc.node().getEdge(mc.node()));
      }
    }
  }
}
