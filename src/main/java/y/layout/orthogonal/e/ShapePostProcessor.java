package y.layout.orthogonal.e;

import y.layout.orthogonal.c.OrthogonalRepresentation;

/**
 * Adjusts the shapes of a representation after their weights are known.
 */
public interface ShapePostProcessor {
  /**
   * Adjusts the shapes of the representation.
   */
  void postProcess(OrthogonalRepresentation representation);
}
