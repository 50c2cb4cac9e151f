package y.algo;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;

/**
 * Groupings of the nodes of a graph.
 */
public class Groups {
  private Groups() {
  }

  /**
   * Puts each node into the group of a biconnected component it belongs to and stores the
   * group as an Integer with set. An articulation point joins the component with the most edges
   * among its components (the lowest id on a tie). A node without edges other than self-loops
   * gets a group of its own.
   */
  public static void biconnectedComponentGrouping(Graph graph, NodeMap groupIDMap) {
    EdgeMap compNum = graph.createEdgeMap();
    NodeMap aPoint = graph.createNodeMap();
    int count = GraphConnectivity.biconnectedComponents(graph, compNum, aPoint);
    // The ids are copied so that the edge map can be disposed before the per-node loop.
    int[] compIds = new int[graph.E()];
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      compIds[ec.edge().index()] = compNum.getInt(ec.edge());
    }
    graph.disposeEdgeMap(compNum);
    graph.disposeNodeMap(aPoint);
    int[] size = new int[count];
    for (int i = 0; i < compIds.length; i++) {
      if (compIds[i] >= 0) {
        size[compIds[i]]++;
      }
    }
    // Ids for nodes with no edges other than self-loops start after the component ids, so the two
    // never clash.
    int nextId = count;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      int best = -1;
      for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        int id = compIds[e.index()];
        // A node that is not an articulation point sees one id on all its edges; only articulation
        // points actually choose.
        if (id >= 0 && (best < 0 || size[id] > size[best] || size[id] == size[best] && id < best)) {
          best = id;
        }
      }
      if (best < 0) {
        best = nextId++;
      }
      groupIDMap.set(v, new Integer(best));
    }
  }
}
