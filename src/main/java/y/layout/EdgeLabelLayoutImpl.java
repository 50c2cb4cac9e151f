package y.layout;

import y.geom.OrientedRectangle;
import y.geom.YRectangle;

/**
 * An EdgeLabelLayout that stores its box, model, parameter and preferred placement in fields.
 */
public class EdgeLabelLayoutImpl implements EdgeLabelLayout {
  /**
   * This is null until setOrientedBox is called, and until then getBox throws
   * NullPointerException.
   */
  private OrientedRectangle box;
  private EdgeLabelModel model;
  private Object param;
  /**
   * These are the bits described at EdgeLabelLayout; 0 sets none of them.
   */
  private byte preferredPlacement;

  /**
   * Creates a label layout with no box, model or parameter and placement 0.
   */
  public EdgeLabelLayoutImpl() {
  }

  /**
   * Returns the label's box.
   */
  public OrientedRectangle getOrientedBox() {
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
    // Computed from the current box on each call, so it follows later changes to the box.
    return box.getBoundingBox();
  }

  /**
   * Returns the label model, or null.
   */
  public EdgeLabelModel getLabelModel() {
    return model;
  }

  /**
   * Sets the label model.
   */
  public void setEdgeLabelModel(EdgeLabelModel model) {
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

  /**
   * Returns the preferred placement bits.
   */
  public byte getPreferredPlacement() {
    return preferredPlacement;
  }

  /**
   * Sets the preferred placement bits.
   */
  public void setPreferredPlacement(byte placement) {
    this.preferredPlacement = placement;
  }
}
