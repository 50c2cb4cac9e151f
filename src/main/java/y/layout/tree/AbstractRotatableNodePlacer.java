package y.layout.tree;

/**
 * Base class of the tree node placers whose arrangement can be turned by a modification matrix.
 * A placer computes its arrangement in its own frame, with the root above its children; the
 * matrix tells how that frame lies in the drawing. {@link Matrix#DEFAULT} leaves it as it is.
 */
public abstract class AbstractRotatableNodePlacer implements NodePlacer {
  /**
   * Static flag read by the tree layouters; it stays 0.
   */
  public static int z;

  private final Matrix modificationMatrix;

  /**
   * Creates a placer that uses the given modification matrix.
   */
  protected AbstractRotatableNodePlacer(Matrix modificationMatrix) {
    this.modificationMatrix = modificationMatrix;
  }

  /**
   * Returns the modification matrix of this placer.
   */
  public Matrix getModificationMatrix() {
    return modificationMatrix;
  }

  /**
   * The orientation of a placer's frame in the drawing.
   */
  public static class Matrix {
    /**
     * The matrix that leaves the frame as it is: the root above its children.
     */
    public static final Matrix DEFAULT = new Matrix((byte) 0);

    // 0 top to bottom, 1 left to right, 2 bottom to top, 3 right to left
    private final byte orientation;

    private Matrix(byte orientation) {
      this.orientation = orientation;
    }

    /**
     * Returns the direction in which the frame's children lie from their root: 0 below, 1 right,
     * 2 above, 3 left.
     */
    public byte orientation() {
      return orientation;
    }
  }
}
