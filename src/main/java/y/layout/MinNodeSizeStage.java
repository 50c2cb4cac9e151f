package y.layout;

import java.util.HashMap;
import java.util.Map;

import y.base.Node;
import y.base.NodeCursor;
import y.geom.YDimension;

/**
 * A stage that gives every node at least a minimum width and height while its core runs, and
 * gives the enlarged nodes their old size back afterwards, keeping the centers from the core.
 */
public class MinNodeSizeStage extends AbstractLayoutStage {
  // the minimum width and height a node has during the core
  private static final double MIN_SIZE = 1.0;

  /**
   * Creates the stage with the given core layouter.
   */
  public MinNodeSizeStage(Layouter core) {
    super(core);
  }

  /**
   * Returns true if there is no core or the core can lay out the graph.
   */
  public boolean canLayout(LayoutGraph graph) {
    return getCoreLayouter() == null || getCoreLayouter().canLayout(graph);
  }

  /**
   * Enlarges the too small nodes, runs the core and restores their sizes.
   */
  public void doLayout(LayoutGraph graph) {
    Map oldSizes = new HashMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      double w = graph.getWidth(n);
      double h = graph.getHeight(n);
      // Only nodes below the minimum in either dimension are enlarged and remembered; a dimension
      // that is large enough keeps its value.
      if (w < MIN_SIZE || h < MIN_SIZE) {
        oldSizes.put(n, new YDimension(w, h));
        double cx = graph.getCenterX(n);
        double cy = graph.getCenterY(n);
        // setSize keeps the upper-left corner, so the centre is put back: width 0 at x 10 becomes
        // width 1 at x 9.5.
        graph.setSize(n, Math.max(w, MIN_SIZE), Math.max(h, MIN_SIZE));
        graph.setCenter(n, cx, cy);
      }
    }
    doLayoutCore(graph);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      YDimension size = (YDimension) oldSizes.get(n);
      // Nodes not enlarged before have no entry; a restored node keeps the centre the core chose.
      if (size != null) {
        double cx = graph.getCenterX(n);
        double cy = graph.getCenterY(n);
        graph.setSize(n, size.width, size.height);
        graph.setCenter(n, cx, cy);
      }
    }
  }
}
