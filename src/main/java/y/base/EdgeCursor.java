package y.base;

/**
 * A cursor over a sequence of edges.
 */
public interface EdgeCursor extends YCursor {
  /**
   * Returns the edge the cursor points to.
   */
  Edge edge();

  /**
   * Moves the cursor to the first edge.
   */
  void toFirst();

  /**
   * Moves the cursor to the next edge, from the last edge to the first one.
   */
  void cyclicNext();

  /**
   * Returns the number of edges in the sequence.
   */
  int size();
}
