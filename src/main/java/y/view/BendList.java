package y.view;

import y.base.YList;

/**
 * The bends of an edge in path order, from the source to the target. The cells hold
 * {@link Bend} objects.
 */
public class BendList extends YList {
  /**
   * Creates an empty list.
   */
  public BendList() {
    // The Bend element type is a convention; the list does not check what its cells hold.
    super();
  }
}
