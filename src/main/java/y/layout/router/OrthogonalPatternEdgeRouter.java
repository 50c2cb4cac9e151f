package y.layout.router;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.Layouter;

/**
 * Routes the selected edges orthogonally with a fixed pattern: out of the side of the source that
 * faces the target, one bend if the ends are offset both ways (vertical first when the nodes lie
 * above each other, horizontal first otherwise), or straight when they are aligned. The ports keep
 * their offsets along the leaving direction at 0 (node borders).
 */
public class OrthogonalPatternEdgeRouter implements Layouter {
  private Object affectedEdgesKey = ChannelEdgeRouter.AFFECTED_EDGES;

  /** Sets the key of the edge data provider that selects the edges to route. */
  public void setAffectedEdgesDPKey(Object key) {
    this.affectedEdgesKey = key;
  }

  /** Returns true. */
  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  /** Routes the selected edges (all edges when no selection is registered); self-loops are left. */
  public void doLayout(LayoutGraph graph) {
    DataProvider affected = graph.getDataProvider(affectedEdgesKey);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // Self-loops are never routed; without a registered provider every other edge is.
      if (e.isSelfLoop() || affected != null && !affected.getBool(e)) {
        continue;
      }
      route(graph, e);
    }
  }

  private static void route(LayoutGraph graph, Edge e) {
    Node s = e.source();
    Node t = e.target();
    double sx = graph.getCenterX(s);
    double sy = graph.getCenterY(s);
    double tx = graph.getCenterX(t);
    double ty = graph.getCenterY(t);
    double sw = graph.getWidth(s) * 0.5;
    double sh = graph.getHeight(s) * 0.5;
    double tw = graph.getWidth(t) * 0.5;
    double th = graph.getHeight(t) * 0.5;
    EdgeLayout el = graph.getEdgeLayout(e);
    // Old bends are dropped first, so the edge ends with at most the one bend added below.
    el.clearPoints();
    // the nodes lie above each other when their vertical gap is at least their horizontal one
    double gapY = Math.abs(ty - sy) - sh - th;
    double gapX = Math.abs(tx - sx) - sw - tw;
    // Equal coordinates give -1, so the ports then face up or left.
    double dy = ty > sy ? 1 : -1;
    double dx = tx > sx ? 1 : -1;
    if (gapY >= gapX) {
      if (Math.abs(tx - sx) <= sw + tw) {
        // straight vertical line through the overlap of both nodes
        double x = (Math.max(sx - sw, tx - tw) + Math.min(sx + sw, tx + tw)) * 0.5;
        // Port offsets are relative to the node centres. Example: source centre 0 with sw 20 and
        // target centre 30 with tw 20 overlap on [10, 20], so x is 15 and the offsets are 15 and
        // -15.
        el.setSourcePoint(new y.geom.YPoint(x - sx, dy * sh));
        el.setTargetPoint(new y.geom.YPoint(x - tx, -dy * th));
      } else {
        el.setSourcePoint(new y.geom.YPoint(0, dy * sh));
        el.setTargetPoint(new y.geom.YPoint(-dx * tw, 0));
        // The bend lies straight above or below the target centre, so the edge leaves the source
        // vertically and enters the side of the target that faces the source.
        el.addPoint(sx, ty);
      }
    } else {
      if (Math.abs(ty - sy) <= sh + th) {
        double y = (Math.max(sy - sh, ty - th) + Math.min(sy + sh, ty + th)) * 0.5;
        el.setSourcePoint(new y.geom.YPoint(dx * sw, y - sy));
        el.setTargetPoint(new y.geom.YPoint(-dx * tw, y - ty));
      } else {
        el.setSourcePoint(new y.geom.YPoint(dx * sw, 0));
        el.setTargetPoint(new y.geom.YPoint(0, -dy * th));
        el.addPoint(tx, sy);
      }
    }
  }
}
