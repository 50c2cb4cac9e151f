package y.layout.hierarchic.incremental;

import y.base.Edge;
import y.layout.PortConstraint;

/**
 * The layout data of an edge. Types: 0 normal, 3 and 4 same-layer edge parts, 6 group border edge.
 */
public interface EdgeData {
  /** Returns the type of the edge. */
  byte getType();

  /** Returns the source port constraint, or <code>null</code>. */
  PortConstraint getSPC();

  /** Returns the target port constraint, or <code>null</code>. */
  PortConstraint getTPC();

  /** Returns the edge this edge stands for, or <code>null</code>. */
  Edge getAssociatedEdge();

  /** Returns the source group id, or <code>null</code>. */
  Object getSourceGroup();

  /** Returns the target group id, or <code>null</code>. */
  Object getTargetGroup();

  /** Returns the layout descriptor of the edge. */
  EdgeLayoutDescriptor getEdgeLayoutDescriptor();

  /** Tells whether this same-layer edge is routed above its layer. */
  boolean isUpperSameLayerEdge();

  /** Sets whether this same-layer edge is routed above its layer when nothing else decides. */
  void setFallbackUpperSameLayerEdge(boolean upper);

  /** Tells whether the edge was reversed. */
  boolean isReversed();
}
