package y.layout;

/**
 * A layouter that does some work before and after a core layouter that it wraps.
 */
public interface LayoutStage extends Layouter {
  /**
   * Returns the core layouter of this stage.
   */
  Layouter getCoreLayouter();

  /**
   * Sets the core layouter of this stage.
   */
  void setCoreLayouter(Layouter coreLayouter);
}
