package y.layout;

import y.geom.OrientedRectangle;
import y.geom.YRectangle;

/**
 * A NodeLabelLayout that stores its box, model and parameter in fields.
 */
public class NodeLabelLayoutImpl implements NodeLabelLayout {
  private OrientedRectangle box;
  private NodeLabelModel model;
  private Object param;

  /**
   * Creates a label layout with no box, model or parameter.
   */
  public NodeLabelLayoutImpl() {
  }

  /**
   * Returns the label's box.
   */
  public OrientedRectangle getOrientedBox() {
    // Returns the stored copy itself; changing it changes this label's box.
    return box;
  }

  /**
   * Stores a copy of the given box, so later changes to either box do not affect the other.
   */
  public void setOrientedBox(OrientedRectangle box) {
    this.box = new OrientedRectangle(box);
  }

  /**
   * Returns the axis-parallel bounds of the box.
   */
  public YRectangle getBox() {
    // The box is null until setOrientedBox is called, and this call then throws a
    // NullPointerException.
    return box.getBoundingBox();
  }

  /**
   * Returns the label model, or null.
   */
  public NodeLabelModel getLabelModel() {
    return model;
  }

  /**
   * Sets the label model.
   */
  public void setLabelModel(NodeLabelModel model) {
    this.model = model;
  }

  /**
   * Returns the model parameter, or null.
   */
  public Object getModelParameter() {
    return param;
  }

  /**
   * Sets the model parameter.
   */
  public void setModelParameter(Object param) {
    this.param = param;
  }
}
