package y.layout;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;

/**
 * Places node labels: a model parameter stands for a box relative to the node.
 */
public interface NodeLabelModel {
  /**
   * Returns the parameter used when a label has none.
   */
  Object getDefaultParameter();

  /**
   * Returns the parameter that comes closest to the given box at the given node.
   */
  Object createModelParameter(OrientedRectangle labelBox, NodeLayout node);

  /**
   * Returns the box of a label of the given size placed by the parameter at the node.
   */
  OrientedRectangle getLabelPlacement(YDimension labelSize, NodeLayout node, Object param);

  /**
   * Returns the candidate placements (NodeLabelCandidate) of the label at the node.
   */
  YList getLabelCandidates(NodeLabelLayout label, NodeLayout node);
}
