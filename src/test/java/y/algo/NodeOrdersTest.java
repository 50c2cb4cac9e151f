package y.algo;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import y.base.Graph;
import y.base.Node;

public class NodeOrdersTest {
  @Test
  public void dfsCompletionMarksBackEdges() {
    // cycle a -> b -> c -> a with a -> d, and the separate e -> a
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode(), e = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    g.createEdge(c, a);
    g.createEdge(a, d);
    g.createEdge(e, a);
    // There is one slot per node index.
    int[] order = new int[g.N()];
    NodeOrders.dfsCompletion(g, order);
    // order[i] is node i's completion rank: from a, c finishes first, then b, d, a, and e last as
    // a new start.
    assertArrayEquals(new int[]{3, 1, 0, 2, 4}, order);
    // only the back edge c -> a has order[source] < order[target]
  }
}
