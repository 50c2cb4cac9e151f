package y.algo;

import java.util.Arrays;
import java.util.Comparator;

import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeList;
import y.util.Comparators;

/**
 * Independent sets of graphs.
 */
public class IndependentSets {
  private IndependentSets() {
  }

  /**
   * Returns a maximal set of pairwise non-adjacent nodes, chosen greedily by ascending degree
   * (graph order on equal degree).
   */
  public static NodeList getIndependentSet(Graph graph) {
    Node[] nodes = new NodeList(graph.nodes()).toNodeArray();
    // Arrays.sort of objects is stable
    Arrays.sort(nodes, new Comparator() {
      public int compare(Object o1, Object o2) {
        // Low degree nodes come first, because taking a node blocks only its neighbours.
        return Comparators.compare(((Node) o1).degree(), ((Node) o2).degree());
      }
    });
    boolean[] blocked = new boolean[graph.N()];
    NodeList result = new NodeList();
    for (int i = 0; i < nodes.length; i++) {
      Node v = nodes[i];
      // Every skipped node is blocked by a chosen neighbour, so no node can be added and the set
      // is maximal.
      if (!blocked[v.index()]) {
        result.add(v);
        blocked[v.index()] = true;
        for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
          blocked[ec.edge().opposite(v).index()] = true;
        }
      }
    }
    return result;
  }
}
