/*
 * Tests GraphConnectivity on small graphs: biconnectedComponents writes a component index into an
 * edge map, marks articulation points in a node map and returns the component count,
 * toEdgeListArray groups edges by that index, and connectedComponents numbers nodes.
 */
package y.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeMap;

public class GraphConnectivityTest {
  @Test
  public void biconnectedComponentsOfCycleWithTail() {
    // triangle a,b,c with the tail c-d-e and a self-loop at e
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode(), e = g.createNode();
    Edge ab = g.createEdge(a, b), bc = g.createEdge(b, c), ca = g.createEdge(c, a);
    Edge cd = g.createEdge(c, d), ed = g.createEdge(e, d), loop = g.createEdge(e, e);
    EdgeMap comp = g.createEdgeMap();
    NodeMap art = g.createNodeMap();
    // Three components: the triangle, the edge cd and the edge ed; the self-loop belongs to none
    // and is given -1.
    int k = GraphConnectivity.biconnectedComponents(g, comp, art);
    assertEquals(3, k);
    assertEquals(comp.getInt(ab), comp.getInt(bc));
    assertEquals(comp.getInt(ab), comp.getInt(ca));
    assertTrue(comp.getInt(cd) != comp.getInt(ab) && comp.getInt(cd) != comp.getInt(ed));
    assertEquals(-1, comp.getInt(loop));
    // c joins the triangle to cd, and d joins cd to ed; a, b and the loop's node e are not
    // articulation points.
    assertTrue(art.getBool(c) && art.getBool(d));
    assertFalse(art.getBool(a) || art.getBool(b) || art.getBool(e));

    EdgeList[] lists = GraphConnectivity.toEdgeListArray(g, comp, k);
    assertEquals(3, lists[comp.getInt(ab)].size());
    assertEquals(cd, lists[comp.getInt(cd)].firstEdge());
    assertEquals(1, lists[comp.getInt(ed)].size());
  }

  @Test
  public void biconnectedRootIsArticulationOnlyWithTwoChildren() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    g.createEdge(a, b);
    g.createEdge(a, c);
    NodeMap art = g.createNodeMap();
    // Each of a's two edges is its own component, so a separates b from c, while the leaf b
    // separates nothing.
    assertEquals(2, GraphConnectivity.biconnectedComponents(g, g.createEdgeMap(), art));
    assertTrue(art.getBool(a));
    assertFalse(art.getBool(b));
  }

  @Test
  public void connectedComponentsNumberedInNodeOrder() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    // Only c and a are joined; components are numbered in node order by their first node, giving a
    // 0, b 1 and d 2.
    g.createEdge(c, a);
    NodeMap comp = g.createNodeMap();
    assertEquals(3, GraphConnectivity.connectedComponents(g, comp));
    assertEquals(0, comp.getInt(a));
    assertEquals(1, comp.getInt(b));
    assertEquals(0, comp.getInt(c));
    assertEquals(2, comp.getInt(d));
    // Read as an object, the stored index comes back as an Integer.
    assertEquals(new Integer(2), comp.get(d));
  }
}
