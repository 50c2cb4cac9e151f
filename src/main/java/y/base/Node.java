package y.base;

import java.util.Comparator;

import y.util.Comparators;

/**
 * A node of a {@link Graph}. It holds its outgoing and incoming edges in two ordered lists.
 */
public class Node {
  Graph graph;
  /**
   * This is only valid while graph.nodeIndicesDirty is false; index() renumbers on demand.
   */
  int index;
  ListCell cell;
  Edge firstOut;
  Edge lastOut;
  Edge firstIn;
  Edge lastIn;
  int outDegree;
  int inDegree;

  Node(Graph graph) {
    this.graph = graph;
  }

  /**
   * Returns the position of this node in the node list of its graph, 0 to N()-1.
   * A hidden or removed node keeps its last index.
   */
  public int index() {
    // Renumbering waits until an index is asked for. A node without a graph skips it and returns
    // the index it had last.
    if (graph != null && graph.nodeIndicesDirty) {
      graph.renumberNodes();
    }
    return index;
  }

  /**
   * Returns the graph this node belongs to, or null if it was hidden or removed.
   */
  public Graph getGraph() {
    return graph;
  }

  /**
   * Returns the number of incident edges; a self-loop counts twice.
   */
  public int degree() {
    return inDegree + outDegree;
  }

  /**
   * Returns the number of incoming edges.
   */
  public int inDegree() {
    return inDegree;
  }

  /**
   * Returns the number of outgoing edges.
   */
  public int outDegree() {
    return outDegree;
  }

  /**
   * Returns a cursor over the outgoing and then the incoming edges; a self-loop is visited twice.
   */
  public EdgeCursor edges() {
    return new AdjacencyCursor(this, AdjacencyCursor.ALL, false);
  }

  /**
   * Returns a cursor over the incoming edges.
   */
  public EdgeCursor inEdges() {
    return new AdjacencyCursor(this, AdjacencyCursor.IN, false);
  }

  /**
   * Returns a cursor over the outgoing edges.
   */
  public EdgeCursor outEdges() {
    return new AdjacencyCursor(this, AdjacencyCursor.OUT, false);
  }

  /**
   * Returns a cursor over the outgoing edges that starts at the given out-edge.
   */
  public EdgeCursor outEdges(Edge start) {
    AdjacencyCursor c = new AdjacencyCursor(this, AdjacencyCursor.OUT, false);
    // start is not checked to be an out-edge of this node. The cursor goes on from it along
    // nextOut, so an edge of another node walks that node's list.
    c.current = start;
    return c;
  }

  /**
   * Returns the first incoming edge, or null.
   */
  public Edge firstInEdge() {
    return firstIn;
  }

  /**
   * Returns the first outgoing edge, or null.
   */
  public Edge firstOutEdge() {
    return firstOut;
  }

  /**
   * Returns the last incoming edge, or null.
   */
  public Edge lastInEdge() {
    return lastIn;
  }

  /**
   * Returns the last outgoing edge, or null.
   */
  public Edge lastOutEdge() {
    return lastOut;
  }

  /**
   * Returns a cursor over the targets of the outgoing edges.
   */
  public NodeCursor successors() {
    return new AdjacencyCursor(this, AdjacencyCursor.OUT, true);
  }

  /**
   * Returns a cursor over the sources of the incoming edges.
   */
  public NodeCursor predecessors() {
    return new AdjacencyCursor(this, AdjacencyCursor.IN, true);
  }

  /**
   * Returns a cursor over the opposite nodes of all incident edges, in the order of
   * {@link #edges()}.
   */
  public NodeCursor neighbors() {
    return new AdjacencyCursor(this, AdjacencyCursor.ALL, true);
  }

  /**
   * Returns an edge between this node and <code>v</code> in either direction, or null.
   */
  public Edge getEdge(Node v) {
    // Outgoing edges are searched first, so when edges run both ways the one leaving this node is
    // returned. A self-loop is found by this first search.
    Edge e = getEdgeTo(v);
    if (e == null) {
      e = v.getEdgeTo(this);
    }
    return e;
  }

  /**
   * Returns an edge from this node to <code>v</code>, or null.
   */
  public Edge getEdgeTo(Node v) {
    // This is linear in the out-degree. With parallel edges, the first one in out-list order wins.
    for (Edge e = firstOut; e != null; e = e.nextOut) {
      if (e.target == v) {
        return e;
      }
    }
    return null;
  }

  /**
   * Sorts the incoming edges with the comparator. The sort is stable and accepts comparators
   * that are not transitive.
   */
  public void sortInEdges(Comparator c) {
    if (inDegree < 2) {
      return;
    }
    Edge[] a = new Edge[inDegree];
    int i = 0;
    for (Edge e = firstIn; e != null; e = e.nextIn) {
      a[i++] = e;
    }
    Comparators.sort(a, c);
    // The list is emptied and rebuilt from the sorted array. inDegree is reset because linkIn
    // counts it back up to a.length.
    firstIn = null;
    lastIn = null;
    inDegree = 0;
    for (i = 0; i < a.length; i++) {
      // Passing lastIn appends. On the first pass it is null, which also appends and starts the
      // list.
      linkIn(a[i], lastIn, Graph.AFTER);
    }
  }

  /**
   * Sorts the outgoing edges with the comparator. The sort is stable and accepts comparators
   * that are not transitive.
   */
  public void sortOutEdges(Comparator c) {
    if (outDegree < 2) {
      return;
    }
    Edge[] a = new Edge[outDegree];
    int i = 0;
    for (Edge e = firstOut; e != null; e = e.nextOut) {
      a[i++] = e;
    }
    Comparators.sort(a, c);
    // This works like the in-list rebuild: outDegree goes back to zero so linkOut can count it up
    // to a.length.
    firstOut = null;
    lastOut = null;
    outDegree = 0;
    for (i = 0; i < a.length; i++) {
      linkOut(a[i], lastOut, Graph.AFTER);
    }
  }

  /**
   * Returns the index as text.
   */
  public String toString() {
    return String.valueOf(index());
  }

  // links e into the out-list after (AFTER) or before (BEFORE) ref; a null ref appends
  void linkOut(Edge e, Edge ref, int d) {
    // A null reference means append, whatever d says.
    if (ref == null) {
      ref = lastOut;
      d = Graph.AFTER;
    }
    // This branch is reached only when the list is empty, so e becomes both first and last.
    if (ref == null) {
      e.prevOut = null;
      e.nextOut = null;
      firstOut = e;
      lastOut = e;
    } else if (d == Graph.AFTER) {
      e.prevOut = ref;
      e.nextOut = ref.nextOut;
      if (ref.nextOut != null) {
        ref.nextOut.prevOut = e;
      } else {
        lastOut = e;
      }
      ref.nextOut = e;
    } else {
      e.nextOut = ref;
      e.prevOut = ref.prevOut;
      if (ref.prevOut != null) {
        ref.prevOut.nextOut = e;
      } else {
        firstOut = e;
      }
      ref.prevOut = e;
    }
    outDegree++;
  }

  // links e into the in-list after (AFTER) or before (BEFORE) ref; a null ref appends
  void linkIn(Edge e, Edge ref, int d) {
    if (ref == null) {
      ref = lastIn;
      d = Graph.AFTER;
    }
    if (ref == null) {
      e.prevIn = null;
      e.nextIn = null;
      firstIn = e;
      lastIn = e;
    } else if (d == Graph.AFTER) {
      e.prevIn = ref;
      e.nextIn = ref.nextIn;
      if (ref.nextIn != null) {
        ref.nextIn.prevIn = e;
      } else {
        lastIn = e;
      }
      ref.nextIn = e;
    } else {
      e.nextIn = ref;
      e.prevIn = ref.prevIn;
      if (ref.prevIn != null) {
        ref.prevIn.nextIn = e;
      } else {
        firstIn = e;
      }
      ref.prevIn = e;
    }
    inDegree++;
  }

  // unlinks e from the out-list; e keeps its links so that cursors can step on from it
  void unlinkOut(Edge e) {
    // e must currently be in this node's out-list; this is not checked.
    if (e.prevOut != null) {
      e.prevOut.nextOut = e.nextOut;
    } else {
      firstOut = e.nextOut;
    }
    if (e.nextOut != null) {
      e.nextOut.prevOut = e.prevOut;
    } else {
      lastOut = e.prevOut;
    }
    outDegree--;
  }

  // unlinks e from the in-list; e keeps its links so that cursors can step on from it
  void unlinkIn(Edge e) {
    // e must currently be in this node's in-list; this is not checked.
    if (e.prevIn != null) {
      e.prevIn.nextIn = e.nextIn;
    } else {
      firstIn = e.nextIn;
    }
    if (e.nextIn != null) {
      e.nextIn.prevIn = e.prevIn;
    } else {
      lastIn = e.prevIn;
    }
    inDegree--;
  }
}
