package y.layout.orthogonal.e;

import y.base.Edge;
import y.base.EdgeCursor;
import y.layout.orthogonal.c.OrthogonalRepresentation;

/**
 * The default shape adjustment: every open segment <code>+</code> takes the side of the nearest
 * segment before it, else after it, else <code>^</code>.
 */
public class DefaultShapePostProcessor implements ShapePostProcessor {
  /**
   * Creates the adjustment.
   */
  public DefaultShapePostProcessor() {
  }

  /**
   * Resolves the open segments of each edge pair and mirrors the result to the reverse edge.
   */
  public void postProcess(OrthogonalRepresentation representation) {
    for (EdgeCursor ec = representation.getGraph().edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      String shape = representation.getShape(e);
      // Only the edge of lower index in each pair is worked on; mirrorShape then rewrites its
      // partner.
      if (shape == null || shape.indexOf('+') < 0
          || e.index() > representation.getReverse(e).index()) {
        continue;
      }
      StringBuffer result = new StringBuffer(shape);
      for (int i = 0; i < result.length(); i++) {
        if (result.charAt(i) == '+') {
          // side reads the original shape, so a resolved '+' never decides another; "+_+^" becomes
          // "___^".
          result.setCharAt(i, side(shape, i));
        }
      }
      representation.setShape(e, result.toString());
      representation.mirrorShape(e);
    }
  }

  private static char side(String shape, int i) {
    for (int j = i - 1; j >= 0; j--) {
      if (shape.charAt(j) == '^' || shape.charAt(j) == '_') {
        return shape.charAt(j);
      }
    }
    for (int j = i + 1; j < shape.length(); j++) {
      if (shape.charAt(j) == '^' || shape.charAt(j) == '_') {
        return shape.charAt(j);
      }
    }
    // With no '^' or '_' in the shape, e.g. "+<+", every '+' becomes '^'.
    return '^';
  }
}
