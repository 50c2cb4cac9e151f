package y.view;

import java.awt.geom.Point2D;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.geom.YPoint;
import y.layout.Layouter;
import y.layout.grouping.GroupingKeys;
import y.util.DataProviderAdapter;
import y.view.hierarchy.HierarchyManager;

/**
 * Runs a layouter on a {@link Graph2D} and shows the result. If the graph has a
 * {@link HierarchyManager} and no grouping providers of its own, the layouter is told the
 * groups through the {@link GroupingKeys} providers for the run. Optionally the edge ends are
 * then moved onto the node outlines.
 */
public class Graph2DLayoutExecutor {
  private boolean portIntersectionCalculatorEnabled;

  /**
   * Creates an executor that leaves the edge ends where the layouter puts them.
   */
  public Graph2DLayoutExecutor() {
  }

  /**
   * Sets whether edge ends are moved onto the node outlines after the layout.
   */
  public void setPortIntersectionCalculatorEnabled(boolean enabled) {
    portIntersectionCalculatorEnabled = enabled;
  }

  /**
   * Lays out the graph with the layouter and updates its views.
   */
  public void doLayout(Graph2D graph, Layouter layouter) {
    final HierarchyManager hm = graph.getHierarchyManager();
    // Groups are only supplied when the graph has no GROUP_DPKEY provider of its own, so a
    // caller's own grouping providers are never replaced.
    boolean grouping = hm != null && graph.getDataProvider(GroupingKeys.GROUP_DPKEY) == null;
    if (grouping) {
      graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, new DataProviderAdapter() {
        public Object get(Object node) {
          // Each node serves as its own id.
          return node;
        }
      });
      graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, new DataProviderAdapter() {
        public Object get(Object node) {
          Node parent = hm.getParentNode((Node) node);
          // A parent in another graph is not reported, so such a node counts as top level for the
          // layouter.
          return parent != null && parent.getGraph() == ((Node) node).getGraph() ? parent : null;
        }
      });
      graph.addDataProvider(GroupingKeys.GROUP_DPKEY, new DataProviderAdapter() {
        public boolean getBool(Object node) {
          return hm.isGroupNode((Node) node);
        }
      });
    }
    // The providers are removed even if the layouter throws, so the next run finds no GROUP_DPKEY
    // provider and adds them again.
    try {
      layouter.doLayout(graph);
    } finally {
      if (grouping) {
        graph.removeDataProvider(GroupingKeys.NODE_ID_DPKEY);
        graph.removeDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
        graph.removeDataProvider(GroupingKeys.GROUP_DPKEY);
      }
    }
    // Clipping runs after the layout has placed nodes and bends, and before the views are updated.
    if (portIntersectionCalculatorEnabled) {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        clipPorts(graph, ec.edge());
      }
    }
    graph.updateViews();
  }

  // moves each end of the edge that lies inside its node to where the edge leaves the node
  private static void clipPorts(Graph2D graph, Edge e) {
    EdgeRealizer er = graph.getRealizer(e);
    NodeRealizer sr = graph.getRealizer(e.source());
    NodeRealizer tr = graph.getRealizer(e.target());
    YPoint sp = er.getSourcePoint();
    YPoint tp = er.getTargetPoint();
    double sx = sr.getCenterX() + sp.x;
    double sy = sr.getCenterY() + sp.y;
    double tx = tr.getCenterX() + tp.x;
    double ty = tr.getCenterY() + tp.y;
    int n = er.bendCount();
    // The source end leaves toward the first bend, or toward the target port when there are no
    // bends; the target end works the same way.
    double nx = n > 0 ? er.getBend(0).getX() : tx;
    double ny = n > 0 ? er.getBend(0).getY() : ty;
    double px = n > 0 ? er.getBend(n - 1).getX() : sx;
    double py = n > 0 ? er.getBend(n - 1).getY() : sy;
    Point2D.Double p = new Point2D.Double();
    // If no intersection is found, the port stays where it was. Ports are stored as offsets from
    // the centre: centre (100, 50) and intersection (115, 50) give (15, 0).
    if (sr.findIntersection(sx, sy, nx, ny, p)) {
      er.setSourcePoint(new YPoint(p.x - sr.getCenterX(), p.y - sr.getCenterY()));
    }
    // p is reused here; its source value was already stored.
    if (tr.findIntersection(tx, ty, px, py, p)) {
      er.setTargetPoint(new YPoint(p.x - tr.getCenterX(), p.y - tr.getCenterY()));
    }
  }
}
