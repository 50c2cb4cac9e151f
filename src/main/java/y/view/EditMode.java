package y.view;

import java.awt.event.MouseEvent;

/**
 * The mode for editing a graph with the mouse: a drag that starts on a node and leaves the
 * press point by more than a few pixels hands the gesture over to the create-edge mode, which
 * stays the child until the edge is made or given up.
 */
public class EditMode extends ViewMode {
  private static final int DRAG_THRESHOLD = 3;

  private final ViewMode createEdgeMode = new CreateEdgeMode();
  private MouseEvent pressEvent;
  private boolean pressedOnNode;

  /**
   * Creates an edit mode with its own {@link CreateEdgeMode}.
   */
  public EditMode() {
  }

  /**
   * Returns the mode that creates edges.
   */
  public ViewMode getCreateEdgeMode() {
    return createEdgeMode;
  }

  /**
   * Tells whether dragging from a node creates an edge; true here, subclasses may forbid it.
   */
  public boolean doAllowEdgeCreation() {
    return true;
  }

  /**
   * Remembers the press and whether it hit a node.
   */
  public void mousePressed(MouseEvent e) {
    if (getChild() != null) {
      super.mousePressed(e);
      return;
    }
    pressEvent = e;
    pressedOnNode = getHitInfo(view.toWorldCoordX(e.getX()), view.toWorldCoordY(e.getY())).hasHitNodes();
  }

  /**
   * Starts edge creation when a drag from a node leaves the press point.
   */
  public void mouseDragged(MouseEvent e) {
    if (getChild() != null) {
      super.mouseDragged(e);
      return;
    }
    if (pressEvent != null && pressedOnNode && doAllowEdgeCreation()
        && (Math.abs(e.getX() - pressEvent.getX()) > DRAG_THRESHOLD
            || Math.abs(e.getY() - pressEvent.getY()) > DRAG_THRESHOLD)) {
      MouseEvent press = pressEvent;
      pressEvent = null;
      setChild(createEdgeMode, press, e);
    }
  }

  /**
   * Ends the gesture.
   */
  public void mouseReleased(MouseEvent e) {
    if (getChild() != null) {
      super.mouseReleased(e);
      return;
    }
    pressEvent = null;
  }
}
