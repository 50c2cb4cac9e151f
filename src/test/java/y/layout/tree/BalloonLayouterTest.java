/*
 * Lays out a ten-node tree with BalloonLayouter and checks that every child ends up farther from
 * the root's centre than its parent and that no two node boxes overlap. A separate test expects a
 * directed cycle to be rejected with WrongGraphStructure.
 */
package y.layout.tree;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Node;
import y.base.WrongGraphStructure;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;

public class BalloonLayouterTest {
  @Test
  public void balloonLayoutOfATreeGrowsOutwardWithoutOverlaps() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node root = g.createNode();
    Node[] nodes = new Node[10];
    Node[] parents = new Node[10];
    nodes[0] = root;
    for (int i = 1; i < nodes.length; i++) {
      nodes[i] = g.createNode();
      // nodes 1-3 are children of the root, the others hang below them
      parents[i] = i <= 3 ? root : nodes[1 + (i - 4) % 3];
      g.createEdge(parents[i], nodes[i]);
    }
    new BalloonLayouter().doLayout(g);

    YPoint r = g.getCenter(root);
    for (int i = 1; i < nodes.length; i++) {
      // Distances are measured between node centres, so each child must lie strictly farther out
      // from the root than its own parent.
      assertTrue(YPoint.distance(r, g.getCenter(nodes[i]))
          > YPoint.distance(r, g.getCenter(parents[i])));
    }
    for (int i = 0; i < nodes.length; i++) {
      for (int j = i + 1; j < nodes.length; j++) {
        YRectangle a = g.getRectangle(nodes[i]);
        YRectangle b = g.getRectangle(nodes[j]);
        // Strict comparisons on both axes: boxes that only touch on an edge do not count as
        // overlapping.
        assertFalse(a.getX() < b.getX() + b.getWidth() && b.getX() < a.getX() + a.getWidth()
            && a.getY() < b.getY() + b.getHeight() && b.getY() < a.getY() + a.getHeight());
      }
    }
  }

  @Test(expected = WrongGraphStructure.class)
  public void aGraphWithACycleIsRejected() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    g.createEdge(c, a);
    // The three edges form the directed cycle a, b, c, a, so no root exists and the layout must
    // throw.
    new BalloonLayouter().doLayout(g);
  }
}
