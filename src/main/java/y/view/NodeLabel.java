package y.view;

import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelModel;

/**
 * A label of a node, placed by a {@link SmartNodeLabelModel} relative to its node realizer;
 * it starts in the centre of the node.
 */
public class NodeLabel extends YLabel implements NodeLabelLayout {
  /**
   * Each label holds its own model instance, and getLabelModel returns this one.
   */
  private final NodeLabelModel model = new SmartNodeLabelModel();
  final NodeRealizer owner;

  // a label of the given realizer
  NodeLabel(NodeRealizer owner) {
    this.owner = owner;
    // A new label is placed by the model's default parameter before any is set; the NodeRealizer
    // copy constructor overwrites it afterwards.
    modelParameter = model.getDefaultParameter();
  }

  /**
   * Returns the model that places the label.
   */
  public NodeLabelModel getLabelModel() {
    return model;
  }

  OrientedRectangle placeLabel(YDimension size) {
    return model.getLabelPlacement(size, owner, modelParameter);
  }

  Object model() {
    return model;
  }

  Object createParameter(OrientedRectangle box) {
    return model.createModelParameter(box, owner);
  }
}
