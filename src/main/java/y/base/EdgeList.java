package y.base;

import java.util.Iterator;

/**
 * A {@link YList} of edges with typed access.
 */
public class EdgeList extends YList {
  /**
   * Creates an empty list.
   */
  public EdgeList() {
  }

  /**
   * Creates a list with the edges the cursor yields from its current position on.
   */
  public EdgeList(EdgeCursor c) {
    // Edges before the cursor's position are not copied.
    super(c);
  }

  /**
   * Creates a list holding the one edge.
   */
  public EdgeList(Edge e) {
    add(e);
  }

  /**
   * Creates a list with the edges the iterator yields.
   */
  public EdgeList(Iterator it) {
    // Elements are not checked; a non-edge fails only later, with a ClassCastException in the
    // typed getters.
    while (it.hasNext()) {
      add(it.next());
    }
  }

  /**
   * Returns a cursor over the edges.
   */
  public EdgeCursor edges() {
    return new ListCursor(this);
  }

  /**
   * Returns the first edge.
   */
  public Edge firstEdge() {
    return (Edge) first();
  }

  /**
   * Returns the last edge.
   */
  public Edge lastEdge() {
    return (Edge) last();
  }

  /**
   * Removes and returns the first edge.
   */
  public Edge popEdge() {
    return (Edge) pop();
  }

  /**
   * Returns the edges as an array.
   */
  public Edge[] toEdgeArray() {
    // The array is a snapshot sized from size(); later changes to the list do not reach it.
    Edge[] a = new Edge[size()];
    int i = 0;
    for (ListCell c = firstCell(); c != null; c = c.succ()) {
      a[i++] = (Edge) c.getInfo();
    }
    return a;
  }
}
