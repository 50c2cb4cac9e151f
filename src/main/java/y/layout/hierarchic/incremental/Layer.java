package y.layout.hierarchic.incremental;

import y.base.Node;
import y.base.NodeList;
import y.base.YList;

/**
 * One layer of a layering: an ordered list of nodes with a type.
 * Type 0 is a normal layer, 1 a label or same-layer-edge layer, 2 and 3 layers in between.
 */
public interface Layer {
  /** Returns the live list of the nodes of this layer, in their order. */
  NodeList getList();

  /** Returns the type of this layer (0 normal, 1 label, 2/3 in between). */
  byte getType();

  /** Returns the index of this layer in its layering. */
  int getIndex();

  /** Appends a node to this layer. */
  void add(Node node);

  /** Removes a node from this layer. */
  void remove(Node node);

  /** Replaces the order of the nodes of this layer by the given list of nodes. */
  void setNodeOrder(YList list);
}
