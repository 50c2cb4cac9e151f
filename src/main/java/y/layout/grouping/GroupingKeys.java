package y.layout.grouping;

/**
 * The data provider keys that describe a grouped graph: each node has an id, may name the id of
 * its parent group, and is marked when it is a group.
 */
public class GroupingKeys {
  /**
   * Node to a boolean: true for group nodes.
   */
  public static final Object GROUP_DPKEY = "y.layout.grouping.GroupingKeys.GROUP_DPKEY";

  /**
   * Node to its id.
   */
  public static final Object NODE_ID_DPKEY = "y.layout.grouping.GroupingKeys.NODE_ID_DPKEY";

  /**
   * Node to the id of its parent group; a missing or unknown id means the top level.
   */
  public static final Object PARENT_NODE_ID_DPKEY = "y.layout.grouping.GroupingKeys.PARENT_NODE_ID_DPKEY";

  /**
   * Group node to its insets, a YInsets or java.awt.Insets.
   */
  public static final Object GROUP_NODE_INSETS_DPKEY = "y.layout.grouping.GroupingKeys.GROUP_NODE_INSETS_DPKEY";

  /**
   * Group node to its minimum size, a YDimension.
   */
  public static final Object MINIMUM_NODE_SIZE_DPKEY = "y.layout.grouping.GroupingKeys.MINIMUM_NODE_SIZE_DPKEY";

  /**
   * The class only holds key constants; the private constructor keeps it from being instantiated.
   * Each key is its own string, so each names a separate provider.
   */
  private GroupingKeys() {
  }
}
