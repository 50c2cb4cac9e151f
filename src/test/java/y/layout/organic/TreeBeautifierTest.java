package y.layout.organic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import y.base.Node;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;

public class TreeBeautifierTest {
  @Test
  public void prepareHidesTreePartsAndFinishBringsThemBack() {
    // a triangle v0 v1 v2 with the chain v0-v3-v4, a separate tree v5-v6-v7 and a lone node v8
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    // Centres 500 apart on the x axis, so no nodes overlap at the start.
    Node[] v = new Node[9];
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
      g.setCenter(v[i], 500 * i, 0);
    }
    g.createEdge(v[0], v[1]);
    g.createEdge(v[1], v[2]);
    g.createEdge(v[2], v[0]);
    g.createEdge(v[0], v[3]);
    g.createEdge(v[3], v[4]);
    g.createEdge(v[5], v[6]);
    g.createEdge(v[6], v[7]);

    TreeBeautifier tb = new TreeBeautifier(g);
    assertEquals(9, g.N());
    // Hidden: v3 and v4 (the chain at v0) and v6 and v7 of the separate tree. That leaves 9 - 4 =
    // 5 nodes and only the 3 triangle edges.
    tb.prepare();
    // left: the triangle, one node of the separate tree and the lone node
    assertEquals(5, g.N());
    assertEquals(3, g.E());
    // Recorded between prepare and finish, so the check below covers finish alone.
    YPoint v0 = g.getCenter(v[0]);
    tb.finish();
    assertEquals(9, g.N());
    assertEquals(7, g.E());
    // the root keeps its place; the chain hangs at it with the tree layouter's edge length
    assertEquals(v0, g.getCenter(v[0]));
    double d = YPoint.distance(g.getCenter(v[0]), g.getCenter(v[3]));
    assertEquals(d, YPoint.distance(g.getCenter(v[3]), g.getCenter(v[4])), 1e-6);
    // The chain is placed to the left of v0: v3's centre x is smaller.
    assertEquals(-1, Math.signum(g.getCenterX(v[3]) - g.getCenterX(v[0])), 0);
  }
}
