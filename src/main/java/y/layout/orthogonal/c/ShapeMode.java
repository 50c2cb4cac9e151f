package y.layout.orthogonal.c;

/**
 * A mode of the orthogonalization of a representation {@link OrthogonalRepresentation}: edge
 * pairs with a shape weight of at least the mode's keep weight keep their shapes, lighter ones
 * lose their jogs.
 */
public class ShapeMode {
  /**
   * The default mode: weights of 500 and more keep their shapes.
   */
  public static final ShapeMode DEFAULT = new ShapeMode(500);

  /**
   * orthogonalize compares with <, so a weight equal to this keeps its shape.
   */
  final int keepWeight;

  /**
   * The constructor is private, so DEFAULT is the only mode.
   */
  private ShapeMode(int keepWeight) {
    this.keepWeight = keepWeight;
  }
}
