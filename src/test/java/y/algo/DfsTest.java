/*
 * Records every Dfs.preVisit call as a node followed by its depth in visits, and checks that
 * sequence on one graph for three combinations of directed and look-further mode.
 */
package y.algo;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import y.base.Graph;
import y.base.Node;

public class DfsTest {
  private final List visits = new ArrayList();

  private Dfs recorder(boolean directed, boolean lookFurther) {
    Dfs dfs = new Dfs() {
      protected void preVisit(Node node, int depth) {
        visits.add(node);
        visits.add(new Integer(depth));
      }
    };
    dfs.setDirectedMode(directed);
    dfs.setLookFurtherMode(lookFurther);
    return dfs;
  }

  @Test
  public void preVisitOrderAndDepth() {
    // a -> b, c -> b, a -> d, e isolated
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode(), e = g.createNode();
    g.createEdge(a, b);
    g.createEdge(c, b);
    g.createEdge(a, d);
    // Undirected: from a the search reaches b, then c through b's in-edge at depth 2, then d;
    // look-further then starts a new tree at the isolated e with depth 0.
    recorder(false, true).start(g, a);
    Integer i0 = new Integer(0), i1 = new Integer(1), i2 = new Integer(2);
    assertEquals(Arrays.asList(new Object[]{a, i0, b, i1, c, i2, d, i1, e, i0}), visits);
    visits.clear();
    // Directed without look-further: c's only out-edge leads to b, which has none, so the search
    // stops after two nodes.
    recorder(true, false).start(g, c);
    assertEquals(Arrays.asList(new Object[]{c, i0, b, i1}), visits);
    visits.clear();
    // Look-further restarts at unvisited nodes in node order, each new root at depth 0: a (with
    // its child d), then e.
    recorder(true, true).start(g, c);
    assertEquals(Arrays.asList(new Object[]{c, i0, b, i1, a, i0, d, i1, e, i0}), visits);
  }
}
