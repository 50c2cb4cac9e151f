package y.view.hierarchy;

import java.util.Map;
import java.util.WeakHashMap;

import y.base.DataProvider;
import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.util.DataProviders;
import y.view.Graph2D;
import y.view.NodeRealizer;

/**
 * Keeps the nesting of the nodes of a graph: group nodes hold child nodes in the same graph,
 * folder nodes own an inner graph of their own whose top-level nodes are their children. The
 * manager registers itself with the root graph and with every inner graph, so
 * {@link #getInstance(Graph)} finds it from any of them.
 * <p>
 * Nodes are never moved between graphs, so no edge stands in for an edge to a node inside a
 * folder: every edge is its own real edge (see {@link #isInterEdge(Edge)}).
 */
public class HierarchyManager {
  /**
   * Key of the data provider through which getInstance finds the manager; the constant provider
   * returns the manager for any key.
   */
  private static final Object KEY = "y.view.hierarchy.HierarchyManager";
  /**
   * isGroupNode and isFolderNode compare with ==, so only these two instances may be stored in
   * kinds.
   */
  private static final Byte GROUP = new Byte((byte) 1);
  private static final Byte FOLDER = new Byte((byte) 2);

  private final Graph rootGraph;
  private final DefaultHierarchyGraphFactory graphFactory = new DefaultHierarchyGraphFactory();
  // child -> parent in the same graph
  private final Map parents = new WeakHashMap();
  // group and folder nodes -> GROUP or FOLDER
  private final Map kinds = new WeakHashMap();
  // folder node -> inner graph
  private final Map innerGraphs = new WeakHashMap();
  // inner graph -> folder node
  private final Map folders = new WeakHashMap();

  /**
   * Creates a manager for the given root graph and registers it there, in place of any former
   * one.
   */
  public HierarchyManager(Graph rootGraph) {
    this.rootGraph = rootGraph;
    register(rootGraph);
  }

  /**
   * Returns the manager registered with the graph, or null.
   */
  public static HierarchyManager getInstance(Graph graph) {
    DataProvider dp = graph.getDataProvider(KEY);
    return dp == null ? null : (HierarchyManager) dp.get(graph);
  }

  private void register(Graph graph) {
    graph.addDataProvider(KEY, DataProviders.createConstantDataProvider(this));
  }

  /**
   * Returns the factory whose realizers new group and folder nodes get a copy of.
   */
  public DefaultHierarchyGraphFactory getGraphFactory() {
    return graphFactory;
  }

  /**
   * Returns the root graph.
   */
  public Graph getRootGraph() {
    return rootGraph;
  }

  /**
   * Tells whether the node is a group node.
   */
  public boolean isGroupNode(Node v) {
    return kinds.get(v) == GROUP;
  }

  /**
   * Tells whether the node is a folder node.
   */
  public boolean isFolderNode(Node v) {
    return kinds.get(v) == FOLDER;
  }

  /**
   * Tells whether the node is neither a group nor a folder node.
   */
  public boolean isNormalNode(Node v) {
    return !kinds.containsKey(v);
  }

  /**
   * Returns the parent of the node: its group, or for a top-level node of an inner graph the
   * folder that owns the graph; null for a top-level node of the root graph.
   */
  public Node getParentNode(Node v) {
    Node p = (Node) parents.get(v);
    // Top-level nodes of an inner graph have no entry in parents, so their parent comes from the
    // graph's folder.
    return p != null ? p : (Node) folders.get(v.getGraph());
  }

  /**
   * Makes the group node the parent of the node; null, or the folder that owns the node's graph,
   * makes it a top-level node of its graph. Each enclosing group whose realizer has auto bounds
   * on is then fitted to its children.
   */
  public void setParentNode(Node v, Node parent) {
    // The owning folder is never stored as a parent, because getParentNode already derives it from
    // the graph.
    if (parent == null || parent == folders.get(v.getGraph())) {
      parents.remove(v);
      return;
    }
    parents.put(v, parent);
    if (v.getGraph() instanceof Graph2D) {
      Graph2D graph = (Graph2D) v.getGraph();
      // Walks from the new parent outwards, so each outer group is fitted after the groups inside
      // it. It stops at the first ancestor outside the node's graph, since that node has no
      // realizer there.
      for (Node p = parent; p != null && p.getGraph() == graph; p = (Node) parents.get(p)) {
        NodeRealizer r = graph.getRealizer(p);
        if (r instanceof GroupNodeRealizer && ((GroupNodeRealizer) r).isAutoBoundsEnabled()) {
          ((GroupNodeRealizer) r).fitToChildren();
        }
      }
    }
  }

  /**
   * Returns the children of the node; for null, the top-level nodes of the root graph.
   */
  public NodeCursor getChildren(Node parent) {
    // A folder's children live in its inner graph, and a group's children live in the group's own
    // graph.
    Graph graph = parent == null ? rootGraph
        : isFolderNode(parent) ? (Graph) innerGraphs.get(parent) : parent.getGraph();
    NodeList children = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // Scans every node of the graph on each call, so the cost grows with the graph's size, not
      // with the number of children.
      if (getParentNode(nc.node()) == parent) {
        children.add(nc.node());
      }
    }
    return children.nodes();
  }

  /**
   * Tells whether <code>ancestor</code> encloses the node, directly or further up.
   */
  public boolean isAncestor(Node ancestor, Node v) {
    for (Node p = getParentNode(v); p != null; p = getParentNode(p)) {
      if (p == ancestor) {
        return true;
      }
    }
    return false;
  }

  /**
   * Creates a group node in the graph, with a copy of the factory's group realizer if the graph
   * is a {@link Graph2D}.
   */
  public Node createGroupNode(Graph graph) {
    Node v = createNode(graph, graphFactory.getDefaultGroupNodeRealizer());
    kinds.put(v, GROUP);
    return v;
  }

  /**
   * Creates a folder node with an empty inner graph in the graph, with a copy of the factory's
   * folder realizer if the graph is a {@link Graph2D}.
   */
  public Node createFolderNode(Graph graph) {
    Node v = createNode(graph, graphFactory.getDefaultFolderNodeRealizer());
    convertToFolderNode(v);
    return v;
  }

  private Node createNode(Graph graph, NodeRealizer r) {
    // Only a Graph2D gets a realizer, and it gets its own copy so nodes never share the factory's
    // instance.
    return graph instanceof Graph2D ? ((Graph2D) graph).createNode(r.createCopy()) : graph.createNode();
  }

  /**
   * Returns the inner graph of the folder node, or null for another node.
   */
  public Graph getInnerGraph(Node folder) {
    return (Graph) innerGraphs.get(folder);
  }

  /**
   * Makes the node a folder node; it gets an empty inner graph if it has none. Children it has
   * as a group stay where they are.
   */
  public void convertToFolderNode(Node v) {
    kinds.put(v, FOLDER);
    // Converting a node that is already a folder keeps its inner graph and contents.
    if (!innerGraphs.containsKey(v)) {
      // The inner graph is a Graph2D exactly when the outer one is, so realizer-based code such as
      // fitToChildren works the same inside folders.
      Graph inner = v.getGraph() instanceof Graph2D ? new Graph2D() : new Graph();
      // Registering the inner graph lets getInstance find this manager from nodes inside folders.
      register(inner);
      innerGraphs.put(v, inner);
      folders.put(inner, v);
    }
  }

  /**
   * Makes the node a group node. A folder's inner graph is dropped from the hierarchy.
   */
  public void convertToGroupNode(Node v) {
    kinds.put(v, GROUP);
    Graph inner = (Graph) innerGraphs.remove(v);
    if (inner != null) {
      folders.remove(inner);
    }
  }

  /**
   * Tells whether the edge stands in for an edge to a node inside a folder. Nodes are never
   * moved into folders here, so this is always false.
   */
  public boolean isInterEdge(Edge e) {
    return false;
  }

  /**
   * Returns the real source of the edge, which is its source (see {@link #isInterEdge(Edge)}).
   */
  public Node getRealSource(Edge e) {
    return e.source();
  }

  /**
   * Returns the real target of the edge, which is its target (see {@link #isInterEdge(Edge)}).
   */
  public Node getRealTarget(Edge e) {
    return e.target();
  }
}
