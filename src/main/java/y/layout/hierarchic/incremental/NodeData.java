package y.layout.hierarchic.incremental;

import y.base.Edge;
import y.base.ListCell;
import y.base.Node;

/**
 * The layout data of a node. Types: 0 normal node, 1 chain or label dummy, 4 label node, 6/7 boundary
 * nodes, 8/9 group boundary nodes, 10 port or bend dummy, 12/13 group begin and end border nodes,
 * 15 group edge proxy.
 */
public interface NodeData {
  /** Returns the type of the node. */
  byte getType();

  /** Returns the index of the node's layer. */
  int getLayer();

  /** Returns the position of the node in its layer. */
  int getPosition();

  /** Returns the group node the node belongs to, or <code>null</code>. */
  Node getGroupNode();

  /** Returns the node this node stands for, or <code>null</code>. */
  Node getAssociatedNode();

  /** Returns the edge this node belongs to, or <code>null</code>. */
  Edge getAssociatedEdge();

  /** Returns the number of same-layer edges at the node. */
  int sameLayerEdgeCount();

  /** Returns the first cell of the list of same-layer edges at the node (its infos are edges). */
  ListCell getFirstSameLayerEdgeCell();

  /** Returns the swim lane of the node, or <code>null</code>. */
  SwimLaneDescriptor getSwimLaneDescriptor();

  /** Returns the layout descriptor of the node, or <code>null</code>. */
  NodeLayoutDescriptor getNodeLayoutDescriptor();

  /** Returns the group id of the node, or <code>null</code>. */
  Object getGroupId();

  /** Returns the incremental hint of the node, or <code>null</code>. */
  IncrementalHint getIncrementalHint();

  /**
   * The incremental hint of a node; its type tells how the node is inserted (4 both, 5 sequence only,
   * 6 layer only).
   */
  interface IncrementalHint {
    /** Returns the type of the hint. */
    byte getType();
  }
}
