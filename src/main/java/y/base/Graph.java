package y.base;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import y.util.GraphCopier;
import y.util.Maps;

/**
 * A directed multigraph. Every node keeps its outgoing and incoming edges in ordered lists,
 * and the graph keeps ordered lists of its nodes and edges. Node and edge indices are dense
 * over the elements currently in the graph. Hidden and removed elements leave the graph and
 * can be put back.
 */
public class Graph implements GraphInterface {
  /**
   * A global flag read and toggled by some modules; it is false by default.
   */
  public static boolean z;

  // positions for the positional createEdge and changeEdge
  static final int AFTER = 0;
  static final int BEFORE = 1;

  private final YList nodeList = new YList();
  private final YList edgeList = new YList();
  boolean nodeIndicesDirty;
  boolean edgeIndicesDirty;
  /**
   * Insertion order is kept for getDataProviderKeys; replacing a provider under an existing key
   * keeps its position.
   */
  private final Map dataProviders = new LinkedHashMap();
  private GraphCopier.CopyFactory copyFactory;

  /**
   * Creates an empty graph.
   */
  public Graph() {
  }

  /**
   * Returns the number of nodes.
   */
  public int N() {
    return nodeList.size();
  }

  /**
   * Returns the number of nodes.
   */
  public int nodeCount() {
    return nodeList.size();
  }

  /**
   * Returns the number of edges.
   */
  public int E() {
    return edgeList.size();
  }

  /**
   * Returns the number of edges.
   */
  public int edgeCount() {
    return edgeList.size();
  }

  /**
   * Returns true if the graph has no nodes.
   */
  public boolean isEmpty() {
    return nodeList.isEmpty();
  }

  /**
   * Returns a cursor over the nodes. It survives hiding or removing its current node.
   */
  public NodeCursor nodes() {
    return new YList.ListCursor(nodeList);
  }

  /**
   * Returns a cursor over the edges. It survives hiding or removing its current edge.
   */
  public EdgeCursor edges() {
    return new YList.ListCursor(edgeList);
  }

  /**
   * Returns the first node, or null.
   */
  public Node firstNode() {
    ListCell c = nodeList.firstCell();
    return c == null ? null : (Node) c.info;
  }

  /**
   * Returns the first edge, or null.
   */
  public Edge firstEdge() {
    ListCell c = edgeList.firstCell();
    return c == null ? null : (Edge) c.info;
  }

  /**
   * Returns the last edge, or null.
   */
  public Edge lastEdge() {
    ListCell c = edgeList.lastCell();
    return c == null ? null : (Edge) c.info;
  }

  /**
   * Creates a new node at the end of the node list.
   */
  public Node createNode() {
    Node v = new Node(this);
    // The cell is created once and reused when the node is put back, so unhide and reInsertNode
    // need no new cell.
    v.cell = new ListCell(v);
    insertNode(v);
    return v;
  }

  /**
   * Creates a new edge from <code>v</code> to <code>w</code>, at the end of v's out-list and of
   * w's in-list.
   */
  public Edge createEdge(Node v, Node w) {
    Edge e = new Edge(this, v, w);
    // The cell is created once and reused when the edge is put back.
    e.cell = new ListCell(e);
    insertEdge(e);
    return e;
  }

  /**
   * Creates a new edge from <code>v</code> to <code>w</code>. It is placed after (0) or before (1)
   * <code>e1</code> in v's out-list and relative to <code>e2</code> in w's in-list; a null
   * reference edge means the end of that list.
   */
  public Edge createEdge(Node v, Edge e1, Node w, Edge e2, int d1, int d2) {
    // The edge is appended first and then relinked; since e1 and e2 differ from the new edge, both
    // incidence lists are redone.
    Edge e = createEdge(v, w);
    moveEdge(e, v, e1, d1, w, e2, d2);
    return e;
  }

  /**
   * Removes the node together with its incident edges. A node that is not in the graph is left
   * alone.
   */
  public void removeNode(Node v) {
    // The graph check turns a second removal, or a node of another graph, into a no-op.
    if (v.graph == this) {
      takeOutNode(v);
    }
  }

  /**
   * Removes the edge. An edge that is not in the graph is left alone.
   */
  public void removeEdge(Edge e) {
    if (e.graph == this) {
      takeOutEdge(e);
    }
  }

  /**
   * Puts a removed node back at the end of the node list.
   */
  public void reInsertNode(Node v) {
    insertNode(v);
  }

  /**
   * Puts a removed edge back, at the end of the edge list and of the incidence lists of its end
   * nodes, which must be in the graph.
   */
  public void reInsertEdge(Edge e) {
    insertEdge(e);
  }

  /**
   * Hides the node together with its incident edges. A node that is not in the graph is left
   * alone.
   */
  public void hide(Node v) {
    if (v.graph == this) {
      takeOutNode(v);
    }
  }

  /**
   * Hides the edge. An edge that is not in the graph is left alone.
   */
  public void hide(Edge e) {
    if (e.graph == this) {
      takeOutEdge(e);
    }
  }

  /**
   * Puts a hidden node back at the end of the node list; its edges stay hidden.
   */
  public void unhide(Node v) {
    insertNode(v);
  }

  /**
   * Puts a hidden edge back, at the end of the edge list and of the incidence lists of its end
   * nodes, which must be in the graph.
   */
  public void unhide(Edge e) {
    insertEdge(e);
  }

  /**
   * Returns true if the node is in this graph.
   */
  public boolean contains(Node v) {
    return v.graph == this;
  }

  /**
   * Returns true if the edge is in this graph.
   */
  public boolean contains(Edge e) {
    return e.graph == this;
  }

  /**
   * Returns true if there is an edge from <code>s</code> to <code>t</code>.
   */
  public boolean containsEdge(Node s, Node t) {
    return s.getEdgeTo(t) != null;
  }

  /**
   * Gives the edge new end nodes. It is appended to the incidence lists of the new ends and keeps
   * its identity, index and data.
   */
  public void changeEdge(Edge e, Node newSource, Node newTarget) {
    // Only incidence lists change; the position in the edge list, and so the index, stays.
    moveEdge(e, newSource, null, AFTER, newTarget, null, AFTER);
  }

  /**
   * Gives the edge the source of <code>e1</code> and the target of <code>e2</code>. It is placed
   * after (0) or before (1) <code>e1</code> in the out-list and <code>e2</code> in the in-list.
   * A null reference edge keeps that end of the edge and appends it to that list, which leaves
   * an edge that is alone in the list where it is. The edge keeps its identity, index and data.
   */
  public void changeEdge(Edge e, Edge e1, Edge e2, int d1, int d2) {
    moveEdge(e, e1 == null ? e.source : e1.source, e1, d1,
        e2 == null ? e.target : e2.target, e2, d2);
  }

  /**
   * Swaps source and target of the edge, which keeps its identity, index and data. It is
   * appended to the incidence lists of its new ends.
   */
  public void reverseEdge(Edge e) {
    // For a self-loop this moves the edge to the end of both lists of its node.
    moveEdge(e, e.target, null, AFTER, e.source, null, AFTER);
  }

  /**
   * Sorts the in-list of every node with <code>inComp</code> and the out-list with
   * <code>outComp</code>; a null comparator leaves those lists alone.
   */
  public void sortEdges(Comparator inComp, Comparator outComp) {
    for (ListCell c = nodeList.firstCell(); c != null; c = c.next) {
      Node v = (Node) c.info;
      if (inComp != null) {
        v.sortInEdges(inComp);
      }
      if (outComp != null) {
        v.sortOutEdges(outComp);
      }
    }
  }

  /**
   * Removes all nodes and edges.
   */
  public void clear() {
    // Clearing graph marks every element as not contained, so removeNode and hide on them become
    // no-ops.
    for (ListCell c = edgeList.firstCell(); c != null; c = c.next) {
      ((Edge) c.info).graph = null;
    }
    for (ListCell c = nodeList.firstCell(); c != null; c = c.next) {
      Node v = (Node) c.info;
      v.graph = null;
      // Incidence heads and degrees are reset so the detached nodes look isolated.
      v.firstIn = v.lastIn = v.firstOut = v.lastOut = null;
      v.inDegree = v.outDegree = 0;
    }
    edgeList.clear();
    nodeList.clear();
    // Both lists are empty, so no index can be stale.
    nodeIndicesDirty = false;
    edgeIndicesDirty = false;
  }

  /**
   * Creates a map that binds data to nodes. Values stay with their node while it is hidden,
   * and nodes created later can be added.
   */
  public NodeMap createNodeMap() {
    return Maps.createHashedNodeMap();
  }

  /**
   * Creates a map that binds data to edges. Values stay with their edge while it is hidden,
   * and edges created later can be added.
   */
  public EdgeMap createEdgeMap() {
    return Maps.createHashedEdgeMap();
  }

  /**
   * Releases a map created by {@link #createNodeMap()}; such a map holds no graph resources, so
   * nothing needs to be done.
   */
  public void disposeNodeMap(NodeMap map) {
  }

  /**
   * Releases a map created by {@link #createEdgeMap()}; such a map holds no graph resources, so
   * nothing needs to be done.
   */
  public void disposeEdgeMap(EdgeMap map) {
  }

  /**
   * Returns the data provider registered under the key, or null.
   */
  public DataProvider getDataProvider(Object key) {
    return (DataProvider) dataProviders.get(key);
  }

  /**
   * Registers the data provider under the key, replacing a provider registered before.
   */
  public void addDataProvider(Object key, DataProvider dp) {
    dataProviders.put(key, dp);
  }

  /**
   * Removes the data provider registered under the key; an unknown key is ignored.
   */
  public void removeDataProvider(Object key) {
    dataProviders.remove(key);
  }

  /**
   * Returns the keys of all registered data providers in registration order.
   */
  public Object[] getDataProviderKeys() {
    return dataProviders.keySet().toArray();
  }

  /**
   * Returns an iterator over the nodes.
   */
  public Iterator nodeObjects() {
    return nodeList.iterator();
  }

  /**
   * Returns an iterator over the edges.
   */
  public Iterator edgeObjects() {
    return edgeList.iterator();
  }

  /**
   * Returns the source of the given edge.
   */
  public Object getSource(Object edge) {
    return ((Edge) edge).source;
  }

  /**
   * Returns the target of the given edge.
   */
  public Object getTarget(Object edge) {
    return ((Edge) edge).target;
  }

  /**
   * Marks the start of a batch of changes. This graph has no listeners, so nothing is reported.
   */
  public void firePreEvent() {
  }

  /**
   * Marks the end of a batch of changes. This graph has no listeners, so nothing is reported.
   */
  public void firePostEvent() {
  }

  /**
   * Returns the copy factory of this graph, created on first use by
   * {@link #createGraphCopyFactory()}.
   */
  public GraphCopier.CopyFactory getGraphCopyFactory() {
    // Created once and cached; subclasses change copying by overriding createGraphCopyFactory.
    if (copyFactory == null) {
      copyFactory = createGraphCopyFactory();
    }
    return copyFactory;
  }

  /**
   * Creates the copy factory of this graph. The default one copies the bare structure into a
   * new {@link Graph}.
   */
  protected GraphCopier.CopyFactory createGraphCopyFactory() {
    return new GraphCopier.CopyFactory() {
      public Node copyNode(Graph target, Node original) {
        return target.createNode();
      }

      public Edge copyEdge(Graph target, Node newSource, Node newTarget, Edge original) {
        // Only structure is copied; the data hooks below do nothing.
        return target.createEdge(newSource, newTarget);
      }

      public Graph createGraph() {
        return new Graph();
      }

      public void preCopyGraphData(Graph src, Graph dst) {
      }

      public void postCopyGraphData(Graph src, Graph dst, Map nodeMap, Map edgeMap) {
      }
    };
  }

  void renumberNodes() {
    int i = 0;
    for (ListCell c = nodeList.firstCell(); c != null; c = c.next) {
      ((Node) c.info).index = i++;
    }
    nodeIndicesDirty = false;
  }

  void renumberEdges() {
    int i = 0;
    for (ListCell c = edgeList.firstCell(); c != null; c = c.next) {
      ((Edge) c.info).index = i++;
    }
    edgeIndicesDirty = false;
  }

  private void insertNode(Node v) {
    v.graph = this;
    // An appended element gets index size(), which is its position whether or not other indices
    // are stale.
    v.index = nodeList.size();
    nodeList.addLastCell(v.cell);
  }

  private void insertEdge(Edge e) {
    e.graph = this;
    e.index = edgeList.size();
    edgeList.addLastCell(e.cell);
    // The end nodes are not checked; they must already be in this graph.
    e.source.linkOut(e, null, AFTER);
    e.target.linkIn(e, null, AFTER);
  }

  private void takeOutNode(Node v) {
    // Incident edges leave first, so a hidden node never keeps live edges; takeOutEdge advances
    // firstOut and firstIn, which ends each loop. A self-loop leaves in the first loop.
    while (v.firstOut != null) {
      takeOutEdge(v.firstOut);
    }
    while (v.firstIn != null) {
      takeOutEdge(v.firstIn);
    }
    // Removing the last cell shifts no other index, so no renumbering is needed.
    if (v.cell != nodeList.lastCell()) {
      nodeIndicesDirty = true;
    }
    nodeList.removeCell(v.cell);
    v.graph = null;
  }

  private void takeOutEdge(Edge e) {
    e.source.unlinkOut(e);
    e.target.unlinkIn(e);
    if (e.cell != edgeList.lastCell()) {
      edgeIndicesDirty = true;
    }
    edgeList.removeCell(e.cell);
    // Removing and hiding are the same operation; a null graph is the only mark either leaves.
    e.graph = null;
  }

  // relinks e from s to t, placed relative to the reference edges; an edge is its own reference
  // only when it keeps its place
  private void moveEdge(Edge e, Node s, Edge e1, int d1, Node t, Edge e2, int d2) {
    if (e.graph != this) {
      // a hidden edge is linked to its new ends when it is shown again
      e.source = s;
      e.target = t;
      return;
    }
    if (e1 != e) {
      // unlinkOut has to run while e.source is still the old source, whose list holds e.
      e.source.unlinkOut(e);
      e.source = s;
      s.linkOut(e, e1, d1);
    }
    if (e2 != e) {
      e.target.unlinkIn(e);
      e.target = t;
      t.linkIn(e, e2, d2);
    }
  }
}
