package y.layout.hierarchic.incremental;

import y.base.Edge;
import y.base.EdgeList;
import y.base.Node;
import y.layout.PortConstraint;

/**
 * Creates and registers the helper items of a layered layout.
 */
public interface ItemFactory {
  /** Creates a dummy edge from source to target that stands for a part of the given edge. */
  Edge createDummyEdge(Node source, Node target, Edge original, boolean sourceEnd, boolean targetEnd);

  /** Creates a dummy edge from source to target that stands for a reversed part of the given edge. */
  Edge createReverseDummyEdge(Node source, Node target, Edge original, boolean sourceEnd, boolean targetEnd);

  /** Creates a group border edge between two group border nodes. */
  Edge createGroupBorderEdge(Node source, Node target);

  /** Creates a proxy node in the given layer for the end of an edge at a group node. */
  Node createConnectorProxyForGroup(Node groupNode, GroupInfo groupInfo, Layer layer, Edge edge);

  /** Splits an edge that spans several layers into a chain of dummies and returns the chain's edges. */
  EdgeList insertEdge(Edge edge);

  /** Registers an edge between two nodes of the same layer as a same-layer edge. */
  void registerSameLayerEdge(Edge edge);

  /** Marks a same-layer edge to be routed directly between its end nodes. */
  void setDirectlyConnectSameLayerEdge(Edge edge);

  /** Sets a temporary port constraint at one end of an edge (<code>null</code> clears it). */
  void setTemporaryPortConstraint(Edge edge, boolean source, PortConstraint pc);
}
