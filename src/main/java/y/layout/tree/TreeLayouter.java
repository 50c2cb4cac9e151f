package y.layout.tree;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import y.algo.Trees;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.WrongGraphStructure;
import y.geom.YPoint;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LabelLayoutTranslator;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.RemoveColinearBendsStage;
import y.layout.grouping.GroupNodeHider;
import y.layout.grouping.Grouping;

/**
 * A tree layout algorithm that provides several simple options to specify the layout.
 *
 * If any of the more advanced options is used, this algorithm configures node placers
 * and lays out the tree using a {@link y.layout.tree.GenericTreeLayouter}.
 *
 * Additionally this layout algorithm provides the <i>integrated edge labeling</i> feature.
 */
public class TreeLayouter extends CanonicMultiStageLayouter
{
  /**
   * Plain routing style for the tree edges.
   * @see #setLayoutStyle(int)
   */
  public final static int PLAIN_STYLE = 0;

  /**
   * Orthogonal routing style for the tree edges.
   * @see #setLayoutStyle(int)
   */
  public final static int ORTHOGONAL_STYLE = 1;


  /**
   * Tree edges will be assigned to ports that are located at the center
   * of the nodes. Note that this strategy will produce unsatisfying results
   * where the nodes are considerably large.
   * @see #setPortStyle(int)
   */
  public final static int NODE_CENTER_PORTS = 0;

  /**
   * Tree edges will be assigned to ports that are located at the center
   * of the node borders.
   * @see #setPortStyle(int)
   */
  public final static int BORDER_CENTER_PORTS =1;

  /**
   * Tree edges will be assigned to ports that are distributed over the node borders.
   * @see #setPortStyle(int)
   */
  public final static int BORDER_DISTRIBUTED_PORTS = 2;


  static final double DEFAULT_BUS_ALIGNMENT = 0.3d;

  static final double DEFAULT_VERTICAL_ALIGNMENT = 0.5d;

  // node placement policy constants
  /**
   * This constant specifies that all children of a node are stacked vertically, if they are leaves.
   */
  public static final byte CHILD_PLACEMENT_POLICY_LEAVES_STACKED = 0;
  /**
   * This constant specifies that leaves-children are stacked vertically and left from
   * there parent.
   */
  public static final byte CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT = 1;
  /**
   * This constant specifies that leaves-children are stacked vertically and right from
   * there parent.
   */
  public static final byte CHILD_PLACEMENT_POLICY_LEAVES_STACKED_RIGHT = 2;
  /**
   * This constant specifies that leaves-children are stacked vertically where the stacks are placed
   * left and right from there parent.
   */
  public static final byte CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT_AND_RIGHT = 3;
  /**
   * This constant specifies that all leaves in the whole subtree should find their places on the
   * same layer.
   */
  public static final byte CHILD_PLACEMENT_POLICY_ALL_LEAVES_ON_SAME_LAYER = 4;
  /**
   * This constant specifies that all children should find their places on the same layer.
   */
  public static final byte CHILD_PLACEMENT_POLICY_SIBLINGS_ON_SAME_LAYER = 5;
  // value for the child placement policy
  // default: 5
  private byte childPlacementPolicy = CHILD_PLACEMENT_POLICY_SIBLINGS_ON_SAME_LAYER;

  private Comparator comparator = new XCoordComparator();
  private int portStyle;
  private int layoutStyle;
  private boolean groupingSupported = true;
  private boolean enforceGlobalLayering = true;
  private double minimalNodeDistance = 20;
  private double minimalLayerDistance = 40;
  private boolean integratedNodeLabeling;
  private boolean integratedEdgeLabeling;
  private double busAlignment = DEFAULT_BUS_ALIGNMENT;
  private double verticalAlignment = DEFAULT_VERTICAL_ALIGNMENT;
  private AbstractRotatableNodePlacer.Matrix modificationMatrix =
      AbstractRotatableNodePlacer.Matrix.DEFAULT;

  /**
   * Creates a new instance of this layout algorithm.
   */
  public TreeLayouter() {
    //hide group nodes if grouping is not supported
    setGroupNodeHidingEnabled(!groupingSupported);
    //do not hide empty group nodes
    final LayoutStage stage = getGroupNodeHider();
    if (stage instanceof GroupNodeHider) {
      ((GroupNodeHider)stage).setHidingEmptyGroupNodes(false);
    }
  }

  public boolean canLayoutCore(LayoutGraph graph) {
    return GenericTreeLayouter.canLayout(graph, isGroupingSupported());
  }

  /**
   * Whether of not there should be an enforcement of
   * the layer based placement.
   * This is of importance for the direct children of
   * non root nodes.
   * @return whether of not there should be an enforcement of
   * the layer based placement of the direct children of
   * each non root node.
   */
  public boolean isEnforceGlobalLayering() {
    return enforceGlobalLayering;
  }

  /**
   * Specifies whether of not there should be an enforcement of
   * the layer based placement.
   * This is of importance for the direct children of
   * non root nodes.
   */
  public void setEnforceGlobalLayering(final boolean enforce) {
    enforceGlobalLayering = enforce;
  }

  /**
   * Returns the current child placement policy that is used
   * by the layouter.
   *
   * @see #setChildPlacementPolicy(byte)
   */
  public byte getChildPlacementPolicy() {
    return childPlacementPolicy;
  }

  /**
   * Sets the child placement policy.
   *
   * @param policy The new policy. Valid values are
   * {@link #CHILD_PLACEMENT_POLICY_ALL_LEAVES_ON_SAME_LAYER},
   * {@link #CHILD_PLACEMENT_POLICY_LEAVES_STACKED},
   * {@link #CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT},
   * {@link #CHILD_PLACEMENT_POLICY_LEAVES_STACKED_RIGHT},
   * {@link #CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT_AND_RIGHT},
   * {@link #CHILD_PLACEMENT_POLICY_SIBLINGS_ON_SAME_LAYER}.
   * @throws IllegalArgumentException if the policy is not one of the valid values.
   */
  public void setChildPlacementPolicy(byte policy) {
    switch (policy) {
      case CHILD_PLACEMENT_POLICY_ALL_LEAVES_ON_SAME_LAYER:
      case CHILD_PLACEMENT_POLICY_LEAVES_STACKED:
      case CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT:
      case CHILD_PLACEMENT_POLICY_LEAVES_STACKED_RIGHT:
      case CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT_AND_RIGHT:
      case CHILD_PLACEMENT_POLICY_SIBLINGS_ON_SAME_LAYER:
        this.childPlacementPolicy = policy;
        return;
    }
    // Any byte that does not match one of the six policies is rejected, and the current policy
    // stays unchanged.
    throw new IllegalArgumentException("Invalid policy: " + policy);
  }


  /**
   * Returns the routing style for the aligned node placer,
   * derived from the layout style.
   */
  private byte defaultRoutingStyle() {
    // Plain style picks one aligned routing style and every other style picks the other. Only the
    // generic path uses this value.
    return (getLayoutStyle() == PLAIN_STYLE) ? (byte) 3 : (byte) 1;
  }


  /**
   * Returns whether this layouter supports hierarchically grouped graphs.
   *
   * @return true iff this layouter supports hierarchically grouped graphs
   */
  public boolean isGroupingSupported() {
    return groupingSupported;
  }

  /**
   * Specifies whether this layouter supports hierarchically grouped graphs.
   * If not, group nodes are hidden during layout.
   * @param groupingSupported true iff this layouter supports hierarchically grouped graphs
   */
  public void setGroupingSupported(final boolean groupingSupported) {
    this.groupingSupported = groupingSupported;
    setGroupNodeHidingEnabled(!groupingSupported);
  }

  public void doLayoutCore(LayoutGraph graph)
  {
    // WrongGraphStructure is thrown before any data providers are added, so a graph that is not a
    // tree is left unchanged.
    if (!canLayoutCore(graph)) {
      throw new WrongGraphStructure("Graph is not a tree");
    }
    // The cheaper TreeLayoutPass is used only when every option is at its default. Any advanced
    // option sends the layout through the node placers and GenericTreeLayouter.
    if (needsCustomLayout(graph)) {
      configureNodePlacers(graph);
    } else {
      layoutTree(graph);
      // we do an minor cleanup at the end
      final RemoveColinearBendsStage removeBends = new RemoveColinearBendsStage();
      // The bend removal runs only after the simple pass. The generic path does not get this
      // cleanup.
      removeBends.doLayout(graph);
      return;
    }
  }

  private boolean needsCustomLayout(final LayoutGraph graph) {
    return
    modificationMatrix != AbstractRotatableNodePlacer.Matrix.DEFAULT ||
    integratedNodeLabeling ||
    integratedEdgeLabeling ||
    isHierarchicallyGrouped(graph) ||
    verticalAlignment != DEFAULT_VERTICAL_ALIGNMENT ||
    (layoutStyle == ORTHOGONAL_STYLE && busAlignment != DEFAULT_BUS_ALIGNMENT) ||
    (childPlacementPolicy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT_AND_RIGHT) ||
    (childPlacementPolicy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT) ||
    (childPlacementPolicy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED_RIGHT) ||
    (childPlacementPolicy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED) ||
    (childPlacementPolicy == CHILD_PLACEMENT_POLICY_SIBLINGS_ON_SAME_LAYER && !enforceGlobalLayering) ||
    (childPlacementPolicy == CHILD_PLACEMENT_POLICY_ALL_LEAVES_ON_SAME_LAYER);
  }

  private boolean isHierarchicallyGrouped(final LayoutGraph graph) {
    // A grouped graph that is flat has no nesting, and the simple pass can handle it.
    return isGroupingSupported() && Grouping.isGrouped(graph) && !Grouping.isFlat(graph);
  }

  private void layoutTree(final LayoutGraph graph) {
    final TreeLayoutPass layouter = new TreeLayoutPass();
    layouter.setComparator(getComparator());
    layouter.setLayoutStyle(getLayoutStyle());
    layouter.setMinimalLayerDistance(getMinimalLayerDistance());
    layouter.setMinimalNodeDistance(getMinimalNodeDistance());
    layouter.setPortStyle(getPortStyle());
    layouter.doLayoutCore(graph);
  }

  /**
   * Configures the NodePlacer and sets the temporary DataProvider for the GenericTreeLayouter.
   * This method is only invoked if a more general layouter is required, i.e. if the layout of integrated labels is enabled.
   * @param graph the graph that will be laid out
   */
  private void configureNodePlacers(final LayoutGraph graph) {

    //set NodePlacers and routing styles
    final NodeMap nodePlacer = graph.createNodeMap();

    graph.addDataProvider(GenericTreeLayouter.NODE_PLACER_DPKEY, nodePlacer);

    final NodeMap childComparator = graph.createNodeMap();

    graph.addDataProvider(GenericTreeLayouter.CHILD_COMPARATOR_DPKEY, childComparator);

    final NodeMap portAssignment = graph.createNodeMap();
    graph.addDataProvider(GenericTreeLayouter.PORT_ASSIGNMENT_DPKEY, portAssignment);


    final LayeredNodePlacer leafStackedTreeNodePlacer = new LayeredNodePlacer(modificationMatrix, modificationMatrix);
    leafStackedTreeNodePlacer.setLayerSpacing(minimalLayerDistance);
    leafStackedTreeNodePlacer.setSpacing(minimalNodeDistance);
    //use the layout style of this layouter as routing style
    leafStackedTreeNodePlacer.setRoutingStyle(layoutStyle);
    leafStackedTreeNodePlacer.setBusAlignment(this.busAlignment);
    leafStackedTreeNodePlacer.setVerticalAlignment(this.verticalAlignment);
    // Labeling-aware routing is needed whenever either integrated labeling option is on.
    leafStackedTreeNodePlacer.setPolylineLabelingEnabled(integratedEdgeLabeling || integratedNodeLabeling);

    final DefaultNodePlacer alignedTreeNodePlacer = new DefaultNodePlacer();
    alignedTreeNodePlacer.setChildPlacement((byte) 0);
    alignedTreeNodePlacer.setRootAlignment((byte) 3);
    alignedTreeNodePlacer.setVerticalDistance(minimalLayerDistance);
    alignedTreeNodePlacer.setHorizontalDistance(minimalNodeDistance);
    alignedTreeNodePlacer.setRoutingStyle(defaultRoutingStyle());

    final DefaultNodePlacer leftStackedTreeNodePlacer = new DefaultNodePlacer(
            (byte) 0,
            (byte) 2,
            (byte) 1,
            20,
            80
    );
    leftStackedTreeNodePlacer.setChildPlacement((byte) 1);
    leftStackedTreeNodePlacer.setRootAlignment((byte) 7);
    leftStackedTreeNodePlacer.setRoutingStyle((byte) 2);
    leftStackedTreeNodePlacer.setVerticalDistance(minimalLayerDistance);
    // Both distances are taken from minimalLayerDistance, so the horizontal spacing of stacked
    // leaves follows the layer spacing rather than the node distance.
    leftStackedTreeNodePlacer.setHorizontalDistance(minimalLayerDistance);


    final DefaultNodePlacer leftAndRightStackedTreeNodePlacer = new DefaultNodePlacer(
            (byte) 0,
            (byte) 2,
            (byte) 1,
            20,
            80
    );

    leftAndRightStackedTreeNodePlacer.setChildPlacement((byte) 3);
    leftAndRightStackedTreeNodePlacer.setRootAlignment((byte) 7);
    leftAndRightStackedTreeNodePlacer.setRoutingStyle((byte) 2);
    leftAndRightStackedTreeNodePlacer.setVerticalDistance(minimalLayerDistance);
    leftAndRightStackedTreeNodePlacer.setHorizontalDistance(minimalLayerDistance);

    final LeftRightPlacer twoParentTreeNodePlacer = new LeftRightPlacer();
    twoParentTreeNodePlacer.setPlaceLastOnBottom(false);
    // The left and right stacks are each placed half a layer distance away from the parent.
    twoParentTreeNodePlacer.setHorizontalDistance(minimalLayerDistance * 0.5d);
    twoParentTreeNodePlacer.setVerticalDistance(minimalLayerDistance);

    //dendrogram-style placer;
    final LayeredNodePlacer dendrogramTreeNodePlacer = new LayeredNodePlacer(modificationMatrix, modificationMatrix);

    dendrogramTreeNodePlacer.setLayerSpacing(minimalLayerDistance);
    dendrogramTreeNodePlacer.setSpacing(minimalNodeDistance);
    //use the layout style of this layouter as routing style
    dendrogramTreeNodePlacer.setRoutingStyle(layoutStyle);
    dendrogramTreeNodePlacer.setBusAlignment(this.busAlignment);
    dendrogramTreeNodePlacer.setVerticalAlignment(this.verticalAlignment);
    dendrogramTreeNodePlacer.setPolylineLabelingEnabled(integratedEdgeLabeling || integratedNodeLabeling);
    dendrogramTreeNodePlacer.setDendrogramStyleEnabled(true);


    final int portStyle = getPortStyle();
    SidePortAssignment portAssignmentPolicy = null;
    switch(portStyle) {
      case BORDER_CENTER_PORTS:
        // BORDER_CENTER_PORTS and BORDER_DISTRIBUTED_PORTS both put the target port at the center
        // of the top border. They differ only in how the source ports are spread out.
        portAssignmentPolicy = new SidePortAssignment(SidePortAssignment.NODE_CENTER, SidePortAssignment.OUT_NODE_CENTER);
        break;
      case BORDER_DISTRIBUTED_PORTS:
        portAssignmentPolicy = new SidePortAssignment(SidePortAssignment.NODE_CENTER, SidePortAssignment.OUT_BORDER_FORWARD);
        break;
    }

    // With global layering enforced, the layered placer keeps children on shared layers across the
    // whole tree. Otherwise the aligned placer positions each subtree on its own.
    final NodePlacer defaultNodePlacer = isEnforceGlobalLayering() ? leafStackedTreeNodePlacer : alignedTreeNodePlacer;

    //direct the tree; the reversed edges are restored after the layout
    final EdgeList directedTree = Trees.directTree(graph);

    final Map map = new HashMap();

    //set nodeplacers according to childPlacementPolicy (specified directly or indirectly)
    final byte cpPolicy = getChildPlacementPolicy();

    for(final NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final Node node = nc.node();
      if(cpPolicy == CHILD_PLACEMENT_POLICY_SIBLINGS_ON_SAME_LAYER) {
        nodePlacer.set(node, defaultNodePlacer);
        childComparator.set(node, comparator);
      } else if(cpPolicy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT || cpPolicy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED_RIGHT || cpPolicy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT_AND_RIGHT || cpPolicy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED) {
        // Only nodes with at least two children that are all leaves get a stacking placer. Every
        // other node falls back to the default placer and keeps the sorting comparator.
        if(leafChildCount(node) > 1) {
          if(cpPolicy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT) {
            nodePlacer.set(node, leftStackedTreeNodePlacer);
          } else if(cpPolicy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED_RIGHT) {
            // LEAVES_STACKED_RIGHT reuses the left-and-right placer rather than a placer of its
            // own.
            nodePlacer.set(node, leftAndRightStackedTreeNodePlacer);
          } else if(cpPolicy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT_AND_RIGHT) {
            // A pair of leaves is stacked on one side, and three or more leaves are split to both
            // sides by the LeftRightPlacer.
            if(leafChildCount(node) > 2)
              nodePlacer.set(node, twoParentTreeNodePlacer);
            else
              nodePlacer.set(node, leftAndRightStackedTreeNodePlacer);
          } else if(cpPolicy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED) {
            if(leafChildCount(node) > 2 && isLargeBranch(node, map))
              nodePlacer.set(node, twoParentTreeNodePlacer);
            else {
              nodePlacer.set(node, leftAndRightStackedTreeNodePlacer);
            }
          }
          // The comparator is cleared so that the stacking placers keep the children in their edge
          // order, which the alternating and forward port assignments also depend on.
          childComparator.set(node, null);
        } else {
          nodePlacer.set(node, defaultNodePlacer);
          childComparator.set(node, comparator);
        }
      } else if(cpPolicy == CHILD_PLACEMENT_POLICY_ALL_LEAVES_ON_SAME_LAYER) {
        nodePlacer.set(node, dendrogramTreeNodePlacer);
        childComparator.set(node, comparator);
      } else {
        //defaultplacer
        nodePlacer.set(node, defaultNodePlacer);
        childComparator.set(node, comparator);
      }
      // The value is null when the port style is NODE_CENTER_PORTS or unknown, in which case no
      // custom port assignment is used.
      portAssignment.set(node, portAssignmentPolicy);
    }

    if ((BORDER_DISTRIBUTED_PORTS == portStyle) || (BORDER_CENTER_PORTS == portStyle)) {
      SidePortAssignment reversedLeftBorderTargets = new SidePortAssignment(SidePortAssignment.BORDER_LEFT, SidePortAssignment.OUT_NODE_CENTER);
      SidePortAssignment forwardLeftBorderTargets = new SidePortAssignment(SidePortAssignment.BORDER_RIGHT, SidePortAssignment.OUT_NODE_CENTER);
      SidePortAssignment alternatingLeftBorderTargets = new SidePortAssignment(SidePortAssignment.BORDER_DISTRIBUTED, SidePortAssignment.OUT_NODE_CENTER);
      SidePortAssignment reversedLeftBorderSources = new SidePortAssignment(SidePortAssignment.NODE_CENTER, SidePortAssignment.OUT_BORDER_REVERSED);
      SidePortAssignment alternatingLeftBorderSources = new SidePortAssignment(SidePortAssignment.NODE_CENTER, SidePortAssignment.OUT_BORDER_DISTRIBUTED);

      final boolean distributeRightSources = (portStyle == BORDER_DISTRIBUTED_PORTS);
      for(final NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        final Node n = nc.node();
        // The node's placer is compared by reference with the local instances, so this only
        // recognizes placers assigned in the loop above. Roots have no in edge and keep their
        // policy from the first pass.
        if (n.inDegree() > 0) {
          final Edge e = n.firstInEdge();
          final Node src = e.source();

          // An edge with integrated labels keeps its target port at the center, which leaves room
          // for the label on the edge.
          final boolean hasIntegratedLabels = hasIntegratedEdgeLabels(e, graph);
          final NodePlacer placer = (NodePlacer) nodePlacer.get(src);
          if (placer == leftAndRightStackedTreeNodePlacer) {
            if (!hasIntegratedLabels) {
              portAssignment.set(n, reversedLeftBorderTargets);
            }
            if (distributeRightSources) {
              portAssignment.set(src, reversedLeftBorderSources);
            }
          } else if (placer == leftStackedTreeNodePlacer) {
            if (hasIntegratedLabels) {
              continue;
            }
            portAssignment.set(n, forwardLeftBorderTargets);
          } else if (placer == twoParentTreeNodePlacer) {
            if (!hasIntegratedLabels) {
              portAssignment.set(n, alternatingLeftBorderTargets);
            }
            if (distributeRightSources) {
              portAssignment.set(src, alternatingLeftBorderSources);
            }
          }
        }
      }
    }

    //run GenericTree afterwards in any case

    //reverse Edges
    //reverse all reversed edges again
    for(final EdgeCursor ec = directedTree.edges(); ec.ok(); ec.next()) {
      graph.reverseEdge(ec.edge());
    }

    final LabelAwareTreeLayouter layouter = new LabelAwareTreeLayouter(this);
    layouter.setIntegratedEdgeLabeling(integratedEdgeLabeling);
    layouter.setIntegratedNodeLabeling(integratedNodeLabeling);
    layouter.setGroupingSupported(isGroupingSupported());
    layouter.setGroupNodeHider(getGroupNodeHider());
    layouter.doLayoutCore(graph);

    //remove Nodeplacers
    graph.disposeNodeMap(nodePlacer);
    graph.disposeNodeMap(childComparator);
    graph.disposeNodeMap(portAssignment);
    graph.removeDataProvider(GenericTreeLayouter.NODE_PLACER_DPKEY);
    graph.removeDataProvider(GenericTreeLayouter.CHILD_COMPARATOR_DPKEY);
    graph.removeDataProvider(GenericTreeLayouter.PORT_ASSIGNMENT_DPKEY);
  }

  /**
   * Returns whether or not the specified edge has integrated labels and
   * integrated edge label layout is enabled.
   */
  private boolean hasIntegratedEdgeLabels(final Edge edge, final Graph graph) {
    final DataProvider labelData = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    // The result is false when integrated edge labeling is off, when no label data is registered,
    // or when the edge has an empty or null label array.
    if (isIntegratedEdgeLabelingEnabled() && labelData != null) {
      LabelLayoutData[] data = (LabelLayoutData[])labelData.get(edge);
      return data != null && data.length > 0;
    }
    return false;
  }

  //returns true iff the node has more children than half of the largest child count among
  //the siblings whose children are all leaves
  private boolean isLargeBranch(final Node node, final Map map) {
    // Checking for more than one incoming edge only happens when the graph is not a directed tree.
    // A root with no parent is always treated as a large branch.
    if(node.inDegree() > 1) return false;
    if(node.inDegree() == 0) return true;

    final Node parent = node.firstInEdge().source();


    int maxSubTree = 0;
    // The cache is read by parent, but the computed maximum is stored under the node itself. A
    // second sibling of the same parent therefore finds no entry and recomputes the maximum.
    if(map.containsKey(parent))
      maxSubTree = ((Integer) map.get(parent)).intValue();
      else {
        for (NodeCursor sibs = parent.successors(); sibs.ok(); sibs.next()) {
          final Node sib = sibs.node();
          if (leafChildCount(sib) > maxSubTree) {
            // This compares leaf-child counts but stores outDegree. The two values agree because a
            // count above 0 means every child of the sibling is a leaf.
            maxSubTree = sib.outDegree();
          }
        }
        map.put(node, new Integer(maxSubTree));
      }

      int nrChildren = node.outDegree();
      // Integer division applies here. For example, with a largest sibling count of 5, any node
      // with more than 2 children counts as a large branch.
      if(nrChildren > (maxSubTree /2)) return true;
      return false;
  }

  //returns the number of children if all of them are leaves, -1 otherwise
  private int leafChildCount(Node n) {
    int leafCount = 0;

    for(NodeCursor nc = n.successors(); nc.ok(); nc.next()) {
      Node m = nc.node();
      // A single child that has children of its own makes the result -1. Callers comparing with ">
      // 1" or "> 2" therefore treat mixed children like having no leaf children at all.
      if(m.outDegree() > 0) return -1;
      leafCount++;
    }
    return leafCount;
  }


  /**
   * Sets the child comparator used by this implementation.
   * Use <code>null</code> to prevent sorting.
   *
   * <p>
   * The default sorting uses the x-coordinates of the nodes
   * for their sorting.
   * </p>
   *
   * @param comparator The new child comparator.
   */
  public void setComparator(Comparator comparator) {
    this.comparator = comparator;
  }

  /**
   * Returns the child comparator used by this implementation.
   * Use <code>null</code> to prevent sorting.
   *
   * <p>
   * The default sorting uses the x-coordinates of the nodes
   * for their sorting.
   * </p>
   *
   * @return the child comparator used in this implementation.
   */
  public Comparator getComparator() {
    return this.comparator;
  }

  /**
   * Sets the port style used to assign the ports of the tree edges.
   *
   * @param portStyle The new port style to be used.
   * @see #getPortStyle()
   */
  public void setPortStyle(int portStyle) {
    this.portStyle = portStyle;
  }

  /**
   * Returns the port style used to assign the ports of the tree edges.
   * @see #setPortStyle(int)
   */
  public int getPortStyle() {
    return portStyle;
  }

  /**
   * Sets the expected layout style of the drawn tree structures.
   *
   * @param layoutStyle The new layout style of the tree structures.
   */
  public void setLayoutStyle(int layoutStyle) {
    this.layoutStyle = layoutStyle;
  }

  /**
   * Returns the expected layout style of the drawn tree structures.
   *
   * @return The layout style of the tree structures.
   */
  public int getLayoutStyle() {
    return layoutStyle;
  }

  /**
   * Sets the minimal distance between nodes on the same layer.
   *
   * @param distance The new minimal horizontal distance between nodes on the
   * same layer.
   */
  public void setMinimalNodeDistance(double distance) {
    minimalNodeDistance = distance;
  }

  /**
   * Returns the minimal distance between nodes on the same layer.
   *
   * @return The minimal horizontal distance between nodes on the
   * same layer.
   */
  public double getMinimalNodeDistance() {
    return minimalNodeDistance;
  }

  /**
   * Sets the minimal distance between layers.
   *
   * @param distance The new minimal vertical distance between nodes on different
   * layers.
   */
  public void setMinimalLayerDistance(double distance) {
    this.minimalLayerDistance = distance;
  }

  /**
   * Returns the minimal distance between layers.
   *
   * @return The minimal vertical distance between nodes on different
   * layers.
   */
  public double getMinimalLayerDistance() {
    return minimalLayerDistance;
  }

  /**
   * Returns whether node labels are taken into account during placement.
   *
   * @return whether integrated node labeling is enabled.
   */
  public boolean isIntegratedNodeLabelingEnabled() {
    return integratedNodeLabeling;
  }

  /**
   * Specifies whether node labels are taken into account during placement.
   *
   * @param enabled whether or not the integrated node labeling feature should be enabled.
   * @throws IllegalStateException if no {@link LabelLayoutTranslator} is registered as label layouter.
   */
  public void setIntegratedNodeLabelingEnabled(boolean enabled) {
    this.integratedNodeLabeling = enabled;
    updateLabelLayouter();
  }

  /**
   * Returns whether or not the layout algorithm places the edge labels
   * during the tree layout.
   *
   * @return whether the integrated edge labeling feature is enabled.
   */
  public boolean isIntegratedEdgeLabelingEnabled() {
    return integratedEdgeLabeling;
  }

  /**
   * Specifies whether or not the layout algorithm places the edge labels
   * during the tree layout.
   *
   * @param enabled whether or not the integrated edge labeling feature should be enabled.
   * @throws IllegalStateException if no {@link LabelLayoutTranslator} is registered as label layouter.
   */
  public void setIntegratedEdgeLabelingEnabled(boolean enabled) {
    this.integratedEdgeLabeling = enabled;
    updateLabelLayouter();
  }

  /**
   * Enables or disables the label layout translator for this algorithm.
   */
  private void updateLabelLayouter() {
    if(integratedEdgeLabeling || integratedNodeLabeling) {
      // A new translator is installed on every call, so any label layouter that was set earlier
      // gets replaced.
      setLabelLayouter(new LabelLayoutTranslator());
      LayoutStage layouter = getLabelLayouter();
      if(layouter instanceof LabelLayoutTranslator) {
        ((LabelLayoutTranslator)layouter).setTranslateEdgeLabelsEnabled(integratedEdgeLabeling);
        ((LabelLayoutTranslator)layouter).setWriteBackEdgeLabelsEnabled(integratedEdgeLabeling);
        ((LabelLayoutTranslator)layouter).setTranslateNodeLabelsEnabled(integratedNodeLabeling);
        setLabelLayouterEnabled(true);
      }else {
        throw new IllegalStateException("No LabelLayoutTranslator registered");
      }
    }else {
      // Turning off both labeling options only disables the label layouter and keeps the installed
      // translator.
      setLabelLayouterEnabled(false);
    }
  }

  public double getBusAlignment() {
    return busAlignment;
  }

  public void setBusAlignment(double busAlignment) {
    this.busAlignment = busAlignment;
  }

  public double getVerticalAlignment() {
    return verticalAlignment;
  }

  public void setVerticalAlignment(double verticalAlignment) {
    this.verticalAlignment = verticalAlignment;
  }

  /**
   * Sets the orientation of the tree that will be laid out by this algorithm.
   * @param matrix an instance that represents the desired modification matrix.
   */
  public void setModificationMatrix(final AbstractRotatableNodePlacer.Matrix matrix) {
    this.modificationMatrix = matrix;
  }

  /**
   * Returns the orientation of the tree that will be laid out by this algorithm.
   * @see #setModificationMatrix(y.layout.tree.AbstractRotatableNodePlacer.Matrix) 
   */
  public AbstractRotatableNodePlacer.Matrix getModificationMatrix() {
    return modificationMatrix;
  }

  //assigns edge source and target ports with respect to the modification matrix of the node's placer
  private static class SidePortAssignment implements PortAssignment  {
    static final byte NODE_CENTER = 0;
    static final byte BORDER_RIGHT = 1;
    static final byte BORDER_LEFT = 2;
    static final byte BORDER_DISTRIBUTED = 3;

    static final byte OUT_NODE_CENTER = 0;
    static final byte OUT_BORDER_FORWARD = 1;
    static final byte OUT_BORDER_REVERSED = 2;
    static final byte OUT_BORDER_DISTRIBUTED = 3;

    private final byte inPolicy;
    private final byte outPolicy;

    SidePortAssignment(final byte inPolicy, final byte outPolicy) {
      this.inPolicy = inPolicy;
      this.outPolicy = outPolicy;
    }

    public void assignPorts(final LayoutGraph graph,
                            final Node node) {
      final DataProvider decorator = graph.getDataProvider(GenericTreeLayouter.NODE_PLACER_DPKEY);

      // A node whose placer is not rotatable keeps the DEFAULT matrix, so its ports are computed
      // for the unrotated shape. This lookup assumes the NODE_PLACER_DPKEY provider is registered,
      // which configureNodePlacers does before the layout runs.
      final NodePlacer np = (NodePlacer)decorator.get(node);
      AbstractRotatableNodePlacer.Matrix mod = AbstractRotatableNodePlacer.Matrix.DEFAULT;
      if(np instanceof AbstractRotatableNodePlacer) {
        mod = ((AbstractRotatableNodePlacer)np).getModificationMatrix();
      }
      final PortNodeShape shape = new PortNodeShape(mod.orientation(), graph.getNodeLayout(node));

      if (node.inDegree() > 0) {
        assignInPorts(node, graph, shape);
      }
      if (node.outDegree() > 0) {
        assignOutPorts(node, graph, shape);
      }
    }

    protected void assignInPorts(final Node node, final LayoutGraph graph, final PortNodeShape shape) {
      final Edge inEdge = node.firstInEdge();
      byte usedPolicy = this.inPolicy;
      if (BORDER_DISTRIBUTED == this.inPolicy) {
        //alternate between right and left border along the parent's out edges
        Node source = inEdge.source();
        boolean right = true;
        // Walks the parent's out edges in order and flips the side once for every sibling that
        // comes before this node. So the first child gets the right border, the second the left,
        // the third the right again, and so on.
        for (EdgeCursor outEdges = source.outEdges(); outEdges.ok(); outEdges.next()) {
          Edge edge = outEdges.edge();
          if (edge.target() == node) {
            break;
          }
          right = right == false;
        }
        usedPolicy = right ? BORDER_RIGHT : BORDER_LEFT;
      }
      switch (usedPolicy) {
        case BORDER_RIGHT:
          graph.setTargetPointRel(inEdge, new YPoint(0.5d * shape.width(), 0));
          break;
        case BORDER_LEFT:
          graph.setTargetPointRel(inEdge, new YPoint(-0.5d * shape.width(), 0));
          break;

        // Any in-policy other than BORDER_RIGHT or BORDER_LEFT falls through to here, so the
        // target port sits at the middle of the node's top side in the rotated shape.
        case NODE_CENTER:
        default:
          graph.setTargetPointRel(inEdge, new YPoint(0, -0.5d * shape.height()));

      }
    }

    protected void assignOutPorts(final Node node, final LayoutGraph graph, final PortNodeShape shape) {
      if (OUT_NODE_CENTER == outPolicy) {
        final YPoint srcPoint = new YPoint(0, 0.5d * shape.height());
        for (EdgeCursor outEdges = node.outEdges(); outEdges.ok(); outEdges.next()) {
          graph.setSourcePointRel(outEdges.edge(), srcPoint);
        }
        return;
      } else if (OUT_BORDER_DISTRIBUTED == outPolicy) {
        int edgeNumber = node.outDegree();
        double offset_l = -0.5d * shape.width();

        double offset_r = 0.5d * shape.width();

        int index = 0;
        // Splits the width into outDegree + 1 equal gaps so that no port lands on a corner.
        // Example: width 60 with 2 out edges gives offset 20, so the ports sit at -10 and +10 from
        // the center.
        double offset = shape.width() / (edgeNumber + 1);
        double dy = shape.height() * 0.5d;
        for (EdgeCursor outEdges = node.outEdges(); outEdges.ok(); outEdges.next()) {
          // Even indices count inward from the left border and odd indices count inward from the
          // right border. Example: width 60 with 3 edges gives offset 15, and the ports land at
          // -15, +15 and 0.
          if (index % 2 == 0) {
            int pos = index / 2 + 1;
            graph.setSourcePointRel(outEdges.edge(), new YPoint(offset_l + pos * offset, dy));
          } else {
            int pos = (index + 1) / 2;
            graph.setSourcePointRel(outEdges.edge(), new YPoint(offset_r - pos * offset, dy));
          }
          index++;
        }
        return;
      }
      int edgeNumber = node.outDegree();
      double offset = -0.5d * shape.width();
      // Forward ordering starts at the left border and steps right. With width 60 and 2 edges,
      // step is 20 and the ports sit at -10 and +10.
      double step = shape.width() / (edgeNumber + 1);

      if (OUT_BORDER_REVERSED == outPolicy) {
        // Negating both the start and the step mirrors the same positions, so the first out edge
        // gets the rightmost port.
        offset *= -1;
        step *= -1;
      }
      double dy = 0.5d * shape.height();
      int index = 1;
      for (EdgeCursor outEdges = node.outEdges(); outEdges.ok(); outEdges.next()) {
        graph.setSourcePointRel(outEdges.edge(), new YPoint(offset + index * step, dy));
        index++;
      }
    }
  }


  private static class LabelAwareTreeLayouter extends GenericTreeLayouter {

    private double labelMargin;
    private final TreeLayouter owner;

    private LabelAwareTreeLayouter(final TreeLayouter owner) {
      this.owner = owner;
      labelMargin = 2.0d;
    }

    protected SubtreeShape getNodeShape(final Node node) {
      final SubtreeShape shape = super.getNodeShape(node);
      // The integratedEdgeLabeling field of the owner is read directly, so a change to the owner
      // after construction affects layouts that are still running.
      if (owner.integratedEdgeLabeling) {
        final IntegratedLabelHelper labelHelper = new IntegratedLabelHelper(
                node,
                graph
        );
        // The node's outline is grown by the labels of its edges plus a margin of 2.0, so
        // neighbouring subtrees keep clear of those labels.
        labelHelper.apply(shape, (byte) 0, labelMargin);
      }
      return shape;
    }

    protected SubtreeShape layoutRoot(final Node rootNode) {
      // The flag is switched back on after the root layout only if that call returns normally. An
      // exception leaves it off.
      if (owner.integratedEdgeLabeling) {
        //integrated edge labeling is switched off while the root is laid out
        super.setIntegratedEdgeLabeling(false);
        final SubtreeShape result = super.layoutRoot(rootNode);
        super.setIntegratedEdgeLabeling(true);
        return result;
      } else {
        return super.layoutRoot(rootNode);
      }
    }
  }
}
