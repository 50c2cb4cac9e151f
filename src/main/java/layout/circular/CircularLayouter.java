/*
 * Arranges a graph in circles. CircularLayoutGraph groups the nodes into partitions, and each
 * partition is laid out alone by the single cycle layouter in its own coordinates around the
 * origin. The partition graph, a tree below getRoot, is then arranged by the balloon layouter.
 * Each partition is rotated toward its parent and its nodes are shifted by the partition's center.
 * With SINGLE_CYCLE the whole graph goes straight to the single cycle layouter. When labels are
 * considered, nodes are inflated to cover external labels during layout, restored afterwards, and
 * their circles are contracted until nodes or labels come too close; the helpers share layoutGraph
 * and originalNodeSizes, set per doLayoutCore call.
 */
package layout.circular;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Comparator;
import java.util.Iterator;

import y.base.DataAcceptor;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.geom.AffineLine;
import y.geom.Geom;
import y.geom.IntersectionAlgorithm;
import y.geom.PlaneObject;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.geom.YVector;
import y.layout.CanonicMultiStageLayouter;
import y.layout.ComponentLayouter;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.LayoutTool;
import y.layout.NodeLabelLayout;
import y.layout.SelfLoopLayouter;
import y.layout.grouping.GroupNodeHider;
import y.layout.transformer.GraphTransformer;
import y.layout.tree.BalloonLayouter;
import y.util.Comparators;
import y.util.D;
import y.util.IntValueSettable;
import y.util.Maps;

/**
 * A general circular layouter.
 * The layouter decomposes the graph into cycles and trees, the implementation
 * uses external classes such as {@link layout.circular.SingleCycleLayouter}
 * to layout those cycles and {@link y.layout.tree.BalloonLayouter} to layout
 * trees.
 */
public class CircularLayouter extends CanonicMultiStageLayouter {
  /**
   * When true, labels that stick out of their node box enlarge the node during layout, and each
   * circle is afterwards pulled toward its center as far as the spacing rules allow.
   */
  public boolean isConsiderNodeLabelsEnabled() {
    return considerNodeLabels;
  }

  public void setConsiderNodeLabelsEnabled(boolean considerNodeLabels) {
    this.considerNodeLabels = considerNodeLabels;
  }

  /**
   * When false, layoutNodes runs an extra pass with an EdgeAngleBalloonLayouter after the regular
   * tree layout and then moves every partition's members by how far their partition node moved.
   */
  public boolean isPlaceChildrenOnCommonRadiusEnabled() {
    return placeChildrenOnCommonRadius;
  }
  public void setPlaceChildrenOnCommonRadiusEnabled(boolean placeChildrenOnCommonRadius) {
    this.placeChildrenOnCommonRadius = placeChildrenOnCommonRadius;
  }

  /**
   * Sketch mode is passed to both sub-layouters in doLayoutCore. It also enables the edge angles
   * taken from current positions, the per-partition offset angles and the final rotation of the
   * root partition in layoutNodes.
   */
  public boolean isFromSketchModeEnabled() {
    return fromSketchMode;
  }

  public void setFromSketchModeEnabled(boolean fromSketchMode) {
    this.fromSketchMode = fromSketchMode;
  }

  /**
   * Added before flooring in inflateNodeSizes so that a half extent such as 9.999999 becomes
   * floor(10.000009) = 10 rather than 9.
   */
  private static final double epsilon = 1e-5;
  /**
   * <code>DataProvider</code> key for receiving the circle id of each node.
   * If the registered provider is a {@link DataAcceptor}, the id is set as int value;
   * otherwise provided values that implement {@link IntValueSettable} receive it.
   */
  public static final Object CIRCLE_ID_HOLDER_DPKEY =
      "y.layout.circular.CircularLayouter.CIRCLE_ID_HOLDER_DPKEY";

  /**
   * Layout style value, see {@link #setLayoutStyle(byte)}.
   */
  public static final byte BCC_COMPACT = 0;
  /**
   * Layout style value, see {@link #setLayoutStyle(byte)}.
   */
  public static final byte BCC_ISOLATED = 1;

  /**
    * Layout style value which uses the custom groups provided for
    * {@link #CIRCULAR_CUSTOM_GROUPS_DPKEY}.
    */
   public static final byte CIRCULAR_CUSTOM_GROUPS = 2;
  /**
   * Layout style value which arranges the whole graph with the single cycle layouter.
   */
  public static final byte SINGLE_CYCLE = 3;

  /**
   * <code>DataProvider</code> key for the custom groups of the {@link #CIRCULAR_CUSTOM_GROUPS} style.
   */
  public static final Object CIRCULAR_CUSTOM_GROUPS_DPKEY = CircularLayoutGraph.CUSTOM_GROUPS_KEY;

  /**
   * A value for configuration of the single cycle layouter which indicates
   * that a {@link SingleCycleLayouter} should be used to arrange the nodes of a
   * single cycle
   */
  public static final byte PARTITION_LAYOUTSTYLE_CYCLIC = 0;

  /**
   * A value for configuration of the single cycle layouter which indicates
   * that the nodes of a single cycle should be arranged in a disk-like fashion.
   */
  public static final byte PARTITION_LAYOUTSTYLE_DISK = 1;

  /**
    * A value for configuration of the single cycle layouter which indicates
    * that the nodes of a single cycle should be arranged in an organic fashion.
    */
   public static final byte PARTITION_LAYOUTSTYLE_ORGANIC = 2;

  /**
   * Second-phase step of placeLabels: the scale is 1 - 5 / radius, so a circle of radius 100
   * scales by 0.95 per round, about 5 units inward.
   */
  private static final int DISTANCE_FACTOR = 5;
  /**
   * Upper bound on the finer contraction rounds in placeLabels; the loop also stops at the first
   * overlap.
   */
  private static final int SECOND_PHASE_ROUNDS = 10;
  /**
   * Upper bound on the coarse contraction rounds in placeLabels.
   */
  private static final int FIRST_PHASE_ROUNDS = 20;
  /**
   * Coarse contraction step: each first-phase round scales every selected node's offset from the
   * circle center by 0.9, so a radius of 100 becomes 90.
   */
  private static final double SHRINK_FACTOR = 0.9;

  /**
   * Starts at 0, the value of BCC_COMPACT, so a new instance uses the compact style until
   * setLayoutStyle is called.
   */
  private byte layoutStyle = PARTITION_LAYOUTSTYLE_CYCLIC;
  /**
   * Graph of the current doLayoutCore call. Helpers such as collectLabelBoxes, rotateChildren and
   * averageCenter read it, so they only make sense after doLayoutCore has set it.
   */
  private LayoutGraph layoutGraph;
  private SingleCycleLayouter singleCycleLayouter;
  /**
   * Kept as a BalloonTreeLayouter because setAngles and setSketchAngles are used on it, while
   * getBalloonLayouter exposes it as a BalloonLayouter.
   */
  private BalloonTreeLayouter balloonLayouter;
  /**
   * Selects which cycle layouter setPartitionLayoutStyle creates.
   */
  private byte partitionLayoutStyle = PARTITION_LAYOUTSTYLE_CYCLIC;
  private boolean fromSketchMode = false;
  private boolean placeChildrenOnCommonRadius = true;
  private boolean considerNodeLabels = false;
  /**
   * Filled by inflateNodeSizes and read by restoreNodeSizes; it is created at the start of every
   * doLayoutCore call and disposed at its end.
   */
  private NodeMap originalNodeSizes;


  public CircularLayouter() {

    // partitionLayoutStyle still has its initial CYCLIC value here, so this branch runs and a
    // plain SingleCycleLayouter is created; the branches match setPartitionLayoutStyle.
    if (partitionLayoutStyle == PARTITION_LAYOUTSTYLE_CYCLIC) {
      singleCycleLayouter = new SingleCycleLayouter();
    }
    if (partitionLayoutStyle == PARTITION_LAYOUTSTYLE_DISK) {
      singleCycleLayouter = new DiskLayouter();
      ((DiskLayouter)singleCycleLayouter).setOrganic(false);
    }
    if (partitionLayoutStyle == PARTITION_LAYOUTSTYLE_ORGANIC) {
      singleCycleLayouter = new DiskLayouter();
      ((DiskLayouter)singleCycleLayouter).setOrganic(true);
    }
    // Created once, so settings such as the deviation angle carry over from one layout to the
    // next.
    balloonLayouter = new BalloonTreeLayouter();

    ((SelfLoopLayouter)getSelfLoopLayouter()).setLayoutStyle((byte) 1);
    //do not hide empty group nodes
    LayoutStage gnh = getGroupNodeHider();
    // Only a GroupNodeHider is reconfigured; any other group stage is left as it is.
    if(gnh instanceof GroupNodeHider)
      ((GroupNodeHider)gnh).setHidingEmptyGroupNodes(false);

  }

  /**
   * Sets the typical maximal angular differences in tree layout.
   */
   public void setMaximalDeviationAngle(int a) {
     // Delegates to the balloon layouter, so the value only affects the tree arrangement of the
     // partitions.
     balloonLayouter.setMaxDeviationAngle(a);
  }
  /**
   * Returns the typical maximal angular differences in tree layout.
   */
  public int getMaximalDeviationAngle() {
    // The int cast drops any fractional part the tree layouter reports.
    return (int)balloonLayouter.getMaxDeviationAngle();
  }

  /**
    * Sets the specific layout style. See {@link #BCC_COMPACT},
    * {@link #BCC_ISOLATED}, {@link #SINGLE_CYCLE} and {@link #CIRCULAR_CUSTOM_GROUPS}.
    */
   public void setLayoutStyle(byte style) {
     // Stored without a range check. It is read by doLayoutCore (SINGLE_CYCLE), by layoutNodes as
     // the grouping mode and by doLayout (custom groups).
     layoutStyle = style;
   }
   /**
    * Returns the layout style. See {@link #BCC_COMPACT},
    * {@link #BCC_ISOLATED}, {@link #SINGLE_CYCLE} and {@link #CIRCULAR_CUSTOM_GROUPS}.
    */
   public byte getLayoutStyle() {
     return layoutStyle;
   }
  /**
   * Returns the single cycle layouter used to arrange the cycles.
   */
  public SingleCycleLayouter getSingleCycleLayouter() {
    // setPartitionLayoutStyle replaces this instance, so a reference obtained earlier, and any
    // settings made on it, no longer affect later layouts.
    return singleCycleLayouter;
  }

  /**
   * Returns the balloon layouter used to arrange the trees.
   */
  public BalloonLayouter getBalloonLayouter() {
    // The returned instance is the one this layouter uses, so changes to it apply to the next
    // layout.
    return balloonLayouter;
  }

  /**
   * Returns the style used to arrange a single cycle
   */
  public byte getPartitionLayoutStyle() {
    // Returns the last value passed in; an unrecognized value is kept here as well.
    return partitionLayoutStyle;
  }

  /**
   * Sets the layout style used to arrange the nodes on a single cycle
   */
  public void setPartitionLayoutStyle(byte partitionLayoutStyle) {
    // Every call builds a fresh layouter, even when the style is unchanged, so settings made on
    // the previous instance are lost. A value matching none of the three constants is stored but
    // leaves the current layouter in place.
    this.partitionLayoutStyle = partitionLayoutStyle;
    if (partitionLayoutStyle == PARTITION_LAYOUTSTYLE_CYCLIC) {
      singleCycleLayouter = new SingleCycleLayouter();
    }
    if (partitionLayoutStyle == PARTITION_LAYOUTSTYLE_DISK) {
      singleCycleLayouter = new DiskLayouter();
      ((DiskLayouter)singleCycleLayouter).setOrganic(false);
    }
    if (partitionLayoutStyle == PARTITION_LAYOUTSTYLE_ORGANIC) {
      singleCycleLayouter = new DiskLayouter();
      ((DiskLayouter)singleCycleLayouter).setOrganic(true);
    }
  }


  /**
   * We can layout everything with this implementation.
   */
  public boolean canLayoutCore(LayoutGraph graph) {
    // Every graph is accepted; doLayoutCore itself returns early for fewer than two nodes.
    return true;
  }

  /**
   * Writes a circle id for every node into the CIRCLE_ID_HOLDER_DPKEY provider, using setInt for a
   * DataAcceptor and otherwise setValue on holders that are IntValueSettable. Other holders are
   * skipped. With a partition graph, ids 0, 1, 2, ... follow partition order; with null every node
   * gets 0.
   */
  private void assignCircleIds(LayoutGraph layoutGraph, CircularLayoutGraph graph) {
    DataProvider dp = layoutGraph.getDataProvider(CircularLayouter.CIRCLE_ID_HOLDER_DPKEY);
    if (dp == null)
      return;
    final boolean isDataAcceptor = dp instanceof DataAcceptor;
    int circleId = 0;
    if (graph != null) {
      // With all partitions hidden, showing a single one leaves only its nodes in
      // layoutGraph.nodes(), so the inner loop visits exactly that partition.
      graph.hideAllPartitions();
      for (NodeCursor cursor2 = graph.nodes(); cursor2.ok(); cursor2.next()) {
        Node partitionNode = cursor2.node();
        graph.showPartition(partitionNode);
        for (NodeCursor cursor = layoutGraph.nodes(); cursor.ok(); cursor.next()) {
          final Node node = cursor.node();
          if (isDataAcceptor) {
            ((DataAcceptor)dp).setInt(node, circleId);
          } else {
            Object holder = dp.get(node);
            if (holder instanceof IntValueSettable) {
              ((IntValueSettable)holder).setValue(circleId);
            }
          }
        }
        // The counter advances for every partition, including empty ones, and the partition is
        // hidden again before the next one is shown.
        circleId++;
        graph.hidePartition(partitionNode);
      }
      // Restores all nodes so later layout steps see the whole graph.
      graph.showAllPartitions();
    } else {
      // Single cycle style: the whole graph forms one circle, so every node gets id 0.
      for (NodeCursor cursor = layoutGraph.nodes(); cursor.ok(); cursor.next()) {
        Node node = cursor.node();
        if (isDataAcceptor) {
          ((DataAcceptor)dp).setInt(node, circleId);
        } else {
          Object holder = dp.get(node);
          if (holder instanceof IntValueSettable) {
            ((IntValueSettable)holder).setValue(circleId);
          }
        }
      }
    }
  }



  /**
   * Does the layout. Decomposes the graph into cycles and trees, layout them
   * with an external algorithm and assemble the results.
   */
  public void doLayoutCore(LayoutGraph graph) {

    // With zero or one node nothing is arranged, and no circle ids are written.
    if (graph.nodeCount() < 2) {
      return;
    }
    layoutGraph = graph;
    // Set on every call because setPartitionLayoutStyle may have replaced the cycle layouter since
    // the last run.
    singleCycleLayouter.setFromSketchModeEnabled(fromSketchMode);
    balloonLayouter.setFromSketchModeEnabled(fromSketchMode);

    //if it is only one cycle do not decompose but layout right away
    final NodeMap allLabelBoxes;
    // Created per call and disposed at the end of this method; it only receives entries when
    // labels are considered.
    originalNodeSizes = graph.createNodeMap();
    if (getLayoutStyle() == SINGLE_CYCLE) {
      // Label boxes are captured before inflation; LabelBox keeps offsets from the node center,
      // which inflateNodeSizes preserves.
      allLabelBoxes = considerNodeLabels ? collectLabelBoxes() : null;
      if (considerNodeLabels)
        inflateNodeSizes(allLabelBoxes);
      // The cycle layouter sees the inflated sizes, so external labels get room on the circle.
      singleCycleLayouter.doLayoutCore(graph);
      if (considerNodeLabels) {
        // Real sizes come back before placeLabels, which measures spacing with the actual node
        // boxes plus their label boxes.
        restoreNodeSizes();
        NodeList allGraphNodes = new NodeList(graph.nodes());
        NodeList orderedNodes = allGraphNodes;
        // A DiskLayouter supplies its own node order; otherwise graph order is used. placeLabels
        // derives the circle center from the first nodes of this order.
        if (singleCycleLayouter instanceof DiskLayouter) {
          DiskLayouter disk = (DiskLayouter) singleCycleLayouter;
          orderedNodes = disk.getOrderedNodes();
        }
        placeLabels(orderedNodes, allGraphNodes, allLabelBoxes);
      }
      // No partitions exist in this style, so all nodes get circle id 0.
      assignCircleIds(graph, null);
    } else {
      // Every other style goes through the partition decomposition.
      layoutNodes();
    }
    graph.disposeNodeMap(originalNodeSizes);
  }

  /**
   * Builds, for every node, a YList of LabelBox entries for labels not fully inside the node box.
   * Every node present at call time gets a list, possibly empty, which inflateNodeSizes relies on.
   * Boxes are stored relative to the node center, so they follow later moves.
   */
  private NodeMap collectLabelBoxes() {
    NodeMap labelBoxesByNode = Maps.createHashedNodeMap();
    for(NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      YRectangle nodeBox = layoutGraph.getRectangle(node);
      NodeLabelLayout[] labelLayouts = layoutGraph.getNodeLabelLayout(node);

      YList nodeLabelBoxes = new YList();

      for(int i = 0; i < labelLayouts.length; i++) {
        YRectangle labelBox = labelLayouts[i].getBox();
        // Labels inside the node box need no extra room and are ignored.
        if(!nodeBox.contains(labelBox))
          nodeLabelBoxes.add(new LabelBox(null, node, labelBox));
      }

      labelBoxesByNode.set(node, nodeLabelBoxes);
    }

    return labelBoxesByNode;
  }


  /**
   * Pulls the circle of orderedGraphNodes toward its center in a coarse phase and then a fine
   * phase, each ending at the last step without an overlap. Fewer than two nodes return at once,
   * because centerOfCircle needs at least two.
   */
  private void placeLabels(NodeList orderedGraphNodes, NodeList allGraphNodes, NodeMap allLabelBoxes) {
    if(orderedGraphNodes.size() < 2)
      return;

    // Only selected nodes are moved; other nodes of allGraphNodes stay in place and count as
    // obstacles in the overlap test.
    NodeMap nodeSelection = Maps.createHashedNodeMap();
    for(NodeCursor nc = orderedGraphNodes.nodes(); nc.ok(); nc.next()) {
      nodeSelection.setBool(nc.node(), true);
    }
    NodeCursor nodesOfCircle = orderedGraphNodes.nodes();

    // The center comes from the first two or three nodes of the order, and the radius from the
    // first node, assuming they share a circle.
    final YPoint cc = centerOfCircle(nodesOfCircle, layoutGraph);
    double radius = YPoint.distance(cc, layoutGraph.getCenter(orderedGraphNodes.firstNode()));
    NodeMap centers = Maps.createHashedNodeMap();

    //scale the selected nodes until something overlaps, then restore the positions before the last step
    for(int round = 0; round < FIRST_PHASE_ROUNDS; round++) {
      // Each round saves the current centers before scaling. On overlap the loop stops, and
      // centers holds the positions from before the overlapping step.
      if(tryPlaceNodes(allGraphNodes, nodeSelection, allLabelBoxes, cc, SHRINK_FACTOR, centers))
        break;
    }
    // Resets to the saved positions, so the last scaling step is undone. If all 20 rounds pass
    // without overlap, the 20th round is undone too; for example 100 -> 90 that overlaps goes back
    // to 100.
    applyCenters(orderedGraphNodes, centers);

    // Uses the radius measured before the first phase: a radius of 100 gives 1 - 5/100 = 0.95.
    double scaleFactor = 1.0 - DISTANCE_FACTOR / radius;

    for(int round = 0; round < SECOND_PHASE_ROUNDS; round++) {
      if(tryPlaceNodes(allGraphNodes, nodeSelection, allLabelBoxes, cc, scaleFactor, centers))
        break;
    }
    // As after the first phase, the last fine step is undone.
    applyCenters(orderedGraphNodes, centers);
  }

  /**
   * Moves each listed node to the center saved for it by the last tryPlaceNodes call.
   */
  private void applyCenters(NodeList nodes, NodeMap centers) {
    for(NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      YPoint center = (YPoint)centers.get(n);
      layoutGraph.setCenter(n, center);
    }
  }


  /**
   * Grows the rectangle by delta on every side, e.g. (0,0) 10x10 with delta 2 becomes (-2,-2)
   * 14x14.
   */
  private static YRectangle inflateRectangle(YRectangle rc, double delta) {
    return new YRectangle(rc.getX() - delta, rc.getY() - delta,
        rc.getWidth() + 2 * delta,
        rc.getHeight() + 2 * delta);
  }

  /**
   * Moves the selected nodes by the scale toward cc, then collects boxes for all nodes and their
   * labels. Each bounding box is inflated by half the required spacing, so two boxes closer than
   * that spacing have intersecting bounding boxes and reach the handler. Returns true if any
   * checked pair is too close; savedCenters gets the pre-move centers.
   */
  private boolean tryPlaceNodes(NodeList allGraphNodes, NodeMap nodeSelection, NodeMap labelBoxesByNode, YPoint cc, double scale, NodeMap savedCenters) {
    final double minNodeDistance = singleCycleLayouter.getMinimalNodeDistance();
    // Labels need at most 2 units of spacing: a node distance of 30 gives 2, a node distance of 1
    // gives 1.
    final double minLabelDistance = Math.min(minNodeDistance, 2);

    YList circleObjects = new YList();

    for(NodeCursor nc = allGraphNodes.nodes(); nc.ok(); nc.next()) {
      final Node node = nc.node();
      if(nodeSelection.getBool(node)) {
        YPoint oldCenter = layoutGraph.getCenter(node);
        // Saved before moving so the caller can undo this step with applyCenters.
        savedCenters.set(node, oldCenter);

        // The new center is cc plus the offset of the old center from cc multiplied by scale.
        YPoint newCenter = new YPoint(cc.getX() + scale * (oldCenter.getX() - cc.getX()), cc.getY() + scale * (oldCenter.getY() - cc.getY()));
        layoutGraph.setCenter(node, newCenter);
      }
      // Read after the move, so selected nodes are tested at their new positions.
      YRectangle nodeBox = layoutGraph.getRectangle(node);
      circleObjects.add(new CircleObject(inflateRectangle(nodeBox, minNodeDistance * 0.5),
          nodeBox, node, CircleObject.NODE_KIND));

      // A node without a list contributes only its own box.
      YList labelBoxes = (YList)labelBoxesByNode.get(node);
      if(labelBoxes == null)
        continue;

      for(YCursor yc = labelBoxes.cursor(); yc.ok(); yc.next()) {
        // The absolute box is computed from the node's new center, so labels move with their
        // owner.
        YRectangle box = ((LabelBox)yc.current()).getAbsoluteBox();
        circleObjects.add(new CircleObject(inflateRectangle(box, minLabelDistance * 0.5),
            box, node, CircleObject.LABEL_KIND));
      }
    }

    OverlapHandler handler = new OverlapHandler(minNodeDistance, minLabelDistance, nodeSelection);

    // The intersection algorithm passes candidate pairs to the handler's checkIntersection, which
    // sets the overlap flag.
    IntersectionAlgorithm.intersect(circleObjects, handler);

    return handler.hasOverlap();
  }

  /**
   * A label rectangle stored as an offset from its node's center, so the label follows the node
   * when it moves. collectLabelBoxes passes null as labelOwner.
   */
  class LabelBox {
    private Node labelOwner;
    private Node node;
    private YRectangle relativeBox;

    public LabelBox(Node labelOwner, Node node, YRectangle labelBox) {
      this.labelOwner = labelOwner;
      this.node = node;
      YPoint center = layoutGraph.getCenter(node);
      // The offset is taken from the node's center at construction, e.g. a label at (110,50) on a
      // node centered at (100,40) stores (10,10).
      relativeBox = new YRectangle(labelBox.getX() - center.getX(), labelBox.getY() - center.getY(),
          labelBox.getWidth(), labelBox.getHeight());
    }

    public Node getNode() {
      return node;
    }

    public YRectangle getRelativeBox() {
      return relativeBox;
    }

    /**
     * Adds the node's current center back: the stored (10,10) on a node now at (0,0) gives a box
     * at (10,10).
     */
    public YRectangle getAbsoluteBox() {
      YPoint nodeCenter = layoutGraph.getCenter(node);
      return new YRectangle(nodeCenter.getX() + relativeBox.getX(), nodeCenter.getY() + relativeBox.getY(),
          relativeBox.getWidth(), relativeBox.getHeight());
    }

    public Node getLabelOwner() {
      return labelOwner;
    }
  }

  /**
   * Pairs an inflated bounding box, used to find candidate pairs, with the real rectangle, used
   * for distances, plus the owning node and whether it is a node or a label.
   */
  static class CircleObject implements PlaneObject {
    static final byte NODE_KIND = 0, LABEL_KIND = 1;
    private YRectangle boundingBox, rectangle;
    private Node node;
    private byte kind;

    CircleObject(YRectangle boundingBox, YRectangle rectangle, Node node, byte kind) {
      this.boundingBox = boundingBox;
      this.rectangle = rectangle;
      this.node = node;
      this.kind = kind;
    }

    public boolean isNodeObject() {
      return kind == NODE_KIND;
    }

    public Node getNode() {
      return node;
    }

    public YRectangle getRectangle() {
      return rectangle;
    }

    /**
     * Returns the inflated box, so the search finds pairs that are merely too close as well as
     * pairs that overlap.
     */
    public YRectangle getBoundingBox() {
      return boundingBox;
    }
  }
  /**
   * Records whether any pair broke the spacing rules. The flag is never reset, so tryPlaceNodes
   * makes a new handler per check.
   */
  static class OverlapHandler implements IntersectionAlgorithm.IntersectionHandler {
    private boolean overlapFound = false;
    private double minDistance;
    private double minLabelDistance;
    private NodeMap nodeSelection;
    OverlapHandler(double minDistance, double minLabelDistance, NodeMap ns) {
      this.minDistance = minDistance;
      this.minLabelDistance = minLabelDistance;
      this.nodeSelection = ns;
    }

    public boolean hasOverlap() {
      return overlapFound;
    }

    public void checkIntersection(Object plane1, Object plane2) {
      CircleObject nodeObj1 = (CircleObject)plane1;
      CircleObject nodeObj2 = (CircleObject)plane2;
      // Boxes of the same node, such as a node and its own label, are never compared.
      if(nodeObj1.getNode() == nodeObj2.getNode())
        return;
      // Pairs where neither node is selected are skipped because neither of them moved.
      if(!(nodeSelection.getBool(nodeObj1.getNode())) && !(nodeSelection.getBool(nodeObj2.getNode())))
        return;
      double distance = RectangleUtils.distance(nodeObj1.getRectangle(), nodeObj2.getRectangle());
      // Node pairs are judged only by the node spacing; pairs that involve a label use the smaller
      // label spacing. With 30 and 2, two nodes 20 apart count as overlapping, while a node and a
      // label 20 apart do not.
      if(nodeObj1.isNodeObject() && nodeObj2.isNodeObject()) {
        if(distance < minDistance) {
          overlapFound = true;
        } else
          return;
      }

      if(distance < minLabelDistance) {
        overlapFound = true;
      }
    }
  }
  /**
   * Returns the midpoint for two nodes and the circumcenter of the first three for more; fewer
   * than two give null. The passed cursor is advanced. For (0,0), (2,0), (0,2) the bisectors x = 1
   * and y = x cross at (1,1).
   */
  private static YPoint centerOfCircle(NodeCursor nc, LayoutGraph layoutGraph) {
    if(nc.size() < 2)
      return null;
    else if(nc.size() == 2) {
      YPoint p1 = layoutGraph.getCenter(nc.node());
      nc.next();
      YPoint p2 = layoutGraph.getCenter(nc.node());
      return YPoint.midPoint(p1, p2);
    } else {
      //take the first three points
      YPoint p1 = layoutGraph.getCenter(nc.node());
      nc.next();
      YPoint p2 = layoutGraph.getCenter(nc.node());
      nc.next();
      YPoint p3 = layoutGraph.getCenter(nc.node());
      //intersect the orthogonal lines of these three
      AffineLine l1 = new AffineLine(YPoint.midPoint(p1,p2),YVector.orthoNormal(new YVector(p1,p2)));
      AffineLine l2 = new AffineLine(YPoint.midPoint(p2,p3),YVector.orthoNormal(new YVector(p2,p3)));
      return AffineLine.getCrossing(l1,l2);
    }
  }
  /**
   * Full partition pipeline: circle ids, label inflation, one local layout per partition, tree
   * angles and edge order, balloon layout of the partition graph, rotation of the partitions,
   * label contraction, translation to the partition centers, optional sketch rotation and optional
   * second balloon pass. The partition graph is disposed at the end.
   */
  void layoutNodes() {
    // Paths and ports are reset so every edge runs straight between node centers before
    // coordinates change.
    LayoutTool.resetPaths(layoutGraph);
    LayoutTool.resetPorts(layoutGraph);
    CircularLayoutGraph graph = new CircularLayoutGraph(layoutGraph);
    // layoutStyle is handed over as the grouping mode that decides how partitions are formed.
    graph.setGroupingMode(layoutStyle);

    // Ids depend only on the partitioning, so they are written before any coordinates change.
    assignCircleIds(layoutGraph, graph);
    final NodeMap allLabelBoxes = considerNodeLabels ? collectLabelBoxes() : null;
    if(considerNodeLabels)
      inflateNodeSizes(allLabelBoxes);


    // layout all partitions
    Node dummyRoot = graph.getRoot();
    // Filled only in sketch mode; the sorting and tree layout read it in either case.
    EdgeMap outAngles = graph.createEdgeMap(); //used for sketch mode
    if(fromSketchMode)
      computeEdgeAngles(graph, outAngles);

    NodeMap orderedNodes = graph.createNodeMap();
    // Same hide and show pattern as assignCircleIds: the cycle layouter sees only the nodes of the
    // current partition.
    graph.hideAllPartitions();
    for (NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next()) {
      Node partitionNode = cursor.node();
      graph.showPartition(partitionNode);
      // Two or more nodes go to the cycle layouter; a single node is centered at the origin; an
      // empty partition gets a 1x1 size for the tree layout.
      if (layoutGraph.nodeCount() > 1) {
        // A DiskLayouter is told which nodes form clusters of this partition before it runs.
        if (singleCycleLayouter instanceof DiskLayouter)
          ((DiskLayouter)singleCycleLayouter).setClusterNodes(graph.getClusterNodes(partitionNode));
        if (fromSketchMode)
          if (partitionNode == dummyRoot) {
            // In sketch mode the root partition starts at offset 0. The others start opposite
            // their parent's edge angle: a normalized pi/2 gives pi/2, 3pi/2 gives -pi/2 and 0
            // gives -pi.
            singleCycleLayouter.setOffsetAngle(0.0);
          } else {
            // The first in-edge of a non-root partition node is taken as the edge from its parent.
            double parentAngle = outAngles.getDouble(partitionNode.firstInEdge());
            parentAngle = normalizeAngle(parentAngle);
            final double angle;
            if(parentAngle > 0.0) {
              angle = Math.PI - parentAngle;
            } else
              angle = -Math.PI - parentAngle;

            singleCycleLayouter.setOffsetAngle(angle);
          }

        // Starting angle pi/n, e.g. 45 degrees for a partition of four nodes.
        double initialAngle = Math.PI / layoutGraph.nodeCount();
        singleCycleLayouter.setInitialAngle(initialAngle);

        singleCycleLayouter.doLayoutCore(layoutGraph);
        // The partition node takes the bounding box of its laid-out members, whose coordinates
        // stay local until the translation further below.
        Rectangle bb = layoutGraph.getBoundingBox();
        graph.setSize(partitionNode, bb.width, bb.height);

        if (singleCycleLayouter instanceof DiskLayouter) {
          // Kept so placeLabels can walk the circle in the disk layouter's own order.
          orderedNodes.set(partitionNode, ((DiskLayouter) singleCycleLayouter).getOrderedNodes());
        }
      } else if(layoutGraph.nodeCount() == 1) {
        Node theNode = layoutGraph.firstNode();
        graph.setSize(partitionNode, layoutGraph.getSize(theNode));
        // Centered at the origin so the later translation puts it exactly on its partition center.
        layoutGraph.setCenter(theNode, 0, 0);
      } else {
        graph.setSize(partitionNode, 1, 1);
      }

      // Hidden again so the next partition is laid out alone.
      graph.hidePartition(partitionNode);
    }
    graph.showAllPartitions();

    //assign angles for tree layouter
    NodeMap edgeAngles = graph.createNodeMap();
    EdgeMap spanningTreeAngles = graph.createEdgeMap();
    assignChildAngles(graph, spanningTreeAngles,edgeAngles);
    // Out-edges are ordered by their angles so the tree layout places children in that order.
    sortOutEdgesByAngle(graph,spanningTreeAngles,outAngles,dummyRoot);
    // Turns the root partition so its largest free angle range faces away from its children. The
    // returned degrees are used for the sketch rotation further below.
    double rotateSubtreeAngle = rotateSubtree(graph, dummyRoot,spanningTreeAngles,outAngles);

    //layout the tree
    balloonLayouter.setAngles(spanningTreeAngles, edgeAngles);
    if(fromSketchMode)
      balloonLayouter.setSketchAngles(outAngles);
    // Lays out the partition graph; each partition node's center becomes the place its members are
    // later moved to.
    balloonLayouter.doLayoutCore(graph);
   // Turns each child partition to face its parent while coordinates are still local to the
   // partitions.
   alignNodes(graph, dummyRoot, edgeAngles);



   if(considerNodeLabels) {
     // Real node sizes come back before contraction, so spacing is measured on the actual node and
     // label boxes.
     restoreNodeSizes();
     for(NodeCursor pc = graph.nodes(); pc.ok(); pc.next()) {
       Node partitionRep = pc.node();
       NodeList clusterNodes = graph.getGroupNodes(partitionRep);

       // A one-node partition has no circle to contract.
       if(clusterNodes.size() > 1) {
         NodeList orderedClusterNodes = (NodeList)orderedNodes.get(partitionRep);
         NodeList clusterLayoutOrder = orderedClusterNodes == null ? clusterNodes : orderedClusterNodes;
         placeLabels(clusterLayoutOrder, clusterNodes, allLabelBoxes);
       }
     }

     // Partition boxes shrink to the contracted circles, and the members are shifted so their
     // later absolute positions are unchanged.
     updateNodeBoxes(graph);
   }
   graph.disposeNodeMap(orderedNodes);


   //translate subgraphs accordingly
   for (NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next()) {
     // Members still hold local coordinates, so the partition center is added: a member at (10,0)
     // in a partition centered at (200,100) lands at (210,100).
     Node partitionNode = cursor.node();
     YPoint center = graph.getCenter(partitionNode);
     NodeList nodes = graph.getGroupNodes(partitionNode);
     for (NodeCursor cursor2 = nodes.nodes(); cursor2.ok(); cursor2.next()) {
       Node node = cursor2.node();

       layoutGraph.setCenter(node, center.getX() + layoutGraph.getCenterX(node),
                             center.getY() + layoutGraph.getCenterY(node));
     }
   }

   // The root partition's bounding box center is moved to the origin, both graphs are rotated by
   // the negative root angle and then moved back. Changing both graphs together keeps the
   // partition nodes in line with their members.
   if (fromSketchMode && rotateSubtreeAngle != 0.0) {
     NodeList rootPartition = graph.getGroupNodes(dummyRoot);
     Rectangle2D bb = LayoutTool.getBoundingBox(layoutGraph, rootPartition.nodes());
     double cx = bb.getCenterX();
     double cy = bb.getCenterY();
     GraphTransformer transformer = new GraphTransformer();
     GraphTransformer.translate(layoutGraph, -cx, -cy);
     GraphTransformer.translate(graph, -cx, -cy);
     transformer.setOperation(2);
     transformer.setRotationAngle(-rotateSubtreeAngle);
     transformer.doLayoutCore(layoutGraph);
     transformer.doLayoutCore(graph);
     GraphTransformer.translate(layoutGraph, cx, cy);
     GraphTransformer.translate(graph, cx, cy);
  }


  // Saves every partition center, registers data for EdgeAngleBalloonLayouter under string keys,
  // runs it, moves members by each partition's displacement and removes the registered data again.
  if (!placeChildrenOnCommonRadius) {
    NodeMap originalCenters = graph.createNodeMap();
    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      originalCenters.set(n, graph.getCenter(n));
    }

    final NodeMap nodeShapeDP = graph.createNodeMap();
    graph.addDataProvider("NODE_SHAPE_DP", nodeShapeDP);

    NodeMap nodeToBoxesDP = graph.createNodeMap();
    graph.addDataProvider("NODE_TO_LABEL_BOXES", nodeToBoxesDP);

    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node partitionRep = nc.node();
      // Partitions with several members grow to a circle around all of them and are marked 1;
      // single-node partitions are marked 0.
      if(graph.getGroupNodes(partitionRep).size() > 1) {
        fitNodeSize(partitionRep, graph, layoutGraph);
        nodeShapeDP.setInt(partitionRep, 1);
      } else
        nodeShapeDP.setInt(partitionRep, 0);

      // Every partition gets a list, filled below only when labels are considered.
      nodeToBoxesDP.set(partitionRep, new YList());
    }

    EdgeMap edgeToEdgeGroupDP = graph.createEdgeMap();
    graph.addDataProvider("EDGE_TO_MULTI_EDGES", edgeToEdgeGroupDP);

    // For each partition edge with a group of original edges, the first edge of the group sets the
    // source and target points, and the edges left in the list after popEdge are recorded as
    // MultiEdge entries.
    for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge simpleEdge = ec.edge();
      EdgeList edgeGroup = graph.getEdgeGroup(simpleEdge);
      if(edgeGroup == null || edgeGroup.isEmpty())
        continue;

      Edge firstEdge = edgeGroup.popEdge();
      Node middleSubstituteSource = simpleEdge.source() == graph.getGroupRepresentative(firstEdge.source()) ?
                                    firstEdge.source() : firstEdge.target();

      Node middleSubstituteTarget = simpleEdge.target() == graph.getGroupRepresentative(firstEdge.target()) ?
          firstEdge.target() : firstEdge.source();


      graph.setSourcePointAbs(simpleEdge, layoutGraph.getCenter(middleSubstituteSource));
      graph.setTargetPointAbs(simpleEdge, layoutGraph.getCenter(middleSubstituteTarget));

      YList topology = new YList();

      for(EdgeCursor geec = edgeGroup.edges(); geec.ok(); geec.next()) {
        Edge multiEdge = geec.edge();

        Node actualSourceNode = simpleEdge.source() == graph.getGroupRepresentative(multiEdge.source()) ?
                                multiEdge.source() : multiEdge.target();
        Node actualTargetNode = simpleEdge.target() == graph.getGroupRepresentative(multiEdge.target()) ?
            multiEdge.target() : multiEdge.source();

        topology.add(new EdgeAngleBalloonLayouter.MultiEdge(simpleEdge,
            layoutGraph.getCenter(actualSourceNode),
            layoutGraph.getCenter(actualTargetNode)));
      }
      edgeToEdgeGroupDP.set(simpleEdge, topology);
    }

    // Each label box is stored relative to its partition center: a label at (250,80) in a
    // partition centered at (200,100) becomes (50,-20).
    if(considerNodeLabels) {
      Node actualTargetNode = null;
      YPoint originalTargetCenter = null;

      for(NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
        Node node = nc.node();
        YList originalNodeLabelBoxes = (YList)allLabelBoxes.get(node);
        if(originalNodeLabelBoxes ==
           null)
          continue;

        // The boxes go to the partition representative, not to the node that owns the label.
        actualTargetNode = graph.getGroupRepresentative(node);

        YList clusterNodeLabelBoxes = (YList)nodeToBoxesDP.get(actualTargetNode);

        originalTargetCenter = graph.getCenter(actualTargetNode);

        for(YCursor yc = originalNodeLabelBoxes.cursor(); yc.ok(); yc.next()) {
          YRectangle absoluteLabelBox = ((LabelBox)yc.current()).getAbsoluteBox();

          double newXLabelPosition = absoluteLabelBox.getX() - originalTargetCenter.getX();
          double newYLabelPosition = absoluteLabelBox.getY() - originalTargetCenter.getY();

          YRectangle labelBoundingBox = new YRectangle(newXLabelPosition, newYLabelPosition,
                                                       absoluteLabelBox.getWidth(),
                                                       absoluteLabelBox.getHeight());
          clusterNodeLabelBoxes.add(labelBoundingBox);//partition rep not original node!!!

        }
      }
    }

    // Runs the extra balloon pass on the partition graph with the registered data.
    runBalloon(graph, balloonLayouter);

    Node actualTargetNode = null;
    YPoint originalTargetCenter = null;

    // Every member moves by its partition's shift: a partition moved from (200,100) to (230,90)
    // shifts all its members by (30,-10).
    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      actualTargetNode = nc.node();
      originalTargetCenter = (YPoint)originalCenters.get(actualTargetNode);

      double dx = graph.getCenterX(actualTargetNode) - originalTargetCenter.getX();
      double dy = graph.getCenterY(actualTargetNode) - originalTargetCenter.getY();

      for(NodeCursor cpc = graph.getGroupNodes(actualTargetNode).nodes(); cpc.ok(); cpc.next()) {
        Node pointreedNode = cpc.node();
        layoutGraph.setCenter(pointreedNode,
                              dx + layoutGraph.getCenterX(pointreedNode),
                              dy + layoutGraph.getCenterY(pointreedNode));
      }
    }

    // Disposes the saved centers and removes each provider before disposing its map.
    graph.disposeNodeMap(originalCenters);
    graph.removeDataProvider("NODE_SHAPE_DP");
    graph.disposeNodeMap(nodeShapeDP);
    graph.removeDataProvider("NODE_TO_LABEL_BOXES");
    graph.disposeNodeMap(nodeToBoxesDP);
    graph.removeDataProvider("EDGE_TO_MULTI_EDGES");
    graph.disposeEdgeMap(edgeToEdgeGroupDP);
  }

    // The partition graph is disposed only after every use of it above.
    graph.dispose();
  }
  /**
   * Makes the partition node at least as large as a circle around its center that covers every
   * member corner, without ever shrinking it, and then recenters it. A farthest corner 50 away
   * gives at least 100x100; members are read in absolute coordinates.
   */
  private static void fitNodeSize(Node partitionRep, CircularLayoutGraph graph, LayoutGraph subgraph) {
    YPoint partitionCenter = graph.getCenter(partitionRep);
    double maxRadius = 0.0;
    for(NodeCursor nc = graph.getGroupNodes(partitionRep).nodes(); nc.ok(); nc.next()) {
      Node node  = nc.node();
      YRectangle r = subgraph.getRectangle(node);
      maxRadius = Math.max(maxRadius, maxCornerDistance(r, partitionCenter));
    }
    graph.setSize(partitionRep, Math.max(graph.getWidth(partitionRep), 2 * maxRadius), Math.max(graph.getHeight(partitionRep), 2 * maxRadius));
    graph.setCenter(partitionRep, partitionCenter);
  }

  /**
   * Largest distance from center to any corner, e.g. 50 for rectangle (0,0) 30x40 measured from
   * (0,0), reached at the bottom-right corner.
   */
  private static double maxCornerDistance(YRectangle rect, YPoint center) {
    YPoint tl = rect.getLocation();
    YPoint br = new YPoint(rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight());
    YPoint bl = new YPoint(rect.getX(), rect.getY() + rect.getHeight());
    YPoint tr = new YPoint(rect.getX() + rect.getWidth(), rect.getY());

    return Math.max(Math.max(Math.max(YPoint.distance(center, tl), YPoint.distance(center, br)),
                             YPoint.distance(center, bl)),
                    YPoint.distance(center, tr));
  }


  /**
   * Grows each node to cover its label boxes symmetrically about its unchanged center. Node 20x20
   * at (0,0) with a label from x 10 to 40: the union spans x -10..40, deltaX = max(10,40) = 40, so
   * the width becomes 80. Every node needs a list in boxes, which collectLabelBoxes provides.
   */
  private void inflateNodeSizes(NodeMap boxes) {
    for(NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();

      YRectangle box = layoutGraph.getRectangle(n);

      YList labelBoxes = (YList)boxes.get(n);
      for (Iterator iterator = labelBoxes.iterator(); iterator.hasNext();) {
        LabelBox labelInfo = (LabelBox) iterator.next();
        box = RectangleUtils.union(box, labelInfo.getAbsoluteBox());
      }

      // The original size is saved before it is changed so restoreNodeSizes can undo it.
      originalNodeSizes.set(n, layoutGraph.getSize(n));
      YPoint oldCenter = layoutGraph.getCenter(n);

      double deltaX = Math.max(oldCenter.getX() - box.getX(), box.getX() + box.getWidth() - oldCenter.getX());
      double deltaY = Math.max(oldCenter.getY() - box.getY(), box.getY() + box.getHeight() - oldCenter.getY());

      //use floor only for layout
      deltaX = Math.floor(deltaX + epsilon);
      deltaY = Math.floor(deltaY + epsilon);

      // The center is set again so the node stays centered where it was.
      layoutGraph.setSize(n, 2.0 * deltaX, 2.0 * deltaY);
      layoutGraph.setCenter(n, oldCenter);
    }
  }

  /**
   * Puts back the sizes saved by inflateNodeSizes for the same nodes while keeping each center, so
   * it must run after inflateNodeSizes.
   */
  private void restoreNodeSizes() {
    for(NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      YPoint oldCenter = layoutGraph.getCenter(n);
      YDimension originalSize = (YDimension)originalNodeSizes.get(n);
      layoutGraph.setSize(n, originalSize);
      layoutGraph.setCenter(n, oldCenter);
    }
  }


  /**
   * Members are still local here: translatedBox makes their boxes absolute and the union becomes
   * the partition box. The members then shift by old minus new center, so old center + local +
   * (old - new) = their old absolute spot after translation. Old (100,100) and new (105,98) shift
   * members by (-5,2).
   */
  private void updateNodeBoxes(CircularLayoutGraph graph) {
    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node partitionNode = nc.node();
      YPoint oldCenter = graph.getCenter(partitionNode);
      NodeList clusterNodes = graph.getGroupNodes(partitionNode);

      YRectangle clusterBox = null;

      for(NodeCursor cc = clusterNodes.nodes(); cc.ok(); cc.next())
        clusterBox = RectangleUtils.union(clusterBox, translatedBox(cc.node(), oldCenter));

      graph.setSize(partitionNode, clusterBox);
      graph.setLocation(partitionNode, clusterBox.getLocation());

      double dx = oldCenter.getX() - graph.getCenterX(partitionNode);
      double dy = oldCenter.getY() - graph.getCenterY(partitionNode);

      for(NodeCursor cc = clusterNodes.nodes(); cc.ok(); cc.next()) {
        Node clusterNode = cc.node();
        YPoint clusterNodeCenter = layoutGraph.getCenter(clusterNode);
        layoutGraph.setCenter(clusterNode, clusterNodeCenter.getX() + dx, clusterNodeCenter.getY() + dy);
      }
    }
  }

  /**
   * Adds the offset to the node box, e.g. (-10,-5) with offset (200,100) gives (190,95).
   */
  private YRectangle translatedBox(Node n, YPoint offset) {
    YRectangle r = layoutGraph.getRectangle(n);
    return new YRectangle(offset.getX() + r.getX(), offset.getY() + r.getY(),
                          r.getWidth(), r.getHeight());
  }

  /**
   * Copies the minimal edge length and node distance into a new EdgeAngleBalloonLayouter and runs
   * it twice on the partition graph.
   */
  private void runBalloon(CircularLayoutGraph graph, BalloonTreeLayouter balloonLayouter) {
    EdgeAngleBalloonLayouter angleBalloon = new EdgeAngleBalloonLayouter();
    angleBalloon.setMinimalEdgeLength(balloonLayouter.getMinimalEdgeLength());
    angleBalloon.setMinimalNodeDistance(balloonLayouter.getMinimalNodeDistance());
    angleBalloon.doLayout(graph);
    angleBalloon.doLayout(graph);
  }

  /**
   * First pass: each partition center is the average of its members, or for an empty partition the
   * average of its neighbors' centers. Second pass: each out-edge gets atan2(dy, -dx) toward the
   * target, which mirrors x, lifted by 2pi when it is below the angle toward the parent. So angles
   * lie in [previous, previous + 2pi).
   */
  private void computeEdgeAngles(CircularLayoutGraph graph, EdgeMap outAngles) {
    YPoint[] partitionCenters = new YPoint[graph.nodeCount()];
    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node partitionNode = nc.node();

      NodeList nodesOfPartition = graph.getGroupNodes(partitionNode);
      YPoint centerOfPartition = partitionCenters[partitionNode.index()];


      if(centerOfPartition == null) {
        if(nodesOfPartition.size() > 0) {
          centerOfPartition = averageCenter(nodesOfPartition);
          partitionCenters[partitionNode.index()] = centerOfPartition;
        } else {
          double wx = 0.0, wy = 0.0;
          int deg = 0;

          for(EdgeCursor ec = partitionNode.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Node opposite = e.opposite(partitionNode);
            YPoint center = partitionCenters[opposite.index()];
            // A neighbor's center is computed on demand if its partition comes later in the loop.
            if(center == null) {
              partitionCenters[opposite.index()] = averageCenter(graph.getGroupNodes(opposite));
            }
            wx += partitionCenters[opposite.index()].getX();
            wy += partitionCenters[opposite.index()].getY();
            deg++;
          }

          centerOfPartition = new YPoint(wx / deg, wy / deg);
          partitionCenters[partitionNode.index()] = centerOfPartition;
        }
      }
    }

    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node partitionNode = nc.node();

      double x = partitionCenters[partitionNode.index()].getX();
      double y = partitionCenters[partitionNode.index()].getY();

      for(Edge e = partitionNode.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        EdgeList edgeGroup = graph.getEdgeGroup(e);
        NodeList middleNodes = new NodeList();
        for(EdgeCursor ec = edgeGroup.edges(); ec.ok(); ec.next()) {
          Edge groupedEdge = ec.edge();
          Node source = groupedEdge.source();
          Node target = groupedEdge.target();
          if(graph.getGroupRepresentative(source) == partitionNode) {
            middleNodes.add(source);
          } else
            middleNodes.add(target);
        }
        // The parent is the source of the first in-edge; the root has none and uses pi as the
        // reference.
        YPoint nodeInPreviousPartition = partitionNode.inDegree() > 0 ?
            partitionCenters[partitionNode.firstInEdge().source().index()] : null;
        double previousAngle = nodeInPreviousPartition == null ? Math.PI : Math.atan2(nodeInPreviousPartition.getY() - y, -(nodeInPreviousPartition.getX() - x));

        double targetX = partitionCenters[e.target().index()].getX();
        double targetY = partitionCenters[e.target().index()].getY();

        // Mirrored x: a target at (10,0) from center (0,0) gives atan2(0,-10) = pi.
        double nextAngle = Math.atan2(targetY - y, -(targetX - x));

        if(nextAngle < previousAngle)
          nextAngle += 2 * Math.PI;

        outAngles.setDouble(e, nextAngle);
      }
    }
  }

  /**
   * Sorts the out-edges of every node with AngleComparator, primarily by treePos and in sketch
   * mode secondarily by outAngles.
   */
  void sortOutEdgesByAngle(Graph tg, EdgeMap treePos, EdgeMap outAngles, Node root) {
    AngleComparator comp = new AngleComparator(treePos, outAngles, root);
    for(NodeCursor nc = tg.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      n.sortOutEdges(comp);
    }
  }

  /**
   * Finds the middle of the largest free wedge between the out-edge angles of
   * the root, rotates the partition of the root by that angle, shifts the
   * out-edge angles accordingly and returns the angle in degrees.
   */
  double rotateSubtree(CircularLayoutGraph graph, Node root, EdgeMap outAngles, EdgeMap targetAngles) {
    if (graph.getGroupNodes(root).size() <= 1)
      return 0.0;
    else {
      // Out-edges were sorted by angle earlier, so this scans the gaps in ascending order. Angles
      // 30, 100, 200 give gaps 30, 70, 100 and 160 to 360, so newRoot = (360 + 200) / 2 = 280.
      double lastAngle = 0.0;
      double freeWedge = 0.0;
      double newRoot = 0.0;
      for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        double ang = outAngles.getDouble(e);
        if (ang - lastAngle > freeWedge) {
          freeWedge = ang - lastAngle;
          newRoot = (lastAngle+ang)/2.0;
        }
        lastAngle = ang;
      }
      // The gap after the last edge is checked last, so freeWedge need not be updated.
      if (360.0 - lastAngle > freeWedge) { //wedge between the last edge and 360 degrees
        newRoot = (360.0+lastAngle)/2.0;
      }


      // Turns the root partition's nodes by newRoot degrees around the origin.
      rotateChildren(graph, root, newRoot);

      for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        // Tree angles shift by the same amount and wrap to non-negative: 30 - 280 = -250 becomes
        // 110.
        double newAngle = outAngles.getDouble(e) - newRoot;
        while (newAngle < 0)
          newAngle += 360.0;
        outAngles.setDouble(e, newAngle);
        if(fromSketchMode) {
          // Sketch angles are radians, so the same rotation is converted first.
          targetAngles.setDouble(e, targetAngles.getDouble(e) - Geom.toRadians(newRoot));
        }
      }
      // Re-sorted because wrapping can change which edge comes first.
      root.sortOutEdges(new AngleComparator(outAngles, targetAngles, root));
      return newRoot;
    }
  }


  /**
   * Recursively rotates the partition of each child of the given node by the
   * angle of the vector from the node's center to the child's center plus the
   * angle stored for the child.
   */
  void alignNodes(CircularLayoutGraph graph, Node root,
                          NodeMap bachelorAngle) {
    // Depth-first: each child partition is turned by the direction from its parent's center to its
    // own, in degrees (0 when the child lies straight right), plus the child's stored angle.
    YPoint rootcircleCenter = graph.getCenter(root);
    for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Node target = e.target();
      YPoint child_circleCenter = graph.getCenter(target);

      double dx = child_circleCenter.getX() - rootcircleCenter.getX();
      double dy = child_circleCenter.getY() - rootcircleCenter.getY();
      double a = Math.atan2(dy,dx);
      a = Geom.toDegrees(a);
      // The stored angle is added only when get yields a non-null value for the child.
      if (bachelorAngle.get(target) != null)
        a += bachelorAngle.getDouble(target);
      rotateChildren(graph, target, a);
      alignNodes(graph, target, bachelorAngle);
    }
  }

  /**
   * Rotates the nodes of the partition of the given node around the origin
   * by the given angle in degrees. Partitions with at most one node stay unchanged.
   */
  void rotateChildren(CircularLayoutGraph graph, Node root, double angle) {
    // Standard rotation about the origin, x' = x cos - y sin and y' = x sin + y cos; 90 degrees
    // turns (10,0) into (0,10). This is valid only while members still hold local coordinates.
    angle = Geom.toRadians(angle);

    final NodeList partitionNodes = graph.getGroupNodes(root);
    if (partitionNodes.size() <= 1)
      return;

    for (NodeCursor nc = partitionNodes.nodes(); nc.ok(); nc.next()) {
      Node current = nc.node();

      double x = layoutGraph.getCenterX(current);
      double y = layoutGraph.getCenterY(current);

      //rotate the point
      double a = Math.cos(angle);
      double b = Math.sin(angle);
      double c = -b;
      double d = a;
      final double xt = a * x + c * y;
      final double yt = b * x + d * y;

      layoutGraph.setCenter(current, xt, yt);
    }
  }

  /**
   * Prints, via D.bug, each node's stored partition angle and the tree angle of each of its
   * out-edges.
   */
  private void debugAngles(Graph tg, Object msg, EdgeMap treePos, NodeMap nLM) {
    D.bug(msg);
    D.bug("nodes: "+tg.nodeCount());
    for(NodeCursor nc = tg.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();

      D.bug(n+" inAngle: "+nLM.get(n));
      for(EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        Node to = e.target();
        D.bug(" >edge to "+to+" outAngle: "+treePos.get(e));
      }
    }
  }
  /**
   * Prints all nodes and edges via D.bug.
   */
  private void debugGraph(Graph tg, Object msg) {
    D.bug(msg);
    D.bug("nodes: "+tg.nodeCount());
    for(NodeCursor nc = tg.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      D.bug(n);
    }

    D.bug("edges: "+tg.edgeCount());
    for(EdgeCursor ec = tg.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      D.bug(e);
    }
  }
  /**
   * Records for every node the partition it belongs to and computes the
   * angles of the tree edges and the partitions, starting at the root.
   * @param treePos receives the angle of each tree edge
   * @param nLM receives the angle of each partition node
   */
  void assignChildAngles(CircularLayoutGraph graph, EdgeMap treePos, NodeMap nLM) {
    // frrOf maps an original node index to its partition node's index. It is sized by
    // layoutGraph.nodeCount(), so all partitions must be visible, as they are once
    // showAllPartitions has run.
    int[] frrOf = new int[layoutGraph.nodeCount()];
    for (NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next()) {
      Node node = cursor.node();
      for (NodeCursor cursor2 = graph.getGroupNodes(node).nodes(); cursor2.ok(); cursor2.next()) {
        frrOf[cursor2.node().index()] = node.index();
      }
    }

    Node root = graph.getRoot();
    assignEdgeAngles(graph, root, frrOf,treePos, nLM);
  }
  /**
   * @param frrOf the index of the partition node of each node
   * @param treePos these edges are treated as directed away from the root
   * the angle of the edge is determined rising from horizontal right.
   */
  void assignEdgeAngles(CircularLayoutGraph graph, Node root, int[] frrOf, EdgeMap treePos, NodeMap nLM) {
   // For each child edge, the ends of the grouped original edges are summed with x negated,
   // matching computeEdgeAngles. The parent side gives the tree edge angle relative to the root
   // partition's own angle, and the child side gives the child partition's angle, before
   // recursing.
   int ri = root.index();

   //angle of the partition of root
   double rold = nLM.getDouble(root);

   //for the children of the root
   for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next()) {
     Edge e = ec.edge();
     EdgeList elist = graph.getEdgeGroup(e);
     // Size of the child partition, compared with the group size below.
     int r = graph.getGroupNodes(e.target()).size();

     //drop the first edge of a group that connects to every node of a partition larger than 5
     if (r > 5 && elist.size() == r)
       elist.remove(0);
     double sum1X = 0.0; //for the endpoints in the partition of root
     double sum1Y = 0.0;
     double sum2X = 0.0; //for the other side of each edge
     double sum2Y = 0.0;
     for (EdgeCursor ecl = elist.edges(); ecl.ok(); ecl.next()) {
       Edge groupEdge = ecl.edge();

       Node first_point, second_point;
       int n = frrOf[groupEdge.source().index()]; //n is the partition ID
       if (n == ri) { //source lies in the partition of root
         first_point = groupEdge.source();
         second_point = groupEdge.target();
       } else {
         first_point = groupEdge.target();
         second_point = groupEdge.source();
       }

       // Coordinates are local to each partition, so the sums are vectors from the partition
       // centers: one end at (10,0) gives atan2(0,-10) = 180 degrees.
       sum1X -= layoutGraph.getCenterX(first_point);
       sum1Y += layoutGraph.getCenterY(first_point);
       sum2X -= layoutGraph.getCenterX(second_point);
       sum2Y += layoutGraph.getCenterY(second_point);
     }
     // An all-zero sum, e.g. ends at a partition center, leaves the edge's angle unset.
     if ((sum1X != 0 || sum1Y != 0)) {
       // Measured against the root partition's angle and wrapped into [0,360).
       double rn = Geom.toDegrees(Math.atan2(sum1Y,sum1X))-rold;
       while (rn < 0) rn += 360.0;
       treePos.setDouble(e, rn);
     }
     if ((sum2X != 0 && sum2Y != 0)) {
       double rn2 = Geom.toDegrees(Math.atan2(sum2Y,sum2X));
       //make the angle positive
       if (rn2 < 0) rn2 += 360;
       nLM.setDouble(e.target(), rn2);
     }
     //recurse.
     assignEdgeAngles(graph, e.target(),frrOf,treePos,nLM);
   }
  }

  public void doLayout(LayoutGraph graph) {
    // In sketch mode the component layouter receives a fixed style value; it is cast to
    // ComponentLayouter.
    if(fromSketchMode && isComponentLayouterEnabled() )
      ((ComponentLayouter)getComponentLayouter()).setStyle((byte) 96);

    // For custom groups, the component layouter is wrapped as standalone and the cycle layouter's
    // own component step is switched off for this run. Both are restored after super.doLayout
    // returns.
    if(isComponentLayouterEnabled() && layoutStyle == CIRCULAR_CUSTOM_GROUPS) {
      LayoutStage componentLayouter = getComponentLayouter();
      boolean componentLayouterEnabled = singleCycleLayouter.isComponentLayouterEnabled();
      ComponentLayouterWrapper wrapper = new ComponentLayouterWrapper(componentLayouter);
      wrapper.setStandalone(true);
      setComponentLayouter(wrapper);
      singleCycleLayouter.setComponentLayouterEnabled(false);
      super.doLayout(graph);
      singleCycleLayouter.setComponentLayouterEnabled(componentLayouterEnabled);
      setComponentLayouter(componentLayouter);
    } else
      super.doLayout(graph);
  }

  /**
   * Average member center; an empty list gives (0,0).
   */
  YPoint averageCenter(NodeList nl) {
    double x = 0.0, y = 0.0;
    if (nl.size() > 0) {
      for (NodeCursor nc = nl.nodes(); nc.ok(); nc.next()) {
        Node n = nc.node();
        x += layoutGraph.getCenterX(n);
        y += layoutGraph.getCenterY(n);
      }
      x /= nl.size();
      y /= nl.size();
    }
    return new YPoint(x, y);
  }

  /**
   * Maps any angle into [0, 2pi): -pi/2 becomes 3pi/2 and 5pi becomes pi.
   */
  static double normalizeAngle(double a) {
    while (a < 0) {
      a += 2.0 * Math.PI;
    }
    while (a >= 2 * Math.PI) {
      a -= 2.0 * Math.PI;
    }
    return a;
  }

  /**
   * Orders edges by their angle and, in from-sketch mode, by their secondary angle.
   */
  class AngleComparator implements Comparator {
    /**
     * Primary angles in degrees, as stored by assignEdgeAngles or rotateSubtree.
     */
    EdgeMap angles;
    /**
     * Secondary angles in radians, used to break ties in sketch mode.
     */
    EdgeMap secondaryAngles;
    Node center; //support for fromSketch mode
    AngleComparator(EdgeMap a, EdgeMap b, Node center) {
      angles = a; secondaryAngles = b;
      this.center = center;
    }
    public int compare(Object first,Object second) {
      Edge e1 = (Edge)first;
      Edge e2 = (Edge)second;
      // Ties on the primary angle fall through to the sketch angles, or count as equal outside
      // sketch mode.
      int res = Comparators.compare(angles.getDouble(e1), angles.getDouble(e2));
      if (res != 0) return res;
      if(fromSketchMode) {
        double sA1 = secondaryAngles.getDouble(e1);
        double sA2 = secondaryAngles.getDouble(e2);
        // For edges leaving center, both secondary angles are moved into [outAngle, outAngle +
        // 2pi), where outAngle is the primary angle turned by pi. A primary of 90 degrees gives
        // 3pi/2, so a secondary 0 becomes 2pi while 7pi/4 stays.
        if(e1.source() == center) {
          double outAngle = normalizeAngle(Geom.toRadians(angles.getDouble(e1)) + Math.PI);
          sA1 = normalizeAngle(sA1);
          sA2 = normalizeAngle(sA2);
          if(sA1 < outAngle)
            sA1 += 2 * Math.PI;
          if(sA2 < outAngle)
            sA2 += 2 * Math.PI;
        }

        if(sA1 > sA2)
          return 1;
        else if (sA2 > sA1)
          return -1;
        return 0;
      }
      else
        return 0;
    }
  }
}
