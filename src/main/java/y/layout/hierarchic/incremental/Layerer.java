package y.layout.hierarchic.incremental;

import y.layout.LayoutGraph;

/**
 * Assigns the nodes of a graph to layers.
 */
public interface Layerer {
  /** Fills the given layering with the nodes of the graph. */
  void assignLayers(LayoutGraph graph, Layers layers, LayoutDataProvider ldp);
}
