package y.layout.grouping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;
import java.util.Collection;

import org.junit.Test;

import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.PortCandidate;
import y.layout.PortCandidateSet;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;
import y.util.DataProviderAdapter;

public class RecursiveGroupLayouterTest {
  /**
   * Puts the visible nodes in a row, 20 apart; records the node count per call and the
   * candidates of one edge.
   */
  static class RowCore implements Layouter {
    Edge watched;
    Collection sourceCandidates;
    Collection targetCandidates;
    /**
     * Each call appends the node count it saw, so "13" means a call with 1 node, then one with 3.
     */
    String calls = "";

    public boolean canLayout(LayoutGraph graph) {
      return true;
    }

    public void doLayout(LayoutGraph graph) {
      calls += graph.N();
      double x = 0;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        graph.setLocation(nc.node(), x, 0);
        // The next node starts 20 past the right end of this one.
        x += graph.getWidth(nc.node()) + 20;
      }
      // The edge is looked up only in the call that contains it, so the candidates come from that
      // level.
      if (watched != null && graph.contains(watched)) {
        sourceCandidates = (Collection) graph.getDataProvider(PortCandidate.SOURCE_PCLIST_DPKEY).get(watched);
        targetCandidates = (Collection) graph.getDataProvider(PortCandidate.TARGET_PCLIST_DPKEY).get(watched);
      }
    }
  }

  // v0 is a group with v1, v2 and the inner group v3 (holding v4); v5 is outside
  DefaultLayoutGraph g = new DefaultLayoutGraph();
  /**
   * JUnit builds a new instance per test, so every test starts from this graph.
   */
  Node[] v = new Node[6];

  {
    NodeMap ids = g.createNodeMap();
    NodeMap groups = g.createNodeMap();
    NodeMap parents = g.createNodeMap();
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
      g.setLocation(v[i], 300 * i, 50 * i);
      // Each node is its own id.
      ids.set(v[i], v[i]);
    }
    parents.set(v[1], v[0]);
    parents.set(v[2], v[0]);
    parents.set(v[3], v[0]);
    parents.set(v[4], v[3]);
    groups.setBool(v[0], true);
    groups.setBool(v[3], true);
    g.createEdge(v[1], v[2]);
    g.createEdge(v[2], v[4]);
    g.createEdge(v[5], v[1]);
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, ids);
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, groups);
  }

  private boolean encloses(Node outer, Node inner) {
    Rectangle2D r = new Rectangle2D.Double(g.getX(outer), g.getY(outer), g.getWidth(outer), g.getHeight(outer));
    return r.contains(new Rectangle2D.Double(g.getX(inner), g.getY(inner), g.getWidth(inner), g.getHeight(inner)));
  }

  @Test
  public void childrenEndUpInsideTheirGroups() {
    new RecursiveGroupLayouter(new RowCore()).doLayout(g);
    assertEquals(6, g.N());
    assertEquals(3, g.E());
    assertTrue(encloses(v[0], v[1]));
    assertTrue(encloses(v[0], v[2]));
    assertTrue(encloses(v[0], v[3]));
    assertTrue(encloses(v[3], v[4]));
    assertTrue(!YRectangle.intersects(g.getRectangle(v[0]), g.getRectangle(v[5])));
    // the edge into the group ends at its own node again
    Edge e = v[5].firstOutEdge();
    assertSame(v[1], e.target());
    // At the top level the edge ends at v0; afterwards its target point must lie on v1 again.
    assertTrue(g.getRectangle(v[1]).contains(g.getTargetPointAbs(e)));
  }

  @Test
  public void edgeLeftOnItsGroupIsResetToItsNode() {
    // a core that puts the ports on the centres leaves v5 -> v1 ending at the centre of v0
    new RecursiveGroupLayouter(new RowCore() {
      public void doLayout(LayoutGraph graph) {
        super.doLayout(graph);
        LayoutTool.resetPorts(graph);
      }
    }).doLayout(g);
    // With ports on the centres the end is reset to v1's centre, not left at v0's.
    assertEquals(g.getCenter(v[1]), g.getTargetPointAbs(v[5].firstOutEdge()));
  }

  @Test
  public void ownLayoutersInnermostFirstAndNullCore() {
    // both groups have their own layouter: v3 (1 child) first, then v0 (3 children), then the
    // top level (v0, v5) by the core
    final RowCore inner = new RowCore();
    final RowCore core = new RowCore();
    g.addDataProvider(RecursiveGroupLayouter.GROUP_NODE_LAYOUTER_DPKEY, new DataProviderAdapter() {
      public Object get(Object node) {
        return inner;
      }
    });
    new RecursiveGroupLayouter(core).doLayout(g);
    // v3 with one child is laid out first, then v0 with v1, v2 and v3, so the inner layouter
    // records 1 then 3.
    assertEquals("13", inner.calls);
    assertEquals("2", core.calls);
    assertTrue(encloses(v[3], v[4]));
    assertTrue(encloses(v[0], v[1]));
    assertTrue(encloses(v[0], v[3]));
    // The caller's layouter provider is still registered after the layout.
    assertTrue(g.getDataProvider(RecursiveGroupLayouter.GROUP_NODE_LAYOUTER_DPKEY) != null);

    // without a core only the group bounds are refitted
    g.removeDataProvider(RecursiveGroupLayouter.GROUP_NODE_LAYOUTER_DPKEY);
    g.setLocation(v[4], 1000, 1000);
    g.setLocation(v[2], -1000, -1000);
    // With no core the leaves keep their places, v4 at x 1000, and the groups grow to hold them.
    new RecursiveGroupLayouter(null).doLayout(g);
    assertEquals(1000, g.getX(v[4]), 0);
    assertTrue(encloses(v[3], v[4]));
    assertTrue(encloses(v[0], v[2]));
    assertTrue(encloses(v[0], v[3]));
  }

  @Test
  public void portConstraintsAndSelfLoopsBecomeCandidates() {
    RowCore core = new RowCore();
    core.watched = v[1].firstOutEdge();
    DataProvider weak = new DataProviderAdapter() {
      public Object get(Object edge) {
        return PortConstraint.create(PortConstraint.NORTH);
      }
    };
    // weak is kept to check that the same provider instance is registered after the layout.
    g.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, weak);
    g.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, new DataProviderAdapter() {
      public Object get(Object edge) {
        return PortConstraint.create(PortConstraint.SOUTH, true);
      }
    });
    // The offset 15 from the target's centre becomes the fixed candidate's y offset.
    g.setTargetPointRel(core.watched, new YPoint(0, 15));
    new RecursiveGroupLayouter(core).doLayout(g);
    // a weak constraint turns into a free candidate on its side, a strong one into a fixed
    // candidate at the port's offset
    assertEquals(1, core.sourceCandidates.size());
    PortCandidate pc = (PortCandidate) core.sourceCandidates.iterator().next();
    assertEquals(PortConstraint.NORTH, pc.getDirection());
    assertTrue(!pc.isFixed());
    pc = (PortCandidate) core.targetCandidates.iterator().next();
    assertEquals(PortConstraint.SOUTH, pc.getDirection());
    assertTrue(pc.isFixed());
    assertEquals(15, pc.getYOffset(), 0);
    assertSame(weak, g.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY));

    // a self loop without constraints gets candidates at both ends
    g.removeDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
    g.removeDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
    // The loop at v5 lies on the top level, so the core sees it with a candidate at each end.
    core.watched = g.createEdge(v[5], v[5]);
    new RecursiveGroupLayouter(core).doLayout(g);
    assertEquals(1, core.sourceCandidates.size());
    assertEquals(1, core.targetCandidates.size());
  }

  @Test
  public void edgeIntoAGroupIsReroutedToTheGroup() {
    // v5 -> v1 crosses the border of v0: the top-level core sees it end at v0, with candidates on
    // v1's sides, and routes it to the first one (north, left of the middle) over one bend
    final Edge e = v[5].firstOutEdge();
    final Object[] seen = new Object[2];
    RowCore core = new RowCore() {
      public void doLayout(LayoutGraph graph) {
        super.doLayout(graph);
        if (graph.contains(e)) {
          seen[0] = e.target();
          seen[1] = graph.getDataProvider(PortCandidateSet.NODE_DP_KEY).get(v[0]);
          PortCandidate pc = (PortCandidate) targetCandidates.iterator().next();
          // The core takes the first candidate's offset as the port and adds one bend.
          graph.setTargetPointRel(e, new YPoint(pc.getXOffset(), pc.getYOffset()));
          graph.getLayout(e).addPoint(-100, -100);
        }
      }
    };
    core.watched = e;
    RecursiveGroupLayouter layouter = new RecursiveGroupLayouter(core);
    // With auto assignment the core finds a candidate set for v0.
    layouter.setAutoAssignPortCandidatesEnabled(true);
    layouter.doLayout(g);
    assertSame(v[0], seen[0]);
    assertTrue(seen[1] != null);
    // back at v1, which moved with its group: the end is on v1's top side, the bend is kept
    assertSame(v[1], e.target());
    // v1 is 30 wide, so the first north candidate lies 7.5 left of its centre on its top side.
    assertEquals(new YPoint(g.getCenterX(v[1]) - 7.5, g.getY(v[1])), g.getTargetPointAbs(e));
    assertEquals(1, g.getLayout(e).pointCount());
    // The bend set by the core is kept as it was.
    assertEquals(new YPoint(-100, -100), g.getLayout(e).getPoint(0));
  }
}
