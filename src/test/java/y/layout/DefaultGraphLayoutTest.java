/*
 * DefaultGraphLayout stores node, edge and label layouts under any key objects (plain strings
 * here) and spans its bounding box over node boxes and bends.
 */
package y.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.Rectangle;

import org.junit.Test;

public class DefaultGraphLayoutTest {
  @Test
  public void storesLayoutsAndSpansNodesAndBends() {
    DefaultGraphLayout gl = new DefaultGraphLayout();
    // With nothing stored, the box is empty, with width and height −1.
    assertEquals(new Rectangle(0, 0, -1, -1), gl.getBoundingBox());

    NodeLayout nl = new DefaultNodeLayout(0.5, 0, 10, 10);
    DefaultEdgeLayout el = new DefaultEdgeLayout();
    el.addPoint(20.5, -5);
    EdgeLabelLayout[] labels = {new EdgeLabelLayoutImpl()};
    gl.setNodeLayout("n", nl);
    gl.setEdgeLayout("e", el);
    gl.setEdgeLabelLayout("e", labels);
    assertSame(nl, gl.getNodeLayout("n"));
    assertSame(el, gl.getEdgeLayout("e"));
    assertSame(labels, gl.getEdgeLabelLayout("e"));
    // Each key is looked up separately per kind, so "e", which has only an edge layout, has no
    // node layout.
    assertNull(gl.getNodeLayout("e"));
    // node box 0.5..10.5 x 0..10 and the bend (20.5,-5), widened to whole pixels
    assertEquals(new Rectangle(0, -5, 21, 15), gl.getBoundingBox());
  }
}
