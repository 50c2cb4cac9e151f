package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;

import y.base.Node;

/**
 * Creates an edge with the mouse. A press on an accepted source node starts it, with a copy of
 * the graph's default edge realizer taken then; a line follows the mouse. If the creation was
 * started by a drag, the release ends it, otherwise the next press does: on a node the edge is
 * made, elsewhere it is given up. Then the parent mode, if any, gets the events again.
 */
public class CreateEdgeMode extends ViewMode {
  private Node source;
  private EdgeRealizer realizer;
  private boolean dragInitiated;
  private double endX;
  private double endY;
  private final Drawable feedback = new Drawable() {
    public void paint(Graphics2D gfx) {
      if (source != null) {
        NodeRealizer r = view.getGraph2D().getRealizer(source);
        gfx.setColor(Color.black);
        gfx.draw(new Line2D.Double(r.getCenterX(), r.getCenterY(), endX, endY));
      }
    }

    public Rectangle getBounds() {
      if (source == null) {
        // A negative size marks an empty area, so nothing is repainted while no creation runs.
        return new Rectangle(0, 0, -1, -1);
      }
      NodeRealizer r = view.getGraph2D().getRealizer(source);
      return new Line2D.Double(r.getCenterX(), r.getCenterY(), endX, endY).getBounds();
    }
  };

  /**
   * Creates a mode that is not attached to a view.
   */
  public CreateEdgeMode() {
  }

  /**
   * Tells whether an edge may start at the node, pressed at (x, y); true here.
   */
  public boolean acceptSourceNode(Node source, double x, double y) {
    return true;
  }

  /**
   * Sets whether the current creation was started by a drag, so that the release ends it;
   * otherwise the next press does.
   */
  public void setDragInitiated(boolean dragInitiated) {
    this.dragInitiated = dragInitiated;
  }

  /**
   * Starts the creation on an accepted node, or ends a creation not started by a drag.
   */
  public void mousePressed(double x, double y) {
    if (source == null) {
      Node v = getHitInfo(x, y).getHitNode();
      if (v != null && acceptSourceNode(v, x, y)) {
        source = v;
        // The copy is taken at the press, so later changes to the default realizer do not reach
        // this edge.
        realizer = view.getGraph2D().getDefaultEdgeRealizer().createCopy();
        // Each creation starts as click-driven until a drag or setDragInitiated says otherwise.
        dragInitiated = false;
        endX = x;
        endY = y;
        view.addDrawable(feedback);
      } else {
        // A press that starts nothing hands the events back to the parent mode.
        reactivateParent();
      }
    } else if (!dragInitiated) {
      // While a drag-started creation runs, presses are ignored; only the release ends it.
      finish(x, y);
    }
  }

  /**
   * Moves the end of the line.
   */
  public void mouseDragged(double x, double y) {
    if (source != null) {
      // Dragging during a creation switches it to end on release.
      dragInitiated = true;
    }
    mouseMoved(x, y);
  }

  /**
   * Moves the end of the line.
   */
  public void mouseMoved(double x, double y) {
    if (source != null) {
      endX = x;
      endY = y;
      view.updateView();
    }
  }

  /**
   * Ends a creation started by a drag.
   */
  public void mouseReleased(double x, double y) {
    if (source != null && dragInitiated) {
      finish(x, y);
    }
  }

  // makes the edge to the node at (x, y), if any, and ends the creation
  private void finish(double x, double y) {
    Graph2D graph = view.getGraph2D();
    Node target = getHitInfo(x, y).getHitNode();
    if (target != null) {
      // The default realizer is swapped for the copy so createEdge uses it, then restored for
      // later edges.
      EdgeRealizer old = graph.getDefaultEdgeRealizer();
      graph.setDefaultEdgeRealizer(realizer);
      graph.createEdge(source, target);
      graph.setDefaultEdgeRealizer(old);
    }
    // The line is removed before the repaint so it does not remain on screen.
    view.removeDrawable(feedback);
    // With no source, the feedback paints nothing and the next press starts afresh.
    source = null;
    realizer = null;
    graph.updateViews();
    // The parent gets the events again whether or not an edge was made.
    reactivateParent();
  }
}
