package y.algo;

import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;

/**
 * Depth first search over a graph. Subclasses hook into the search by overriding
 * {@link #preVisit(Node, int)}. Neighbours are visited in the order of the incidence lists.
 */
public class Dfs {
  private boolean directedMode;
  private boolean lookFurtherMode;

  /**
   * Sets whether the search follows only out-edges (true) or all edges in both directions (false).
   */
  public void setDirectedMode(boolean directed) {
    this.directedMode = directed;
  }

  /**
   * Sets whether the search goes on with the nodes not reached from the start node, in the order
   * of the graph's nodes.
   */
  public void setLookFurtherMode(boolean lookFurther) {
    this.lookFurtherMode = lookFurther;
  }

  /**
   * Called when the search reaches a node for the first time.
   *
   * @param node the reached node
   * @param depth the distance of the node from the start node of its search tree
   */
  protected void preVisit(Node node, int depth) {
  }

  /**
   * Starts the search at the given node. With look-further mode the search also visits the
   * remaining nodes; a null root then starts with the first node of the graph.
   */
  public void start(Graph graph, Node root) {
    // Shared by all trees, so each node is pre-visited at most once per start call.
    boolean[] visited = new boolean[graph.N()];
    // A null root without look-further mode visits nothing.
    if (root != null) {
      search(graph, root, visited);
    }
    if (lookFurtherMode) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        if (!visited[nc.node().index()]) {
          search(graph, nc.node(), visited);
        }
      }
    }
  }

  /**
   * Iterative search from one node; the stack holds a cursor per node on the current path.
   */
  private void search(Graph graph, Node root, boolean[] visited) {
    // Size N suffices because the path never holds a node twice.
    EdgeCursor[] stack = new EdgeCursor[graph.N()];
    Node[] path = new Node[graph.N()];
    int top = 0;
    visited[root.index()] = true;
    preVisit(root, 0);
    path[0] = root;
    stack[0] = directedMode ? root.outEdges() : root.edges();
    while (top >= 0) {
      EdgeCursor ec = stack[top];
      if (!ec.ok()) {
        stack[top] = null;
        top--;
        continue;
      }
      Node w = ec.edge().opposite(path[top]);
      // The cursor moves on before descending, so on return the node resumes with its next edge.
      ec.next();
      if (!visited[w.index()]) {
        visited[w.index()] = true;
        top++;
        // The depth is the node's position on the current path.
        preVisit(w, top);
        path[top] = w;
        stack[top] = directedMode ? w.outEdges() : w.edges();
      }
    }
  }
}
