package y.layout.partial;

/**
 * Partial layout: places the unfixed parts of a graph near its fixed part
 * without overlaps. Holds the package-wide flag read by the placement helpers.
 */
public class PartialLayouter {
  /**
   * Package-wide flag; it stays false unless a caller sets it.
   */
  public static boolean z;
}
