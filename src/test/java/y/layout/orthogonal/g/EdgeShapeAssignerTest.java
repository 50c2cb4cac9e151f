package y.layout.orthogonal.g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.layout.DefaultLayoutGraph;
import y.layout.orthogonal.c.OrthogonalRepresentation;
import y.layout.planar.PlanarInformation;
import y.util.DataProviders;
import y.util.Maps;

public class EdgeShapeAssignerTest {
  /** A representation as the core hands it over, with the maps the assigner is given. */
  static class Setup {
    /**
     * A fresh graph and empty maps per Setup, so tests share no state.
     */
    DefaultLayoutGraph graph = new DefaultLayoutGraph();
    EdgeMap reverse = Maps.createHashedEdgeMap();
    EdgeMap orientation = Maps.createHashedEdgeMap();
    EdgeMap fixed = Maps.createHashedEdgeMap();
    EdgeMap bendFlags = Maps.createHashedEdgeMap();
    NodeMap crossings = Maps.createHashedNodeMap();
    NodeMap firstOut = Maps.createHashedNodeMap();
    OrthogonalRepresentation rep;

    Node node() {
      return graph.createNode();
    }

    // an edge pair with the given orientation; the first edge of a node starts its upper run
    Edge pair(Node s, Node t, int dir) {
      // Both edges of a pair get the same orientation and point to each other through reverse.
      Edge e = graph.createEdge(s, t);
      Edge r = graph.createEdge(t, s);
      reverse.set(e, r);
      reverse.set(r, e);
      orientation.setInt(e, dir);
      orientation.setInt(r, dir);
      // Only a node's first pair sets firstOut; later pairs do not replace it.
      if (firstOut.get(s) == null) {
        firstOut.set(s, e);
      }
      if (firstOut.get(t) == null) {
        firstOut.set(t, r);
      }
      return e;
    }

    EdgeShapeAssigner run() {
      // The representation is built from the graph at the time of run, so all pairs must be added
      // first.
      rep = new OrthogonalRepresentation(graph, new PlanarInformation(graph), reverse, crossings);
      EdgeShapeAssigner esa = new EdgeShapeAssigner();
      esa.setLayouter(rep);
      esa.setOrthoInfo(new y.layout.orthogonal.g.b.OrthogonalInfo(orientation,
          DataProviders.createConstantDataProvider(null), firstOut));
      esa.setBendFlags(bendFlags);
      esa.setSharedFlags(Maps.createHashedEdgeMap());
      esa.setMarkedFlags(Maps.createHashedEdgeMap());
      esa.setNodeFlags(Maps.createHashedNodeMap());
      esa.setFixedEdges(fixed);
      // Runs after every setter above, since the shapes depend on all these maps.
      esa.assignShapes();
      return esa;
    }
  }

  @Test
  public void shapesAreAssignedAndBendsBecomeNodes() {
    Setup s = new Setup();
    Node n = s.node();
    Edge e0 = s.pair(n, s.node(), 1);
    Edge e2 = s.pair(n, s.node(), 1);
    Edge e4 = s.pair(n, s.node(), 1);
    // Only e4 has an explicit bend flag; e0 and e2 have none.
    s.bendFlags.setBool(e4, false);
    EdgeShapeAssigner esa = s.run();
    // the upper run at n turns left, goes straight, turns right: two bends
    assertEquals(2, esa.getNumBends());
    // Four nodes plus two bend nodes. Each bend splits one pair, adding one edge per direction: 6
    // + 2 * 2 = 10 edges.
    assertEquals(6, s.graph.N());
    int bendNodes = 0;
    for (NodeCursor nc = s.graph.nodes(); nc.ok(); nc.next()) {
      bendNodes += s.rep.isBendNode(nc.node()) ? 1 : 0;
    }
    assertEquals(2, bendNodes);
    // e2, the middle pair, carries both bends.
    assertEquals("^_", s.rep.getShape(e2));
    assertEquals("^", s.rep.getShape(e0));
    assertEquals("^", s.rep.getShape(e4));
    // the subdivision handler gave the new pieces the values of the split edges
    assertEquals(10, s.graph.E());
    // e4's target is now a bend node, and its first out edge is one of the new pieces.
    assertNotNull(s.bendFlags.get(e4.target().firstOutEdge()));
  }

  // a - b without orientation between two horizontal edges: both ends turn left, a jog
  private static Setup jog(boolean bent) {
    Setup s = new Setup();
    Node a = s.node();
    Node b = s.node();
    // a's first pair is the horizontal a-x; firstOut is then moved to ab below so ab starts a's
    // upper run.
    s.pair(a, s.node(), 1);
    Edge ab = s.pair(a, b, 0);
    s.pair(b, s.node(), 1);
    s.firstOut.set(a, ab);
    // ab is fixed, and its bend flag decides its weight.
    s.fixed.setBool(ab, true);
    s.bendFlags.setBool(ab, bent);
    return s;
  }

  @Test
  public void lightEdgesLoseJogsAndCrossingsNeedFourEdges() {
    // weight 5 (fixed) is below the keep weight 500: the jog goes; weight 700 (bent) keeps it
    Setup light = jog(false);
    assertEquals(0, light.run().getNumBends());
    // a's last out edge is ab, since a->b is created after a->x.
    assertEquals("^_", light.rep.getShape(light.graph.firstEdge().source().lastOutEdge()));
    assertEquals(2, jog(true).run().getNumBends());

    Setup c = new Setup();
    Node x = c.node();
    c.pair(x, c.node(), 1);
    // x has a single pair but is marked as a crossing, so assignShapes must throw.
    c.crossings.setBool(x, true);
    try {
      c.run();
      fail();
    } catch (RuntimeException ex) {
      // indexOf > 0 requires the text to follow something, not open the message.
      assertTrue(ex.getMessage().indexOf("is not a crossing") > 0);
    }
  }
}
