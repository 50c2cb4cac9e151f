package y.layout.orthogonal.c;

/**
 * A mode of the orthogonalization of a representation {@link OrthogonalRepresentation}: edge
 * pairs with a shape weight of at least the mode's keep weight keep their shapes, lighter ones
 * lose their jogs.
 */
public class l {
  /**
   * The default mode: weights of 500 and more keep their shapes.
   */
  public static final l h = new l(500);

  final int keepWeight;

  private l(int keepWeight) {
    this.keepWeight = keepWeight;
  }
}
