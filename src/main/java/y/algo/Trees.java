package y.algo;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;

/**
 * Tests and helpers for trees.
 */
public class Trees {
  private Trees() {
  }

  /**
   * Returns whether the graph is a tree when edge directions are ignored: connected and without
   * cycles. The empty graph is no tree.
   */
  public static boolean isTree(Graph graph) {
    // The empty graph fails the count test first, so firstNode() is never null here. With N = E +
    // 1, being connected rules out cycles; self-loops and parallel edges count as edges.
    return graph.N() == graph.E() + 1 && reachable(graph, graph.firstNode(), false) == graph.N();
  }

  /**
   * Returns whether the graph is a rooted tree: one node without in-edges, every other node with
   * exactly one in-edge, and every node reachable from the root.
   */
  public static boolean isRootedTree(Graph graph) {
    Node root = null;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      if (v.inDegree() == 0) {
        if (root != null) {
          return false;
        }
        root = v;
      } else if (v.inDegree() > 1) {
        return false;
      }
    }
    // Without a root every node has an in-edge, which means a cycle. One in-edge per other node
    // plus reachability along out-edges makes the graph a tree.
    return root != null && reachable(graph, root, true) == graph.N();
  }

  /**
   * Returns the first node without in-edges, or null if there is none.
   */
  public static Node getRoot(Graph graph) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (nc.node().inDegree() == 0) {
        return nc.node();
      }
    }
    return null;
  }

  /**
   * Returns a centre of the tree, a node whose greatest distance to the other nodes is
   * smallest. The leaves are removed layer by layer; of two remaining centres the one that comes
   * first in the graph is returned. Null for the empty graph.
   */
  public static Node getCenterRoot(Graph graph) {
    int n = graph.N();
    int[] degree = new int[n];
    boolean[] removed = new boolean[n];
    Node[] queue = new Node[n];
    int tail = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      degree[v.index()] = v.degree();
      // Isolated nodes, with degree 0, are queued with the leaves.
      if (degree[v.index()] <= 1) {
        queue[tail++] = v;
      }
    }
    int head = 0;
    int left = n;
    // head < tail ends the loop when no leaves remain, for example in a cycle. For a path a-b-c-d,
    // the first layer removes a and d, left becomes 2, and b is returned.
    while (left > 2 && head < tail) {
      // remove the current leaf layer
      int layerEnd = tail;
      while (head < layerEnd) {
        Node v = queue[head++];
        removed[v.index()] = true;
        left--;
        for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
          Node w = ec.edge().opposite(v);
          // Only a neighbour that drops to exactly one edge becomes a leaf. The last centre may
          // drop to 0 and is not queued again.
          if (!removed[w.index()] && --degree[w.index()] == 1) {
            queue[tail++] = w;
          }
        }
      }
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (!removed[nc.node().index()]) {
        return nc.node();
      }
    }
    return null;
  }

  /**
   * Returns a node whose removal splits the tree into parts of at most half the nodes each, i.e.
   * the node whose largest remaining part is smallest (the first such node in the graph).
   * Null for the empty graph.
   */
  public static Node getWeightedCenterNode(Graph graph) {
    int n = graph.N();
    if (n == 0) {
      return null;
    }
    Node[] order = new Node[n];
    Node[] parent = new Node[n];
    boolean[] seen = new boolean[n];
    Node root = graph.firstNode();
    int tail = 0;
    order[tail++] = root;
    seen[root.index()] = true;
    // Breadth first search ignoring directions; only the first node's part is reached, so other
    // parts are never candidates.
    for (int head = 0; head < tail; head++) {
      Node v = order[head];
      for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
        Node w = ec.edge().opposite(v);
        if (!seen[w.index()]) {
          seen[w.index()] = true;
          parent[w.index()] = v;
          order[tail++] = w;
        }
      }
    }
    // subtree sizes bottom up; largest part left when a node is removed
    int[] size = new int[n];
    int[] largest = new int[n];
    // Reverse breadth first order handles children before parents, so size[v] is final when v is
    // read.
    for (int i = tail - 1; i >= 0; i--) {
      Node v = order[i];
      size[v.index()] += 1;
      // tail - size[v] counts the nodes outside v's subtree. For a path a-b-c rooted at a, c gets
      // 2, b gets max(1, 1) = 1 and a gets 2, so b wins.
      largest[v.index()] = Math.max(largest[v.index()], tail - size[v.index()]);
      Node p = parent[v.index()];
      if (p != null) {
        size[p.index()] += size[v.index()];
        largest[p.index()] = Math.max(largest[p.index()], size[v.index()]);
      }
    }
    Node best = null;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      // Strict < keeps the first node in graph order on ties.
      if (seen[v.index()] && (best == null || largest[v.index()] < largest[best.index()])) {
        best = v;
      }
    }
    return best;
  }

  /**
   * Directs the tree away from the given root by reversing each edge that points toward the
   * root. Only the root's connected part is changed.
   *
   * @return the reversed edges, so the caller can reverse them back
   */
  public static EdgeList directTree(Graph graph, Node root) {
    EdgeList reversed = new EdgeList();
    direct(graph, root, new boolean[graph.N()], reversed);
    return reversed;
  }

  /**
   * Directs each tree of the graph away from a root: the first node without in-edges of that
   * tree (in graph order), so an already directed tree is left as it is.
   *
   * @return the reversed edges, so the caller can reverse them back
   */
  public static EdgeList directTree(Graph graph) {
    EdgeList reversed = new EdgeList();
    boolean[] visited = new boolean[graph.N()];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      if (!visited[v.index()] && v.inDegree() == 0) {
        direct(graph, v, visited, reversed);
      }
    }
    // parts with a cycle have no such node
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (!visited[nc.node().index()]) {
        direct(graph, nc.node(), visited, reversed);
      }
    }
    return reversed;
  }

  /**
   * Breadth first search from root that reverses the edges by which a node is reached backwards.
   */
  private static void direct(Graph graph, Node root, boolean[] visited, EdgeList reversed) {
    Node[] queue = new Node[graph.N()];
    int tail = 0;
    queue[tail++] = root;
    visited[root.index()] = true;
    for (int head = 0; head < tail; head++) {
      Node v = queue[head];
      // The edges are copied first, because reverseEdge appends e to v's out-list, where a live
      // cursor over v's edges would meet it again.
      Edge[] edges = new EdgeList(v.edges()).toEdgeArray();
      for (int i = 0; i < edges.length; i++) {
        Edge e = edges[i];
        Node w = e.opposite(v);
        // Each node is reached once, so each edge is reversed at most once; edges to nodes already
        // visited stay as they are.
        if (!visited[w.index()]) {
          visited[w.index()] = true;
          queue[tail++] = w;
          // An edge that reached v while pointing into v points toward the root.
          if (e.target() == v) {
            graph.reverseEdge(e);
            reversed.add(e);
          }
        }
      }
    }
  }

  /**
   * Counts the nodes reachable from start, along out-edges or along all edges.
   */
  private static int reachable(Graph graph, Node start, boolean directed) {
    boolean[] seen = new boolean[graph.N()];
    // Every node is queued at most once, so N slots suffice and tail is the count.
    Node[] queue = new Node[graph.N()];
    int tail = 0;
    queue[tail++] = start;
    seen[start.index()] = true;
    for (int head = 0; head < tail; head++) {
      Node v = queue[head];
      for (EdgeCursor ec = directed ? v.outEdges() : v.edges(); ec.ok(); ec.next()) {
        Node w = ec.edge().opposite(v);
        if (!seen[w.index()]) {
          seen[w.index()] = true;
          queue[tail++] = w;
        }
      }
    }
    return tail;
  }
}
