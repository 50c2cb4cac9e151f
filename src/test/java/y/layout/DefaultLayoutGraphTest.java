/*
 * DefaultLayoutGraph builds an edge path from absolute ports around its bends, and setPath splits
 * a point list back into relative ports and bends. Its bounding box counts only the nodes that are
 * not hidden.
 */
package y.layout;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;
import java.util.ArrayList;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YPointPath;

public class DefaultLayoutGraphTest {
  @Test
  public void pathHasAbsolutePortsAroundTheBends() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = g.createNode();
    Node b = g.createNode();
    Edge e = g.createEdge(a, b);
    g.setLocation(a, 0, 0);
    // b's center is (100, 15), so its box spans x 85 to 115 and y 0 to 30.
    g.setCenter(b, 100, 15);
    // Relative to a's center (15, 15), this puts the source port at (30, 15), the first point of
    // the path.
    g.setSourcePointRel(e, new YPoint(15, 0));
    g.getLayout(e).addPoint(50, 50);

    YPointPath path = g.getPath(e);
    // Source port, the single bend, and target port.
    assertEquals(3, path.length());
    assertEquals(new YPoint(30, 15), path.getFirst());
    assertEquals(new YPoint(100, 15), path.getLast());

    YList list = new YList();
    list.add(new YPoint(15, 30));
    list.add(new YPoint(15, 60));
    list.add(new YPoint(100, 0));
    // The first and last points become ports relative to the node centers: (15, 30) − (15, 15) =
    // (0, 15) and (100, 0) − (100, 15) = (0, −15); the middle point is the only bend.
    g.setPath(e, list);
    assertEquals(new YPoint(0, 15), g.getSourcePointRel(e));
    assertEquals(new YPoint(0, -15), g.getTargetPointRel(e));
    assertEquals(1, g.getPointList(e).size());
    assertEquals(new ArrayList(list), new ArrayList(g.getPathList(e)));
  }

  @Test
  public void boundingBoxLeavesOutHiddenNodes() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = g.createNode();
    Node b = g.createNode();
    g.setLocation(b, 200, 200);
    // b sits at (200, 200) and is 30 wide, so the box reaches 230.
    assertEquals(new Rectangle(0, 0, 230, 230), g.getBoundingBox());
    g.hide(b);
    assertEquals(new Rectangle(0, 0, 30, 30), g.getBoundingBox());
    g.hide(a);
    // With every node hidden, the box is the empty one of size −1.
    assertEquals(new Rectangle(0, 0, -1, -1), g.getBoundingBox());
  }
}
