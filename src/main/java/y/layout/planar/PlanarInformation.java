package y.layout.planar;

import java.util.ArrayList;
import java.util.List;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;

/**
 * The embedding information of a planar graph whose edges come in pairs of an edge and its
 * reverse. It splits edge pairs and tells the registered {@link SubdivisionHandler}s.
 */
public class PlanarInformation {
  private final Graph graph;
  private final List handlers = new ArrayList();

  /**
   * Creates the information for the given graph.
   */
  public PlanarInformation(Graph graph) {
    this.graph = graph;
  }

  /**
   * Registers a handler for subdivisions.
   */
  public void addSubdivisionHandler(SubdivisionHandler handler) {
    handlers.add(handler);
  }

  /**
   * Removes a handler for subdivisions.
   */
  public void removeSubdivisionHandler(SubdivisionHandler handler) {
    handlers.remove(handler);
  }

  /**
   * Splits an edge and its reverse at a new node and returns it. Both edges keep their place in
   * the out-list of their source and end at the new node; the node's first out-edge leads on to
   * the former target of <code>edge</code>, its second one to the former target of
   * <code>reverse</code>.
   */
  public Node subdivide(Edge edge, Edge reverse) {
    Node s = edge.source();
    Node t = edge.target();
    Node v = graph.createNode();
    // The edges are created in this order so that v's first out-edge leads to t and its second to
    // s, as subdivide promises.
    Edge added = graph.createEdge(v, t);
    Edge addedReverse = graph.createEdge(v, s);
    // Both edges must end at v before the handlers are told, since a handler expects edge to end
    // at the new node.
    retarget(edge, v);
    retarget(reverse, v);
    // Each handler hears about edge before it hears about reverse.
    for (int i = 0; i < handlers.size(); i++) {
      ((SubdivisionHandler) handlers.get(i)).subdivided(edge, added);
      ((SubdivisionHandler) handlers.get(i)).subdivided(reverse, addedReverse);
    }
    return v;
  }

  // moves the target of the edge, keeping its place in its source's out-list
  private void retarget(Edge edge, Node v) {
    // changeEdge takes the new target from a reference edge, so a temporary edge into v is needed.
    // Passing the edge itself as the source reference keeps its place in the source's out-list.
    Edge helper = graph.createEdge(edge.source(), v);
    graph.changeEdge(edge, edge, helper, 0, 0);
    // Removing the helper leaves v with just the two split edges coming in and the two new edges
    // going out.
    graph.removeEdge(helper);
  }
}
