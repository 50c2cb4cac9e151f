package y.layout;

import y.geom.OrientedRectangle;
import y.geom.YRectangle;

/**
 * The geometry of a node label: its box and the model parameter that places it.
 */
public interface NodeLabelLayout {
  /**
   * Returns the label's (possibly rotated) box.
   */
  OrientedRectangle getOrientedBox();

  /**
   * Returns the axis-parallel bounds of the label's box.
   */
  YRectangle getBox();

  /**
   * Returns the model that places the label, or null.
   */
  NodeLabelModel getLabelModel();

  /**
   * Returns the parameter of the label's model, or null.
   */
  Object getModelParameter();

  /**
   * Sets the parameter of the label's model.
   */
  void setModelParameter(Object param);
}
