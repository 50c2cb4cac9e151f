package y.layout;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeMap;

/**
 * A LayoutGraph that gives every node a DefaultNodeLayout and every edge a DefaultEdgeLayout when
 * the element is created. It holds no labels, so the label arrays are empty.
 */
public class DefaultLayoutGraph extends LayoutGraph {
  /**
   * One shared zero-length array per kind serves every element. It has no entries, so a caller has
   * nothing in it to change.
   */
  private static final NodeLabelLayout[] NO_NODE_LABELS = new NodeLabelLayout[0];
  private static final EdgeLabelLayout[] NO_EDGE_LABELS = new EdgeLabelLayout[0];

  private NodeMap nodeLayouts;
  private EdgeMap edgeLayouts;

  /**
   * Creates an empty graph.
   */
  public DefaultLayoutGraph() {
    // Both maps must exist before any createNode or createEdge call, because those calls store
    // into them.
    nodeLayouts = createNodeMap();
    edgeLayouts = createEdgeMap();
  }

  /**
   * Creates a node together with its layout, a 30 by 30 box at the origin.
   */
  public Node createNode() {
    Node v = super.createNode();
    // Every node made here gets its own layout object, so changing one node's box never moves
    // another.
    nodeLayouts.set(v, new DefaultNodeLayout());
    return v;
  }

  /**
   * Creates an edge together with its layout: no bends and both ports at the node centres.
   */
  public Edge createEdge(Node v, Node w) {
    Edge e = super.createEdge(v, w);
    // The same holds for edges: each edge has its own bend list and ports.
    edgeLayouts.set(e, new DefaultEdgeLayout());
    return e;
  }

  /**
   * Returns the layout of the given node.
   */
  public NodeLayout getLayout(Node v) {
    return (NodeLayout) nodeLayouts.get(v);
  }

  /**
   * Returns the layout of the given edge.
   */
  public EdgeLayout getLayout(Edge e) {
    return (EdgeLayout) edgeLayouts.get(e);
  }

  /**
   * Returns an empty array: the graph holds no node labels.
   */
  public NodeLabelLayout[] getLabelLayout(Node v) {
    return NO_NODE_LABELS;
  }

  /**
   * Returns an empty array: the graph holds no edge labels.
   */
  public EdgeLabelLayout[] getLabelLayout(Edge e) {
    return NO_EDGE_LABELS;
  }

  /**
   * Returns null: no label layout belongs to this graph.
   */
  public Node getFeature(NodeLabelLayout labelLayout) {
    // getLabelLayout never hands out a label layout, so no label can belong to a node or edge of
    // this graph.
    return null;
  }

  /**
   * Returns null: no label layout belongs to this graph.
   */
  public Edge getFeature(EdgeLabelLayout labelLayout) {
    return null;
  }
}
