package y.algo;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;

/**
 * Connected and biconnected components of a graph. Edge directions are ignored.
 */
public class GraphConnectivity {
  private GraphConnectivity() {
  }

  /**
   * Stores the component id 0..k-1 of each node with setInt and returns the number k of
   * connected components. Components are numbered in the order of their first node.
   */
  public static int connectedComponents(Graph graph, NodeMap compNum) {
    int[] comp = new int[graph.N()];
    java.util.Arrays.fill(comp, -1);
    Node[] queue = new Node[graph.N()];
    int count = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node start = nc.node();
      if (comp[start.index()] >= 0) {
        continue;
      }
      int head = 0;
      int tail = 0;
      queue[tail++] = start;
      // The id is set on enqueue rather than dequeue, so no node enters the queue twice and N
      // slots are enough.
      comp[start.index()] = count;
      while (head < tail) {
        Node v = queue[head++];
        for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
          Node w = ec.edge().opposite(v);
          if (comp[w.index()] < 0) {
            comp[w.index()] = count;
            queue[tail++] = w;
          }
        }
      }
      count++;
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      compNum.setInt(nc.node(), comp[nc.node().index()]);
    }
    return count;
  }

  /**
   * Computes the biconnected components. Each edge gets its component id 0..k-1 with setInt;
   * self-loops belong to no component and get -1. Each node gets true with setBool if it is an
   * articulation point (it lies in more than one component), false otherwise.
   *
   * @return the number k of biconnected components
   */
  public static int biconnectedComponents(Graph graph, EdgeMap compNum, NodeMap aPoint) {
    int n = graph.N();
    int[] comp = new int[graph.E()];
    java.util.Arrays.fill(comp, -1);
    int[] dfsNum = new int[n];
    int[] low = new int[n];
    boolean[] articulation = new boolean[n];
    Node[] path = new Node[n];
    Edge[] parentEdge = new Edge[n];
    EdgeCursor[] cursors = new EdgeCursor[n];
    // Each edge other than a self-loop is pushed exactly once, so E entries suffice.
    Edge[] edgeStack = new Edge[graph.E()];
    int edgeTop = 0;
    int counter = 0;
    int count = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node root = nc.node();
      if (dfsNum[root.index()] != 0) {
        continue;
      }
      int rootChildren = 0;
      int top = 0;
      path[0] = root;
      parentEdge[0] = null;
      cursors[0] = root.edges();
      // A dfsNum of 0 marks unvisited nodes, so numbering starts at 1.
      dfsNum[root.index()] = low[root.index()] = ++counter;
      while (top >= 0) {
        Node v = path[top];
        EdgeCursor ec = cursors[top];
        if (ec.ok()) {
          Edge e = ec.edge();
          ec.next();
          // The parent edge is skipped by identity, not by node, so a parallel edge to the parent
          // counts as a back edge. Self-loops keep id -1.
          if (e == parentEdge[top] || e.isSelfLoop()) {
            continue;
          }
          Node w = e.opposite(v);
          if (dfsNum[w.index()] == 0) {
            edgeStack[edgeTop++] = e;
            top++;
            path[top] = w;
            parentEdge[top] = e;
            cursors[top] = w.edges();
            dfsNum[w.index()] = low[w.index()] = ++counter;
            if (top == 1) {
              rootChildren++;
            }
          } else if (dfsNum[w.index()] < dfsNum[v.index()]) {
            // back edge to an ancestor
            edgeStack[edgeTop++] = e;
            low[v.index()] = Math.min(low[v.index()], dfsNum[w.index()]);
          }
        } else {
          cursors[top] = null;
          top--;
          if (top >= 0) {
            Node u = path[top];
            low[u.index()] = Math.min(low[u.index()], low[v.index()]);
            // low[v] >= dfsNum[u] means no back edge from v's subtree reaches above u, so
            // everything pushed since the tree edge (u, v) forms one component.
            if (low[v.index()] >= dfsNum[u.index()]) {
              // u separates the subtree of v: pop its component
              Edge tree = parentEdge[top + 1];
              Edge f;
              do {
                f = edgeStack[--edgeTop];
                comp[f.index()] = count;
              } while (f != tree);
              count++;
              // The root is not judged here; it separates components only if it has more than one
              // DFS child, which is checked after its tree is done.
              if (top > 0) {
                articulation[u.index()] = true;
              }
            }
          }
        }
      }
      if (rootChildren > 1) {
        articulation[root.index()] = true;
      }
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      compNum.setInt(ec.edge(), comp[ec.edge().index()]);
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      aPoint.setBool(nc.node(), articulation[nc.node().index()]);
    }
    return count;
  }

  /**
   * Returns an array whose i-th list holds the edges with component id i, in the order of the
   * graph's edges. Edges with a negative id are left out.
   */
  public static EdgeList[] toEdgeListArray(Graph graph, EdgeMap compNum, int maxCompNum) {
    // Every id must be below maxCompNum.
    EdgeList[] lists = new EdgeList[maxCompNum];
    for (int i = 0; i < maxCompNum; i++) {
      lists[i] = new EdgeList();
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      int id = compNum.getInt(ec.edge());
      if (id >= 0) {
        lists[id].add(ec.edge());
      }
    }
    return lists;
  }
}
