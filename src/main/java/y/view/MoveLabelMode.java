package y.view;

import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

import y.base.EdgeCursor;
import y.base.ListCell;
import y.base.NodeCursor;
import y.geom.OrientedRectangle;

/**
 * Lets the user drag labels in a {@link Graph2DView}; add it to the view as mouse listener and
 * mouse motion listener. A dragged label goes where its model allows next to the mouse: a
 * model that is a {@link MoveLabelHelperProvider} decides by its own helper, any other model
 * by the parameter it makes for the dragged box.
 */
public class MoveLabelMode extends MouseInputAdapter {
  /**
   * Moves a label of a certain model.
   */
  public interface MoveLabelHelper {
    /**
     * Moves the label as close to the given box as its model allows.
     */
    void moveLabel(YLabel label, OrientedRectangle box);
  }

  /**
   * A label model that moves its labels by a helper of its own.
   */
  public interface MoveLabelHelperProvider {
    /**
     * Returns a new helper for moving labels of this model.
     */
    MoveLabelHelper createMoveLabelHelper();
  }

  /**
   * The default asks the label for a parameter for the box, so the label lands at the nearest
   * place its model can express.
   */
  private static final MoveLabelHelper DEFAULT_HELPER = new MoveLabelHelper() {
    public void moveLabel(YLabel label, OrientedRectangle box) {
      label.setModelParameter(label.createParameter(box));
    }
  };

  private final Graph2DView view;
  private YLabel label;
  private MoveLabelHelper helper;
  private OrientedRectangle startBox;
  private double startX;
  private double startY;

  /**
   * Creates the mode for the given view.
   */
  public MoveLabelMode(Graph2DView view) {
    this.view = view;
  }

  /**
   * Picks the topmost label under the mouse.
   */
  public void mousePressed(MouseEvent e) {
    // The drag offset is measured from this press point, not from the previous event, so rounding
    // does not add up over a drag.
    startX = view.toWorldCoordX(e.getX());
    startY = view.toWorldCoordY(e.getY());
    label = findLabel(startX, startY);
    if (label != null) {
      // The box at press time is kept; each drag moves this box by the total offset.
      startBox = label.getOrientedBox();
      Object model = label.model();
      // Provider models get a new helper on each press; all other models share the one default
      // helper.
      helper = model instanceof MoveLabelHelperProvider
          ? ((MoveLabelHelperProvider) model).createMoveLabelHelper() : DEFAULT_HELPER;
    }
  }

  /**
   * Moves the picked label along with the mouse.
   */
  public void mouseDragged(MouseEvent e) {
    // A drag that started over no label does nothing.
    if (label != null) {
      double dx = view.toWorldCoordX(e.getX()) - startX;
      double dy = view.toWorldCoordY(e.getY()) - startY;
      helper.moveLabel(label, startBox.getMovedInstance(dx, dy));
      view.updateView();
    }
  }

  /**
   * Ends the move.
   */
  public void mouseReleased(MouseEvent e) {
    // Clearing the label ends the drag; startBox is left as it is and is replaced on the next
    // press.
    label = null;
    helper = null;
  }

  // the last painted label whose box holds the point: node labels are painted over edge labels
  private YLabel findLabel(double x, double y) {
    Graph2D graph = view.getGraph2D();
    // A box of size zero stands for the point, tested with tolerance 0.
    OrientedRectangle point = new OrientedRectangle(x, y, 0, 0);
    YLabel hit = null;
    // Edge labels are scanned before node labels and each hit overwrites the last. The last match
    // wins, so node labels beat edge labels and later elements beat earlier ones.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      for (ListCell c = graph.getRealizer(ec.edge()).labels.firstCell(); c != null; c = c.succ()) {
        if (OrientedRectangle.contains(((YLabel) c.getInfo()).getOrientedBox(), point, 0)) {
          hit = (YLabel) c.getInfo();
        }
      }
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      for (ListCell c = graph.getRealizer(nc.node()).labels.firstCell(); c != null; c = c.succ()) {
        if (OrientedRectangle.contains(((YLabel) c.getInfo()).getOrientedBox(), point, 0)) {
          hit = (YLabel) c.getInfo();
        }
      }
    }
    return hit;
  }
}
