package y.layout.hierarchic.incremental;

import y.layout.LayoutGraph;

/**
 * Merges a partial layering into another one.
 */
public interface LayeredComponentsMerger {
  /** Moves the layers of <code>partial</code> into <code>toFill</code>. */
  void merge(LayoutGraph graph, LayoutDataProvider ldp, Layers partial, Layers toFill);
}
