package y.view;

/**
 * Makes the {@link HitInfo}s of a view.
 */
public interface HitInfoFactory {
  /**
   * Returns the elements at the world point, of the kinds in the bit set <code>types</code>
   * (1 nodes, 2 edges); with firstHitOnly only the topmost one.
   */
  HitInfo createHitInfo(double x, double y, int types, boolean firstHitOnly);
}
