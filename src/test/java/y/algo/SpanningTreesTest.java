/*
 * Checks that SpanningTrees.minimum on a graph with two components returns a minimum spanning
 * forest, one tree for each component.
 */
package y.algo;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;

public class SpanningTreesTest {
  @Test
  public void minimumSpanningForest() {
    // square a-b-c-d with the diagonal a-c, plus the separate edge x-y
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    Node x = g.createNode(), y = g.createNode();
    EdgeMap cost = g.createEdgeMap();
    Edge ab = g.createEdge(a, b), bc = g.createEdge(b, c), cd = g.createEdge(c, d);
    Edge da = g.createEdge(d, a), ac = g.createEdge(a, c), xy = g.createEdge(y, x);
    cost.setDouble(ab, 1);
    cost.setDouble(bc, 2);
    cost.setDouble(cd, 3);
    cost.setDouble(da, 4);
    cost.setDouble(ac, 1.5);
    cost.setDouble(xy, 9);
    EdgeList mst = SpanningTrees.minimum(g, cost);
    // Compared as sets, so edge order does not matter: ab (1) and ac (1.5) join a, b and c, bc (2)
    // would close a cycle, cd (3) adds d, da (4) is not needed, and xy is the only edge of the
    // other component.
    assertEquals(new HashSet(Arrays.asList(new Edge[]{ab, ac, cd, xy})), new HashSet(mst));
    assertEquals(4, mst.size());
  }
}
