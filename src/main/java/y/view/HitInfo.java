package y.view;

import java.awt.BasicStroke;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.YList;

/**
 * The nodes and edges of a view's graph that lie at a world point. Nodes are tested by their
 * realizers' hit test, edges by their path widened by a few view pixels. The topmost element
 * comes first: nodes are painted over edges, nodes over the groups that hold them, and later
 * elements over earlier ones.
 */
public class HitInfo {
  private final YList hitNodes = new YList();
  private final YList hitEdges = new YList();

  /**
   * Finds the nodes and edges at (x, y) of the view's graph; with firstHitOnly it stops at the
   * first (topmost) hit, a node if there is one, else an edge.
   */
  public HitInfo(Graph2DView view, double x, double y, boolean firstHitOnly) {
    // 3 sets both bits, so nodes and edges are both tested.
    this(view, x, y, firstHitOnly, 3);
  }

  /**
   * Like {@link #HitInfo(Graph2DView, double, double, boolean)}, but tests only the kinds of
   * elements in the bit set <code>types</code>: 1 for nodes, 2 for edges.
   */
  public HitInfo(Graph2DView view, double x, double y, boolean firstHitOnly, int types) {
    Graph2D graph = view.getGraph2D();
    // Nodes come in paint order, bottom first. addFirst leaves the topmost node at the front, and
    // with firstHitOnly the clear keeps only the latest, topmost hit.
    for (NodeCursor nc = ((types & 1) != 0 ? DefaultGraph2DRenderer.paintOrder(graph) : new NodeList()).nodes(); nc.ok(); nc.next()) {
      if (graph.getRealizer(nc.node()).contains(x, y)) {
        if (firstHitOnly) {
          hitNodes.clear();
        }
        hitNodes.addFirst(nc.node());
      }
    }
    // && binds before ||: edges are skipped if a node was hit in first-hit mode, or if edges are
    // not asked for.
    if (firstHitOnly && !hitNodes.isEmpty() || (types & 2) == 0) {
      return;
    }
    // The stroke is 6 view pixels wide, which is 3 on each side of the path, converted to world
    // units. At zoom 2 it is 3 world units wide.
    BasicStroke tolerance = new BasicStroke((float) (6 / view.getZoom()));
    // Edges are tested in graph order, and addFirst puts the last one, painted on top, first.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (tolerance.createStrokedShape(graph.getRealizer(ec.edge()).getPath()).contains(x, y)) {
        if (firstHitOnly) {
          hitEdges.clear();
        }
        hitEdges.addFirst(ec.edge());
      }
    }
  }

  /**
   * Returns the topmost node hit, or null.
   */
  public Node getHitNode() {
    return hitNodes.isEmpty() ? null : (Node) hitNodes.first();
  }

  /**
   * Returns the topmost edge hit, or null.
   */
  public Edge getHitEdge() {
    return hitEdges.isEmpty() ? null : (Edge) hitEdges.first();
  }

  /**
   * Tells whether a node was hit.
   */
  public boolean hasHitNodes() {
    return !hitNodes.isEmpty();
  }

  /**
   * Tells whether an edge was hit.
   */
  public boolean hasHitEdges() {
    return !hitEdges.isEmpty();
  }
}
