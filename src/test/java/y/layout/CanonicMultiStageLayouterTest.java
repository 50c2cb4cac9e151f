/*
 * Tests CanonicMultiStageLayouter through a subclass whose core puts nodes in a row and records
 * each call. The shared graph has three nodes: an edge a–b and a self-loop at c. With the default
 * stages, that graph reaches the core as two components, and neither of them carries the loop. The
 * first test runs doLayout with the defaults. The second turns stages off, then swaps in its own
 * component stage and a prepended stage, checks the order they run in, and checks that the old
 * component stage works again once restored.
 */
package y.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;

public class CanonicMultiStageLayouterTest {
  /** Puts the nodes in a row and records what each call saw. */
  static class RowLayouter extends CanonicMultiStageLayouter {
    /**
     * Gets one Integer per doLayoutCore call, so its size is the number of core runs and each
     * entry is the node count of that run.
     */
    List nodeCounts = new ArrayList();
    /**
     * OR-ed over every call, so it stays true once any core run has met a self-loop.
     */
    boolean sawLoop;

    protected boolean canLayoutCore(LayoutGraph graph) {
      // The three-node graph fails this test, but each component (two nodes or one) passes, so the
      // answer depends on whether the component stage splits the graph first.
      return graph.N() < 3;
    }

    protected void doLayoutCore(LayoutGraph graph) {
      nodeCounts.add(new Integer(graph.N()));
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        sawLoop |= ec.edge().isSelfLoop();
      }
      double x = 0;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        graph.setLocation(nc.node(), x, 0);
        x += 50;
      }
    }
  }

  private static DefaultLayoutGraph graph() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    // a and b form one component, and c with its self-loop forms the other.
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    g.createEdge(a, b);
    g.createEdge(c, c);
    return g;
  }

  @Test
  public void doLayoutRunsTheCoreThroughTheStages() {
    DefaultLayoutGraph g = graph();
    Node a = g.firstNode();
    Edge loop = g.lastEdge();
    Node c = loop.source();
    RowLayouter layouter = new RowLayouter();
    layouter.doLayout(g);
    // one core call per component, never with the self-loop, which is routed afterwards
    assertEquals(2, layouter.nodeCounts.size());
    assertFalse(layouter.sawLoop);
    // The loop gets three bends even though the core never saw it, so they come from the self-loop
    // stage.
    assertEquals(3, g.getLayout(loop).pointCount());
    java.awt.geom.Rectangle2D ab = new java.awt.geom.Rectangle2D.Double(g.getX(a), g.getY(a), 80, 30);
    // The two components are moved apart, so c's box does not meet the box around a and b.
    assertFalse(ab.intersects(g.getX(c), g.getY(c), 30, 30));
    // stages are handed back without a core
    assertEquals(null, layouter.getComponentLayouter().getCoreLayouter());
    // True because the component stage asks the core once per component, and each component has
    // fewer than three nodes.
    assertTrue(layouter.canLayout(g));
  }

  @Test
  public void stagesFollowTheCurrentSettings() {
    DefaultLayoutGraph g = graph();
    RowLayouter layouter = new RowLayouter();
    layouter.setComponentLayouterEnabled(false);
    layouter.setSelfLoopLayouterEnabled(false);
    // With both stages off, the core is asked about the whole three-node graph and refuses;
    // doLayout below still runs it once, on all nodes, self-loop included.
    assertFalse(layouter.canLayout(g));
    layouter.doLayout(g);
    assertEquals(1, layouter.nodeCounts.size());
    assertTrue(layouter.sawLoop);

    // a stage set for one run is used in that run, and the old one again afterwards
    final List runs = new ArrayList();
    LayoutStage old = layouter.getComponentLayouter();
    layouter.setComponentLayouterEnabled(true);
    // This replacement does not split the graph; it logs the whole graph and hands it straight to
    // its core.
    layouter.setComponentLayouter(new AbstractLayoutStage() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }

      public void doLayout(LayoutGraph graph) {
        runs.add(graph);
        doLayoutCore(graph);
      }
    });
    // Delegates canLayout to its own core, which is whatever follows it in the chain.
    layouter.prependStage(new AbstractLayoutStage() {
      public boolean canLayout(LayoutGraph graph) {
        return getCoreLayouter().canLayout(graph);
      }

      public void doLayout(LayoutGraph graph) {
        runs.add("prepended");
        doLayoutCore(graph);
      }
    });
    layouter.doLayout(g);
    assertEquals(2, runs.size());
    // The prepended stage logs first, so it runs ahead of the component stage.
    assertEquals("prepended", runs.get(0));
    assertSame(g, runs.get(1));
    layouter.setComponentLayouter(old);
    // Cleared so that the count below reflects only the run with the restored stage, which splits
    // the graph into two components again.
    layouter.nodeCounts.clear();
    layouter.doLayout(g);
    assertEquals(2, layouter.nodeCounts.size());
  }
}
