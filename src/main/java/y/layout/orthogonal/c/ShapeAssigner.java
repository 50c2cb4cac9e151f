package y.layout.orthogonal.c;

/**
 * A step of the orthogonalization that gives the edges of a representation their shapes.
 */
public interface ShapeAssigner {
  /**
   * Assigns the shapes.
   */
  void assignShapes();

  /**
   * Returns the number of bends of the result.
   */
  int getNumBends();
}
