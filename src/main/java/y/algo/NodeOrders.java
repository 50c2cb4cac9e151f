package y.algo;

import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;

/**
 * Orderings of the nodes of a graph.
 */
public class NodeOrders {
  private NodeOrders() {
  }

  /**
   * Stores in <code>order[v.index()]</code> the number 0..n-1 at which a directed depth first
   * search completes v. The search follows out-edges and starts new trees at the unvisited nodes
   * in graph order. An edge (s,t) with <code>order[s] &lt; order[t]</code> is a back edge.
   */
  public static void dfsCompletion(Graph graph, int[] order) {
    // order must have at least N entries.
    int n = graph.N();
    boolean[] visited = new boolean[n];
    Node[] path = new Node[n];
    EdgeCursor[] cursors = new EdgeCursor[n];
    int completed = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node root = nc.node();
      if (visited[root.index()]) {
        continue;
      }
      int top = 0;
      path[0] = root;
      cursors[0] = root.outEdges();
      visited[root.index()] = true;
      while (top >= 0) {
        EdgeCursor ec = cursors[top];
        if (ec.ok()) {
          Node w = ec.edge().target();
          // Advancing before descending lets the node resume with its next edge.
          ec.next();
          if (!visited[w.index()]) {
            visited[w.index()] = true;
            top++;
            path[top] = w;
            cursors[top] = w.outEdges();
          }
        } else {
          // A node gets its number once its edges are used up, after all its descendants. Example:
          // a->b->c gives c 0, b 1, a 2.
          order[path[top].index()] = completed++;
          cursors[top] = null;
          top--;
        }
      }
    }
  }
}
