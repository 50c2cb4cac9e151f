package y.layout.orthogonal.g;

import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;

/**
 * Preprocessing of the shape assignment: marks the nodes of a representation that are free to
 * turn, i.e. no crossing and no out-edge with a prescribed orientation.
 */
class FreeNodeMarker {
  private y.layout.orthogonal.c.OrthogonalRepresentation representation;
  private y.layout.orthogonal.g.b.OrthogonalInfo orthoInfo;

  /**
   * Creates the preprocessor.
   */
  FreeNodeMarker() {
  }

  /**
   * Sets the representation.
   */
  void setRepresentation(y.layout.orthogonal.c.OrthogonalRepresentation representation) {
    this.representation = representation;
  }

  /**
   * Sets the orthogonal information.
   */
  void setOrthoInfo(y.layout.orthogonal.g.b.OrthogonalInfo orthoInfo) {
    this.orthoInfo = orthoInfo;
  }

  /**
   * Writes true into the map for every node that is free to turn, false for the others.
   */
  void markFreeNodes(NodeMap flags) {
    // representation and orthoInfo must be set first.
    for (NodeCursor nc = representation.getGraph().nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      // A crossing is never free.
      boolean free = !representation.isCrossing(n);
      // Only out-edges are checked, and the loop stops at the first one with a nonzero
      // orientation; a node that is no crossing and has no out-edges is free.
      for (EdgeCursor ec = n.outEdges(); free && ec.ok(); ec.next()) {
        free = orthoInfo.getOrientation(ec.edge()) == 0;
      }
      flags.setBool(n, free);
    }
  }
}
