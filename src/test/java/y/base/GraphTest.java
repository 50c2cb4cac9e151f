package y.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.junit.Test;

/**
 * Rules of the graph core that the layout code rests on.
 */
public class GraphTest {

  /** Orders int[] by the first entry, but values at most 1 apart count as equal (not transitive). */
  static final class ToleranceOrder implements Comparator {
    public int compare(Object o1, Object o2) {
      int a = ((int[]) o1)[0];
      int b = ((int[]) o2)[0];
      // Not transitive: 1 and 2 compare equal, and so do 2 and 3, but 1 and 3 do not.
      return Math.abs(a - b) <= 1 ? 0 : (a < b ? -1 : 1);
    }
  }

  /**
   * Writes the out-list as concatenated edge indices, e.g. "012". This reads unambiguously only
   * while indices stay below 10.
   */
  private static String outList(Node v) {
    StringBuffer sb = new StringBuffer();
    for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
      sb.append(ec.edge().index());
    }
    return sb.toString();
  }

  /**
   * Walks the in-list through the edge links instead of a cursor.
   */
  private static String inList(Node v) {
    StringBuffer sb = new StringBuffer();
    for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
      sb.append(e.index());
    }
    return sb.toString();
  }

  /**
   * Writes each present node as its letter in names plus its current index, in graph order. Hidden
   * or removed nodes do not appear.
   */
  private static String nodeOrder(Graph g, Node[] names) {
    StringBuffer sb = new StringBuffer();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      for (int i = 0; i < names.length; i++) {
        if (names[i] == nc.node()) {
          sb.append((char) ('a' + i)).append(nc.node().index());
        }
      }
    }
    return sb.toString();
  }

  @Test
  public void hideAndUnhideKeepIndicesDenseAndAppend() {
    Graph g = new Graph();
    Node a = g.createNode();
    Node b = g.createNode();
    Node c = g.createNode();
    Node d = g.createNode();
    Node[] names = {a, b, c, d};
    Edge ab = g.createEdge(a, b);
    Edge ac = g.createEdge(a, c);
    Edge ad = g.createEdge(a, d);

    g.hide(ab);
    assertNull(ab.getGraph());
    assertFalse(g.contains(ab));
    assertEquals(2, g.E());
    // ac and ad moved down to indices 0 and 1 when ab left.
    assertEquals("01", outList(a));
    assertEquals(0, b.inDegree());
    // an unhidden edge comes back at the end of the edge list and of its incidence lists
    g.unhide(ab);
    assertSame(g, ab.getGraph());
    // ab was at index 0 when hidden and is back at index 2, so the edge index does not survive
    // hide and unhide.
    assertEquals(2, ab.index());
    assertEquals("012", outList(a));
    assertSame(ab, a.lastOutEdge());

    // hiding a node takes its edges along; the indices of the rest close the gap
    g.hide(b);
    assertNull(b.getGraph());
    assertNull(ab.getGraph());
    assertEquals("a0c1d2", nodeOrder(g, names));
    assertEquals(2, g.E());
    // unhide restores only the node, at the end
    g.unhide(b);
    assertEquals("a0c1d2b3", nodeOrder(g, names));
    assertEquals(0, b.degree());
    g.unhide(ab);
    assertEquals(3, a.outDegree());

    // remove and reinsert behave the same way; hiding or removing a removed element changes nothing
    g.removeNode(a);
    // a is already out of the graph, so these three calls must leave g unchanged.
    g.hide(a);
    g.removeNode(a);
    g.removeEdge(ab);
    // Removing a took ac and ad along, and ab was already gone.
    assertEquals(0, g.E());
    assertEquals("c0d1b2", nodeOrder(g, names));
    g.reInsertNode(a);
    g.reInsertEdge(ad);
    assertEquals("c0d1b2a3", nodeOrder(g, names));
    // ad is the first edge back, so it gets index 0, although it had index 2 before.
    assertEquals(0, ad.index());
    assertTrue(g.containsEdge(a, d));
    // Edges are directed, so containsEdge(d, a) does not find a->d.
    assertFalse(g.containsEdge(d, a));
  }

  @Test
  public void reverseAndChangeEdgeKeepIdentityIndexAndData() {
    Graph g = new Graph();
    Node a = g.createNode();
    Node b = g.createNode();
    Node c = g.createNode();
    Edge e0 = g.createEdge(a, b);
    Edge e1 = g.createEdge(b, a);
    Edge e2 = g.createEdge(a, c);
    EdgeMap m = g.createEdgeMap();
    m.setInt(e0, 7);

    g.reverseEdge(e0);
    assertSame(b, e0.source());
    assertSame(a, e0.target());
    assertEquals(0, e0.index());
    assertEquals(7, m.getInt(e0));
    // e0 keeps its place at the head of the edge list; only its incidence lists change.
    assertSame(e0, g.firstEdge());
    // appended to the lists of its new ends
    assertEquals("10", outList(b));
    assertEquals("10", inList(a));
    assertEquals("2", outList(a));

    g.changeEdge(e0, c, b);
    assertSame(c, e0.source());
    assertSame(b, e0.target());
    assertEquals(0, e0.index());
    assertEquals(new Integer(7), m.get(e0));
    // e0 has left b's out-list and a's in-list, which leaves e1 alone in both.
    assertEquals("1", outList(b));
    assertEquals("1", inList(a));

    // positional: source of e1, target of e2, BEFORE (1) e1 in the out-list, AFTER (0) e2 in the in-list
    Edge e3 = g.createEdge(b, c);
    g.changeEdge(e0, e1, e2, 1, 0);
    assertSame(b, e0.source());
    assertSame(c, e0.target());
    // b's out-list was e1, e3, and e0 goes in front of e1.
    assertEquals("013", outList(b));
    // c's in-list was e2, e3, and e0 goes right after e2.
    assertEquals("203", inList(c));
    assertEquals(0, c.outDegree());
    assertEquals(3, e3.index());

    // DefaultLayerSequencer.sortNodeEdges: the last in-edge goes before the first one; its
    // source has no other out-edge, so prevOutEdge() is null and the source stays
    Node t = g.createNode();
    Edge first = g.createEdge(a, t);
    Edge last = g.createEdge(g.createNode(), t);
    Node s = last.source();
    g.changeEdge(last, last.prevOutEdge(), first, 0, 1);
    assertSame(s, last.source());
    assertSame(last, t.firstInEdge());
    assertSame(first, last.nextInEdge());
    assertEquals(1, s.outDegree());
  }

  @Test
  public void positionalCreateEdge() {
    Graph g = new Graph();
    Node v = g.createNode();
    Node w = g.createNode();
    Edge e0 = g.createEdge(v, w);
    Edge e1 = g.createEdge(v, w);
    // AFTER (0) e0 in v's out-list; null in-list reference appends
    Edge e2 = g.createEdge(v, e0, w, null, 0, 0);
    assertEquals("021", outList(v));
    assertEquals("012", inList(w));
    // BEFORE (1) e0 in the out-list, BEFORE e1 in the in-list
    Edge e3 = g.createEdge(v, e0, w, e1, 1, 1);
    assertEquals("3021", outList(v));
    assertEquals("0312", inList(w));
    assertSame(e3, g.lastEdge());
    assertSame(e3, v.firstOutEdge());
    assertSame(e2, e0.nextOutEdge());
    // w's in-list is now 0, 3, 1, 2. Only e3 is followed by e1, so getEdge(v) must yield e3 here.
    assertSame(e1, w.getEdge(v).nextInEdge());
  }

  @Test
  public void cursorsSurviveRemovalOfCurrentElement() {
    Graph g = new Graph();
    Node a = g.createNode();
    Node b = g.createNode();
    Node c = g.createNode();
    g.createEdge(a, b);
    Edge loop = g.createEdge(a, a);
    g.createEdge(b, a);
    g.createEdge(c, a);

    // a self-loop is seen twice from its node; hiding the current edge does not stop the walk
    int seen = 0;
    for (EdgeCursor ec = a.edges(); ec.ok(); ec.next()) {
      seen++;
      if (ec.edge() != loop) {
        g.hide(ec.edge());
      }
    }
    // The walk covers out-edges ab and loop, then in-edges loop, ba and ca: five steps, with the
    // loop seen twice.
    assertEquals(5, seen);
    assertEquals(1, g.E());
    // Only the loop is left, and it counts twice in a's degree.
    assertEquals(2, a.degree());

    // removing every edge while walking the edge list
    g.createEdge(b, c);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      g.removeEdge(ec.edge());
    }
    assertEquals(0, g.E());

    // hiding every node while walking the node list
    int visited = 0;
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      g.hide(nc.node());
      visited++;
    }
    // All three nodes are reached, although each is hidden while it is current.
    assertEquals(3, visited);
    assertTrue(g.isEmpty());

    // a list cursor steps on after removeAt, and prev() runs off the front
    NodeList l = new NodeList();
    l.add(a);
    l.add(b);
    l.add(c);
    NodeCursor lc = l.nodes();
    lc.next();
    // This removes b, where the cursor stands; next() then goes on to c.
    l.removeAt(lc);
    lc.next();
    assertSame(c, lc.node());
    lc.prev();
    // From c, the first prev() reaches a and the second leaves the list.
    lc.prev();
    assertFalse(lc.ok());
    assertEquals(2, l.size());

    // a cyclic out-edge walk from a given start
    Graph h = new Graph();
    Node v = h.createNode();
    Edge f0 = h.createEdge(v, h.createNode());
    Edge f1 = h.createEdge(v, h.createNode());
    EdgeCursor ec = v.outEdges(f1);
    // f1 is the last out-edge, so cyclicNext wraps to the first one, f0.
    ec.cyclicNext();
    assertSame(f0, ec.edge());
  }

  @Test
  public void yListCellsSplicingAndStableSort() {
    YList l = new YList();
    ListCell c1 = l.addLast("b");
    ListCell c0 = l.push("a");
    // The list is now a, b, c.
    ListCell c2 = l.insertAfter("c", c1);
    // a removed cell keeps its links, so a walk can go on from it
    l.removeCell(c1);
    assertSame(c2, c1.succ());
    assertSame(c0, c1.pred());
    assertEquals("[a, c]", l.toString());
    // The cyclic successor of the last cell is the first.
    assertSame(c0, l.cyclicSucc(c2));
    assertSame(c2, l.cyclicPred(c0));

    // addLastCell only relinks: the cell is taken over from another list without removing it there
    YList other = new YList();
    ListCell x = other.addLast("x");
    l.addLastCell(x);
    assertEquals("[a, c, x]", l.toString());
    assertSame(x, l.lastCell());
    l.addFirstCell(c1);
    assertEquals("[b, a, c, x]", l.toString());

    // splice moves all cells and empties the other list
    YList tail = new YList();
    tail.add("y");
    tail.add("z");
    l.splice(tail);
    assertTrue(tail.isEmpty());
    assertEquals(6, l.size());
    assertEquals("z", l.popLast());
    l.reverse();
    assertEquals("[y, x, c, a, b]", l.toString());
    assertEquals("y", l.pop());
    // After pop the list is [x, c, a, b], so "a" sits at index 2.
    assertEquals(2, l.indexOf("a"));

    // java.util.List use, sorted through Collections.sort: stable and without errors
    // for a comparator that is not transitive; cells move with their elements
    YList s = new YList();
    int[][] keys = {{3, 0}, {2, 1}, {1, 2}, {3, 3}, {7, 4}, {5, 5}};
    ListCell seven = null;
    for (int i = 0; i < keys.length; i++) {
      ListCell cell = s.addLast(keys[i]);
      if (keys[i][0] == 7) {
        seven = cell;
      }
    }
    // Only 7 and 5 are more than 1 apart, so only they swap. First entries 3,2,1,3,7,5 become
    // 3,2,1,3,5,7, and the second entries read "012354".
    Collections.sort(s, new ToleranceOrder());
    StringBuffer sb = new StringBuffer();
    for (Iterator it = s.iterator(); it.hasNext();) {
      sb.append(((int[]) it.next())[1]);
    }
    assertEquals("012354", sb.toString());
    assertSame(seven, s.lastCell());
    assertEquals(2, ((int[]) s.get(1))[0]);
  }

  @Test
  public void sortEdgesIsStableForPartialOrders() {
    Graph g = new Graph();
    Node v = g.createNode();
    final EdgeMap key = g.createEdgeMap();
    int[] k = {3, 2, 1, 3};
    // Each round adds two edges. v's out-edges get the even indices 0, 2, 4, 6 with keys 3, 2, 1,
    // 3, and the in-edges get the odd ones.
    for (int i = 0; i < k.length; i++) {
      Edge e = g.createEdge(v, g.createNode());
      key.setInt(e, k[i]);
      g.createEdge(e.target(), v);
    }
    Comparator tolerance = new Comparator() {
      public int compare(Object o1, Object o2) {
        int a = key.getInt(o1);
        int b = key.getInt(o2);
        return Math.abs(a - b) <= 1 ? 0 : (a < b ? -1 : 1);
      }
    };
    String before = inList(v);
    // a null comparator leaves that side alone
    g.sortEdges(null, tolerance);
    // Only keys 1 and 3 compare as different. So edge 4 (key 1) moves in front of both key-3
    // edges, while edge 2 (key 2) stays behind edge 0: keys 1, 3, 2, 3.
    assertEquals("4026", outList(v));
    assertEquals(before, inList(v));
  }

  @Test
  public void mapValuesFollowTheElement() {
    Graph g = new Graph();
    Node a = g.createNode();
    Node b = g.createNode();
    NodeMap m = g.createNodeMap();
    m.setInt(a, 3);
    m.setBool(b, true);
    // A value set as int comes back as an Integer from get and as 3.0 from getDouble.
    assertEquals(new Integer(3), m.get(a));
    assertEquals(3.0, m.getDouble(a), 0);
    g.removeNode(a);
    // Removing a shifts b to index 0, yet b's value stays with b.
    assertEquals(0, b.index());
    assertTrue(m.getBool(b));
    assertEquals(3, m.getInt(a));
    g.reInsertNode(a);
    assertEquals(3, m.getInt(a));
    // maps accept elements created later; missing values are null, 0 and false
    Node c = g.createNode();
    assertNull(m.get(c));
    assertFalse(m.getBool(c));
    assertEquals(0, m.getInt(c));
    m.setDouble(c, 1.5);
    assertEquals(1.5, m.getDouble(c), 0);
    g.disposeNodeMap(m);
  }
}
