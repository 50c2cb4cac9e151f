package y.algo;

import java.util.Arrays;
import java.util.Comparator;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeList;
import y.base.Graph;

/**
 * Spanning trees of graphs.
 */
public class SpanningTrees {
  private SpanningTrees() {
  }

  /**
   * Returns the edges of a minimum spanning forest (Kruskal). Edge directions are ignored and the
   * cost of an edge is read with getDouble. Edges of equal cost are taken in graph order.
   */
  public static EdgeList minimum(Graph graph, final DataProvider cost) {
    // Costs are read once into c, indexed by edge index, so the comparator does not query the
    // provider on every comparison; index() renumbers first, so indices run 0 to E()-1.
    Edge[] edges = new EdgeList(graph.edges()).toEdgeArray();
    final double[] c = new double[graph.E()];
    for (int i = 0; i < edges.length; i++) {
      c[edges[i].index()] = cost.getDouble(edges[i]);
    }
    // Arrays.sort of objects is a stable merge sort
    Arrays.sort(edges, new Comparator() {
      public int compare(Object o1, Object o2) {
        return Double.compare(c[((Edge) o1).index()], c[((Edge) o2).index()]);
      }
    });
    int[] parent = new int[graph.N()];
    for (int i = 0; i < parent.length; i++) {
      parent[i] = i;
    }
    EdgeList result = new EdgeList();
    for (int i = 0; i < edges.length; i++) {
      int a = find(parent, edges[i].source().index());
      int b = find(parent, edges[i].target().index());
      // Equal roots mean the edge would close a cycle, self-loops included, so it is skipped.
      if (a != b) {
        // Root a is hung under root b without ranks; path halving in find keeps the trees shallow.
        parent[a] = b;
        result.add(edges[i]);
      }
    }
    return result;
  }

  /** Union-find root with path halving. */
  private static int find(int[] parent, int i) {
    while (parent[i] != i) {
      // Path halving: each visited node is pointed to its grandparent.
      parent[i] = parent[parent[i]];
      i = parent[i];
    }
    return i;
  }
}
