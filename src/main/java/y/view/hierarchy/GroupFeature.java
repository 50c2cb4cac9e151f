package y.view.hierarchy;

/**
 * A node realizer that can show a group either open, with its contents, or closed.
 */
public interface GroupFeature {
  /**
   * Tells whether the group is shown closed.
   */
  boolean isGroupClosed();

  /**
   * Sets whether the group is shown closed.
   */
  void setGroupClosed(boolean closed);
}
