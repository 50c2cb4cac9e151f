package y.view;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.util.DataProviders;
import y.util.GraphCopier;
import y.view.hierarchy.HierarchyManager;

/**
 * Binds the elements of a model graph to their copies in view graphs. Each view graph may have
 * a copy factory of its own; elements copied by {@link #synchronizeModelToViewGraph} are made by
 * it, or else by the model's graph copy factory, and bound. A binding holds while the view
 * element is in its graph. Elements of the inner graphs of the model's folders are bound only
 * while inner graph binding is allowed.
 */
public class ModelViewManager {
  /**
   * The manager lives on the model as a data provider under this key, so each model has one
   * manager.
   */
  private static final Object KEY = "y.view.ModelViewManager";

  /**
   * The maps are weak: a graph or element no longer referenced elsewhere drops out with its
   * bindings. A removed element that is still referenced keeps its entries, so lookups also test
   * getGraph.
   */
  private final Graph2D model;
  // view graph -> its copy factory, or null
  private final Map viewGraphs = new WeakHashMap();
  // view element -> model element
  private final Map viewToModel = new WeakHashMap();
  // model element -> (view graph -> view element)
  private final Map modelToView = new WeakHashMap();
  private boolean innerGraphBindingAllowed;

  private ModelViewManager(Graph2D model) {
    this.model = model;
  }

  /**
   * Returns the manager of the model graph, creating it on first use.
   */
  public static ModelViewManager getInstance(Graph2D model) {
    DataProvider dp = model.getDataProvider(KEY);
    if (dp == null) {
      // A constant provider returns the manager for any key, so dp.get(model) just reads it back.
      dp = DataProviders.createConstantDataProvider(new ModelViewManager(model));
      model.addDataProvider(KEY, dp);
    }
    return (ModelViewManager) dp.get(model);
  }

  /**
   * Tells whether the graph is registered as a view graph of the model.
   */
  public boolean isViewGraph(Graph2D graph) {
    return viewGraphs.containsKey(graph);
  }

  /**
   * Registers a view graph with its copy factory (null for the model's). If
   * <code>copyNodes</code> is set, all nodes of the model are copied into it now, and with
   * <code>copyEdges</code> also all edges.
   */
  public void addViewGraph(Graph2D view, GraphCopier.CopyFactory copyFactory, boolean copyNodes,
      boolean copyEdges) {
    viewGraphs.put(view, copyFactory);
    if (copyNodes) {
      // Without copyEdges an empty edge cursor is passed; copyEdges has no effect when copyNodes
      // is false.
      synchronizeModelToViewGraph(model.nodes(), copyEdges ? model.edges() : new EdgeList().edges(), view);
    }
  }

  /**
   * Returns the copy factory of the view graph, or null if it uses the model's.
   */
  public GraphCopier.CopyFactory getCopyFactory(Graph2D view) {
    return (GraphCopier.CopyFactory) viewGraphs.get(view);
  }

  /**
   * Sets the copy factory of the view graph; null means the model's.
   */
  public void setCopyFactory(Graph2D view, GraphCopier.CopyFactory copyFactory) {
    // Like addViewGraph, this also registers a graph that was not a view graph yet.
    viewGraphs.put(view, copyFactory);
  }

  /**
   * Sets whether elements of the inner graphs of the model's folder nodes may be bound.
   */
  public void setInnerGraphBindingAllowed(boolean allowed) {
    innerGraphBindingAllowed = allowed;
  }

  /**
   * Returns the model node of the view node, or null.
   */
  public Node getModelNode(Node viewNode) {
    // A view node removed from its graph has no graph and counts as unbound, though its map entry
    // may remain.
    return viewNode.getGraph() == null ? null : (Node) viewToModel.get(viewNode);
  }

  /**
   * Returns the copy of the model node in the view graph, or null.
   */
  public Node getViewNode(Node modelNode, Graph2D view) {
    Node v = (Node) viewElement(modelNode, view);
    // A copy that is no longer in this view graph counts as none, so synchronizeModelToViewGraph
    // will copy the model node again.
    return v != null && v.getGraph() == view ? v : null;
  }

  /**
   * Returns the model edge of the view edge, or null.
   */
  public Edge getModelEdge(Edge viewEdge) {
    return viewEdge.getGraph() == null ? null : (Edge) viewToModel.get(viewEdge);
  }

  /**
   * Returns the copy of the model edge in the view graph, or null.
   */
  public Edge getViewEdge(Edge modelEdge, Graph2D view) {
    Edge e = (Edge) viewElement(modelEdge, view);
    return e != null && e.getGraph() == view ? e : null;
  }

  private Object viewElement(Object modelElement, Graph2D view) {
    Map copies = (Map) modelToView.get(modelElement);
    return copies == null ? null : copies.get(view);
  }

  /**
   * Binds the view node, in its graph, to the model node.
   */
  public void bindModelToView(Node modelNode, Node viewNode) {
    bind(modelNode, modelNode.getGraph(), viewNode, viewNode.getGraph());
  }

  /**
   * Binds the view edge, in its graph, to the model edge.
   */
  public void bindModelToView(Edge modelEdge, Edge viewEdge) {
    bind(modelEdge, modelEdge.getGraph(), viewEdge, viewEdge.getGraph());
  }

  private void bind(Object modelElement, Graph modelGraph, Object viewElement, Graph view) {
    // Elements of any graph other than the model are skipped silently unless inner graph binding
    // is allowed. Their copies then stay unbound, and a later synchronization copies them again.
    if (modelGraph != model && !innerGraphBindingAllowed) {
      return;
    }
    viewToModel.put(viewElement, modelElement);
    Map copies = (Map) modelToView.get(modelElement);
    if (copies == null) {
      copies = new WeakHashMap();
      modelToView.put(modelElement, copies);
    }
    // Each model element keeps one copy per view graph; binding again replaces the earlier one.
    copies.put(view, viewElement);
  }

  /**
   * Copies the given model nodes, then the given model edges whose end nodes have copies, into
   * the view graph and binds the copies; elements that already have a copy there are skipped.
   * If the model has a hierarchy, the view graph gets one too: copies of group and folder nodes
   * become groups and folders, and a copy is put into the copy of its model parent.
   */
  public void synchronizeModelToViewGraph(NodeCursor nodes, EdgeCursor edges, Graph2D view) {
    GraphCopier.CopyFactory factory = getCopyFactory(view);
    if (factory == null) {
      factory = model.getGraphCopyFactory();
    }
    Map nodeMap = new HashMap();
    Map edgeMap = new HashMap();
    // preCopyGraphData and postCopyGraphData bracket all copying, on both the path with a
    // hierarchy and the one without.
    factory.preCopyGraphData(model, view);
    for (; nodes.ok(); nodes.next()) {
      Node n = nodes.node();
      // Model nodes that already have a copy in this view are skipped, so repeated calls add only
      // what is missing.
      if (getViewNode(n, view) == null) {
        Node copy = factory.copyNode(view, n);
        nodeMap.put(n, copy);
        bindModelToView(n, copy);
      }
    }
    for (; edges.ok(); edges.next()) {
      Edge e = edges.edge();
      // Ends are looked up through the bindings, so an edge may attach to nodes copied in this
      // call or earlier. An edge with an uncopied end is skipped.
      Node s = getViewNode(e.source(), view);
      Node t = getViewNode(e.target(), view);
      if (s != null && t != null && getViewEdge(e, view) == null) {
        Edge copy = factory.copyEdge(view, s, t, e);
        edgeMap.put(e, copy);
        bindModelToView(e, copy);
      }
    }
    HierarchyManager modelHierarchy = model.getHierarchyManager();
    // Only nodes copied in this call get hierarchy treatment; if none were copied, the view's
    // hierarchy is left alone.
    if (modelHierarchy != null && !nodeMap.isEmpty()) {
      HierarchyManager viewHierarchy = view.getHierarchyManager();
      if (viewHierarchy == null) {
        viewHierarchy = new HierarchyManager(view);
      }
      // All groups and folders are converted in a first pass, so every parent is already a group
      // or folder when children are put into it.
      for (Iterator it = nodeMap.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry entry = (Map.Entry) it.next();
        if (modelHierarchy.isGroupNode((Node) entry.getKey())) {
          viewHierarchy.convertToGroupNode((Node) entry.getValue());
        } else if (modelHierarchy.isFolderNode((Node) entry.getKey())) {
          viewHierarchy.convertToFolderNode((Node) entry.getValue());
        }
      }
      for (Iterator it = nodeMap.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry entry = (Map.Entry) it.next();
        Node parent = modelHierarchy.getParentNode((Node) entry.getKey());
        // A parent that has no copy in this view leaves the node where copyNode put it.
        Node viewParent = parent == null ? null : getViewNode(parent, view);
        if (viewParent != null) {
          viewHierarchy.setParentNode((Node) entry.getValue(), viewParent);
        }
      }
    }
    // nodeMap and edgeMap hold only the copies made in this call.
    factory.postCopyGraphData(model, view, nodeMap, edgeMap);
  }
}
