package y.layout;

import y.geom.OrientedRectangle;

/**
 * A possible placement of an edge label: a box and the model parameter that yields it.
 */
public class EdgeLabelCandidate {
  private OrientedRectangle box;
  private Object param;
  private EdgeLabelLayout owner;
  private boolean internal;

  /**
   * Creates a candidate for the given label with its box and parameter.
   */
  public EdgeLabelCandidate(OrientedRectangle box, Object param, EdgeLabelLayout owner) {
    // This form marks the candidate as not internal.
    this(box, param, owner, false);
  }

  /**
   * Creates a candidate for the given label with its box and parameter.
   */
  public EdgeLabelCandidate(OrientedRectangle box, Object param, EdgeLabelLayout owner, boolean internal) {
    // The box is kept as given, not copied, so later changes to it show in the candidate.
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
