package y.view;

import java.awt.event.MouseEvent;

import y.view.tabular.TableGroupNodeRealizer;
import y.view.tabular.TableOrderEditor;

/**
 * The mode for editing a graph with the mouse: a drag that starts on a node and leaves the
 * press point by more than a few pixels hands the gesture over to the create-edge mode, which
 * stays the child until the edge is made or given up. A press that starts a row or column move
 * of a table node hands the gesture, up to the release, over to a {@link TableOrderEditor}.
 */
public class EditMode extends ViewMode {
  private static final int DRAG_THRESHOLD = 3;

  private final ViewMode createEdgeMode = new CreateEdgeMode();
  private MouseEvent pressEvent;
  private boolean pressedOnNode;
  private final TableOrderEditor tableOrderEditor = new TableOrderEditor();
  private boolean tableEditing;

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
    // While a child mode runs, every event goes to it through super, including the release that
    // ends it.
    if (getChild() != null) {
      super.mousePressed(e);
      return;
    }
    HitInfo hit = getHitInfo(view.toWorldCoordX(e.getX()), view.toWorldCoordY(e.getY()));
    NodeRealizer nr = hit.hasHitNodes() ? view.getGraph2D().getRealizer(hit.getHitNode()) : null;
    if (nr instanceof TableGroupNodeRealizer) {
      tableOrderEditor.bind(view, (TableGroupNodeRealizer) nr);
      // The press goes to the table editor only if it starts a row or column move. Otherwise it is
      // handled as a normal press.
      tableEditing = tableOrderEditor.startsEditing(toMouse2DEvent(e));
      if (tableEditing) {
        tableOrderEditor.mouse2DEventHappened(toMouse2DEvent(e));
        return;
      }
    }
    pressEvent = e;
    pressedOnNode = hit.hasHitNodes();
  }

  /**
   * Starts edge creation when a drag from a node leaves the press point.
   */
  public void mouseDragged(MouseEvent e) {
    if (getChild() != null) {
      super.mouseDragged(e);
      return;
    }
    if (tableEditing) {
      tableOrderEditor.mouse2DEventHappened(toMouse2DEvent(e));
      return;
    }
    // The threshold is in view pixels, not world units, so zoom does not change it. A move of 4
    // pixels in either direction starts edge creation.
    if (pressEvent != null && pressedOnNode && doAllowEdgeCreation()
        && (Math.abs(e.getX() - pressEvent.getX()) > DRAG_THRESHOLD
            || Math.abs(e.getY() - pressEvent.getY()) > DRAG_THRESHOLD)) {
      MouseEvent press = pressEvent;
      // The press is cleared before the hand-over, so later drags cannot start a second edge.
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
    if (tableEditing) {
      // The flag is cleared first, so the next press starts a new decision.
      tableEditing = false;
      tableOrderEditor.mouse2DEventHappened(toMouse2DEvent(e));
    }
    pressEvent = null;
  }

  private Mouse2DEvent toMouse2DEvent(MouseEvent e) {
    // The table editor works in world coordinates, so both positions are converted from view
    // coordinates.
    return new Mouse2DEvent(view, e.getID(), e.getModifiersEx(),
        view.toWorldCoordX(e.getX()), view.toWorldCoordY(e.getY()));
  }
}
