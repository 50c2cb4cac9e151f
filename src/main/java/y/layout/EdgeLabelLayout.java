package y.layout;

import y.geom.OrientedRectangle;
import y.geom.YRectangle;

/**
 * The geometry of an edge label: its box, the model parameter that places it and its preferred
 * placement. The placement's low 3 bits are 1 near the source and 2 near the target; 0x08 is on
 * the edge, 0x10 and 0x20 are its two sides.
 */
public interface EdgeLabelLayout {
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
  EdgeLabelModel getLabelModel();

  /**
   * Returns the parameter of the label's model, or null.
   */
  Object getModelParameter();

  /**
   * Sets the parameter of the label's model.
   */
  void setModelParameter(Object param);

  /**
   * Returns the preferred placement bits.
   */
  byte getPreferredPlacement();
}
