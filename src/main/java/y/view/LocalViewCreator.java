package y.view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.Timer;

import y.algo.Bfs;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.YCursor;
import y.geom.YPoint;
import y.layout.ComponentLayouter;
import y.layout.Layouter;
import y.layout.MinNodeSizeStage;
import y.layout.PortConstraintKeys;
import y.layout.hierarchic.IncrementalHierarchicLayouter;
import y.util.GraphCopier;
import y.util.Maps;
import y.view.hierarchy.GroupFeature;
import y.view.hierarchy.GroupNodeRealizer;
import y.view.hierarchy.HierarchyManager;

/**
 * Base class for creators of local views.
 * A local view is a separate view graph that contains copies of some elements of the model graph.
 * <em>Aspect</em> examples might be one or several nodes, an edge,
 * all containing groups, an edge group, etc.
 * <br><br>
 * The base class is responsible for layout computation and publishing of the view graph.
 * Concrete implementations define the mapping relations between the model graph and the view graph,
 * which nodes or edges in the model graph can be focused and how the view graph structure is being computed.
 * <p>
 * Triggers call {@link #updateViewGraph} in order to re-initialize the view graph from portions of the model graph.
 * Triggers can be created with
 * {@link AbstractLocalViewCreator#addSelectionTrigger selection trigger} for selection changes or
 * {@link AbstractLocalViewCreator#createHoverTrigger hover trigger} for mouse movements over graph elements.
 * <code>updateViewGraph()</code> re-initializes the underlying view graph structure and invokes auto-layout again.
 * </p><p>
 * Implementations can specify the {@link #getLayouter() layouting algorithm} for the view graph. By default, this implementation creates a new
 * {@link y.layout.hierarchic.IncrementalHierarchicLayouter}.
 * </p>
 */
public abstract class LocalViewCreator {

  private Layouter layouter;

  /**
   * Constructs a new instance.
   */
  protected LocalViewCreator() {
    // This calls an overridable method from the constructor, so a subclass override runs before
    // the subclass's own fields are initialized; overrides must not rely on instance state.
    this.layouter = createDefaultLayouter();
  }

  /**
   * Gets the layouting algorithm used to arrange the elements of the view graph.
   * @see #setLayouter(y.layout.Layouter)
   */
  public Layouter getLayouter() {
    return layouter;
  }

  /**
   * Sets the layouting algorithm used to arrange the elements of the view graph.
   * @param layouter the new layouting algorithm instance. If <code>null</code>, the layout computation will be skipped.
   * @see #getLayouter()
   */
  public void setLayouter(final Layouter layouter) {
    this.layouter = layouter;
  }

  /**
   * Return a default layouter suitable for the local view creator.
   * By default an {@link y.layout.hierarchic.IncrementalHierarchicLayouter} is configured to create orthogonal edge routings,
   * a node to node distance of 5 and to consider node and edge labels.
   */
  protected Layouter createDefaultLayouter() {
    final IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
    layouter.setOrthogonallyRouted(true);
    layouter.setNodeToNodeDistance(5);
    layouter.setConsiderNodeLabelsEnabled(true);
    layouter.setIntegratedEdgeLabelingEnabled(true);
    return layouter;
  }

  /**
   * Creates a new view graph, performs layout computation, updates views, and publishes the view graph.
   * <br><br>
   * This basically calls {@link #buildViewGraph()}, {@link #layoutViewGraph()} and {@link #publishViewGraph()}.
   * @see #buildViewGraph()
   * @see #layoutViewGraph()
   * @see #publishViewGraph()
   */
  public void updateViewGraph() {
    // Clearing, building and laying out run between firePreEvent and firePostEvent, so listeners
    // see one batched change; the finally block keeps the pair balanced even if buildViewGraph or
    // the layouter throws.
    final Graph2D viewGraph = getViewGraph();
    viewGraph.firePreEvent();
    try {
      viewGraph.clear();
      buildViewGraph();
      layoutViewGraph();
    } finally {
      viewGraph.firePostEvent();
    }
    // Publishing runs only after the post event, so fitContent sees the final layout; it is
    // skipped if an exception escaped the block above.
    publishViewGraph();
  }

  /**
   * Runs this instance's {@link #getLayouter() layouting algorithm} on the view graph.
   */
  protected void layoutViewGraph() {
    final Layouter layouter = getLayouter();
    // A null layouter skips layout entirely; the copied elements keep whatever coordinates the
    // copy gave them.
    if (layouter != null) {
      final Graph2DLayoutExecutor layoutExecutor = new Graph2DLayoutExecutor();
      // Port intersection calculation clips edge ends to the node outlines after layout.
      layoutExecutor.setPortIntersectionCalculatorEnabled(true);
      // Enforce minimum node sizes for the layout
      layoutExecutor.doLayout(getViewGraph(), new MinNodeSizeStage(layouter));
    }
  }

  /**
   * Fits the content of all {@link y.view.Graph2DView}s of the view graph and updates all its views.
   */
  protected void publishViewGraph() {
    // Every view of the view graph is fitted and repainted, not only the first one found.
    final YCursor graphViews = getViewGraph().getViews();
    while (graphViews.ok()) {
      final View view = (View) graphViews.current();
      if (view instanceof Graph2DView) {
        ((Graph2DView) view).fitContent();
      }
      view.updateView();
      graphViews.next();
    }
  }

  /**
   * Gets the model graph.
   * The model graph holds the original graph structure,
   * which is mapped to the
   * {@link #getViewGraph() view graph}.
   * @see #getViewGraph()
   */
  public abstract Graph2D getModel();

  /**
   * Gets the view graph.
   * The view graph holds a copy of the graph structure
   * of interest in the model graph given by {@link #getModel()}.
   * @see #getModel()
   */
  public abstract Graph2D getViewGraph();

  /**
   * (Re-)Computes the view graph structure.
   */
  protected abstract void buildViewGraph();

  /**
   * Gets the representing node in the model graph for the provided view node.
   * @param viewNode the view node in {@link #getViewGraph() the view graph}.
   * @see #getViewGraph()
   */
  public abstract Node getModelNode(final Node viewNode);

  /**
   * Gets the representing node in the view graph for the provided model node.
   * @param modelNode the model node in {@link #getModel() the model graph}.
   * @see #getModel()
   */
  public abstract Node getViewNode(final Node modelNode);

  /**
   * Gets the representing edge in the model graph for the provided view edge.
   * @param viewEdge the view edge in {@link #getViewGraph() the view graph}.
   * @see #getViewGraph()
   */
  public abstract Edge getModelEdge(final Edge viewEdge);

  /**
   * Gets the representing edge in the view graph for the provided model edge.
   * @param modelEdge the model edge in {@link #getModel() the model graph}.
   * @see #getModel()
   */
  public abstract Edge getViewEdge(final Edge modelEdge);

  /**
   * Utility class for the {@link #buildViewGraph() initialization}.
   * The graph binding realizes mapping relations between a model graph and a view graph
   * by means of the {@link ModelViewManager} of the model graph.
   */
  private static final class GraphBinding {
    /**
     * Holds the model, copy factory and view graph for one creator; all lookups go through the
     * ModelViewManager of the model rather than through maps of their own.
     */
    final Graph2D model;
    final GraphCopier.CopyFactory copyFactory;
    final Graph2D viewGraph;

    /**
     * Constructs a new instance and registers the {@link #viewGraph} as view graph of the model, if it is not registered yet.
     */
    GraphBinding(final Graph2D model, final GraphCopier.CopyFactory copyFactory, final Graph2D viewGraph) {
      this.model = model;
      this.copyFactory = copyFactory;
      this.viewGraph = viewGraph;

      // Enable synchronization between model graph and view graph
      final ModelViewManager modelViewMgr = ModelViewManager.getInstance(model);
      // Registration happens once per view graph; a second binding on the same view graph keeps
      // the copy factory set by the first.
      if (!modelViewMgr.isViewGraph(viewGraph)) {
        modelViewMgr.addViewGraph(viewGraph, null, false, false);
        modelViewMgr.setCopyFactory(viewGraph, copyFactory);
        // This switch belongs to the manager as a whole, so it affects every view graph of this
        // model, not just this one.
        modelViewMgr.setInnerGraphBindingAllowed(true);
      }
    }

    Node getModelNode(final Node viewNode) {
      return ModelViewManager.getInstance(model).getModelNode(viewNode);
    }

    Node getViewNode(final Node modelNode) {
      return ModelViewManager.getInstance(model).getViewNode(modelNode, viewGraph);
    }

    Edge getModelEdge(final Edge viewEdge) {
      return ModelViewManager.getInstance(model).getModelEdge(viewEdge);
    }

    Edge getViewEdge(final Edge modelEdge) {
      return ModelViewManager.getInstance(model).getViewEdge(modelEdge, viewGraph);
    }

    /**
     * Copies the given model nodes and edges into the view graph through the model view manager.
     * Both collections must hold elements of the model graph; duplicates are dropped by the node
     * and edge lists only if the caller passes sets.
     */
    void synchronize(final Collection modelNodes, final Collection modelEdges) {
      final ModelViewManager modelViewMgr = ModelViewManager.getInstance(model);
      final GraphCopier.CopyFactory oldFactory = modelViewMgr.getCopyFactory(viewGraph);
      // The manager's factory for this view graph may have been replaced by someone else; this
      // binding's factory is swapped in just for this call.
      if (oldFactory != copyFactory) {
        modelViewMgr.setCopyFactory(viewGraph, copyFactory);
      }
      try {
        final NodeList modelNodeList = new NodeList(modelNodes.iterator());
        final EdgeList modelEdgeList = new EdgeList(modelEdges.iterator());
        modelViewMgr.synchronizeModelToViewGraph(modelNodeList.nodes(), modelEdgeList.edges(), viewGraph);
      } finally {
        // The earlier factory is restored even if synchronization throws, so other users of the
        // manager see no lasting change.
        if (oldFactory != copyFactory) {
          modelViewMgr.setCopyFactory(viewGraph, oldFactory);
        }
      }
    }

    void bindNodes(final Node modelNode, final Node viewNode) {
      ModelViewManager.getInstance(model).bindModelToView(modelNode, viewNode);
    }

    void bindEdges(final Edge modelEdge, final Edge viewEdge) {
      ModelViewManager.getInstance(model).bindModelToView(modelEdge, viewEdge);
    }
  }

  /**
   * View model for Folder Contents views.
   * Displays the inner graphs of the focused folder nodes side by side, either directly or each wrapped in a new group node.
   */
  public static class FolderContents extends AbstractLocalViewCreator {

    public static final byte FOLDER_POLICY_ALWAYS = 1;
    public static final byte FOLDER_POLICY_AS_NEEDED = 2;
    public static final byte FOLDER_POLICY_NEVER = 3;

    private final Graph2D model;
    private final GraphCopier.CopyFactory copyFactory;
    private final Graph2D viewGraph;
    /**
     * Four separate maps give lookups in both directions. They hold keys and values weakly, so
     * entries for removed elements can vanish without an explicit clear.
     */
    private final WeakBindingMap nodeToView;
    private final WeakBindingMap nodeToModel;
    private final WeakBindingMap edgeToView;
    private final WeakBindingMap edgeToModel;
    /**
     * Maps each view node to the Integer index of the focused folder node it was copied from;
     * layoutViewGraph feeds it to ComponentLayouter as the component id.
     */
    private final WeakHashMap groupIds;

    private byte folderPolicy;
    private boolean innerGraphBindingAllowed;

    /**
     * Constructs a new instance based on {@link y.base.Graph#createGraph() new graph instances} created from the {@link y.view.Graph2D#getGraphCopyFactory()}.
     */
    public FolderContents(final Graph2D model) {
      this(model, model.getGraphCopyFactory());
    }

    /**
     * Constructs a new instance based on {@link y.base.Graph#createGraph() new graph instances} created from the given <code>copyFactory</code>.
     * @param model the model graph representing the folder node contents displayed by the new view graph.
     * @param copyFactory factory to create the view graph instance for the new view.
     */
    public FolderContents(final Graph2D model, final GraphCopier.CopyFactory copyFactory) {
      this(model, copyFactory, (Graph2D) copyFactory.createGraph());
    }

    /**
     * Constructs a new instance based on the given <code>viewGraph</code>.
     * @param model the model graph representing the folder node contents displayed by <code>viewGraph</code>.
     * @param copyFactory factory to copy the folder node contents into the view graph.
     * @param viewGraph the initial view graph for the new view.
     */
    public FolderContents(final Graph2D model, final GraphCopier.CopyFactory copyFactory, final Graph2D viewGraph) {
      super(ELEMENT_TYPE_NODE);
      this.model = model;
      this.copyFactory = copyFactory;
      this.viewGraph = viewGraph;
      this.nodeToView = new WeakBindingMap();
      this.nodeToModel = new WeakBindingMap();
      this.edgeToView = new WeakBindingMap();
      this.edgeToModel = new WeakBindingMap();
      this.groupIds = new WeakHashMap();
      // innerGraphBindingAllowed is left at its default false; it is only stored and read back
      // here.
      folderPolicy = FOLDER_POLICY_AS_NEEDED;
    }

    /**
     * Gets the folder policy that decides whether the contents of each focused folder node are wrapped in a new group node.
     * The default is {@link #FOLDER_POLICY_AS_NEEDED}.
     */
    public byte getFolderPolicy() {
      return folderPolicy;
    }

    /**
     * Sets the folder policy to control the contents of folder nodes.
     * @param folderPolicy the new policy.
     * Accepted values are {@link #FOLDER_POLICY_ALWAYS} (always wrap the contents of each folder node in a group node),
     * {@link #FOLDER_POLICY_AS_NEEDED} (copy the contents directly if exactly one folder node is in focus, otherwise wrap them),
     * and {@link #FOLDER_POLICY_NEVER} (always copy the contents directly).
     */
    public void setFolderPolicy(final byte folderPolicy) {
      // Only the three declared constants are accepted, so the field can never hold another value.
      switch (folderPolicy) {
        case FOLDER_POLICY_ALWAYS:
        case FOLDER_POLICY_AS_NEEDED:
        case FOLDER_POLICY_NEVER:
          this.folderPolicy = folderPolicy;
          break;

        default:
          throw new IllegalArgumentException("Unsupported folder policy: " + folderPolicy);

      }
    }

    public Graph2D getModel() {
      return model;
    }

    public Graph2D getViewGraph() {
      return viewGraph;
    }

    public Node getModelNode(final Node viewNode) {
      // The ternary returns the same value either way; a null result means no binding or a binding
      // whose value was collected.
      final Node modelNode = (Node) nodeToModel.get(viewNode);
      return modelNode != null ? modelNode : null;
    }

    public Node getViewNode(final Node modelNode) {
      final Node viewNode = (Node) nodeToView.get(modelNode);
      return viewNode != null ? viewNode : null;
    }

    public Edge getModelEdge(final Edge viewEdge) {
      final Edge modelEdge = (Edge) edgeToModel.get(viewEdge);
      return modelEdge != null ? modelEdge : null;
    }

    public Edge getViewEdge(final Edge modelEdge) {
      final Edge viewEdge = (Edge) edgeToView.get(modelEdge);
      return viewEdge != null ? viewEdge : null;
    }

    /**
     * Creates the default layouter for a <code>FolderContents</code> view.
     * By default, this returns a new {@link ComponentLayouter} instance without explicit configuration.
     */
    @Override
    protected Layouter createDefaultLayouter() {
      return new ComponentLayouter();
    }

    /**
     * Runs this instance's {@link #getLayouter() layouting algorithm} on the view graph.
     * If the layouting algorithm is a {@link ComponentLayouter}, all nodes copied for the same folder node are given the same component id.
     */
    @Override
    protected void layoutViewGraph() {
      final Layouter layouter = getLayouter();
      if (layouter instanceof ComponentLayouter) {
        final Graph2D viewGraph = getViewGraph();
        // The view graph's own provider under this key, if any, is saved and put back afterwards
        // so the temporary group id map does not leak out of the layout call.
        final Object dpKey = ComponentLayouter.GIVEN_COMPONENT_ID_DPKEY;
        final DataProvider backupDp = viewGraph.getDataProvider(dpKey);
        viewGraph.addDataProvider(dpKey, Maps.createNodeMap(groupIds));
        try {
          final Graph2DLayoutExecutor layoutExecutor = new Graph2DLayoutExecutor();
          layoutExecutor.doLayout(getViewGraph(), layouter);
        } finally {
          viewGraph.removeDataProvider(dpKey);
          if (backupDp != null) {
            viewGraph.addDataProvider(dpKey, backupDp);
          }
        }
      } else if (layouter != null) {
        final Graph2DLayoutExecutor layoutExecutor = new Graph2DLayoutExecutor();
        layoutExecutor.doLayout(getViewGraph(), layouter);
      }
    }

    /**
     * (Re-)Computes the view graph structure.
     * The nested graph of each folder node in the focus gets copied separately into the view graph.
     */
    protected void buildViewGraph() {
      // All bindings and group ids are dropped first so that lookups never return elements from
      // the previous build, even when the focus is empty.
      this.nodeToView.clear();
      this.nodeToModel.clear();
      this.edgeToView.clear();
      this.edgeToModel.clear();
      this.groupIds.clear();

      // An empty focus or a model without hierarchy leaves the view graph empty, since
      // updateViewGraph cleared it beforehand.
      if (!focusSet.isEmpty()) {
        final HierarchyManager hierarchy = getModel().getHierarchyManager();
        if (hierarchy != null) {
          // gather the focused folder nodes
          final HashSet folderNodes = new HashSet();
          final ArrayList gn = new ArrayList(focusSet.size());
          for (final Iterator i = focusSet.iterator(); i.hasNext(); ) {
            final Node node = (Node) i.next();
            // The set drops duplicates while the list keeps first-seen order, so each folder gets
            // exactly one index. Non-folder nodes in the focus are ignored.
            if (hierarchy.isFolderNode(node) && folderNodes.add(node)) {
              gn.add(node);
            }
          }
          // && binds tighter than ||, so this reads NEVER or (AS_NEEDED and exactly one folder).
          // With two folders under AS_NEEDED the contents are wrapped.
          if (getFolderPolicy() == FOLDER_POLICY_NEVER || getFolderPolicy() == FOLDER_POLICY_AS_NEEDED && gn.size() == 1) {
            // copy the folder contents directly
            int size = 0;
            // size is the zero-based index of the folder being copied; e.g. with three folders the
            // copies get ids 0, 1 and 2.
            for (final Iterator i = gn.iterator(); i.hasNext(); ++size) {
              final Node node = (Node) i.next();
              final NodeList nodes = new GraphCopier(copyFactory) {
                // The anonymous copier records each model-to-copy pair as soon as a copy finishes,
                // since only here are both sides of the mapping known.
                protected void postCopyGraphData(final GraphCopier.CopyFactory copyFactory, final Graph graph, final Graph copyGraph, final Map oldToNewNodes, final Map oldToNewEdges) {
                  super.postCopyGraphData(copyFactory, graph, copyGraph, oldToNewNodes, oldToNewEdges);
                  // keep track of the node/edge instances
                  for (final Iterator nci = oldToNewNodes.keySet().iterator(); nci.hasNext(); ) {
                    final Node oldNode = (Node) nci.next();
                    final Node newNode = (Node) oldToNewNodes.get(oldNode);
                    nodeToView.put(oldNode, newNode);
                    nodeToModel.put(newNode, oldNode);
                  }
                  for (final Iterator ei = oldToNewEdges.keySet().iterator(); ei.hasNext(); ) {
                    final Edge oldEdge = (Edge) ei.next();
                    final Edge newEdge = (Edge) oldToNewEdges.get(oldEdge);
                    edgeToView.put(oldEdge, newEdge);
                    edgeToModel.put(newEdge, oldEdge);
                  }
                }
              }.copy(hierarchy.getInnerGraph(node), getViewGraph());
              // All nodes copied from one folder share this id, so the component layouter keeps
              // them together as one component.
              final Integer dataValue = new Integer(size);
              for (final NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
                groupIds.put(nc.node(), dataValue);
              }
            }
          } else {
            // wrap the contents of each folder node in a new group node
            int size = 0;
            // Same copy as the direct branch, followed by wrapping each copy in a new group node.
            for (final Iterator i = gn.iterator(); i.hasNext(); ++size) {
              final Node node = (Node) i.next();
              final NodeList nodes = new GraphCopier(copyFactory) {
                protected void postCopyGraphData(final GraphCopier.CopyFactory copyFactory, final Graph graph, final Graph copyGraph, final Map oldToNewNodes, final Map oldToNewEdges) {
                  super.postCopyGraphData(copyFactory, graph, copyGraph, oldToNewNodes, oldToNewEdges);
                  // keep track of the node/edge instances
                  for (final Iterator nci = oldToNewNodes.keySet().iterator(); nci.hasNext(); ) {
                    final Node oldNode = (Node) nci.next();
                    final Node newNode = (Node) oldToNewNodes.get(oldNode);
                    nodeToView.put(oldNode, newNode);
                    nodeToModel.put(newNode, oldNode);
                  }
                  for (final Iterator ei = oldToNewEdges.keySet().iterator(); ei.hasNext(); ) {
                    final Edge oldEdge = (Edge) ei.next();
                    final Edge newEdge = (Edge) oldToNewEdges.get(oldEdge);
                    edgeToView.put(oldEdge, newEdge);
                    edgeToModel.put(newEdge, oldEdge);
                  }
                }
              }.copy(hierarchy.getInnerGraph(node), getViewGraph());
              final Integer dataValue = new Integer(size);
              for (final NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
                groupIds.put(nc.node(), dataValue);
              }
              // create group node for the group view
              final HierarchyManager viewHierarchy = getViewGraph().getHierarchyManager();
              // Without a hierarchy manager on the view graph no group node is made; the copies
              // stay ungrouped but keep their shared id.
              if (viewHierarchy != null) {
                final Node groupNode = viewHierarchy.createGroupNode(getViewGraph());
                for (final NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
                  // Only top-level copies are reparented; nested nodes keep their copied parents,
                  // so the inner hierarchy is preserved under the new group.
                  if (viewHierarchy.getParentNode(nc.node()) == null) {
                    viewHierarchy.setParentNode(nc.node(), groupNode);
                  }
                }
                // set appropriate group node realizer
                final NodeRealizer r = createViewRealizer(node, groupNode);
                if (r != null && r != getViewGraph().getRealizer(groupNode)) {
                  getViewGraph().setRealizer(groupNode, r);
                }
                // bind group node
                nodeToView.put(node, groupNode);
                nodeToModel.put(groupNode, node);
                // enforce nodes grouping
                groupIds.put(groupNode, dataValue);
                // fit the group node to its contents
                getViewGraph().getRealizer(groupNode).calcUnionRect(new Rectangle2D.Double(0, 0, -1, -1));
              }
            }
          }
        }
      }
    }

    /**
     * Creates the node realizer for the view group node that represents the given model folder node.
     * The selection state and the label text of the model node are assigned to the view node's realizer.
     * If the model node has no labels, all labels of the view node's realizer are removed.
     */
    protected NodeRealizer createViewRealizer(final Node modelNode, final Node viewNode) {
      // Copies selection state and the label text onto the group's realizer; only the first
      // label's text is taken over.
      final NodeRealizer modelR = getModel().getRealizer(modelNode);
      final NodeRealizer viewR = getViewGraph().getRealizer(viewNode);
      viewR.setSelected(modelR.isSelected());
      if (modelR.labelCount() > 0) {
        viewR.setLabelText(modelR.getLabelText());
        if (viewR instanceof GroupNodeRealizer) {
          ((GroupNodeRealizer) viewR).setConsiderNodeLabelSize(true);
        }
      } else {
        // If the model folder has no labels, every label is stripped from the group so no default
        // text shows.
        while (viewR.labelCount() > 0) {
          viewR.removeLabel(viewR.getLabel());
        }
      }
      return viewR;
    }

    /**
     * Returns whether inner graph binding is allowed. The default value is <code>false</code>
     * @see #setInnerGraphBindingAllowed(boolean)
     */
    public boolean isInnerGraphBindingAllowed() {
      return innerGraphBindingAllowed;
    }

    /**
     * Specifies whether inner graph binding is allowed. The default value is <code>false</code>
     * @see #isInnerGraphBindingAllowed()
     */
    public void setInnerGraphBindingAllowed(final boolean on) {
      innerGraphBindingAllowed = on;
    }

    // map that holds both its keys and its values weakly
    private final static class WeakBindingMap {
      private final WeakHashMap entries = new WeakHashMap();

      WeakBindingMap() {
      }

      void put(final Object key, final Object value) {
        entries.put(key, new WeakReference(value));
      }

      Object get(final Object key) {
        final WeakReference value = (WeakReference) entries.get(key);
        // Returns null both for an unknown key and for a value already collected.
        if (value == null) return null;
        else return value.get();
      }

      void clear() {
        entries.clear();
      }
    }
  }

  /**
   * View model for Ancestor Group structure views.
   * Displays the current focus nodes and all containing groups.
   */
  public static class AncestorGroups extends NodeLocalViewCreator {
    private boolean includeFocusNodes;

    /**
     * Constructs a new instance based on {@link y.base.Graph#createGraph() new graph instances} created from the {@link y.view.Graph2D#getGraphCopyFactory()}.
     */
    public AncestorGroups(final Graph2D model) {
      this(model, model.getGraphCopyFactory());
    }

    /**
     * Constructs a new instance based on {@link y.base.Graph#createGraph() new graph instances} created from the given <code>copyFactory</code>.
     * @param model the model graph whose ancestor group structures are displayed by the new view graph.
     * @param copyFactory factory to create the view graph instance for the new view.
     */
    public AncestorGroups(final Graph2D model, final GraphCopier.CopyFactory copyFactory) {
      this(model, copyFactory, (Graph2D) copyFactory.createGraph());
    }

    /**
     * Constructs a new instance based on the given <code>viewGraph</code>.
     * @param model the model graph whose ancestor group structures are displayed by the new view graph.
     * @param copyFactory factory to copy model elements into the view graph.
     * @param viewGraph the initial view graph for the new view.
     */
    public AncestorGroups(final Graph2D model, final GraphCopier.CopyFactory copyFactory, final Graph2D viewGraph) {
      super(model, copyFactory, viewGraph);
      includeFocusNodes = true;
    }

    /**
     * Returns whether focus elements are included in the ancestor group structure. True by default.
     */
    public boolean isIncludeFocusNodes() {
      return includeFocusNodes;
    }

    /**
     * Adjusts whether focus elements are included in the ancestor group structure.
     * @param includeFocusNodes if true, all focus elements get included, otherwise only ancestor group nodes and all edges between ancestor groups.
     */
    public void setIncludeFocusNodes(final boolean includeFocusNodes) {
      this.includeFocusNodes = includeFocusNodes;
    }

    /**
     * (Re-)Computes the view graph structure.
     * Includes all ancestor group nodes of the focused nodes, the edges between them and optionally, the focus elements.
     */
    protected void buildViewGraph() {
      // With no focus or no hierarchy the method returns before touching the view graph, which
      // updateViewGraph has already cleared.
      if(focusSet.isEmpty()) {
        return;
      }
      final HierarchyManager hierarchy = getModel().getHierarchyManager();
      if(hierarchy == null) {
        return;
      }
      final HashSet nodes = new HashSet();
      final HashSet edges = new HashSet();

      // If focus nodes are excluded they are still used as the start of the ancestor walk below.
      if (isIncludeFocusNodes()) {
        nodes.addAll(focusSet);
      }

      // iteratively collect all ancestor nodes of the focused nodes
      HashSet currentAncestors = new HashSet();
      HashSet nextAncestors = new HashSet();
      currentAncestors.addAll(focusSet);
      // Walks up one level per pass: every current node is replaced by its parent. The loop ends
      // when all paths have reached the root, where getParentNode yields null.
      do {
        for(final Iterator nci = currentAncestors.iterator(); nci.hasNext();) {
          nextAncestors.add(hierarchy.getParentNode((Node) nci.next()));
        }
        // Top-level nodes have a null parent; removing it stops the walk and keeps null out of the
        // node set.
        nextAncestors.remove(null);
        nodes.addAll(nextAncestors);
        currentAncestors.clear();
        //swap collections to stay in the loop
        final HashSet tmp = currentAncestors;
        currentAncestors = nextAncestors;
        nextAncestors = tmp;
      } while (!currentAncestors.isEmpty());

      // collect edges in the relevant ancestor nodes structure
      for(final Iterator nci = nodes.iterator(); nci.hasNext();) {
        final Node node = (Node) nci.next();
        // An edge is kept only if both ends are collected; each such edge is seen from both ends,
        // and the set drops the second.
        for(final EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
          final Edge edge = ec.edge();
          if(nodes.contains(edge.opposite(node))) {
            edges.add(edge);
          }
        }
      }

      // let graph binding transfer elements into the view
      binding.synchronize(nodes, edges);
    }

  }

  /**
   * View model for Common Parent Group views.
   * Displays the current focus nodes together with all other children of their parent groups.
   */
  public static class CommonParentGroup extends NodeLocalViewCreator {
    private boolean includeDescendants;

    /**
     * Constructs a new instance based on {@link y.base.Graph#createGraph() new graph instances} created from the {@link y.view.Graph2D#getGraphCopyFactory()}.
     */
    public CommonParentGroup(final Graph2D model) {
      this(model, model.getGraphCopyFactory());
    }

    /**
     * Constructs a new instance based on {@link y.base.Graph#createGraph() new graph instances} created from the given <code>copyFactory</code>.
     * @param model the model graph whose common parent group structures are displayed by the new view graph.
     * @param copyFactory factory to create the view graph instance for the new view.
     */
    public CommonParentGroup(final Graph2D model, final GraphCopier.CopyFactory copyFactory) {
      this(model, copyFactory, (Graph2D) copyFactory.createGraph());
    }

    /**
     * Constructs a new instance based on the given <code>viewGraph</code>.
     * @param model the model graph whose common parent group structures are displayed by the new view graph.
     * @param copyFactory factory to copy model elements into the view graph.
     * @param viewGraph the initial view graph for the new view.
     */
    public CommonParentGroup(final Graph2D model, final GraphCopier.CopyFactory copyFactory, final Graph2D viewGraph) {
      super(model, copyFactory, viewGraph);
    }

    /**
     * Returns true, if descendants of sibling nodes are included as well. If false, only sibling nodes are included.
     */
    public boolean isIncludeDescendants() {
      return includeDescendants;
    }

    /**
     * Adjusts whether descendants of sibling nodes are included as well. If false, only sibling nodes are included.
     */
    public void setIncludeDescendants(final boolean includeDescendants) {
      this.includeDescendants = includeDescendants;
    }


    /**
     * Return null: auto-layout is disabled by default.
     */
    protected Layouter createDefaultLayouter() {
      // Without a layouter the view keeps the coordinates copied from the model, so siblings stay
      // in their original arrangement.
      return null;
    }

    /**
     * (Re-)Computes the view graph structure.
     * Includes all children of the parent groups of the focused nodes and the edges between them.
     */
    protected void buildViewGraph() {
      if(focusSet.isEmpty()) {
        return;
      }

      final HierarchyManager hierarchy = getModel().getHierarchyManager();
      if(hierarchy == null) {
        return;
      }

      // collect all nodes to include into the view
      final HashSet nodes = new HashSet();
      // add all nodes from the parent groups of the focus nodes
      if (includeDescendants) {
        // iteratively collect all descendants of all siblings
        for(Iterator nci = focusSet.iterator(); nci.hasNext();) {
          // A top-level focus node has a null parent; this passes null to getChildren, and the
          // root children are then the siblings.
          for(NodeCursor childCursor = hierarchy.getChildren(hierarchy.getParentNode((Node) nci.next())); childCursor.ok(); childCursor.next()) {
            // Depth-first walk with the list as a stack: the last added child is taken next.
            final ArrayList queue = new ArrayList();
            if (queue.add(childCursor.node()))
              while (!queue.isEmpty()) {
                final Node node = (Node) queue.remove(queue.size()-1);
                // Stops at nodes already collected, so shared subtrees of several focused siblings
                // are expanded only once.
                if (nodes.add(node))
                  if (hierarchy.isGroupNode(node)) {
                    NodeCursor children = hierarchy.getChildren(node);
                    while (children.ok()) {
                      queue.add(children.node());
                      children.next();
                    }
                  }
              }
          }
        }
      } else {
        // add only sibling nodes of the focused nodes
        for(Iterator nci = focusSet.iterator(); nci.hasNext();) {
          for(NodeCursor childCursor = hierarchy.getChildren(hierarchy.getParentNode((Node) nci.next())); childCursor.ok(); childCursor.next()) {
            nodes.add(childCursor.node());
          }
        }
      }
      // Keeps a null entry, if one got in, out of synchronization.
      nodes.remove(null); // make sure no null entry is synchronized

      // collect all involved edges
      final HashSet edges = new HashSet();
      // collect all edges between the collected nodes
      for(final Iterator nci = nodes.iterator(); nci.hasNext(); ) {
        final Node node = (Node) nci.next();
        // Only edges with both ends among the collected nodes are copied.
        for(EdgeCursor edgeCursor = node.edges(); edgeCursor.ok(); edgeCursor.next()) {
          Edge edge = edgeCursor.edge();
          if(nodes.contains(edge.opposite(node))) {
            edges.add(edge);
          }
        }
      }

      binding.synchronize(nodes, edges);
    }

  }

  /**
   * View model for ego neighborhood views.
   * Displays the current focus nodes together with the nodes in their neighborhood up to a maximum graph distance.
   * Optionally, the model graph hierarchy group node structure is maintained for the collected nodes
   * (see {@link #setHierarchyAware(boolean)}).
   */
  public static class Neighborhood extends NodeLocalViewCreator {

    /**
     * Gathers focus elements themselves as well as predecessors.
     */
    public static final byte NEIGHBORHOOD_TYPE_PREDECESSORS = 1;

    /**
     * Gathers focus elements themselves as well as successors.
     */
    public static final byte NEIGHBORHOOD_TYPE_SUCCESSORS = 2;

    /**
     * Gathers focus elements themselves as well as successors and predecessors each in a maximum graph distance.
     */
    public static final byte NEIGHBORHOOD_TYPE_PREDECESSORS_AND_SUCCESSORS = 3;

    /**
     * Gathers focus elements themselves as well as incident neighbors in each direction.
     */
    public static final byte NEIGHBORHOOD_TYPE_NEIGHBORS = 4;

    /**
     * Do not gather any edges.
     */
    public static final byte EDGE_POLICY_NONE = 0;

    /**
     * Gather all edges between nodes in the collected neighborhood.
     */
    public static final byte EDGE_POLICY_INDUCED_SUBGRAPH = 1;

    /**
     * Gather the edges that connect nodes of consecutive breadth-first search layers.
     */
    public static final byte EDGE_POLICY_SHORTEST_PATHS = 2;

    private int maximumGraphDistance;
    private byte neighborhoodType;
    private byte edgePolicy;
    private boolean hierarchyAware;

    /**
     * Constructs a new instance based on {@link y.base.Graph#createGraph() new graph instances} created from the {@link y.view.Graph2D#getGraphCopyFactory()}.
     */
    public Neighborhood(final Graph2D model) {
      this(model, model.getGraphCopyFactory());
    }

    /**
     * Constructs a new instance based on {@link y.base.Graph#createGraph() new graph instances} created from the given <code>copyFactory</code>.
     * @param model the model graph whose neighborhood structures are displayed by the new view graph.
     * @param copyFactory factory to create the view graph instance for the new view.
     */
    public Neighborhood(final Graph2D model, final GraphCopier.CopyFactory copyFactory) {
      this(model, copyFactory, (Graph2D) copyFactory.createGraph());
    }

    /**
     * Constructs a new instance based on the given <code>viewGraph</code>.
     * @param model the model graph whose neighborhood structures are displayed by the new view graph.
     * @param copyFactory factory to copy model elements into the view graph.
     * @param viewGraph the initial view graph for the new view.
     */
    public Neighborhood(final Graph2D model, final GraphCopier.CopyFactory copyFactory, final Graph2D viewGraph) {
      super(model, copyFactory, viewGraph);
      this.maximumGraphDistance = 1;
      this.neighborhoodType = NEIGHBORHOOD_TYPE_PREDECESSORS_AND_SUCCESSORS;
      this.edgePolicy = EDGE_POLICY_SHORTEST_PATHS;
    }

    /**
     * Gets the maximum graph distance of collected nodes from the focus nodes according to the {@link #getNeighborhoodType() neighborhood type}.
     * The default is <code>1</code>.
     * @see #setMaximumGraphDistance(int)
     */
    public int getMaximumGraphDistance() {
      return maximumGraphDistance;
    }

    /**
     * Sets the maximum graph distance of collected nodes from the focus nodes according to the {@link #getNeighborhoodType() neighborhood type}.
     * Negative values are internally set to <tt>0</tt>.
     * @see #getMaximumGraphDistance()
     */
    public void setMaximumGraphDistance(final int maximumGraphDistance) {
      // Negative distances are clamped, so 0 keeps just the focus nodes (the first BFS layer).
      this.maximumGraphDistance = Math.max(0, maximumGraphDistance);
    }

    /**
     * Returns a bit field of the collected neighborhood.
     * The default type is {@link #NEIGHBORHOOD_TYPE_PREDECESSORS_AND_SUCCESSORS}
     * @see #setNeighborhoodType(byte)
     */
    public byte getNeighborhoodType() {
      return neighborhoodType;
    }

    /**
     * Sets the bit field of the collected neighborhood.
     * @param neighborhoodType one of<br>
     * {@link #NEIGHBORHOOD_TYPE_PREDECESSORS},<br>
     * {@link #NEIGHBORHOOD_TYPE_SUCCESSORS},<br>
     * {@link #NEIGHBORHOOD_TYPE_PREDECESSORS_AND_SUCCESSORS} or <br>
     * {@link #NEIGHBORHOOD_TYPE_NEIGHBORS}.
     * @see #getNeighborhoodType()
     */
    public void setNeighborhoodType(final byte neighborhoodType) {
      switch (neighborhoodType) {
        case NEIGHBORHOOD_TYPE_PREDECESSORS:
        case NEIGHBORHOOD_TYPE_SUCCESSORS:
        case NEIGHBORHOOD_TYPE_PREDECESSORS_AND_SUCCESSORS:
        case NEIGHBORHOOD_TYPE_NEIGHBORS:
          this.neighborhoodType = neighborhoodType;
          break;

        default:
          throw new IllegalArgumentException("Unsupported neighborhood type: " + neighborhoodType);

      }
    }

    /**
     * Gets the policy for edges between the collected nodes.
     * The default behavior is {@link #EDGE_POLICY_SHORTEST_PATHS}.
     * @see #setEdgePolicy(byte)
     */
    public byte getEdgePolicy() {
      return edgePolicy;
    }

    /**
     * Sets the policy for edges between the collected nodes.
     * @see #getEdgePolicy()
     */
    public void setEdgePolicy(final byte edgePolicy) {
      switch (edgePolicy) {
        case EDGE_POLICY_NONE:
        case EDGE_POLICY_INDUCED_SUBGRAPH:
        case EDGE_POLICY_SHORTEST_PATHS:
          this.edgePolicy = edgePolicy;
          break;

        default:
          throw new IllegalArgumentException("Unsupported edge policy: " + edgePolicy);

      }
    }

    /**
     * Returns whether the neighborhood is computed on a copy of the model hierarchy in which the inner graphs of folder nodes are included,
     * and the ancestor group nodes of the collected nodes are kept in the view.
     * @see #setHierarchyAware(boolean)
     */
    public boolean isHierarchyAware() {
      return hierarchyAware;
    }

    /**
     * Adjusts whether the neighborhood is computed on a copy of the model hierarchy in which the inner graphs of folder nodes are included,
     * and the ancestor group nodes of the collected nodes are kept in the view.
     * @see #isHierarchyAware()
     */
    public void setHierarchyAware(boolean hierarchyAware) {
      this.hierarchyAware = hierarchyAware;
    }

    /**
     * (Re-)Computes the view graph structure.
     * Collects the neighborhood of the focus nodes according to the neighborhood type and the edge policy.
     */
    protected void buildViewGraph() {
      if (this.focusSet.isEmpty()) {
        return;
      }
      final Graph2D modelGraph = getModel();
      final HierarchyManager modelHierarchy = modelGraph.getHierarchyManager();
      // The hierarchy-aware branch copies the whole model hierarchy, including folder contents,
      // into the view graph, then prunes what is not in the neighborhood.
      if (isHierarchyAware() && modelHierarchy != null) {
        //collect a copy of the hierarchy, including copies of all folder nodes and their inner graphs
        HierarchyManager viewHierarchy = getViewGraph().getHierarchyManager();
        if (viewHierarchy == null) {
          viewHierarchy = new HierarchyManager(getViewGraph());
        }
        final Map node2node = new HashMap();
        final Map viewNode2modelNode = new HashMap();
        final Map edge2edge = new HashMap();
        // The search below runs on the view copy, so inner graphs of folders take part as ordinary
        // nodes.
        final Graph2D subgroup = copyHierarchy(modelHierarchy, viewHierarchy, node2node, viewNode2modelNode, edge2edge);

        // map the focus nodes to their copies
        final NodeList selectedNodes = new NodeList();
        for(final Iterator fsi = this.focusSet.iterator(); fsi.hasNext(); ) {
          final Object focusElement = fsi.next();
          // A focus node missing from node2node would push null; every model node is in the map
          // since copyHierarchy copies all of them.
          final Object clone = node2node.get(focusElement);
          selectedNodes.push(clone);
        }

        // compute edges within the neighborhood policies
        final Set selectedElements = new HashSet();
        final Set selectedEdgeElements = new HashSet();
        // The neighborhood type is read as a bit set: PREDECESSORS_AND_SUCCESSORS is 3 = 1|2, so
        // it runs both directions. NEIGHBORS is 4 and shares no bits with the others.
        if ((this.neighborhoodType & NEIGHBORHOOD_TYPE_PREDECESSORS) == NEIGHBORHOOD_TYPE_PREDECESSORS) {
          collectLayer(NEIGHBORHOOD_TYPE_PREDECESSORS, subgroup, selectedNodes, selectedElements, selectedEdgeElements);
        }
        if ((this.neighborhoodType & NEIGHBORHOOD_TYPE_SUCCESSORS) == NEIGHBORHOOD_TYPE_SUCCESSORS) {
          collectLayer(NEIGHBORHOOD_TYPE_SUCCESSORS, subgroup, selectedNodes, selectedElements, selectedEdgeElements);
        }
        if ((this.neighborhoodType & NEIGHBORHOOD_TYPE_NEIGHBORS) == NEIGHBORHOOD_TYPE_NEIGHBORS) {
          collectLayer(NEIGHBORHOOD_TYPE_NEIGHBORS, subgroup, selectedNodes, selectedElements, selectedEdgeElements);
        }
        // keep the ancestor nodes of the selected nodes
        final Object[] selected = selectedElements.toArray();
        for (NodeCursor nc = subgroup.nodes(); nc.ok(); nc.next()) {
          final Node node = nc.node();
          // Group nodes outside the neighborhood are still kept if they contain a selected node,
          // so the collected nodes keep their context.
          if (!selectedElements.contains(node)) {
            for (int i = 0; i < selected.length; ++i) {
              if (viewHierarchy.isAncestor(node, (Node) selected[i])) {
                selectedElements.add(node);
                break;
              }
            }
          }
        }
        // remove unselected nodes from the view copy
        for (NodeCursor nc = subgroup.nodes(); nc.ok(); nc.next()) {
          final Node node = nc.node();
          if (!selectedElements.contains(node)) {
            subgroup.removeNode(node);
          }
        }
        //  remove all edges that aren't selected
        final LinkedHashSet removableEdges = new LinkedHashSet();
        for (EdgeCursor ec = subgroup.edges(); ec.ok(); ec.next()) {
          final Edge edge = ec.edge();
          if (!selectedEdgeElements.contains(edge)) {
            removableEdges.add(edge);
          }
        }
        for (Iterator ei = removableEdges.iterator(); ei.hasNext(); ) {
          final Edge edge = (Edge) ei.next();
          subgroup.removeEdge(edge);
        }
        // turn empty group nodes that stand for model folder nodes back into folder nodes
        for (NodeCursor groupCandidates = subgroup.nodes(); groupCandidates.ok(); groupCandidates.next()) {
          final Node node2 = groupCandidates.node();
          // A group left with no children after pruning reverts to a folder if its model node is
          // one, using a copy of the model realizer.
          if (viewHierarchy.isGroupNode(node2) && !viewHierarchy.getChildren(node2).ok()) {
            Node delegate = (Node) viewNode2modelNode.get(node2);
            if (modelHierarchy.isFolderNode(delegate)) {
              viewHierarchy.convertToFolderNode(node2);
              final NodeRealizer newViewRealizer = ((Graph2D) delegate.getGraph()).getRealizer(delegate).createCopy();
              subgroup.setRealizer(node2, newViewRealizer);
            }
          }
        }

        // bind model to the view
        for (Iterator ni = node2node.keySet().iterator(); ni.hasNext(); ) {
          final Node nodeInModelGraph = (Node) ni.next();
          final Node nodeInActualGraph = (Node) node2node.get(nodeInModelGraph);
          // Elements removed during pruning have no graph any more, so they are skipped rather
          // than bound.
          if (nodeInActualGraph.getGraph() != null) {
            binding.bindNodes(nodeInModelGraph, nodeInActualGraph);
          }
        }
        for (Iterator ei = edge2edge.keySet().iterator(); ei.hasNext(); ) {
          final Edge edge = (Edge) ei.next();
          final Edge edge2 = (Edge) edge2edge.get(edge);
          if (edge2.getGraph() != null) {
            binding.bindEdges(edge, edge2);
          }
        }
      } else {
        final HashSet selectedNodes = new HashSet();
        final HashSet selectedEdges = new HashSet();

        // compute edges within the neighborhood policies
        if ((this.neighborhoodType & NEIGHBORHOOD_TYPE_PREDECESSORS) == NEIGHBORHOOD_TYPE_PREDECESSORS) {
          collectLayer(NEIGHBORHOOD_TYPE_PREDECESSORS, modelGraph, new NodeList(this.focusSet.iterator()), selectedNodes, selectedEdges);
        }
        if ((this.neighborhoodType & NEIGHBORHOOD_TYPE_SUCCESSORS) == NEIGHBORHOOD_TYPE_SUCCESSORS) {
          collectLayer(NEIGHBORHOOD_TYPE_SUCCESSORS, modelGraph, new NodeList(this.focusSet.iterator()), selectedNodes, selectedEdges);
        }
        if ((this.neighborhoodType & NEIGHBORHOOD_TYPE_NEIGHBORS) == NEIGHBORHOOD_TYPE_NEIGHBORS) {
          collectLayer(NEIGHBORHOOD_TYPE_NEIGHBORS, modelGraph, new NodeList(this.focusSet.iterator()), selectedNodes, selectedEdges);
        }

        this.binding.synchronize(selectedNodes, selectedEdges);
      }
    }

    private Graph2D copyHierarchy(final HierarchyManager modelHierarchy,
        final HierarchyManager viewHierarchy, final Map node2node, final Map viewNode2modelNode, final Map edge2edge) {
      // Despite its name this is the view graph; everything is copied into it.
      final Graph2D modelGraph = getViewGraph();
      final Graph2D clone = (Graph2D) modelHierarchy.getRootGraph();

      final List graphs = new ArrayList();
      graphs.add(clone);
      // The view graph is cleared again here before copying.
      modelGraph.clear();
      // The root graph's nodes are copied first; folder inner graphs are added to graphs as they
      // are found.
      copyNodes(modelGraph, clone, graphs, node2node, viewNode2modelNode);

      for (Iterator ni = node2node.keySet().iterator(); ni.hasNext(); ) {
        final Node modelNode = (Node) ni.next();
        // Group and folder nodes become group nodes in the view; folders are thus opened, their
        // contents being copied as children.
        if (!modelHierarchy.isNormalNode(modelNode)) {
          final Node viewNode = (Node) node2node.get(modelNode);
          // convert to group node in the view graph
          viewHierarchy.convertToGroupNode(viewNode);
          // set appropriate group node realizer according to the actual model folder node representation
          if (modelHierarchy.isFolderNode(modelNode)) {
            NodeRealizer newViewRealizer = createViewRealizer(modelNode, viewNode);
            if (newViewRealizer != null && newViewRealizer != getViewGraph().getRealizer(viewNode)) {
              getViewGraph().setRealizer(viewNode, newViewRealizer);
            }
          }
        }
      }
      // Parents are set only after all nodes exist, since a child may be copied before its parent.
      for (Iterator ni = viewNode2modelNode.keySet().iterator(); ni.hasNext(); ) {
        final Node viewNode = (Node) ni.next();
        final Node modelNode = (Node) viewNode2modelNode.get(viewNode);
        final Node modelParent = modelHierarchy.getParentNode(modelNode);
        if (modelParent != null) {
          viewHierarchy.setParentNode(viewNode, (Node) node2node.get(modelParent));
        }
      }

      for (final Iterator ci = graphs.iterator(); ci.hasNext(); ) {
        final Graph2D mg = (Graph2D) ci.next();
        for (final EdgeCursor ec = mg.edges(); ec.ok(); ec.next()) {
          final Edge modelEdge = ec.edge();
          // inter edges connect the copies of their real end nodes
          final Node sourceNode, targetNode;
          // An inter edge is drawn between the copies of its real end nodes, which may lie inside
          // folders, rather than between the folder nodes it is attached to.
          if (modelHierarchy.isInterEdge(modelEdge)) {
            sourceNode = modelHierarchy.getRealSource(modelEdge);
            targetNode = modelHierarchy.getRealTarget(modelEdge);
          } else {
            sourceNode = modelEdge.source();
            targetNode = modelEdge.target();
          }
          final Edge viewEdge = copyEdge(modelGraph,
              (Node) node2node.get(sourceNode), (Node) node2node.get(targetNode), modelEdge);

          edge2edge.put(modelEdge, viewEdge);
        }
      }

      return modelGraph;
    }

    /**
     * Copies each node of the graph, recursing into folder inner graphs. Every graph visited is
     * added to discoveredGraphs so its edges can be copied later.
     */
    private void copyNodes(final Graph2D viewGraph, final Graph2D modelGraph, final List discoveredGraphs, final Map node2node, final Map viewNode2modelNode) {
      final HierarchyManager modelHierarchy = modelGraph.getHierarchyManager();
      for (NodeCursor nc = modelGraph.nodes(); nc.ok(); nc.next()) {
        final Node modelNode = nc.node();
        final Node viewNode = copyNode(viewGraph, modelNode);
        node2node.put(modelNode, viewNode);
        viewNode2modelNode.put(viewNode, modelNode);
        if (modelHierarchy.isFolderNode(modelNode)) {
          final Graph modelGraph2 = modelHierarchy.getInnerGraph(modelNode);
          discoveredGraphs.add(modelGraph2);
          copyNodes(viewGraph, (Graph2D) modelGraph2, discoveredGraphs, node2node, viewNode2modelNode);
        }
      }
    }

    private Node copyNode(final Graph2D viewGraph, final Node modelNode) {
      // Each node is copied on its own between the factory's pre- and post-copy hooks, so
      // per-graph data gets transferred for that one node.
      this.binding.copyFactory.preCopyGraphData(modelNode.getGraph(), viewGraph);
      final Node viewNode = this.binding.copyFactory.copyNode(viewGraph, modelNode);
      final Map oldToNewNodes = new HashMap();
      oldToNewNodes.put(modelNode, viewNode);
      final Map oldToNewEdges = new HashMap();
      this.binding.copyFactory.postCopyGraphData(modelNode.getGraph(), viewGraph, oldToNewNodes, oldToNewEdges);
      return viewNode;
    }

    private Edge copyEdge(final Graph2D viewGraph, final Node clonedSourceNode, final Node clonedTargetNode,
        final Edge modelEdge) {
      this.binding.copyFactory.preCopyGraphData(modelEdge.getGraph(), viewGraph);
      final Edge viewEdge = this.binding.copyFactory.copyEdge(viewGraph, clonedSourceNode, clonedTargetNode, modelEdge);
      final Map oldToNewEdges = new HashMap();
      oldToNewEdges.put(modelEdge, viewEdge);
      final Map oldToNewNodes = new HashMap();
      oldToNewNodes.put(modelEdge.source(), clonedSourceNode);
      oldToNewNodes.put(modelEdge.target(), clonedTargetNode);
      // Only the edge mapping is passed to the post-copy hook; the node map built above is not
      // used.
      this.binding.copyFactory.postCopyGraphData(modelEdge.getGraph(), viewGraph, new HashMap(), oldToNewEdges);

      return viewEdge;
    }

    /**
     * Creates the node realizer for the view group node that represents the given model folder node.
     * If the view node's realizer is a {@link y.view.ProxyShapeNodeRealizer}, its first realizer becomes the delegate.
     * A realizer that is a {@link y.view.hierarchy.GroupFeature} gets set to open state.
     */
    protected NodeRealizer createViewRealizer(final Node modelNode, final Node viewNode) {
      final NodeRealizer viewRealizer = ((Graph2D) viewNode.getGraph()).getRealizer(viewNode);
      // A proxy realizer is switched to its first realizer, and that realizer opened if it is a
      // group, so the copied folder is drawn as an open group.
      if (viewRealizer instanceof ProxyShapeNodeRealizer) {
        final ProxyShapeNodeRealizer proxy = (ProxyShapeNodeRealizer) viewRealizer;
        final NodeRealizer delegate = proxy.getRealizer(0);
        proxy.setRealizerDelegate(delegate);
        if (delegate instanceof GroupFeature) {
          ((GroupFeature) delegate).setGroupClosed(false);
        }
      } else if (viewRealizer instanceof GroupFeature) {
        ((GroupFeature) viewRealizer).setGroupClosed(false);
      }
      return viewRealizer;
    }

    private void collectLayer(final byte policy, final Graph2D modelGraph, final NodeList selectedNodes, final Collection selectedElements, final Collection selectedEdgeElements) {
      // Layer 0 holds the start nodes; with maximum distance d there are at most d + 1 layers.
      final NodeList[] layers = getLayers(policy, modelGraph, selectedNodes);
      for (int i = 0; i < layers.length; ++i) {
        // add all nodes of the layer
        selectedElements.addAll(layers[i]);
      }
      // select the appropriate edges
      switch (getEdgePolicy()) {
        case EDGE_POLICY_INDUCED_SUBGRAPH:
          collectInducedEdges(modelGraph, selectedElements, selectedEdgeElements);
          break;

        case EDGE_POLICY_SHORTEST_PATHS:
          collectShortestPathEdges(layers, policy, selectedEdgeElements);
          break;

        default:
          // no edges
          break;

      }
    }

    private NodeList[] getLayers(byte policy, Graph2D modelGraph, NodeList selectedNodes) {
      switch (policy) {
        case NEIGHBORHOOD_TYPE_PREDECESSORS:
          // Passing (byte) 1 picks another Bfs overload than the boolean ones used for successors
          // and neighbors.
          return Bfs.getLayers(modelGraph, selectedNodes, (byte) 1, Maps.createHashedNodeMap(), getMaximumGraphDistance() + 1);
        case NEIGHBORHOOD_TYPE_SUCCESSORS:
          return Bfs.getLayers(modelGraph, selectedNodes, true, Maps.createHashedNodeMap(), getMaximumGraphDistance() + 1);
        default: //NEIGHBORHOOD_TYPE_NEIGHBORS:
          return Bfs.getLayers(modelGraph, selectedNodes, false, Maps.createHashedNodeMap(), getMaximumGraphDistance() + 1);
      }
    }

    private static void collectInducedEdges(final Graph2D model, final Collection selectedNodes, final Collection selectedEdges) {
      for (EdgeCursor ec = model.edges(); ec.ok(); ec.next()) {
        final Edge edge = ec.edge();
        if (selectedNodes.contains(edge.source()) && selectedNodes.contains(edge.target())) {
          selectedEdges.add(edge);
        }
      }
    }

    /**
     * An edge is kept when it joins a node to one in the previous BFS layer, so only edges along
     * shortest paths from the focus remain.
     */
    private static void collectShortestPathEdges(final NodeList[] layers, final byte neighborhoodType, final Collection selectedEdges) {
      Set seen = new HashSet();
      for (int i = 0; i < layers.length; ++i) {
        for (NodeCursor nc = layers[i].nodes(); nc.ok(); nc.next()) {
          final Node node = nc.node();
          // The direction is reversed from the search direction: a predecessor layer node links
          // back to the previous layer through its out edges.
          for (EdgeCursor ec = edgesOf(node, neighborhoodType); ec.ok(); ec.next()) {
            final Edge edge = ec.edge();
            if (seen.contains(edge.opposite(node))) {
              selectedEdges.add(edge);
            }
          }
        }

        // "seen" follows the layers down the breadth-first search order
        seen.clear();
        seen.addAll(layers[i]);
      }
    }

    private static EdgeCursor edgesOf(Node node, byte neighborhoodType) {
      switch (neighborhoodType) {
        case NEIGHBORHOOD_TYPE_PREDECESSORS:
          return node.outEdges();
        case NEIGHBORHOOD_TYPE_SUCCESSORS:
          return node.inEdges();
        default: //NEIGHBORHOOD_TYPE_NEIGHBORS
          return node.edges();
      }
    }
  }

  abstract static class NodeLocalViewCreator extends AbstractLocalViewCreator {

    /**
     * Shared state for node-focused creators; it registers the view graph with the model's model
     * view manager on construction.
     */
    final GraphBinding binding;

    NodeLocalViewCreator(final Graph2D model, final GraphCopier.CopyFactory copyFactory, final Graph2D viewGraph) {
      super(ELEMENT_TYPE_NODE);
      binding = new GraphBinding(model, copyFactory, viewGraph);
    }

    public Graph2D getModel() {
      return binding.model;
    }

    public Graph2D getViewGraph() {
      return binding.viewGraph;
    }

    public Node getModelNode(final Node viewNode) {
      return binding.getModelNode(viewNode);
    }

    public Node getViewNode(final Node modelNode) {
      return binding.getViewNode(modelNode);
    }

    public Edge getModelEdge(final Edge viewEdge) {
      return binding.getModelEdge(viewEdge);
    }

    public Edge getViewEdge(final Edge modelEdge) {
      return binding.getViewEdge(modelEdge);
    }

  }

  /**
   * View model for Edge Group views.
   * Displays edges that are related based on a certain policy relative to the edges in focus,
   * together with their end nodes.
   * @see #setGroupByIdEnabled(boolean)
   * @see #setSourceGroupidKey(Object)
   * @see #setTargetGroupidKey(Object)
   */
  public static class EdgeGroup extends EdgeLocalViewCreator {

    /**
     * Searches for edges outgoing from the source node.
     */
    public static final byte GROUP_BY_SOURCE = 1;

    /**
     * Searches for edges entering the target node.
     */
    public static final byte GROUP_BY_TARGET = 2;

    /**
     * Searches for edges outgoing from the source node or entering the target node.
     */
    public static final byte GROUP_BY_SOURCE_OR_TARGET = 3;

    /**
     * Searches for edges that share both the source and the target node, or, if grouping by id is enabled,
     * both the {@link #getSourceGroupidKey() source} and the {@link #getTargetGroupidKey() target} group id.
     */
    public static final byte GROUP_BY_SOURCE_AND_TARGET = 4;

    private byte policy;
    private boolean groupByIdEnabled;
    private Object sourceGroupidKey;
    private Object targetGroupidKey;

    /**
     * Constructs a new instance based on {@link y.base.Graph#createGraph() new graph instances} created from the {@link y.view.Graph2D#getGraphCopyFactory()}.
     */
    public EdgeGroup(final Graph2D model) {
      this(model, model.getGraphCopyFactory());
    }

    /**
     * Constructs a new instance based on {@link y.base.Graph#createGraph() new graph instances} created from the given <code>copyFactory</code>.
     * @param model the model graph whose edge groups are displayed by the new view graph.
     * @param copyFactory factory to create the view graph instance for the new view.
     */
    public EdgeGroup(final Graph2D model, final GraphCopier.CopyFactory copyFactory) {
      this(model, copyFactory, (Graph2D) copyFactory.createGraph());
    }

    /**
     * Constructs a new instance based on the given <code>viewGraph</code>.
     * @param model the model graph whose edge groups are displayed by the new view graph.
     * @param copyFactory factory to copy model elements into the view graph.
     * @param viewGraph the initial view graph for the new view.
     */
    public EdgeGroup(final Graph2D model, final GraphCopier.CopyFactory copyFactory, final Graph2D viewGraph) {
      super(model, copyFactory, viewGraph);
      this.policy = GROUP_BY_SOURCE_OR_TARGET;
      this.groupByIdEnabled = false;
      this.sourceGroupidKey = PortConstraintKeys.SOURCE_GROUPID_KEY;
      this.targetGroupidKey = PortConstraintKeys.TARGET_GROUPID_KEY;
    }

    /**
     * Get whether grouping is performed by data provider ids.
     * If true, edges are grouped by the ids stored in the data providers registered in the model graph under the
     * {@link #getSourceGroupidKey() source} and {@link #getTargetGroupidKey() target} group id keys,
     * otherwise by their end nodes. The default is <code>false</code>.
     * @see #setGroupByIdEnabled(boolean)
     */
    public boolean isGroupByIdEnabled() {
      return groupByIdEnabled;
    }

    /**
     * Adjust whether grouping is performed by data provider ids.
     * @param groupByIdEnabled if true, the {@link #getSourceGroupidKey() source} and {@link #getTargetGroupidKey() target} group id data providers are searched for to group by.
     * @see #isGroupByIdEnabled()
     */
    public void setGroupByIdEnabled(final boolean groupByIdEnabled) {
      this.groupByIdEnabled = groupByIdEnabled;
    }

    /**
     * Gets the policy that decides which edges are related to the edges in focus.
     * Default is {@link #GROUP_BY_SOURCE_OR_TARGET}.
     */
    public byte getGroupByPolicy() {
      return policy;
    }

    /**
     * Sets the policy that decides which edges are related to the edges in focus.
     * @param policy the new policy. Accepted values are
     * {@link #GROUP_BY_SOURCE},
     * {@link #GROUP_BY_TARGET},
     * {@link #GROUP_BY_SOURCE_OR_TARGET} and
     * {@link #GROUP_BY_SOURCE_AND_TARGET}.
     */
    public void setGroupByPolicy(final byte policy) {
      switch (policy) {
        case GROUP_BY_SOURCE:
        case GROUP_BY_TARGET:
        case GROUP_BY_SOURCE_OR_TARGET:
        case GROUP_BY_SOURCE_AND_TARGET:
          this.policy = policy;
          break;

        default:
          throw new IllegalArgumentException("Unsupported policy: " + policy);

      }
    }

    /**
     * Gets the key of the data provider in the model graph that stores the source group id of each edge.
     * It is used if {@link #isGroupByIdEnabled()} is true.
     * The default is {@link y.layout.PortConstraintKeys#SOURCE_GROUPID_KEY}.
     * @see #setSourceGroupidKey(Object)
     */
    public Object getSourceGroupidKey() {
      return sourceGroupidKey;
    }

    /**
     * Sets the key of the data provider in the model graph that stores the source group id of each edge.
     * It is used if {@link #isGroupByIdEnabled()} is true.
     * @see #getSourceGroupidKey()
     */
    public void setSourceGroupidKey(final Object sourceGroupidKey) {
      this.sourceGroupidKey = sourceGroupidKey;
    }

    /**
     * Gets the key of the data provider in the model graph that stores the target group id of each edge.
     * It is used if {@link #isGroupByIdEnabled()} is true.
     * The default is {@link y.layout.PortConstraintKeys#TARGET_GROUPID_KEY}.
     * @see #setTargetGroupidKey(Object)
     */
    public Object getTargetGroupidKey() {
      return targetGroupidKey;
    }

    /**
     * Sets the key of the data provider in the model graph that stores the target group id of each edge.
     * It is used if {@link #isGroupByIdEnabled()} is true.
     * @see #getTargetGroupidKey()
     */
    public void setTargetGroupidKey(final Object targetGroupidKey) {
      this.targetGroupidKey = targetGroupidKey;
    }

    /**
     * (Re-)Computes all edge groups for all focus edges.
     * The actual edge search criterion are defined by the {@link #getGroupByPolicy() group policy}.
     */
    protected void buildViewGraph() {
      if (isGroupByIdEnabled()) {
        groupByIdEdges();
      } else {
        groupByEdges();
      }
    }

    /**
     * Every focus edge and its end nodes are always included, even when no group ids are found.
     */
    void groupByIdEdges() {
      if (! focusSet.isEmpty()) {
        final HashSet clonedNodes = new HashSet();
        final HashSet clonedEdges = new HashSet();
        for (Iterator i = focusSet.iterator(); i.hasNext(); ) {
          final Edge edge = (Edge) i.next();
          //clone directly related edges
          clonedEdges.add(edge);
          clonedNodes.add(edge.source());
          clonedNodes.add(edge.target());
        }
        final Graph2D modelGraph = getModel();
        DataProvider sourceGroupConstraint, targetGroupConstraint;
        if (policy == GROUP_BY_SOURCE_AND_TARGET) {
          sourceGroupConstraint = modelGraph.getDataProvider(getSourceGroupidKey());
          targetGroupConstraint = modelGraph.getDataProvider(getTargetGroupidKey());
          if (sourceGroupConstraint != null && targetGroupConstraint != null) {
            final HashMap groupid2sourceGroupEdges = new HashMap();
            indexEdgesByGroup(sourceGroupConstraint, groupid2sourceGroupEdges);
            final HashMap groupid2targetGroupEdges = new HashMap();
            indexEdgesByGroup(targetGroupConstraint, groupid2targetGroupEdges);

            // If either id map is empty no edge can lie in both groups, so only the focus edges
            // stay.
            if (! groupid2sourceGroupEdges.isEmpty() && ! groupid2targetGroupEdges.isEmpty()) {
              //for each edge in focus, compute the intersection of related edges in the same source and target groups
              for (Iterator i = focusEdges(); i.hasNext(); ) {
                final Edge edge = (Edge) i.next();
                final HashSet srcgroup2tgtgroup = new HashSet();
                final Object sourceGroupid = sourceGroupConstraint.get(edge);
                if (sourceGroupid != null) {
                  // The edges with the focus edge's source id are intersected with those having
                  // its target id. Since the focus edge has both ids, both lookups return a list.
                  srcgroup2tgtgroup.addAll((Collection) groupid2sourceGroupEdges.get(sourceGroupid));
                }
                final Object targetGroupid = targetGroupConstraint.get(edge);
                if (targetGroupid != null) {
                  srcgroup2tgtgroup.retainAll((Collection) groupid2targetGroupEdges.get(targetGroupid));
                } else {
                  // Without a target id the focus edge matches no group, so nothing extra is
                  // added.
                  srcgroup2tgtgroup.clear();
                }
                for (Iterator gi = srcgroup2tgtgroup.iterator(); gi.hasNext(); ) {
                  final Edge groupedEdge = (Edge) gi.next();
                  clonedEdges.add(groupedEdge);
                  clonedNodes.add(groupedEdge.source());
                  clonedNodes.add(groupedEdge.target());
                }
              }
            }
          }
        } else {
          // Policy bits combine: GROUP_BY_SOURCE_OR_TARGET is 3 = 1|2, so both blocks run.
          if ((policy & GROUP_BY_SOURCE) == GROUP_BY_SOURCE) {
            sourceGroupConstraint = modelGraph.getDataProvider(getSourceGroupidKey());
            if (sourceGroupConstraint != null) {
              final HashMap gropuid2relatededges = new HashMap();
              indexEdgesByGroup(sourceGroupConstraint, gropuid2relatededges);
              addGroupedEdges(sourceGroupConstraint, gropuid2relatededges, clonedEdges, clonedNodes);
            }
          }
          if ((policy & GROUP_BY_TARGET) == GROUP_BY_TARGET) {
            targetGroupConstraint = modelGraph.getDataProvider(getTargetGroupidKey());
            if (targetGroupConstraint != null) {
              final HashMap gropuid2relatededges = new HashMap();
              indexEdgesByGroup(targetGroupConstraint, gropuid2relatededges);
              addGroupedEdges(targetGroupConstraint, gropuid2relatededges, clonedEdges, clonedNodes);
            }
          }
        }
        // initialize the view with the selected edges and nodes
        binding.synchronize(clonedNodes, clonedEdges);
      }
    }

    /**
     * Edges with a null id are left out, so they never group with anything.
     */
    void indexEdgesByGroup(final DataProvider groupidConstraint, final Map groupid2relatededges) {
      // index all edges by their group id
      for (EdgeCursor ec = getModel().edges(); ec.ok(); ec.next()) {
        final Edge edge = ec.edge();
        final Object groupid = groupidConstraint.get(edge);
        if (groupid != null) {
          Collection c = (Collection) groupid2relatededges.get(groupid);
          if (c == null) {
            c = new ArrayList();
            groupid2relatededges.put(groupid, c);
          }
          c.add(edge);
        }
      }
    }

    void addGroupedEdges(final DataProvider groupidConstraint, final Map groupid2relatededges, final Collection clonedEdges, final Collection clonedNodes) {
      if (! groupid2relatededges.isEmpty()) {
        // clone other edges in the same group
        for (final Iterator i = focusEdges(); i.hasNext(); ) {
          final Object groupid = groupidConstraint.get((Edge) i.next());
          if (groupid != null) {
            // Each non-null id of a focus edge was indexed from the same provider, so the lookup
            // finds a list containing at least that edge.
            for (final Iterator ei = ((Collection) groupid2relatededges.get(groupid)).iterator(); ei.hasNext(); ) {
              final Edge groupedEdge = (Edge) ei.next();
              clonedEdges.add(groupedEdge);
              clonedNodes.add(groupedEdge.source());
              clonedNodes.add(groupedEdge.target());
            }
          }
        }
      }
    }

    void groupByEdges() {
      if (! focusSet.isEmpty()) {
        final HashSet clonedNodes = new HashSet();
        final HashSet clonedEdges = new HashSet();
        if (policy == GROUP_BY_SOURCE_AND_TARGET) {
          // collect all edges between the same source and target
          for (final Iterator i = focusSet.iterator(); i.hasNext(); ) {
            final Edge edge = (Edge) i.next();
            final Node source = edge.source(), target = edge.target();
            clonedNodes.add(source);
            clonedNodes.add(target);
            // iterate over the smaller set of edges
            if (source.outDegree() < target.inDegree()) {
              for (final EdgeCursor ec = source.outEdges(); ec.ok(); ec.next()) {
                final Edge e = ec.edge();
                if (e.target() == target) {
                  clonedEdges.add(e);
                }
              }
            } else {
              for (final EdgeCursor ec = target.inEdges(); ec.ok(); ec.next()) {
                final Edge e = ec.edge();
                if (e.source() == source) {
                  clonedEdges.add(e);
                }
              }
            }
          }
        } else {
          for (final Iterator i = focusSet.iterator(); i.hasNext(); ) {
            final Edge e = (Edge) i.next();
            clonedEdges.add(e);
            clonedNodes.add(e.source());
            clonedNodes.add(e.target());
            // All out edges of the source are taken, which includes the focus edge.
            if ((policy & GROUP_BY_SOURCE) == GROUP_BY_SOURCE) {
              for (final EdgeCursor ec = e.source().outEdges(); ec.ok(); ec.next()) {
                final Edge ne = ec.edge();
                clonedEdges.add(ne);
                clonedNodes.add(ne.target());
              }
            }
            if ((policy & GROUP_BY_TARGET) == GROUP_BY_TARGET) {
              for (final EdgeCursor ec = e.target().inEdges(); ec.ok(); ec.next()) {
                final Edge ne = ec.edge();
                clonedEdges.add(ne);
                clonedNodes.add(ne.source());
              }
            }
          }
        }
        binding.synchronize(clonedNodes, clonedEdges);
      }
    }

  }

  /**
   * View model for Source and Target views.
   * Displays the focused edges together with their source and target nodes.
   */
  public static class SourceAndTarget extends EdgeLocalViewCreator {

    private boolean hierarchyAware;

    /**
     * Constructs a new instance based on {@link y.base.Graph#createGraph() new graph instances} created from the {@link y.view.Graph2D#getGraphCopyFactory()}.
     */
    public SourceAndTarget(final Graph2D model) {
      this(model, model.getGraphCopyFactory());
    }

    /**
     * Constructs a new instance based on {@link y.base.Graph#createGraph() new graph instances} created from the given <code>copyFactory</code>.
     * @param model the model graph whose edges and nodes of interest are displayed by the view graph.
     * @param copyFactory factory to create the view graph instance for the new view.
     */
    public SourceAndTarget(final Graph2D model, final GraphCopier.CopyFactory copyFactory) {
      this(model, copyFactory, (Graph2D) copyFactory.createGraph());
    }

    /**
     * Constructs a new instance based on the given <code>viewGraph</code>.
     * @param model the model graph whose edges and nodes of interest are displayed by the view graph.
     * @param copyFactory factory to copy model elements into the view graph.
     * @param viewGraph the initial view graph for the new view.
     */
    public SourceAndTarget(final Graph2D model, final GraphCopier.CopyFactory copyFactory, final Graph2D viewGraph) {
      super(model, copyFactory, viewGraph);
    }

    /**
     * Returns whether the focused edges are displayed in the (ancestor group) context of their source and target nodes.
     * If true, all ancestor group nodes of the source and target nodes are included into the view as group nodes.
     * Otherwise, only the source and target nodes are included into the view.
     * @see #setHierarchyAware(boolean)
     */
    public boolean isHierarchyAware() {
      return hierarchyAware;
    }

    /**
     * Adjust whether the focused edges are displayed in the (ancestor group) context of their source and target nodes.
     * @see #isHierarchyAware()
     */
    public void setHierarchyAware(final boolean hierarchyAware) {
      this.hierarchyAware = hierarchyAware;
    }

    /**
     * (Re-)Computes the focused edges with their source and target nodes.
     * If {@link #isHierarchyAware() hierarchy aware}, hierarchic ancestor elements are included into the view.
     */
    protected void buildViewGraph() {
      if (! focusSet.isEmpty()) {
        final HierarchyManager modelMgr = getModel().getHierarchyManager();
        // The hierarchy-aware branch builds the view by hand instead of through synchronization,
        // so it can rebuild the ancestor groups around the end nodes.
        if (isHierarchyAware() && modelMgr != null) {
          final Graph2D viewGraph = getViewGraph();
          final Graph2D actualModel = getModel();
          // A new hierarchy manager is created for the view graph on each build.
          final HierarchyManager viewMgr = new HierarchyManager(viewGraph);
          // map model nodes to new view nodes
          final Map modelNodeToViewNode = new HashMap();

          // copy all focused edges together with their end nodes
          for (final Iterator i = focusSet.iterator(); i.hasNext(); ) {
            final Edge modelEdge = (Edge) i.next();
            final Node clonedSourceNode = endpointNode(modelNodeToViewNode, modelEdge, true);
            final Node clonedTargetNode = endpointNode(modelNodeToViewNode, modelEdge, false);
            // bind the cloned edge
            binding.bindEdges(modelEdge, copyEdge(viewGraph, clonedSourceNode, clonedTargetNode, modelEdge));
          }
          // add the ancestor group nodes of all copied nodes
          final Object[] modelNodes = modelNodeToViewNode.keySet().toArray();
          for (int i = 0; i < modelNodes.length; ++i) {
            final Node modelNode = (Node) modelNodes[i];
            final Node clonedNode = (Node) modelNodeToViewNode.get(modelNode);

            // Climbs from each copied node toward the root. Each step reuses or creates the copy
            // of the parent, makes it a group and hangs the child under it; keys added during the
            // walk are not in the snapshot.
            for (Node node = modelNode, clonedChild = clonedNode, modelPredecessor = actualModel.getHierarchyManager().getParentNode(modelNode); modelPredecessor != null;
                node = modelPredecessor, clonedChild = (Node) modelNodeToViewNode.get(node),
                modelPredecessor = modelMgr.getParentNode(node)) {
              final Node clonedParent;
              //parent is already copied
              if (modelNodeToViewNode.containsKey(modelPredecessor)) {
                clonedParent = (Node) modelNodeToViewNode.get(modelPredecessor);
                // An end node that is also an ancestor of another end node was copied as a normal
                // node and is converted here.
                if (!viewMgr.isGroupNode(clonedParent)) {
                  // turn the existing copy into a group node
                  viewMgr.convertToGroupNode(clonedParent);
                  final NodeRealizer viewRealizer = createViewRealizer(modelPredecessor, clonedParent);
                  if (viewRealizer != null && viewRealizer != getViewGraph().getRealizer(clonedParent)) {
                      getViewGraph().setRealizer(clonedParent, viewRealizer);
                  }
                }
                viewMgr.setParentNode(clonedChild, clonedParent);
              } else {
                // create a group node with corresponding realizer
                clonedParent = copyNode(viewGraph, modelPredecessor);
                if (viewMgr.isNormalNode(clonedParent)) {
                  //copied group node
                  viewMgr.convertToGroupNode(clonedParent);
                  final NodeRealizer viewRealizer = createViewRealizer(modelPredecessor, clonedParent);
                  if (viewRealizer != null && viewRealizer != getViewGraph().getRealizer(clonedParent)) {
                    getViewGraph().setRealizer(clonedParent, viewRealizer);
                  }
                }
                viewMgr.setParentNode(clonedChild, clonedParent);
                modelNodeToViewNode.put(modelPredecessor, clonedParent);
              }

              // update view bindings for fresh ancestor path elements
              binding.bindNodes(modelPredecessor, clonedParent);
            }
            // End nodes are bound after their ancestor paths exist.
            binding.bindNodes(modelNode, clonedNode);
          }
        } else {
          //synchronize model nodes and edges as explicitly specified by the focus
          final HashSet modelNodes = new HashSet();
          for (final Iterator ei = focusSet.iterator(); ei.hasNext(); ) {
            final Edge e = (Edge) ei.next();
            modelNodes.add(e.source());
            modelNodes.add(e.target());
          }
          binding.synchronize(modelNodes, focusSet);
        }
      }
    }

    /**
     * Returns the view copy of one end of the edge, copying it if not yet present. For an inter
     * edge the real end node is used, and its ancestors up to the top graph are copied too.
     */
    private Node endpointNode(final Map viewParentNodes, final Edge modelEdge, final boolean srcNode) {
      final HierarchyManager modelHierarchy = getModel().getHierarchyManager();
      final Graph2D actualModel = getModel();
      final Graph2D viewGraph = getViewGraph();
      final HierarchyManager viewHierarchy = getViewGraph().getHierarchyManager();

      final Node modelNode = srcNode ? modelEdge.source() : modelEdge.target();
      final Node viewNode;
      if (modelHierarchy.isInterEdge(modelEdge)) {
        // use the real end node of the inter edge
        final Node relevantView = srcNode ? modelHierarchy.getRealSource(modelEdge) : modelHierarchy.getRealTarget(modelEdge);
        if (!viewParentNodes.containsKey(relevantView)) {
            final Node clonedRelevantNode = copyNode(viewGraph, relevantView);
            viewParentNodes.put(relevantView, clonedRelevantNode);

            // copy all ancestors up to the model graph and rebuild their hierarchy in the view
            for (Node oldNode = relevantView, oldParent = null; oldNode.getGraph() != actualModel; oldNode = oldParent) {
              oldParent = modelHierarchy.getParentNode(oldNode);
              final Node cloneNode, cloneParent;
              if (!viewParentNodes.containsKey(oldNode)) {
                cloneNode = copyNode(viewGraph, oldNode);
                viewParentNodes.put(oldNode, cloneNode);
              } else {
                cloneNode = (Node) viewParentNodes.get(oldNode);
              }
              if (!viewParentNodes.containsKey(oldParent)) {
                cloneParent = copyNode(viewGraph, oldParent);
                if (viewHierarchy.isNormalNode(cloneParent)) {
                  //fit hierarchy relevant node realizer
                  viewHierarchy.convertToGroupNode(cloneParent);
                  final NodeRealizer viewRealizer = createViewRealizer(oldParent, cloneParent);
                  if (viewRealizer != null && viewRealizer != getViewGraph().getRealizer(cloneParent)) {
                    getViewGraph().setRealizer(cloneParent, viewRealizer);
                  }
                }
                viewParentNodes.put(oldParent, cloneParent);
              } else {
                cloneParent = (Node) viewParentNodes.get(oldParent);
              }
              viewHierarchy.setParentNode(cloneNode, cloneParent);
            }
          viewNode = (Node) viewParentNodes.get(relevantView);
        } else {
          viewNode = (Node) viewParentNodes.get(relevantView);
        }
      } else if (!viewParentNodes.containsKey(modelNode)) {
        // copy the end node only once
        viewNode = copyNode(viewGraph, modelNode);
        viewParentNodes.put(modelNode, viewNode);
      } else {
        viewNode = (Node) viewParentNodes.get(modelNode);
      }
      return viewNode;
    }

    private Node copyNode(final Graph2D viewGraph, final Node modelNode) {
      this.binding.copyFactory.preCopyGraphData(modelNode.getGraph(), viewGraph);
      final Node viewNode = this.binding.copyFactory.copyNode(viewGraph, modelNode);
      final Map oldToNewNodes = new HashMap();
      oldToNewNodes.put(modelNode, viewNode);
      final Map oldToNewEdges = new HashMap();
      this.binding.copyFactory.postCopyGraphData(modelNode.getGraph(), viewGraph, oldToNewNodes, oldToNewEdges);
      return viewNode;
    }

    private Edge copyEdge(final Graph2D viewGraph, final Node clonedSourceNode, final Node clonedTargetNode,
        final Edge modelEdge) {
      this.binding.copyFactory.preCopyGraphData(modelEdge.getGraph(), viewGraph);
      final Edge viewEdge = this.binding.copyFactory.copyEdge(viewGraph, clonedSourceNode, clonedTargetNode, modelEdge);
      final Map oldToNewEdges = new HashMap();
      oldToNewEdges.put(modelEdge, viewEdge);
      // Only the edge mapping goes to the post-copy hook; the end nodes are passed as an empty
      // map.
      this.binding.copyFactory.postCopyGraphData(modelEdge.getGraph(), viewGraph, new HashMap(), oldToNewEdges);
      return viewEdge;
    }

    /**
     * Creates the node realizer for the view group node that represents the given model group or folder node.
     * If the view node's realizer is a {@link y.view.ProxyShapeNodeRealizer}, its first realizer becomes the delegate.
     * A realizer that is a {@link y.view.hierarchy.GroupFeature} gets set to open state.
     */
    protected NodeRealizer createViewRealizer(final Node modelNode, final Node viewNode) {
      final NodeRealizer viewRealizer = ((Graph2D) viewNode.getGraph()).getRealizer(viewNode);
      if (viewRealizer instanceof ProxyShapeNodeRealizer) {
        final ProxyShapeNodeRealizer proxy = (ProxyShapeNodeRealizer) viewRealizer;
        final NodeRealizer delegate = proxy.getRealizer(0);
        proxy.setRealizerDelegate(delegate);
        if (delegate instanceof GroupFeature) {
          ((GroupFeature) delegate).setGroupClosed(false);
        }
      } else if (viewRealizer instanceof GroupFeature) {
        ((GroupFeature) viewRealizer).setGroupClosed(false);
      }
      return viewRealizer;
    }

  }

  abstract static class EdgeLocalViewCreator extends AbstractLocalViewCreator {

    final GraphBinding binding;

    EdgeLocalViewCreator(final Graph2D model, final GraphCopier.CopyFactory copyFactory, final Graph2D viewGraph) {
      super(ELEMENT_TYPE_EDGE);
      binding = new GraphBinding(model, copyFactory, viewGraph);
    }

    public Graph2D getModel() {
      return binding.model;
    }

    public Graph2D getViewGraph() {
      return binding.viewGraph;
    }

    public Node getModelNode(final Node viewNode) {
      return binding.getModelNode(viewNode);
    }

    public Node getViewNode(final Node modelNode) {
      return binding.getViewNode(modelNode);
    }

    public Edge getModelEdge(final Edge viewEdge) {
      return binding.getModelEdge(viewEdge);
    }

    public Edge getViewEdge(final Edge modelEdge) {
      return binding.getViewEdge(modelEdge);
    }

  }

  /**
   * Superclass for local view creators that keep a set of focus nodes or focus edges.
   */
  public abstract static class AbstractLocalViewCreator extends LocalViewCreator {

    public static final byte ELEMENT_TYPE_NODE = 1;
    public static final byte ELEMENT_TYPE_EDGE = 2;

    final byte elementType;
    boolean singleFocus;
    Graph2DSelectionListener selectionListener;
    int triggerDelay;

    /**
     * Holds nodes or edges of the model graph according to elementType; it is a set, so adding an
     * element twice has no effect.
     */
    final Set focusSet;

    protected AbstractLocalViewCreator(final byte elementType) {
      switch(elementType) {
        case ELEMENT_TYPE_NODE:
        case ELEMENT_TYPE_EDGE:
          break;

        default:
          throw new IllegalArgumentException("Unsupported type: "+elementType);
      }
      this.elementType = elementType;
      // trigger after 100 milliseconds
      this.triggerDelay = 100;
      this.focusSet = new HashSet();
    }

    /** Returns the element type of the focus set of this creator. */
    public byte getElementType() {
      return elementType;
    }

    /** Returns whether this creator keeps at most one element in the focus or all elements that were added to the focus set.
     * If true, when an element enters the focus, all other elements get cleared from the focus.
     * @see #setSingleFocus(boolean)
     */
    public boolean isSingleFocus() {
      return singleFocus;
    }

    /** Adjusts this creator to keep at most one element in the focus or all elements that were added to the focus set.
     * If true, when an element enters the focus, all other elements get cleared from the focus.
     * @see #isSingleFocus()
     */
    public void setSingleFocus(final boolean singleFocus) {
      this.singleFocus = singleFocus;
    }

    /** Returns the trigger delay for the selection and hover triggers. */
    public int getTriggerDelay() {
      return triggerDelay;
    }

    /** Specifies the trigger delay for the selection and hover triggers created afterwards. */
    public void setTriggerDelay(final int triggerDelay) {
      this.triggerDelay = triggerDelay;
    }

    /** Adds a single edge in the model graph to the focus. */
    public void addFocusEdge(final Edge focusEdge) {
      // On a creator of the other element type this call is silently ignored.
      if (ELEMENT_TYPE_EDGE == elementType) {
        if (focusEdge == null || focusEdge.getGraph() != getModel()) {
          if (focusEdge == null) {
            throw new IllegalArgumentException("null");
          } else {
            throw new IllegalArgumentException("edge not in model graph");
          }
        }
        // Single focus replaces the focus, so at most one element is kept.
        if(singleFocus) {
          focusSet.clear();
        }
        focusSet.add(focusEdge);
      }
    }

    /** Removes a single edge in the model graph from the focus. */
    public void removeFocusEdge(final Edge edge) {
      if (ELEMENT_TYPE_EDGE == elementType) {
        focusSet.remove(edge);
      }
    }

    /** Returns whether the given edge is in the focus. */
    public boolean isFocusEdge(final Edge edge) {
      return ELEMENT_TYPE_EDGE == elementType && focusSet.contains(edge);
    }

    /** Clears all edges in the focus. */
    public void clearFocusEdges() {
      if (ELEMENT_TYPE_EDGE == elementType) {
        focusSet.clear();
      }
    }

    /** Returns an iterator to all edges in the focus. */
    public Iterator focusEdges() {
      if (ELEMENT_TYPE_EDGE == elementType) {
        // The view is read-only; changing the focus while iterating may still fail.
        return Collections.unmodifiableCollection(focusSet).iterator();
      } else {
        return Collections.EMPTY_LIST.iterator();
      }
    }

    /** Adds a single node in the model graph to the focus. */
    public void addFocusNode(final Node focusNode) {
      if (ELEMENT_TYPE_NODE == elementType) {
        if (focusNode == null || focusNode.getGraph() != getModel()) {
          if (focusNode == null) {
            throw new IllegalArgumentException("null");
          } else {
            throw new IllegalArgumentException("node not in model graph");
          }
        }
        if(singleFocus) {
          focusSet.clear();
        }
        focusSet.add(focusNode);
      }
    }

    /** Removes a single node in the model graph from the focus. */
    public void removeFocusNode(final Node node) {
      if (ELEMENT_TYPE_NODE == elementType) {
        focusSet.remove(node);
      }
    }

    /** Returns whether the given node is in the focus. */
    public boolean isFocusNode(final Node node) {
      return ELEMENT_TYPE_NODE == elementType && focusSet.contains(node);
    }

    /** Clears all nodes in the focus. */
    public void clearFocusNodes() {
      if (ELEMENT_TYPE_NODE == elementType) {
        focusSet.clear();
      }
    }

    /** Returns an iterator to all nodes in the focus. */
    public Iterator focusNodes() {
      if (ELEMENT_TYPE_NODE == elementType) {
        return Collections.unmodifiableCollection(focusSet).iterator();
      } else {
        return Collections.EMPTY_LIST.iterator();
      }
    }

    /**
     * Registers this instance's listener required for this view's update trigger on a graph selection event.
     * By default, a graph selection triggers a view update to show all selected elements.
     * <br><br>
     * Removes all elements from the focus, adds all selected elements there, and triggers an update period after the selection has stopped.
     * @see #removeSelectionTrigger
     * @see #createSelectionTrigger
     */
    public void addSelectionTrigger() {
      if (selectionListener == null) {
        selectionListener = createSelectionTrigger();
      }
      // The listener is made once and reused, so toggling the trigger never registers two
      // different listeners; calling add twice registers the same listener twice.
      getModel().addGraph2DSelectionListener(selectionListener);
    }

    /**
     * Unregisters this instance's listener required for this view's update trigger on a graph selection event.
     * @see #addSelectionTrigger
     * @see #createSelectionTrigger
     */
    public void removeSelectionTrigger() {
      if (selectionListener != null) {
        getModel().removeGraph2DSelectionListener(selectionListener);
      }
    }

    /**
     * Creates the selection update trigger.
     * Removes all elements from the focus, adds all selected elements there, and triggers an update period after the selection has stopped.
     * @see #getTriggerDelay
     */
    protected Graph2DSelectionListener createSelectionTrigger() {
      return new Graph2DSelectionListener() {
        // A single-shot timer debounces selection: each event restarts it, and only the last event
        // before a pause of getTriggerDelay() milliseconds is handled.
        private final Timer selectionTimer =
            new Timer(getTriggerDelay(), new ActionListener() {
                public void actionPerformed(final ActionEvent actionEvent) {
                  if (pendingEvent != null) {
                    switch (elementType) {
                      case ELEMENT_TYPE_NODE:
                        handleNodeSelection(pendingEvent);
                        break;

                      case ELEMENT_TYPE_EDGE:
                        handleEdgeSelection(pendingEvent);
                        break;

                    }
                    pendingEvent = null;
                  }
                }

                private void handleEdgeSelection(final Graph2DSelectionEvent evt) {
                  if (evt.isEdgeSelection()) {
                    final Graph2D rootGraph = evt.getGraph2D();
                    // In single-focus mode a deselection changes nothing; only a newly selected
                    // subject replaces the focus.
                    if (isSingleFocus()) {
                      //get the element that changed the selection state
                      final Edge edge = (Edge) evt.getSubject();
                      if (rootGraph.isSelected(edge)) {
                        addFocusEdge(edge);
                      } else {
                        return;
                      }
                    } else {
                      // In multi-focus mode the focus is rebuilt from the full current selection,
                      // not from the event subject.
                      clearFocusEdges();
                      // get all currently selected edges.
                      for (final EdgeCursor ec = rootGraph.selectedEdges(); ec.ok(); ec.next()) {
                        addFocusEdge(ec.edge());
                      }
                    }
                    updateViewGraph();
                  }
                }

                private void handleNodeSelection(final Graph2DSelectionEvent evt) {
                  if (evt.isNodeSelection()) {
                    final Graph2D rootGraph = evt.getGraph2D();
                    if (isSingleFocus()) {
                      //get the element that changed the selection state
                      final Node node = (Node) evt.getSubject();
                      if (rootGraph.isSelected(node)) {
                        addFocusNode(node);
                      } else {
                        return;
                      }
                    } else {
                      clearFocusNodes();
                      // get all currently selected nodes.
                      for (final NodeCursor nc = rootGraph.selectedNodes(); nc.ok(); nc.next()) {
                        addFocusNode(nc.node());
                      }
                    }
                    updateViewGraph();
                  }
                }
              });
        private Graph2DSelectionEvent pendingEvent;

        {
          selectionTimer.setRepeats(false);
        }

        public void onGraph2DSelectionEvent(final Graph2DSelectionEvent evt) {
          // Events from other graphs or of the other element type are dropped.
          if (evt.getGraph2D() == getModel() &&
              ((evt.isNodeSelection() && getElementType() == ELEMENT_TYPE_NODE) ||
              (evt.isEdgeSelection() && getElementType() == ELEMENT_TYPE_EDGE))) {
            pendingEvent = evt;
            selectionTimer.restart();
          }
        }
      };
    }

    /**
     * Provides a trigger on mouse hover to integrate this creator as view mode into a {@link y.view.Graph2DView}.
     * <br><br>
     * Replaces the focus with the element that the mouse cursor hovered over after the trigger delay, and updates the view graph.
     * @see #getTriggerDelay
     */
    public ViewMode createHoverTrigger() {
      return new ViewMode() {
        // Like the selection trigger, this timer fires once after the mouse rests for the delay,
        // using only the last position.
        private final Timer hoverTimer =
            new Timer(AbstractLocalViewCreator.this.getTriggerDelay(), new ActionListener() {
                public void actionPerformed(final ActionEvent actionEvent) {
                  if (pendingPoint != null) {
                    switch (elementType) {
                      case ELEMENT_TYPE_NODE:
                        focusNodeAt(getHitInfo(pendingPoint.x, pendingPoint.y));
                        break;

                      case ELEMENT_TYPE_EDGE:
                        focusEdgeAt(getHitInfo(pendingPoint.x, pendingPoint.y));
                        break;

                    }
                    pendingPoint = null;
                  }
                }

                private void focusEdgeAt(final HitInfo hitInfo) {
                  // Hovering over empty space keeps the previous focus and view.
                  if (hitInfo.hasHitEdges()) {
                    clearFocusEdges();
                    addFocusEdge(hitInfo.getHitEdge());
                    updateViewGraph();
                  }
                }

                private void focusNodeAt(final HitInfo hitInfo) {
                  if (hitInfo.hasHitNodes()) {
                    clearFocusNodes();
                    addFocusNode(hitInfo.getHitNode());
                    updateViewGraph();
                  }
                }
              });
        private YPoint pendingPoint;

        {
          hoverTimer.setRepeats(false);
        }

        public void mouseMoved(final double x, final double y) {
          // The super call keeps the base view mode's normal mouse handling.
          super.mouseMoved(x, y);
          pendingPoint = new YPoint(x, y);
          hoverTimer.restart();
        }
      };
    }

  }

}
