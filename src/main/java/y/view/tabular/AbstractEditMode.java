package y.view.tabular;

import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import y.base.Node;
import y.geom.YInsets;
import y.view.Graph2D;
import y.view.Graph2DView;
import y.view.HitInfo;
import y.view.Mouse2DEvent;
import y.view.NodeRealizer;
import y.view.tabular.TableGroupNodeRealizer.Column;
import y.view.tabular.TableGroupNodeRealizer.Row;

/**
 * Base of the mouse editors of a table realizer shown in a view. An editor is bound to a view
 * and a realizer, is asked whether a mouse event starts its gesture, then gets the events of
 * the gesture until it stops editing.
 */
public abstract class AbstractEditMode {
  /**
   * The left button is not in the mask, so left-button drags still count as edit events. Any
   * modifier key, or the middle or right button, excludes the event.
   */
  private static final int NON_EDIT_MASK = InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK
      | InputEvent.ALT_DOWN_MASK | InputEvent.META_DOWN_MASK | InputEvent.BUTTON2_DOWN_MASK
      | InputEvent.BUTTON3_DOWN_MASK;

  /**
   * The view the editor works in.
   */
  protected Graph2DView view;

  /**
   * The table realizer the editor works on.
   */
  protected TableGroupNodeRealizer realizer;

  /**
   * Binds the editor to a view and the table realizer it edits there.
   */
  public void bind(Graph2DView view, TableGroupNodeRealizer realizer) {
    this.view = view;
    this.realizer = realizer;
  }

  /**
   * Tells whether the event starts this editor's gesture.
   */
  public abstract boolean startsEditing(Mouse2DEvent event);

  /**
   * Handles an event of the gesture.
   */
  public abstract void mouse2DEventHappened(Mouse2DEvent event);

  /**
   * Returns the cursor to show for the event, or null for the view's own.
   */
  public abstract Cursor getCursor(Mouse2DEvent event);

  /**
   * Ends the gesture and clears its state.
   */
  public void stopEditing() {
    reset();
  }

  /**
   * Clears the gesture state; the base keeps none.
   */
  void reset() {
  }

  /**
   * Tells whether the event may start a gesture: an edit event that presses a button.
   */
  protected boolean isStartEditingEvent(Mouse2DEvent event) {
    // Only a press can start a gesture; the gesture's later drags and releases are checked with
    // isEditEvent alone.
    return event.getId() == MouseEvent.MOUSE_PRESSED && isEditEvent(event);
  }

  /**
   * Tells whether the event belongs to a gesture: no modifier key and neither the middle nor the
   * right button is down.
   */
  protected boolean isEditEvent(Mouse2DEvent event) {
    return (event.getModifiersEx() & NON_EDIT_MASK) == 0;
  }

  /**
   * Returns the topmost node hit.
   */
  protected Node getHitNode(HitInfo hitInfo) {
    return hitInfo.getHitNode();
  }

  /**
   * Returns the realizer of the node if it is a table realizer, otherwise null.
   */
  protected TableGroupNodeRealizer getTableRealizer(Graph2D graph, Node node) {
    NodeRealizer nr = graph.getRealizer(node);
    return nr instanceof TableGroupNodeRealizer ? (TableGroupNodeRealizer) nr : null;
  }

  /**
   * Tells whether the point starts moving the row: it must lie in the realizer's box and in the
   * row's header (its left inset), or, with the extended area, anywhere in the row.
   */
  protected boolean isMovementHit(TableGroupNodeRealizer realizer, Row row, double x, double y,
      boolean extended) {
    Rectangle2D r = row.calculateBounds();
    YInsets insets = row.getInsets();
    // With null insets the header is 0 wide. Since r.contains requires x >= r.getX(), the point
    // then never hits unless the extended area is used.
    double header = extended ? r.getWidth() : insets == null ? 0 : insets.left;
    // Row bounds follow the table's content and can reach past the node's box, so the point must
    // also lie inside the box.
    return realizer.contains(x, y) && r.contains(x, y) && x < r.getX() + header;
  }

  /**
   * Tells whether the point starts moving the column: it must lie in the realizer's box and in
   * the column's header (its top inset), or, with the extended area, anywhere in the column.
   */
  protected boolean isMovementHit(TableGroupNodeRealizer realizer, Column column, double x,
      double y, boolean extended) {
    Rectangle2D r = column.calculateBounds();
    YInsets insets = column.getInsets();
    // A column with null insets has a header of zero height and can only be hit through the
    // extended area.
    double header = extended ? r.getHeight() : insets == null ? 0 : insets.top;
    return realizer.contains(x, y) && r.contains(x, y) && y < r.getY() + header;
  }
}
