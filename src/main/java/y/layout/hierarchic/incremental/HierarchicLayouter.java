package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.List;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.PortCandidate;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;
import y.util.DataProviderAdapter;

/**
 * The core of the layered layout. It assigns layers, orders the nodes in the layers, places them and
 * routes the edges along the dummy chains; the strategies of each step can be replaced.
 */
public class HierarchicLayouter implements Layouter {
  /** Key of the graph's data provider that gives the {@link GroupingSupport} of a run. */
  public static final Object groupingKey = "y.layout.hierarchic.incremental.HierarchicLayouter.groupingKey";

  /** Key of the graph's data provider that gives the {@link SequenceHook} of a run (may give null). */
  public static final Object sequenceHookKey = "y.layout.hierarchic.incremental.HierarchicLayouter.sequenceHookKey";

  /** Key of the graph's data provider that gives the size of group proxies (a YDimension), if any. */
  public static final Object proxySizeKey = "y.layout.hierarchic.incremental.HierarchicLayouter.proxySize";

  /** Key of a node data provider that tells which nodes are inserted incrementally (boolean). */
  public static final Object INCREMENTAL_NODES_DPKEY = "y.layout.hierarchic.incremental.HierarchicLayouter.INCREMENTAL_NODES_DPKEY";

  /** Debug level; stays 0. */
  public static int z;

  private Layerer layerer;
  private Sequencer sequencer;
  private NodePlacer nodePlacer;
  private DrawingDistanceCalculator drawingDistanceCalculator;
  private PortConstraintOptimizer portConstraintOptimizer;
  private EdgeLayoutDescriptor edgeLayoutDescriptor = new EdgeLayoutDescriptor();
  private NodeLayoutDescriptor nodeLayoutDescriptor = new NodeLayoutDescriptor();
  private Object swimLaneKey;
  private Object incrementalHintsKey;
  private boolean integratedEdgeLabeling;

  /** Creates a layouter with a weighted layerer, the default sequencer and the simplex placer. */
  public HierarchicLayouter() {
    layerer = new OldLayererWrapper(new y.layout.hierarchic.WeightedLayerer());
    sequencer = new DefaultLayerSequencer();
    nodePlacer = new SimplexNodePlacer();
    drawingDistanceCalculator = new DefaultDrawingDistanceCalculator();
  }

  /** Sets the layer assignment strategy. */
  public void setLayerer(Layerer layerer) {
    this.layerer = layerer;
  }

  /** Sets the sequencing strategy. */
  public void setSequencer(Sequencer sequencer) {
    this.sequencer = sequencer;
  }

  /**
   * Sets whether the labels of the edges get room in the gaps between the layers, beside the first
   * vertical segment of their edge, where they overlap no node and no other label.
   */
  public void setIntegratedEdgeLabelingEnabled(boolean enabled) {
    this.integratedEdgeLabeling = enabled;
  }

  /** Returns the strategy that assigns the coordinates. */
  public NodePlacer getNodePlacer() {
    return nodePlacer;
  }

  /** Sets the strategy that assigns the coordinates. */
  public void setNodePlacer(NodePlacer nodePlacer) {
    this.nodePlacer = nodePlacer;
  }

  /** Sets the calculator of the minimum distances in a layer. */
  public void setDrawingDistanceCalculator(DrawingDistanceCalculator calculator) {
    this.drawingDistanceCalculator = calculator;
  }

  /** Sets the port constraint optimizer (may be null). */
  public void setPortConstraintOptimizer(PortConstraintOptimizer optimizer) {
    this.portConstraintOptimizer = optimizer;
  }

  /** Returns the descriptor used for every edge. */
  public EdgeLayoutDescriptor getEdgeLayoutDescriptor() {
    return edgeLayoutDescriptor;
  }

  /** Returns the descriptor used for every node. */
  public NodeLayoutDescriptor getNodeLayoutDescriptor() {
    return nodeLayoutDescriptor;
  }

  /** Sets the key of the node data provider that gives the swim lane of each node. */
  public void setSwimLaneKey(Object key) {
    this.swimLaneKey = key;
  }

  /**
   * Sets the key of the node data provider that marks the nodes to insert incrementally (a value other
   * than null); null lays out every node anew.
   */
  public void setIncrementalHintsKey(Object key) {
    this.incrementalHintsKey = key;
  }

  /** Creates a factory for order constraints within the layers of the graph. */
  public static SequenceConstraintFactory createSequenceConstraintFactory(LayoutGraph graph) {
    return new SequenceConstraintFactory(graph);
  }

  /** Returns true: every graph can be laid out. */
  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  /**
   * Lays out the graph in layers: assigns layers (reversing the edges of cycles), splits long edges
   * into chains of dummies, orders the layers, places the nodes and routes the edges along the
   * chains. Group nodes are hidden meanwhile and then put around their content.
   */
  public void doLayout(LayoutGraph graph) {
    // An empty graph returns before any data provider is registered, so nothing has to be removed
    // afterwards.
    if (graph.N() == 0) {
      return;
    }
    // Every call gets a new Run, so no state of a run carries over into the next one.
    Run run = new Run(graph);
    run.layout();
  }

  /**
   * The state of one layout run; it is also the data provider and the item factory.
   */
  private final class Run implements LayoutDataProvider, ItemFactory {
    private final LayoutGraph graph;
    private final NodeMap nodeData;
    private final EdgeMap edgeData;
    private final NodeList dummies = new NodeList();
    private final EdgeList chained = new EdgeList();
    private final EdgeList sameLayerEdges = new EdgeList();
    private LayersImpl layers;
    private GroupingSupport support;
    private SameLayerEdgeSupport sameLayerSupport;
    private final NodeList groupNodes = new NodeList();
    private final java.util.Map rowOfLayer = new java.util.HashMap();
    private final NodeList newNodes = new NodeList();
    private final EdgeList newEdges = new EdgeList();

    Run(LayoutGraph graph) {
      this.graph = graph;
      nodeData = graph.createNodeMap();
      edgeData = graph.createEdgeMap();
    }

    public NodeData getNodeData(Node node) {
      NodeData d = (NodeData) nodeData.get(node);
      if (d == null) {
        // nodes a strategy creates on its own (dummies of same-layer edges)
        d = new LayouterNodeData((byte) 1);
        nodeData.set(node, d);
      }
      return d;
    }

    public EdgeData getEdgeData(Edge edge) {
      // Returns null for an edge without data; removeDummies checks for that.
      return (EdgeData) edgeData.get(edge);
    }

    void layout() {
      DataProvider spcDp = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
      DataProvider tpcDp = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
      DataProvider sgDp = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
      DataProvider tgDp = graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
      DataProvider laneDp = swimLaneKey == null ? null : graph.getDataProvider(swimLaneKey);
      DataProvider scDp = graph.getDataProvider(PortCandidate.SOURCE_PCLIST_DPKEY);
      DataProvider tcDp = graph.getDataProvider(PortCandidate.TARGET_PCLIST_DPKEY);
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        // Input nodes get type 0, which isEndNode and writeLayerIndices rely on.
        LayouterNodeData d = new LayouterNodeData((byte) 0);
        d.nodeLayoutDescriptor = nodeLayoutDescriptor;
        d.hint = new Hint((byte) 0);
        if (laneDp != null) {
          d.laneDescriptor = (SwimLaneDescriptor) laneDp.get(nc.node());
        }
        nodeData.set(nc.node(), d);
      }
      if (laneDp != null) {
        // the lanes are numbered in their natural order; lanes with equal keys share an index
        List lanes = new ArrayList();
        java.util.Set seen = new java.util.HashSet();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          SwimLaneDescriptor d = getNodeData(nc.node()).getSwimLaneDescriptor();
          if (d != null && seen.add(d)) {
            lanes.add(d);
          }
        }
        java.util.Collections.sort(lanes);
        // Numbering starts at -1 so the first lane gets 0. For sorted lanes A < B = B' < C the
        // indices are 0, 1, 1, 2. The seen set works by equals, so lanes that compare equal but
        // are distinct objects share an index.
        int index = -1;
        for (int i = 0; i < lanes.size(); i++) {
          if (i == 0 || ((SwimLaneDescriptor) lanes.get(i)).compareTo(lanes.get(i - 1)) != 0) {
            index++;
          }
          ((SwimLaneDescriptor) lanes.get(i)).setComputedLaneIndex(index);
        }
      }
      EdgeList selfLoops = new EdgeList();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        LayouterEdgeData d = new LayouterEdgeData((byte) 0);
        d.descriptor = edgeLayoutDescriptor;
        d.spc = spcDp == null ? null : (PortConstraint) spcDp.get(e);
        d.tpc = tpcDp == null ? null : (PortConstraint) tpcDp.get(e);
        d.sourceGroup = sgDp == null ? null : sgDp.get(e);
        d.targetGroup = tgDp == null ? null : tgDp.get(e);
        d.inputSource = graph.getSourcePointRel(e);
        d.inputTarget = graph.getTargetPointRel(e);
        PortCandidate sc = cheapest(scDp == null ? null : (java.util.Collection) scDp.get(e));
        PortCandidate tc = cheapest(tcDp == null ? null : (java.util.Collection) tcDp.get(e));
        // A port candidate is used only where no port constraint was given; the cheapest one wins.
        if (d.spc == null && sc != null) {
          // A candidate without a single side defaults to the bottom at the source and to the top
          // at the target.
          d.spc = PortConstraint.create(side(sc, PortConstraint.SOUTH), sc.isFixed());
          // The candidate's offset replaces the input port, because planPorts reads inputSource
          // and inputTarget for strong constraints.
          d.inputSource = new YPoint(sc.getXOffset(), sc.getYOffset());
        }
        if (d.tpc == null && tc != null) {
          d.tpc = PortConstraint.create(side(tc, PortConstraint.NORTH), tc.isFixed());
          d.inputTarget = new YPoint(tc.getXOffset(), tc.getYOffset());
        }
        edgeData.set(e, d);
        if (e.isSelfLoop()) {
          selfLoops.add(e);
        }
      }
      // Self-loops stay hidden through every step and are shown and routed only after the finally
      // block.
      for (EdgeCursor ec = selfLoops.edges(); ec.ok(); ec.next()) {
        graph.hide(ec.edge());
      }
      // the grouping support reads the groups while the group nodes are still in the graph
      support = new GroupingSupport(graph, this, laneDp);
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        if (support.isGroupNode(nc.node())) {
          groupNodes.add(nc.node());
        }
      }
      final Object supportObject = support;
      // The same support object is returned for every data holder.
      DataProviderAdapter supportDp = new DataProviderAdapter() {
        public Object get(Object dataHolder) {
          return supportObject;
        }
      };
      SequenceConstraintFactory factory = SequenceConstraintFactory.forGraph(graph);
      // Without a factory the sequence hook provider gives null.
      final Object hook = factory == null ? null : factory.createHook();
      graph.addDataProvider(groupingKey, supportDp);
      graph.addDataProvider("AspectRatioComponentLayerer.GROUPING_SUPPORT", supportDp);
      graph.addDataProvider(sequenceHookKey, new DataProviderAdapter() {
        public Object get(Object dataHolder) {
          return hook;
        }
      });
      NodeMap firstBorderDistances = graph.createNodeMap();
      NodeMap lastBorderDistances = graph.createNodeMap();
      graph.addDataProvider(GroupBorderDistanceKeys.FIRST_BORDER_DISTANCE_DPKEY, firstBorderDistances);
      graph.addDataProvider(GroupBorderDistanceKeys.LAST_BORDER_DISTANCE_DPKEY, lastBorderDistances);
      sameLayerSupport = new SameLayerEdgeSupport(this, this);
      // This tells the finally block whether group nodes still have to be shown. It is cleared
      // right after the regular unhide, so they are never shown twice.
      boolean groupsHidden = false;
      try {
        support.hideGroupNodes();
        groupsHidden = true;
        hideIncrementalNodes();
        layers = new LayersImpl();
        layers.data = this;
        PartitionGrid grid = PartitionGrid.getPartitionGrid(graph);
        // A copy, because restoreIncrementalNodes clears newNodes while this provider is still in
        // use for the second layering.
        final java.util.Set incremental = new java.util.HashSet(newNodes);
        // a layerer learns the incremental nodes from the key, unless the caller gave them already
        boolean given = graph.getDataProvider(INCREMENTAL_NODES_DPKEY) != null;
        if (!given) {
          graph.addDataProvider(INCREMENTAL_NODES_DPKEY, new DataProviderAdapter() {
            public boolean getBool(Object dataHolder) {
              return incremental.contains(dataHolder);
            }
          });
        }
        // The new nodes are hidden at this point, so the first layering sees the fixed part only.
        layerer.assignLayers(graph, layers, this);
        boolean insert = !newNodes.isEmpty();
        if (insert) {
          // the fixed nodes keep their layers; the new ones go into layers that fit their edges
          restoreIncrementalNodes();
          (layerer instanceof TopologicalIncrementalLayerer ? layerer : new TopologicalIncrementalLayerer())
              .assignLayers(graph, layers, this);
        }
        // Only a provider added here is removed; one the caller registered stays.
        if (!given) {
          graph.removeDataProvider(INCREMENTAL_NODES_DPKEY);
        }
        if (grid != null) {
          stackGridRows(grid);
        }
        // Empty layers are removed before the indices are written, so the layer indices in the
        // node data run without gaps.
        removeEmptyLayers();
        updateLayerIndices();
        if (insert) {
          // the new nodes leave their layers until the others are ordered; the placer inserts them
          hideIncrementalNodes();
        }
        sameLayerSupport.hideSameLayerEdges(graph);
        // groups: layer ranges, border nodes in each layer of a group, proxies for group edges
        support.updateGroupLayers(layers);
        support.assignGroupLayers(layers);
        createGroupBorderNodes();
        support.createGroupProxies(layers, this);
        support.proxyGroupEdges(layers, this);
        sameLayerSupport.hideSameLayerEdges(graph);
        // normalise: edges point down and long edges become chains
        EdgeList edges = new EdgeList(graph.edges());
        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
          insertEdge(ec.edge());
        }
        support.createGroupBorderEdges(layers, this);
        support.assignEdgeGroupNodesToGroups(layers);
        support.assignGroupNodes(layers);
        support.refreshLayerOrder(layers);
        support.assignLabelNodesToGroups(layers, this);
        support.updateLayerOrder(layers);
        if (portConstraintOptimizer != null) {
          portConstraintOptimizer.optimizeAfterLayering(graph, layers, this, this);
        }
        sequencer.sequenceNodeLayers(graph, layers, this, this);
        // The lane order overrides the sequencer's order for nodes with a lane; the group order is
        // then refreshed from it.
        orderLanes();
        support.updateLayerOrder(layers);
        orderGroupBorders();
        // Positions are renumbered after every reordering, since later steps read them.
        updatePositions();
        if (!newNodes.isEmpty()) {
          // The incremental placement changes the layers, so lane order, layer indices and
          // positions are computed again.
          placeIncrementalItems();
          orderLanes();
          updateLayerIndices();
          updatePositions();
        }
        if (portConstraintOptimizer != null) {
          portConstraintOptimizer.optimizeAfterSequencing(graph, layers, this, this);
          updatePositions();
        }
        support.assignPositionIndices(layers);
        support.assignSameLayerEdges(layers);
        orderGroupBorders();
        updatePositions();
        sameLayerSupport.assignFallbackDirections(graph, layers, this, this);
        // a same-layer edge with a north or south constraint at a group proxy runs above or below its
        // layer as that says; of two such ends, the proxy of the group holding the other end decides
        for (EdgeCursor ec = sameLayerSupport.getSameLayerEdges().edges(); ec.ok(); ec.next()) {
          EdgeData d = getEdgeData(ec.edge());
          // Both ends are checked. The break stops the target end from overriding a decision
          // already taken at the source.
          for (int k = 0; k < 2; k++) {
            Node v = k == 0 ? ec.edge().source() : ec.edge().target();
            PortConstraint pc = k == 0 ? d.getSPC() : d.getTPC();
            if (getNodeData(v).getType() == 15 && pc != null && (pc.isAtNorth() || pc.isAtSouth())) {
              d.setFallbackUpperSameLayerEdge(pc.isAtNorth());
              if (support.isDescendant(ec.edge().opposite(v), getNodeData(v).getGroupNode())) {
                break;
              }
            }
          }
        }
        sameLayerSupport.applyPortConstraints(graph, layers, this, this);
        // groups: the edges at the east or west side of a proxy move to the group's border nodes in
        // its layer while the nodes are placed (same-layer edges still hidden); they move back below
        support.restoreHiddenEdges(layers, new SameLayerEdgeHandler() {
          public void addSameLayerEdge(LayoutGraph g, Edge e) {
            sameLayerSupport.addSameLayerEdge(g, e);
          }
        });
        // A dummy that a step has already removed from the graph is skipped.
        for (NodeCursor nc = dummies.nodes(); nc.ok(); nc.next()) {
          if (nc.node().getGraph() == graph) {
            graph.setSize(nc.node(), 0, 0);
          }
        }
        // Bends and ports are cleared so the placer sees no old geometry; the input ports are kept
        // in inputSource and inputTarget.
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
          graph.getEdgeLayout(ec.edge()).clearPoints();
          graph.setSourcePointRel(ec.edge(), YPoint.ORIGIN);
          graph.setTargetPointRel(ec.edge(), YPoint.ORIGIN);
        }
        drawingDistanceCalculator.initialize(graph, layers, this);
        nodePlacer.assignLayerCoordinates(graph, this, layers);
        // This runs between the two placer calls: it moves the layers apart after their y is set
        // and before the x are assigned.
        spreadLayers();
        nodePlacer.assignSequenceCoordinates(graph, this, layers, drawingDistanceCalculator);
        drawingDistanceCalculator.dispose(graph, layers, this);
        // The ports are planned after the x are known, since the ends are ordered by the x of
        // their other ends. This moves the layers further down.
        planRoutes();
        if (grid != null) {
          // Row geometry follows planRoutes because both move layers down; the routes below then
          // use the final y.
          assignRowGeometry(grid);
        }
        routeChains();
        routeSameLayerEdges();
        support.repositionPendingEdges();
        support.resizeGroupNodes(layers);
        support.unhideGroupNodes();
        groupsHidden = false;
        coverLastGroupLayers();
        support.updateGroupBounds(layers);
        support.routeGroupEdges();
        support.removeGroupNodesFromLayers(layers);
        writeLayerIndices();
        // Runs after writeLayerIndices, which reads the layer lists. It also turns reversed edges
        // back, after their routes were set.
        removeDummies();
        placeEdgeLabels();
      } finally {
        if (groupsHidden) {
          support.unhideGroupNodes();
        }
        restoreIncrementalNodes();
        graph.removeDataProvider(groupingKey);
        graph.removeDataProvider("AspectRatioComponentLayerer.GROUPING_SUPPORT");
        graph.removeDataProvider(sequenceHookKey);
        graph.removeDataProvider(GroupBorderDistanceKeys.FIRST_BORDER_DISTANCE_DPKEY);
        graph.removeDataProvider(GroupBorderDistanceKeys.LAST_BORDER_DISTANCE_DPKEY);
        graph.disposeNodeMap(firstBorderDistances);
        graph.disposeNodeMap(lastBorderDistances);
        support.restoreGroupProvider();
      }
      // Runs only when the layout completed, because an exception from the try block leaves this
      // method before this point.
      for (EdgeCursor ec = selfLoops.edges(); ec.ok(); ec.next()) {
        graph.unhide(ec.edge());
        routeSelfLoop(ec.edge());
      }
      // The maps are disposed last because every step above reads them.
      graph.disposeNodeMap(nodeData);
      graph.disposeEdgeMap(edgeData);
    }

    /**
     * Hides the nodes that the incremental hints mark (group nodes are hidden already) together with
     * their edges, unless no other node would stay, and takes them out of their layers; the first
     * layering and the sequencing then see the fixed part only. Once there are layers, the nodes in a
     * group stay: the placer knows no groups, the sequencer orders them.
     */
    private void hideIncrementalNodes() {
      DataProvider hints = incrementalHintsKey == null ? null : graph.getDataProvider(incrementalHintsKey);
      if (hints == null) {
        return;
      }
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        // The first call (no layers yet) takes every marked node. The second call takes only nodes
        // without a parent group.
        if (hints.get(v) != null && (layers == null
            || support.getParentNode(v) == null)) {
          newNodes.add(v);
        }
      }
      // If every node is marked, nothing is hidden and all nodes are laid out anew, because the
      // layering would otherwise get an empty graph.
      if (newNodes.size() == graph.N()) {
        newNodes.clear();
        return;
      }
      java.util.Set marked = new java.util.HashSet(newNodes);
      for (NodeCursor nc = newNodes.nodes(); nc.ok(); nc.next()) {
        for (EdgeCursor ec = nc.node().edges(); ec.ok(); ec.next()) {
          Edge e = ec.edge();
          // an edge between two new nodes is taken once, at its source
          if (e.source() == nc.node() || !marked.contains(e.source())) {
            newEdges.add(e);
          }
        }
      }
      for (NodeCursor nc = newNodes.nodes(); nc.ok(); nc.next()) {
        int l = getNodeData(nc.node()).getLayer();
        // -1 means no layer was assigned yet, as on the first call.
        if (l >= 0) {
          layers.getLayer(l).remove(nc.node());
        }
        graph.hide(nc.node());
      }
    }

    /**
     * Inserts the hidden new nodes into their layers, each with its edges to fixed nodes in other layers
     * at the place of the fewest crossings; the other edges of new nodes are routed afterwards.
     */
    private void placeIncrementalItems() {
      java.util.Set marked = new java.util.HashSet(newNodes);
      List items = new ArrayList(newNodes);
      List inner = new ArrayList();
      for (EdgeCursor ec = newEdges.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        // Edges between two new nodes or within one layer go into the second pass, after all nodes
        // have their place.
        if (marked.contains(e.source()) && marked.contains(e.target())
            || getNodeData(e.source()).getLayer() == getNodeData(e.target()).getLayer()) {
          inner.add(e);
        } else {
          items.add(e);
        }
      }
      new IncrementalPlacer().placeItems(graph, layers, this, this, items, edgeData);
      // The first pass inserts nodes into layers, so their indices are renewed before the second
      // pass reads them.
      updateLayerIndices();
      new IncrementalPlacer().placeItems(graph, layers, this, this, inner, edgeData);
    }

    /** Shows the new nodes and their edges that are still hidden and forgets them. */
    private void restoreIncrementalNodes() {
      for (NodeCursor nc = newNodes.nodes(); nc.ok(); nc.next()) {
        // Called both after the layering and from the finally block. The contains checks and the
        // clearing below make a second call do nothing.
        if (!graph.contains(nc.node())) {
          graph.unhide(nc.node());
        }
      }
      for (EdgeCursor ec = newEdges.edges(); ec.ok(); ec.next()) {
        if (!graph.contains(ec.edge())) {
          graph.unhide(ec.edge());
        }
      }
      newNodes.clear();
      newEdges.clear();
    }

    private void removeEmptyLayers() {
      // Going backwards keeps the indices of the layers not yet visited valid after a removal.
      for (int i = layers.size() - 1; i >= 0; i--) {
        if (layers.getLayer(i).getList().isEmpty()) {
          layers.remove(i);
        }
      }
    }

    private void updateLayerIndices() {
      for (int i = 0; i < layers.size(); i++) {
        for (ListCell c = layers.getLayer(i).getList().firstCell(); c != null; c = c.succ()) {
          ((HierarchicNodeData) getNodeData((Node) c.getInfo())).layer = i;
        }
      }
    }

    /**
     * Moves the layers apart so that the edges between two layers get room for their first and last
     * segments.
     */
    private void spreadLayers() {
      double gap = edgeLayoutDescriptor.getMinimumFirstSegmentLength()
          + edgeLayoutDescriptor.getMinimumLastSegmentLength();
      // Layer i moves down by i gaps, so each pair of neighbouring layers grows by one gap. With
      // 10 + 15, layer 3 moves 75 down.
      for (int i = 1; i < layers.size(); i++) {
        for (ListCell c = layers.getLayer(i).getList().firstCell(); c != null; c = c.succ()) {
          Node v = (Node) c.getInfo();
          graph.setLocation(v, graph.getX(v), graph.getY(v) + i * gap);
        }
      }
    }

    /**
     * Orders the nodes of each layer that have a lane by the lane's index, keeping their order within a
     * lane and the places of the nodes without a lane; a sequencer may follow the sketch only.
     */
    private void orderLanes() {
      for (int i = 0; i < layers.size(); i++) {
        // The layer is sorted on a copy, which then replaces the layer's order.
        YList order = new YList(layers.getLayer(i).getList());
        List laned = new ArrayList();
        for (ListCell c = order.firstCell(); c != null; c = c.succ()) {
          if (getNodeData((Node) c.getInfo()).getSwimLaneDescriptor() != null) {
            laned.add(c.getInfo());
          }
        }
        // Collections.sort is stable, so nodes of one lane keep their order.
        java.util.Collections.sort(laned, new java.util.Comparator() {
          public int compare(Object o1, Object o2) {
            return getNodeData((Node) o1).getSwimLaneDescriptor().getComputedLaneIndex()
                - getNodeData((Node) o2).getSwimLaneDescriptor().getComputedLaneIndex();
          }
        });
        java.util.Iterator it = laned.iterator();
        // Laned nodes are written back only into cells that held a laned node, so the others keep
        // their places. For example, [a (lane 1), x, b (lane 0)] becomes [b, x, a].
        for (ListCell c = order.firstCell(); c != null; c = c.succ()) {
          if (getNodeData((Node) c.getInfo()).getSwimLaneDescriptor() != null) {
            c.setInfo(it.next());
          }
        }
        layers.getLayer(i).setNodeOrder(order);
      }
    }

    private void updatePositions() {
      for (int i = 0; i < layers.size(); i++) {
        int pos = 0;
        for (ListCell c = layers.getLayer(i).getList().firstCell(); c != null; c = c.succ()) {
          ((LayouterNodeData) getNodeData((Node) c.getInfo())).setPosition(pos++);
        }
      }
    }

    /**
     * Sets the path of every chained edge through its dummies and leads it to the end of its chain;
     * the other edges between real nodes and group proxies get their plain route.
     */
    private void routeChains() {
      for (EdgeCursor ec = chained.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        Node source = e.source();
        List segments = new ArrayList();
        Node v = e.target();
        Edge last = e;
        segments.add(e);
        // The walk follows single chain dummies down to the first node that is not a chain dummy,
        // which is the edge's real end.
        while (getNodeData(v).getType() == 1 && v.outDegree() == 1) {
          last = v.firstOutEdge();
          segments.add(last);
          v = last.target();
        }
        ((HierarchicEdgeData) getEdgeData(e)).tpc = getEdgeData(last).getTPC();
        // The chain dummies and their edges stay in the graph until removeDummies. The plans in
        // setRoute are keyed by those segment edges.
        graph.changeEdge(e, source, v);
        setRoute(e, segments);
      }
      java.util.Set done = new java.util.HashSet();
      for (EdgeCursor ec = chained.edges(); ec.ok(); ec.next()) {
        done.add(ec.edge());
      }
      // A copy, because setRoute is called while the edge set is walked.
      for (EdgeCursor ec = new EdgeList(graph.edges()).edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        if (!done.contains(e) && isEndNode(e.source()) && isEndNode(e.target())) {
          List segments = new ArrayList();
          segments.add(e);
          setRoute(e, segments);
        }
      }
    }

    /** Returns the cheapest of the port candidates, or null. */
    private PortCandidate cheapest(java.util.Collection candidates) {
      PortCandidate best = null;
      for (java.util.Iterator it = candidates == null ? null : candidates.iterator(); it != null && it.hasNext();) {
        PortCandidate c = (PortCandidate) it.next();
        // Strictly cheaper only, so of equal costs the first candidate wins. A null or empty
        // collection gives null.
        if (best == null || c.getCost() < best.getCost()) {
          best = c;
        }
      }
      return best;
    }

    /**
     * Returns the side of a candidate; one that may lie on several sides takes the top or bottom its
     * offset points to, else the given side.
     */
    private byte side(PortCandidate c, byte other) {
      int side = c.getDirection();
      if (side == PortConstraint.NORTH || side == PortConstraint.SOUTH || side == PortConstraint.EAST || side == PortConstraint.WEST) {
        return (byte) side;
      }
      // A candidate that is not fixed, or that has offset y 0, takes the given side. A fixed one
      // with y -3 lies at the top, and one with y 3 at the bottom.
      return !c.isFixed() || c.getYOffset() == 0 ? other : c.getYOffset() < 0 ? PortConstraint.NORTH : PortConstraint.SOUTH;
    }

    /** Tells whether a node is the end of a routed edge or a node of its chain. */
    private boolean isRouteNode(Node v) {
      return isEndNode(v) || getNodeData(v).getType() == 1;
    }

    /** Tells whether a node is a real node or a group proxy (the ends of routed edges). */
    private boolean isEndNode(Node v) {
      byte type = getNodeData(v).getType();
      return type == 0 || type == 15;
    }

    /**
     * Writes the index of each real node's layer, counting the layers with real nodes only, into the
     * value holders registered under {@link y.layout.hierarchic.IncrementalHierarchicLayouter#LAYER_VALUE_HOLDER_DPKEY}.
     */
    private void writeLayerIndices() {
      DataProvider holders = graph.getDataProvider(y.layout.hierarchic.IncrementalHierarchicLayouter.LAYER_VALUE_HOLDER_DPKEY);
      // A null holder provider skips the loop. Layers without real nodes take no number, so real,
      // dummy-only and real layers get 0, none and 1.
      for (int i = 0, index = 0; holders != null && i < layers.size(); i++) {
        boolean real = false;
        for (ListCell c = layers.getLayer(i).getList().firstCell(); c != null; c = c.succ()) {
          Node v = (Node) c.getInfo();
          if (getNodeData(v).getType() == 0 && holders.get(v) != null) {
            ((IntValueHolder) holders.get(v)).setValue(index);
          }
          real |= getNodeData(v).getType() == 0;
        }
        index += real ? 1 : 0;
      }
    }

    /** Moves the planned edge labels to their boxes through their label models. */
    private void placeEdgeLabels() {
      for (int i = 0; i < labels.size(); i++) {
        Object[] item = (Object[]) labels.get(i);
        Edge e = (Edge) item[0];
        y.layout.EdgeLabelLayout label = (y.layout.EdgeLabelLayout) item[1];
        YPoint corner = (YPoint) item[2];
        // Labels of edges that are no longer in the graph are skipped.
        if (!graph.contains(e)) {
          continue;
        }
        y.geom.YRectangle box = label.getBox();
        y.layout.EdgeLabelModel model = label.getLabelModel();
        y.layout.NodeLayout sl = graph.getNodeLayout(e.source());
        y.layout.NodeLayout tl = graph.getNodeLayout(e.target());
        Object param = model.createModelParameter(new y.geom.OrientedRectangle(corner.x, corner.y + box.getHeight(),
            box.getWidth(), box.getHeight()), graph.getEdgeLayout(e), sl, tl);
        label.setModelParameter(param);
        if (label instanceof y.layout.EdgeLabelLayoutImpl) {
          ((y.layout.EdgeLabelLayoutImpl) label).setOrientedBox(model.getLabelPlacement(
              new y.geom.YDimension(box.getWidth(), box.getHeight()), graph.getEdgeLayout(e), sl, tl, param));
        }
      }
    }

    /** Removes the dummies that are left and turns the reversed edges back. */
    private void removeDummies() {
      // Dummies that a step already removed are skipped.
      for (NodeCursor nc = dummies.nodes(); nc.ok(); nc.next()) {
        if (nc.node().getGraph() == graph) {
          graph.removeNode(nc.node());
        }
      }
      // A copy, because reverseRoute reverses edges while the loop runs; edges without data are
      // skipped.
      for (EdgeCursor ec = new EdgeList(graph.edges()).edges(); ec.ok(); ec.next()) {
        EdgeData d = getEdgeData(ec.edge());
        if (d != null && d.isReversed()) {
          reverseRoute(ec.edge());
        }
      }
    }

    /** The route plan of an edge between two neighbouring layers, by edge. */
    private final java.util.Map plans = new java.util.HashMap();
    /** The channels used in the gap above each layer (index 0) and below it (index i + 1). */
    private int[] channels;
    /** The room the same-layer edges of each layer take above and below it, and the edge labels below it. */
    private double[] sameAbove, sameBelow, labelBand;
    /** The placed edge labels: the edge, the label and the top left corner of its box. */
    private final List labels = new ArrayList();

    /**
     * The route plan of an edge between two neighbouring layers: its ports (relative to the centres
     * of its ends), the sides they lie on (0 for a chain node), the x where it leaves the upper layer
     * and enters the lower one, and its channels in the gaps.
     */
    final class Plan {
      YPoint sp, tp;
      byte sSide, tSide;
      double xs, xt;
      /**
       * -1 means the edge has no channel in that gap.
       */
      int gap, slot = -1, slotAbove = -1, slotBelow = -1;
      /** The labels of the edge in the gap below its source and their offsets in the label band. */
      List labels = new ArrayList();
    }

    /**
     * Plans the routes of the edges between neighbouring layers after the node placement: spreads
     * the ends on each side of a node (keeping its port border gap, and the given offset of a strong
     * port constraint), gives each horizontal segment a channel of its own in its gap, stacks the
     * integrated edge labels in the gap below the upper end of their edge, and moves the layers apart
     * until each gap holds its channels, labels and the same-layer edges beside it.
     */
    private void planRoutes() {
      int n = layers.size();
      channels = new int[n + 1];
      sameAbove = new double[n];
      sameBelow = new double[n];
      labelBand = new double[n];
      double spacing = edgeLayoutDescriptor.getMinimumDistance();
      for (EdgeCursor ec = sameLayerSupport.getSameLayerEdges().edges(); ec.ok(); ec.next()) {
        EdgeData d = getEdgeData(ec.edge());
        int l = getNodeData(ec.edge().source()).getLayer();
        // Directly connected same-layer edges (type 4) take no room above or below the layer.
        if (d != null && d.getType() != 4 && l >= 0 && l < n) {
          double[] side = d.isUpperSameLayerEdge() ? sameAbove : sameBelow;
          // The first edge on a side takes twice the spacing and each further one adds one
          // spacing; with spacing 10, three edges take 40.
          side[l] = side[l] == 0 ? 2 * spacing : side[l] + spacing;
        }
      }
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        // Only edges between neighbouring layers get a plan, which includes every segment of a
        // chain.
        if (isRouteNode(e.source()) && isRouteNode(e.target())
            && getNodeData(e.target()).getLayer() == getNodeData(e.source()).getLayer() + 1) {
          Plan p = new Plan();
          // Ports default to the centre; a chain dummy keeps that and side 0, since planPorts runs
          // at end nodes only.
          p.sp = p.tp = YPoint.ORIGIN;
          plans.put(e, p);
        }
      }
      for (int k = 0; k < n; k++) {
        for (ListCell c = layers.getLayer(k).getList().firstCell(); c != null; c = c.succ()) {
          Node v = (Node) c.getInfo();
          if (isEndNode(v)) {
            planPorts(v, c);
          }
        }
      }
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Plan p = (Plan) plans.get(ec.edge());
        if (p == null) {
          continue;
        }
        Edge e = ec.edge();
        p.gap = getNodeData(e.source()).getLayer();
        // For a port at the bottom or at a chain dummy, the route leaves at the port's x. For
        // other sides the x beside the node that planPorts stored is kept.
        p.xs = p.sSide == 0 || p.sSide == PortConstraint.SOUTH ? graph.getCenterX(e.source()) + p.sp.x : p.xs;
        p.xt = p.tSide == 0 || p.tSide == PortConstraint.NORTH ? graph.getCenterX(e.target()) + p.tp.x : p.xt;
        if (p.sSide == PortConstraint.NORTH) {
          // channels[k] is the gap above layer k, so the source layer's gap above is
          // channels[gap], the gap between the two layers is channels[gap + 1], and the gap below
          // the target layer is channels[gap + 2].
          p.slotAbove = channels[p.gap]++;
        }
        if (p.tSide == PortConstraint.SOUTH) {
          p.slotBelow = channels[p.gap + 2]++;
        }
        // An orthogonal route needs a channel only where its x changes.
        if (p.xs != p.xt && edgeLayoutDescriptor.isOrthogonallyRouted()) {
          p.slot = channels[p.gap + 1]++;
        }
        // Labels belong to the edge this segment stands for. Because the source must be an end
        // node, only the first segment of a route takes them, so each label is placed once.
        Edge original = getEdgeData(e).getAssociatedEdge() == null ? e : getEdgeData(e).getAssociatedEdge();
        y.layout.EdgeLabelLayout[] edgeLabels = integratedEdgeLabeling && isEndNode(e.source()) ? graph.getLabelLayout(original) : null;
        for (int i = 0; edgeLabels != null && i < edgeLabels.length; i++) {
          p.labels.add(new Object[]{edgeLabels[i], new Double(labelBand[p.gap])});
          // Labels are stacked with half the spacing between them; the value stored is each
          // label's offset from the band's top.
          labelBand[p.gap] += edgeLabels[i].getBox().getHeight() + spacing * 0.5;
        }
      }
      double shift = 0;
      for (int k = 1; k < n; k++) {
        // With first and last segment length 10, no same-layer edges or labels, 2 channels and
        // spacing 5, the gap needs 10 + 10 + 3 * 5 = 35.
        double need = Math.max(edgeLayoutDescriptor.getMinimumFirstSegmentLength(), sameBelow[k - 1]) + labelBand[k - 1]
            + Math.max(edgeLayoutDescriptor.getMinimumLastSegmentLength(), sameAbove[k])
            + (channels[k] == 0 ? 0 : (channels[k] + 1) * spacing);
        // Layer k-1 has already moved, and layer k is measured as if moved by the shift so far. A
        // gap of 20 where 35 is needed adds 15 to the shift, which all later layers then carry as
        // well.
        shift += Math.max(0, need - (layerTop(k) + shift - layerBottom(k - 1)));
        for (ListCell c = layers.getLayer(k).getList().firstCell(); c != null; c = c.succ()) {
          Node v = (Node) c.getInfo();
          graph.setLocation(v, graph.getX(v), graph.getY(v) + shift);
        }
      }
    }

    /**
     * Plans the ports of the edges between the node and its neighbouring layers: the ends on each
     * side are spread in the order of their other ends, a port constraint chooses the side.
     */
    private void planPorts(Node v, ListCell cell) {
      List[] sides = {new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList()};
      for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        boolean source = e.source() == v;
        Plan p = (Plan) plans.get(e);
        if (p == null) {
          continue;
        }
        PortConstraint pc = source ? getEdgeData(e).getSPC() : getEdgeData(e).getTPC();
        // Without a side constraint an edge leaves at the bottom of its source and enters at the
        // top of its target.
        byte side = pc == null || pc.isAtAnySide() ? (source ? PortConstraint.SOUTH : PortConstraint.NORTH) : pc.getSide();
        // The order north, east, south, west gives the index passed to getPortBorderGapRatio.
        int index = side == PortConstraint.NORTH ? 0 : side == PortConstraint.EAST ? 1 : side == PortConstraint.SOUTH ? 2 : 3;
        sides[index].add(e);
        if (source) {
          p.sSide = side;
        } else {
          p.tSide = side;
        }
      }
      final Node node = v;
      for (int index = 0; index < 4; index++) {
        List list = sides[index];
        java.util.Collections.sort(list, new java.util.Comparator() {
          public int compare(Object o1, Object o2) {
            // Ends are ordered by the x of their other ends so the edges do not cross at the node.
            return Double.compare(graph.getCenterX(((Edge) o1).opposite(node)), graph.getCenterX(((Edge) o2).opposite(node)));
          }
        });
        boolean horizontal = index % 2 == 0;
        double length = horizontal ? graph.getWidth(v) : graph.getHeight(v);
        NodeLayoutDescriptor descriptor = getNodeData(v).getNodeLayoutDescriptor();
        double r = (descriptor == null ? nodeLayoutDescriptor : descriptor).getPortBorderGapRatio(index);
        // With width 100, 3 ends and ratio 0.5, the step is 100 / 3 and the offsets are -33.3, 0
        // and 33.3. A single end sits at the centre.
        double step = list.size() < 2 ? 0 : length / (list.size() - 1 + 2 * r);
        for (int i = 0; i < list.size(); i++) {
          Edge e = (Edge) list.get(i);
          boolean source = e.source() == v;
          Plan p = (Plan) plans.get(e);
          double offset = list.size() < 2 ? 0 : -length * 0.5 + (r + i) * step;
          PortConstraint pc = source ? getEdgeData(e).getSPC() : getEdgeData(e).getTPC();
          if (pc != null && pc.isStrong()) {
            Edge original = getEdgeData(e).getAssociatedEdge() == null ? e : getEdgeData(e).getAssociatedEdge();
            HierarchicEdgeData od = (HierarchicEdgeData) getEdgeData(original);
            // A reversed edge's source here is its target in the input, so the input port of the
            // other end is taken.
            YPoint in = source != od.isReversed() ? od.inputSource : od.inputTarget;
            offset = in == null ? 0 : horizontal ? in.x : in.y;
          }
          double dx = horizontal ? offset : (index == 1 ? 0.5 : -0.5) * graph.getWidth(v);
          double dy = horizontal ? (index == 0 ? -0.5 : 0.5) * graph.getHeight(v) : offset;
          YPoint port = new YPoint(dx, dy);
          double other = graph.getCenterX(e.opposite(v));
          // East and west sides fix the direction. At the top or bottom the route turns toward the
          // other end, and to the east on equal x.
          boolean east = index == 1 || index != 3 && other >= graph.getCenterX(v);
          // This is computed for every end but read only for ends not on the side facing the other
          // layer (see planRoutes).
          double beside = besideX(v, cell, east, source);
          if (source) {
            p.sp = port;
            p.xs = beside;
          } else {
            p.tp = port;
            p.xt = beside;
          }
        }
      }
    }

    /**
     * Returns the x beside the node where a route passes its layer: halfway to the next node on that
     * side, at most the minimum first (last) segment length away from the node.
     */
    private double besideX(Node v, ListCell cell, boolean east, boolean source) {
      // At least 5, cut to half the free space to the next node so routes from facing sides do not
      // meet. A length of 20 with 30 free gives 15.
      double len = Math.max(5, source ? edgeLayoutDescriptor.getMinimumFirstSegmentLength()
          : edgeLayoutDescriptor.getMinimumLastSegmentLength());
      double x = east ? graph.getX(v) + graph.getWidth(v) : graph.getX(v);
      ListCell next = east ? cell.succ() : cell.pred();
      if (next != null) {
        Node w = (Node) next.getInfo();
        double free = east ? graph.getX(w) - x : x - graph.getX(w) - graph.getWidth(w);
        len = Math.min(len, free * 0.5);
      }
      return east ? x + len : x - len;
    }

    /** Returns the top of the nodes of the layer. */
    private double layerTop(int k) {
      // An empty layer gives MAX_VALUE here and -MAX_VALUE from layerBottom, which callers test
      // with top > bottom.
      double top = Double.MAX_VALUE;
      for (ListCell c = layers.getLayer(k).getList().firstCell(); c != null; c = c.succ()) {
        top = Math.min(top, graph.getY((Node) c.getInfo()));
      }
      return top;
    }

    /** Returns the bottom of the nodes of the layer. */
    private double layerBottom(int k) {
      double bottom = -Double.MAX_VALUE;
      for (ListCell c = layers.getLayer(k).getList().firstCell(); c != null; c = c.succ()) {
        Node v = (Node) c.getInfo();
        bottom = Math.max(bottom, graph.getY(v) + graph.getHeight(v));
      }
      return bottom;
    }

    /**
     * Returns the y of the given channel in the gap below layer k (above layer k + 1): the channels
     * are spread between the minimum first and last segments and the same-layer edges beside them;
     * above the first and below the last layer they are stacked.
     */
    private double channelY(int k, int slot) {
      double spacing = edgeLayoutDescriptor.getMinimumDistance();
      double first = edgeLayoutDescriptor.getMinimumFirstSegmentLength();
      double last = edgeLayoutDescriptor.getMinimumLastSegmentLength();
      if (k < 0) {
        return layerTop(0) - Math.max(first, sameAbove[0]) - slot * spacing;
      }
      if (k >= layers.size() - 1) {
        return layerBottom(k) + Math.max(last, sameBelow[k]) + slot * spacing;
      }
      double lo = layerBottom(k) + Math.max(first, sameBelow[k]) + labelBand[k];
      double hi = layerTop(k + 1) - Math.max(last, sameAbove[k + 1]);
      // With lo 100, hi 140 and 3 channels, slots 0, 1 and 2 lie at 110, 120 and 130.
      return lo + (hi - lo) * (slot + 1) / (channels[k + 1] + 1);
    }

    /**
     * Sets the path of a downward edge along its planned segments (the edge, or the edges of its
     * chain): orthogonal routes run vertically through the layers and change their x in their
     * channels between the layers; polyline routes pass each layer vertically over its full height
     * and bend in the gaps. Constrained ends leave their side beside the node.
     */
    private void setRoute(Edge e, List segments) {
      EdgeLayout el = graph.getEdgeLayout(e);
      Node s = e.source();
      Node t = e.target();
      Plan first = (Plan) plans.get(segments.get(0));
      Plan last = (Plan) plans.get(segments.get(segments.size() - 1));
      el.clearPoints();
      // An edge without a plan for both ends keeps no bends.
      if (first == null || last == null) {
        return;
      }
      boolean orthogonal = edgeLayoutDescriptor.isOrthogonallyRouted();
      el.setSourcePoint(first.sp);
      el.setTargetPoint(last.tp);
      YPoint sp = new YPoint(graph.getCenterX(s) + first.sp.x, graph.getCenterY(s) + first.sp.y);
      YPoint tp = new YPoint(graph.getCenterX(t) + last.tp.x, graph.getCenterY(t) + last.tp.y);
      int ls = first.gap;
      int lt = last.gap + 1;
      List pts = new ArrayList();
      // A source port at the top rises to its channel above the layer and then runs to the x
      // beside the node.
      if (first.sSide == PortConstraint.NORTH) {
        double y = channelY(ls - 1, first.slotAbove);
        pts.add(new YPoint(sp.x, y));
        pts.add(new YPoint(first.xs, y));
      } else if (first.sSide != PortConstraint.SOUTH) {
        pts.add(new YPoint(first.xs, sp.y));
      }
      double band = layerBottom(ls) + Math.max(edgeLayoutDescriptor.getMinimumFirstSegmentLength(), sameBelow[ls]);
      for (int i = 0; i < first.labels.size(); i++) {
        Object[] label = (Object[]) first.labels.get(i);
        // The label's top left corner lies 2 right of the route, at its offset in the band below
        // the layer.
        labels.add(new Object[]{e, label[0], new YPoint(first.xs + 2, band + ((Double) label[1]).doubleValue())});
      }
      if (!orthogonal) {
        pts.add(new YPoint(first.xs, layerBottom(ls)));
        if (!first.labels.isEmpty()) {
          pts.add(new YPoint(first.xs, band + labelBand[ls]));
        }
      }
      double x = first.xs;
      for (int i = 0; i < segments.size(); i++) {
        Plan p = (Plan) plans.get(segments.get(i));
        if (p == null) {
          continue;
        }
        // No bend pair is added where the x stays the same.
        if (orthogonal && p.slot >= 0 && x != p.xt) {
          double y = channelY(p.gap, p.slot);
          pts.add(new YPoint(x, y));
          pts.add(new YPoint(p.xt, y));
        }
        x = p.xt;
        if (!orthogonal) {
          pts.add(new YPoint(x, layerTop(p.gap + 1)));
          if (i < segments.size() - 1) {
            pts.add(new YPoint(x, layerBottom(p.gap + 1)));
          }
        }
      }
      if (last.tSide == PortConstraint.SOUTH) {
        double y = channelY(lt, last.slotBelow);
        pts.add(new YPoint(last.xt, y));
        pts.add(new YPoint(tp.x, y));
      } else if (last.tSide != PortConstraint.NORTH) {
        pts.add(new YPoint(last.xt, tp.y));
      }
      YPoint prev = sp;
      for (int i = 0; i < pts.size(); i++) {
        YPoint p = (YPoint) pts.get(i);
        // Repeated points are dropped, and so is a last point equal to the target port.
        if (!p.equals(prev) && !(i == pts.size() - 1 && p.equals(tp))) {
          el.addPoint(p.x, p.y);
          prev = p;
        }
      }
    }

    /** Turns a reversed edge back and its path with it. */
    private void reverseRoute(Edge e) {
      EdgeLayout el = graph.getEdgeLayout(e);
      // The ports are read before reverseEdge and set swapped afterwards, so each port stays at
      // the node it was at.
      YPoint sp = el.getSourcePoint();
      YPoint tp = el.getTargetPoint();
      List pts = new ArrayList();
      for (int i = el.pointCount() - 1; i >= 0; i--) {
        pts.add(el.getPoint(i));
      }
      graph.reverseEdge(e);
      el.clearPoints();
      for (int i = 0; i < pts.size(); i++) {
        YPoint p = (YPoint) pts.get(i);
        el.addPoint(p.x, p.y);
      }
      el.setSourcePoint(tp);
      el.setTargetPoint(sp);
    }

    /**
     * Routes the same-layer edges: those to be connected directly go straight from side to side,
     * the others get their channel above or below their layer from the same-layer edge support.
     */
    private void routeSameLayerEdges() {
      java.util.Set seen = new java.util.HashSet();
      EdgeList direct = new EdgeList();
      for (EdgeCursor ec = sameLayerSupport.getSameLayerEdges().edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        // Each edge is routed once even if the list holds it twice.
        if (!seen.add(e)) {
          continue;
        }
        boolean hidden = !graph.contains(e);
        // A hidden edge is shown only to write its layout and then hidden again.
        if (hidden) {
          graph.unhide(e);
        }
        EdgeData d = getEdgeData(e);
        EdgeLayout el = graph.getEdgeLayout(e);
        el.clearPoints();
        if (d.getType() == 4) {
          direct.add(e);
        } else {
          double side = d.isUpperSameLayerEdge() ? -0.5 : 0.5;
          setSameLayerPort(e, true, d.getSPC(), side);
          setSameLayerPort(e, false, d.getTPC(), side);
        }
        if (hidden) {
          graph.hide(e);
        }
      }
      for (int i = 0; i < layers.size(); i++) {
        Layer layer = layers.getLayer(i);
        double top = layerTop(i);
        double bottom = layerBottom(i);
        // Empty layers have no top or bottom to route against.
        if (top > bottom) {
          continue;
        }
        for (int k = 0; k < 2; k++) {
          boolean upper = k == 0;
          ClusterBorder border = new ClusterBorder();
          border.setEnabled(true);
          border.setOffset(0);
          border.setBase(upper ? top : bottom);
          // The bends are computed before finish and the routes after it, in this order for each
          // side.
          sameLayerSupport.computeSameLayerBends(graph, border, layer, this, upper, 0);
          border.finish();
          sameLayerSupport.routeSameLayerEdges(graph, border, layer, this, upper, 0);
        }
      }
      sameLayerSupport.restoreSameLayerEdges(graph);
      // parallel edges share the height of the lower end between them
      java.util.Map parallel = new java.util.HashMap();
      for (EdgeCursor ec = direct.edges(); ec.ok(); ec.next()) {
        // The key is an unordered pair, so a to b and b to a count as parallel.
        Object pair = new java.util.HashSet(java.util.Arrays.asList(new Node[]{ec.edge().source(), ec.edge().target()}));
        List list = (List) parallel.get(pair);
        if (list == null) {
          parallel.put(pair, list = new ArrayList());
        }
        list.add(ec.edge());
      }
      for (java.util.Iterator it = parallel.values().iterator(); it.hasNext();) {
        List list = (List) it.next();
        for (int i = 0; i < list.size(); i++) {
          Edge e = (Edge) list.get(i);
          double h = Math.min(graph.getHeight(e.source()), graph.getHeight(e.target()));
          // With 2 parallel edges and height 30, they run 5 above and 5 below the centres.
          routeDirectly(e, h * ((i + 1.0) / (list.size() + 1) - 0.5));
        }
      }
    }

    /**
     * Sets the port of a same-layer edge: at the east or west side if constrained so (with a first
     * bend beside the node), else at the top (side -0.5) or bottom (0.5) of the node.
     */
    private void setSameLayerPort(Edge e, boolean source, PortConstraint pc, double side) {
      Node v = source ? e.source() : e.target();
      EdgeLayout el = graph.getEdgeLayout(e);
      double len = source ? edgeLayoutDescriptor.getMinimumFirstSegmentLength()
          : edgeLayoutDescriptor.getMinimumLastSegmentLength();
      if (pc != null && (pc.isAtEast() || pc.isAtWest())) {
        double dx = (pc.isAtEast() ? 0.5 : -0.5) * graph.getWidth(v);
        YPoint p = new YPoint(dx, 0);
        // The bend lies the minimum first (last) segment length beside the node, at its centre's
        // height.
        double x = graph.getCenterX(v) + dx + (pc.isAtEast() ? len : -len);
        if (source) {
          el.setSourcePoint(p);
          el.addPoint(x, graph.getCenterY(v));
        } else {
          el.setTargetPoint(p);
          el.addPoint(x, graph.getCenterY(v));
        }
      } else if (source) {
        el.setSourcePoint(new YPoint(0, side * graph.getHeight(v)));
      } else {
        el.setTargetPoint(new YPoint(0, side * graph.getHeight(v)));
      }
    }

    /**
     * Routes a same-layer edge straight from the side of one end to the facing side of the other, the
     * given distance below the centres.
     */
    private void routeDirectly(Edge e, double dy) {
      EdgeLayout el = graph.getEdgeLayout(e);
      EdgeData d = getEdgeData(e);
      Node s = e.source();
      Node t = e.target();
      // Without a constraint the edge leaves the source's east side and enters the target's west
      // side.
      double sdx = d.getSPC() != null && d.getSPC().isAtWest() ? -0.5 : 0.5;
      double tdx = d.getTPC() != null && d.getTPC().isAtEast() ? 0.5 : -0.5;
      el.clearPoints();
      el.setSourcePoint(new YPoint(sdx * graph.getWidth(s), dy));
      el.setTargetPoint(new YPoint(tdx * graph.getWidth(t), dy));
      double sx = graph.getCenterX(s) + sdx * graph.getWidth(s);
      double tx = graph.getCenterX(t) + tdx * graph.getWidth(t);
      // Orthogonal routes between ends at different heights bend twice, at the x halfway between
      // the sides.
      if (edgeLayoutDescriptor.isOrthogonallyRouted() && graph.getCenterY(s) != graph.getCenterY(t)) {
        el.addPoint((sx + tx) * 0.5, graph.getCenterY(s) + dy);
        el.addPoint((sx + tx) * 0.5, graph.getCenterY(t) + dy);
      }
    }

    /**
     * Puts a begin (type 12) and an end (type 13) border node of each group into each layer of the
     * group's range, in the group's first and last lane.
     */
    private void createGroupBorderNodes() {
      for (NodeCursor nc = groupNodes.nodes(); nc.ok(); nc.next()) {
        Node group = nc.node();
        GroupInfo info = support.getGroupInfo(group);
        // A group without layers gets no border nodes.
        if (info == null || info.minLayer == null || info.maxLayer == null) {
          continue;
        }
        for (int k = info.minLayer.getIndex(); k <= info.maxLayer.getIndex(); k++) {
          for (int t = 12; t <= 13; t++) {
            LayouterNodeData d = newNode((byte) t, k);
            d.associatedNode = group;
            d.groupNode = group;
            // The begin node goes into the group's lowest lane and the end node into its highest.
            d.laneDescriptor = t == 12 ? support.getMinSwimLane(group) : support.getMaxSwimLane(group);
          }
        }
      }
    }

    /**
     * Moves the begin border node of each group to the front and the end border node to the back of
     * the group's items in each layer, and writes the resulting order into the layers.
     */
    private void orderGroupBorders() {
      if (!support.isActive()) {
        return;
      }
      GroupInfo root = support.getGroupInfo(null);
      for (int k = 0; k < layers.size(); k++) {
        for (NodeCursor nc = groupNodes.nodes(); nc.ok(); nc.next()) {
          LayerItemList items = support.getGroupInfo(nc.node()).layerItems(k);
          for (ListCell c = items.firstCell(); c != null;) {
            // The successor is read before the cell is moved to an end of the list.
            ListCell next = c.succ();
            Object o = c.getInfo();
            if (o instanceof Node) {
              byte type = getNodeData((Node) o).getType();
              if (type == 12) {
                items.removeCell(c);
                items.addFirst(o);
              } else if (type == 13) {
                items.removeCell(c);
                items.addLast(o);
              }
            }
            c = next;
          }
        }
        Layer layer = layers.getLayer(k);
        root.writeLayerOrder(k, layer.getList().firstCell());
        // writeLayerOrder has already reordered the layer's own list; setNodeOrder returns at once
        // when given that list.
        layer.setNodeOrder(layer.getList());
      }
    }

    /**
     * Lets the box of each group reach down over the nodes of its last layer (the height of its
     * stretched border node there) plus its bottom inset.
     */
    private void coverLastGroupLayers() {
      for (NodeCursor nc = groupNodes.nodes(); nc.ok(); nc.next()) {
        Node group = nc.node();
        GroupInfo info = support.getGroupInfo(group);
        if (info == null || info.lastInnerLayer == null) {
          continue;
        }
        for (ListCell c = info.lastInnerLayer.getList().firstCell(); c != null; c = c.succ()) {
          Node v = (Node) c.getInfo();
          NodeData d = getNodeData(v);
          if (d.getType() == 12 && d.getGroupNode() == group) {
            y.geom.YInsets insets = support.getGroupInsets(group);
            // The height of the begin border node is the one stretched to its layer, so the box
            // reaches down over that layer's nodes.
            info.bottomSpace = (insets == null ? 0 : insets.bottom) + graph.getHeight(v);
          }
        }
      }
    }

    /** Returns the rows of the grid in the order of their indices. */
    private List sortedRows(PartitionGrid grid) {
      List rows = new ArrayList(grid.getRows());
      java.util.Collections.sort(rows, new java.util.Comparator() {
        public int compare(Object o1, Object o2) {
          return ((RowDescriptor) o1).getIndex() - ((RowDescriptor) o2).getIndex();
        }
      });
      return rows;
    }

    /** Returns the row of a node's partition cell (the first row without a cell). */
    private RowDescriptor rowOf(Node v, DataProvider cellDp, List rows) {
      PartitionCellId cell = cellDp == null ? null : (PartitionCellId) cellDp.get(v);
      RowDescriptor row = cell == null ? null : cell.getRow();
      // A node without a cell or row belongs to the first row.
      return row == null ? (RowDescriptor) rows.get(0) : row;
    }

    /**
     * Rebuilds the layering row by row: the layers of each row of the partition grid keep their
     * relative order and come below all layers of the rows before it.
     */
    private void stackGridRows(PartitionGrid grid) {
      List rows = sortedRows(grid);
      if (rows.isEmpty()) {
        return;
      }
      DataProvider cellDp = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
      LayersImpl stacked = new LayersImpl();
      stacked.data = this;
      for (int r = 0; r < rows.size(); r++) {
        RowDescriptor row = (RowDescriptor) rows.get(r);
        int min = Integer.MAX_VALUE;
        // A row with no nodes keeps min MAX_VALUE and max -1 and gets no layers.
        int max = -1;
        for (int i = 0; i < layers.size(); i++) {
          for (ListCell c = layers.getLayer(i).getList().firstCell(); c != null; c = c.succ()) {
            if (rowOf((Node) c.getInfo(), cellDp, rows) == row) {
              min = Math.min(min, i);
              max = Math.max(max, i);
            }
          }
        }
        // Each layer in the row's range is copied with only the row's nodes. A layer holding nodes
        // of two rows thus becomes one layer in each row, and the later row's layers all lie below
        // the earlier row's.
        for (int i = min; i <= max; i++) {
          Layer source = layers.getLayer(i);
          Layer l = stacked.insert(source.getType(), stacked.size());
          rowOfLayer.put(l, row);
          for (ListCell c = source.getList().firstCell(); c != null; c = c.succ()) {
            if (rowOf((Node) c.getInfo(), cellDp, rows) == row) {
              // Adding to the new layering sets each node's layer index to its new layer.
              l.add((Node) c.getInfo());
            }
          }
        }
      }
      layers = stacked;
    }

    /**
     * Sets the computed position and height of each grid row from the nodes of its layers plus its
     * insets; the rows are stacked without gaps, and the layers of a row that would reach into the
     * row above are moved down.
     */
    private void assignRowGeometry(PartitionGrid grid) {
      List rows = sortedRows(grid);
      // NaN marks that no row has been placed yet.
      double prevEnd = Double.NaN;
      for (int r = 0; r < rows.size(); r++) {
        RowDescriptor row = (RowDescriptor) rows.get(r);
        int first = -1;
        double top = Double.MAX_VALUE;
        double bottom = -Double.MAX_VALUE;
        for (int i = 0; i < layers.size(); i++) {
          Layer l = layers.getLayer(i);
          if (rowOfLayer.get(l) != row) {
            continue;
          }
          if (first < 0) {
            first = i;
          }
          for (ListCell c = l.getList().firstCell(); c != null; c = c.succ()) {
            Node v = (Node) c.getInfo();
            top = Math.min(top, graph.getY(v));
            bottom = Math.max(bottom, graph.getY(v) + graph.getHeight(v));
          }
        }
        double start;
        // An empty row gets its minimum height right after the previous row, or at 0 if it is the
        // first.
        if (top > bottom) {
          start = Double.isNaN(prevEnd) ? 0 : prevEnd;
          row.setComputedPosition(start);
          row.setComputedHeight(row.getMinimumHeight());
          prevEnd = start + row.getMinimumHeight();
          continue;
        }
        double wanted = top - row.getTopInset();
        if (!Double.isNaN(prevEnd) && wanted < prevEnd) {
          // All layers from the row's first one on move down, so later rows keep their distance to
          // it.
          double shift = prevEnd - wanted;
          for (int i = first; i < layers.size(); i++) {
            for (ListCell c = layers.getLayer(i).getList().firstCell(); c != null; c = c.succ()) {
              Node v = (Node) c.getInfo();
              graph.setLocation(v, graph.getX(v), graph.getY(v) + shift);
            }
          }
          bottom += shift;
        }
        start = Double.isNaN(prevEnd) ? wanted : prevEnd;
        // The row's height is the larger of its minimum height and its content plus the bottom
        // inset, measured from its start.
        double height = Math.max(row.getMinimumHeight(), bottom + row.getBottomInset() - start);
        row.setComputedPosition(start);
        row.setComputedHeight(height);
        prevEnd = start + height;
      }
    }

    /** Routes a self-loop around the upper right corner of its node. */
    private void routeSelfLoop(Edge e) {
      EdgeLayout el = graph.getEdgeLayout(e);
      Node v = e.source();
      double w = graph.getWidth(v);
      double h = graph.getHeight(v);
      double d = edgeLayoutDescriptor.getMinimumDistance();
      el.clearPoints();
      // The loop leaves the top a quarter width right of the centre and enters the east side a
      // quarter height above the centre. Its three bends lie the minimum distance outside the
      // node.
      el.setSourcePoint(new YPoint(w * 0.25, -h * 0.5));
      el.setTargetPoint(new YPoint(w * 0.5, -h * 0.25));
      el.addPoint(graph.getCenterX(v) + w * 0.25, graph.getY(v) - d);
      el.addPoint(graph.getX(v) + w + d, graph.getY(v) - d);
      el.addPoint(graph.getX(v) + w + d, graph.getCenterY(v) - h * 0.25);
    }

    private LayouterNodeData newNode(byte type, int layer) {
      Node v = graph.createNode();
      LayouterNodeData d = new LayouterNodeData(type);
      d.layer = layer;
      d.hint = new Hint((byte) 0);
      nodeData.set(v, d);
      dummies.add(v);
      // Dummies have no size, so they take no room when their layer is measured.
      graph.setSize(v, 0, 0);
      layers.getLayer(layer).add(v);
      // Callers read the created node from lastNode, since the method returns the node data.
      lastNode = v;
      return d;
    }

    private Node lastNode;

    private LayouterEdgeData newEdgeData(Edge e, Edge original, byte type) {
      LayouterEdgeData d = new LayouterEdgeData(type);
      EdgeData od = original == null ? null : getEdgeData(original);
      // A dummy takes the original edge's descriptor, or the layouter's when there is none.
      d.descriptor = od == null ? edgeLayoutDescriptor : od.getEdgeLayoutDescriptor();
      d.associatedEdge = original;
      edgeData.set(e, d);
      return d;
    }

    public Edge createDummyEdge(Node source, Node target, Edge original, boolean sourceEnd, boolean targetEnd) {
      Edge e = graph.createEdge(source, target);
      LayouterEdgeData d = newEdgeData(e, original, (byte) 0);
      // The original must have data whenever an end flag is set, since its constraints are read.
      EdgeData od = getEdgeData(original);
      if (sourceEnd) {
        d.spc = od.getSPC();
      }
      if (targetEnd) {
        d.tpc = od.getTPC();
      }
      return e;
    }

    public Edge createReverseDummyEdge(Node source, Node target, Edge original, boolean sourceEnd, boolean targetEnd) {
      Edge e = graph.createEdge(source, target);
      LayouterEdgeData d = newEdgeData(e, original, (byte) 0);
      d.reversed = true;
      EdgeData od = getEdgeData(original);
      // The edge runs opposite to the original, so the source takes the target's constraint and
      // the target the source's.
      if (sourceEnd) {
        d.spc = od.getTPC();
      }
      if (targetEnd) {
        d.tpc = od.getSPC();
      }
      return e;
    }

    public Edge createGroupBorderEdge(Node source, Node target) {
      Edge e = graph.createEdge(source, target);
      newEdgeData(e, null, (byte) 6);
      return e;
    }

    public Node createConnectorProxyForGroup(Node groupNode, GroupInfo groupInfo, Layer layer, Edge edge) {
      LayouterNodeData d = newNode((byte) 15, layer.getIndex());
      // newNode put the proxy into this run's layer with that index; it moves into the given
      // layer, which sets its layer index from that layer's owner.
      layers.getLayer(layer.getIndex()).remove(lastNode);
      layer.add(lastNode);
      d.associatedNode = groupNode;
      d.groupNode = groupNode;
      d.associatedEdge = edge;
      return lastNode;
    }

    /**
     * Puts an edge into the layering: an edge within one layer becomes a same-layer edge (and null is
     * returned), an upward edge is reversed, and an edge spanning several layers is led through a
     * chain of dummies. Returns the edges of the chain, the given edge first.
     */
    public EdgeList insertEdge(Edge e) {
      if (!graph.contains(e)) {
        // an edge of a node inserted incrementally
        graph.unhide(e);
      }
      int ls = getNodeData(e.source()).getLayer();
      int lt = getNodeData(e.target()).getLayer();
      if (ls == lt) {
        sameLayerSupport.addSameLayerEdge(graph, e);
        return null;
      }
      if (ls > lt) {
        // reversed is toggled, so an edge reversed twice counts as not reversed; the constraints
        // are swapped with the ends.
        graph.reverseEdge(e);
        HierarchicEdgeData d = (HierarchicEdgeData) getEdgeData(e);
        d.reversed = !d.reversed;
        PortConstraint pc = d.spc;
        d.spc = d.tpc;
        d.tpc = pc;
        int tmp = ls;
        ls = lt;
        lt = tmp;
      }
      EdgeList chain = new EdgeList();
      chain.add(e);
      if (lt - ls > 1) {
        Node target = e.target();
        Node prev = null;
        for (int l = ls + 1; l < lt; l++) {
          LayouterNodeData d = newNode((byte) 1, l);
          d.associatedEdge = e;
          // Each dummy takes the lane of the nearer end, the source on a tie. From layer 0 to 4,
          // the dummies in layers 1 and 2 take the source's lane and the one in layer 3 the
          // target's.
          d.laneDescriptor = getNodeData(l - ls <= lt - l ? e.source() : target).getSwimLaneDescriptor();
          Node v = lastNode;
          if (prev == null) {
            // The edge itself becomes the first segment by ending at the first dummy.
            graph.changeEdge(e, e.source(), v);
          } else {
            chain.add(createDummyEdge(prev, v, e, false, false));
          }
          prev = v;
        }
        // The last segment carries the target constraint, and the edge, which no longer ends at
        // the target, drops it. routeChains moves it back.
        chain.add(createDummyEdge(prev, target, e, false, true));
        ((HierarchicEdgeData) getEdgeData(e)).tpc = null;
        chained.add(e);
      }
      return chain;
    }

    public void registerSameLayerEdge(Edge e) {
      // An edge is registered once, even if reported twice.
      if (!sameLayerEdges.contains(e)) {
        sameLayerEdges.add(e);
        ((LayouterNodeData) getNodeData(e.source())).addSameLayerEdge(e);
        ((LayouterNodeData) getNodeData(e.target())).addSameLayerEdge(e);
      }
    }

    public void setDirectlyConnectSameLayerEdge(Edge e) {
      ((HierarchicEdgeData) getEdgeData(e)).type = 4;
    }

    public void setTemporaryPortConstraint(Edge e, boolean source, PortConstraint pc) {
      ((HierarchicEdgeData) getEdgeData(e)).setPortConstraint(source, pc);
    }
  }

  /**
   * An incremental hint: type 0 (none), 4, 5 or 6.
   */
  static final class Hint implements NodeData.IncrementalHint {
    private final byte type;

    Hint(byte type) {
      this.type = type;
    }

    /** Returns the type of the hint. */
    public byte getType() {
      return type;
    }
  }

  /**
   * The layers of a run.
   */
  final class LayersImpl implements Layers {
    private final ArrayList list = new ArrayList();
    // the data of the run that owns these layers (null for other instances)
    LayoutDataProvider data;

    /** Returns the number of layers. */
    public int size() {
      return list.size();
    }

    /** Returns the layer at the index. */
    public Layer getLayer(int index) {
      return (Layer) list.get(index);
    }

    /** Inserts a new layer at the index. */
    public Layer insert(byte type, int index) {
      LayerImpl l = new LayerImpl(this, type);
      list.add(index, l);
      return l;
    }

    /** Removes the layer at the index. */
    public void remove(int index) {
      list.remove(index);
    }

    /** Returns a new empty layering. */
    public Layers createInstance() {
      return new LayersImpl();
    }

    int indexOf(LayerImpl layer) {
      return list.indexOf(layer);
    }
  }

  /**
   * One layer of a run.
   */
  static final class LayerImpl implements Layer {
    private final LayersImpl owner;
    private final byte type;
    private final NodeList nodes = new NodeList();

    LayerImpl(LayersImpl owner, byte type) {
      this.owner = owner;
      this.type = type;
    }

    /** Returns the live node list. */
    public NodeList getList() {
      return nodes;
    }

    /** Returns the type of the layer. */
    public byte getType() {
      return type;
    }

    /** Returns the index of the layer. */
    public int getIndex() {
      // The index is looked up each time, so it is -1 once the layer was removed and follows
      // insertions and removals of other layers.
      return owner.indexOf(this);
    }

    /** Appends a node; in the layers of a run its layout data then gets the index of this layer. */
    public void add(Node node) {
      nodes.add(node);
      if (owner.data != null) {
        ((HierarchicNodeData) owner.data.getNodeData(node)).layer = getIndex();
      }
    }

    /** Removes a node. */
    public void remove(Node node) {
      nodes.remove(node);
    }

    /** Replaces the order of the nodes. */
    public void setNodeOrder(YList order) {
      // Without this check, clear would empty the list before it was copied.
      if (order == nodes) {
        return;
      }
      nodes.clear();
      for (ListCell c = order.firstCell(); c != null; c = c.succ()) {
        nodes.add(c.getInfo());
      }
    }
  }

  /**
   * The layout data of a node.
   */
  public static class HierarchicNodeData implements NodeData {
    byte type;
    /**
     * -1 until the node is added to a layer of a run.
     */
    int layer = -1;
    int position = -1;
    Node groupNode;
    Node associatedNode;
    Edge associatedEdge;
    YList sameLayerEdges;
    SwimLaneDescriptor laneDescriptor;
    NodeLayoutDescriptor nodeLayoutDescriptor;
    Object groupId;
    NodeData.IncrementalHint hint;

    HierarchicNodeData(byte type) {
      this.type = type;
    }

    /** Returns the type of the node. */
    public byte getType() {
      return type;
    }

    /** Returns the index of the node's layer. */
    public int getLayer() {
      return layer;
    }

    /** Returns the position of the node in its layer. */
    public int getPosition() {
      return position;
    }

    /** Returns the group node the node belongs to. */
    public Node getGroupNode() {
      return groupNode;
    }

    /** Sets the group node the node belongs to. */
    public void setGroupNode(Node groupNode) {
      this.groupNode = groupNode;
    }

    /** Returns the node this node stands for. */
    public Node getAssociatedNode() {
      return associatedNode;
    }

    /** Returns the edge this node belongs to. */
    public Edge getAssociatedEdge() {
      return associatedEdge;
    }

    /** Returns the number of same-layer edges at the node. */
    public int sameLayerEdgeCount() {
      return sameLayerEdges == null ? 0 : sameLayerEdges.size();
    }

    /** Returns the first cell of the list of same-layer edges. */
    public ListCell getFirstSameLayerEdgeCell() {
      return sameLayerEdges == null ? null : sameLayerEdges.firstCell();
    }

    /** Returns the swim lane of the node. */
    public SwimLaneDescriptor getSwimLaneDescriptor() {
      return laneDescriptor;
    }

    /** Sets the swim lane of the node. */
    public void setSwimLaneDescriptor(SwimLaneDescriptor descriptor) {
      this.laneDescriptor = descriptor;
    }

    /** Returns the layout descriptor of the node. */
    public NodeLayoutDescriptor getNodeLayoutDescriptor() {
      return nodeLayoutDescriptor;
    }

    /** Returns the group id of the node. */
    public Object getGroupId() {
      return groupId;
    }

    /** Returns the incremental hint of the node. */
    public NodeData.IncrementalHint getIncrementalHint() {
      return hint;
    }
  }

  /**
   * Node data that can drop a same-layer edge.
   */
  static class SameLayerEdgeNodeData extends HierarchicNodeData {
    SameLayerEdgeNodeData(byte type) {
      super(type);
    }

    /** Removes a cell of the same-layer edge list. */
    void removeSameLayerEdgeCell(ListCell cell) {
      sameLayerEdges.removeCell(cell);
    }
  }

  /**
   * Node data of group border nodes (the associated node is the group).
   */
  static class BorderNodeData extends SameLayerEdgeNodeData {
    BorderNodeData(byte type) {
      super(type);
    }
  }

  /**
   * The node data the layouter creates for every node.
   */
  static class LayouterNodeData extends BorderNodeData {
    LayouterNodeData(byte type) {
      super(type);
    }

    /** Adds a same-layer edge. */
    void addSameLayerEdge(Edge edge) {
      if (sameLayerEdges == null) {
        sameLayerEdges = new YList();
      }
      sameLayerEdges.addLast(edge);
    }

    /** Sets the position in the layer. */
    void setPosition(int position) {
      this.position = position;
    }
  }

  /**
   * The layout data of an edge.
   */
  static class HierarchicEdgeData implements EdgeData {
    byte type;
    PortConstraint spc;
    PortConstraint tpc;
    Edge associatedEdge;
    Object sourceGroup;
    Object targetGroup;
    EdgeLayoutDescriptor descriptor;
    /**
     * False by default, so a same-layer edge runs below its layer unless set.
     */
    boolean fallbackUpper;
    boolean reversed;
    /** The ports of the edge in the input, relative to its source and target. */
    YPoint inputSource, inputTarget;

    HierarchicEdgeData(byte type) {
      this.type = type;
    }

    /** Returns the type of the edge. */
    public byte getType() {
      return type;
    }

    /** Returns the source port constraint. */
    public PortConstraint getSPC() {
      return spc;
    }

    /** Returns the target port constraint. */
    public PortConstraint getTPC() {
      return tpc;
    }

    /** Returns the edge this edge stands for. */
    public Edge getAssociatedEdge() {
      return associatedEdge;
    }

    /** Returns the source group id. */
    public Object getSourceGroup() {
      return sourceGroup;
    }

    /** Returns the target group id. */
    public Object getTargetGroup() {
      return targetGroup;
    }

    /** Returns the layout descriptor of the edge. */
    public EdgeLayoutDescriptor getEdgeLayoutDescriptor() {
      return descriptor;
    }

    /** Tells whether this same-layer edge is routed above its layer. */
    public boolean isUpperSameLayerEdge() {
      return fallbackUpper;
    }

    /** Sets the side used when nothing else decides it. */
    public void setFallbackUpperSameLayerEdge(boolean upper) {
      this.fallbackUpper = upper;
    }

    /** Tells whether the edge was reversed. */
    public boolean isReversed() {
      return reversed;
    }

    /** Sets the port constraint at the source (true) or target end. */
    void setPortConstraint(boolean source, PortConstraint pc) {
      if (source) {
        spc = pc;
      } else {
        tpc = pc;
      }
    }
  }

  /**
   * Edge data with settable group ids.
   */
  static class LayouterEdgeData extends HierarchicEdgeData {
    LayouterEdgeData(byte type) {
      super(type);
    }

    /** Sets the source group id. */
    void setSourceGroup(Object group) {
      sourceGroup = group;
    }

    /** Sets the target group id. */
    void setTargetGroup(Object group) {
      targetGroup = group;
    }
  }
}
