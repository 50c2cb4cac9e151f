package y.layout;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;

/**
 * An edge label model that can place a label anywhere: the parameter keeps the offset of the
 * label's centre from the middle between the edge's two absolute ports, and the label's up vector.
 */
public class FreeEdgeLabelModel implements EdgeLabelModel {

  /**
   * Creates the model.
   */
  public FreeEdgeLabelModel() {
  }

  /**
   * Returns the parameter of an upright label centred between the ports.
   */
  public Object getDefaultParameter() {
    // Uses the same Param type as the node model, but here the offset is taken from the middle
    // between the ports.
    return new FreeNodeLabelModel.Param(0, 0, 0, -1);
  }

  /**
   * Returns the parameter that reproduces the given box at the given edge.
   */
  public Object createModelParameter(OrientedRectangle box, EdgeLayout edge, NodeLayout source, NodeLayout target) {
    YPoint c = box.getCenter();
    YPoint m = middle(edge, source, target);
    // Ports at (0, 0) and (100, 40) give a middle of (50, 20). A box centred at (60, 10) then
    // gives dx 10 and dy -10.
    return new FreeNodeLabelModel.Param(c.x - m.x, c.y - m.y, box.getUpX(), box.getUpY());
  }

  /**
   * Returns the box of the given size placed by the parameter at the edge.
   */
  public OrientedRectangle getLabelPlacement(YDimension size, EdgeLayout edge, NodeLayout source, NodeLayout target, Object param) {
    // Only a FreeNodeLabelModel.Param is accepted; any other parameter throws ClassCastException.
    FreeNodeLabelModel.Param p = (FreeNodeLabelModel.Param) param;
    YPoint m = middle(edge, source, target);
    // The box is built at the origin and then centred, so the result depends only on the size, the
    // up vector and the centre.
    OrientedRectangle r = new OrientedRectangle(0, 0, size.width, size.height, p.upX, p.upY);
    r.setCenter(m.x + p.dx, m.y + p.dy);
    return r;
  }

  /**
   * Returns a single candidate: the label where its parameter places it.
   */
  public YList getLabelCandidates(EdgeLabelLayout label, EdgeLayout edge, NodeLayout source, NodeLayout target) {
    // A label without a parameter is placed by the default one. Only the size of its current box
    // is used, not its position.
    Object param = label.getModelParameter() != null ? label.getModelParameter() : getDefaultParameter();
    YList result = new YList();
    result.add(new EdgeLabelCandidate(getLabelPlacement(label.getOrientedBox().getSize(), edge, source, target, param), param, label, false));
    return result;
  }

  // the middle between the absolute source and target ports
  private static YPoint middle(EdgeLayout edge, NodeLayout source, NodeLayout target) {
    // Ports are stored as offsets from the node centres, so each port is its node's centre plus
    // the offset. Bends are ignored: the middle is that of the straight line between the ports.
    double sx = source.getX() + source.getWidth() / 2 + edge.getSourcePoint().x;
    double sy = source.getY() + source.getHeight() / 2 + edge.getSourcePoint().y;
    double tx = target.getX() + target.getWidth() / 2 + edge.getTargetPoint().x;
    double ty = target.getY() + target.getHeight() / 2 + edge.getTargetPoint().y;
    return new YPoint((sx + tx) / 2, (sy + ty) / 2);
  }
}
