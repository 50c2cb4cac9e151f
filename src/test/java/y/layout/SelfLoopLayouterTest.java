/*
 * Tests SelfLoopLayouter: the wrapped core runs on the graph without its self loops, which are
 * then routed orthogonally around corners of their node, one corner per loop.
 */
package y.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.geom.YPoint;

public class SelfLoopLayouterTest {
  @Test
  public void loopsAreHiddenDuringTheCoreAndRoutedAfterwards() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = g.createNode();
    Node b = g.createNode();
    g.createEdge(a, b);
    Edge loop1 = g.createEdge(a, a);
    Edge loop2 = g.createEdge(a, a);
    final boolean[] sawLoop = new boolean[1];
    SelfLoopLayouter sll = new SelfLoopLayouter();
    sll.setCoreLayouter(new Layouter() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }

      public void doLayout(LayoutGraph graph) {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
          sawLoop[0] |= ec.edge().isSelfLoop();
        }
        graph.setCenter(graph.firstNode(), 100, 100);
      }
    });
    sll.doLayout(g);

    assertFalse(sawLoop[0]);
    assertEquals(3, g.E());
    // orthogonal loop around the upper right corner: 3 bends outside the node, ports on its border
    EdgeLayout el = g.getLayout(loop1);
    assertEquals(3, el.pointCount());
    YPoint s = g.getSourcePointAbs(loop1);
    YPoint t = g.getTargetPointAbs(loop1);
    // a is centred at 100,100 and the border values 85 and 115 imply a half size of 15: the loop
    // leaves the top side and enters the right side.
    assertEquals(85, s.y, 1e-9);
    assertEquals(115, t.x, 1e-9);
    assertEquals(s.x, el.getPoint(0).x, 1e-9);
    assertEquals(t.y, el.getPoint(2).y, 1e-9);
    assertTrue(el.getPoint(1).x > 115 && el.getPoint(1).y < 85);
    // the second loop takes the next corner (lower right)
    assertTrue(g.getSourcePointAbs(loop2).y > 100);

    // style 1 cuts the outer corner with one more bend
    sll.setLayoutStyle((byte) 1);
    // With a null core the loops are routed again on the existing placement; in this style loop1
    // gets four bends.
    sll.setCoreLayouter(null);
    sll.doLayout(g);
    assertEquals(4, g.getLayout(loop1).pointCount());
  }
}
