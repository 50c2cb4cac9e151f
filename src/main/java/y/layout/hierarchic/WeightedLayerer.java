package y.layout.hierarchic;

import y.algo.RankAssignments;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.layout.LayoutGraph;
import y.util.DataProviders;

/**
 * Assigns layers so that the sum of the edge lengths (in layers) is smallest: it reverses the edges
 * that close a cycle in a depth first search, then ranks the nodes with the network simplex method,
 * each edge spanning at least one layer. Self-loops are left alone.
 */
public class WeightedLayerer implements Layerer {
  /**
   * Writes the layer of each node, leaves the edges it reversed reversed and lists them; returns the
   * number of layers.
   */
  public int assignNodeLayer(LayoutGraph graph, NodeMap layer, EdgeList reversedEdges) {
    EdgeList selfLoops = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (ec.edge().isSelfLoop()) {
        selfLoops.add(ec.edge());
      }
    }
    // A self-loop can never span a layer and would also show up as a back edge, so it is hidden
    // during ranking and unhidden at the end.
    for (EdgeCursor ec = selfLoops.edges(); ec.ok(); ec.next()) {
      graph.hide(ec.edge());
    }
    EdgeList back = findBackEdges(graph);
    // Reversing every back edge makes the graph acyclic, which the ranking needs; the edges stay
    // reversed after return.
    for (EdgeCursor ec = back.edges(); ec.ok(); ec.next()) {
      graph.reverseEdge(ec.edge());
      reversedEdges.add(ec.edge());
    }
    NodeMap rank = graph.createNodeMap();
    // Both constant providers give 1: every edge has length at least 1 and weight 1.
    RankAssignments.simplex(graph, rank, DataProviders.createConstantDataProvider(new Integer(1)),
        DataProviders.createConstantDataProvider(new Integer(1)));
    // Ranks are shifted so the smallest becomes 0. Example: ranks 3, 4 and 6 give layers 0, 1 and
    // 3 and a count of 4.
    int min = Integer.MAX_VALUE;
    // Starting at -1 makes a graph without nodes return 0 layers.
    int max = -1;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      min = Math.min(min, rank.getInt(nc.node()));
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      int r = rank.getInt(nc.node()) - min;
      layer.setInt(nc.node(), r);
      max = Math.max(max, r);
    }
    graph.disposeNodeMap(rank);
    for (EdgeCursor ec = selfLoops.edges(); ec.ok(); ec.next()) {
      graph.unhide(ec.edge());
    }
    return max + 1;
  }

  /** Returns the edges that lead to a node on the current path of an iterative depth first search. */
  private static EdgeList findBackEdges(LayoutGraph graph) {
    EdgeList back = new EdgeList();
    // The arrays are indexed by node index, which runs from 0 to N-1.
    int n = graph.N();
    // State 0 is unvisited, 1 on the current path, 2 finished.
    byte[] state = new byte[n];
    // next holds the out-edge to look at next for each node, so the search resumes where it left
    // off without recursion and deep graphs cannot overflow the call stack.
    Edge[] next = new Edge[n];
    Node[] stack = new Node[n];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node root = nc.node();
      if (state[root.index()] != 0) {
        continue;
      }
      int top = 0;
      stack[top++] = root;
      state[root.index()] = 1;
      next[root.index()] = root.firstOutEdge();
      while (top > 0) {
        Node v = stack[top - 1];
        Edge e = next[v.index()];
        if (e == null) {
          state[v.index()] = 2;
          top--;
          continue;
        }
        next[v.index()] = e.nextOutEdge();
        Node w = e.target();
        // Only an edge to a node still on the path closes a cycle; edges to finished nodes stay as
        // they are.
        if (state[w.index()] == 1) {
          back.add(e);
        } else if (state[w.index()] == 0) {
          state[w.index()] = 1;
          next[w.index()] = w.firstOutEdge();
          stack[top++] = w;
        }
      }
    }
    return back;
  }
}
