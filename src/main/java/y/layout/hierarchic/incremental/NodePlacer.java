package y.layout.hierarchic.incremental;

import y.layout.LayoutGraph;

/**
 * Computes the coordinates of the nodes of a layered and sequenced graph.
 */
public interface NodePlacer {
  /** Assigns the coordinates across the layers (the y coordinates, layer by layer). */
  void assignLayerCoordinates(LayoutGraph graph, LayoutDataProvider ldp, Layers layers);

  /** Assigns the coordinates along the layers (the x coordinates); called after the layer coordinates. */
  void assignSequenceCoordinates(LayoutGraph graph, LayoutDataProvider ldp, Layers layers,
      DrawingDistanceCalculator drawingDistanceCalculator);
}
