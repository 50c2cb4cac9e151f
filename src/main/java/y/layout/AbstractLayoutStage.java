package y.layout;

/**
 * Base class of layout stages: it holds the core layouter and runs it on demand.
 */
public abstract class AbstractLayoutStage implements LayoutStage {
  private Layouter coreLayouter;

  /**
   * Creates a stage without a core layouter.
   */
  public AbstractLayoutStage() {
  }

  /**
   * Creates a stage with the given core layouter.
   */
  public AbstractLayoutStage(Layouter coreLayouter) {
    this.coreLayouter = coreLayouter;
  }

  /**
   * Returns the core layouter, or null.
   */
  public Layouter getCoreLayouter() {
    return coreLayouter;
  }

  /**
   * Sets the core layouter.
   */
  public void setCoreLayouter(Layouter coreLayouter) {
    this.coreLayouter = coreLayouter;
  }

  /**
   * Runs the core layouter on the graph; does nothing if there is no core layouter.
   */
  protected void doLayoutCore(LayoutGraph graph) {
    // A stage may have no core. CanonicMultiStageLayouter sets one before each run and puts the
    // old one back afterwards.
    if (coreLayouter != null) {
      coreLayouter.doLayout(graph);
    }
  }
}
