package y.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;

public class ComponentLayouterTest {
  /** Puts the visible nodes in a row from the origin and records how many it saw per call. */
  static class RowCore implements Layouter {
    List sizes = new ArrayList();

    public boolean canLayout(LayoutGraph graph) {
      // Same limit as in CanonicMultiStageLayouterTest: components of two nodes fit, three do not.
      return graph.N() < 3;
    }

    public void doLayout(LayoutGraph graph) {
      sizes.add(new Integer(graph.N()));
      double x = 0;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        graph.setLocation(nc.node(), x, 0);
        x += 50;
      }
    }
  }

  private static Rectangle2D box(LayoutGraph g, Node a, Node b) {
    Rectangle2D r = new Rectangle2D.Double(g.getX(a), g.getY(a), g.getWidth(a), g.getHeight(a));
    r.add(new Rectangle2D.Double(g.getX(b), g.getY(b), g.getWidth(b), g.getHeight(b)));
    return r;
  }

  @Test
  public void componentsAreLaidOutOneByOneAndEndUpApart() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    g.createEdge(a, b);
    g.createEdge(c, d);
    RowCore core = new RowCore();
    ComponentLayouter cl = new ComponentLayouter(core);
    // True for four nodes because each component has only two.
    assertTrue(cl.canLayout(g));
    // an empty graph is left alone, the core is not run on it
    cl.doLayout(new DefaultLayoutGraph());
    cl.doLayout(g);

    assertEquals(2, core.sizes.size());
    assertEquals(new Integer(2), core.sizes.get(0));
    assertEquals(4, g.N());
    assertEquals(2, g.E());
    assertFalse(box(g, a, b).intersects(box(g, c, d)));
    // the core's drawing inside a component is kept
    assertEquals(50, g.getX(b) - g.getX(a), 1e-9);
  }

  @Test
  public void gridGivenIdsAndNoCore() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    g.createEdge(a, b);
    // c starts off the grid at (5,5); after layout its x must still be a multiple of 7.
    g.setLocation(c, 5, 5);

    // with a grid the components move only by multiples of it
    ComponentLayouter cl = new ComponentLayouter(new RowCore());
    cl.setGridSpacing(7);
    cl.doLayout(g);
    // IEEEremainder is 0 for any exact multiple, negative ones included.
    assertEquals(0, Math.IEEEremainder(g.getX(a), 7), 1e-9);
    assertEquals(0, Math.IEEEremainder(g.getX(c), 7), 1e-9);
    assertFalse(box(g, a, b).intersects(box(g, c, c)));

    // nodes with the same given id form one component, even without an edge
    NodeMap ids = g.createNodeMap();
    ids.set(a, "x");
    ids.set(b, "y");
    ids.set(c, "y");
    // The ids override the edge a-b: the components are {a} and {b, c}, laid out in that order
    // with sizes 1 then 2.
    g.addDataProvider(ComponentLayouter.GIVEN_COMPONENT_ID_DPKEY, ids);
    RowCore core = new RowCore();
    new ComponentLayouter(core).doLayout(g);
    assertEquals(2, core.sizes.size());
    assertEquals(new Integer(1), core.sizes.get(0));
    assertEquals(new Integer(2), core.sizes.get(1));
    // the core's answer is asked per component: two of two nodes fit, one of three does not
    assertTrue(new ComponentLayouter(core).canLayout(g));
    ids.set(a, "y");
    assertFalse(new ComponentLayouter(core).canLayout(g));
    // Removed so the run without a core groups by edges again.
    g.removeDataProvider(ComponentLayouter.GIVEN_COMPONENT_ID_DPKEY);

    // without a core the components are only arranged
    Node d = g.createNode();
    // d is created at the default location and must still end up apart from a and b.
    new ComponentLayouter().doLayout(g);
    assertFalse(box(g, a, b).intersects(box(g, d, d)));
  }

  @Test
  public void setOriginMovesNodesAndBends() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = g.createNode(), b = g.createNode();
    y.base.Edge e = g.createEdge(a, b);
    g.getLayout(e).addPoint(20, 20);
    y.base.NodeList nodes = new y.base.NodeList(g.nodes());
    y.base.EdgeList edges = new y.base.EdgeList(g.edges());
    // The shift is the origin minus the box corner, (100,50) minus (0,0). b moves from y 0 to 50
    // and the bend from (20,20) to (120,70).
    new ComponentLayouter().setOrigin(g, nodes, edges, new y.geom.YPoint(100, 50), new y.geom.YRectangle(0, 0, 30, 30));
    assertEquals(100, g.getX(a), 1e-9);
    assertEquals(50, g.getY(b), 1e-9);
    assertEquals(120, g.getLayout(e).getPoint(0).x, 1e-9);
    assertEquals(70, g.getLayout(e).getPoint(0).y, 1e-9);
  }
}
