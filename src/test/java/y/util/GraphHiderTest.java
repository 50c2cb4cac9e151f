package y.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;

/**
 * Hiding and restoring parts of a graph with GraphHider.
 */
public class GraphHiderTest {

  /** Returns the edges as sorted "source-target" pairs of node names. */
  private static String edgeSet(Graph g, Node[] names) {
    List l = new ArrayList();
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      // The "" makes this string concatenation; without it the two chars would be added as ints.
      l.add(name(ec.edge().source(), names) + "" + name(ec.edge().target(), names));
    }
    Collections.sort(l);
    return l.toString();
  }

  private static char name(Node v, Node[] names) {
    for (int i = 0; i < names.length; i++) {
      if (names[i] == v) {
        // Nodes are named 'a', 'b', ... by their array position; nodes not in the array print as
        // '?'.
        return (char) ('a' + i);
      }
    }
    return '?';
  }

  private static Node[] nodes(Graph g, int n) {
    Node[] v = new Node[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
    }
    return v;
  }

  @Test
  public void hideNodesAndEdgesThenUnhideAll() {
    Graph g = new Graph();
    Node[] v = nodes(g, 4);
    g.createEdge(v[0], v[1]);
    g.createEdge(v[0], v[1]);
    g.createEdge(v[1], v[0]);
    g.createEdge(v[2], v[2]);
    Edge cd = g.createEdge(v[2], v[3]);
    g.createEdge(v[3], v[0]);
    String before = edgeSet(g, v);

    GraphHider h = new GraphHider(g);
    h.hide(v[3]);
    // Hiding the same node twice must not record its edges twice, or the count below would exceed
    // 5.
    h.hide(v[3]);
    h.simplifyGraph();
    assertEquals(3, g.N());
    // a-b, a-b, b-a: only the first stays; the self-loop goes
    assertEquals("[ab]", edgeSet(g, v));
    assertNull(cd.getGraph());
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      // Indices of the remaining nodes stay dense (0 to N-1) after hiding.
      assertTrue(nc.node().index() < g.N());
    }
    int hiddenEdges = 0;
    for (EdgeCursor ec = h.hiddenEdges(); ec.ok(); ec.next()) {
      hiddenEdges++;
    }
    // 5 = d's two edges (c-d, d-a) + the duplicate a-b, b-a and the self-loop c-c that
    // simplifyGraph hid.
    assertEquals(5, hiddenEdges);

    h.unhideAll();
    assertEquals(4, g.N());
    assertEquals(before, edgeSet(g, v));
    assertFalse(h.hiddenNodes().ok());
    assertFalse(h.hiddenEdges().ok());

    // hideAll hides every node while walking the node list
    h.hideAll();
    assertTrue(g.isEmpty());
    assertEquals(0, g.E());
    h.unhideAll();
    assertEquals(before, edgeSet(g, v));
  }

  @Test
  public void partialUnhide() {
    Graph g = new Graph();
    Node[] v = nodes(g, 4);
    Edge ab = g.createEdge(v[0], v[1]);
    Edge bc = g.createEdge(v[1], v[2]);
    Edge cd = g.createEdge(v[2], v[3]);
    GraphHider h = new GraphHider(g);
    h.hide(v[1]);
    h.hide(v[2]);

    // keepEdges restores only the hidden edges whose other end is in the graph
    h.unhideNode(v[1], true);
    assertSame(g, ab.getGraph());
    assertNull(bc.getGraph());
    // v[1] must have left the front of the hidden node list.
    assertFalse(h.hiddenNodes().node() == v[1]);

    h.unhideNodes(new NodeList(v[2]), true);
    assertSame(g, bc.getGraph());
    assertSame(g, cd.getGraph());
    assertFalse(h.hiddenNodes().ok());
    assertFalse(h.hiddenEdges().ok());

    // edges restored one by one or as a list leave the hider's list
    h.hide(ab);
    // At this point g.edges() yields only bc and cd, because ab was hidden just before.
    h.hide(g.edges());
    h.unhideEdge(ab);
    assertSame(g, ab.getGraph());
    h.unhideEdges(new EdgeList(bc));
    assertSame(g, bc.getGraph());
    // cd is the only edge still hidden, so it heads the list.
    assertSame(cd, h.hiddenEdges().edge());
    h.unhideEdges();
    assertEquals(3, g.E());
  }

  @Test
  public void removeAndReinsertMode() {
    Graph g = new Graph();
    Node[] v = nodes(g, 3);
    g.createEdge(v[0], v[1]);
    g.createEdge(v[1], v[2]);
    String before = edgeSet(g, v);
    GraphHider h = new GraphHider(g);
    // the flag is stored inverted: true makes the hider remove and reinsert
    h.setFireGraphEventsEnabled(true);
    assertTrue(h.isFireGraphEventsEnabled());
    h.hide(v[1]);
    // In remove mode, hiding b also takes out both of its edges.
    assertEquals(0, g.E());
    assertEquals(2, g.N());
    h.unhideAll();
    assertEquals(before, edgeSet(g, v));
  }

  @Test
  public void hidingANodeNotInTheGraphDoesNothing() {
    Graph g = new Graph();
    Node[] v = nodes(g, 2);
    // The node is removed before the hider exists, so the hider never saw it.
    g.removeNode(v[1]);
    GraphHider h = new GraphHider(g);
    h.hide(v[1]);
    assertFalse(h.hiddenNodes().ok());
    // unhideAll must not bring back a node that the hider never hid
    h.unhideAll();
    assertEquals(1, g.N());
  }
}
