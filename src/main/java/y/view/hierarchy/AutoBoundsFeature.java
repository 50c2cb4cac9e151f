package y.view.hierarchy;

/**
 * A node realizer whose bounds can follow the bounds of the node's children.
 */
public interface AutoBoundsFeature {
  /**
   * Tells whether the bounds follow the children.
   */
  boolean isAutoBoundsEnabled();

  /**
   * Sets whether the bounds follow the children.
   */
  void setAutoBoundsEnabled(boolean enabled);
}
