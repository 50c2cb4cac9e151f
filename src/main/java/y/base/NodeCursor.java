package y.base;

/**
 * A cursor over a sequence of nodes.
 */
public interface NodeCursor extends YCursor {
  /**
   * Returns the node the cursor points to.
   */
  Node node();

  /**
   * Moves the cursor to the previous node.
   */
  void prev();

  /**
   * Returns the number of nodes in the sequence.
   */
  int size();
}
