/*
 * Tests BusRouter: grouping edges into buses with createBuses, and laying their paths onto a
 * backbone with buildSubgraphFromEdges. It also runs full layouts in which busIds supplies one
 * descriptor per bus edge through EDGE_DESCRIPTOR_DPKEY. The layout tests measure overlap by
 * sampling path points, require different buses to share no segment, and check that a larger
 * minimum backbone degree drops lines serving one node.
 */
package y.layout.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static y.layout.router.RouterTestSupport.assertRouted;
import static y.layout.router.RouterTestSupport.crosses;
import static y.layout.router.RouterTestSupport.node;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;

public class BusRouterTest {
  DefaultLayoutGraph g = new DefaultLayoutGraph();
  /**
   * Holds a BusDescriptor for each edge made by busEdge. It must be registered as a data provider
   * before doLayout, and edges without an entry, like plain, are not bus edges.
   */
  EdgeMap busIds = g.createEdgeMap();

  Node at(double x, double y) {
    Node v = g.createNode();
    g.setSize(v, 10, 10);
    g.setCenter(v, x, y);
    return v;
  }

  @Test
  public void rebuildsBusPathsOnTheBackbone() {
    Node a = at(0, 0);
    Node b = at(100, 0);
    Node c = at(50, 100);
    Node d = at(300, 300);
    // the backbone: a-b along y = 0 and a branch down to c
    EdgeList backbone = new EdgeList();
    backbone.add(g.createEdge(a, b));
    Edge branch = g.createEdge(at(50, 0), c);
    backbone.add(branch);
    // bus edges sharing the end point of a form one bus; d is off the backbone
    Edge ab = g.createEdge(a, b);
    Edge ac = g.createEdge(a, c);
    Edge ad = g.createEdge(a, d);
    Edge far = g.createEdge(d, at(400, 300));
    EdgeList busEdges = new EdgeList();
    busEdges.add(ab);
    busEdges.add(ac);
    busEdges.add(ad);
    busEdges.add(far);
    // ab, ac and ad share a's end point, and far shares d's point with ad, so all four edges chain
    // into a single bus.
    BusRouter.Bus[] buses = BusRouter.createBuses(g, busEdges.edges(), null);
    assertEquals(1, buses.length); // ad and far share the point of d
    assertEquals(new Integer(0), ((BusDescriptor) buses[0].createDescriptor()).getID());

    // ad and far cannot reach the backbone because d lies at (300,300), so they come back as
    // unconnected in input order. ab runs along y 0 through the branch start (50,0), and ac turns
    // down there to c.
    EdgeList unconnected = BusRepresentations.buildSubgraphFromEdges(buses[0], backbone, null);
    assertEquals(Arrays.asList(new Edge[] {ad, far}), Arrays.asList(unconnected.toEdgeArray()));
    assertEquals(Arrays.asList(new YPoint[] {new YPoint(0, 0), new YPoint(50, 0), new YPoint(100, 0)}),
        Arrays.asList(g.getPath(ab).toArray()));
    assertEquals(Arrays.asList(new YPoint[] {new YPoint(0, 0), new YPoint(50, 0), new YPoint(50, 100)}),
        Arrays.asList(g.getPath(ac).toArray()));
  }

  @Test
  public void keptPathsTakeInBackboneBranchesOffThePaths() {
    Node a = at(0, 0);
    Node b = at(200, 0);
    // the backbone a-b with a branch down from (100, 0) that bends at (100, 100); its second
    // edge has no end on the restored path
    EdgeList backbone = new EdgeList();
    backbone.add(g.createEdge(a, b));
    // The branch starts at (100,0), bends at (100,100) and ends at (150,100), off the straight
    // path from a to b.
    Edge branch = g.createEdge(at(100, 0), at(150, 100));
    g.getEdgeLayout(branch).addPoint(100, 100);
    backbone.add(branch);
    Edge ab = g.createEdge(a, b);
    BusRouter.Bus[] buses = BusRouter.createBuses(g, new EdgeList(ab).edges(), null);
    assertTrue(BusRepresentations.buildSubgraphFromEdges(buses[0], backbone, null).isEmpty());
    // The empty result means ab was connected. Its path takes the whole branch in as a detour
    // there and back between (100,0) and (150,100) before going on to b.
    assertEquals(Arrays.asList(new YPoint[] {new YPoint(0, 0), new YPoint(100, 0), new YPoint(100, 100),
        new YPoint(150, 100), new YPoint(100, 100), new YPoint(100, 0), new YPoint(200, 0)}),
        Arrays.asList(g.getPath(ab).toArray()));
  }

  /**
   * Edges given the same id string belong to one bus.
   */
  Edge busEdge(Node s, Node t, String id) {
    Edge e = g.createEdge(s, t);
    busIds.set(e, new BusDescriptor(id, false, null, null));
    return e;
  }

  /** Returns the length of the union of the (orthogonal, integer) path segments. */
  double union(Edge[] edges) {
    // Each segment is sampled at offsets 0.5, 1.5 and so on, and the samples go into a set, so
    // overlapping segments count once. For example, (0,0)-(3,0) adds (0.5,0), (1.5,0) and (2.5,0),
    // which is 3, its length. This relies on integer-length, axis-aligned segments so that shared
    // stretches give equal points.
    Set covered = new HashSet();
    for (int k = 0; k < edges.length; k++) {
      YPoint[] p = g.getPath(edges[k]).toArray();
      for (int i = 1; i < p.length; i++) {
        double len = YPoint.distance(p[i - 1], p[i]);
        for (double t = 0.5; t < len; t++) {
          covered.add(new YPoint(p[i - 1].x + (p[i].x - p[i - 1].x) * t / len,
              p[i - 1].y + (p[i].y - p[i - 1].y) * t / len));
        }
      }
    }
    return covered.size();
  }

  double sum(Edge[] edges) {
    // Adds the full path lengths, so shared stretches count once per edge. A union below 0.6 of
    // this sum means at least 40 percent of bus a's length is shared.
    double sum = 0;
    for (int k = 0; k < edges.length; k++) {
      sum += g.getPath(edges[k]).calculateLength();
    }
    return sum;
  }

  @Test
  public void edgesOfABusShareTheBackbone() {
    Node[] n = {at(0, 0), at(200, 0), at(400, 0), at(0, 200), at(200, 200), at(400, 200), at(100, 400),
        at(300, 400), at(600, 100), at(600, 300)};
    Edge[] a = {busEdge(n[0], n[1], "a"), busEdge(n[0], n[2], "a"), busEdge(n[0], n[3], "a"),
        busEdge(n[3], n[4], "a"), busEdge(n[4], n[5], "a")};
    // The bend makes a[0]'s input path diagonal, yet assertRouted below is still expected to hold
    // for it.
    g.getEdgeLayout(a[0]).addPoint(50, 77); // a diagonal input path
    Edge[] b = {busEdge(n[6], n[7], "b"), busEdge(n[6], n[1], "b"), busEdge(n[7], n[5], "b")};
    busEdge(n[8], n[9], "c"); // a bus of one edge
    // plain has no descriptor, and the test expects its bend at (500,50) to survive the layout.
    Edge plain = g.createEdge(n[2], n[8]);
    g.getEdgeLayout(plain).addPoint(500, 50);
    g.addDataProvider(BusRouter.EDGE_DESCRIPTOR_DPKEY, busIds);
    new BusRouter().doLayout(g);

    // Still ten nodes, so the layout leaves no helper nodes in the graph.
    assertEquals(10, g.N());
    assertEquals(new YPoint(500, 50), g.getPath(plain).toArray()[1]);
    EdgeList routed = new EdgeList(g.edges());
    routed.remove(plain);
    for (int k = 0; k < routed.size(); k++) {
      Edge e = (Edge) routed.get(k);
      assertRouted(g, e);
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        assertFalse(crosses(g, e, nc.node()));
      }
    }
    assertTrue(union(a) < 0.6 * sum(a));
    assertTrue(union(b) < 0.7 * sum(b));
    Edge[] both = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, both, a.length, b.length);
    // The union of both buses equals the sum of their unions only if no sampled point lies on a
    // path of each bus.
    assertEquals(union(a) + union(b), union(both), 0); // the buses share no segment
  }

  @Test
  public void aLaterBusDoesNotRunAlongAnEarlierOne() {
    Node[] n = {node(g, 510, 470, 40, 30), node(g, 110, 320, 30, 50), node(g, 200, 200, 50, 40),
        node(g, 540, 90, 50, 40), node(g, 300, 410, 60, 50), node(g, 430, 370, 60, 40)};
    node(g, 200, 430, 30, 40); // on no bus
    Edge[] a = {busEdge(n[0], n[1], "A"), busEdge(n[0], n[2], "A"), busEdge(n[0], n[3], "A")};
    // Bus B shares n[3] with bus A, yet its segments must not run along any of A's.
    Edge[] b = {busEdge(n[4], n[5], "B"), busEdge(n[3], n[5], "B")};
    g.addDataProvider(BusRouter.EDGE_DESCRIPTOR_DPKEY, busIds);
    new BusRouter().doLayout(g);
    assertRouted(g, b[0]);
    assertEquals(union(a) + union(b), union(new Edge[] {a[0], a[1], a[2], b[0], b[1]}), 0);
  }

  @Test
  public void minBackboneDegreeDropsLinesThatServeFewNodes() {
    Node a = at(0, 0);
    Node b = at(300, 0);
    Node c = at(150, 80);
    // a, b and c form one bus of three edges, a triangle.
    busEdge(a, b, "a");
    Edge ac = busEdge(a, c, "a");
    busEdge(b, c, "a");
    g.addDataProvider(BusRouter.EDGE_DESCRIPTOR_DPKEY, busIds);
    BusRouter router = new BusRouter();
    router.doLayout(g);
    // a and b hang on a horizontal line at y 40, c on a vertical line of its own
    YPoint[] p = g.getPath(ac).toArray();
    assertTrue(p[p.length - 2].y > 40);
    // The same router is run again on the graph it has just routed, now with a minimum degree of
    // 2.
    router.setMinBackboneDegree(2);
    router.doLayout(g);
    // the vertical line serves one node only and is dropped: c hangs on the line at y 40
    p = g.getPath(ac).toArray();
    assertEquals(new YPoint(150, 40), p[p.length - 2]);
  }
}
