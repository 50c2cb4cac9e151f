package y.layout;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;

/**
 * A node label model that can place a label anywhere: the parameter keeps the offset of the
 * label's centre from the node's centre and the label's up vector.
 */
public class FreeNodeLabelModel implements NodeLabelModel {

  /**
   * Creates the model.
   */
  public FreeNodeLabelModel() {
  }

  /**
   * Returns the parameter of an upright label centred on the node.
   */
  public Object getDefaultParameter() {
    return new Param(0, 0, 0, -1);
  }

  /**
   * Returns the parameter that reproduces the given box at the given node.
   */
  public Object createModelParameter(OrientedRectangle box, NodeLayout node) {
    YPoint c = box.getCenter();
    // For a 30 by 30 node at (0, 0) the centre is (15, 15). A box centred at (15, -10) then gives
    // dx 0 and dy -25.
    return new Param(c.x - (node.getX() + node.getWidth() / 2), c.y - (node.getY() + node.getHeight() / 2),
        box.getUpX(), box.getUpY());
  }

  /**
   * Returns the box of the given size placed by the parameter at the node.
   */
  public OrientedRectangle getLabelPlacement(YDimension size, NodeLayout node, Object param) {
    // Only a Param is accepted; anything else throws ClassCastException.
    Param p = (Param) param;
    OrientedRectangle r = new OrientedRectangle(0, 0, size.width, size.height, p.upX, p.upY);
    r.setCenter(node.getX() + node.getWidth() / 2 + p.dx, node.getY() + node.getHeight() / 2 + p.dy);
    return r;
  }

  /**
   * Returns a single candidate: the label where its parameter places it.
   */
  public YList getLabelCandidates(NodeLabelLayout label, NodeLayout node) {
    // A label without a parameter is placed by the default one, and only the size of its current
    // box is used.
    Object param = label.getModelParameter() != null ? label.getModelParameter() : getDefaultParameter();
    YList result = new YList();
    result.add(new NodeLabelCandidate(getLabelPlacement(label.getOrientedBox().getSize(), node, param), param, label, false));
    return result;
  }

  // offset of the label centre from the node centre, and the up vector
  static class Param {
    final double dx;
    final double dy;
    final double upX;
    final double upY;

    Param(double dx, double dy, double upX, double upY) {
      this.dx = dx;
      this.dy = dy;
      this.upX = upX;
      this.upY = upY;
    }
  }
}
