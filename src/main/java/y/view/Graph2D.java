package y.view;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.EdgeMap;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLabelLayout;
import y.layout.NodeLayout;
import y.util.GraphCopier;
import y.view.hierarchy.HierarchyManager;

/**
 * A graph for display. Every node has a {@link NodeRealizer} and every edge an
 * {@link EdgeRealizer}; these are the node and edge layouts, so a layouter run on the graph
 * moves them. The graph knows the views that show it and which one is current.
 */
public class Graph2D extends LayoutGraph {
  private final NodeMap nodeRealizers;
  private final EdgeMap edgeRealizers;
  /**
   * This realizer is never bound to a node itself; each new node gets its own copy.
   */
  private final NodeRealizer defaultNodeRealizer = new GenericNodeRealizer();
  private EdgeRealizer defaultEdgeRealizer = new GenericEdgeRealizer();
  private final YList views = new YList();
  private View currentView;
  private URL url;
  private final HashSet selectedEdgeSet = new HashSet();
  private final ArrayList selectionListeners = new ArrayList();

  /**
   * Creates an empty graph.
   */
  public Graph2D() {
    nodeRealizers = createNodeMap();
    edgeRealizers = createEdgeMap();
  }

  /**
   * Creates a node with a copy of the default node realizer, a 30 by 30 box at the origin.
   */
  public Node createNode() {
    return createNode(defaultNodeRealizer.createCopy());
  }

  /**
   * Creates a node with the given realizer.
   */
  public Node createNode(NodeRealizer r) {
    Node v = super.createNode();
    // setRealizer sets the realizer's node, which label placement and getFeature rely on.
    setRealizer(v, r);
    return v;
  }

  /**
   * Creates an edge with a copy of the default edge realizer.
   */
  public Edge createEdge(Node v, Node w) {
    Edge e = super.createEdge(v, w);
    // Each edge gets its own copy, so changing one edge's look leaves the default and the other
    // edges alone.
    bind(e, defaultEdgeRealizer.createCopy());
    return e;
  }

  // binds the realizer to the edge, in place of its former one
  private void bind(Edge e, EdgeRealizer r) {
    // Edge and graph must both be set: getSourceRealizer returns null without the graph, and edge
    // labels then stay at the origin.
    r.edge = e;
    r.graph = this;
    edgeRealizers.set(e, r);
  }

  /**
   * Returns the realizer of the node.
   */
  public NodeRealizer getRealizer(Node v) {
    return (NodeRealizer) nodeRealizers.get(v);
  }

  /**
   * Returns the realizer of the edge.
   */
  public EdgeRealizer getRealizer(Edge e) {
    return (EdgeRealizer) edgeRealizers.get(e);
  }

  /**
   * Binds the realizer to the node, in place of its former one.
   */
  public void setRealizer(Node v, NodeRealizer r) {
    r.node = v;
    nodeRealizers.set(v, r);
  }

  /**
   * Binds the realizer to the edge, in place of its former one.
   */
  public void setRealizer(Edge e, EdgeRealizer r) {
    bind(e, r);
  }

  /**
   * Returns the realizer that new edges get a copy of.
   */
  public EdgeRealizer getDefaultEdgeRealizer() {
    return defaultEdgeRealizer;
  }

  /**
   * Sets the realizer that new edges get a copy of.
   */
  public void setDefaultEdgeRealizer(EdgeRealizer r) {
    defaultEdgeRealizer = r;
  }

  /**
   * Returns the realizer of the node.
   */
  public NodeLayout getLayout(Node v) {
    return getRealizer(v);
  }

  /**
   * Returns the realizer of the edge.
   */
  public EdgeLayout getLayout(Edge e) {
    return getRealizer(e);
  }

  /**
   * Returns the labels of the node.
   */
  public NodeLabelLayout[] getLabelLayout(Node v) {
    // This reads the node realizer's label list directly; the order is the order in which the
    // labels were added.
    return (NodeLabelLayout[]) getRealizer(v).labels.toArray(new NodeLabelLayout[0]);
  }

  /**
   * Returns the labels of the edge.
   */
  public EdgeLabelLayout[] getLabelLayout(Edge e) {
    return (EdgeLabelLayout[]) getRealizer(e).labels.toArray(new EdgeLabelLayout[0]);
  }

  /**
   * Returns the node of a node label, or null for a label of another kind.
   */
  public Node getFeature(NodeLabelLayout labelLayout) {
    return labelLayout instanceof NodeLabel ? ((NodeLabel) labelLayout).owner.getNode() : null;
  }

  /**
   * Returns the edge of an edge label, or null for a label of another kind or without edge.
   */
  public Edge getFeature(EdgeLabelLayout labelLayout) {
    if (labelLayout instanceof EdgeLabel && ((EdgeLabel) labelLayout).owner != null) {
      return ((EdgeLabel) labelLayout).owner.edge;
    }
    return null;
  }

  // adds a view that shows this graph; the first one becomes the current view
  void registerView(View view) {
    // A view already registered is not added twice.
    if (!views.contains(view)) {
      views.add(view);
    }
    if (currentView == null) {
      currentView = view;
    }
  }

  /**
   * Makes the view the current one, registering it if needed.
   */
  public void setCurrentView(Graph2DView view) {
    // Registering first makes sure the current view is also in the list that updateViews walks.
    registerView(view);
    currentView = view;
  }

  /**
   * Returns the current view, or null.
   */
  public View getCurrentView() {
    return currentView;
  }

  /**
   * Removes the view; if it was the current one, the first remaining view becomes current.
   */
  public void removeView(View view) {
    views.remove(view);
    if (currentView == view) {
      // The first remaining view takes over; with no views left the graph has no current view.
      currentView = views.isEmpty() ? null : (View) views.first();
    }
  }

  /**
   * Updates all views of the graph.
   */
  public void updateViews() {
    for (ListCell c = views.firstCell(); c != null; c = c.succ()) {
      ((View) c.getInfo()).updateView();
    }
  }

  /**
   * Returns the URL the graph was read from or is written to, or null.
   */
  public URL getURL() {
    return url;
  }

  /**
   * Sets the URL the graph was read from or is written to.
   */
  public void setURL(URL url) {
    this.url = url;
  }

  /**
   * Returns the views of the graph.
   */
  public YCursor getViews() {
    return views.cursor();
  }

  /**
   * Returns the hierarchy manager registered with this graph, or null.
   */
  public HierarchyManager getHierarchyManager() {
    return HierarchyManager.getInstance(this);
  }

  /**
   * Would save the realizers of the nodes for undoing; this graph keeps no undo history, so
   * nothing is saved.
   */
  public void backupRealizers(NodeCursor nc) {
  }

  /**
   * Tells whether the node is selected.
   */
  public boolean isSelected(Node v) {
    return getRealizer(v).isSelected();
  }

  /**
   * Selects or deselects the node; a change is reported to the selection listeners.
   */
  public void setSelected(Node v, boolean selected) {
    NodeRealizer r = getRealizer(v);
    // Listeners are only told of a real change; setting the same state again fires nothing.
    if (r.isSelected() != selected) {
      r.setSelected(selected);
      fireSelectionEvent(v);
    }
  }

  /**
   * Tells whether the edge is selected.
   */
  public boolean isSelected(Edge e) {
    // Unlike node selection, which the realizer holds, edge selection lives in this set.
    return selectedEdgeSet.contains(e);
  }

  /**
   * Selects or deselects the edge; a change is reported to the selection listeners.
   */
  public void setSelected(Edge e, boolean selected) {
    // HashSet add and remove return whether the set changed, so only a real change fires an event.
    if (selected ? selectedEdgeSet.add(e) : selectedEdgeSet.remove(e)) {
      fireSelectionEvent(e);
    }
  }

  /**
   * Returns the selected nodes in graph order.
   */
  public NodeCursor selectedNodes() {
    // The result is a fresh list, so changing the selection while walking it does not disturb the
    // walk.
    NodeList l = new NodeList();
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      if (isSelected(nc.node())) {
        l.add(nc.node());
      }
    }
    return l.nodes();
  }

  /**
   * Returns the selected edges in graph order.
   */
  public EdgeCursor selectedEdges() {
    EdgeList l = new EdgeList();
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
      if (isSelected(ec.edge())) {
        l.add(ec.edge());
      }
    }
    return l.edges();
  }

  /**
   * Adds a listener that is told of selection changes.
   */
  public void addGraph2DSelectionListener(Graph2DSelectionListener l) {
    selectionListeners.add(l);
  }

  /**
   * Removes a selection listener.
   */
  public void removeGraph2DSelectionListener(Graph2DSelectionListener l) {
    selectionListeners.remove(l);
  }

  private void fireSelectionEvent(Object subject) {
    Graph2DSelectionEvent ev = new Graph2DSelectionEvent(this, subject);
    // Listeners are walked over a copy, so a listener may add or remove listeners during the
    // event.
    for (Iterator it = new ArrayList(selectionListeners).iterator(); it.hasNext(); ) {
      ((Graph2DSelectionListener) it.next()).onGraph2DSelectionEvent(ev);
    }
  }

  /**
   * Creates a copy factory that copies into new {@link Graph2D}s, giving each copy a copy of
   * the original's realizer.
   */
  protected GraphCopier.CopyFactory createGraphCopyFactory() {
    return new GraphCopier.CopyFactory() {
      public Node copyNode(Graph target, Node original) {
        Graph2D g = (Graph2D) original.getGraph();
        return ((Graph2D) target).createNode(g.getRealizer(original).createCopy());
      }

      public Edge copyEdge(Graph target, Node newSource, Node newTarget, Edge original) {
        Graph2D g = (Graph2D) target;
        // createEdge first binds a copy of the target graph's default realizer; bind then replaces
        // it with a copy of the original's realizer.
        Edge e = g.createEdge(newSource, newTarget);
        g.bind(e, ((Graph2D) original.getGraph()).getRealizer(original).createCopy());
        return e;
      }

      public Graph createGraph() {
        return new Graph2D();
      }

      public void preCopyGraphData(Graph src, Graph dst) {
      }

      public void postCopyGraphData(Graph src, Graph dst, Map nodeMap, Map edgeMap) {
      }
    };
  }
}
