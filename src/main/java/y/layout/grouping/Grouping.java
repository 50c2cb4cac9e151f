package y.layout.grouping;

import java.util.HashMap;
import java.util.HashSet;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.layout.LayoutGraph;

/**
 * The group tree of a graph, read from the providers in GroupingKeys when it is created, together
 * with the edges that cross each group's border at that time. The root stands for the top level
 * and is null: top-level nodes have the parent null, and the methods that take a group accept
 * null for the root.
 */
public class Grouping {
  /**
   * A static flag that nothing sets; it stays false.
   */
  public static boolean z;

  private LayoutGraph graph;
  private NodeMap parents;
  private NodeMap children;
  private NodeList topLevel = new NodeList();
  private DataProvider groupDP;
  private NodeMap edgesIn;
  private NodeMap edgesOut;

  /**
   * Reads the group tree of the graph. Without the providers every node is at the top level.
   */
  public Grouping(LayoutGraph graph) {
    this.graph = graph;
    parents = graph.createNodeMap();
    children = graph.createNodeMap();
    groupDP = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    DataProvider idDP = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
    DataProvider parentIdDP = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
    HashMap byId = new HashMap();
    if (idDP != null) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        // With duplicate ids the later node wins.
        byId.put(idDP.get(nc.node()), nc.node());
      }
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      Node parent = null;
      if (parentIdDP != null) {
        Object parentId = parentIdDP.get(v);
        if (parentId != null) {
          // An unknown parent id gives null, so the node goes to the top level; without an id
          // provider every node does.
          parent = (Node) byId.get(parentId);
        }
      }
      parents.set(v, parent);
      childList(parent).add(v);
    }
    // The crossing edges are recorded now, while the graph is as the caller gave it: hidden nodes
    // lose their edges, and callers hide group contents before they ask for these lists.
    edgesIn = graph.createNodeMap();
    edgesOut = graph.createNodeMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      // Only nodes with children get lists; storedEdges returns an empty list for the others.
      if (hasChildren(v)) {
        edgesIn.set(v, crossingEdges(v, true));
        edgesOut.set(v, crossingEdges(v, false));
      }
    }
  }

  // the edges between the group's descendants and the nodes outside it, into or out of the group
  private EdgeList crossingEdges(Node group, boolean in) {
    NodeList descendants = getDescendants(group);
    // The group node is not in the set, so edges between it and its descendants count as crossing.
    // Self-loops of a descendant do not.
    HashSet inside = new HashSet(descendants);
    EdgeList result = new EdgeList();
    for (NodeCursor nc = descendants.nodes(); nc.ok(); nc.next()) {
      EdgeCursor ec = in ? nc.node().inEdges() : nc.node().outEdges();
      for (; ec.ok(); ec.next()) {
        if (!inside.contains(ec.edge().opposite(nc.node()))) {
          result.add(ec.edge());
        }
      }
    }
    return result;
  }

  // a new list with the stored crossing edges of the group, empty for the root and for leaves
  private EdgeList storedEdges(NodeMap map, Node group) {
    EdgeList stored = group == null ? null : (EdgeList) map.get(group);
    // A copy, so callers may change it without touching the stored list.
    return stored == null ? new EdgeList() : new EdgeList(stored.edges());
  }

  // the stored child list of a group, or of the top level for null
  private NodeList childList(Node group) {
    if (group == null) {
      return topLevel;
    }
    NodeList list = (NodeList) children.get(group);
    if (list == null) {
      list = new NodeList();
      children.set(group, list);
    }
    return list;
  }

  /**
   * Releases the maps this grouping created on the graph.
   */
  public void dispose() {
    // All four maps are released.
    graph.disposeNodeMap(parents);
    graph.disposeNodeMap(children);
    graph.disposeNodeMap(edgesIn);
    graph.disposeNodeMap(edgesOut);
  }

  /**
   * Returns the root, which is null and stands for the top level.
   */
  public Node getRoot() {
    return null;
  }

  /**
   * Returns the group that directly contains the node, or null at the top level.
   */
  public Node getParent(Node v) {
    return (Node) parents.get(v);
  }

  /**
   * Returns a new list of the direct children of the group; null gives the top level.
   */
  public NodeList getChildren(Node group) {
    return new NodeList(childList(group));
  }

  /**
   * Returns a new list of all nodes inside the group, in preorder; null gives all nodes.
   */
  public NodeList getDescendants(Node group) {
    NodeList result = new NodeList();
    addDescendants(group, result);
    return result;
  }

  private void addDescendants(Node group, NodeList result) {
    // The parent ids must form a tree; a cycle would make this recursion endless.
    for (NodeCursor nc = childList(group).nodes(); nc.ok(); nc.next()) {
      result.add(nc.node());
      addDescendants(nc.node(), result);
    }
  }

  /**
   * Tells whether the node contains other nodes.
   */
  public boolean hasChildren(Node v) {
    // childList stores an empty list for v when it has none yet.
    return !childList(v).isEmpty();
  }

  /**
   * Tells whether the node is marked as a group.
   */
  public boolean isGroupNode(Node v) {
    return groupDP != null && groupDP.getBool(v);
  }

  /**
   * Returns the node itself or its ancestor that is a direct child of the group, or null when the
   * node is not inside the group.
   */
  public Node getRepresentative(Node v, Node group) {
    // With group null this returns v's top-level ancestor. For v in C, C in B and B in G, asking
    // for G gives B.
    for (Node cur = v; cur != null; cur = getParent(cur)) {
      if (getParent(cur) == group) {
        return cur;
      }
    }
    return null;
  }

  /**
   * Returns a new list of the edges from nodes outside the group to nodes inside it, as they were
   * when this grouping was created; later hiding or rerouting does not change it.
   */
  public EdgeList getEdgesGoingIn(Node group) {
    return storedEdges(edgesIn, group);
  }

  /**
   * Returns a new list of the edges from nodes inside the group to nodes outside it, as they were
   * when this grouping was created; later hiding or rerouting does not change it.
   */
  public EdgeList getEdgesGoingOut(Node group) {
    return storedEdges(edgesOut, group);
  }

  /**
   * Tells whether both ends of the edge have the same parent, so it crosses no group border.
   */
  public boolean isNormalEdge(Edge e) {
    // Two top-level ends both have the parent null and so count as normal.
    return getParent(e.source()) == getParent(e.target());
  }

  /**
   * Tells whether the graph has the three grouping providers.
   */
  public static boolean isGrouped(LayoutGraph graph) {
    return graph.getDataProvider(GroupingKeys.GROUP_DPKEY) != null
        && graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY) != null
        && graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY) != null;
  }

  /**
   * Tells whether no node of the graph lies inside a group.
   */
  public static boolean isFlat(LayoutGraph graph) {
    Grouping grouping = new Grouping(graph);
    // Nodes with an unknown parent id are at the top level too, so they keep the graph flat.
    boolean flat = grouping.topLevel.size() == graph.nodeCount();
    grouping.dispose();
    return flat;
  }
}
