package y.layout.router;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeList;
import y.base.Node;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;

public class BusRouterTest {
  DefaultLayoutGraph g = new DefaultLayoutGraph();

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
    BusRouter._e[] buses = BusRouter.b(g, busEdges.edges(), null);
    assertEquals(1, buses.length); // ad and far share the point of d
    assertEquals(new Integer(0), ((BusDescriptor) buses[0].b()).getID());

    EdgeList unconnected = BusRepresentations.buildSubgraphFromEdges(buses[0], backbone, null);
    assertEquals(Arrays.asList(new Edge[] {ad, far}), Arrays.asList(unconnected.toEdgeArray()));
    assertEquals(Arrays.asList(new YPoint[] {new YPoint(0, 0), new YPoint(50, 0), new YPoint(100, 0)}),
        Arrays.asList(g.getPath(ab).toArray()));
    assertEquals(Arrays.asList(new YPoint[] {new YPoint(0, 0), new YPoint(50, 0), new YPoint(50, 100)}),
        Arrays.asList(g.getPath(ac).toArray()));
  }
}
