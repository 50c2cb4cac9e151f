package y.algo;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;

/**
 * Paths in graphs.
 */
public class Paths {
  private Paths() {
  }

  /**
   * Returns a long directed simple path as a list of edges. The back edges of a depth first
   * search are ignored and a longest path of the remaining acyclic graph is returned, so the
   * result is a longest path whenever the graph is acyclic. Empty for a graph without edges.
   */
  public static EdgeList findLongPath(Graph graph) {
    int n = graph.N();
    int[] order = new int[n];
    NodeOrders.dfsCompletion(graph, order);
    Node[] byCompletion = new Node[n];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      byCompletion[order[nc.node().index()]] = nc.node();
    }
    // length[v] is the number of edges of the longest path starting at v; targets of forward
    // edges complete first, so they are done before their sources.
    int[] length = new int[n];
    Edge[] next = new Edge[n];
    Node best = null;
    for (int i = 0; i < n; i++) {
      Node v = byCompletion[i];
      for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        Node w = e.target();
        // Only edges to nodes completed earlier count; the rest are back edges or self-loops, so
        // the kept edges are acyclic. Example: a->b->c gives lengths c 0, b 1, a 2.
        if (order[w.index()] < order[v.index()] && length[w.index()] + 1 > length[v.index()]) {
          length[v.index()] = length[w.index()] + 1;
          next[v.index()] = e;
        }
      }
      // The strict comparison keeps the earliest completed node of greatest length. Without edges
      // every length is 0 and the path is empty.
      if (best == null || length[v.index()] > length[best.index()]) {
        best = v;
      }
    }
    EdgeList path = new EdgeList();
    // v != null covers the empty graph, where best stays null.
    for (Node v = best; v != null && next[v.index()] != null; v = next[v.index()].target()) {
      path.add(next[v.index()]);
    }
    return path;
  }

  /**
   * Returns the nodes along a path given by its edges: the source of the first edge, then the
   * target of each edge. Empty for an empty path.
   */
  public static NodeList constructNodePath(EdgeList path) {
    NodeList nodes = new NodeList();
    if (path.isEmpty()) {
      return nodes;
    }
    nodes.add(path.firstEdge().source());
    for (EdgeCursor ec = path.edges(); ec.ok(); ec.next()) {
      nodes.add(ec.edge().target());
    }
    return nodes;
  }
}
