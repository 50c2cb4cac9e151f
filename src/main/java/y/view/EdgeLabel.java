package y.view;

import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelModel;

/**
 * A label of an edge, placed by its model relative to the path of its edge realizer. It starts
 * with a {@link SmartEdgeLabelModel} in the middle of the edge.
 */
public class EdgeLabel extends YLabel implements EdgeLabelLayout {
  private EdgeLabelModel model;
  EdgeRealizer owner;

  /**
   * Creates a label with empty text that belongs to no edge yet.
   */
  public EdgeLabel() {
    model = new SmartEdgeLabelModel();
    modelParameter = ((SmartEdgeLabelModel) model).createDiscreteModelParameter(SmartEdgeLabelModel.POSITION_CENTER);
  }

  /**
   * Returns the edge realizer the label belongs to, or null.
   */
  public EdgeRealizer getOwner() {
    return owner;
  }

  /**
   * Returns the model that places the label.
   */
  public EdgeLabelModel getLabelModel() {
    return model;
  }

  /**
   * Sets the model that places the label; the parameter becomes the model's default one.
   */
  public void setLabelModel(EdgeLabelModel model) {
    this.model = model;
    modelParameter = model.getDefaultParameter();
  }

  /**
   * Returns 0: the label has no preferred placement.
   */
  public byte getPreferredPlacement() {
    return 0;
  }

  OrientedRectangle placeLabel(YDimension size) {
    if (owner == null || owner.getSourceRealizer() == null) {
      return new OrientedRectangle(new YPoint(0, size.height), size);
    }
    return model.getLabelPlacement(size, owner, owner.getSourceRealizer(), owner.getTargetRealizer(),
        modelParameter);
  }

  Object model() {
    return model;
  }

  Object createParameter(OrientedRectangle box) {
    return model.createModelParameter(box, owner, owner.getSourceRealizer(), owner.getTargetRealizer());
  }
}
