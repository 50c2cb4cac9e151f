package y.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;

/**
 * Provides methods to hide/display parts of a graph according to different
 * criteria.
 */
public class GraphPartitionManager {
  private Graph graph;
  private List hiddenEdges;
  private List hiddenNodes;

  private boolean hideInsteadOfRemove = true;

  private static final Object NULL_KEY = new Object();
  private DataProvider partitionProvider;
  private Map partitions;

  public GraphPartitionManager(Graph graph, DataProvider partitionProvider) {
    this.graph = graph;
    // Initial capacities only; the lists grow as elements are hidden.
    this.hiddenEdges = new ArrayList(graph.E());
    this.hiddenNodes = new ArrayList(graph.N());
    initPartitions(partitionProvider);
  }

  /**
   * Initializes the internal list of partitions from the parameter
   * <code>partitionProvider</code>.
   * It is advised to invoke this method anytime new nodes have been added
   * to the underlying graph.
   */
  public void initPartitions(DataProvider partitionProvider) {
    partitions = new HashMap();
    this.partitionProvider = partitionProvider;

    // Only nodes now in the graph are visited, so elements hidden at this point join no bucket.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      Object partition = partitionProvider.get(v);
      // Null partitions are bucketed under NULL_KEY.
      PartitionBucket bucket = (PartitionBucket)partitions.get(partition == null ? NULL_KEY : partition);
      if (bucket == null) {
        bucket = new PartitionBucket();
        partitions.put(partition == null ? NULL_KEY : partition, bucket);
      }
      bucket.nodes.add(v);
      //first check incoming edges
      for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
        Object partition1 = partitionProvider.get(e.source());
        // A null partition equals only null; otherwise partitions match by identity or equals. An
        // edge between two partitions lands as a boundary edge in both buckets: here for the
        // target, below for the source.
        if (partition != partition1 && (partition1 == null || !partition1.equals(partition))) {
          bucket.boundaryEdges.add(e);
        }
      }

      //and now our outgoing edges
      for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        Object partition1 = partitionProvider.get(e.target());
        // An internal edge is added only from its source side, so it is listed once. A self-loop
        // is also seen as an in-edge above but never counts as boundary there.
        if (partition == partition1 || (partition1 != null && partition1.equals(partition))) {
          //internal edge
          bucket.internalEdges.add(e);
        } else {
          bucket.boundaryEdges.add(e);
        }
      }
    }
  }

  /**
   * Unhides all edges, nodes adjacent to nodes labeled with partition
   * <code>partition</code>.
   * @param partition The partition to show
   * @see #hidePartition(Object)
   */
  public void unhidePartition(Object partition) {
    PartitionBucket bucket = (PartitionBucket)partitions.get(partition == null ? NULL_KEY : partition);
    if (bucket != null) {
      for (int i = bucket.nodes.size() - 1; i >= 0; --i) {
        Node v = (Node)bucket.nodes.get(i);
        if (!graph.contains(v)) {
          unhide(v);
        }
      }

      for (int i = bucket.internalEdges.size() - 1; i >= 0; --i) {
        Edge e = (Edge)bucket.internalEdges.get(i);
        if (!graph.contains(e)) {
          unhide(e);
        }
      }

      //show boundary edges _iff_ both adjacent nodes are shown
      for (int i = bucket.boundaryEdges.size() - 1; i >= 0; --i) {
        Edge e = (Edge)bucket.boundaryEdges.get(i);
        if (graph.contains(e.source()) && graph.contains(e.target()) && !graph.contains(e)) {
          unhide(e);
        }
      }
    }
  }

  /**
   * Hides all edges, nodes adjacent to nodes labeled with partition
   * <code>partition</code>.
   * @param partition The partition to hide
   * @see #unhidePartition(Object)
   */
  public void hidePartition(Object partition) {
    PartitionBucket bucket = (PartitionBucket)partitions.get(partition == null ? NULL_KEY : partition);
    if (bucket != null) {
      for (int i = bucket.nodes.size() - 1; i >= 0; --i) {
        Node v = (Node)bucket.nodes.get(i);
        hide(v);
      }
    }
  }

  /**
   * Hides all nodes that do not belong to the given partition and unhides
   * the nodes and internal edges of the given partition.
   * @param partition The partition not to be hidden.
   */
  public void displayPartition(Object partition) {
    //first hide all nodes which are not in partition
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node v = nc.node();
      Object partition1 = partitionProvider.get(v);
      // With a null partition, every node whose partition is not null is hidden.
      if (partition1 != partition && (partition == null || !partition.equals(partition1))) {
        hide(v);
      }
      nc.next();
    }

    //now unhide all nodes and internal edges from partition
    PartitionBucket bucket = (PartitionBucket)partitions.get(partition == null ? NULL_KEY : partition);
    // Boundary edges are not restored here, as all nodes of other partitions were just hidden.
    if (bucket != null) {
      for (int i = bucket.nodes.size() - 1; i >= 0; --i) {
        Node v = (Node)bucket.nodes.get(i);
        if (!graph.contains(v)) {
          unhide(v);
        }
      }

      for (int i = bucket.internalEdges.size() - 1; i >= 0; --i) {
        Edge e = (Edge)bucket.internalEdges.get(i);
        if (!graph.contains(e)) {
          unhide(e);
        }
      }
    }
  }

  /**
   * Specifies whether this graph manager actually removes or just hides the
   * graph elements. Use this to enable or disable the graph update events
   * that are caused by removing elements from or reinserting elements to
   * the underlying graph structure.
   * This option is disabled by default.
   * @see #isFireGraphEventsEnabled()
   */
  public void setFireGraphEventsEnabled(boolean enabled) {
    // The stored flag is the inverse of the event setting; its default true means events are off.
    this.hideInsteadOfRemove = !enabled;
  }

  /**
   * Returns <code>true</code> if hidden nodes are actually removed instead of
   * hidden.
   * @see #setFireGraphEventsEnabled(boolean)
   */
  public boolean isFireGraphEventsEnabled() {
    return !hideInsteadOfRemove;
  }

  /**
   * Hides all graph components.
   * @see #hide(Node)
   */
  public void hideAll() {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      hide(nc.node());
    }
  }

  /**
   * Hides all edges of the underlying graph.
   */
  public void hideEdges() {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      hide(ec.edge());
    }
  }

  /**
   * Hides all self-loops of the underlying graph.
   */
  public void hideSelfLoops() {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (ec.edge().isSelfLoop()) {
        hide(ec.edge());
      }
    }
  }

  /**
   * Removes all self-loops and multiple edges among two connected nodes
   * from the underlying graph.
   * This implementation maintains at most one edge of all the edges connecting
   * two given nodes.
   *
   * @see #hideSelfLoops()
   * @see #hideMultipleEdges()
   */
  public void simplifyGraph() {
    // Self-loops go first, so hideMultipleEdges only has to keep one edge per pair of distinct
    // nodes.
    hideSelfLoops();
    hideMultipleEdges();
  }

  /**
   * Removes all but one of all multiple edges between any two nodes
   * contained in the underlying graph.
   */
  public void hideMultipleEdges() {
    NodeMap map = graph.createNodeMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      EdgeCursor ec = v.edges();
      while (ec.ok()) {
        Edge e = ec.edge();
        Node opposite = e.opposite(v);
        Edge opposingEdge = (Edge)map.get(opposite);
        // A self-loop shows up twice in v.edges(); the second sighting is the same edge and is
        // kept. Any later edge to an already seen neighbour, in either direction, is hidden.
        if (opposingEdge != e) {
          if (opposingEdge == null) {
            map.set(opposite, e);
          } else {
            hide(e);
          }
        }
        ec.next();
      }
      //reset the entries of the remaining neighbours for the next node
      ec = v.edges();
      while (ec.ok()) {
        Edge e = ec.edge();
        map.set(e.opposite(v), null);
        ec.next();
      }
    }
    graph.disposeNodeMap(map);
  }

  /**
   * Unhides all previously hidden elements.
   * Nodes will be unhidden before edges.
   */
  public void unhideAll() {
    // Nodes must come back first, since an edge can only be restored while both its endpoints are
    // in the graph.
    unhideNodes();
    unhideEdges();
  }

  /**
   * Unhides all previously hidden nodes.
   * Note: Unhiding will not take place for nodes that have been hidden via
   * <code>graph.hide()</code>!
   */
  public void unhideNodes() {
    // Restores in reverse order of hiding, and skips nodes already shown again, for example by
    // unhidePartition.
    for (int i = hiddenNodes.size() - 1; i >= 0; i--) {
      Node n = (Node)hiddenNodes.get(i);
      if (!graph.contains(n)) {
        unhide(n);
      }
    }
    hiddenNodes.clear();
  }

  /**
   * Unhides all previously hidden edges.
   */
  public void unhideEdges() {
    for (int i = hiddenEdges.size() - 1; i >= 0; i--) {
      Edge e = (Edge)hiddenEdges.get(i);
      if (!graph.contains(e)) {
        unhide(e);
      }
    }
    hiddenEdges.clear();
  }

  /**
   * Hide node <code>node</code> and all its adjacent edges.
   * @see #unhideAll()
   * @see #unhideNodes()
   * @see #unhideEdges()
   */
  public void hide(Node node) {
    if (!graph.contains(node)) {
      //node is already hidden or deleted
      return;
    }
    //remove adjacent edges
    for (Edge e = node.firstInEdge(); e != null;) {
      Edge last = e;
      e = e.nextInEdge();
      // Each adjacent edge is recorded before the node, so unhideEdges can restore them once
      // unhideNodes has brought the endpoints back.
      hiddenEdges.add(last);
      if (hideInsteadOfRemove) {
        graph.hide(last);
      } else {
        graph.removeEdge(last);
      }
    }

    for (Edge e = node.firstOutEdge(); e != null;) {
      Edge last = e;
      e = e.nextOutEdge();
      hiddenEdges.add(last);
      if (hideInsteadOfRemove) {
        graph.hide(last);
      } else {
        graph.removeEdge(last);
      }
    }
    hiddenNodes.add(node);

    if (hideInsteadOfRemove) {
      graph.hide(node);
    } else {
      graph.removeNode(node);
    }
  }

  /**
   * Hides Edge <code>edge</code>.
   * @see #unhideEdges()
   */
  public void hide(Edge edge) {
    // Edges not in the graph are ignored, so an edge is never recorded twice while hidden.
    if (graph.contains(edge)) {
      hiddenEdges.add(edge);
      if (hideInsteadOfRemove) {
        graph.hide(edge);
      } else {
        graph.removeEdge(edge);
      }
    }
  }

  /**
   * Hides all edges contained in <code>edges</code>.
   * @see #unhideEdges()
   */
  public void hide(EdgeList edges) {
    for (ListCell lc = edges.firstCell(); lc != null; lc = lc.succ()) {
      hide((Edge)lc.getInfo());
    }
  }

  /**
   * Hides all nodes contained in <code>nodes</code> and all edges connected
   * to any of them.
   * @see #unhideAll()
   */
  public void hide(NodeList nodes) {
    for (ListCell lc = nodes.firstCell(); lc != null; lc = lc.succ()) {
      hide((Node)lc.getInfo());
    }
  }

  /**
   * Hides all edges referenced by cursor <code>edges</code>.
   * @see #unhideEdges()
   */
  public void hide(EdgeCursor edges) {
    while (edges.ok()) {
      hide(edges.edge());
      edges.next();
    }
  }

  /**
   * Hides all nodes referenced by cursor <code>nodes</code> and all edges
   * connected to any of them.
   * @see #unhideAll()
   */
  public void hide(NodeCursor nodes) {
    while (nodes.ok()) {
      hide(nodes.node());
      nodes.next();
    }
  }

  /**
   * Hides all elements contained by cursor <code>yc</code>.
   * @see #unhideAll()
   */
  public void hide(YCursor yc) {
    while (yc.ok()) {
      Object o = yc.current();
      if (o instanceof Node) {
        hide((Node)o);
      } else if (o instanceof Edge) {
        hide((Edge)o);
      } else {
        // Elements already processed by this cursor stay hidden when this is thrown.
        throw new ClassCastException("Node or Edge expected");
      }
      yc.next();
    }
  }

  /**
   * Returns the graph associated with this manager instance.
   *
   * @return the underlying graph.
   */
  public Graph getGraph() {
    return this.graph;
  }

  /**
   * Unhides a previously hidden node.
   * @param v the node to be restored
   */
  protected void unhide(Node v) {
    // The mode in effect at unhide time picks graph.unhide or reInsertNode, so it should match the
    // mode used when the element was hidden.
    if (hideInsteadOfRemove) {
      graph.unhide(v);
    } else {
      graph.reInsertNode(v);
    }
  }

  /**
   * Unhides a previously hidden edge.
   * @param e the edge to be restored
   */
  protected void unhide(Edge e) {
    if (hideInsteadOfRemove) {
      graph.unhide(e);
    } else {
      graph.reInsertEdge(e);
    }
  }

  /**
   * Per-partition lists filled by initPartitions: member nodes, edges with both ends inside, and
   * edges leaving or entering the partition.
   */
  static final class PartitionBucket {
    List nodes;
    List internalEdges;
    List boundaryEdges;

    public PartitionBucket() {
      nodes = new ArrayList(32);
      internalEdges = new ArrayList(32);
      boundaryEdges = new ArrayList(16);
    }
  }
}
