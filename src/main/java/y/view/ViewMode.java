package y.view;

import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

/**
 * Handles the mouse events of a {@link Graph2DView}. The events are turned into world
 * coordinates and passed to the <code>mouseXxx(double, double)</code> methods, which do nothing
 * here. A mode may hand the events over to a child mode until the child is done.
 */
public class ViewMode extends MouseInputAdapter {
  /**
   * The view whose events this mode gets, or null while it is not attached.
   */
  protected Graph2DView view;

  private ViewMode child;
  private ViewMode parent;

  /**
   * Creates a mode that is not attached to a view.
   */
  public ViewMode() {
  }

  /**
   * Returns the child mode that gets the events now, or null.
   */
  public ViewMode getChild() {
    return child;
  }

  /**
   * Makes the mode the child that gets the events from now on, attached to this mode's view.
   * The press event and then the last event, if not null, are passed on to it first.
   */
  protected void setChild(ViewMode mode, MouseEvent press, MouseEvent last) {
    child = mode;
    // The parent link is what lets reactivateParent hand the events back.
    mode.parent = this;
    // The child converts coordinates through the view, so it needs this mode's view.
    mode.view = view;
    // The press is replayed so the child starts as if it had seen it. After that, only a drag or a
    // release in last is replayed; other kinds are dropped.
    if (press != null) {
      mode.mousePressed(press);
    }
    if (last != null) {
      if (last.getID() == MouseEvent.MOUSE_DRAGGED) {
        mode.mouseDragged(last);
      } else if (last.getID() == MouseEvent.MOUSE_RELEASED) {
        mode.mouseReleased(last);
      }
    }
  }

  /**
   * Ends this mode's turn as a child: its parent gets the events again and this mode is
   * detached from the view.
   */
  protected void reactivateParent() {
    // A mode without a parent keeps its view. A child loses its view, so events reaching it after
    // this call throw a NullPointerException.
    if (parent != null) {
      parent.child = null;
      parent = null;
      view = null;
    }
  }

  /**
   * Returns the topmost node or else edge at the world point.
   */
  public HitInfo getHitInfo(double x, double y) {
    // This needs an attached view.
    return view.getHitInfoFactory().createHitInfo(x, y, 3, true);
  }

  /**
   * Passes the event to the child, or else to {@link #mousePressed(double, double)}.
   */
  public void mousePressed(MouseEvent e) {
    // Events go down to the deepest child, and only that child converts them to world coordinates.
    if (child != null) {
      child.mousePressed(e);
    } else {
      mousePressed(view.toWorldCoordX(e.getX()), view.toWorldCoordY(e.getY()));
    }
  }

  /**
   * Passes the event to the child, or else to {@link #mouseDragged(double, double)}.
   */
  public void mouseDragged(MouseEvent e) {
    if (child != null) {
      child.mouseDragged(e);
    } else {
      mouseDragged(view.toWorldCoordX(e.getX()), view.toWorldCoordY(e.getY()));
    }
  }

  /**
   * Passes the event to the child, or else to {@link #mouseReleased(double, double)}.
   */
  public void mouseReleased(MouseEvent e) {
    if (child != null) {
      child.mouseReleased(e);
    } else {
      mouseReleased(view.toWorldCoordX(e.getX()), view.toWorldCoordY(e.getY()));
    }
  }

  /**
   * Passes the event to the child, or else to {@link #mouseMoved(double, double)}.
   */
  public void mouseMoved(MouseEvent e) {
    if (child != null) {
      child.mouseMoved(e);
    } else {
      mouseMoved(view.toWorldCoordX(e.getX()), view.toWorldCoordY(e.getY()));
    }
  }

  /**
   * Called when a button is pressed at the world point.
   */
  public void mousePressed(double x, double y) {
  }

  /**
   * Called when the mouse is dragged to the world point.
   */
  public void mouseDragged(double x, double y) {
  }

  /**
   * Called when a button is released at the world point.
   */
  public void mouseReleased(double x, double y) {
  }

  /**
   * Called when the mouse is moved to the world point without a button pressed.
   */
  public void mouseMoved(double x, double y) {
  }
}
