package y.layout.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static y.layout.router.RouterTestSupport.assertOrthogonal;
import static y.layout.router.RouterTestSupport.node;

import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.YList;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.layout.PortCandidateSet;

public class BackboneRouterTest {
  DefaultLayoutGraph g = new DefaultLayoutGraph();
  OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
  BusRouter.BusGroup group = new BusRouter.BusGroup(g);
  List busNodes = new YList();

  BusNode bus(double x, double y, double w, double h, boolean penalty) {
    Node v = node(g, x, y, w, h);
    BusNode bn = new BusNode(v, new Rectangle2D.Double(x, y, w, h), w > h, penalty);
    busNodes.add(bn);
    return bn;
  }

  BusRouter.BusRoute route(double x, double y) {
    BusRouter.BusRoute r = new BusRouter.BusRoute(node(g, x, y, 20, 20), null, false);
    group.getRoutes().add(r);
    return r;
  }

  @Test
  public void routesTheBackboneOfAGroup() {
    BusNode top = bus(0, 100, 200, 4, false);
    BusNode right = bus(400, 0, 4, 300, false);
    BusNode far = bus(2000, 2000, 100, 4, true);
    route(20, 0);
    route(150, 200);
    route(300, 250);
    BackboneRouter bbr = new BackboneRouter(new AbstractLayoutStage(router) {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }

      public void doLayout(LayoutGraph graph) {
        doLayoutCore(graph);
      }
    });
    bbr.setBendCost(10);
    bbr.setMinBackboneDegree(1);
    NodeList ports = bbr.routeBackbone(group, busNodes);

    // the far bus node serves no route and is gone; the others are linked by one edge
    assertEquals(2, busNodes.size());
    assertFalse(g.contains(far.getNode()));
    for (Iterator it = group.getRoutes().iterator(); it.hasNext(); ) {
      BusRouter.BusRoute r = (BusRouter.BusRoute) it.next();
      Node v = r.getRouteNode();
      assertEquals(1, v.inDegree());
      Edge e = v.firstInEdge();
      assertOrthogonal(g, e);
      assertEquals(BusRouter.normalizePoint(g.getTargetPointAbs(e)), r.getConnectionPoint());
      assertTrue(ports.contains(e.source()));
    }
    // every port node sits on the line of its bus
    int onTop = 0;
    int onRight = 0;
    for (NodeCursor nc = ports.nodes(); nc.ok(); nc.next()) {
      YPoint p = g.getCenter(nc.node());
      if (p.y == top.getCoordinate() && p.x >= 0 && p.x <= 200) {
        onTop++;
      } else if (p.x == right.getCoordinate() && p.y >= 0 && p.y <= 300) {
        onRight++;
      }
    }
    assertEquals(ports.size(), onTop + onRight);
    assertTrue(onTop >= 2 && onRight >= 2);
    assertEquals(0, top.getNode().degree());
    assertEquals(0, right.getNode().degree());
    assertTrue(g.getDataProvider(PortCandidateSet.NODE_DP_KEY) == null);
  }

  @Test
  public void prunedRoutesCountForTheirNewBestBusNode() {
    BusNode left = bus(0, 0, 200, 4, false);
    BusNode right = bus(1000, 0, 200, 4, false);
    BusNode middle = bus(500, 0, 100, 4, false);
    route(50, 100);
    route(150, 100);
    route(1100, 100);
    route(650, 100); // best on the middle bus node, next best on the right one
    BackboneRouter bbr = new BackboneRouter(router);
    bbr.setMinBackboneDegree(2);
    bbr.routeBackbone(group, busNodes);
    // the middle bus node serves one route and is pruned; the right one then serves two
    assertEquals(2, busNodes.size());
    assertFalse(g.contains(middle.getNode()));
    assertTrue(busNodes.contains(left) && busNodes.contains(right));
  }

  @Test
  public void busNodesLeaveOnlyAtTheirPortCandidates() {
    // a thick bus whose right side spans y 0..20; the route's left side starts at y 15, and the
    // second route puts a grid line at y 17 that both sides share
    bus(0, 0, 100, 20, false);
    BusRouter.BusRoute near = route(200, 15);
    route(400, 7);
    new BackboneRouter(router).routeBackbone(group, busNodes);
    // the east candidate is at the middle of the bus, so the edge does not run straight at y 17
    // (which the clamping would then pull to y 10, off the route node)
    Edge e = near.getRouteNode().firstInEdge();
    RouterTestSupport.assertOnBorder(g, g.getTargetPointAbs(e), near.getRouteNode());
    assertOrthogonal(g, e);
  }

  @Test
  public void crossingBusNodesMeetAtTheirIntersection() {
    bus(0, 100, 200, 4, false);
    bus(100, 0, 4, 200, false);
    route(20, 130);
    route(130, 20);
    NodeList ports = new BackboneRouter(router).routeBackbone(group, busNodes);
    assertEquals(2, busNodes.size());
    boolean meet = false;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (ports.contains(e.source()) && ports.contains(e.target())
          && g.getCenter(e.source()).equals(new YPoint(102, 102))) {
        meet = true;
      }
    }
    assertTrue(meet); // the two buses are linked at (102, 102)
  }

  @Test
  public void needsAnOrthogonalRouterInTheChain() {
    try {
      new BackboneRouter(new AbstractLayoutStage() {
        public boolean canLayout(LayoutGraph graph) {
          return true;
        }

        public void doLayout(LayoutGraph graph) {
        }
      });
      fail();
    } catch (IllegalArgumentException expected) {
      assertSame(null, BackboneRouter.findOrthogonalRouter(null));
    }
  }
}
