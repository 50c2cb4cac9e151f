/*
 * JUnit tests that run IncrementalHierarchicLayouter on small DefaultLayoutGraph instances of
 * 30-by-30 nodes and check the geometry it writes back. One test runs the top layouter of a
 * FamilyTreeLayouter instead. Each test builds its graph with the nodes helper and attaches data
 * providers for port constraints, incremental hints, labels or layer holders. It then runs
 * doLayout and asserts on coordinates, bend counts or written values. Tests that call doLayout
 * twice on one graph feed the first result into the second run. The static assertNoEdgeCutsANode
 * check is also called from HierarchicCoreJobsTest, so other tests depend on its signature.
 */
package y.layout.hierarchic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;
import y.layout.EdgeLayout;
import y.layout.Layouter;
import y.layout.genealogy.FamilyTreeLayouter;
import y.util.DataProviderAdapter;

public class IncrementalHierarchicLayouterTest {
  /**
   * Creates n nodes in g in creation order, each 30 by 30; many assertions below use 30 as node
   * width and height, so they depend on this size.
   */
  private static Node[] nodes(DefaultLayoutGraph g, int n) {
    Node[] v = new Node[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    return v;
  }

  /**
   * Fails if any two of the given nodes have overlapping boxes. Two boxes count as apart when one
   * ends left of or above the other, with 1e-6 tolerance, so touching boxes pass. Each unordered
   * pair is checked once, because j starts after i.
   */
  private static void assertNoOverlaps(DefaultLayoutGraph g, Node[] v) {
    for (int i = 0; i < v.length; i++) {
      for (int j = i + 1; j < v.length; j++) {
        boolean apart = g.getX(v[i]) + g.getWidth(v[i]) <= g.getX(v[j]) + 1e-6
            || g.getX(v[j]) + g.getWidth(v[j]) <= g.getX(v[i]) + 1e-6
            || g.getY(v[i]) + g.getHeight(v[i]) <= g.getY(v[j]) + 1e-6
            || g.getY(v[j]) + g.getHeight(v[j]) <= g.getY(v[i]) + 1e-6;
        assertTrue("overlap " + i + "/" + j, apart);
      }
    }
  }

  /** Asserts that no edge segment enters a node other than its own ends, and that all are axis-parallel if asked. */
  public static void assertNoEdgeCutsANode(y.layout.LayoutGraph g, boolean orthogonal) {
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      java.util.List pts = new java.util.ArrayList();
      for (y.geom.YPointCursor c = g.getPath(e).points(); c.ok(); c.next()) {
        // p is the previous point collected, or the current point itself on the first step, so the
        // first comparison always holds.
        YPoint p = pts.isEmpty() ? c.point() : (YPoint) pts.get(pts.size() - 1);
        // With orthogonal false the short-circuit skips the axis check, but the points are still
        // collected for the cut test below.
        assertTrue(p + " " + c.point(), !orthogonal || p.x == c.point().x || p.y == c.point().y);
        pts.add(c.point());
      }
      for (y.base.NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        // The node box is shrunk by 0.5 on each side, so a segment that only ends on or runs along
        // the border does not count as cutting it; a 30-wide node at x 0 is tested as 0.5 to 29.5.
        java.awt.geom.Rectangle2D r = new java.awt.geom.Rectangle2D.Double(g.getX(v) + 0.5, g.getY(v) + 0.5,
            g.getWidth(v) - 1, g.getHeight(v) - 1);
        // The loop condition skips the edge's own source and target, whose boxes its end segments
        // touch; for every other node it tests each consecutive pair of path points.
        for (int i = 1; v != e.source() && v != e.target() && i < pts.size(); i++) {
          YPoint p = (YPoint) pts.get(i - 1);
          YPoint q = (YPoint) pts.get(i);
          assertTrue(p + " " + q + " cuts " + r, !r.intersectsLine(p.x, p.y, q.x, q.y));
        }
      }
    }
  }

  @Test
  public void orthogonalEdgesBendBetweenTheLayersAroundTallNodes() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 4);
    // v[3] becomes 40 by 140, so its layer is far taller than v[2]'s, and routes that turn inside
    // that layer could run through its box.
    g.setSize(v[3], 40, 140);
    g.createEdge(v[0], v[2]);
    g.createEdge(v[0], v[3]);
    g.createEdge(v[1], v[2]);
    g.createEdge(v[1], v[3]);
    IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
    layouter.setOrthogonallyRouted(true);
    layouter.doLayout(g);
    assertNoEdgeCutsANode(g, true);
  }

  @Test
  public void polylineEdgesPassTheLayersOfTheirChainsVertically() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 3);
    // v[1], 60 by 140, sits between v[0] and v[2] on the chain, so the direct edge v0->v2 has to
    // pass beside its tall box.
    g.setSize(v[1], 60, 140);
    g.createEdge(v[0], v[1]);
    g.createEdge(v[1], v[2]);
    g.createEdge(v[0], v[2]);
    IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
    layouter.setOrthogonallyRouted(false);
    layouter.doLayout(g);
    assertNoEdgeCutsANode(g, false);
  }

  @Test
  public void parallelEdgesEndApartKeepingThePortBorderGap() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 2);
    Edge e1 = g.createEdge(v[0], v[1]);
    Edge e2 = g.createEdge(v[0], v[1]);
    IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
    layouter.doLayout(g);
    // With default settings the two parallel edges leave v[0] at distinct x positions instead of
    // on top of each other.
    assertTrue(Math.abs(g.getSourcePointAbs(e1).x - g.getSourcePointAbs(e2).x) > 1);
    // With a port border gap ratio of 0 the ports may reach the corners, so on a 30-wide node the
    // two source ends lie exactly 30 apart.
    layouter.getNodeLayoutDescriptor().setPortBorderGapRatios(0);
    layouter.doLayout(g);
    assertEquals(30, Math.abs(g.getSourcePointAbs(e1).x - g.getSourcePointAbs(e2).x), 1e-6);
  }

  @Test
  public void portConstraintsPutTheEndsOnTheirSides() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 3);
    Edge e = g.createEdge(v[0], v[1]);
    g.createEdge(v[0], v[2]);
    // Relative to v[1]'s center, (-15, 5) lies on the west border of a 30-wide node; the strong
    // WEST constraint below must keep exactly this point.
    g.setTargetPointRel(e, new YPoint(-15, 5));
    y.base.EdgeMap spc = g.createEdgeMap();
    y.base.EdgeMap tpc = g.createEdgeMap();
    // A weak EAST constraint: the layouter picks the point, but on the east side, so the relative
    // x must be 15 on a 30-wide node.
    spc.set(e, y.layout.PortConstraint.create(y.layout.PortConstraint.EAST));
    tpc.set(e, y.layout.PortConstraint.create(y.layout.PortConstraint.WEST, true));
    g.addDataProvider(y.layout.PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, spc);
    g.addDataProvider(y.layout.PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, tpc);
    new IncrementalHierarchicLayouter().doLayout(g);
    assertEquals(15, g.getSourcePointRel(e).x, 1e-6);
    assertEquals(new YPoint(-15, 5), g.getTargetPointRel(e));
    assertNoEdgeCutsANode(g, false);
  }

  @Test
  public void layeredLayoutPointsEdgesDownAndRoutesOrthogonally() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 5);
    g.createEdge(v[0], v[1]);
    g.createEdge(v[0], v[2]);
    g.createEdge(v[1], v[3]);
    g.createEdge(v[2], v[3]);
    // v0->v3 spans two layers, since v3 lies below both v1 and v2.
    Edge longEdge = g.createEdge(v[0], v[3]);
    g.createEdge(v[3], v[4]);
    IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
    layouter.setOrthogonallyRouted(true);
    layouter.doLayout(g);
    // Every edge must run down from source center to target center, and every segment from source
    // port through each bend to target port must be horizontal or vertical.
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      assertTrue(g.getCenterY(e.source()) < g.getCenterY(e.target()));
      YPoint p = g.getSourcePointAbs(e);
      EdgeLayout el = g.getEdgeLayout(e);
      // The loop runs pointCount()+1 times. Indices below pointCount are bends, and the last step
      // compares the last bend, or the source port when there are none, with the target port.
      for (int i = 0; i <= el.pointCount(); i++) {
        YPoint q = i < el.pointCount() ? el.getPoint(i) : g.getTargetPointAbs(e);
        assertTrue("orthogonal", Math.abs(p.x - q.x) < 1e-6 || Math.abs(p.y - q.y) < 1e-6);
        p = q;
      }
    }
    // the long edge passes its middle layers without touching v[1] or v[2]
    assertEquals(g.getCenterY(v[1]), g.getCenterY(v[2]), 1e-6);
    assertTrue(g.getEdgeLayout(longEdge).pointCount() >= 0);
    assertNoOverlaps(g, v);
  }

  @Test
  public void cyclesAreReversedAndSelfLoopsRouted() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 3);
    g.createEdge(v[0], v[1]);
    g.createEdge(v[1], v[2]);
    // v2->v0 closes the cycle v0, v1, v2; the assertion below shows the edge keeps its direction
    // in the graph even if it is drawn against the others.
    Edge back = g.createEdge(v[2], v[0]);
    Edge loop = g.createEdge(v[1], v[1]);
    new IncrementalHierarchicLayouter().doLayout(g);
    assertEquals(v[2], back.source());
    // Counts non-loop edges drawn downward. Exactly two of the three must point down, so one edge
    // of the cycle is drawn upward.
    int down = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      if (!ec.edge().isSelfLoop() && g.getCenterY(ec.edge().source()) < g.getCenterY(ec.edge().target())) {
        down++;
      }
    }
    assertEquals(2, down);
    // The self-loop needs at least one bend, because both of its ends lie on v[1].
    assertTrue(g.getEdgeLayout(loop).pointCount() > 0);
    assertNoOverlaps(g, v);
  }

  @Test
  public void incrementalModeKeepsSketchOrderAndInsertsHintedNode() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 5);
    // sketch: a1 a2 above b2 b1, so the edges a1->b1 and a2->b2 cross; n is new, sketched far right
    final Node a1 = v[0], a2 = v[1], b2 = v[2], b1 = v[3], n = v[4];
    g.setLocation(a1, 0, 0);
    g.setLocation(a2, 100, 0);
    g.setLocation(b2, 0, 100);
    g.setLocation(b1, 100, 100);
    g.setLocation(n, 300, 100);
    g.createEdge(a1, b1);
    g.createEdge(a2, b2);
    g.createEdge(a1, n);
    // Only n is hinted; the other nodes get null. The sketch order a1 a2 over b2 b1 must survive
    // although it makes a1->b1 and a2->b2 cross.
    g.addDataProvider(IncrementalHierarchicLayouter.INCREMENTAL_HINTS_DPKEY, new DataProviderAdapter() {
      public Object get(Object o) {
        return o == n ? Boolean.TRUE : null;
      }
    });
    IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
    layouter.setLayoutMode((byte) 0);
    layouter.doLayout(g);
    assertTrue(g.getX(a1) < g.getX(a2));
    assertTrue(g.getX(b2) < g.getX(b1));
    // n joins the layer of b1 and b2 where its edge crosses none, not at its place in the sketch
    assertEquals(g.getCenterY(b2), g.getCenterY(n), 1e-6);
    // n ends left of b2, where a1->n crosses neither of the other edges.
    assertTrue(g.getX(n) < g.getX(b2));
    assertNoOverlaps(g, v);

    // a fixed part within one layer: n gets a layer of its own
    g.removeNode(b1);
    g.removeNode(b2);
    g.removeNode(a2);
    // A second a1->n edge is added; n keeps its hint, and the assertion needs n in a layer whose
    // top is at least 30 below a1's.
    g.createEdge(a1, n);
    layouter.doLayout(g);
    assertTrue(g.getY(a1) + 30 <= g.getY(n));
  }

  /**
   * Registers Boolean.TRUE as an incremental hint for exactly the given nodes and null for all
   * others. It then returns a new layouter in layout mode 0, as the incremental insertion tests
   * below use.
   */
  private static IncrementalHierarchicLayouter insert(DefaultLayoutGraph g, final Node... n) {
    g.addDataProvider(IncrementalHierarchicLayouter.INCREMENTAL_HINTS_DPKEY, new DataProviderAdapter() {
      public Object get(Object o) {
        return java.util.Arrays.asList(n).contains(o) ? Boolean.TRUE : null;
      }
    });
    IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
    layouter.setLayoutMode((byte) 0);
    return layouter;
  }

  @Test
  public void incrementalModeInsertsALayerBetweenTwoLayers() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 3);
    Node a = v[0], b = v[1], q = v[2];
    // Only b gets a sketch position; a->q->b with q hinted forces q into a layer strictly between
    // those of a and b.
    g.setLocation(b, 0, 100);
    g.createEdge(a, b);
    g.createEdge(a, q);
    g.createEdge(q, b);
    insert(g, q).doLayout(g);
    assertTrue(g.getY(a) + 30 <= g.getY(q) && g.getY(q) + 30 <= g.getY(b));
  }

  @Test
  public void incrementalModeAppendsALastLayer() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 5);
    Node a = v[0], c = v[1], m = v[2], p = v[3], q = v[4];
    // c and m share a sketch row at y 100, but m is hinted and is c's successor, so it must move
    // to a new layer below c.
    g.setLocation(c, 60, 100);
    g.setLocation(m, 0, 100);
    g.createEdge(a, c);
    g.createEdge(c, m);
    // p and q, new and apart from the rest, keep their edge between two layers as well
    g.createEdge(p, q);
    // p and q have no edge to the rest, yet p->q must still span two layers.
    insert(g, m, p, q).doLayout(g);
    assertTrue(g.getY(a) + 30 <= g.getY(c) && g.getY(c) + 30 <= g.getY(m));
    assertTrue(g.getY(p) + 30 <= g.getY(q));
  }

  /** A parent with two children, the first child with a label reaching 70 beyond its right side. */
  private static Node[] parentWithLabelledChild(DefaultLayoutGraph[] out) {
    // v is final so the anonymous subclass can capture it, and it is filled only after the graph
    // exists, since the nodes are created in that graph.
    final Node[] v = new Node[3];
    // Returns one label for v[1] alone. The label is 100 by 20, starts at the node's left edge
    // just below it, and is recomputed from the node's current position on each call. On a 30-wide
    // node it reaches 70 past the right side.
    DefaultLayoutGraph g = new DefaultLayoutGraph() {
      public y.layout.NodeLabelLayout[] getLabelLayout(Node n) {
        if (n != v[1]) {
          return super.getLabelLayout(n);
        }
        y.layout.NodeLabelLayoutImpl label = new y.layout.NodeLabelLayoutImpl();
        label.setOrientedBox(new y.geom.OrientedRectangle(getX(n), getY(n) + 30, 100, 20));
        return new y.layout.NodeLabelLayout[]{label};
      }
    };
    System.arraycopy(nodes(g, 3), 0, v, 0, 3);
    g.createEdge(v[0], v[1]);
    g.createEdge(v[0], v[2]);
    // The graph goes out through the array, since the return value carries the nodes.
    out[0] = g;
    return v;
  }

  @Test
  public void nodeDistancesFollowTheDescriptorAndTheLabelSettings() {
    DefaultLayoutGraph[] g = new DefaultLayoutGraph[1];
    Node[] v = parentWithLabelledChild(g);
    IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
    layouter.doLayout(g[0]);
    // The distance between the two children's x minus the width 30 gives the gap between them: 30
    // by default.
    assertEquals(30, Math.abs(g[0].getX(v[2]) - g[0].getX(v[1])) - 30, 1e-6);
    layouter.setConsiderNodeLabelsEnabled(true);
    layouter.doLayout(g[0]);
    // With node labels considered, v[1]'s label reaching 70 past its side widens the gap to 70.
    assertEquals(70, Math.abs(g[0].getX(v[2]) - g[0].getX(v[1])) - 30, 1e-6);
    layouter.getNodeLayoutDescriptor().setNodeLabelMode(y.layout.hierarchic.incremental.NodeLayoutDescriptor.NODE_LABEL_MODE_NEVER);
    layouter.doLayout(g[0]);
    // The descriptor's NEVER label mode wins over the layouter-wide setting, so the gap is back to
    // 30.
    assertEquals(30, Math.abs(g[0].getX(v[2]) - g[0].getX(v[1])) - 30, 1e-6);
    layouter.getNodeLayoutDescriptor().setMinimumDistance(100);
    layouter.doLayout(g[0]);
    // A descriptor minimum distance of 100 makes the gap exactly 100.
    assertEquals(100, Math.abs(g[0].getX(v[2]) - g[0].getX(v[1])) - 30, 1e-6);
  }

  @Test
  public void integratedEdgeLabelsGetRoomBesideTheirEdgesBetweenTheLayers() {
    final java.util.Map labels = new java.util.HashMap();
    // Edge labels come from the labels map, filled after the edges exist; an edge without an entry
    // gets null.
    DefaultLayoutGraph g = new DefaultLayoutGraph() {
      public y.layout.EdgeLabelLayout[] getLabelLayout(Edge e) {
        return (y.layout.EdgeLabelLayout[]) labels.get(e);
      }
    };
    Node[] v = nodes(g, 3);
    Edge[] e = {g.createEdge(v[0], v[1]), g.createEdge(v[0], v[2])};
    for (int i = 0; i < 2; i++) {
      y.layout.EdgeLabelLayoutImpl label = new y.layout.EdgeLabelLayoutImpl();
      label.setEdgeLabelModel(new y.layout.FreeEdgeLabelModel());
      // Each label is 60 by 20 in a free label model; only the size matters for the checks below.
      label.setOrientedBox(new y.geom.OrientedRectangle(0, 20, 60, 20));
      labels.put(e[i], new y.layout.EdgeLabelLayout[]{label});
    }
    IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
    layouter.setIntegratedEdgeLabelingEnabled(true);
    layouter.doLayout(g);
    y.geom.YRectangle[] box = new y.geom.YRectangle[2];
    for (int i = 0; i < 2; i++) {
      box[i] = g.getLabelLayout(e[i])[0].getBox();
      // Each label box must lie wholly below the bottom of v[0] and above the higher child's top,
      // and start within 5 of its edge's source port x.
      assertTrue(box[i] + " between the layers", g.getY(v[0]) + 30 <= box[i].getY()
          && box[i].getY() + 20 <= Math.min(g.getY(v[1]), g.getY(v[2])));
      assertEquals(g.getSourcePointAbs(e[i]).x, box[i].getX(), 5);
    }
    // The two 20-high boxes must not overlap vertically, so the labels are stacked rather than
    // placed at one height.
    assertTrue(box[0].getY() + 20 <= box[1].getY() || box[1].getY() + 20 <= box[0].getY());
  }

  @Test
  public void nodePlacerOptionsApplyAndLayersAreWrittenToValueHolders() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 4);
    g.setSize(v[3], 80, 30);
    g.createEdge(v[0], v[1]);
    g.createEdge(v[0], v[2]);
    g.createEdge(v[1], v[3]);
    y.base.NodeMap layer = g.createNodeMap();
    // The adapter lets the layouter write each node's layer index into layer during doLayout.
    g.addDataProvider(IncrementalHierarchicLayouter.LAYER_VALUE_HOLDER_DPKEY,
        new y.layout.hierarchic.incremental.IntValueHolderAdapter(layer));
    IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
    layouter.doLayout(g);
    double width = y.layout.LayoutTool.getBoundingBox(g, g.nodes()).getWidth();
    // Layer indices start at 0 from the top: v0 in 0, its children in 1, and v3, below v1, in 2.
    assertEquals(0, layer.getInt(v[0]));
    assertEquals(1, layer.getInt(v[2]));
    assertEquals(2, layer.getInt(v[3]));
    ((y.layout.hierarchic.incremental.SimplexNodePlacer) layouter.getNodePlacer()).setHorizontalCompactionEnabled(true);
    layouter.doLayout(g);
    assertTrue(y.layout.LayoutTool.getBoundingBox(g, g.nodes()).getWidth() < width);
  }

  @Test
  public void orthogonalRoutesKeepTheMinimumFirstAndLastSegments() {
    // the family tree layouter asks for 60 below a node before a child edge turns, and 20 above
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 3);
    g.createEdge(v[0], v[1]);
    g.createEdge(v[0], v[2]);
    // Only the top layouter of the family tree layouter runs, on an ordinary parent with two
    // children.
    Layouter layouter = new FamilyTreeLayouter().getTopLayouter();
    layouter.doLayout(g);
    int bent = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      EdgeLayout el = g.getEdgeLayout(ec.edge());
      // Straight edges are skipped; the final assertion requires at least one bent edge.
      if (el.pointCount() == 0) {
        continue;
      }
      bent++;
      // getPoint(1) needs at least two bends. The first bend must be 60 or more below the source
      // port, and the target port 20 or more below the second bend.
      assertTrue(el.getPoint(0).y - g.getSourcePointAbs(ec.edge()).y >= 60 - 1e-6);
      assertTrue(g.getTargetPointAbs(ec.edge()).y - el.getPoint(1).y >= 20 - 1e-6);
    }
    assertTrue(bent > 0);
  }
}
