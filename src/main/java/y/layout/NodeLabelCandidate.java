package y.layout;

import y.geom.OrientedRectangle;

/**
 * A possible placement of a node label: a box and the model parameter that yields it.
 */
public class NodeLabelCandidate {
  private OrientedRectangle box;
  private Object param;
  private NodeLabelLayout owner;
  private boolean internal;

  /**
   * Creates a candidate for the given label with its box and parameter.
   */
  public NodeLabelCandidate(OrientedRectangle box, Object param, NodeLabelLayout owner, boolean internal) {
    // The box is stored as given, not copied, so later changes to it show in getBox.
    this.box = box;
    this.param = param;
    this.owner = owner;
    this.internal = internal;
  }

  /**
   * Returns the candidate's box.
   */
  public OrientedRectangle getBox() {
    return box;
  }

  /**
   * Returns the model parameter that yields the candidate's box.
   */
  public Object getModelParameter() {
    return param;
  }
}
