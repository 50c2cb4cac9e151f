package y.layout.orthogonal.g;

import y.base.Edge;
import y.base.EdgeMap;
import y.layout.planar.PlanarInformation;
import y.layout.planar.SubdivisionHandler;

/**
 * Keeps the edge maps of the shape assignment valid while its planar information splits edges:
 * the new piece of a split edge gets the values of the edge.
 */
class EdgeMapSubdivisionHandler implements SubdivisionHandler {
  private final EdgeMap[] maps;

  /**
   * Creates a handler for the maps of the shape assignment on the given planar information.
   */
  EdgeMapSubdivisionHandler(PlanarInformation planar, EdgeMap bendFlags, EdgeMap sharedFlags,
    EdgeMap bendEdges, EdgeMap weightEdges) {
    // All four maps must be non-null, since subdivided reads each of them.
    this.maps = new EdgeMap[]{bendFlags, sharedFlags, bendEdges, weightEdges};
  }

  /**
   * Copies the values of the split edge to the added piece.
   */
  public void subdivided(Edge edge, Edge added) {
    for (int i = 0; i < maps.length; i++) {
      Object value = maps[i].get(edge);
      // Null values are not copied, so the new piece keeps the map's default for that map.
      if (value != null) {
        maps[i].set(added, value);
      }
    }
  }
}
