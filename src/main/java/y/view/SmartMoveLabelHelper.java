package y.view;

import y.geom.OrientedRectangle;

/**
 * Moves edge labels of a {@link SmartEdgeLabelModel}: the dragged box is matched against the
 * model's placements, starting from the label's current parameter so that its distance and
 * angle are kept.
 */
class SmartMoveLabelHelper implements MoveLabelMode.MoveLabelHelper {
  private final SmartEdgeLabelModel model;

  /**
   * Creates a helper for labels of the given model.
   */
  SmartMoveLabelHelper(SmartEdgeLabelModel model) {
    this.model = model;
  }

  /**
   * Gives the label the model parameter that comes closest to the box.
   */
  public void moveLabel(YLabel label, OrientedRectangle box) {
    // Only edge labels are expected; any other label throws a ClassCastException.
    EdgeLabel el = (EdgeLabel) label;
    Object p = el.getModelParameter();
    // A parameter of another kind is not cast; null is passed in its place.
    SmartEdgeLabelModel.ModelParameter initial = p instanceof SmartEdgeLabelModel.ModelParameter
        ? (SmartEdgeLabelModel.ModelParameter) p : null;
    el.setModelParameter(model.createEdgeModelParameter(box, el.getOwner(), initial, (byte) 0));
  }
}
