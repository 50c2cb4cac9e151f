package y.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;

public class TreesTest {
  @Test
  public void directTreeReturnsReversedEdges() {
    // a -> r, a -> b, c -> a, a -> d <- e: directed away from r, a->r, c->a and e->d turn around
    Graph g = new Graph();
    Node r = g.createNode(), a = g.createNode(), b = g.createNode(), c = g.createNode();
    Edge ar = g.createEdge(a, r), ab = g.createEdge(a, b), ca = g.createEdge(c, a);
    Node d = g.createNode();
    g.createEdge(a, d);
    // The unnamed source is the e of the comment above.
    Edge ed = g.createEdge(g.createNode(), d);
    assertTrue(Trees.isTree(g));
    // The tree is not rooted, since d has two incoming edges.
    assertFalse(Trees.isRootedTree(g));
    EdgeList reversed = Trees.directTree(g, r);
    // The reversed edges come back in edge order, and they are turned around in the graph itself.
    assertEquals(Arrays.asList(new Edge[]{ar, ca, ed}), reversed);
    assertSame(r, ar.source());
    assertSame(a, ca.source());
    assertSame(a, ab.source());
    assertTrue(Trees.isRootedTree(g));
    assertSame(r, Trees.getRoot(g));
    // an already rooted tree keeps its direction
    assertTrue(Trees.directTree(g).isEmpty());
  }

  @Test
  public void directTreeWithoutRootDirectsEachTree() {
    // a <- b -> c <- d and the separate tree y -> x: roots b and y
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    Node x = g.createNode(), y = g.createNode();
    g.createEdge(b, a);
    g.createEdge(b, c);
    Edge dc = g.createEdge(d, c);
    Edge yx = g.createEdge(y, x);
    // Two separate trees do not make a tree.
    assertFalse(Trees.isTree(g));
    EdgeList reversed = Trees.directTree(g);
    // With b and y as roots, only d -> c turns around.
    assertEquals(Arrays.asList(new Edge[]{dc}), reversed);
    assertSame(c, dc.source());
    assertSame(y, yx.source());
  }

  @Test
  public void treeTests() {
    Graph g = new Graph();
    // An empty graph is not a tree.
    assertFalse(Trees.isTree(g));
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    g.createEdge(a, b);
    g.createEdge(c, b);
    assertTrue(Trees.isTree(g));
    assertFalse(Trees.isRootedTree(g));
    // c -> a closes the cycle a-b-c, ignoring direction.
    g.createEdge(c, a);
    assertFalse(Trees.isTree(g));
    assertFalse(Trees.isRootedTree(g));
  }

  @Test
  public void centerAndWeightedCenter() {
    // path p0..p4 with five leaves at p4: centres p2 and p3, but p4 splits the nodes best
    Graph g = new Graph();
    Node[] p = new Node[5];
    for (int i = 0; i < 5; i++) {
      p[i] = g.createNode();
      if (i > 0) {
        g.createEdge(p[i - 1], p[i]);
      }
    }
    for (int i = 0; i < 5; i++) {
      g.createEdge(g.createNode(), p[4]);
    }
    // The longest path runs from p0 to a leaf of p4 over 5 edges, so its middle is p2 and p3, and
    // p2 is returned.
    assertSame(p[2], Trees.getCenterRoot(g));
    // Removing p4 leaves parts of at most 4 of the 10 nodes; removing p3 leaves one of 6.
    assertSame(p[4], Trees.getWeightedCenterNode(g));
  }
}
