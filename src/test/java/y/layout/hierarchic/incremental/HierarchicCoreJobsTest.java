/*
 * JUnit tests that drive the HierarchicLayouter core and its exchangeable parts. These are a
 * layerer, sequencers, a port constraint optimizer, the drawing distance calculator, the layered
 * components merger, the edge switch context and the int value holder adapter. Most tests build
 * 30-by-30 nodes, put one strategy into a HierarchicLayouter or IncrementalHierarchicLayouter, run
 * doLayout and check positions. The merger and edge switch tests call those classes directly,
 * without a layout. The orthogonality and node-cut check comes from
 * IncrementalHierarchicLayouterTest.
 */
package y.layout.hierarchic.incremental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Comparator;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeMap;
import y.layout.DefaultLayoutGraph;
import y.layout.hierarchic.IncrementalHierarchicLayouter;
import y.util.DataProviderAdapter;
import y.util.Maps;

public class HierarchicCoreJobsTest {
  /**
   * n nodes of 30 by 30 in creation order, as in IncrementalHierarchicLayouterTest.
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
   * Every edge must have its source center strictly above its target center; a self-loop can never
   * pass, so callers use graphs without loops.
   */
  private static void assertEdgesDown(DefaultLayoutGraph g) {
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      assertTrue(g.getCenterY(ec.edge().source()) < g.getCenterY(ec.edge().target()));
    }
  }

  @Test
  public void topologicalLayererLayersIncrementalNodes() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 4);
    g.createEdge(v[0], v[1]);
    g.createEdge(v[1], v[2]);
    g.createEdge(v[0], v[3]);
    // getBool returns true for any node, so every node is marked incremental for the topological
    // layerer.
    g.addDataProvider(HierarchicLayouter.INCREMENTAL_NODES_DPKEY, new DataProviderAdapter() {
      public boolean getBool(Object o) {
        return true;
      }
    });
    HierarchicLayouter core = new HierarchicLayouter();
    core.setLayerer(new TopologicalIncrementalLayerer());
    core.doLayout(g);
    assertEdgesDown(g);
  }

  @Test
  public void portConstraintOptimizerRunsOnTheRealNodesAfterSequencing() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 3);
    g.createEdge(v[0], v[1]);
    g.createEdge(v[1], v[2]);
    g.createEdge(v[0], v[2]);
    final java.util.List seen = new java.util.ArrayList();
    HierarchicLayouter core = new HierarchicLayouter();
    core.setPortConstraintOptimizer(new AbstractPortConstraintOptimizer() {
      public void optimizeAfterLayering(y.layout.LayoutGraph graph, Layers layers, LayoutDataProvider ldp,
          ItemFactory factory) {
      }

      protected void optimizeAfterSequencing(Node node, Comparator left, Comparator right, y.layout.LayoutGraph graph,
          LayoutDataProvider ldp, ItemFactory factory) {
        // Both comparators must be present for each node the optimizer is called for.
        assertTrue(left != null && right != null);
        seen.add(node);
      }
    });
    core.doLayout(g);
    // the long edge v0 -> v2 gets a dummy node, which the optimizer skips
    assertEquals(3, seen.size());
    assertTrue(seen.containsAll(java.util.Arrays.asList(v)));
    assertEdgesDown(g);
  }

  @Test
  public void sameLayerEdgesGetDirectOrStackedChannelRoutes() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 4);
    // Nodes sketched 100 apart on one row; the assertions rely on AsIsSequencer keeping this
    // left-to-right order v0, v1, v2, v3.
    for (int i = 0; i < 4; i++) {
      g.setLocation(v[i], 100 * i, 0);
    }
    Edge direct = g.createEdge(v[0], v[1]);
    Edge over1 = g.createEdge(v[0], v[2]);
    Edge over2 = g.createEdge(v[1], v[3]);
    HierarchicLayouter core = new HierarchicLayouter();
    core.setSequencer(new AsIsSequencer());
    // The custom layerer inserts one layer at index 0 and adds every node to it, so all three
    // edges become same-layer edges.
    core.setLayerer(new Layerer() {
      public void assignLayers(y.layout.LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
        Layer l = layers.insert((byte) 0, 0);
        for (y.base.NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          l.add(nc.node());
        }
      }
    });
    core.doLayout(g);

    // neighbours: straight from the east side of v0 to the west side of v1
    assertEquals(0, g.getEdgeLayout(direct).pointCount());
    assertEquals(g.getX(v[0]) + 30, g.getSourcePointAbs(direct).x, 1e-6);
    assertEquals(g.getX(v[1]), g.getTargetPointAbs(direct).x, 1e-6);
    // edges over other nodes: a channel beside the layer; overlapping channels get distinct tracks
    double[] track = new double[2];
    Edge[] over = {over1, over2};
    // Each edge over other nodes has exactly two bends at one y, straight above or below its
    // source and target centers, and outside the 30-high band of the layer.
    for (int k = 0; k < 2; k++) {
      y.layout.EdgeLayout el = g.getEdgeLayout(over[k]);
      assertEquals(2, el.pointCount());
      assertEquals(el.getPoint(0).y, el.getPoint(1).y, 1e-6);
      assertEquals(g.getCenterX(over[k].source()), el.getPoint(0).x, 1e-6);
      assertEquals(g.getCenterX(over[k].target()), el.getPoint(1).x, 1e-6);
      assertTrue(el.getPoint(0).y < g.getY(v[0]) || el.getPoint(0).y > g.getY(v[0]) + 30);
      track[k] = el.getPoint(0).y;
    }
    // v0->v2 and v1->v3 overlap in their horizontal spans, so their channels must lie on different
    // tracks.
    assertTrue(Math.abs(track[0] - track[1]) > 1e-6);
  }

  @Test
  public void sameLayerChannelsLeaveRoomToTheNextLayer() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    final Node[] v = nodes(g, 6);
    for (int i = 0; i < 6; i++) {
      // v0 to v3 go in row 0 at x 0, 100, 200, 300; v4 and v5 in row 1 at x 0 and 100.
      g.setLocation(v[i], 100 * (i % 4), 100 * (i / 4));
    }
    g.createEdge(v[0], v[2]);
    g.createEdge(v[1], v[3]);
    g.createEdge(v[0], v[3]);
    g.createEdge(v[0], v[4]);
    // v3->v5 leaves v3 down to the next layer, so the same-layer channels of row 0 must leave room
    // for it without cutting any node.
    g.createEdge(v[3], v[5]);
    HierarchicLayouter core = new HierarchicLayouter();
    core.setSequencer(new AsIsSequencer());
    core.setLayerer(new Layerer() {
      public void assignLayers(y.layout.LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
        for (int i = 0; i < 6; i++) {
          (i % 4 == 0 ? layers.insert((byte) 0, i / 4) : layers.getLayer(i / 4)).add(v[i]);
        }
      }
    });
    core.doLayout(g);
    y.layout.hierarchic.IncrementalHierarchicLayouterTest.assertNoEdgeCutsANode(g, true);
  }

  @Test
  public void adaptiveEdgeDistanceStartsAtItsMinimum() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 2);
    HierarchicLayouter core = new HierarchicLayouter();
    DefaultDrawingDistanceCalculator distances = new DefaultDrawingDistanceCalculator();
    core.setDrawingDistanceCalculator(distances);
    core.doLayout(g);
    // Two unconnected nodes end with a gap of 30, with the adaptive minimum edge distance on and
    // again with it off.
    assertEquals(30, Math.abs(g.getX(v[1]) - g.getX(v[0])) - 30, 1e-6);
    distances.setAdaptiveMinEdgeDistanceEnabled(false);
    core.doLayout(g);
    assertEquals(30, Math.abs(g.getX(v[1]) - g.getX(v[0])) - 30, 1e-6);
  }

  @Test
  public void mergerPutsPartialLayersBelow() {
    // LayersImpl is an inner class, so it needs an enclosing HierarchicLayouter instance.
    HierarchicLayouter.LayersImpl target = new HierarchicLayouter().new LayersImpl();
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 3);
    target.insert((byte) 0, 0).add(v[0]);
    Layers partial = target.createInstance();
    partial.insert((byte) 0, 0).add(v[1]);
    partial.insert((byte) 0, 1).add(v[2]);
    // Under add-below, target grows to 1 + 2 = 3 layers: v0 stays at index 0, and the partial's
    // second layer, holding v2, ends at index 2.
    new DefaultLayeredComponentsMerger(DefaultLayeredComponentsMerger.POLICY_ADD_BELOW).merge(g, null, partial, target);
    assertEquals(3, target.size());
    assertSame(v[0], target.getLayer(0).getList().firstNode());
    assertSame(v[2], target.getLayer(2).getList().firstNode());
    assertEquals(2, target.getLayer(2).getIndex());
  }

  @Test
  public void mergerPutsPartialLayersAboveWithTheirTypes() {
    HierarchicLayouter.LayersImpl target = new HierarchicLayouter().new LayersImpl();
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 3);
    target.insert((byte) 0, 0).add(v[0]);
    Layers partial = target.createInstance();
    partial.insert((byte) 0, 0).add(v[1]);
    partial.insert((byte) 1, 1).add(v[2]);
    // Under add-above the partial's layers come first: v1's at 0 and v2's at 1, each keeping its
    // type, 0 and 1.
    new DefaultLayeredComponentsMerger(DefaultLayeredComponentsMerger.POLICY_ADD_ABOVE).merge(g, null, partial, target);
    assertEquals(3, target.size());
    assertSame(v[1], target.getLayer(0).getList().firstNode());
    assertEquals(0, target.getLayer(0).getType());
    assertSame(v[2], target.getLayer(1).getList().firstNode());
    assertEquals(1, target.getLayer(1).getType());
  }

  @Test
  public void sequencersAvoidCrossingsAndHonourOrders() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 6);
    // two crossing-free pairs given in a crossing input order
    g.createEdge(v[0], v[3]);
    g.createEdge(v[1], v[2]);
    g.createEdge(v[0], v[4]);
    g.createEdge(v[1], v[5]);
    new IncrementalHierarchicLayouter().doLayout(g);
    // Whichever of v0 and v1 ends left, its children must end left too, for both pairs, which is
    // the crossing-free order.
    boolean aLeft = g.getCenterX(v[0]) < g.getCenterX(v[1]);
    assertEquals(aLeft, g.getCenterX(v[3]) < g.getCenterX(v[2]));
    assertEquals(aLeft, g.getCenterX(v[4]) < g.getCenterX(v[5]));

    // a given sequence: descending node index
    HierarchicLayouter core = new HierarchicLayouter();
    core.setSequencer(new GivenSequenceSequencer(new Comparator() {
      public int compare(Object o1, Object o2) {
        // Descending index order; indices here are below 6, so the subtraction cannot overflow.
        return ((Node) o2).index() - ((Node) o1).index();
      }
    }));
    core.doLayout(g);
    // v1 must end left of v0, against their index order.
    assertTrue(g.getCenterX(v[1]) < g.getCenterX(v[0]));

    // sequence constraints of a factory
    IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
    // The factory is bound to g and its constraints apply to the next doLayout; dispose must
    // remove its data provider from g, as the last assertion checks.
    SequenceConstraintFactory factory = layouter.createSequenceConstraintFactory(g);
    factory.addPlaceNodeAfterConstraint(v[5], v[2]);
    factory.addPlaceNodeBeforeConstraint(v[3], v[4]);
    layouter.doLayout(g);
    assertTrue(g.getCenterX(v[5]) < g.getCenterX(v[2]));
    assertTrue(g.getCenterX(v[4]) < g.getCenterX(v[3]));
    factory.dispose();
    assertEquals(null, g.getDataProvider(SequenceConstraintFactory.FACTORY_DPKEY));
  }

  @Test
  public void nodeDistanceAndSwimLanesSeparateNodes() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 3);
    g.createEdge(v[0], v[1]);
    g.createEdge(v[0], v[2]);
    IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
    // The two siblings must keep at least 50 between their facing sides.
    layouter.setNodeToNodeDistance(50);
    layouter.doLayout(g);
    double left = Math.min(g.getX(v[1]), g.getX(v[2]));
    double right = Math.max(g.getX(v[1]), g.getX(v[2]));
    assertTrue(right - left - 30 >= 50 - 1e-6);

    // Lanes are assigned per node: v0 and v2 in lane 0, v1 alone in lane 1.
    NodeMap lanes = Maps.createHashedNodeMap();
    SwimLaneDescriptor l0 = new SwimLaneDescriptor(new Integer(0));
    SwimLaneDescriptor l1 = new SwimLaneDescriptor(new Integer(1));
    lanes.set(v[0], l0);
    lanes.set(v[1], l1);
    lanes.set(v[2], l0);
    g.addDataProvider(IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY, lanes);
    new IncrementalHierarchicLayouter().doLayout(g);
    // Lane 0 is computed first and lane 1 second, so v2 lies left of v1.
    assertEquals(0, l0.getComputedLaneIndex());
    assertEquals(1, l1.getComputedLaneIndex());
    assertTrue(g.getCenterX(v[2]) < g.getCenterX(v[1]));
  }

  @Test
  public void incrementalModeKeepsTheNodesAndTheHintedNodeInTheirLanes() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 5);
    // the sketch puts lane 1 left of lane 0; n is new in lane 0, and its edge would cross none right
    // of b1 in lane 1
    final Node a0 = v[0], a1 = v[1], b0 = v[2], b1 = v[3], n = v[4];
    // Only a0 and b0 get sketch positions; the other nodes keep the location they were created
    // with.
    g.setLocation(a0, 100, 0);
    g.setLocation(b0, 100, 100);
    g.createEdge(a0, b1);
    g.createEdge(a1, b0);
    g.createEdge(a1, n);
    SwimLaneDescriptor l0 = new SwimLaneDescriptor(new Integer(0));
    SwimLaneDescriptor l1 = new SwimLaneDescriptor(new Integer(1));
    // Lane 1 must be at least 100 wide, and the assertion expects exactly this minimum.
    l1.setMinimumLaneWidth(100);
    NodeMap lanes = Maps.createHashedNodeMap();
    for (int i = 0; i < 5; i++) {
      // Even-indexed nodes a0, b0 and n go to lane 0, odd ones a1 and b1 to lane 1.
      lanes.set(v[i], i % 2 == 0 ? l0 : l1);
    }
    g.addDataProvider(IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY, lanes);
    g.addDataProvider(IncrementalHierarchicLayouter.INCREMENTAL_HINTS_DPKEY, new DataProviderAdapter() {
      public Object get(Object o) {
        return o == n ? Boolean.TRUE : null;
      }
    });
    IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
    layouter.setLayoutMode((byte) 0);
    layouter.doLayout(g);
    assertEquals(100, l1.getComputedLaneWidth(), 1e-6);
    // Every node, the hinted n included, must lie wholly inside the computed span of its lane.
    for (int i = 0; i < 5; i++) {
      SwimLaneDescriptor lane = (SwimLaneDescriptor) lanes.get(v[i]);
      assertTrue(lane.getComputedLanePosition() <= g.getX(v[i])
          && g.getX(v[i]) + 30 <= lane.getComputedLanePosition() + lane.getComputedLaneWidth());
    }
  }

  @Test
  public void edgeSwitchContextOrdersBySideThenPosition() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 3);
    Edge e1 = g.createEdge(v[0], v[1]);
    Edge e2 = g.createEdge(v[0], v[2]);
    HierarchicLayouter.LayersImpl layers = new HierarchicLayouter().new LayersImpl();
    // Edge data for both edges, with an EAST source constraint on d1 alone; getEdgeData returns d1
    // for index 0, which is e1 as the first edge created.
    final HierarchicLayouter.LayouterEdgeData d1 = new HierarchicLayouter.LayouterEdgeData((byte) 0);
    final HierarchicLayouter.LayouterEdgeData d2 = new HierarchicLayouter.LayouterEdgeData((byte) 0);
    d1.spc = y.layout.PortConstraint.create(y.layout.PortConstraint.EAST);
    LayoutDataProvider ldp = new LayoutDataProvider() {
      public NodeData getNodeData(Node node) {
        return null;
      }

      public EdgeData getEdgeData(Edge edge) {
        return edge.index() == 0 ? d1 : d2;
      }
    };
    // pos gives each of the three nodes a position: v0 and v1 at 0, v2 at 1.
    int[] pos = {0, 0, 1};
    byte[] sd = new byte[2];
    int[] sw = new int[2];
    // create fills sd with a side value per edge, which the next two assertions check: 1 for the
    // constrained e1, -2 for e2.
    EdgeSwitchContext c = EdgeSwitchContext.create(g, layers, ldp, new int[3], pos, sd, sw, new byte[2],
        new int[2], (byte) 1, (byte) 0);
    assertEquals(1, sd[e1.index()]);
    assertEquals(-2, sd[e2.index()]);
    Comparator out = c.comparatorFor(false);
    // the east port goes right of the unconstrained edge although its target lies left
    assertTrue(out.compare(e1, e2) > 0);
    // v1 moves to position 5, right of v2. e1 loses its constraint and gets e2's side value, and
    // it still compares greater.
    pos[1] = 5;
    d1.spc = null;
    sd[e1.index()] = -2;
    assertTrue(c.comparatorFor(false).compare(e1, e2) > 0);
    assertFalse(c.comparatorFor(true) instanceof EdgeSwitchContext.SourceSideComparator);
  }

  @Test
  public void intValueHolderAdapterReadsAndWritesTheMap() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node v = g.createNode();
    NodeMap map = Maps.createHashedNodeMap();
    IntValueHolderAdapter adapter = new IntValueHolderAdapter(map);
    // The adapter yields for each node an IntValueHolder that reads and writes map.
    IntValueHolder holder = (IntValueHolder) adapter.get(v);
    assertTrue(holder.providesValue());
    holder.setValue(7);
    assertEquals(7, map.getInt(v));
    assertEquals(7, ((IntValueHolder) adapter.get(v)).getValue());
    // With null as second argument the holder is write-only: providesValue is false and getValue
    // throws IllegalStateException.
    IntValueHolder writeOnly = (IntValueHolder) new IntValueHolderAdapter(map, null).get(v);
    assertFalse(writeOnly.providesValue());
    try {
      writeOnly.getValue();
      fail();
    } catch (IllegalStateException expected) {
    }
  }
}
