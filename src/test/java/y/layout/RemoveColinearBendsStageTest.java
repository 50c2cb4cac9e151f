package y.layout;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;

public class RemoveColinearBendsStageTest {
  @Test
  public void colinearBendsGoAndOthersStay() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = g.createNode();
    Node b = g.createNode();
    g.setCenter(a, 0, 0);
    g.setCenter(b, 100, 100);
    Edge e = g.createEdge(a, b);
    EdgeLayout el = g.getLayout(e);
    el.addPoint(50, 0);   // on the segment from the port to the corner
    el.addPoint(100, 0);  // real corner
    el.addPoint(100, 50); // on the segment from the corner to the port
    Edge spike = g.createEdge(a, b);
    g.getLayout(spike).addPoint(-50, -50); // on the line, but beyond the ports: kept

    // no core: only the clean-up runs
    new RemoveColinearBendsStage().doLayout(g);
    // Only the corner (100, 0) remains; the other two bends lay on the straight segments between
    // it and the ports at the node centres.
    assertEquals(1, el.pointCount());
    assertEquals(100, el.getPoint(0).x, 1e-9);
    assertEquals(0, el.getPoint(0).y, 1e-9);
    assertEquals(1, g.getLayout(spike).pointCount());
  }
}
