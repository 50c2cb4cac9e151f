package y.layout;

import java.util.ArrayList;
import java.util.List;

import y.layout.grouping.GroupNodeHider;

/**
 * Base class of layouters that run their core algorithm inside a chain of layout stages. The
 * chain is built on every call from the current settings, outermost first: the prepended stages,
 * the component layouter, the group node hider, the self-loop layouter, the label layouter and the
 * orientation layouter; innermost are {@link #canLayoutCore} and {@link #doLayoutCore}.
 */
public abstract class CanonicMultiStageLayouter implements Layouter {
  private List prependedStages = new ArrayList();
  private LayoutStage componentLayouter = new ComponentLayouter();
  private boolean componentLayouterEnabled = true;
  private LayoutStage groupNodeHider = new GroupNodeHider();
  private boolean groupNodeHidingEnabled = true;
  private LayoutStage selfLoopLayouter = new SelfLoopLayouter();
  private boolean selfLoopLayouterEnabled = true;
  private LayoutStage labelLayouter;
  private boolean labelLayouterEnabled;
  private LayoutStage orientationLayouter = new OrientationLayouter((byte) 0);

  /**
   * No stage class handles parallel edges here; the flag is only kept.
   */
  private boolean parallelEdgeLayouterEnabled = true;

  /**
   * Returns true if the core algorithm can lay out the given graph.
   */
  protected abstract boolean canLayoutCore(LayoutGraph graph);

  /**
   * Runs the core algorithm on the given graph.
   */
  protected abstract void doLayoutCore(LayoutGraph graph);

  /**
   * Returns true if the stages and the core can lay out the given graph.
   */
  public boolean canLayout(LayoutGraph graph) {
    // The chain is built on each call, so setter changes take effect on the next layout.
    List chain = buildChain();
    Layouter[] saved = wire(chain);
    try {
      // The first element runs the whole chain.
      return ((Layouter) chain.get(0)).canLayout(graph);
    } finally {
      // Runs in finally, so the stages get their former cores back even when the layout throws.
      unwire(chain, saved);
    }
  }

  /**
   * Lays out the given graph: the enabled stages run around the core algorithm.
   */
  public void doLayout(LayoutGraph graph) {
    List chain = buildChain();
    Layouter[] saved = wire(chain);
    try {
      ((Layouter) chain.get(0)).doLayout(graph);
    } finally {
      unwire(chain, saved);
    }
  }

  // the enabled stages from the outside in, ending with the core adapter
  private List buildChain() {
    // A copy, so stages prepended during a layout do not change this run's chain.
    List chain = new ArrayList(prependedStages);
    if (componentLayouterEnabled && componentLayouter != null) {
      chain.add(componentLayouter);
    }
    if (groupNodeHidingEnabled && groupNodeHider != null) {
      chain.add(groupNodeHider);
    }
    if (selfLoopLayouterEnabled && selfLoopLayouter != null) {
      chain.add(selfLoopLayouter);
    }
    if (labelLayouterEnabled && labelLayouter != null) {
      chain.add(labelLayouter);
    }
    // The orientation layouter has no enabled flag. It runs whenever it is non-null.
    if (orientationLayouter != null) {
      chain.add(orientationLayouter);
    }
    // The core adapter is always last and is not a LayoutStage. With every stage off or null, the
    // chain is just this adapter.
    chain.add(new Layouter() {
      public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
      }

      public void doLayout(LayoutGraph graph) {
        doLayoutCore(graph);
      }
    });
    return chain;
  }

  // links each stage to the next one and returns the cores they had before
  private static Layouter[] wire(List chain) {
    // One entry per stage. The last element is the adapter, which has no core to set, so a chain
    // of only the adapter gives an empty array.
    Layouter[] saved = new Layouter[chain.size() - 1];
    for (int i = 0; i < saved.length; i++) {
      LayoutStage stage = (LayoutStage) chain.get(i);
      saved[i] = stage.getCoreLayouter();
      stage.setCoreLayouter((Layouter) chain.get(i + 1));
    }
    return saved;
  }

  // gives the stages back the cores they had before, innermost first
  private static void unwire(List chain, Layouter[] saved) {
    // Reverse order matters when one stage object appears twice. Its second entry saved the core
    // set by the first, so undoing innermost first leaves it with its original core.
    for (int i = saved.length - 1; i >= 0; i--) {
      ((LayoutStage) chain.get(i)).setCoreLayouter(saved[i]);
    }
  }

  /**
   * Adds a stage that runs outside all other stages; a stage prepended later runs outside the
   * ones prepended before.
   */
  public void prependStage(LayoutStage stage) {
    // Index 0 is outermost. After prepending A and then B, B runs around A.
    prependedStages.add(0, stage);
  }

  /**
   * Returns the component layouter; by default a {@link ComponentLayouter}.
   */
  public LayoutStage getComponentLayouter() {
    return componentLayouter;
  }

  /**
   * Sets the component layouter.
   */
  public void setComponentLayouter(LayoutStage componentLayouter) {
    this.componentLayouter = componentLayouter;
  }

  /**
   * Returns whether the component layouter runs; true by default.
   */
  public boolean isComponentLayouterEnabled() {
    return componentLayouterEnabled;
  }

  /**
   * Sets whether the component layouter runs.
   */
  public void setComponentLayouterEnabled(boolean enabled) {
    this.componentLayouterEnabled = enabled;
  }

  /**
   * Returns the group node hider; by default a {@link GroupNodeHider}.
   */
  public LayoutStage getGroupNodeHider() {
    return groupNodeHider;
  }

  /**
   * Sets the group node hider.
   */
  public void setGroupNodeHider(LayoutStage groupNodeHider) {
    this.groupNodeHider = groupNodeHider;
  }

  /**
   * Sets whether group nodes are hidden during the core; true by default.
   */
  public void setGroupNodeHidingEnabled(boolean enabled) {
    this.groupNodeHidingEnabled = enabled;
  }

  /**
   * Returns the self-loop layouter; by default a {@link SelfLoopLayouter}.
   */
  public LayoutStage getSelfLoopLayouter() {
    return selfLoopLayouter;
  }

  /**
   * Sets whether the self-loop layouter runs; true by default.
   */
  public void setSelfLoopLayouterEnabled(boolean enabled) {
    this.selfLoopLayouterEnabled = enabled;
  }

  /**
   * Sets the parallel-edge flag; true by default. No stage is installed for it.
   */
  public void setParallelEdgeLayouterEnabled(boolean enabled) {
    this.parallelEdgeLayouterEnabled = enabled;
  }

  /**
   * Returns the label layouter, or null; none is set by default.
   */
  public LayoutStage getLabelLayouter() {
    return labelLayouter;
  }

  /**
   * Sets the label layouter.
   */
  public void setLabelLayouter(LayoutStage labelLayouter) {
    this.labelLayouter = labelLayouter;
  }

  /**
   * Sets whether the label layouter runs; false by default.
   */
  public void setLabelLayouterEnabled(boolean enabled) {
    this.labelLayouterEnabled = enabled;
  }

  /**
   * Returns the orientation layouter; by default an {@link OrientationLayouter} that keeps the
   * core's orientation.
   */
  public LayoutStage getOrientationLayouter() {
    return orientationLayouter;
  }
}
