package y.algo;

import java.util.ArrayList;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;

/**
 * Breadth first search that splits the nodes into layers by their distance from a set of core
 * nodes.
 */
public class Bfs {
  /** Follows in-edges and out-edges. */
  private static final byte BOTH = 0;
  /** Follows in-edges only, i.e. goes to predecessors. */
  private static final byte PREDECESSORS = 1;
  /** Follows out-edges only, i.e. goes to successors. */
  private static final byte SUCCESSORS = 2;

  private Bfs() {
  }

  /**
   * Returns the layers of an undirected search from the given core nodes. Layer i holds the nodes
   * at distance i; the layer number of each node is stored with setInt, -1 for unreached nodes.
   */
  public static NodeList[] getLayers(Graph graph, NodeList coreNodes, NodeMap layerIdMap) {
    return layers(graph, coreNodes, BOTH, layerIdMap, Integer.MAX_VALUE);
  }

  /**
   * Like {@link #getLayers(Graph, NodeList, NodeMap)}; the core nodes are those for which
   * <code>isCoreNode.getBool</code> is true.
   */
  public static NodeList[] getLayers(Graph graph, DataProvider isCoreNode, NodeMap layerIdMap) {
    NodeList cores = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (isCoreNode.getBool(nc.node())) {
        cores.add(nc.node());
      }
    }
    return layers(graph, cores, BOTH, layerIdMap, Integer.MAX_VALUE);
  }

  /**
   * Returns at most <code>maxLayers</code> layers of a search that follows out-edges when
   * <code>directed</code> is true and all edges otherwise. Nodes in no layer get -1.
   */
  public static NodeList[] getLayers(Graph graph, NodeList coreNodes, boolean directed, NodeMap layerIdMap,
                                     int maxLayers) {
    return layers(graph, coreNodes, directed ? SUCCESSORS : BOTH, layerIdMap, maxLayers);
  }

  /**
   * Returns at most <code>maxLayers</code> layers of a search that follows in-edges for
   * direction 1, out-edges for direction 2 and all edges for any other value. Nodes in no layer
   * get -1.
   */
  public static NodeList[] getLayers(Graph graph, NodeList coreNodes, byte direction, NodeMap layerIdMap,
                                     int maxLayers) {
    return layers(graph, coreNodes, direction, layerIdMap, maxLayers);
  }

  private static NodeList[] layers(Graph graph, NodeList coreNodes, byte direction, NodeMap layerIdMap,
                                   int maxLayers) {
    // Layer by node index, -1 for unreached; node indices must lie in 0..N-1.
    int[] layer = new int[graph.N()];
    java.util.Arrays.fill(layer, -1);
    ArrayList result = new ArrayList();
    NodeList current = new NodeList();
    for (NodeCursor nc = coreNodes.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      // A core node listed twice enters layer 0 only once.
      if (layer[v.index()] < 0) {
        layer[v.index()] = 0;
        current.add(v);
      }
    }
    // A maxLayers of 0 or less yields no layers; the core nodes are then reset to -1 below, like
    // any node beyond the limit.
    while (!current.isEmpty() && result.size() < maxLayers) {
      result.add(current);
      // The index the new layer will get, which is also the distance of its nodes.
      int next = result.size();
      NodeList nextLayer = new NodeList();
      for (NodeCursor nc = current.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        EdgeCursor ec = direction == PREDECESSORS ? v.inEdges()
            : direction == SUCCESSORS ? v.outEdges() : v.edges();
        for (; ec.ok(); ec.next()) {
          Edge e = ec.edge();
          Node w = e.opposite(v);
          // The first reach fixes the layer, so each node lies in at most one layer, at its
          // shortest distance; a self-loop finds its node already set.
          if (layer[w.index()] < 0) {
            layer[w.index()] = next;
            nextLayer.add(w);
          }
        }
      }
      current = nextLayer;
    }
    // nodes found for a layer beyond maxLayers are not part of the result
    for (NodeCursor nc = current.nodes(); nc.ok(); nc.next()) {
      layer[nc.node().index()] = -1;
    }
    // Every node of the graph gets a value, not only the reached ones.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      layerIdMap.setInt(nc.node(), layer[nc.node().index()]);
    }
    NodeList[] array = new NodeList[result.size()];
    result.toArray(array);
    return array;
  }
}
