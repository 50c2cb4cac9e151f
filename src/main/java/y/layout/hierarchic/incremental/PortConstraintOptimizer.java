package y.layout.hierarchic.incremental;

import y.layout.LayoutGraph;

/**
 * Chooses temporary port constraints during a layered layout.
 */
public interface PortConstraintOptimizer {
  /** Called after the layers were assigned. */
  void optimizeAfterLayering(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory itemFactory);

  /** Called after the nodes were ordered in their layers. */
  void optimizeAfterSequencing(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory itemFactory);
}
