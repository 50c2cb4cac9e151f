package y.layout;

import y.base.DataProvider;
import y.base.NodeCursor;

/**
 * A stage that runs the layouter registered for the graph's nodes under {@link #LAYOUTER_DPKEY}
 * (the first non-null one found in node order), or its core if no node has one.
 */
public class LayoutMultiplexer extends AbstractLayoutStage {
  /**
   * Data provider key for a node provider whose values are {@link Layouter}s.
   */
  public static final Object LAYOUTER_DPKEY = "y.layout.LayoutMultiplexer.LAYOUTER_DPKEY";

  /**
   * Creates a multiplexer without a core layouter.
   */
  public LayoutMultiplexer() {
  }

  /**
   * Returns true if the chosen layouter is missing or can lay out the graph.
   */
  public boolean canLayout(LayoutGraph graph) {
    Layouter layouter = select(graph);
    // With no layouter from the provider and no core, the graph counts as layoutable and doLayout
    // does nothing.
    return layouter == null || layouter.canLayout(graph);
  }

  /**
   * Runs the chosen layouter on the graph, if there is one.
   */
  public void doLayout(LayoutGraph graph) {
    Layouter layouter = select(graph);
    if (layouter != null) {
      layouter.doLayout(graph);
    }
  }

  private Layouter select(LayoutGraph graph) {
    DataProvider dp = graph.getDataProvider(LAYOUTER_DPKEY);
    if (dp != null) {
      // Only the first node in node order with a non-null value decides; values of later nodes are
      // ignored, and each value must be a Layouter.
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Object layouter = dp.get(nc.node());
        if (layouter != null) {
          return (Layouter) layouter;
        }
      }
    }
    return getCoreLayouter();
  }
}
