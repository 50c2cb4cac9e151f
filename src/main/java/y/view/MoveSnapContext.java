package y.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import y.base.DataProvider;
import y.base.NodeCursor;
import y.geom.YPoint;

/**
 * Snaps a moving box to the nodes of a view: when the centre of the box comes within a few
 * view pixels of the centre x or y of a node in the view's graph, the mouse position is adjusted
 * so that they line up, and a guide line shows it. With orthogonal movement constraints the
 * box moves along the axis of the larger mouse offset only.
 */
public class MoveSnapContext {
  /**
   * This is in view pixels; it is divided by zoom so the snap reach on screen does not change with
   * zoom.
   */
  private static final double SNAP_DISTANCE = 5;

  private Graph2DView view;
  private boolean orthogonal = true;
  private YPoint start;
  private final ArrayList boxes = new ArrayList();
  private Collection fixed;
  private Line2D.Double guideX;
  private Line2D.Double guideY;
  private final Drawable drawable = new Drawable() {
    public void paint(Graphics2D gfx) {
      gfx.setColor(Color.red);
      gfx.setStroke(new BasicStroke(1));
      if (guideX != null) {
        gfx.draw(guideX);
      }
      if (guideY != null) {
        gfx.draw(guideY);
      }
    }

    public Rectangle getBounds() {
      Rectangle2D r = null;
      for (int i = 0; i < 2; i++) {
        Line2D l = i == 0 ? guideX : guideY;
        if (l != null) {
          Rectangle2D b = l.getBounds2D();
          if (r == null) {
            r = b;
          } else {
            r.add(b);
          }
        }
      }
      // Without guide lines an empty rectangle of negative size is returned, which the repaint
      // manager's union skips.
      return r == null ? new Rectangle(0, 0, -1, -1) : r.getBounds();
    }
  };

  /**
   * Creates a context for the view, which may be null and set later.
   */
  public MoveSnapContext(Graph2DView view) {
    this.view = view;
  }

  /**
   * Sets the view whose nodes are snapped to.
   */
  public void setView(Graph2DView view) {
    this.view = view;
  }

  /**
   * Sets whether moves are restricted to the axis of the larger mouse offset; true by default.
   */
  public void setUsingOrthogonalMovementConstraints(boolean on) {
    orthogonal = on;
  }

  /**
   * Returns the drawable that shows the guide lines.
   */
  public Drawable getDrawable() {
    return drawable;
  }

  /**
   * Starts a move at the mouse position. The moved nodes are the given ones; their boxes at the
   * start come from <code>bounds</code> (Rectangle2D per node). Nodes in <code>fixed</code> are
   * not snapped to; so are the moved ones. The edge and the further collection are accepted for
   * moves of edges and bends, which do not snap.
   */
  public void initializeMove(YPoint mouse, Collection movedNodes, Collection movedEdges,
      Collection fixed, DataProvider bounds) {
    cleanUp();
    start = mouse;
    // A copy is made so that adding the moved nodes leaves the caller's collection alone; moved
    // nodes never snap to themselves.
    this.fixed = new ArrayList(fixed);
    this.fixed.addAll(movedNodes);
    for (Iterator it = movedNodes.iterator(); it.hasNext(); ) {
      // bounds must give a Rectangle2D for every moved node; the boxes keep the start positions.
      boxes.add(bounds.get(it.next()));
    }
  }

  /**
   * Returns the mouse position adjusted so that a moved box lines up with a node nearby.
   */
  public YPoint adjustMouseCoordinates(YPoint mouse) {
    // Before initializeMove or after cleanUp the mouse position passes through unchanged.
    if (start == null) {
      return mouse;
    }
    double dx = mouse.x - start.x;
    double dy = mouse.y - start.y;
    if (orthogonal) {
      // On a tie, |dx| == |dy|, dx is dropped and the move goes along y.
      if (Math.abs(dx) > Math.abs(dy)) {
        dy = 0;
      } else {
        dx = 0;
      }
    }
    guideX = null;
    guideY = null;
    // The view must be set by now. The reach is in world units, 2.5 at zoom 2; the comparison is
    // strict and each closer match lowers it, so the nearest node over all boxes wins.
    double bestX = SNAP_DISTANCE / view.getZoom();
    double bestY = bestX;
    double snapX = dx;
    // x and y snap on their own, so one may snap while the other does not.
    double snapY = dy;
    Graph2D graph = view.getGraph2D();
    for (int i = 0; i < boxes.size(); i++) {
      Rectangle2D box = (Rectangle2D) boxes.get(i);
      // These are the box centre after the unsnapped offset.
      double cx = box.getCenterX() + dx;
      double cy = box.getCenterY() + dy;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        if (fixed.contains(nc.node())) {
          continue;
        }
        NodeRealizer r = graph.getRealizer(nc.node());
        if (Math.abs(r.getCenterX() - cx) < bestX) {
          bestX = Math.abs(r.getCenterX() - cx);
          // For example, dx = 10 with box centre 100 gives cx = 110; a node centre at 112 gives
          // snapX = 12, which puts the box centre on 112.
          snapX = dx + r.getCenterX() - cx;
          guideX = new Line2D.Double(r.getCenterX(), r.getCenterY(), r.getCenterX(), cy);
        }
        if (Math.abs(r.getCenterY() - cy) < bestY) {
          bestY = Math.abs(r.getCenterY() - cy);
          snapY = dy + r.getCenterY() - cy;
          guideY = new Line2D.Double(r.getCenterX(), r.getCenterY(), cx, r.getCenterY());
        }
      }
    }
    // Snapping can move along an axis the orthogonal constraint zeroed, since snapX or snapY
    // replaces the zeroed offset.
    return new YPoint(start.x + snapX, start.y + snapY);
  }

  /**
   * Ends the move and drops the guide lines.
   */
  public void cleanUp() {
    start = null;
    boxes.clear();
    fixed = null;
    guideX = null;
    guideY = null;
  }
}
