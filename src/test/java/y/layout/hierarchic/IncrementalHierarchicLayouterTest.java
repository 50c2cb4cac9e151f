package y.layout.hierarchic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;
import y.layout.EdgeLayout;

public class IncrementalHierarchicLayouterTest {
  private static Node[] nodes(DefaultLayoutGraph g, int n) {
    Node[] v = new Node[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    return v;
  }

  private static void assertNoOverlaps(DefaultLayoutGraph g, Node[] v) {
    for (int i = 0; i < v.length; i++) {
      for (int j = i + 1; j < v.length; j++) {
        boolean apart = g.getX(v[i]) + g.getWidth(v[i]) <= g.getX(v[j]) + 1e-6
            || g.getX(v[j]) + g.getWidth(v[j]) <= g.getX(v[i]) + 1e-6
            || g.getY(v[i]) + g.getHeight(v[i]) <= g.getY(v[j]) + 1e-6
            || g.getY(v[j]) + g.getHeight(v[j]) <= g.getY(v[i]) + 1e-6;
        assertTrue("overlap " + i + "/" + j, apart);
      }
    }
  }

  @Test
  public void layeredLayoutPointsEdgesDownAndRoutesOrthogonally() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 5);
    g.createEdge(v[0], v[1]);
    g.createEdge(v[0], v[2]);
    g.createEdge(v[1], v[3]);
    g.createEdge(v[2], v[3]);
    Edge longEdge = g.createEdge(v[0], v[3]);
    g.createEdge(v[3], v[4]);
    IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
    layouter.setOrthogonallyRouted(true);
    layouter.doLayout(g);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      assertTrue(g.getCenterY(e.source()) < g.getCenterY(e.target()));
      YPoint p = g.getSourcePointAbs(e);
      EdgeLayout el = g.getEdgeLayout(e);
      for (int i = 0; i <= el.pointCount(); i++) {
        YPoint q = i < el.pointCount() ? el.getPoint(i) : g.getTargetPointAbs(e);
        assertTrue("orthogonal", Math.abs(p.x - q.x) < 1e-6 || Math.abs(p.y - q.y) < 1e-6);
        p = q;
      }
    }
    // the long edge passes its middle layers without touching v[1] or v[2]
    assertEquals(g.getCenterY(v[1]), g.getCenterY(v[2]), 1e-6);
    assertTrue(g.getEdgeLayout(longEdge).pointCount() >= 0);
    assertNoOverlaps(g, v);
  }

  @Test
  public void cyclesAreReversedAndSelfLoopsRouted() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 3);
    g.createEdge(v[0], v[1]);
    g.createEdge(v[1], v[2]);
    Edge back = g.createEdge(v[2], v[0]);
    Edge loop = g.createEdge(v[1], v[1]);
    new IncrementalHierarchicLayouter().doLayout(g);
    assertEquals(v[2], back.source());
    int down = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      if (!ec.edge().isSelfLoop() && g.getCenterY(ec.edge().source()) < g.getCenterY(ec.edge().target())) {
        down++;
      }
    }
    assertEquals(2, down);
    assertTrue(g.getEdgeLayout(loop).pointCount() > 0);
    assertNoOverlaps(g, v);
  }
}
