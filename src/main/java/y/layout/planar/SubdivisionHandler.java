package y.layout.planar;

import y.base.Edge;

/**
 * Is told when a {@link PlanarInformation} splits an edge.
 */
public interface SubdivisionHandler {
  /**
   * Called after <code>edge</code> was split: it now ends at the new node, and
   * <code>added</code> leads from there to its former target.
   */
  void subdivided(Edge edge, Edge added);
}
