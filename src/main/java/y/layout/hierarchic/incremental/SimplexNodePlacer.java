/*
 * Computes node coordinates for a layered drawing in two public passes. assignLayerCoordinates
 * sets each node's y. It either stacks the layers by height or, when sketch mode is on and fixed
 * nodes exist, anchors layers to the y span of their fixed nodes and spreads the layers in
 * between. assignSequenceCoordinates sets each node's x by building an auxiliary network: every
 * layout node maps to a network node, and neighbours in a layer and swim-lane borders become edges
 * with scaled minimum lengths. Each layout edge with positive weight and distinct network ends
 * becomes a quad node whose cost is least when its two ports line up vertically.
 * RankAssignments.simplex solves the network, ranks divided by coordinateScale become x values,
 * and later steps pin fixed nodes, re-space ports and write lane borders back to the swim lane
 * descriptors.
 */
package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import y.algo.IndependentSets;
import y.algo.RankAssignments;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;
import y.layout.hierarchic.IncrementalHierarchicLayouter;
import y.util.Comparators;
import y.util.Maps;

/**
 * Node placer that uses network simplex optimization for node positioning.
 * <p/>
 * The layer coordinates are assigned layer by layer, the sequence coordinates are obtained
 * by solving an auxiliary network with the network simplex method.
 * Minimum distances between nodes are obtained from the given
 * { @link y.layout.hierarchic.incremental.DrawingDistanceCalculator}.
 *
 * @see #setBaryCenterModeEnabled(boolean)
 * @see #setGroupCompactionStrategy(int)
 * @see #setHorizontalCompactionEnabled(boolean)
 * @see #setEdgeStraighteningOptimizationEnabled(boolean)
 * @see #setMaximalDuration(long)
 */
public class SimplexNodePlacer implements NodePlacer {

  /**
   * Minimum gap, in layout units, reserved per edge end when distributeNodePorts decides whether a
   * port can be aligned; with 2 ports still to place after the current one, the room to the right
   * must exceed 3 * 3 = 9.
   */
  private static final double defaultSpacing = 3.0d;
  /**
   * Largest network weight tolerated before the rescaling near the end of
   * assignSequenceCoordinates runs; the weight fields below are derived from it.
   */
  private static final int maximalEdgeWeight = 20000;
  /**
   * Weights below this value (20000 / 20 = 1000) are left unchanged during rescaling, and rescaled
   * weights are shifted up by it, so a rescaled edge always ends at 1000 or more and stays heavier
   * than any unscaled one.
   */
  private static final int minimalScaledWeight = maximalEdgeWeight / 20;
  private DrawingDistanceCalculator drawingDistanceCalculator;
  /**
   * Network weight of a straight edge between two zero-width placeholders when swim lanes exist;
   * without lanes layerSpacing takes this role (see unitPixel).
   */
  private int alignedNodeSpacing = 800;
  /**
   * Evaluates to 16000; assignSequenceCoordinates uses it only as the placeholder-chain edge
   * weight when the graph has no swim lanes.
   */
  private int layerSpacing = maximalEdgeWeight * 4 / 5;
  /**
   * Evaluates to 32000, the weight of both edges that tie a fixed node's network node to the
   * anchor node, so moving a fixed node away from its sketch x costs far more than bending an
   * ordinary edge.
   */
  private int fixedNodeWeight = maximalEdgeWeight * 8 / 5;
  /**
   * Starting weight of each layout edge in the network; the middle edge of an odd fan-out gets
   * four times this added, i.e. 40 + 160 = 200.
   */
  private int baseEdgeWeight = 40;
  /**
   * Evaluates to 16000 and is multiplied by a lane's tightness to weight the edge spanning that
   * lane, e.g. tightness 0.25 gives 4000, which pulls the lane's two borders together.
   */
  private int laneTightnessWeight = maximalEdgeWeight * 4 / 5;
  /**
   * Factor between layout coordinates and integer network ranks: a distance of 7.5 becomes
   * ceil(7.5 * 2520) = 18900 rank units, and dividing a rank by it gives x again.
   */
  private static final int coordinateScale = 2520;

  /**
   * Also read by getMinDistance and by the comparators created inside assignSequenceCoordinates,
   * which is why those work only while that method runs.
   */
  private LayoutDataProvider layoutDataProvider; // available only in the scope of the top level invocation

  /**
   * Fraction of the free layer height put above a node that has no NodeLayoutDescriptor; 0.5
   * centres it, 0 would align its top with the layer top.
   */
  private double defaultLayerAlignment = 0.5d;

  private boolean baryCenterModeEnabled;

  /**
   * Returned by getMinimumLayerHeight when no node in the layer has a NodeLayoutDescriptor; at 0
   * the tallest node alone decides the layer height.
   */
  private double defaultMinimumLayerHeight = 0;

  /**
   * Multiplies the network weight of edges whose ends lie in two different lanes; at the default 0
   * such edges get weight 0 and therefore no quad node, so they exert no pull at all.
   */
  private double swimLaneCrossingWeight = 0.0d;

  /**
   * When set and fixed nodes exist, assignSequenceCoordinates adds the anchor node e_s and ties
   * every fixed node to it at its current x.
   */
  private boolean fixedNodeAnchoringEnabled = true;

  /**
   * Enables assignLayerYCoordinatesWithFixed as soon as one node counts as fixed under the
   * incremental-run test of isFixedNode.
   */
  private boolean fromSketchLayerAssignment = true;

  /**
   * Governs alignFixedNodes, the zero distance between two fixed nodes in getMinDistance, and the
   * marking of placeholder edges as long in layers that contain fixed nodes.
   */
  private boolean exactPlacementEnforced = true;

  /**
   * Milliseconds for the whole sequence pass; each simplex call receives only what remains after
   * the time spent since the pass started.
   */
  private long maximalDuration = Long.MAX_VALUE;

  /**
   * Specifies that swim lanes are not compacted.
   */
  public static final int GROUP_COMPACTION_NONE = 0;

  /**
   * Specifies that swim lanes are compacted as much as possible.
   */
  public static final int GROUP_COMPACTION_MAX = 1;

  private int groupCompactionStrategy = GROUP_COMPACTION_NONE;

  /**
   * Bend-sensitive marking also requires maximalDuration to exceed the edge count, so a tight time
   * limit falls back to the cheaper markCrossingEdges scan.
   */
  private boolean bendReductionEnabled = true;

  /**
   * When set, the source-to-sink network edge gets weight 100000000 instead of 1, so the solver
   * strongly shrinks the distance between them and with it the total width.
   */
  private boolean horizontalCompactionEnabled = false;

  /**
   * When set, every layout edge is marked long, and the weight of each long edge is scaled by the
   * layer span of its associated edge relative to the number of layers.
   */
  private boolean breakLongSegmentsEnabled = false;

  /**
   * Read only in the non-barycenter branch of assignSequenceCoordinates, where it triggers
   * distributeNodePorts for both sides of every node.
   */
  private boolean edgeStraighteningOptimizationEnabled = false;


  /**
   * Returns if this placer should aim to reduce bends.
   *
   * @see #setBendReductionEnabled(boolean)
   */
  public boolean isBendReductionEnabled() {
    return bendReductionEnabled;
  }

  /**
   * Whether or not this placer should aim to reduce bends.
   *
   * @param bendReductionEnabled whether this NodePlacer should aim to reduce bends for
   *                             edges of the input graph.
   */
  public void setBendReductionEnabled(boolean bendReductionEnabled) {
    this.bendReductionEnabled = bendReductionEnabled;
  }

  /**
   * Returns whether this placer should compact the layout horizontally.
   *
   * @see #setHorizontalCompactionEnabled(boolean)
   */
  public boolean isHorizontalCompactionEnabled() {
    return horizontalCompactionEnabled;
  }

  /**
   * Whether or not this placer should compact the layout horizontally.
   *
   * @param horizontalCompactionEnabled whether this NodePlacer should compact the layout and potentially reduce
   *                                    the overall width.
   */
  public void setHorizontalCompactionEnabled(boolean horizontalCompactionEnabled) {
    this.horizontalCompactionEnabled = horizontalCompactionEnabled;
  }

  /**
   * Returns whether the edge ends at the nodes are redistributed after the node placement in
   * order to straighten edges.
   *
   * @see #setEdgeStraighteningOptimizationEnabled(boolean)
   */
  public boolean isEdgeStraighteningOptimizationEnabled() {
    return edgeStraighteningOptimizationEnabled;
  }

  /**
   * Whether or not the edge ends at the nodes are redistributed after the node placement in
   * order to straighten edges.
   *
   * @param edgeStraighteningOptimizationEnabled <code>true</code> if the node placer should
   *                                             try to straighten edges.
   */
  public void setEdgeStraighteningOptimizationEnabled(boolean edgeStraighteningOptimizationEnabled) {
    this.edgeStraighteningOptimizationEnabled = edgeStraighteningOptimizationEnabled;
  }

  /**
   * Returns the strategy to deal with swim lanes.
   *
   * @see #setGroupCompactionStrategy(int)
   */
  public int getGroupCompactionStrategy() {
    return groupCompactionStrategy;
  }

  /**
   * Sets the strategy to deal with swim lanes.
   *
   * @param groupCompactionStrategy one of
   *                                <ul>
   *                                <li>{ @link #GROUP_COMPACTION_NONE}</li>
   *                                <li>{ @link #GROUP_COMPACTION_MAX}</li>
   *                                </ul>
   */
  public void setGroupCompactionStrategy(int groupCompactionStrategy) {
    // No range check is made; any value other than GROUP_COMPACTION_MAX leaves the association
    // edges at weight 1, exactly like GROUP_COMPACTION_NONE.
    this.groupCompactionStrategy = groupCompactionStrategy;
  }

  /**
   * Returns if this implementation will place nodes with fixed positions exactly.
   *
   * @see #setExactPlacementEnforced(boolean)
   */
  public boolean isExactPlacementEnforced() {
    return exactPlacementEnforced;
  }

  /**
   * Whether or not the positioning of fixed nodes should be enforced.
   *
   * @param exactPlacementEnforced whether or not this NodePlacer should place
   *                               nodes with fixed positions exactly at their current place.
   */
  public void setExactPlacementEnforced(boolean exactPlacementEnforced) {
    this.exactPlacementEnforced = exactPlacementEnforced;
  }

  /**
   * Returns whether an extra node is added to the network in order to keep fixed nodes in their position.
   *
   * @see #setFixedNodeAnchoringEnabled(boolean)
   */
  boolean isFixedNodeAnchoringEnabled() {
    return fixedNodeAnchoringEnabled;
  }

  /**
   * Enables an extra node to be added to the network in order to keep fixed nodes in their position.
   *
   * @param fixedNodeAnchoringEnabled whether or not an extra node will be placed in the node placer
   *                                  graph to anchor fixed nodes.
   */
  void setFixedNodeAnchoringEnabled(boolean fixedNodeAnchoringEnabled) {
    this.fixedNodeAnchoringEnabled = fixedNodeAnchoringEnabled;
  }

  /**
   * Returns whether or not the layer coordinates are derived from the current coordinates
   * of fixed nodes.
   *
   * @see #setFromSketchLayerAssignment(boolean)
   */
  public boolean isFromSketchLayerAssignment() {
    return fromSketchLayerAssignment;
  }

  /**
   * Whether or not the layer coordinates are derived from the current coordinates
   * of fixed nodes.
   *
   * @param fromSketchLayerAssignment whether or not the layers are placed according to the fixed nodes.
   */
  public void setFromSketchLayerAssignment(boolean fromSketchLayerAssignment) {
    this.fromSketchLayerAssignment = fromSketchLayerAssignment;
  }

  /**
   * Returns the time limit for the network simplex algorithm.
   * By default, this value equals <code>Long.MAX_VALUE</code>.
   *
   * @see #setMaximalDuration(long)
   */
  public long getMaximalDuration() {
    return maximalDuration;
  }

  /**
   * Sets the time limit for the network simplex algorithm.
   *
   * @param maximalDuration the maximal runtime limit for the applied network simplex algorithm
   * @see #getMaximalDuration()
   */
  public void setMaximalDuration(long maximalDuration) {
    this.maximalDuration = maximalDuration;
  }

  /**
   * Sets the weighting of swim lane crossings. The default is <code>0.0d</code>.
   *
   * @param swimLaneCrossingWeight value in the interval [0.0d, 1.0d] that controls how crossings of
   *                               different swim lanes will be weighted.
   */
  public void setSwimLaneCrossingWeight(double swimLaneCrossingWeight) {
    // Values outside [0, 1] are rejected with an IllegalArgumentException without message, and the
    // field then keeps its previous value.
    if (swimLaneCrossingWeight < 0.0d || swimLaneCrossingWeight > 1.0d) {
      throw new IllegalArgumentException();
    }
    this.swimLaneCrossingWeight = swimLaneCrossingWeight;
  }

  /**
   * Returns the weighting of swim lane crossings.
   *
   * @see #setSwimLaneCrossingWeight(double)
   */
  public double getSwimLaneCrossingWeight() {
    return swimLaneCrossingWeight;
  }

  /**
   * Determines whether or not this module will operate in 'barycenter' mode.
   *
   * @param baryCenterModeEnabled whether or not this node placer should perform the optimization in the 'barycenter' mode.
   */
  public void setBaryCenterModeEnabled(boolean baryCenterModeEnabled) {
    // In barycenter mode the network is solved twice, once mirrored, and x is the mean of both
    // results; edge straightening is then not performed.
    this.baryCenterModeEnabled = baryCenterModeEnabled;
  }

  /**
   * Whether or not barycenter mode is enabled.
   *
   * @see #setBaryCenterModeEnabled(boolean)
   */
  public boolean isBaryCenterModeEnabled() {
    return baryCenterModeEnabled;
  }


  /**
   * True for nodes of zero width with node data type 1; markCrossingEdges treats two chained such
   * nodes as an anchor, and assignSequenceCoordinates lets such a chain share one network node.
   */
  private static boolean isZeroWidthPlaceholder(LayoutDataProvider n, Node v) {
    return ((LayoutGraph) v.getGraph()).getWidth(v) == 0.0d && n.getNodeData(v).getType() == 1;
  }

  /**
   * True for node data types 12 and 13, which assignSequenceCoordinates maps onto network nodes
   * shared through PLA_to_QUAD and PLP_to_AUX.
   */
  private static boolean isAssociationNode(LayoutDataProvider n, Node v) {
    byte type = n.getNodeData(v).getType();
    return type == 12 || type == 13;
  }


  /**
   * Marks the incoming edges that lead outside the range allowed by the nodes already traversed,
   * i.e. edges that cannot be drawn straight.
   */
  private void markCrossingEdges(Layers layers, LayoutDataProvider n, EdgeMap bendSensitiveEdges, int[] indexPositions) {
    // Layer 0 has no predecessor layer to check against, so the scan starts at layer 1 and
    // compares each in-edge source with its position in the previous layer, read from
    // indexPositions.
    int size = layers.size();
    for (int i = 1; i < size; ++i) {
      // previousRightCount is the source position feeding the last anchor; in-edges of later nodes
      // must not come from further left. Starting at -1 means nothing is marked on the left before
      // the first anchor.
      int previousRightCount = -1;
      int leftCount = 0;
      int position = 0;
      int layerSize = layers.getLayer(i).getList().size();
      // firstOpen is the first node whose in-edges are still unchecked; it only moves forward, so
      // each node's in-edges are examined exactly once.
      ListCell firstOpen = layers.getLayer(i).getList().firstCell();
      for (ListCell lc = firstOpen; lc != null; lc = lc.succ(), ++position) {
        Node v = (Node) lc.getInfo();
        Node otherNode = null;
        boolean isPairedZeroWidthPlaceholder = false;
        if (v.inDegree() == 1) {
          otherNode = v.firstInEdge().source();
          if (isZeroWidthPlaceholder(n, otherNode) && isZeroWidthPlaceholder(n, v)) {
            isPairedZeroWidthPlaceholder = true;
          }
        }
        // Only anchors trigger a check: a zero-width placeholder fed by another one, or the last
        // node of the layer, which uses the previous layer's size as target so no source is too
        // far right for it.
        if (position != layerSize - 1 && !isPairedZeroWidthPlaceholder) {
          continue;
        }
        int targetPosition = isPairedZeroWidthPlaceholder
            ? indexPositions[otherNode.index()]
            : layers.getLayer(i - 1).getList().size();
        // Checks every node from firstOpen up to the anchor; an in-edge whose source lies left of
        // the previous anchor's source or right of this anchor's source would cross a straight
        // chain. Example: anchors fed from positions 2 and 5, a node between them fed from 7 has
        // its edge marked.
        while (leftCount <= position) {
          for (Edge e = ((Node) firstOpen.getInfo()).firstInEdge(); e != null; e = e.nextInEdge()) {
            int sourcePosition = indexPositions[e.source().index()];
            if (sourcePosition < previousRightCount || sourcePosition > targetPosition) {
              bendSensitiveEdges.setBool(e, true);
            }
          }
          firstOpen = firstOpen.succ();
          ++leftCount;
        }
        // Math.max keeps the left limit from moving back when a later anchor is fed from further
        // left.
        previousRightCount = Math.max(previousRightCount, targetPosition);
      }
    }
  }

  /**
   * Mark all crossing edge pairs that should be optimized for bend reduction.
   */
  private void markInterlacedEdges(Layers layers, LayoutDataProvider n, EdgeMap bendSensitiveEdges) {
    // Collects all in-edges of the layer and marks both edges of each crossing pair; the pair test
    // is quadratic in the number of in-edges per layer.
    int size = layers.size();
    for (int i = 1; i < size; ++i) {
      EdgeList el = new EdgeList();
      NodeCursor nc = layers.getLayer(i).getList().nodes();
      while (nc.ok()) {
        el.addAll(nc.node().inEdges());
        nc.next();
      }
      Edge[] crossingEdgeCandidates = el.toEdgeArray();
      for (int j = 0; j < crossingEdgeCandidates.length; ++j) {
        Edge e1 = crossingEdgeCandidates[j];
        for (int k = j + 1; k < crossingEdgeCandidates.length; ++k) {
          Edge e2 = crossingEdgeCandidates[k];
          // areCrossing needs both edges to join the same two layers and throws otherwise.
          if (areCrossing(e1, e2, n)) {
            bendSensitiveEdges.setBool(e1, true);
            bendSensitiveEdges.setBool(e2, true);
          }
        }
      }
    }
  }

  /**
   * Like { @link #markCrossingEdges}, but association nodes are treated as paired nodes and all
   * marked edges are also stored as predefined crossings.
   */
  private void markCrossingEdgePair(Layers layers, LayoutDataProvider n, EdgeMap bendSensitiveEdges, EdgeMap predefinedCrossings, int[] indexPositions) {
    // Same scan as markCrossingEdges, but anchors are association nodes with exactly one in-edge,
    // and every marked edge is also recorded in predefinedCrossings, which keeps it out of
    // selectIndependentEdges.
    int size = layers.size();
    for (int i = 1; i < size; ++i) {
      int previousRightCount = -1;
      int leftCount = 0;
      int position = 0;
      int layerSize = layers.getLayer(i).getList().size();
      ListCell firstOpen = layers.getLayer(i).getList().firstCell();
      for (ListCell lc = firstOpen; lc != null; lc = lc.succ(), ++position) {
        Node v = (Node) lc.getInfo();
        n.getNodeData(v);
        Node otherNode = null;
        boolean isPairedZeroWidthPlaceHolder = false;
        if (v.inDegree() == 1) {
          otherNode = v.firstInEdge().source();
          if (isAssociationNode(n, v)) {
            isPairedZeroWidthPlaceHolder = true;
          }
        }
        if (position != layerSize - 1 && !isPairedZeroWidthPlaceHolder) {
          continue;
        }
        int targetPosition = isPairedZeroWidthPlaceHolder
            ? indexPositions[otherNode.index()]
            : layers.getLayer(i - 1).getList().size();
        while (leftCount <= position) {
          for (Edge e = ((Node) firstOpen.getInfo()).firstInEdge(); e != null; e = e.nextInEdge()) {
            int sourcePosition = indexPositions[e.source().index()];
            if (sourcePosition < previousRightCount || sourcePosition > targetPosition) {
              bendSensitiveEdges.setBool(e, true);
              predefinedCrossings.setBool(e, true);
            }
          }
          firstOpen = firstOpen.succ();
          ++leftCount;
        }
        previousRightCount = Math.max(previousRightCount, targetPosition);
      }
    }
  }

  /**
   * With sketch-based assignment on, a single node fixed under the incremental-run test switches
   * to assignLayerYCoordinatesWithFixed; otherwise the layers are stacked from y = 0. The search
   * stops at the first fixed node found.
   */
  public void assignLayerCoordinates(LayoutGraph g, LayoutDataProvider n, Layers layers) {
    if (fromSketchLayerAssignment) {
      // Check whether there are fixed nodes in the graph to apply the appropriate layer y assignment.
      boolean containsFixedNodes = false;
      NodeCursor nodes = g.nodes();
      while (nodes.ok()) {
        if (isFixedNode(g, n, nodes.node(), true)) {
          containsFixedNodes = true;
          break;
        }
        nodes.next();
      }
      if (containsFixedNodes) {
        assignLayerYCoordinatesWithFixed(layers, g, n);
        return;
      }
    }
    assignLayerYCoordinates(layers, g, n);
  }

  /**
   * Stacks the layers without gaps, each starting where the previous one ends. Example: heights 40
   * and 30 put layer 0 at y 0 and layer 1 at y 40.
   */
  private void assignLayerYCoordinates(Layers layers, LayoutGraph g, LayoutDataProvider n) {
    double layout_y = 0;
    for (int i = 0; i < layers.size(); ++i) {
      Layer layer = layers.getLayer(i);
      // A layer is as tall as its tallest node unless a descriptor demands more through
      // getMinimumLayerHeight.
      double layerHeight = Math.max(getMinimumLayerHeight(g, n, layer), getMaximalNodeHeight(g, layer.getList()));
      placeLayerNodes(g, n, i, layer.getList(), layerHeight, layout_y);
      layout_y += layerHeight;
    }
  }

  /**
   * Returns 0 for an empty list.
   */
  private double getMaximalNodeHeight(LayoutGraph g, YList nodes) {
    double layerHeight = 0;
    for (ListCell lc = nodes.firstCell(); lc != null; lc = lc.succ()) {
      layerHeight = Math.max(layerHeight, g.getHeight((Node) lc.getInfo()));
    }
    return layerHeight;
  }

  /**
   * Keeps each node's x and sets only its centre y. Example: layer top 100, height 40, node height
   * 20 and alignment 0.5 give a top of 100 + 0.5 * 20 = 110 and a centre at 120.
   */
  private void placeLayerNodes(LayoutGraph g, LayoutDataProvider n, int layer_index, YList layerNodes, double layerHeight, double start_y) {
    for (ListCell lc = layerNodes.firstCell(); lc != null; lc = lc.succ()) {
      Node v = (Node) lc.getInfo();
      double nodeHeight = g.getHeight((Node) lc.getInfo());
      double nodePos = start_y + getLayerAlignment(g, n, v, layer_index, layerHeight) * (
          layerHeight - nodeHeight);
      g.setCenter(v, g.getCenterX(v), nodePos + nodeHeight * 0.5d);
    }
  }

  /**
   * Fixed nodes keep both coordinates; other nodes at least one unit tall are aligned in the layer
   * box as in placeLayerNodes, while thinner nodes are put at fixedCenterY so they line up with
   * the fixed nodes.
   */
  private void placeLayerNodesAroundFixed(LayoutGraph g, LayoutDataProvider n, int layer_index, Node fixedNode, YList layerNodes, double layerHeight, double start_y) {
    // Before the walk reaches fixedNode, the first fixed node of the layer, thin nodes use its
    // centre y.
    double fixedCenterY = g.getCenterY(fixedNode);
    // Finds fixedNode's cell; the main loop recognises it by identity and then advances fixedCell
    // to the next fixed node in the list.
    ListCell fixedCell = layerNodes.firstCell();
    while (fixedCell != null && !fixedCell.getInfo().equals(fixedNode)) {
      fixedCell = fixedCell.succ();
    }
    for (ListCell lc = layerNodes.firstCell(); lc != null; lc = lc.succ()) {
      // On reaching a fixed node, thin nodes after it get the midpoint between its centre y and
      // that of the next fixed node, or its own centre y when none follows. Example: centres 100
      // and 140 give 120.
      if (lc == fixedCell) {
        // nodes after a fixed node are centered between it and the next fixed node
        ListCell lc2 = lc;
        fixedCell = fixedCell.succ();
        while (fixedCell != null) {
          if (isFixedNode(g, n, (Node) fixedCell.getInfo(), true)) {
            break;
          }
          fixedCell = fixedCell.succ();
        }
        if (fixedCell == null) {
          fixedCenterY = g.getCenterY((Node) lc2.getInfo());
        } else {
          fixedCenterY = 0.5d * (g.getCenterY((Node) fixedCell.getInfo()) + g.getCenterY((Node) lc2.getInfo()));
        }
      }
      Node v = (Node) lc.getInfo();
      if (isFixedNode(g, n, v, true)) {
        // Writes back the current centre, so a fixed node stays exactly where it is.
        g.setCenter(v, g.getCenterX(v), g.getCenterY(v));
        continue;
      }
      double nodeHeight = g.getHeight((Node) lc.getInfo());
      double ownRatio = getLayerAlignment(g, n, v, layer_index, layerHeight);
      // A height below 1.0 counts as thin: the node's top goes to fixedCenterY and its centre half
      // a height lower.
      double nodePos = nodeHeight < 1.0d ? fixedCenterY : (start_y + ownRatio * (
          layerHeight - nodeHeight));

      g.setCenter(v, g.getCenterX(v), nodePos + nodeHeight * 0.5d);
    }
  }

  /**
   * Layers holding fixed nodes take their y from those nodes; layers between two such layers share
   * the free gap evenly, and layers outside them are stacked 20 units apart.
   */
  private void assignLayerYCoordinatesWithFixed(Layers layers, LayoutGraph g, LayoutDataProvider n) {
    Node[] fixedNodes = new Node[layers.size()];
    double[] layerYs = new double[layers.size()];
    double[] layerHeights = new double[layers.size()];
    int maxDefinedLayer = -1;
    for (int i = 0; i < layers.size(); ++i) {
      Layer layer = layers.getLayer(i);
      // Only layers of type 0 are searched for fixed nodes; all other layers get their y from the
      // stepping around the defined layers.
      layerHeights[i] = Math.max(getMinimumLayerHeight(g, n, layer), getMaximalNodeHeight(g, layer.getList()));
      if (layer.getType() == 0) {
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (NodeCursor nc = layer.getList().nodes(); nc.ok(); nc.next()) {
          Node v = nc.node();
          if (isFixedNode(g, n, v, true)) {
            if (fixedNodes[i] == null) {
              fixedNodes[i] = v;
            }
            minY = Math.min(minY, g.getY(v));
            maxY = Math.max(maxY, g.getY(v) + g.getHeight(v));
          }
        }
        if (fixedNodes[i] != null) {
          // The layer covers the fixed nodes' vertical extent, widened symmetrically when its
          // nominal height is larger. Example: fixed nodes covering 100 to 120 and nominal height
          // 40 give shift 10, so the layer covers 90 to 130.
          if (layerHeights[i] > maxY - minY) {
            double shift = (layerHeights[i] - (maxY - minY)) * 0.5d;
            minY -= shift;
            maxY += shift;
            layerHeights[i] = maxY - minY;
          } else {
            layerHeights[i] = maxY - minY;
          }
          layerYs[i] = minY;
          // Fills the layers since the last defined one from this layer upward. With an earlier
          // defined layer the step shares out the free gap: previous layer at 0 with height 30,
          // this one at 200 and one layer of height 50 between give (170 - 50) / 2 = 60, so that
          // layer starts at 90. Without one the step is 20.
          if (i > 0) {
            double sum = 0;
            for (int j = i - 1; j > maxDefinedLayer; --j) {
              sum += layerHeights[j];
            }
            double stepDist = 20;
            if (maxDefinedLayer > -1) { // an inner interval is spread out evenly
              stepDist = ((layerYs[i] - (layerYs[maxDefinedLayer] + layerHeights[maxDefinedLayer])) -
                  sum) / (i - maxDefinedLayer);
            }
            for (int j = i - 1; j > maxDefinedLayer; --j) {
              layerYs[j] = layerYs[j + 1] - layerHeights[j] - stepDist;
            }
          }
          maxDefinedLayer = i;
        }
      }
    }
    // Layers after the last defined one are stacked downward with 20 units of space between them.
    if (maxDefinedLayer > -1) { // place the layers after the last layer with fixed nodes
      for (int i = maxDefinedLayer + 1; i < layers.size(); ++i) {
        layerYs[i] = layerYs[i - 1] + layerHeights[i - 1] + 20;
      }
    }
    // Layers with a fixed node are placed around it; all others use plain alignment with the
    // computed height and y.
    for (int i = 0; i < layers.size(); ++i) {
      Layer layer = layers.getLayer(i);
      if (fixedNodes[i] != null) {
        placeLayerNodesAroundFixed(g, n, i, fixedNodes[i], layer.getList(), layerHeights[i], layerYs[i]);
      } else {
        placeLayerNodes(g, n, i, layer.getList(), layerHeights[i], layerYs[i]);
      }
    }
  }

  /**
   * Only nodes of node data type 0 can be fixed, and a null node never is. The accepted
   * incremental hint types depend on the flag: 6 or 4 when incrementalRun is true, as the y pass
   * passes, and 5 or 4 otherwise, as the x pass passes.
   */
  protected boolean isFixedNode(LayoutGraph g, LayoutDataProvider n, Node fixedNode, boolean incrementalRun) {
    if (fixedNode == null) {
      return false;
    }
    NodeData nodeData = n.getNodeData(fixedNode);
    if (incrementalRun) {
      return nodeData != null && nodeData.getType() == 0 && (
          nodeData.getIncrementalHint().getType() == 6 || nodeData.getIncrementalHint().getType() == 4);
    }
    return nodeData != null && nodeData.getType() == 0 && (
        nodeData.getIncrementalHint().getType() == 5 || nodeData.getIncrementalHint().getType() == 4);
  }

  /**
   * Takes the largest minimum layer height among nodes that have a descriptor; the default applies
   * only when no node in the layer has one, even if the found maximum is smaller.
   */
  protected double getMinimumLayerHeight(LayoutGraph g, LayoutDataProvider n, Layer layer) {
    double result = 0;
    boolean found = false;
    for (ListCell lc = layer.getList().firstCell(); lc != null; lc = lc.succ()) {
      NodeLayoutDescriptor nld = n.getNodeData((Node) lc.getInfo()).getNodeLayoutDescriptor();
      if (nld != null) {
        found = true;
        result = Math.max(result, nld.getMinimumLayerHeight());
      }
    }
    return found ? result : defaultMinimumLayerHeight;
  }

  /**
   * Protected hook; this version ignores g, layerIndex and height, reads the node's descriptor and
   * falls back to defaultLayerAlignment.
   */
  protected double getLayerAlignment(LayoutGraph g, LayoutDataProvider n, Node v, int layerIndex, double height) {
    NodeLayoutDescriptor nld = n.getNodeData(v).getNodeLayoutDescriptor();
    return nld != null ? nld.getLayerAlignment() : defaultLayerAlignment;
  }

  /**
   * Besides centre x values this also rewrites edge port offsets and reorders the out-edges and
   * in-edges of nodes with odd degree, so the input graph changes in more than coordinates.
   */
  public void assignSequenceCoordinates(
      LayoutGraph g,
      LayoutDataProvider layoutDataProvider, Layers layers,
      DrawingDistanceCalculator drawingDistanceCalculator)
  {
    long startTime = System.currentTimeMillis();
    this.layoutDataProvider = layoutDataProvider;
    this.drawingDistanceCalculator = drawingDistanceCalculator;

    // nodeXOrder holds each node's position within its layer, indexed by node index;
    // markCrossingEdges and markCrossingEdgePair read it.
    final int[] nodeXOrder = new int[g.N()]; //left to right
    final int[] nodeSwimLanes = new int[g.N()];
    int swimLaneMax = -1;
    boolean hasFixedNodes = false;
    // Records each node's lane, -1 without a SwimLaneDescriptor; swimLaneMax + 1 later sizes the
    // lane arrays, so every computed lane index must lie below it.
    for (int i = 0; i < layers.size(); ++i) {
      int index = 0;
      for (ListCell lc = layers.getLayer(i).getList().firstCell(); lc != null; lc = lc.succ()) {
        Node v = (Node) lc.getInfo();
        if (isFixedNode(g, layoutDataProvider, v, false)) {
          hasFixedNodes = true;
        }
        int vIndex = v.index();
        nodeXOrder[vIndex] = index++;
        SwimLaneDescriptor d = this.layoutDataProvider.getNodeData(v).getSwimLaneDescriptor();
        if (d != null) {
          int laneIndex = d.getComputedLaneIndex();
          nodeSwimLanes[vIndex] = laneIndex;
          swimLaneMax = Math.max(swimLaneMax, laneIndex);
        } else {
          nodeSwimLanes[vIndex] = -1;
        }
      }
    }

    // A bend-sensitive run marks crossing pairs and later boosts independent edges; it also needs
    // the time limit in milliseconds to exceed the edge count.
    boolean bendSensitive = isBendReductionEnabled() && getMaximalDuration() > g.edgeCount();

    DataProvider criticalEdges = g.getDataProvider(IncrementalHierarchicLayouter.CRITICAL_EDGE_DPKEY);
    // Optional map from a node to the node it should be aligned with; when it or critical edges
    // are present, straight edges are chosen by collectCrossingEdgeCandidates instead of the
    // crossing scans.
    DataProvider nodePartners = g.getDataProvider("y.layout.hierarchic.incremental.SimlexNodePlacer.NODE_TO_ALIGN_WITH");

    // edges marked here are not forced to be drawn straight
    EdgeMap longEdges = Maps.createIndexEdgeMap(new boolean[g.E()]);
    // The selection marks the edges chosen to stay straight, so longEdges receives its complement;
    // any edge the selection never sets stays false there and so becomes long here.
    if (criticalEdges != null || nodePartners != null) {
      EdgeMap originalLongEdges = Maps.createIndexEdgeMap(new boolean[g.E()]);
      collectCrossingEdgeCandidates(g, layers, layoutDataProvider, originalLongEdges, nodePartners);
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        longEdges.setBool(e, !originalLongEdges.getBool(e));
      }
    } else if (bendSensitive) {
      markInterlacedEdges(layers, layoutDataProvider, longEdges);
    } else {
      markCrossingEdges(layers, layoutDataProvider, longEdges, nodeXOrder);
    }

    EdgeMap predefinedCrossings = Maps.createHashedEdgeMap();
    // Runs in every case, adding edges around association nodes to longEdges and recording them in
    // predefinedCrossings.
    markCrossingEdgePair(layers, layoutDataProvider, longEdges, predefinedCrossings, nodeXOrder);

    // build horizontal graph
    Graph netGraph = new Graph();
    // minLengthEdgeMap holds each network edge's cost weight and realLengthEdgeMap its minimum
    // length in scaled units, as createWeightedEdge fills them and the simplex call consumes them.
    EdgeMap minLengthEdgeMap = netGraph.createEdgeMap();
    EdgeMap realLengthEdgeMap = netGraph.createEdgeMap();

    final Node[] associatedEdgeQuadNode = new Node[g.E()]; // [edge_index] = quad node (in netGraph)
    final Node[] replacementNodes = new Node[g.N()]; // [node_index] = node (in netGraph)

    // The source lies left of and the sink right of every layer; the first and last node of each
    // layer are tied to them by separation edges.
    Node sourceNode = netGraph.createNode();
    Node sinkNode = netGraph.createNode();
    Node e_s = null;

    // Without any SwimLaneDescriptor laneCount is 0 and groupNodes, leftInsets and rightInsets
    // stay null; later lane code is guarded by groupNodes or by lane indices of -1.
    int laneCount = swimLaneMax + 1;
    // first the lane insets, at the end the lane borders
    double[] leftInsets = null;
    double[] rightInsets = null;
    Node[] groupNodes = null;
    // Lane borders become network nodes: groupNodes[i] is the border between lane i and i + 1, so
    // 3 lanes need 2 of them, with source and sink as outer borders. Insets, minimum widths and
    // tightness take the maximum over all nodes of a lane.
    if (laneCount > 0) {
      groupNodes = new Node[laneCount - 1];
      leftInsets = new double[laneCount];
      rightInsets = new double[laneCount];
      double[] tightness = new double[laneCount];
      double[] minWidths = new double[laneCount];
      for (int i = 0; i < layers.size(); ++i) {
        int index = 0;
        for (ListCell lc = layers.getLayer(i).getList().firstCell(); lc != null; lc = lc.succ()) {
          Node v = (Node) lc.getInfo();
          nodeXOrder[v.index()] = index++;
          SwimLaneDescriptor d = this.layoutDataProvider.getNodeData(v).getSwimLaneDescriptor();
          if (d != null) {
            int laneIdx = d.getComputedLaneIndex();
            leftInsets[laneIdx] = Math.max(leftInsets[laneIdx], d.getLeftLaneInset());
            rightInsets[laneIdx] = Math.max(rightInsets[laneIdx], d.getRightLaneInset());
            minWidths[laneIdx] = Math.max(minWidths[laneIdx], d.getMinimumLaneWidth());
            tightness[laneIdx] = Math.max(tightness[laneIdx], d.getLaneTightness());
          }
        }
      }
      // Each inner lane i gets an edge between its two border nodes with its minimum width as
      // length and its tightness-scaled weight.
      for (int i = 0; i < laneCount - 1; ++i) {
        groupNodes[i] = netGraph.createNode();
        if (i > 0) {
          createSequenceEdge(groupNodes[i - 1], groupNodes[i], minWidths[i],
              laneTightnessWeight * tightness[i], netGraph, minLengthEdgeMap, realLengthEdgeMap);
        }
      }
      // The outer lanes are bounded by source and sink, which lie one inset inside the outer
      // borders, so the insets are subtracted here and added back when borders are read after
      // solving. Example: lane 0 with minimum width 100 and left inset 10 needs 90 units from
      // source to its right border.
      if (laneCount > 1) {
        createSequenceEdge(sourceNode, groupNodes[0], minWidths[0] - leftInsets[0], laneTightnessWeight * tightness[0],
            netGraph, minLengthEdgeMap, realLengthEdgeMap);
        createSequenceEdge(groupNodes[laneCount - 2], sinkNode, minWidths[laneCount - 1] - rightInsets[laneCount - 1],
            laneTightnessWeight * tightness[laneCount - 1], netGraph, minLengthEdgeMap, realLengthEdgeMap);
      } else {
        createSequenceEdge(sourceNode, sinkNode, minWidths[0] - leftInsets[0] - rightInsets[0],
            laneTightnessWeight * tightness[0], netGraph, minLengthEdgeMap, realLengthEdgeMap);
      }

      // An edge that joins different lanes or touches a lane-less node (-1) is marked long and a
      // predefined crossing, so it may bend and is never picked as an independent edge.
      if (groupNodes != null) {
        // edges that cross between swim lanes are not drawn straight
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
          Edge e = ec.edge();
          int src = e.source().index();
          int tgt = e.target().index();
          if (nodeSwimLanes[src] != nodeSwimLanes[tgt] || nodeSwimLanes[src] == -1) {
            longEdges.setBool(e, true);
            predefinedCrossings.setBool(e, true);
          }
        }
      }
    }

    // In each layer holding a fixed node, every zero-width placeholder has its first in-edge and
    // first out-edge marked long, so edges may bend around pinned nodes; such a placeholder must
    // have both edges.
    if (exactPlacementEnforced && hasFixedNodes) {
      for (int i = 0; i < layers.size(); ++i) {
        Layer layer = layers.getLayer(i);

        boolean containsFixedNodes = false;
        for (ListCell lc = layer.getList().firstCell(); lc != null; lc = lc.succ()) {
          if (isFixedNode(g, layoutDataProvider, (Node) lc.getInfo(), false)) {
            containsFixedNodes = true;
            break;
          }
        }

        if (containsFixedNodes) {
          for (ListCell lc = layer.getList().firstCell(); lc != null; lc = lc.succ()) {
            Node zeroWidthPlaceHolder = (Node) lc.getInfo();
            if (isZeroWidthPlaceholder(layoutDataProvider, zeroWidthPlaceHolder)) {
              longEdges.setBool(zeroWidthPlaceHolder.firstInEdge(), true);
              longEdges.setBool(zeroWidthPlaceHolder.firstOutEdge(), true);
              predefinedCrossings.setBool(zeroWidthPlaceHolder.firstInEdge(), true);
              predefinedCrossings.setBool(zeroWidthPlaceHolder.firstOutEdge(), true);
            }
          }
        }
      }
    }

    // Overrides all earlier marking; the weight step later scales these edges by their layer span.
    if (isBreakLongSegmentsEnabled()) {
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        longEdges.setBool(ec.edge(), true);
      }
    }

    // The source-to-sink edge has no minimum length; its weight only pulls the sink toward the
    // source. In barycenter mode without lanes its weight is never set.
    int length = isHorizontalCompactionEnabled() ? 100000000 : 1;
    if (!baryCenterModeEnabled) {
      minLengthEdgeMap.setInt(netGraph.createEdge(sourceNode, sinkNode), length);
    } else {
      Edge fake = netGraph.createEdge(sourceNode, sinkNode);
      if (laneCount != 0) {
        minLengthEdgeMap.setInt(fake, length);
      }
    }
    // Weight of a straight placeholder-to-placeholder edge: 16000 without lanes, 800 with lanes.
    int unitPixel = laneCount == 0 ? layerSpacing : alignedNodeSpacing;

    // PLA_to_QUAD and PLP_to_AUX map an associated node to one network node shared by all its
    // type-12 nodes and by all its type-13 nodes respectively, across all layers, so those nodes
    // get equal x.
    final Map PLA_to_QUAD = new HashMap();
    final Map PLP_to_AUX = new HashMap();
    // Collects the quad-to-aux edges made for type-13 nodes; their weight is set only after all
    // other weights are known, depending on groupCompactionStrategy.
    final EdgeList temporaryHorizontalEdgeList = new EdgeList();
    int sameLayerConstraintCount = 0;
    NodeMap associatedEdges = null;
    if (criticalEdges != null || nodePartners != null) {
      associatedEdges = Maps.createHashedNodeMap();
      // nodes of straight edges share the node of their source in the network
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        if (!longEdges.getBool(e)) {
          associatedEdges.set(e.target(), e.source());
          // The straight edge's ports are centred at both ends and other free ports spread out
          // symmetrically, so sharing one network node really yields a vertical segment.
          distributeEdgeEndPorts(e, g, layoutDataProvider, 0.5d, true);
        }
      }
      // Partner entries override the straight-edge mapping for the same node.
      if (nodePartners != null) {
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
          Node v = nc.node();
          if (nodePartners.get(v) != null) {
            associatedEdges.set(v, nodePartners.get(v));
          }
        }
      }
    }

    // Walks each layer from left to right. The last* variables remember the previous node of each
    // kind: any node not of type 2, 3 or 15 (lastNode, lastNet), type-0 nodes (lastRegular*),
    // upper and lower type 2 or 3 nodes (lastUpperDummy*, lastLowerDummy*), type-15 nodes
    // (proxies) and the nodes with ports that precede a proxy (neighbours).
    for (int i = 0; i < layers.size(); ++i) {
      Layer layer = layers.getLayer(i);
      double maxUpperY = -Double.MAX_VALUE;
      double minLowerY = Double.MAX_VALUE;
      Node lastLowerDummy = null;
      Node lastLowerDummyNet = null;
      NodeData lastLowerDummyData = null;
      Node lastLowerAssociated = null;
      Node lastUpperDummy = null;
      Node lastUpperDummyNet = null;
      NodeData lastUpperDummyData = null;
      Node lastUpperAssociated = null;
      Node lastRegularNode = null;
      Node lastRegularNet = null;
      Node lastNode = null;
      Node lastNet = null;
      Map association = new HashMap();
      Node lastUpperProxy = null;
      Node lastUpperNeighbor = null;
      Node lastLowerProxy = null;
      Node lastLowerNeighbor = null;
      // Stacks of associated nodes of type-12 nodes in this layer whose type-13 partner has not
      // appeared yet; a type-13 node pops its entry when it is on top, and a type-15 node clears
      // the stack after linking to its top entry.
      List openUpperAssociations = new ArrayList(16);
      List openLowerAssociations = new ArrayList(16);
      NodeList sameLayerCenterNodes = new NodeList();

      for (ListCell lc = layer.getList().firstCell(); lc != null; lc = lc.succ()) {
        Node u = (Node) lc.getInfo();
        int uIndex = u.index();
        NodeData ud = layoutDataProvider.getNodeData(u);
        Node v;
        // Chooses u's network node: a shared association node, the node of its straight-edge
        // source or partner, the node of a preceding placeholder in the same vertical chain, or a
        // new node.
        if (isAssociationNode(layoutDataProvider, u)) {
          NodeData associationUD = layoutDataProvider.getNodeData(u);
          if (associationUD.getType() == 12) {
            Node associatedNode = (Node) PLA_to_QUAD.get(associationUD.getAssociatedNode());
            if (associatedNode == null) {
              associatedNode = netGraph.createNode();
              PLA_to_QUAD.put(associationUD.getAssociatedNode(), associatedNode);
            }
            v = associatedNode;
            // association keeps this layer's type-12 layout node for its associated node; the
            // quad-to-aux edge takes its minimum distance from it.
            replacementNodes[uIndex] = associatedNode;
            association.put(associationUD.getAssociatedNode(), u);
            openUpperAssociations.add(associationUD.getAssociatedNode());
            openLowerAssociations.add(associationUD.getAssociatedNode());
          } else {
            Node associatedNode = (Node) PLP_to_AUX.get(associationUD.getAssociatedNode());
            if (associatedNode == null) {
              associatedNode = netGraph.createNode();
              PLP_to_AUX.put(associationUD.getAssociatedNode(), associatedNode);
            }
            v = associatedNode;
            replacementNodes[uIndex] = associatedNode;
            // A type-13 node right after a type-15 node of the same association is kept at least
            // the drawing distance right of it, on the upper and lower side alike, at weight 0.
            if (lastUpperProxy != null
                && layoutDataProvider.getNodeData(lastUpperProxy).getAssociatedNode() == associationUD.getAssociatedNode()) {
              createWeightedEdge(replacementNodes[lastUpperProxy.index()], v,
                  getMinDistance(g, layer, lastUpperProxy, u), 0, netGraph, minLengthEdgeMap, realLengthEdgeMap);
            }
            if (lastLowerProxy != null
                && layoutDataProvider.getNodeData(lastLowerProxy).getAssociatedNode() == associationUD.getAssociatedNode()) {
              createWeightedEdge(replacementNodes[lastLowerProxy.index()], v,
                  getMinDistance(g, layer, lastLowerProxy, u), 0, netGraph, minLengthEdgeMap, realLengthEdgeMap);
            }
            if (openUpperAssociations.size() > 0
                && openUpperAssociations.get(openUpperAssociations.size() - 1) == associationUD.getAssociatedNode()) {
              openUpperAssociations.remove(openUpperAssociations.size() - 1);
            }
            if (openLowerAssociations.size() > 0
                && openLowerAssociations.get(openLowerAssociations.size() - 1) == associationUD.getAssociatedNode()) {
              openLowerAssociations.remove(openLowerAssociations.size() - 1);
            }
          }
        } else if (associatedEdges != null && associatedEdges.get(u) != null) {
          // Layers are visited in order, so the source or partner mapped here must already have
          // its network node; u then shares it and both get the same x.
          v = replacementNodes[((Node) associatedEdges.get(u)).index()];
          replacementNodes[uIndex] = v;
        } else if (associatedEdges == null && isZeroWidthPlaceholder(layoutDataProvider, u)
            && isZeroWidthPlaceholder(layoutDataProvider, u.firstInEdge().source())
            && !longEdges.getBool(u.firstInEdge())) {
          // Without critical or partner data, a zero-width placeholder fed by another one over an
          // edge not marked long shares its predecessor's network node, giving a straight vertical
          // run.
          v = replacementNodes[u.firstInEdge().source().index()];
          replacementNodes[uIndex] = v;
        } else {
          v = netGraph.createNode();
          replacementNodes[uIndex] = v;
        }

        // Type-3 nodes are linked to their type-15 proxies after the layer walk.
        if (ud.getType() == 3) {
          sameLayerCenterNodes.add(u);
        }

        // For nodes not of type 15, finds the leftmost port x among upper edges (in-edges and
        // upper same-layer edges) and lower edges (out-edges and lower same-layer edges);
        // Double.MAX_VALUE means that side has none.
        if (ud.getType() != 15) {
          double minInX = Double.MAX_VALUE;
          double minOutX = Double.MAX_VALUE;
          if (u.inDegree() > 0) {
            for (Edge e = u.firstInEdge(); e != null; e = e.nextInEdge()) {
              minInX = Math.min(minInX, g.getEdgeLayout(e).getTargetPoint().x);
            }
          }
          if (u.outDegree() > 0) {
            for (Edge e = u.firstOutEdge(); e != null; e = e.nextOutEdge()) {
              minOutX = Math.min(minOutX, g.getEdgeLayout(e).getSourcePoint().x);
            }
          }
          for (ListCell sc = ud.getFirstSameLayerEdgeCell(); sc != null; sc = sc.succ()) {
            Edge sameLayerEdge = (Edge) sc.getInfo();
            double x = sameLayerEdge.source() == u
                ? g.getEdgeLayout(sameLayerEdge).getSourcePoint().x
                : g.getEdgeLayout(sameLayerEdge).getTargetPoint().x;
            EdgeData ed = layoutDataProvider.getEdgeData(sameLayerEdge);
            if (ed != null) {
              if (ed.isUpperSameLayerEdge()) {
                minInX = Math.min(minInX, x);
              } else {
                minOutX = Math.min(minOutX, x);
              }
            }
          }
          // A pending lower proxy is kept left of u by its drawing distance minus u's leftmost
          // lower port x, never below 0, and then dropped; u becomes the neighbour for the next
          // lower proxy. The upper side below works the same way.
          if (minOutX != Double.MAX_VALUE) {
            if (lastLowerProxy != null) {
              createWeightedEdge(replacementNodes[lastLowerProxy.index()], v,
                  Math.max(0.0d, getMinDistance(g, layer, lastLowerProxy, null) - minOutX), 0,
                  netGraph, minLengthEdgeMap, realLengthEdgeMap);
              lastLowerProxy = null;
            }
            lastLowerNeighbor = u;
          }
          if (minInX != Double.MAX_VALUE) {
            if (lastUpperProxy != null) {
              createWeightedEdge(replacementNodes[lastUpperProxy.index()], v,
                  Math.max(0.0d, getMinDistance(g, layer, lastUpperProxy, null) - minInX), 0,
                  netGraph, minLengthEdgeMap, realLengthEdgeMap);
              lastUpperProxy = null;
            }
            lastUpperNeighbor = u;
          }
        }

        // A type-15 node belongs to one side: without edges it takes the side of its first
        // same-layer edge, defaulting to upper, otherwise it is upper when it has an in-edge.
        if (ud.getType() == 15) {
          boolean upper;
          if (u.degree() == 0) {
            ListCell sc = ud.getFirstSameLayerEdgeCell();
            if (sc != null) {
              upper = this.layoutDataProvider.getEdgeData((Edge) sc.getInfo()).isUpperSameLayerEdge();
            } else {
              upper = true;
            }
          } else {
            upper = u.inDegree() > 0;
          }
          if (upper) {
            // The proxy is kept right of the last upper neighbour's rightmost upper port by the
            // drawing distance; e.g. rightmost port 12 and distance 5 give a minimum length of 17
            // units.
            if (lastUpperNeighbor != null) {
              double maxX = -Double.MAX_VALUE;
              for (Edge e = lastUpperNeighbor.firstInEdge(); e != null; e = e.nextInEdge()) {
                maxX = Math.max(maxX, g.getEdgeLayout(e).getTargetPoint().x);
              }
              for (ListCell sc = layoutDataProvider.getNodeData(lastUpperNeighbor).getFirstSameLayerEdgeCell();
                   sc != null; sc = sc.succ()) {
                Edge sameLayerEdge = (Edge) sc.getInfo();
                double x = sameLayerEdge.source() == lastUpperNeighbor
                    ? g.getEdgeLayout(sameLayerEdge).getSourcePoint().x
                    : g.getEdgeLayout(sameLayerEdge).getTargetPoint().x;
                EdgeData ed = layoutDataProvider.getEdgeData(sameLayerEdge);
                if (ed != null && ed.isUpperSameLayerEdge()) {
                  maxX = Math.max(maxX, x);
                }
              }
              createWeightedEdge(replacementNodes[lastUpperNeighbor.index()], v,
                  Math.max(0.0d, maxX + getMinDistance(g, layer, null, u)), 0,
                  netGraph, minLengthEdgeMap, realLengthEdgeMap);
            }
            // The newest open association is linked at half the drawing distance, and the stack is
            // emptied because this proxy closes all of them.
            if (openUpperAssociations.size() > 0) {
              Node open = (Node) openUpperAssociations.get(openUpperAssociations.size() - 1);
              openUpperAssociations.clear();
              createWeightedEdge((Node) PLA_to_QUAD.get(open), v,
                  getMinDistance(g, layer, null, u) * 0.5d, 0, netGraph, minLengthEdgeMap, realLengthEdgeMap);
            }
            if (lastUpperProxy != null) {
              createWeightedEdge(replacementNodes[lastUpperProxy.index()], v,
                  getMinDistance(g, layer, lastUpperProxy, u), 0, netGraph, minLengthEdgeMap, realLengthEdgeMap);
            }
            // The proxy becomes the reference for the next proxy on this side; the neighbour is
            // cleared so it is not linked twice.
            lastUpperProxy = u;
            lastUpperNeighbor = null;
          } else {
            // Mirror of the upper case, using the out-edges and lower same-layer edges of the last
            // lower neighbour.
            if (lastLowerNeighbor != null) {
              double maxX = -Double.MAX_VALUE;
              for (Edge e = lastLowerNeighbor.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                maxX = Math.max(maxX, g.getEdgeLayout(e).getSourcePoint().x);
              }
              for (ListCell sc = layoutDataProvider.getNodeData(lastLowerNeighbor).getFirstSameLayerEdgeCell();
                   sc != null; sc = sc.succ()) {
                Edge sameLayerEdge = (Edge) sc.getInfo();
                double x = sameLayerEdge.source() == lastLowerNeighbor
                    ? g.getEdgeLayout(sameLayerEdge).getSourcePoint().x
                    : g.getEdgeLayout(sameLayerEdge).getTargetPoint().x;
                EdgeData ed = layoutDataProvider.getEdgeData(sameLayerEdge);
                if (ed != null && !ed.isUpperSameLayerEdge()) {
                  maxX = Math.max(maxX, x);
                }
              }
              createWeightedEdge(replacementNodes[lastLowerNeighbor.index()], v,
                  Math.max(0.0d, maxX + getMinDistance(g, layer, null, u)), 0,
                  netGraph, minLengthEdgeMap, realLengthEdgeMap);
            }
            if (openLowerAssociations.size() > 0) {
              Node open = (Node) openLowerAssociations.get(openLowerAssociations.size() - 1);
              openLowerAssociations.clear();
              createWeightedEdge((Node) PLA_to_QUAD.get(open), v,
                  getMinDistance(g, layer, null, u) * 0.5d, 0, netGraph, minLengthEdgeMap, realLengthEdgeMap);
            }
            if (lastLowerProxy != null) {
              createWeightedEdge(replacementNodes[lastLowerProxy.index()], v,
                  getMinDistance(g, layer, lastLowerProxy, u), 0, netGraph, minLengthEdgeMap, realLengthEdgeMap);
            }
            lastLowerProxy = u;
            lastLowerNeighbor = null;
          }
        } else {
          // keep the node within its swim lane
          if (lastNode == null) {
            // When no node other than type 2, 3 or 15 precedes u in the layer: lanes above 0 start
            // at their left border node plus the left inset, lane 0 and lane-less nodes at the
            // source; the length also covers half of u's width.
            if (nodeSwimLanes[uIndex] > 0) {
              createWeightedEdge(groupNodes[nodeSwimLanes[uIndex] - 1], v,
                  getMinDistance(g, layer, null, u) + g.getWidth(u) * 0.5d + leftInsets[nodeSwimLanes[uIndex]], 0,
                  netGraph, minLengthEdgeMap, realLengthEdgeMap);
            } else {
              createWeightedEdge(sourceNode, v,
                  getMinDistance(g, layer, null, u) + g.getWidth(u) * 0.5d, 0,
                  netGraph, minLengthEdgeMap, realLengthEdgeMap);
            }
          } else {
            int lane = nodeSwimLanes[u.index()];
            int lastLane = nodeSwimLanes[lastNode.index()];
            // On a lane change, u is kept right of its lane's left border and the previous node
            // left of its own lane's right border; lane 0 needs no left border and the last lane's
            // right border is the sink, handled after the walk.
            if (lastLane != lane) {
              if (lane > 0 && lane <= groupNodes.length) {
                createWeightedEdge(groupNodes[lane - 1], v,
                    getMinDistance(g, layer, null, u) + leftInsets[lane] + g.getWidth(u) * 0.5d, 0,
                    netGraph, minLengthEdgeMap, realLengthEdgeMap);
              }
              if (lastLane >= 0 && lastLane < groupNodes.length) {
                createWeightedEdge(lastNet, groupNodes[lastLane],
                    getMinDistance(g, layer, lastNode, null) + rightInsets[lastLane] + g.getWidth(lastNode) * 0.5d, 0,
                    netGraph, minLengthEdgeMap, realLengthEdgeMap);
              }
            }
          }
        }

        // Type 2 and 3 nodes are chained separately on the upper and lower side: type 2 by whether
        // it has an in-edge, type 3 by its associated edge's flag. A link weighs 1 when both ends
        // share the associated node, pulling them together, otherwise 0.
        if (ud.getType() == 2 || ud.getType() == 3) {
          Node associatedNode;
          if (ud.getType() != 15) {
            associatedNode = ud.getAssociatedNode();
          } else {
            associatedNode = lastRegularNode;
          }
          boolean upper;
          if (ud.getType() == 2 || ud.getType() == 15) {
            upper = u.inDegree() > 0;
          } else {
            upper = layoutDataProvider.getEdgeData(ud.getAssociatedEdge()).isUpperSameLayerEdge();
          }
          if (upper) {
            // The first dummy on a side after a regular node is spaced from lastNet by half that
            // node's width plus the drawing distance.
            if (lastUpperDummyNet != null) {
              createWeightedEdge(lastUpperDummyNet, v, getMinDistance(g, layer, lastUpperDummy, u),
                  lastUpperAssociated == associatedNode ? 1 : 0, netGraph, minLengthEdgeMap, realLengthEdgeMap);
            } else if (lastNet != null) {
              createWeightedEdge(lastNet, v,
                  g.getWidth(lastNode) * 0.5d + getMinDistance(g, layer, lastNode, u),
                  lastNode == associatedNode ? 1 : 0, netGraph, minLengthEdgeMap, realLengthEdgeMap);
            }
            // maxUpperY and minLowerY track the vertical reach of the current upper and lower
            // chains; when a dummy of the other side with a different associated node reaches into
            // it, a spacing edge is added and the tracker reset, so the chains are separated only
            // where they overlap vertically.
            maxUpperY = Math.max(maxUpperY, g.getCenterY(u));
            if (lastLowerDummyNet != null && lastLowerAssociated != associatedNode
                && minLowerY <= g.getCenterY(u)) {
              createWeightedEdge(lastLowerDummyNet, v, getMinDistance(g, layer, lastLowerDummy, u), 0,
                  netGraph, minLengthEdgeMap, realLengthEdgeMap);
              minLowerY = Double.MAX_VALUE;
            }
            if (ud.getType() != 15) {
              lastUpperAssociated = associatedNode;
            }
            lastUpperDummy = u;
            lastUpperDummyData = ud;
            lastUpperDummyNet = v;
          } else {
            if (lastLowerDummyNet != null) {
              createWeightedEdge(lastLowerDummyNet, v, getMinDistance(g, layer, lastLowerDummy, u),
                  lastLowerAssociated == associatedNode ? 1 : 0, netGraph, minLengthEdgeMap, realLengthEdgeMap);
            } else if (lastNet != null) {
              createWeightedEdge(lastNet, v,
                  g.getWidth(lastNode) * 0.5d + getMinDistance(g, layer, lastNode, u),
                  lastNode == associatedNode ? 1 : 0, netGraph, minLengthEdgeMap, realLengthEdgeMap);
            }
            minLowerY = Math.min(minLowerY, g.getCenterY(u));
            if (lastUpperDummyNet != null && lastUpperAssociated != associatedNode
                && maxUpperY >= g.getCenterY(u)) {
              createWeightedEdge(lastUpperDummyNet, v, getMinDistance(g, layer, lastUpperDummy, u), 0,
                  netGraph, minLengthEdgeMap, realLengthEdgeMap);
              maxUpperY = -Double.MAX_VALUE;
            }
            lastLowerDummy = u;
            lastLowerDummyNet = v;
            lastLowerDummyData = ud;
            if (ud.getType() != 15) {
              lastLowerAssociated = associatedNode;
            }
          }
        } else if (ud.getType() != 15) {
          // A regular node closes both dummy chains: each pending last dummy gets a spacing edge
          // to u, weight 1 when that dummy belongs to u, and the chain state is reset.
          if (lastLowerDummyNet != null) {
            createWeightedEdge(lastLowerDummyNet, v,
                g.getWidth(u) * 0.5d + getMinDistance(g, layer, lastLowerDummy, u),
                lastLowerDummyData.getType() != 15 && lastLowerDummyData.getAssociatedNode() == u ? 1 : 0,
                netGraph, minLengthEdgeMap, realLengthEdgeMap);
            minLowerY = Double.MAX_VALUE;
            lastLowerDummyNet = null;
            lastLowerDummyData = null;
            lastLowerDummy = null;
            lastLowerAssociated = null;
          }
          if (lastUpperDummyNet != null) {
            createWeightedEdge(lastUpperDummyNet, v,
                g.getWidth(u) * 0.5d + getMinDistance(g, layer, lastUpperDummy, u),
                lastUpperDummyData.getType() != 15 && lastUpperDummyData.getAssociatedNode() == u ? 1 : 0,
                netGraph, minLengthEdgeMap, realLengthEdgeMap);
            maxUpperY = -Double.MAX_VALUE;
            lastUpperDummyNet = null;
            lastUpperDummyData = null;
            lastUpperDummy = null;
            lastUpperAssociated = null;
          }
          // Plain separation of consecutive nodes: half of both widths plus the drawing distance.
          // Example: widths 30 and 10 with distance 5 give 25 units, i.e. 63000 rank units.
          if (lastNet != null) {
            createWeightedEdge(lastNet, v,
                0.5d * (g.getWidth(lastNode) + g.getWidth(u)) + getMinDistance(g, layer, lastNode, u), 0,
                netGraph, minLengthEdgeMap, realLengthEdgeMap);
          }
          // Type-0 nodes are also separated from the previous type-0 node when that is not the
          // directly preceding tracked node.
          if (ud.getType() == 0) {
            if (lastRegularNet != null && lastRegularNet != lastNet) {
              createWeightedEdge(lastRegularNet, v,
                  0.5d * (g.getWidth(lastRegularNode) + g.getWidth(u)) + getMinDistance(g, layer, lastRegularNode, u), 0,
                  netGraph, minLengthEdgeMap, realLengthEdgeMap);
            }
            lastRegularNet = v;
            lastRegularNode = u;
          }
          // A type-13 node links its association's shared quad and aux nodes once; containsEdge
          // prevents a second edge from a later layer. The distance is measured from the type-12
          // node stored in association for this layer.
          if (ud.getType() == 13) {
            Node associatedNode = ud.getAssociatedNode();
            Node quad = (Node) PLA_to_QUAD.get(associatedNode);
            Node aux = (Node) PLP_to_AUX.get(associatedNode);
            if (!netGraph.containsEdge(quad, aux)) {
              temporaryHorizontalEdgeList.add(createWeightedEdge(quad, aux,
                  getMinDistance(g, layer, (Node) association.get(associatedNode), u), 0,
                  netGraph, minLengthEdgeMap, realLengthEdgeMap));
            }
          }
          lastNet = v;
          lastNode = u;
        }

        // Each same-layer edge yields one network edge at weight 1 that pulls its ends together:
        // at the first end visited the other end has no network node yet, so the edge is made only
        // at the second end, running from the end visited first.
        if (ud.sameLayerEdgeCount() > 0) {
          for (ListCell c = ud.getFirstSameLayerEdgeCell(); c != null; c = c.succ()) {
            Edge se = (Edge) c.getInfo();
            Node q = se.opposite(u);
            Node qLeft = replacementNodes[u.index()];
            Node qRight = replacementNodes[q.index()];
            if (qLeft != null && qRight != null) {
              createWeightedEdge(qRight, qLeft, getMinDistance(g, layer, q, u), 1, netGraph,
                  minLengthEdgeMap, realLengthEdgeMap);
              sameLayerConstraintCount++;
            }
          }
        }
      }

      // A type-3 node whose associated edge leads to a type-15 proxy is ordered against it: the
      // proxy goes left when its position is below the associated node's, otherwise right, at
      // weight 1.
      for (NodeCursor nc = sameLayerCenterNodes.nodes(); nc.ok(); nc.next()) {
        Node center = nc.node();
        NodeData centerData = this.layoutDataProvider.getNodeData(center);
        Node associatedNode = centerData.getAssociatedNode();
        Edge associatedEdge = centerData.getAssociatedEdge();
        if (associatedEdge != null) {
          Node proxy = associatedEdge.opposite(associatedNode);
          NodeData proxyData = this.layoutDataProvider.getNodeData(proxy);
          NodeData associatedData = this.layoutDataProvider.getNodeData(associatedNode);
          if (proxyData.getType() == 15) {
            Node proxyNet = replacementNodes[proxy.index()];
            Node centerNet = replacementNodes[center.index()];
            if (proxyData.getPosition() < associatedData.getPosition()) {
              createWeightedEdge(proxyNet, centerNet, getMinDistance(g, layer, proxy, center), 1, netGraph,
                  minLengthEdgeMap, realLengthEdgeMap);
            } else {
              createWeightedEdge(centerNet, proxyNet, getMinDistance(g, layer, center, proxy), 1, netGraph,
                  minLengthEdgeMap, realLengthEdgeMap);
            }
          }
        }
      }

      // The last node not of type 2, 3 or 15 is kept left of the sink and, unless its lane is the
      // last, left of its lane's right border; without lanes its lane is -1, so groupNodes, null
      // then, is never read.
      if (lastNode != null) {
        createWeightedEdge(lastNet, sinkNode, getMinDistance(g, layer, lastNode, null) + g.getWidth(lastNode) * 0.5d,
            0, netGraph, minLengthEdgeMap, realLengthEdgeMap);
        int lastIndex = lastNode.index();
        if (nodeSwimLanes[lastIndex] >= 0 && nodeSwimLanes[lastIndex] < groupNodes.length) {
          createWeightedEdge(lastNet, groupNodes[nodeSwimLanes[lastIndex]],
              getMinDistance(g, layer, lastNode, null) + rightInsets[nodeSwimLanes[lastIndex]]
                  + g.getWidth(lastNode) * 0.5d, 0, netGraph, minLengthEdgeMap, realLengthEdgeMap);
        }
      }
    }

    // weights of the edges of the original graph
    int[] edgeWeights = new int[g.E()];
    Comparator byTargetPosition = new Comparator() {
      public int compare(Object o1, Object o2) {
        return Comparators.compare(
            SimplexNodePlacer.this.layoutDataProvider.getNodeData(((Edge) o1).target()).getPosition(),
            SimplexNodePlacer.this.layoutDataProvider.getNodeData(((Edge) o2).target()).getPosition());
      }
    };
    // Base weight of each edge whose ends have different network nodes: 40, raised to unitPixel
    // for a straight placeholder-to-placeholder edge and by 1 when only the source is a
    // placeholder; edges sharing one network node keep weight 0 and get no quad node.
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      // For an odd out-degree, the out-edges are sorted by target position in g itself, so offset
      // 0 falls on the middle edge: out-degree 3 gives offsets -1, 0, 1 and the second edge gets
      // 160 extra.
      boolean oddDegree = (v.outDegree() & 1) == 1;
      if (oddDegree) {
        v.sortOutEdges(byTargetPosition);
      }
      int offset = -v.outDegree() / 2;
      for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge(), offset++) {
        int index = e.index();
        Node vHori = replacementNodes[e.source().index()];
        Node wHori = replacementNodes[e.target().index()];
        if (vHori != wHori) {
          int weight = this.baseEdgeWeight;
          if (!longEdges.getBool(e)) {
            boolean sourceDummy = isZeroWidthPlaceholder(layoutDataProvider, e.source());
            boolean targetDummy = isZeroWidthPlaceholder(layoutDataProvider, e.target());
            if (sourceDummy && targetDummy) {
              weight = unitPixel;
            } else if (sourceDummy) {
              weight++;
            }
          }
          // the middle edge of an odd number of edges gets a higher weight
          if (oddDegree && offset == 0) {
            weight += this.baseEdgeWeight * 4;
          }
          edgeWeights[index] = weight;
        }
      }
    }
    Comparator bySourcePosition = new Comparator() {
      public int compare(Object o1, Object o2) {
        return Comparators.compare(
            SimplexNodePlacer.this.layoutDataProvider.getNodeData(((Edge) o1).source()).getPosition(),
            SimplexNodePlacer.this.layoutDataProvider.getNodeData(((Edge) o2).source()).getPosition());
      }
    };
    // Same middle-edge bonus for odd in-degree with in-edges sorted by source position; one edge
    // can receive both bonuses.
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      if ((v.inDegree() & 1) == 1) {
        v.sortInEdges(bySourcePosition);
        int offset = -v.inDegree() / 2;
        for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge(), offset++) {
          Node vHori = replacementNodes[e.source().index()];
          Node wHori = replacementNodes[e.target().index()];
          if (vHori != wHori && offset == 0) {
            edgeWeights[e.index()] += this.baseEdgeWeight * 4;
          }
        }
      }
    }
    // Weights shrink with crowding: source out-degree plus target in-degree minus 2, capped at 8,
    // removes 10 percent each. Example: 40 with out-degree 3 and in-degree 2 gives 40 * 0.7 = 28;
    // the cap keeps at least 20 percent.
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int index = e.index();
      double originalWeight = edgeWeights[index];
      double weight = originalWeight * (1.0d
          - 0.1d * Math.min(8, e.source().outDegree() + e.target().inDegree() - 2));
      // Long edges keep half their weight, further scaled by layer span when long segments are
      // broken: an associated edge spanning 2 of 5 layers gives factor 2 / 4 = 0.5, so 28 becomes
      // 7.
      if (longEdges.getBool(e)) {
        double reductionFactor = 1.0d;
        if (isBreakLongSegmentsEnabled()) {
          Edge associatedEdge = this.layoutDataProvider.getEdgeData(e).getAssociatedEdge();
          Node n1;
          Node n2;
          if (associatedEdge != null) {
            n1 = associatedEdge.source();
            n2 = associatedEdge.target();
          } else {
            n1 = e.source();
            n2 = e.target();
          }
          NodeData rd1 = this.layoutDataProvider.getNodeData(n1);
          NodeData rd2 = this.layoutDataProvider.getNodeData(n2);
          if (rd1 != null && rd2 != null) {
            reductionFactor = (double) Math.abs(rd2.getLayer() - rd1.getLayer()) / (layers.size() - 1);
          }
        }
        weight *= 0.5d * reductionFactor;
      }
      // Edges leaving a placeholder get 2 extra; after truncation any edge with positive original
      // weight keeps at least 1, while edges with weight 0 stay 0.
      if (isZeroWidthPlaceholder(this.layoutDataProvider, e.source()) && weight > 0.0d) {
        weight += 2.0d;
      }
      edgeWeights[index] = (int) (originalWeight > 0.0d ? Math.max(1.0d, weight) : 0.0d);
    }
    // Edges between two different lanes are scaled by swimLaneCrossingWeight and truncated, e.g.
    // 28 * 0.5 = 14; edges touching a lane-less node are left alone.
    if (groupNodes != null) {
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        int source = e.source().index();
        int target = e.target().index();
        if (nodeSwimLanes[source] != nodeSwimLanes[target] && nodeSwimLanes[source] >= 0 && nodeSwimLanes[target] >= 0) {
          int edgeIndex = e.index();
          edgeWeights[edgeIndex] = (int) (edgeWeights[edgeIndex] * swimLaneCrossingWeight);
        }
      }
    }

    // each edge is represented by a quad node that is connected to both end nodes
    EdgeMap quadLengthingEdges = Maps.createHashedEdgeMap();
    // Edges are grouped by the layer of their source; edges with weight 0 get neither a quad node
    // nor a place in el.
    for (int i = 0; i < layers.size(); ++i) {
      EdgeList el = new EdgeList();
      for (ListCell lc = layers.getLayer(i).getList().firstCell(); lc != null; lc = lc.succ()) {
        Node v = (Node) lc.getInfo();
        for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          int index = e.index();
          int weight = edgeWeights[index];
          if (weight > 0) {
            el.add(e);
            Node vHori = replacementNodes[e.source().index()];
            Node wHori = replacementNodes[e.target().index()];
            if (vHori != wHori) {
              // Quad node x has edges to both end nodes with the edge weight, so the cost weight *
              // (rank(vHori) + rank(wHori) - 2 * rank(x)) is least at the largest allowed rank of
              // x. The minimum lengths offset the relative port x values, so the cost becomes
              // weight times the horizontal distance between both ports plus a constant, lowest
              // for a vertical edge.
              Node x = netGraph.createNode();
              associatedEdgeQuadNode[index] = x;
              Edge e1 = netGraph.createEdge(x, vHori);
              Edge e2 = netGraph.createEdge(x, wHori);
              minLengthEdgeMap.setInt(e1, weight);
              minLengthEdgeMap.setInt(e2, weight);
              double srcX = coordinateScale * g.getSourcePointRel(e).getX();
              double tgtX = coordinateScale * g.getTargetPointRel(e).getX();
              // Only a positive difference can be a minimum length. Example: source port at +5 and
              // target port at -5 give 12600 and -12600, so x must stay 25200 below wHori, and the
              // edge is vertical when the target centre lies 10 units right of the source centre.
              if (srcX > tgtX) {
                int dist = (int) Math.rint(srcX - tgtX);
                realLengthEdgeMap.setInt(e1, 0);
                realLengthEdgeMap.setInt(e2, dist);
              } else {
                realLengthEdgeMap.setInt(e1, (int) Math.rint(tgtX - srcX));
                realLengthEdgeMap.setInt(e2, 0);
              }
            }
          }
        }
      }

      // increase the weight of independent edges to eliminate their bends
      if (criticalEdges == null && nodePartners == null && bendSensitive) {
        // Only without critical or partner data and in bend-sensitive mode: independent edges of
        // the layer get extra weight on both quad edges, 100000 if both ends are not type 0 and
        // neither the source is type 6 nor the target type 7, else 10000; quadLengthingEdges
        // records that bonus.
        EdgeCursor ec = selectIndependentEdges(el, (DataProvider) predefinedCrossings).edges();
        while (ec.ok()) {
          Edge e = ec.edge();
          NodeData ud1 = this.layoutDataProvider.getNodeData(e.source());
          NodeData ud2 = this.layoutDataProvider.getNodeData(e.target());
          boolean isIncrementalEdge = ud1.getType() != 0 && ud2.getType() != 0;
          boolean isBackEdge = ud1.getType() == 6 || ud2.getType() == 7;
          int weight = isIncrementalEdge && !isBackEdge ? 100000 : 10000;
          for (EdgeCursor qc = associatedEdgeQuadNode[e.index()].edges(); qc.ok(); qc.next()) {
            Edge quadEdge = qc.edge();
            int newWeight = minLengthEdgeMap.getInt(quadEdge) + weight;
            quadLengthingEdges.setInt(quadEdge, weight);
            minLengthEdgeMap.setInt(quadEdge, newWeight);
          }
          ec.next();
        }
      }
    }

    // Each fixed node gets a helper node e_t joined to the anchor e_s and to the fixed node's
    // network node with fixedNodeWeight; as with quad nodes, cost is least when the fixed node
    // lies centreX * 2520 ranks right of the anchor, e.g. centre 100 gives 252000.
    if (fixedNodeAnchoringEnabled && hasFixedNodes) {
      // fixed nodes are connected to an anchor node that keeps them at their current x-coordinate
      e_s = netGraph.createNode();
      int multiplier = fixedNodeWeight;
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        if (isFixedNode(g, layoutDataProvider, v, false)) {
          Node w = replacementNodes[v.index()];
          Node e_t = netGraph.createNode();
          Edge e1 = netGraph.createEdge(e_t, e_s);
          Edge e2 = netGraph.createEdge(e_t, w);
          minLengthEdgeMap.setInt(e1, multiplier);
          minLengthEdgeMap.setInt(e2, multiplier);
          double srcX = coordinateScale * g.getCenterX(v);
          double tgtX = 0.0d;
          if (srcX > tgtX) {
            int dist = (int) Math.rint(srcX - tgtX);
            realLengthEdgeMap.setInt(e1, 0);
            realLengthEdgeMap.setInt(e2, dist);
          } else {
            realLengthEdgeMap.setInt(e1, (int) Math.rint(tgtX - srcX));
            realLengthEdgeMap.setInt(e2, 0);
          }
        }
      }
    }
    // With maximal compaction, the quad-to-aux edges get twice the sum of all network weights,
    // bonuses excluded and zero weights counted as 1, so their length dominates the objective.
    if (groupCompactionStrategy == GROUP_COMPACTION_MAX) {
      int weight = 0;
      for (EdgeCursor ec = netGraph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        int diff = minLengthEdgeMap.getInt(e) - quadLengthingEdges.getInt(e);
        weight = weight + (diff == 0 ? 1 : diff);
      }
      for (EdgeCursor ec = temporaryHorizontalEdgeList.edges(); ec.ok(); ec.next()) {
        minLengthEdgeMap.setInt(ec.edge(), 2 * weight);
      }
    } else {
      for (EdgeCursor ec = temporaryHorizontalEdgeList.edges(); ec.ok(); ec.next()) {
        minLengthEdgeMap.setInt(ec.edge(), 1);
      }
    }

    // scale the weights down if they get too large
    int maxLength = 0;
    for (EdgeCursor ec = netGraph.edges(); ec.ok(); ec.next()) {
      maxLength = Math.max(maxLength, minLengthEdgeMap.getInt(ec.edge()));
    }
    // Rescales weights of at least 1000 once the largest exceeds 20000. Example: maximum 100000
    // gives factor 100000 / 19000 = 5 by integer division, so 100000 becomes 21000 and 5000
    // becomes 2000, while 400 stays 400.
    if (maxLength > maximalEdgeWeight) {
      int factor = maxLength / (maximalEdgeWeight - minimalScaledWeight);
      for (EdgeCursor ec = netGraph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        int weight = minLengthEdgeMap.getInt(e);
        if (weight >= minimalScaledWeight) {
          minLengthEdgeMap.setInt(e, weight / factor + minimalScaledWeight);
        }
      }
    }

    if (baryCenterModeEnabled) {
      // solve the network twice, the second time with swapped quad edge lengths, and average the results
      int[] ranks = new int[netGraph.N()];
      // Each simplex call gets only the time left of maximalDuration since startTime.
      long restTime = maximalDuration - System.currentTimeMillis() + startTime;
      RankAssignments.simplex(netGraph, Maps.createIndexNodeMap(ranks), minLengthEdgeMap, realLengthEdgeMap, restTime);
      // Fixed nodes are pinned in the first solution before the mirrored solve; the offset maps
      // the anchor to rank 0.
      if (e_s != null) {
        alignFixedNodes(g, layers, layoutDataProvider, -ranks[e_s.index()], ranks, replacementNodes);
      }
      int[] ranks2 = new int[netGraph.N()];
      // Reverses every network edge, turning all left-of constraints into right-of ones; the quad
      // edges are then turned back below with their lengths swapped, so each edge still pulls the
      // same port pair together in the mirrored picture.
      for (EdgeCursor ec = netGraph.edges(); ec.ok(); ec.next()) {
        netGraph.reverseEdge(ec.edge());
      }
      for (int i = 0; i < associatedEdgeQuadNode.length; ++i) {
        Node quadNode = associatedEdgeQuadNode[i];
        if (quadNode != null) {
          // After the first reversal a quad node's two edges point into it, so firstInEdge and
          // nextInEdge find exactly those two.
          Edge quadEdge = quadNode.firstInEdge();
          Edge quadEdgeSibling = quadEdge.nextInEdge();
          netGraph.reverseEdge(quadEdge);
          netGraph.reverseEdge(quadEdgeSibling);
          int lengthBackup = realLengthEdgeMap.getInt(quadEdge);
          realLengthEdgeMap.setInt(quadEdge, realLengthEdgeMap.getInt(quadEdgeSibling));
          realLengthEdgeMap.setInt(quadEdgeSibling, lengthBackup);
        }
      }
      long restTime2 = maximalDuration - System.currentTimeMillis() + startTime;
      RankAssignments.simplex(netGraph, Maps.createIndexNodeMap(ranks2), minLengthEdgeMap, realLengthEdgeMap, restTime2);
      // Negating the mirrored ranks restores left-to-right order, so both rank arrays can be
      // added.
      for (int i = 0; i < ranks2.length; ++i) {
        ranks2[i] = -ranks2[i];
      }
      if (e_s != null) {
        alignFixedNodes(g, layers, layoutDataProvider, -ranks2[e_s.index()], ranks2, replacementNodes);
      }

      int rankOffset;
      if (e_s != null) {
        rankOffset = -(ranks[e_s.index()] + ranks2[e_s.index()]);
      } else {
        int bestOffset = Integer.MAX_VALUE;
        int bestOffset2 = Integer.MAX_VALUE;
        // After the reversal the source's original out-edges arrive as in-edges, so e.source() is
        // an original target; the two offsets are added because both rank sets are summed.
        if (sourceNode.inDegree() > 0) {
          for (Edge e = sourceNode.firstInEdge(); e != null; e = e.nextInEdge()) {
            int index = e.source().index();
            int edgeLength = realLengthEdgeMap.getInt(e);
            bestOffset = Math.min(bestOffset, ranks[index] - edgeLength);
            bestOffset2 = Math.min(bestOffset2, ranks2[index] - edgeLength);
          }
          rankOffset = -(bestOffset + bestOffset2);
        } else {
          rankOffset = 0;
        }
      }

      // scale also holds the factor 1/2 for averaging. Example: ranks 50400 and 55440 with offset
      // 0 give 105840 / 5040 = 21.
      double scale = 0.5d / coordinateScale;
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        // Nodes sharing one network node, such as placeholder chains, get the same x here.
        int index = replacementNodes[v.index()].index();
        // With an anchor, fixed nodes keep their input x and are not written.
        if (e_s == null || !isFixedNode(g, layoutDataProvider, v, false)) {
          g.setCenter(v, (ranks[index] + ranks2[index] + rankOffset) * scale, g.getCenterY(v));
        }
      }
      // leftInsets and rightInsets are reused to hold lane borders: lane i runs from leftInsets[i]
      // to rightInsets[i], and the outer borders subtract or add the outer insets back.
      if (groupNodes != null) {
        leftInsets[0] = (ranks[sourceNode.index()] + ranks2[sourceNode.index()] + rankOffset) * scale - leftInsets[0];
        for (int i = 0; i < groupNodes.length; ++i) {
          int index = groupNodes[i].index();
          rightInsets[i] = (ranks[index] + ranks2[index] + rankOffset) * scale;
          if (i > 0) {
            leftInsets[i] = rightInsets[i - 1];
          }
        }
        if (groupNodes.length > 0) {
          leftInsets[groupNodes.length] = rightInsets[groupNodes.length - 1];
        }
        rightInsets[groupNodes.length] += (ranks[sinkNode.index()] + ranks2[sinkNode.index()] + rankOffset) * scale;
      }
    } else {
      int[] ranks = new int[netGraph.N()];
      long restTime = maximalDuration - System.currentTimeMillis() + startTime;
      RankAssignments.simplex(netGraph, Maps.createIndexNodeMap(ranks), minLengthEdgeMap, realLengthEdgeMap, restTime);
      double scale = 1.0d / coordinateScale;
      int rankOffset;
      if (e_s != null) {
        // The anchor's rank becomes x = 0, so fixed nodes land near their sketch x, and
        // alignFixedNodes then moves them exactly there.
        rankOffset = -ranks[e_s.index()];
        alignFixedNodes(g, layers, layoutDataProvider, rankOffset, ranks, replacementNodes);
      } else {
        // Without an anchor the tightest constraint from the source defines x = 0. Example: source
        // edges to ranks 30000 (length 25200) and 50000 (length 12600) give 4800 and 37400;
        // rankOffset -4800 puts the first node's centre at 25200 / 2520 = 10.
        int bestOffset = Integer.MAX_VALUE;
        if (sourceNode.outDegree() > 0) {
          for (Edge e = sourceNode.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            int index = e.target().index();
            int edgeLength = realLengthEdgeMap.getInt(e);
            bestOffset = Math.min(bestOffset, ranks[index] - edgeLength);
          }
          rankOffset = -bestOffset;
        } else {
          rankOffset = 0;
        }
      }
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        if (e_s == null || !isFixedNode(g, layoutDataProvider, v, false)) {
          g.setCenter(v, (rankOffset + ranks[replacementNodes[v.index()].index()]) * scale, g.getCenterY(v));
        }
      }
      if (isEdgeStraighteningOptimizationEnabled()) {
        // nodes with fewer edges are processed first
        YList entries = new YList();
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
          Node v = nc.node();
          entries.add(new NodeDegreeEntry(v, false, v.inDegree()));
          entries.add(new NodeDegreeEntry(v, true, v.outDegree()));
        }
        entries.sort(new Comparator() {
          public int compare(Object o1, Object o2) {
            return Comparators.compare(((NodeDegreeEntry) o1).degree, ((NodeDegreeEntry) o2).degree);
          }
        });
        for (YCursor cursor = entries.cursor(); cursor.ok(); cursor.next()) {
          NodeDegreeEntry entry = (NodeDegreeEntry) cursor.current();
          // Port re-spacing uses spacing 0.5 and works on the x values just written, so later
          // entries see the ports moved by earlier ones.
          distributeNodePorts(entry.node, g, this.layoutDataProvider, 0.5d, entry.atOutEdges);
        }
      }
      // Same border read-back as in barycenter mode, using the single rank array.
      if (groupNodes != null) {
        leftInsets[0] = (ranks[sourceNode.index()] + rankOffset) * scale - leftInsets[0];
        for (int i = 0; i < groupNodes.length; ++i) {
          rightInsets[i] = (ranks[groupNodes[i].index()] + rankOffset) * scale;
          if (i > 0) {
            leftInsets[i] = rightInsets[i - 1];
          }
        }
        if (groupNodes.length > 0) {
          leftInsets[groupNodes.length] = rightInsets[groupNodes.length - 1];
        }
        rightInsets[groupNodes.length] += (ranks[sinkNode.index()] + rankOffset) * scale;
      }
    }

    if (groupNodes != null) {
      // pass the computed lane borders to the swim lane descriptors
      for (int i = 0; i < layers.size(); ++i) {
        int index = 0;
        for (ListCell lc = layers.getLayer(i).getList().firstCell(); lc != null; lc = lc.succ()) {
          Node v = (Node) lc.getInfo();
          nodeXOrder[v.index()] = index++;
          SwimLaneDescriptor d = this.layoutDataProvider.getNodeData(v).getSwimLaneDescriptor();
          if (d != null) {
            int laneIndex = d.getComputedLaneIndex();
            d.setComputedLanePosition(leftInsets[laneIndex]);
            d.setComputedLaneWidth(rightInsets[laneIndex] - leftInsets[laneIndex]);
          }
        }
      }
    }
    // clean up
    this.layoutDataProvider = null;
    // Both fields are cleared so they do not outlive the call; the next call sets them again
    // before use.
    this.drawingDistanceCalculator = null;
  }

  /**
   * Selects edges of the given list that do not share an end node with or cross another selected edge.
   */
  private EdgeList selectIndependentEdges(EdgeList el, DataProvider predefinedCrossings) {
    // Builds a conflict graph with one node per candidate edge not already a predefined crossing;
    // two candidates conflict when they share a source or target node whose type is not 0, or when
    // they cross. An independent set of that graph gives edges that can be boosted together.
    Graph g = new Graph();
    HashSet groupNodeSet = new HashSet();
    NodeList sourceGroupNodes = new NodeList();
    HashSet groupNodeSet2 = new HashSet();
    NodeList targetGroupNodes = new NodeList();
    EdgeMap predefinedEdgeMapping = Maps.createHashedEdgeMap();
    NodeMap predefinedEdgeToTransitionMapping = Maps.createHashedNodeMap();
    for (EdgeCursor ec = el.edges(); ec.ok(); ec.next()) {
      Edge crossingEdge = ec.edge();
      if (!predefinedCrossings.getBool(crossingEdge)) {
        if (groupNodeSet.add(crossingEdge.source())) {
          sourceGroupNodes.add(crossingEdge.source());
        }
        if (groupNodeSet2.add(crossingEdge.target())) {
          targetGroupNodes.add(crossingEdge.target());
        }
        Node x = g.createNode();
        predefinedEdgeMapping.set(crossingEdge, x);
        predefinedEdgeToTransitionMapping.set(x, crossingEdge);
      }
    }
    for (NodeCursor nc = sourceGroupNodes.nodes(); nc.ok(); nc.next()) {
      Node v1 = nc.node();
      // Edges that share only a type-0 end node do not conflict, so several edges of a regular
      // node can be boosted at once.
      if (layoutDataProvider.getNodeData(v1).getType() != 0) {
        Edge[] es = new EdgeList(v1.outEdges()).toEdgeArray();
        for (int i = 0; i < es.length; ++i) {
          if (!predefinedCrossings.getBool(es[i])) {
            Node v2 = (Node) predefinedEdgeMapping.get(es[i]);
            for (int j = i + 1; j < es.length; ++j) {
              if (!predefinedCrossings.getBool(es[j])) {
                Node w = (Node) predefinedEdgeMapping.get(es[j]);
                if (v2.getEdge(w) == null) {
                  g.createEdge(v2, w);
                }
              }
            }
          }
        }
      }
    }
    for (NodeCursor nc = targetGroupNodes.nodes(); nc.ok(); nc.next()) {
      Node v1 = nc.node();
      if (layoutDataProvider.getNodeData(v1).getType() != 0) {
        Edge[] es = new EdgeList(v1.inEdges()).toEdgeArray();
        for (int i = 0; i < es.length; ++i) {
          if (!predefinedCrossings.getBool(es[i])) {
            Node v2 = (Node) predefinedEdgeMapping.get(es[i]);
            for (int j = i + 1; j < es.length; ++j) {
              if (!predefinedCrossings.getBool(es[j])) {
                Node w = (Node) predefinedEdgeMapping.get(es[j]);
                if (v2.getEdge(w) == null) {
                  g.createEdge(v2, w);
                }
              }
            }
          }
        }
      }
    }
    Edge[] es = el.toEdgeArray();
    for (int i = 0; i < es.length; ++i) {
      Edge a = es[i];
      if (!predefinedCrossings.getBool(a)) {
        Node v = (Node) predefinedEdgeMapping.get(a);
        for (int j = i + 1; j < es.length; ++j) {
          Edge b = es[j];
          if (!predefinedCrossings.getBool(b) && areCrossing(a, b, layoutDataProvider)) {
            g.createEdge(v, (Node) predefinedEdgeMapping.get(b));
          }
        }
      }
    }
    EdgeList independentEdges = new EdgeList();
    for (NodeCursor nc = IndependentSets.getIndependentSet(g).nodes(); nc.ok(); nc.next()) {
      Edge predefinedEdge = (Edge) predefinedEdgeToTransitionMapping.get(nc.node());
      NodeData ud1 = layoutDataProvider.getNodeData(predefinedEdge.source());
      NodeData ud2 = layoutDataProvider.getNodeData(predefinedEdge.target());
      // In barycenter mode edges from a type-6 source or into a type-7 target are left out.
      if (!isBaryCenterModeEnabled() || ud1.getType() != 6 && ud2.getType() != 7) {
        independentEdges.add(predefinedEdge);
      }
    }
    return independentEdges;
  }

  /**
   * Two edges between the same pair of layers cross when their source order and target order
   * disagree; equal positions do not count. Any other layer combination throws a RuntimeException.
   */
  private static boolean areCrossing(Edge e1, Edge e2, LayoutDataProvider n) {
    NodeData s1 = n.getNodeData(e1.source());
    NodeData s2 = n.getNodeData(e2.source());
    NodeData t1 = n.getNodeData(e1.target());
    NodeData t2 = n.getNodeData(e2.target());
    if (s1.getLayer() == s2.getLayer() && t1.getLayer() == t2.getLayer()) {
      return s1.getPosition() < s2.getPosition() && t1.getPosition() > t2.getPosition()
          || s1.getPosition() > s2.getPosition() && t1.getPosition() < t2.getPosition();
    }
    throw new RuntimeException("wrong input");
  }

  /**
   * Shifts the ranks of the nodes of each layer such that fixed nodes keep their current x-coordinate
   * and the nodes between them are moved along.
   */
  private void alignFixedNodes(LayoutGraph g, Layers layers, LayoutDataProvider n, int offset, int[] ranks, Node[] replacementNodes) {
    // Returns at once without exact placement. Per layer it moves fixed nodes to round(centreX *
    // 2520) and drags the nodes around them along: before the first fixed node only on a leftward
    // move, between two fixed nodes by interpolation or the mean shift, after the last only on a
    // rightward move.
    if (!exactPlacementEnforced) {
      return;
    }
    for (int i = 0; i < layers.size(); ++i) {
      Layer layer = layers.getLayer(i);
      ListCell lastFixedCell = null;
      int lastShift = 0;
      for (ListCell lc = layer.getList().firstCell(); lc != null; lc = lc.succ()) {
        Node v = (Node) lc.getInfo();
        if (isFixedNode(g, n, v, false)) {
          // shift is the rank change that puts the fixed node exactly at its sketch x once offset
          // is added; e.g. centre 10, offset -4800 and rank 30000 give 25200 - 25200 = 0.
          int shift = (int) Math.rint(g.getCenterX(v) * coordinateScale)
              - (offset + ranks[replacementNodes[v.index()].index()]);
          if (shift != 0 || lastShift != 0) {
            // Nodes left of the first fixed node move only when it moves left, keeping them on its
            // left.
            if (lastFixedCell == null) {
              if (shift < 0) {
                for (ListCell lc2 = layer.getList().firstCell(); lc2 != lc; lc2 = lc2.succ()) {
                  ranks[replacementNodes[((Node) lc2.getInfo()).index()].index()] += shift;
                }
              }
            } else {
              int shiftDelta = shift - lastShift;
              // When the gap shrinks, nodes between are mapped linearly from the old interval into
              // the new one. Example: fixed ranks 1000 and 3000 with shifts 0 and -1000 move a
              // node at 2000 to 1000 + 0.5 * 1000 = 1500.
              if (shiftDelta < 0) {
                // squeeze the nodes between the two fixed nodes
                int lastFixedRank = ranks[replacementNodes[((Node) lastFixedCell.getInfo()).index()].index()] - lastShift;
                int fixedRank = ranks[replacementNodes[v.index()].index()];
                for (ListCell lc2 = lastFixedCell.succ(); lc2 != lc; lc2 = lc2.succ()) {
                  Node w = (Node) lc2.getInfo();
                  double ratio = (double) (ranks[replacementNodes[w.index()].index()] - lastFixedRank) / (fixedRank - lastFixedRank);
                  ranks[replacementNodes[w.index()].index()] = lastFixedRank + lastShift
                      + (int) Math.rint(ratio * (fixedRank + shift - (lastFixedRank + lastShift)));
                }
              } else if (lastShift > 0) {
                // When the gap does not shrink and the left fixed node moved right, nodes between
                // move by the mean of both shifts, e.g. shifts 100 and 300 give 200.
                int middleShift = lastShift + shiftDelta / 2;
                for (ListCell lc2 = lastFixedCell.succ(); lc2 != lc; lc2 = lc2.succ()) {
                  ranks[replacementNodes[((Node) lc2.getInfo()).index()].index()] += middleShift;
                }
              }
            }
            ranks[replacementNodes[v.index()].index()] += shift;
          }
          lastShift = shift;
          lastFixedCell = lc;
        }
      }
      // Nodes after the last fixed node follow it only when it moved right.
      if (lastShift > 0 && lastFixedCell != null) {
        for (ListCell lc2 = lastFixedCell.succ(); lc2 != null; lc2 = lc2.succ()) {
          ranks[replacementNodes[((Node) lc2.getInfo()).index()].index()] += lastShift;
        }
      }
    }
  }

  /**
   * Rounds a fractional weight, such as tightness times laneTightnessWeight, to the nearest
   * integer.
   */
  private void createSequenceEdge(Node v, Node w, double layerDistance, double layerLength, Graph netGraph, EdgeMap minLengthEdgeMap, EdgeMap realLengthEdgeMap) {
    createWeightedEdge(v, w, layerDistance,
        (int) Math.rint(layerLength), netGraph,
        minLengthEdgeMap, realLengthEdgeMap);
  }

  /**
   * Adds v -> w to the network: layerLength goes into minLengthEdgeMap as cost weight, and
   * layerDistance, scaled by 2520 and rounded up, into realLengthEdgeMap as minimum rank gap; zero
   * or negative distances allow w at v's rank. Example: 0.25 gives 630.
   */
  private Edge createWeightedEdge(Node v, Node w, double layerDistance, int layerLength, Graph netGraph, EdgeMap minLengthEdgeMap, EdgeMap realLengthEdgeMap) {
    Edge e = netGraph.createEdge(v, w);
    minLengthEdgeMap.setInt(e, layerLength);
    if (layerDistance > 0.0d) {
      realLengthEdgeMap.setInt(e, (int) Math.ceil(coordinateScale * layerDistance));
    } else {
      realLengthEdgeMap.setInt(e, 0);
    }
    return e;
  }

  /**
   * A null v or w asks the calculator for the distance to a border, as used for source, sink and
   * lane borders. Two fixed nodes under exact placement need no gap; a missing calculator or a
   * negative answer also yields 0.
   */
  protected double getMinDistance(LayoutGraph g, Layer layer, Node v, Node w) {
    if (exactPlacementEnforced && v != null && w != null && isFixedNode(g, layoutDataProvider, v, false)
        && isFixedNode(g, layoutDataProvider, w, false)) {
      return 0.0d;
    }
    if (drawingDistanceCalculator != null) {
      double distance = drawingDistanceCalculator.getMinDistance(g, layer, layoutDataProvider, v, w);
      if (distance >= 0.0d) {
        return distance;
      }
    }
    return 0.0d;
  }

  public boolean isBreakLongSegmentsEnabled() {
    return breakLongSegmentsEnabled;
  }

  public void setBreakLongSegmentsEnabled(boolean breakLongSegments) {
    this.breakLongSegmentsEnabled = breakLongSegments;
  }

  /**
   * Moves the ends of the given edge to the center of its end nodes and distributes the other
   * free edge ends at these nodes to both sides.
   *
   * @param e         the edge to re-distribute port locations for.
   * @param g         the graph hosting <code>e</code>.
   * @param n         the data provider providing port constraints.
   * @param spacing   added to the number of ports when computing the distance between ports.
   * @param symmetric if both sides use the same distance between ports.
   */
  private void distributeEdgeEndPorts(Edge e, LayoutGraph g, LayoutDataProvider n, double spacing, boolean symmetric) {
    // Skipped unless both ends of e may move. At the source, ports are sorted by x and split at e:
    // e's port goes to the node centre, ports left of it are spaced leftwards from the centre and
    // those right of it rightwards. The target end is handled the same way.
    if (!hasPortsOnFreeSides(n.getEdgeData(e), false)) {
      return;
    }
    YList ports = collectOutgoingPorts(e.source(), n, g);
    YList leftPorts = new YList();
    YList rightPorts = new YList();
    boolean afterEdge = false;
    for (YCursor cursor = ports.cursor(); cursor.ok(); cursor.next()) {
      EdgePort port = (EdgePort) cursor.current();
      if (port.isOnEdge(e)) {
        afterEdge = true;
        port.setStartPointRel(new YPoint(0.0d, port.getStartPointRel().y));
      } else if (!afterEdge) {
        leftPorts.add(port);
      } else {
        rightPorts.add(port);
      }
    }
    double halfWidth = g.getWidth(e.source()) / 2.0d;
    // With symmetric spacing both sides use the step of the fuller side. Example: width 40, one
    // port left and three right, spacing 0.5: step 20 / 3.5 = 5.71, giving -5.71 on the left and
    // 5.71, 11.43, 17.14 on the right.
    double step = halfWidth / ((symmetric ? Math.max(leftPorts.size(), rightPorts.size()) : leftPorts.size()) + spacing);
    double previous = 0.0d;
    // Reversed so the port nearest e gets the first step and the leftmost port ends furthest out.
    leftPorts.reverse();
    for (YCursor cursor = leftPorts.cursor(); cursor.ok(); cursor.next()) {
      EdgePort port = (EdgePort) cursor.current();
      previous -= step;
      port.setStartPointRel(new YPoint(previous, port.getStartPointRel().y));
    }
    int rightCount = symmetric ? Math.max(leftPorts.size(), rightPorts.size()) : rightPorts.size();
    step = halfWidth / (rightCount + spacing);
    previous = 0.0d;
    for (YCursor cursor = rightPorts.cursor(); cursor.ok(); cursor.next()) {
      EdgePort port = (EdgePort) cursor.current();
      previous += step;
      port.setStartPointRel(new YPoint(previous, port.getStartPointRel().y));
    }

    // In the incoming list the end at the target node is each EdgePort's end point, so EndPointRel
    // is written here.
    ports = collectIncomingPorts(e.target(), n, g);
    leftPorts = new EdgeList();
    rightPorts = new EdgeList();
    afterEdge = false;
    for (YCursor cursor = ports.cursor(); cursor.ok(); cursor.next()) {
      EdgePort port = (EdgePort) cursor.current();
      if (port.isOnEdge(e)) {
        afterEdge = true;
        port.setEndPointRel(new YPoint(0.0d, port.getEndPointRel().y));
      } else if (!afterEdge) {
        leftPorts.add(port);
      } else {
        rightPorts.add(port);
      }
    }
    halfWidth = g.getWidth(e.target()) / 2.0d;
    step = halfWidth / ((symmetric ? Math.max(leftPorts.size(), rightPorts.size()) : leftPorts.size()) + spacing);
    previous = 0.0d;
    leftPorts.reverse();
    for (YCursor cursor = leftPorts.cursor(); cursor.ok(); cursor.next()) {
      EdgePort port = (EdgePort) cursor.current();
      previous -= step;
      port.setEndPointRel(new YPoint(previous, port.getEndPointRel().y));
    }
    rightCount = symmetric ? Math.max(leftPorts.size(), rightPorts.size()) : rightPorts.size();
    step = halfWidth / (rightCount + spacing);
    previous = 0.0d;
    for (YCursor cursor = rightPorts.cursor(); cursor.ok(); cursor.next()) {
      EdgePort port = (EdgePort) cursor.current();
      previous += step;
      port.setEndPointRel(new YPoint(previous, port.getEndPointRel().y));
    }
  }

  /**
   * Aligns the free edge ends at the given node with the opposite edge ends where possible
   * and distributes the remaining edge ends between them.
   *
   * @param v        the node whose edge ends are rearranged
   * @param g        the graph
   * @param n        the data provider providing port constraints.
   * @param spacing  added to the number of ports when computing the distance between ports.
   * @param outgoing whether the outgoing or the incoming edge ends are rearranged.
   */
  private void distributeNodePorts(Node v, LayoutGraph g, LayoutDataProvider n, double spacing, boolean outgoing) {
    // Aligns free edge ends with their opposite end where room allows, then spreads the rest. A
    // port is aligned when its opposite end lies strictly inside the node, right of the last
    // anchor with defaultSpacing per grouped port, and leaves defaultSpacing per remaining port
    // before the right border; its own end then takes the opposite x, making the segment vertical.
    double leftBounds = g.getX(v);
    double rightBounds = leftBounds + g.getWidth(v);
    if (outgoing) {
      YList ports = collectOutgoingPorts(v, n, g);
      YList alignedPorts = new YList();
      double lastAnchorX = leftBounds;
      YList groups = new YList();
      YList currentGroup = new YList();
      // After the decrement remaining counts the ports after the current one, so the right-hand
      // room test reserves a gap for each of them plus one.
      int remaining = ports.size();
      for (YCursor cursor = ports.cursor(); cursor.ok(); cursor.next()) {
        EdgePort port = (EdgePort) cursor.current();
        remaining--;
        double portAtX = port.getEndPointAbs().x;
        if (isPortWithinBounds(port, g, true) && portAtX > lastAnchorX
            && portAtX - lastAnchorX > defaultSpacing * (currentGroup.size() + 1)
            && rightBounds - portAtX > defaultSpacing * (remaining + 1)) {
          lastAnchorX = port.getEndPointAbs().x;
          port.setStartPointAbs(new YPoint(lastAnchorX, port.getStartPointAbs().y));
          alignedPorts.add(port);
          groups.add(currentGroup);
          currentGroup = new YList();
        } else {
          currentGroup.add(port);
        }
      }
      // groups holds, per aligned port, the ports left of it, plus a final list for ports right of
      // the last one; nothing moves when no port could be aligned.
      if (!alignedPorts.isEmpty()) {
        groups.add(currentGroup);
        distributePortsOnSide((EdgePort[]) alignedPorts.toArray(new EdgePort[alignedPorts.size()]), groups, g, true, spacing, false);
      }
      // The incoming side below mirrors this, comparing start points, which are the far ends for
      // incoming ports.
      return;
    }
    YList ports = collectIncomingPorts(v, n, g);
    YList alignedPorts = new YList();
    double lastAnchorX = leftBounds;
    YList groups = new YList();
    YList currentGroup = new EdgeList();
    int remaining = ports.size();
    for (YCursor cursor = ports.cursor(); cursor.ok(); cursor.next()) {
      EdgePort port = (EdgePort) cursor.current();
      remaining--;
      double portAtX = port.getStartPointAbs().x;
      if (isPortWithinBounds(port, g, false) && portAtX > lastAnchorX
          && portAtX - lastAnchorX > defaultSpacing * (currentGroup.size() + 1)
          && rightBounds - portAtX > defaultSpacing * (remaining + 1)) {
        lastAnchorX = port.getStartPointAbs().x;
        port.setEndPointAbs(new YPoint(lastAnchorX, port.getEndPointAbs().y));
        alignedPorts.add(port);
        groups.add(currentGroup);
        currentGroup = new YList();
      } else {
        currentGroup.add(port);
      }
    }
    if (!alignedPorts.isEmpty()) {
      groups.add(currentGroup);
      distributePortsOnSide((EdgePort[]) alignedPorts.toArray(new EdgePort[alignedPorts.size()]), groups, g, false, spacing, false);
    }
  }

  /**
   * Checks if the opposite end of the edge lies within the horizontal bounds of the node
   * and the port at the node is free.
   */
  private static boolean isPortWithinBounds(EdgePort port, LayoutGraph g, boolean outgoing) {
    // Strict inequalities exclude opposite ends exactly on the node's left or right border. A
    // constrained end must be weak and on the south side for outgoing ports, the north side for
    // incoming ones.
    if (outgoing) {
      YRectangle bounds = g.getRectangle(port.getStartNode());
      double x = port.getEndPointAbs().x;
      return (port.getStartPort() == null || !port.getStartPort().isStrong() && port.getStartPort().isAtSouth())
          && x > bounds.getX() && x < bounds.getX() + bounds.getWidth();
    }
    YRectangle bounds = g.getRectangle(port.getEndNode());
    double x = port.getStartPointAbs().x;
    return (port.getEndPort() == null || !port.getEndPort().isStrong() && port.getEndPort().isAtNorth())
        && x > bounds.getX() && x < bounds.getX() + bounds.getWidth();
  }

  /**
   * Distributes the ports of each group evenly between the aligned ports that enclose the group.
   */
  private void distributePortsOnSide(EdgePort[] alignedPorts, YList groups, LayoutGraph g, boolean outgoing, double spacing, boolean useMaxGroupSize) {
    // Group i is spread between the previous anchor and aligned port i, filled from that port
    // leftwards; the first group starts at the node's left border and divides by count + spacing,
    // later groups by count + 1 so both anchors keep a step of room. Example: anchors 20 and 50
    // with two ports give step 10 and x values 40 and 30.
    if (alignedPorts == null || alignedPorts.length == 0) {
      return;
    }
    int maxGroupSize = 0;
    if (useMaxGroupSize) {
      for (YCursor cursor = groups.cursor(); cursor.ok(); cursor.next()) {
        maxGroupSize = Math.max(maxGroupSize, ((YList) cursor.current()).size());
      }
    }
    YCursor cursor = groups.cursor();
    double leftAnchor = outgoing ? g.getX(alignedPorts[0].getStartNode()) : g.getX(alignedPorts[0].getEndNode());
    for (int i = 0; i < alignedPorts.length; ++i) {
      EdgePort alignedPort = alignedPorts[i];
      double currentAnchor = outgoing ? alignedPort.getStartPointAbs().x : alignedPort.getEndPointAbs().x;
      YList ports = (YList) cursor.current();
      if (!ports.isEmpty()) {
        int rangeCount = useMaxGroupSize ? maxGroupSize : ports.size();
        double step = (currentAnchor - leftAnchor) / (i == 0 ? rangeCount + spacing : rangeCount + 1);
        ports.reverse();
        double previous = currentAnchor;
        for (YCursor pc = ports.cursor(); pc.ok(); pc.next()) {
          EdgePort port = (EdgePort) pc.current();
          previous -= step;
          if (outgoing) {
            port.setStartPointAbs(new YPoint(previous, port.getStartPointAbs().y));
          } else {
            port.setEndPointAbs(new YPoint(previous, port.getEndPointAbs().y));
          }
        }
      }
      leftAnchor = currentAnchor;
      cursor.next();
    }
    // After the loop the cursor stands on the final group, whose ports are spread rightwards from
    // the last aligned port to the node's right border. Example: anchor 40, border 60, two ports,
    // spacing 0.5 give step 8 and x values 48 and 56.
    YList ports = (YList) cursor.current();
    if (!ports.isEmpty()) {
      EdgePort lastPort = alignedPorts[alignedPorts.length - 1];
      double rightAnchor = outgoing
          ? g.getX(lastPort.getStartNode()) + g.getWidth(lastPort.getStartNode())
          : g.getX(lastPort.getEndNode()) + g.getWidth(lastPort.getEndNode());
      double step = (rightAnchor - leftAnchor) / ((useMaxGroupSize ? maxGroupSize : ports.size()) + spacing);
      double previous = leftAnchor;
      for (YCursor pc = ports.cursor(); pc.ok(); pc.next()) {
        EdgePort port = (EdgePort) pc.current();
        previous += step;
        if (outgoing) {
          port.setStartPointAbs(new YPoint(previous, port.getStartPointAbs().y));
        } else {
          port.setEndPointAbs(new YPoint(previous, port.getEndPointAbs().y));
        }
      }
    }
  }

  /**
   * Checks whether both edge ends may be moved, i.e. their port constraints are weak (or
   * <code>ignoreStrong</code> is set) and on the expected side.
   */
  private static boolean hasPortsOnFreeSides(EdgeData eData, boolean ignoreStrong) {
    // A missing constraint counts as free; ignoreStrong admits strong constraints as long as they
    // sit on the south side at the source and the north side at the target.
    return (eData.getSPC() == null || (!eData.getSPC().isStrong() || ignoreStrong) && eData.getSPC().isAtSouth())
        && (eData.getTPC() == null || (!eData.getTPC().isStrong() || ignoreStrong) && eData.getTPC().isAtNorth());
  }

  /**
   * Collects the free edge ends at the bottom of the given node, sorted from left to right.
   */
  private YList collectOutgoingPorts(Node v, LayoutDataProvider n, LayoutGraph g) {
    // Out-edges with no or a weak source constraint, plus same-layer edges with a weak south
    // constraint at v; for same-layer edges ending at v the EdgePort is built with atTarget, so
    // its start point is always the end at v.
    YList portList = new YList();
    for (EdgeCursor c = v.outEdges(); c.ok(); c.next()) {
      Edge e = c.edge();
      EdgeData eData = n.getEdgeData(e);
      if (eData.getSPC() == null || !eData.getSPC().isStrong()) {
        portList.add(new EdgePort(e, g, n, false));
      }
    }
    NodeData ud = n.getNodeData(v);
    if (ud.sameLayerEdgeCount() > 0) {
      for (ListCell cell = ud.getFirstSameLayerEdgeCell(); cell != null; cell = cell.succ()) {
        Edge e = (Edge) cell.getInfo();
        EdgeData ed = n.getEdgeData(e);
        if (e.source() == v && ed.getSPC() != null && !ed.getSPC().isStrong()
            && ed.getSPC().getSide() == PortConstraint.SOUTH) {
          portList.add(new EdgePort(e, g, n, false));
        } else if (e.target() == v && ed.getTPC() != null && !ed.getTPC().isStrong()
            && ed.getTPC().getSide() == PortConstraint.SOUTH) {
          portList.add(new EdgePort(e, g, n, true));
        }
      }
    }
    // Sorting by the start point, the end at v, gives left-to-right order along the node's bottom.
    portList.sort(new Comparator() {
      public int compare(Object o1, Object o2) {
        EdgePort pa1 = (EdgePort) o1;
        EdgePort pa2 = (EdgePort) o2;
        return Comparators.compare(pa1.getStartPointAbs().x, pa2.getStartPointAbs().x);
      }
    });
    return portList;
  }

  /**
   * Collects the free edge ends at the top of the given node, sorted from left to right.
   */
  private YList collectIncomingPorts(Node v, LayoutDataProvider n, LayoutGraph g) {
    // In-edges are wrapped with atTarget false, so their end point is the one at v, as for the
    // same-layer entries; the list is sorted by those points.
    YList portList = new EdgeList();
    for (EdgeCursor c = v.inEdges(); c.ok(); c.next()) {
      Edge e = c.edge();
      EdgeData eData = n.getEdgeData(e);
      if (eData.getTPC() == null || !eData.getTPC().isStrong()) {
        portList.add(new EdgePort(e, g, n, false));
      }
    }
    NodeData ud = n.getNodeData(v);
    if (ud.sameLayerEdgeCount() > 0) {
      for (ListCell cell = ud.getFirstSameLayerEdgeCell(); cell != null; cell = cell.succ()) {
        Edge e = (Edge) cell.getInfo();
        EdgeData ed = n.getEdgeData(e);
        if (e.target() == v && ed.getTPC() != null && !ed.getTPC().isStrong()
            && ed.getTPC().getSide() == PortConstraint.NORTH) {
          portList.add(new EdgePort(e, g, n, false));
        } else if (e.source() == v && ed.getSPC() != null && !ed.getSPC().isStrong()
            && ed.getSPC().getSide() == PortConstraint.NORTH) {
          portList.add(new EdgePort(e, g, n, true));
        }
      }
    }
    portList.sort(new Comparator() {
      public int compare(Object o1, Object o2) {
        EdgePort pa1 = (EdgePort) o1;
        EdgePort pa2 = (EdgePort) o2;
        return Comparators.compare(pa1.getEndPointAbs().x, pa2.getEndPointAbs().x);
      }
    });
    return portList;
  }

  /**
   * Marks the edges that should not be drawn straight, i.e. all edges except a non-crossing selection
   * of the critical edges.
   *
   * @param g                    the graph
   * @param layers               the layer structure
   * @param layoutDataProvider   the layout data
   * @param crossingEdges        receives <code>true</code> for each selected critical edge
   * @param correspondenceSystem maps nodes to the nodes they should be aligned with, may be <code>null</code>
   */
  private void collectCrossingEdgeCandidates(LayoutGraph g, Layers layers, LayoutDataProvider layoutDataProvider, EdgeMap crossingEdges, DataProvider correspondenceSystem) {
    // Positions are filled layer by layer during the scan, so the previous layer's positions are
    // ready when a layer's in-edges are read; each in-edge first gets false, and markFeedbackEdges
    // then sets true on the chosen ones.
    int[] positions = new int[g.nodeCount()];
    int size = layers.size();
    int position = 0;
    for (NodeCursor nc = layers.getLayer(0).getList().nodes(); nc.ok(); nc.next()) {
      positions[nc.node().index()] = position++;
    }
    for (int i = 1; i < size; ++i) {
      YList criticalPairs = new YList();
      int j = 0;
      for (NodeCursor nc = layers.getLayer(i).getList().nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        positions[v.index()] = j++;
        for (EdgeCursor ec = v.inEdges(); ec.ok(); ec.next()) {
          Edge e1 = ec.edge();
          EdgeData e1Data = layoutDataProvider.getEdgeData(e1);
          crossingEdges.setBool(e1, false);
          double weight = getCrossingWeight(g, e1, layoutDataProvider, correspondenceSystem);
          // Only edges with positive weight whose ports may move, strong constraints allowed,
          // become candidates.
          if (weight > 0.0d && hasPortsOnFreeSides(e1Data, true)) {
            criticalPairs.add(new CrossingEdge(positions[e1.source().index()], positions[e1.target().index()], e1, weight));
          }
        }
      }
      markFeedbackEdges(criticalPairs, crossingEdges);
    }
  }

  /**
   * The integer from the critical edge provider for the original edge, reached through the
   * associated edge when there is one, plus 1 when the target's partner is the source. Example:
   * critical value 3 on a partnered edge gives 4; without a provider only partnered edges get 1.
   */
  private int getCrossingWeight(LayoutGraph g, Edge e1, LayoutDataProvider n, DataProvider correspondenceSystem) {
    EdgeData eData = n.getEdgeData(e1);
    Edge unmappedEdge = eData.getAssociatedEdge() != null ?
        eData.getAssociatedEdge() : e1;

    DataProvider criticalEdgeDp = g.getDataProvider(
        IncrementalHierarchicLayouter.CRITICAL_EDGE_DPKEY);
    boolean pairedOpposite = correspondenceSystem != null && correspondenceSystem.get(e1.target()) == e1.source();
    if (criticalEdgeDp != null) {
      return criticalEdgeDp.getInt(unmappedEdge) + (pairedOpposite ? 1 : 0);
    }
    if (pairedOpposite) {
      return 1;
    }
    return 0;
  }

  /**
   * Greedily selects non-conflicting critical edges with the highest weights and marks them.
   */
  private void markFeedbackEdges(YList criticalPairs, EdgeMap crossingEdges) {
    // Conflict edges join candidates that share a source or target position or cross. Each
    // candidate is compared only with others whose target position is not larger, stopping early
    // in the sorted list, and containsEdge prevents a duplicate when both target positions are
    // equal.
    Graph conflictGraph = new Graph();
    NodeMap conflictNodeToPair = Maps.createHashedNodeMap();
    for (YCursor cursor = criticalPairs.cursor(); cursor.ok(); cursor.next()) {
      CrossingEdge ce = (CrossingEdge) cursor.current();
      ce.graphNode = conflictGraph.createNode();
      conflictNodeToPair.set(ce.graphNode, ce);
    }
    YList sortedPairs = new YList(criticalPairs);
    sortedPairs.sort(new TargetPositionComparator());
    for (YCursor cursor = criticalPairs.cursor(); cursor.ok(); cursor.next()) {
      CrossingEdge ce = (CrossingEdge) cursor.current();
      for (YCursor cursor2 = sortedPairs.cursor(); cursor2.ok(); cursor2.next()) {
        CrossingEdge other = (CrossingEdge) cursor2.current();
        if (other != ce) {
          if (other.targetPosition > ce.targetPosition) {
            break;
          }
          if (isCrossingPair(ce, other) && !conflictGraph.containsEdge(other.graphNode, ce.graphNode)) {
            conflictGraph.createEdge(ce.graphNode, other.graphNode);
          }
        }
      }
    }
    // A chosen candidate's neighbours leave the conflict graph and get graphNode null, so
    // removeBestCandidate skips them, and removing nodes lowers the degree of others. Example: A
    // and B weigh 3, C weighs 1, A conflicts with B and C: B (degree 1) beats A (degree 2), A is
    // dropped, then C is taken.
    sortedPairs.sort(new DescendingWeightComparator());
    CrossingEdge selected = removeBestCandidate(sortedPairs);
    while (selected != null) {
      crossingEdges.setBool(selected.edge, true);
      for (NodeCursor nc = selected.graphNode.neighbors(); nc.ok(); nc.next()) {
        CrossingEdge neighbor = (CrossingEdge) conflictNodeToPair.get(nc.node());
        conflictGraph.removeNode(neighbor.graphNode);
        neighbor.graphNode = null;
      }
      conflictGraph.removeNode(selected.graphNode);
      selected = removeBestCandidate(sortedPairs);
    }
  }

  /**
   * Removes and returns the remaining candidate with the highest weight and, among those, the lowest degree.
   * The list has to be sorted by descending weight.
   */
  private CrossingEdge removeBestCandidate(YList candidates) {
    // Relies on descending weight order: the first live candidate fixes the best weight,
    // candidates of equal weight compete by current degree with the earlier one kept on ties, and
    // the scan stops at the first lighter live candidate. Returns null when none has a graphNode
    // left.
    double bestWeight = -Double.MAX_VALUE;
    int bestDegree = Integer.MAX_VALUE;
    ListCell bestCell = null;
    for (ListCell cell = candidates.firstCell(); cell != null; cell = cell.succ()) {
      CrossingEdge ce = (CrossingEdge) cell.getInfo();
      if (ce.graphNode != null) {
        if (!(ce.weight >= bestWeight)) {
          break;
        }
        if (ce.graphNode.degree() < bestDegree) {
          bestWeight = ce.weight;
          bestDegree = ce.graphNode.degree();
          bestCell = cell;
        }
      }
    }
    if (bestCell == null) {
      return null;
    }
    return (CrossingEdge) candidates.removeCell(bestCell);
  }

  /**
   * Whether the two edges share an end position or cross each other.
   */
  private static boolean isCrossingPair(CrossingEdge crossingEdge, CrossingEdge crossingEdge2) {
    if (crossingEdge.sourcePosition == crossingEdge2.sourcePosition || crossingEdge.targetPosition == crossingEdge2.targetPosition) {
      return true;
    }
    return crossingEdge.sourcePosition > crossingEdge2.sourcePosition && crossingEdge.targetPosition < crossingEdge2.targetPosition
        || crossingEdge.sourcePosition < crossingEdge2.sourcePosition && crossingEdge.targetPosition > crossingEdge2.targetPosition;
  }

  /**
   * Swaps the arguments so candidates sort from highest to lowest weight.
   */
  private static class DescendingWeightComparator implements Comparator {
    public int compare(Object o0, Object o1) {
      CrossingEdge o2 = (CrossingEdge) o0;
      return Comparators.compare(((CrossingEdge) o1).weight, o2.weight);
    }
  }

  /**
   * Ascending target position, which lets markFeedbackEdges stop its inner scan early.
   */
  private static class TargetPositionComparator implements Comparator {
    public int compare(Object o0, Object o1) {
      CrossingEdge o2 = (CrossingEdge) o0;
      CrossingEdge o3 = (CrossingEdge) o1;
      return Comparators.compare(o2.targetPosition, o3.targetPosition);
    }
  }

  /**
   * graphNode is the candidate's node in the conflict graph and becomes null once a conflicting
   * candidate is chosen; the positions are indices within the source and target layers.
   */
  static class CrossingEdge {
    int sourcePosition;
    int targetPosition;
    double weight;
    EdgeList incidentEdges;
    Edge edge;
    Node graphNode;

    CrossingEdge(int sourcePosition, int targetPosition, Edge edge, double weight) {
      this.sourcePosition = sourcePosition;
      this.targetPosition = targetPosition;
      this.incidentEdges = new EdgeList();
      this.edge = edge;
      this.weight = weight;
    }
  }

  /**
   * Treats one end of an edge as the start: atTarget makes the target end the start, so bottom and
   * top port code can use start and end uniformly; port is the constraint at the start,
   * oppositePort the one at the end.
   */
  private static class EdgePort {
    private Edge edge;
    private PortConstraint port;
    private PortConstraint oppositePort;
    private LayoutGraph g;
    private boolean atTarget;

    private EdgePort(Edge edge, LayoutGraph g, LayoutDataProvider n, boolean atTarget) {
      this.edge = edge;
      this.g = g;
      EdgeData eData = n.getEdgeData(edge);
      this.port = atTarget ? eData.getTPC() : eData.getSPC();
      this.oppositePort = atTarget ? eData.getSPC() : eData.getTPC();
      this.atTarget = atTarget;
    }

    public Node getStartNode() {
      if (atTarget) {
        return edge.target();
      }
      return edge.source();
    }

    public Node getEndNode() {
      if (!atTarget) {
        return edge.target();
      }
      return edge.source();
    }

    public PortConstraint getStartPort() {
      return port;
    }

    public PortConstraint getEndPort() {
      return oppositePort;
    }

    public Edge getEdge() {
      return edge;
    }

    public boolean isOnEdge(Edge e) {
      return edge.equals(e);
    }

    public YPoint getStartPointAbs() {
      if (atTarget) {
        return g.getTargetPointAbs(edge);
      }
      return g.getSourcePointAbs(edge);
    }

    public void setStartPointAbs(YPoint point) {
      if (atTarget) {
        g.setTargetPointAbs(edge, point);
        return;
      }
      g.setSourcePointAbs(edge, point);
    }

    public YPoint getEndPointAbs() {
      if (!atTarget) {
        return g.getTargetPointAbs(edge);
      }
      return g.getSourcePointAbs(edge);
    }

    public void setEndPointAbs(YPoint point) {
      if (!atTarget) {
        g.setTargetPointAbs(edge, point);
        return;
      }
      g.setSourcePointAbs(edge, point);
    }

    public YPoint getStartPointRel() {
      if (atTarget) {
        return g.getTargetPointRel(edge);
      }
      return g.getSourcePointRel(edge);
    }

    public void setStartPointRel(YPoint point) {
      if (atTarget) {
        g.setTargetPointRel(edge, point);
        return;
      }
      g.setSourcePointRel(edge, point);
    }

    public YPoint getEndPointRel() {
      if (!atTarget) {
        return g.getTargetPointRel(edge);
      }
      return g.getSourcePointRel(edge);
    }

    public void setEndPointRel(YPoint point) {
      if (!atTarget) {
        g.setTargetPointRel(edge, point);
        return;
      }
      g.setSourcePointRel(edge, point);
    }
  }

  /**
   * One side of a node for edge straightening: atOutEdges selects the out-edge side and degree is
   * that side's edge count, used for sorting.
   */
  private static class NodeDegreeEntry {
    Node node;
    boolean atOutEdges;
    int degree;

    private NodeDegreeEntry(Node node, boolean atOutEdges, int degree) {
      this.node = node;
      this.atOutEdges = atOutEdges;
      this.degree = degree;
    }
  }
}
