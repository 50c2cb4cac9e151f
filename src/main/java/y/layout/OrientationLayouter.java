package y.layout;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YCursor;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;

/**
 * A stage that turns the top-to-bottom drawing of its core into another orientation. Before the
 * core runs, the graph is transformed into the core's view, and afterwards back again: node
 * centers and sizes, bends, port offsets and the boxes of the {@link LabelLayoutData} registered
 * under {@link LabelLayoutKeys}. Orientations: 0 top to bottom (the core's own), 1 right to left,
 * 2 bottom to top, 3 left to right. If the bit <code>1 &lt;&lt; orientation</code> is set in the
 * mirror mask, the drawing is also mirrored across its flow axis.
 */
public class OrientationLayouter extends AbstractLayoutStage {
  /**
   * 0 to 3; map treats any other value like 0, without size swaps.
   */
  private byte orientation;
  private int mirrorMask;

  /**
   * Creates a stage for the given orientation.
   */
  public OrientationLayouter(byte orientation) {
    this.orientation = orientation;
  }

  /**
   * Sets the mirror mask: bit <code>1 &lt;&lt; o</code> mirrors the drawing for orientation o.
   */
  public void setMirrorMask(int mirrorMask) {
    this.mirrorMask = mirrorMask;
  }

  /**
   * Returns true if there is no core or the core can lay out the graph.
   */
  public boolean canLayout(LayoutGraph graph) {
    return getCoreLayouter() == null || getCoreLayouter().canLayout(graph);
  }

  /**
   * Transforms the graph into the core's view, runs the core and transforms the result back.
   */
  public void doLayout(LayoutGraph graph) {
    boolean mirror = (mirrorMask & (1 << orientation)) != 0;
    // The identity case skips both transforms.
    if (orientation == 0 && !mirror) {
      doLayoutCore(graph);
      return;
    }
    // Into the core's view first, back afterwards; the two calls must use the same mirror flag to
    // cancel.
    transform(graph, false, mirror);
    doLayoutCore(graph);
    transform(graph, true, mirror);
  }

  // forward maps the core's coordinates to the final ones, otherwise the other way round
  private void transform(LayoutGraph graph, boolean forward, boolean mirror) {
    boolean swap = orientation == 1 || orientation == 3;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      // The centre is read before the size swap and set after it, so the node turns about its
      // mapped centre.
      YPoint c = map(graph.getCenterX(n), graph.getCenterY(n), forward, mirror);
      if (swap) {
        graph.setSize(n, graph.getHeight(n), graph.getWidth(n));
      }
      graph.setCenter(n, c.x, c.y);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      EdgeLayout el = graph.getLayout(e);
      for (int i = 0; i < el.pointCount(); i++) {
        YPoint p = el.getPoint(i);
        YPoint q = map(p.x, p.y, forward, mirror);
        el.setPoint(i, q.x, q.y);
      }
      // map has no translation part, so port offsets from the node centre map like absolute
      // points.
      YPoint sp = el.getSourcePoint();
      el.setSourcePoint(map(sp.x, sp.y, forward, mirror));
      YPoint tp = el.getTargetPoint();
      el.setTargetPoint(map(tp.x, tp.y, forward, mirror));
    }
    transformLabels(graph, graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY), false, forward, mirror, swap);
    transformLabels(graph, graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY), true, forward, mirror, swap);
  }

  private void transformLabels(LayoutGraph graph, DataProvider dp, boolean nodes, boolean forward,
                               boolean mirror, boolean swap) {
    if (dp == null) {
      return;
    }
    YCursor c = nodes ? (YCursor) graph.nodes() : graph.edges();
    for (; c.ok(); c.next()) {
      LabelLayoutData[] data = (LabelLayoutData[]) dp.get(c.current());
      if (data == null) {
        continue;
      }
      for (int i = 0; i < data.length; i++) {
        // A copy is changed and written back through setBounds.
        OrientedRectangle box = new OrientedRectangle(data[i].getBounds());
        YPoint center = box.getCenter();
        YPoint q = map(center.x, center.y, forward, mirror);
        if (swap) {
          box.setSize(new YDimension(box.getHeight(), box.getWidth()));
        }
        box.setCenter(q.x, q.y);
        data[i].setBounds(box);
      }
    }
  }

  // maps one point between the core's view and the final drawing
  private YPoint map(double x, double y, boolean forward, boolean mirror) {
    if (forward) {
      if (mirror) {
        // Mirroring negates x in the core's view before turning; the backward branch undoes it
        // after turning back. Example, orientation 1: core (10, 20) becomes (-20, 10), so the
        // core's downward flow runs to the left.
        x = -x;
      }
      switch (orientation) {
        case 1:
          return new YPoint(-y, x);
        case 2:
          return new YPoint(x, -y);
        case 3:
          return new YPoint(y, x);
        default:
          return new YPoint(x, y);
      }
    }
    double cx;
    double cy;
    switch (orientation) {
      case 1:
        cx = y;
        cy = -x;
        break;
      case 2:
        cx = x;
        cy = -y;
        break;
      case 3:
        cx = y;
        cy = x;
        break;
      default:
        cx = x;
        cy = y;
    }
    return new YPoint(mirror ? -cx : cx, cy);
  }
}
