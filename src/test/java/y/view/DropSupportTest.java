/*
 * Tests DropSupport, which turns dropped node and edge realizers into changes to the graph of a
 * Graph2DView. Node drops are checked for several things: the template is copied, the centre goes
 * to the drop point, the parent group is chosen from what lies under the point, the centre snaps
 * to the grid, and a proxy's delegate decides between group and folder. Edge drops are checked for
 * handing over to the edit mode's edge creation, and transferables for resolving back to the
 * realizer they were made from.
 */
package y.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.view.hierarchy.GroupNodeRealizer;
import y.view.hierarchy.HierarchyManager;

public class DropSupportTest {
  /**
   * Creates a node and gives its realizer size w by h at location (x, y), so the hit points used
   * in the tests land where their numbers say.
   */
  private static Node node(Graph2D g, double x, double y, double w, double h) {
    Node v = g.createNode();
    g.getRealizer(v).setSize(w, h);
    g.getRealizer(v).setLocation(x, y);
    return v;
  }

  /**
   * Walks the node list to its end, so it returns the most recently created node, or null on an
   * empty graph.
   */
  private static Node lastNode(Graph2D g) {
    Node last = null;
    for (y.base.NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      last = nc.node();
    }
    return last;
  }

  @Test
  public void droppedNodeRealizerBecomesCopyAtDropPointInHitGroup() {
    Graph2D g = new Graph2D();
    HierarchyManager hm = new HierarchyManager(g);
    Node group = hm.createGroupNode(g);
    // Sized so that the drop point (100, 120) falls inside the group, which the test expects to
    // become the new node's parent.
    g.getRealizer(group).setSize(200, 200);
    Graph2DView view = new Graph2DView(g);
    NodeRealizer template = new GenericNodeRealizer();
    template.setFillColor(Color.blue);

    // dropNodeRealizer reports true once it has made a node.
    assertTrue(new DropSupport().dropNodeRealizer(view, template, 100, 120));

    Node v = lastNode(g);
    NodeRealizer r = g.getRealizer(v);
    assertNotSame(template, r);
    // The new node receives a copy of the template, so the template stays unbound and can be
    // dropped again.
    assertNull(template.getNode());
    assertEquals(Color.blue, r.getFillColor());
    assertEquals(100, r.getCenterX(), 0);
    assertEquals(120, r.getCenterY(), 0);
    assertSame(group, hm.getParentNode(v));
    // the group's auto bounds were off while the node was added
    assertEquals(200, g.getRealizer(group).getWidth(), 0);
    // Auto bounds is back on after the drop, and the group kept its width of 200.
    assertTrue(((GroupNodeRealizer) g.getRealizer(group)).isAutoBoundsEnabled());
  }

  @Test
  public void dropIntoInnerGroupCreatedBeforeItsOuterGroupAndPaintedOverIt() {
    Graph2D g = new Graph2D();
    HierarchyManager hm = new HierarchyManager(g);
    Node inner = hm.createGroupNode(g);
    g.getRealizer(inner).setSize(60, 60);
    g.getRealizer(inner).setFillColor(Color.blue);
    Node outer = hm.createGroupNode(g);
    g.getRealizer(outer).setFillColor(Color.red);
    // inner is created before outer, so it comes earlier in the node list, yet as outer's child it
    // must be the group hit at (40, 40).
    hm.setParentNode(inner, outer);

    assertTrue(new DropSupport().dropNodeRealizer(new Graph2DView(g), new GenericNodeRealizer(), 40, 40));
    assertSame(inner, hm.getParentNode(lastNode(g)));
    // The dropped node is removed so that only the two groups cover (40, 40) when painting.
    g.removeNode(lastNode(g));
    BufferedImage img = new BufferedImage(60, 60, BufferedImage.TYPE_INT_ARGB);
    new DefaultGraph2DRenderer().paint(img.createGraphics(), g);
    // The blue pixel shows that inner is painted over the red outer group, at the same point where
    // the drop picked inner.
    assertEquals(Color.blue.getRGB(), img.getRGB(40, 40));
  }

  @Test
  public void transferablesResolveToTheirRealizers() throws Exception {
    DropSupport ds = new DropSupport();
    NodeRealizer nr = new GenericNodeRealizer();
    EdgeRealizer er = new GenericEdgeRealizer();
    Transferable nt = ds.createTransferable(nr);
    Transferable et = ds.createTransferable(er);
    assertSame(nr, ds.getNodeRealizer(nt));
    assertSame(er, ds.getEdgeRealizer(et));
    assertNull(ds.getNodeRealizer(et));
    // Node and edge transferables carry different data flavors, so neither kind answers for the
    // other.
    assertFalse(nt.isDataFlavorSupported(et.getTransferDataFlavors()[0]));
    // a token unknown here (tokens count per instance) falls back to the realizer being dragged
    DropSupport other = new DropSupport();
    // These two calls push other's token count past the two tokens ds has issued, so foreign
    // carries a token that ds never made.
    other.createTransferable(nr);
    other.createTransferable(nr);
    Transferable foreign = other.createTransferable(new GenericNodeRealizer());
    assertNull(ds.getNodeRealizer(foreign));
    // draggedObject is the fallback for an unknown token and for a null transferable.
    ds.draggedObject = nr;
    assertSame(nr, ds.getNodeRealizer(foreign));
    assertSame(nr, ds.getNodeRealizer(null));
  }

  @Test
  public void createNodeSnapsToGridAndPicksParentAndKind() {
    Graph2D g = new Graph2D();
    HierarchyManager hm = new HierarchyManager(g);
    Node group = hm.createGroupNode(g);
    g.getRealizer(group).setSize(200, 200);
    g.getRealizer(group).setLocation(0, 0);
    Node inner = node(g, 50, 50, 30, 30);
    hm.setParentNode(inner, group);
    // Forcing grid mode on makes createNode snap the new node's centre.
    Graph2DView view = new Graph2DView(g) {
      public boolean getGridMode() {
        return true;
      }
    };
    DropSupport ds = new DropSupport();

    // grid of 10: the centre goes to the nearest grid point
    Node snapped = ds.createNode(view, new GenericNodeRealizer(), 523, 526);
    // 523 rounds to 520 and 526 rounds to 530, the nearest multiples of 10.
    assertEquals(520, g.getRealizer(snapped).getCenterX(), 0);
    assertEquals(530, g.getRealizer(snapped).getCenterY(), 0);
    // (523, 526) lies outside the 200 by 200 group, so the node gets no parent.
    assertNull(hm.getParentNode(snapped));

    // a hit on a normal node puts the new node beside it, into its group
    Node besideInner = ds.createNode(view, new GenericNodeRealizer(), 60, 60);
    // (60, 60) hits inner, which spans 50 to 80, and inner's group becomes the new node's parent.
    assertSame(group, hm.getParentNode(besideInner));

    // a proxy whose delegate is a closed group makes a folder, an open one a group
    GroupNodeRealizer open = new GroupNodeRealizer();
    GroupNodeRealizer closed = new GroupNodeRealizer();
    closed.setGroupClosed(true);
    ProxyShapeNodeRealizer proxy = new ProxyShapeNodeRealizer();
    proxy.setRealizerDelegate(open);
    // Setting open and then closed leaves closed as the delegate, and the test later switches back
    // to open.
    proxy.setRealizerDelegate(closed);
    Node folder = ds.createNode(view, proxy, 700, 700);
    assertTrue(hm.isFolderNode(folder));
    assertEquals(700, g.getRealizer(folder).getCenterX(), 0);
    proxy.setRealizerDelegate(open);
    assertTrue(hm.isGroupNode(ds.createNode(view, proxy, 900, 900)));

    // without a hierarchy the realizer copy is a plain node
    Graph2D plain = new Graph2D();
    Node v = ds.createNode(new Graph2DView(plain), proxy, 10, 10);
    // With no HierarchyManager the copy stays a ProxyShapeNodeRealizer rather than becoming a
    // group or folder.
    assertTrue(plain.getRealizer(v) instanceof ProxyShapeNodeRealizer);
  }

  @Test
  public void droppedEdgeRealizerStartsEdgeCreationAtTheSourceNode() {
    Graph2D g = new Graph2D();
    Node a = node(g, 0, 0, 30, 30);
    Node b = node(g, 100, 0, 30, 30);
    Graph2DView view = new Graph2DView(g);
    EditMode editMode = new EditMode();
    view.addViewMode(editMode);
    EdgeRealizer oldDefault = g.getDefaultEdgeRealizer();
    EdgeRealizer er = new GenericEdgeRealizer();
    er.setLineColor(Color.red);
    DropSupport ds = new DropSupport();

    // (15, 15) lies inside a, so the drop arms edge creation with a as the source instead of
    // making an edge at once.
    assertTrue(ds.dropEdgeRealizer(view, er, 15, 15));
    assertSame(editMode.getCreateEdgeMode(), editMode.getChild());
    assertSame(oldDefault, g.getDefaultEdgeRealizer());
    // The drop only arms edge creation: no edge exists yet and the graph's default edge realizer
    // is unchanged.
    assertEquals(0, g.edgeCount());

    // the user's click on the target node makes the edge with the dropped realizer
    editMode.mousePressed(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, 0x10, 115, 15, 1, false,
        MouseEvent.BUTTON1));
    assertEquals(1, g.edgeCount());
    Edge e = g.firstEdge();
    assertSame(a, e.source());
    assertSame(b, e.target());
    assertEquals(Color.red, g.getRealizer(e).getLineColor());
    // Once the edge is made, the edit mode no longer has a child mode.
    assertNull(editMode.getChild());

    // no edge creation off a node, or without an edit mode that allows it
    assertFalse(ds.dropEdgeRealizer(view, er, 60, 60));
    // A view without an EditMode cannot start edge creation.
    assertFalse(ds.dropEdgeRealizer(new Graph2DView(g), er, 15, 15));
    // doAllowEdgeCreation returning false makes the drop fail even over a node.
    EditMode noEdges = new EditMode() {
      public boolean doAllowEdgeCreation() {
        return false;
      }
    };
    Graph2DView other = new Graph2DView(g);
    other.addViewMode(noEdges);
    assertFalse(ds.dropEdgeRealizer(other, er, 15, 15));
  }

  @Test
  public void edgeDropOffANodeKeepsTheDefaultEdgeRealizer() {
    Graph2D g = new Graph2D();
    node(g, 0, 0, 30, 30);
    Graph2DView view = new Graph2DView(g);
    view.addViewMode(new EditMode());
    EdgeRealizer oldDefault = g.getDefaultEdgeRealizer();
    // (60, 60) misses the only node at 0 to 30, so the drop fails and must not leave the dropped
    // realizer as the graph default.
    assertFalse(new DropSupport().dropEdgeRealizer(view, new GenericEdgeRealizer(), 60, 60));
    assertSame(oldDefault, g.getDefaultEdgeRealizer());
  }
}
