package y.base;

/**
 * A cursor that walks over the elements of a sequence.
 */
public interface YCursor {
  /**
   * Returns true if the cursor points to a valid element.
   */
  boolean ok();

  /**
   * Moves the cursor to the next element.
   */
  void next();

  /**
   * Returns the element the cursor points to.
   */
  Object current();
}
