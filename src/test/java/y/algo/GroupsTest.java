package y.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import y.base.Graph;
import y.base.Node;
import y.base.NodeMap;

public class GroupsTest {
  @Test
  public void articulationPointJoinsLargestComponent() {
    // triangle a,b,c with the tail c-d-e and the isolated node f
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode(), e = g.createNode();
    Node f = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    g.createEdge(c, a);
    g.createEdge(c, d);
    g.createEdge(d, e);
    NodeMap groups = g.createNodeMap();
    // Every node gets exactly one group; an articulation point goes into one of its components.
    Groups.biconnectedComponentGrouping(g, groups);
    assertEquals(groups.get(a), groups.get(b));
    assertEquals(groups.get(a), groups.get(c));
    // c, shared by the triangle and c-d, joins the larger triangle.
    assertFalse(groups.get(c).equals(groups.get(d)));
    // d lies in two one-edge components and joins one of them
    assertFalse(groups.get(d).equals(groups.get(a)));
    // The isolated f forms a group of its own.
    assertFalse(groups.get(f).equals(groups.get(a)) || groups.get(f).equals(groups.get(d))
        || groups.get(f).equals(groups.get(e)));
  }
}
