package y.layout;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;

/**
 * Places edge labels: a model parameter stands for a box relative to the edge path.
 */
public interface EdgeLabelModel {
  /**
   * Returns the parameter used when a label has none.
   */
  Object getDefaultParameter();

  /**
   * Returns the parameter that comes closest to the given box at the given edge.
   */
  Object createModelParameter(OrientedRectangle labelBox, EdgeLayout edge, NodeLayout source, NodeLayout target);

  /**
   * Returns the box of a label of the given size placed by the parameter at the edge.
   */
  OrientedRectangle getLabelPlacement(YDimension labelSize, EdgeLayout edge, NodeLayout source, NodeLayout target, Object param);

  /**
   * Returns the candidate placements (EdgeLabelCandidate) of the label at the edge.
   */
  YList getLabelCandidates(EdgeLabelLayout label, EdgeLayout edge, NodeLayout source, NodeLayout target);
}
