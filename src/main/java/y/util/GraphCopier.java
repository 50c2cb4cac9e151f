package y.util;

import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.Graph;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;

/**
 * Copies the nodes and edges of one graph into another with the help of a {@link CopyFactory}.
 */
public class GraphCopier {
  private final CopyFactory copyFactory;

  /**
   * Creates a copier that copies through the given factory.
   */
  public GraphCopier(CopyFactory copyFactory) {
    this.copyFactory = copyFactory;
  }

  /**
   * Copies all nodes and edges of <code>src</code> into <code>dst</code> and returns the new
   * nodes in the order of the originals.
   */
  public NodeList copy(Graph src, Graph dst) {
    // This hook runs before dst holds any copy, so it sees dst as the caller passed it.
    copyFactory.preCopyGraphData(src, dst);
    Map oldToNewNodes = new HashMap();
    Map oldToNewEdges = new HashMap();
    NodeList newNodes = new NodeList();
    // All nodes are copied before any edge, so both end copies already exist when an edge is
    // copied.
    for (NodeCursor nc = src.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      Node copy = copyFactory.copyNode(dst, v);
      oldToNewNodes.put(v, copy);
      newNodes.add(copy);
    }
    for (EdgeCursor ec = src.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // The ends of a src edge are src nodes, so these lookups find the copies made in the loop
      // above.
      Node s = (Node) oldToNewNodes.get(e.source());
      Node t = (Node) oldToNewNodes.get(e.target());
      // The edge map holds whatever copyEdge returns, null included.
      oldToNewEdges.put(e, copyFactory.copyEdge(dst, s, t, e));
    }
    // Both maps are complete here. Subclasses may override the hook to do more before or after the
    // factory call.
    postCopyGraphData(copyFactory, src, dst, oldToNewNodes, oldToNewEdges);
    // The list follows src node order, so the n-th entry is the copy of the n-th original.
    return newNodes;
  }

  /**
   * Called after all elements were copied; hands the maps from originals to copies to the
   * factory's <code>postCopyGraphData</code>.
   */
  protected void postCopyGraphData(CopyFactory factory, Graph src, Graph dst, Map oldToNewNodes, Map oldToNewEdges) {
    factory.postCopyGraphData(src, dst, oldToNewNodes, oldToNewEdges);
  }

  /**
   * Creates the copies of nodes and edges and the graphs to copy into.
   */
  public interface CopyFactory {
    /**
     * Creates the copy of <code>original</code> in <code>target</code>.
     */
    Node copyNode(Graph target, Node original);

    /**
     * Creates the copy of <code>original</code> in <code>target</code> between the given copied
     * end nodes.
     */
    Edge copyEdge(Graph target, Node newSource, Node newTarget, Edge original);

    /**
     * Creates a new empty graph to copy into.
     */
    Graph createGraph();

    /**
     * Called before any element is copied.
     */
    void preCopyGraphData(Graph src, Graph dst);

    /**
     * Called after all elements were copied, with the maps from originals to copies.
     */
    void postCopyGraphData(Graph src, Graph dst, Map nodeMap, Map edgeMap);
  }
}
