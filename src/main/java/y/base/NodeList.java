package y.base;

import java.util.Iterator;

/**
 * A {@link YList} of nodes with typed access.
 */
public class NodeList extends YList {
  /**
   * Creates an empty list.
   */
  public NodeList() {
  }

  /**
   * Creates a list with the nodes the cursor yields from its current position on.
   */
  public NodeList(NodeCursor c) {
    // The cursor is used up: afterwards it stands past the end and ok() is false.
    super(c);
  }

  /**
   * Creates a list holding the one node.
   */
  public NodeList(Node v) {
    add(v);
  }

  /**
   * Creates a list with the nodes the iterator yields.
   */
  public NodeList(Iterator it) {
    while (it.hasNext()) {
      add(it.next());
    }
  }

  /**
   * Creates a copy of the given list.
   */
  public NodeList(NodeList l) {
    // New cells are made through the cursor of l, so the two lists share nodes but not cells.
    super(l.nodes());
  }

  /**
   * Returns a cursor over the nodes.
   */
  public NodeCursor nodes() {
    return new ListCursor(this);
  }

  /**
   * Returns the first node.
   */
  public Node firstNode() {
    return (Node) first();
  }

  /**
   * Removes and returns the first node.
   */
  public Node popNode() {
    return (Node) pop();
  }

  /**
   * Returns the nodes as an array.
   */
  public Node[] toNodeArray() {
    Node[] a = new Node[size()];
    int i = 0;
    for (ListCell c = firstCell(); c != null; c = c.succ()) {
      // A non-Node element added through add(Object) makes this cast throw ClassCastException.
      a[i++] = (Node) c.getInfo();
    }
    return a;
  }
}
