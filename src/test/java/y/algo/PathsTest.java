/*
 * Checks that Paths.findLongPath returns the chain a-b-c-d on a graph with a back edge, and that
 * constructNodePath turns an edge path into its nodes, empty for an empty list.
 */
package y.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;

public class PathsTest {
  @Test
  public void longPathAndItsNodes() {
    // a -> b -> c -> d, the shortcut a -> d, e -> c and the back edge d -> b
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode(), e = g.createNode();
    Edge ab = g.createEdge(a, b), bc = g.createEdge(b, c), cd = g.createEdge(c, d);
    g.createEdge(a, d);
    g.createEdge(e, c);
    g.createEdge(d, b);
    EdgeList path = Paths.findLongPath(g);
    // The path leaves out the shortcut a -> d, the side edge e -> c and the back edge d -> b that
    // closes the cycle b-c-d.
    assertEquals(Arrays.asList(new Edge[]{ab, bc, cd}), path);
    assertEquals(Arrays.asList(new Node[]{a, b, c, d}), Paths.constructNodePath(path));
    assertTrue(Paths.constructNodePath(new EdgeList()).isEmpty());
  }
}
