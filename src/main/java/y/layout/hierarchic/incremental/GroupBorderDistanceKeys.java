package y.layout.hierarchic.incremental;

/**
 * Keys of the node maps that hold, for the group border nodes, the distance kept to the first
 * (left) and to the last (right) neighbour in the layer.
 */
class GroupBorderDistanceKeys {
  /**
   * Key of the node map of the distances at the first border.
   */
  static final Object FIRST_BORDER_DISTANCE_DPKEY = "y.layout.hierarchic.incremental.h.g";

  /**
   * Key of the node map of the distances at the last border.
   */
  static final Object LAST_BORDER_DISTANCE_DPKEY = "y.layout.hierarchic.incremental.h.d";
}
