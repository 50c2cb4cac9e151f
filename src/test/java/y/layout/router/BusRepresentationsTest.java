/*
 * Tests the conversions between a bus drawn with hub nodes and the same bus drawn as direct edges.
 * The fixture has two groups: a, b and c joined through hubs h1 and h2, and a separate edge from a
 * to d. It also has an isolated hub. The first test converts hubs to direct edges and back,
 * comparing the end-node sets before and after. The other two tests check the descriptors written
 * for a bool-only provider, and that a failed conversion leaves the graph unchanged.
 */
package y.layout.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static y.layout.router.RouterTestSupport.assertOrthogonal;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;
import y.util.DataProviderAdapter;

public class BusRepresentationsTest {
  DefaultLayoutGraph g = new DefaultLayoutGraph();
  /**
   * Field initializers and the initializer block run in textual order. So these nodes and the hub
   * map exist before the block marks the hubs and adds edges.
   */
  Node a = at(0, 0);
  Node b = at(0, 100);
  Node c = at(200, 50);
  Node d = at(-100, 0);
  Node h1 = at(50, 50);
  Node h2 = at(150, 50);
  Node lone = at(500, 500);
  NodeMap hubs = g.createNodeMap();

  {
    // The hub lone gets no edge, so it should form no group.
    hubs.setBool(h1, true);
    hubs.setBool(h2, true);
    hubs.setBool(lone, true);
    // a reaches h1 through a bend at (0,50) and b through a bend at (50,100). h1, h2 and c lie
    // straight on y 50, and a-d joins two non-hub nodes directly.
    edge(a, h1, new YPoint(0, 50));
    edge(b, h1, new YPoint(50, 100));
    edge(h1, h2, null);
    edge(h2, c, null);
    edge(a, d, null);
  }

  Node at(double x, double y) {
    Node v = g.createNode();
    g.setSize(v, 10, 10);
    g.setCenter(v, x, y);
    return v;
  }

  Edge edge(Node s, Node t, YPoint bend) {
    Edge e = g.createEdge(s, t);
    if (bend != null) {
      g.getEdgeLayout(e).addPoint(bend.x, bend.y);
    }
    return e;
  }

  /** The sets of end (non-hub) nodes of the edge groups. */
  static Set groups(EdgeList[] lists, DataProvider isHub) {
    // Each list yields the set of its non-hub end nodes, and the result is a set of these sets, so
    // the order of lists and edges does not matter. For example, a-h1, b-h1, h1-h2, h2-c yields
    // {a, b, c}.
    Set result = new HashSet();
    for (int i = 0; i < lists.length; i++) {
      Set ends = new HashSet();
      for (EdgeCursor ec = lists[i].edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        if (!isHub.getBool(e.source())) {
          ends.add(e.source());
        }
        if (!isHub.getBool(e.target())) {
          ends.add(e.target());
        }
      }
      result.add(ends);
    }
    return result;
  }

  Set set(Object[] items) {
    return new HashSet(Arrays.asList(items));
  }

  @Test
  public void hubConversionsRoundTripTheEdgeGroups() {
    EdgeList[] lists = BusRepresentations.toEdgeLists(g, hubs);
    assertEquals(2, lists.length); // the isolated hub forms no group
    Set before = groups(lists, hubs);
    assertEquals(set(new Object[] {set(new Object[] {a, d}), set(new Object[] {a, b, c})}), before);

    // hubs -> direct edges whose paths run along the hub tree
    EdgeMap descriptors = g.createEdgeMap();
    // With a-d among the four direct edges, the group of a, b and c yields three. Removing h1 and
    // h2 from the seven nodes leaves five, with lone kept.
    EdgeList direct = BusRepresentations.replaceHubsBySubgraph(g, hubs, descriptors);
    assertEquals(4, direct.size());
    int checked = 0;
    assertEquals(4, g.E());
    assertEquals(5, g.N()); // the hubs of the groups are gone
    for (EdgeCursor ec = direct.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      assertOrthogonal(g, e);
      assertTrue(descriptors.get(e) instanceof BusDescriptor);
      if (e.source() == a && e.target() == b) {
        // The path from a to b follows a's old bend (0,50), runs through the hub centre (50,50),
        // then follows b's bend (50,100) back to b.
        assertEquals(Arrays.asList(new YPoint[] {new YPoint(0, 0), new YPoint(0, 50), new YPoint(50, 50),
            new YPoint(50, 100), new YPoint(0, 100)}), Arrays.asList(g.getPath(e).toArray()));
        checked++;
      }
    }
    assertEquals(1, checked);

    // direct edges -> new hub trees, one per bus descriptor id
    final NodeMap own = g.createNodeMap();
    // Only the five nodes present now are marked. Any node that replaceSubgraphByHubs adds stays
    // unmarked, so newHubs reports it as a hub.
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      own.setBool(nc.node(), true);
    }
    EdgeMap newDescriptors = g.createEdgeMap();
    BusRepresentations.replaceSubgraphByHubs(g, direct.edges(), descriptors, newDescriptors);
    DataProvider newHubs = new DataProviderAdapter() {
      public boolean getBool(Object o) {
        return !own.getBool(o);
      }
    };
    Set after = groups(BusRepresentations.toEdgeLists(g, newHubs), newHubs);
    assertEquals(before, after);
    // the tree of a, b, c: hub (50,50) plus the two bends; the lone edge gets a middle node
    assertEquals(9, g.N());
    assertEquals(7, g.E());
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      assertOrthogonal(g, ec.edge());
      assertTrue(newDescriptors.get(ec.edge()) instanceof BusDescriptor);
    }
  }

  @Test
  public void boolProviderMarksTheNewEdgesAsBusEdges() {
    // the edge from a to d as its own bus; the provider only answers getBool
    EdgeList edges = new EdgeList(a.getEdgeTo(d));
    // This provider returns true for every object, so each edge the call creates is expected to
    // carry a descriptor flagged as a bus edge.
    DataProvider busEdge = new DataProviderAdapter() {
      public boolean getBool(Object o) {
        return true;
      }
    };
    EdgeMap newDescriptors = g.createEdgeMap();
    BusRepresentations.replaceSubgraphByHubs(g, edges.edges(), busEdge, newDescriptors);
    // Only edges created by the call get an entry in the new map, so counting the non-null entries
    // counts them.
    int marked = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Object desc = newDescriptors.get(ec.edge());
      if (desc != null) {
        assertTrue(((BusDescriptor) desc).isBusEdge());
        marked++;
      }
    }
    assertTrue(marked > 0);
  }

  @Test
  public void nonOrthogonalPathsLeaveTheGraphAsItWas() {
    // b sits at (0,100) and c at (200,50), so the straight edge between them is diagonal and
    // cannot become an orthogonal hub tree.
    Edge skew = g.createEdge(b, c);
    EdgeList edges = new EdgeList(skew);
    try {
      BusRepresentations.replaceSubgraphByHubs(g, edges.edges(), null, null);
      fail();
    } catch (IllegalStateException expected) {
      // undone
    }
    // Seven nodes and six edges (the five fixture edges plus skew) show that no hub node or split
    // edge is left after the exception.
    assertEquals(7, g.N());
    assertEquals(6, g.E());
    assertTrue(g.contains(skew));
  }
}
