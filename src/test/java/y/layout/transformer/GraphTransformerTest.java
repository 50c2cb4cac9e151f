/*
 * Runs GraphTransformer's rotation and its static translate on a two-node graph with one bend and
 * a source port offset, and checks node centres, bends and the relative port.
 */
package y.layout.transformer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;

public class GraphTransformerTest {
  @Test
  public void rotateAboutTheOriginAndTranslate() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = g.createNode();
    Node b = g.createNode();
    g.setCenter(a, 100, 0);
    Edge e = g.createEdge(a, b);
    g.getLayout(e).addPoint(0, 50);
    g.setSourcePointRel(e, new YPoint(10, 0));

    GraphTransformer t = new GraphTransformer();
    // The operation number 2 with an angle of 90 gives, by the checks below, a quarter turn about
    // the origin: the centre (100, 0) becomes (0, 100), the bend (0, 50) becomes (-50, 0), and the
    // relative port (10, 0) becomes (0, 10).
    t.setOperation(2);
    t.setRotationAngle(90);
    t.doLayoutCore(g);
    assertEquals(0, g.getCenterX(a), 1e-9);
    assertEquals(100, g.getCenterY(a), 1e-9);
    assertEquals(-50, g.getLayout(e).getPoint(0).x, 1e-9);
    assertEquals(10, g.getSourcePointRel(e).y, 1e-9);

    // The translation moves absolute positions by (5, -5) but leaves the relative port offset
    // unchanged at y 10.
    GraphTransformer.translate(g, 5, -5);
    assertEquals(5, g.getCenterX(a), 1e-9);
    assertEquals(95, g.getCenterY(a), 1e-9);
    assertEquals(-45, g.getLayout(e).getPoint(0).x, 1e-9);
    assertEquals(10, g.getSourcePointRel(e).y, 1e-9);
  }
}
