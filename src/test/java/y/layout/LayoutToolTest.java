/*
 * Tests geometry helpers of LayoutTool on small hand-built graphs: the bounding box and shift of a
 * chosen node subset, the clearing of bends, and the clipping of an edge path at the borders of
 * its end boxes, with and without a margin.
 */
package y.layout;

import static org.junit.Assert.assertEquals;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeList;
import y.geom.YPoint;
import y.geom.YPointPath;

public class LayoutToolTest {
  @Test
  public void boundingBoxAndMoveCoverTheGivenNodes() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = g.createNode();
    Node b = g.createNode();
    Node c = g.createNode();
    g.setLocation(b, 100, 50);
    g.setLocation(c, 500, 500);
    Edge ab = g.createEdge(a, b);
    Edge ac = g.createEdge(a, c);
    g.getLayout(ab).addPoint(60, 0);
    g.getLayout(ac).addPoint(60, 0);
    NodeList nodes = new NodeList();
    nodes.add(a);
    nodes.add(b);
    // a stays at the origin and b at 100,50 reaches 130,80 in the expected box, so c at 500,500 is
    // left outside it.
    assertEquals(new Rectangle2D.Double(0, 0, 130, 80), LayoutTool.getBoundingBox(g, nodes.nodes()));

    LayoutTool.moveSubgraph(g, nodes.nodes(), 10, 20);
    // Both ends of ab moved, so its bend shifts with them from 60,0 to 70,20.
    assertEquals(new YPoint(110, 70), g.getLocation(b));
    assertEquals(new YPoint(70, 20), g.getLayout(ab).getPoint(0));
    // the edge to a node outside the subgraph keeps its bend
    assertEquals(new YPoint(60, 0), g.getLayout(ac).getPoint(0));

    LayoutTool.resetPaths(g);
    LayoutTool.resetPorts(g);
    assertEquals(0, g.getLayout(ab).pointCount());
  }

  @Test
  public void clippedPathStartsAndEndsAtTheNodeBorders() {
    DefaultNodeLayout src = new DefaultNodeLayout(0, 0, 20, 20);
    DefaultNodeLayout tgt = new DefaultNodeLayout(100, 0, 20, 20);
    DefaultEdgeLayout el = new DefaultEdgeLayout();
    // The boxes span x 0 to 20 and 100 to 120; with a margin of 5 the straight path starts at 25
    // and ends at 95 on the centre line y 10.
    YPointPath p = LayoutTool.getEdgeClippedOnBB(el, src, tgt, 5);
    assertEquals(2, p.length());
    assertEquals(new YPoint(25, 10), p.getFirst());
    assertEquals(new YPoint(95, 10), p.getLast());

    // a bend inside the source box is dropped, the others stay
    el.addPoint(15, 10);
    el.addPoint(50, 10);
    el.addPoint(50, 60);
    el.addPoint(110, 60);
    p = LayoutTool.getEdgeClippedOnBB(el, src, tgt, 0);
    assertEquals(5, p.length());
    assertEquals(new YPoint(20, 10), p.getFirst());
    assertEquals(new YPoint(50, 10), p.toArray()[1]);
    // The last segment comes down from 110,60 and is cut at the target's bottom border, y 20.
    assertEquals(new YPoint(110, 20), p.getLast());

    // overlapping boxes leave nothing
    assertEquals(0, LayoutTool.getEdgeClippedOnBB(new DefaultEdgeLayout(), src, src, 0).length());
  }
}
