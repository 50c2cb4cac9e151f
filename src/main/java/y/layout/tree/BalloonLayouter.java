package y.layout.tree;

import java.util.Comparator;

import y.algo.Trees;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.WrongGraphStructure;
import y.base.YCursor;
import y.base.YList;
import y.geom.Geom;
import y.geom.YPoint;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.LayoutTool;
import y.layout.grouping.GroupNodeHider;
import y.util.Comparators;
import y.util.D;

/**
 * A tree layout algorithm that produces radial ("balloon" style) tree drawings.
 * Each subtree is placed inside a wedge around its parent; the wedges are
 * computed from the convex hulls of the child subtrees.
 *
 * @see y.algo.Trees#isTree(Graph)
 * @see y.algo.Trees#directTree(Graph,Node)
 */
public class BalloonLayouter extends CanonicMultiStageLayouter
{

  /** child ordering policy that sorts children by subtree weight and angle sum */
  public static final byte CHILD_ORDERING_POLICY_COMPACT = 0;
  /** child ordering policy that arranges children symmetrically by their angle sum */
  public static final byte CHILD_ORDERING_POLICY_SYMMETRIC = 1;
  /** root node policy that uses the root as determined by {@link Trees#getRoot} */
  public static final byte DIRECTED_ROOT = 0;
  /** root node policy that uses the center root as determined by {@link Trees#getCenterRoot} */
  public static final byte CENTER_ROOT = 1;
  /** root node policy that uses the weighted center node as determined by {@link Trees#getWeightedCenterNode} */
  public static final byte WEIGHTED_CENTER_ROOT = 2;

  private static double comparisonTolerance = 1000d;

  private double preferredChildWedge = 340;
  private double preferredRootWedge = 360;
  private double minimalEdgeLength = 40;
  private boolean allowOverlaps = false;
  private double compactnessFactor = 0.5d;
  private byte rootNodePolicy = DIRECTED_ROOT;
  private boolean fromSketchModeEnabled = false;
  private int minimalNodeDistance = 0;
  private NodeMap subtreeWeightMap;
  private byte childOrderingPolicy = CHILD_ORDERING_POLICY_COMPACT;
  private NodeInfo[] nodeInfos;
  protected LayoutGraph graph;
  /**
   * Used comparator doing the actual child node ordering.
   */
  private Comparator comparator;

  /** 
   * Creates a balloon layouter. Empty group nodes are not hidden by the group node hider.
   */
  public BalloonLayouter()
  {
    // Empty group nodes are kept visible, so they are laid out as ordinary tree nodes.
    final LayoutStage layoutStage = getGroupNodeHider();
    if (layoutStage instanceof GroupNodeHider) {
      ((GroupNodeHider) layoutStage).setHidingEmptyGroupNodes(false);
    }
  }


  /** 
   * Gets the comparator used to order the children on a per node basis.
   * @return the comparator used to order the children on a per node basis.
   * @see #setComparator(java.util.Comparator)
   */
  public Comparator getComparator()
  {
    return comparator;
  }


  /**
   * Sets the comparator to order the children on a per node basis. <br>
   * If a comparator is set, it is used instead of the child ordering policy
   * (unless from sketch mode is enabled).
   */
  public void setComparator(Comparator comparator)
  {
    this.comparator = comparator;
  }


  /**
   * Returns the policy used to order the children of a node,
   * either CHILD_ORDERING_POLICY_COMPACT or
   * CHILD_ORDERING_POLICY_SYMMETRIC.
   * @return CHILD_ORDERING_POLICY_COMPACT by default.
   */
  public byte getChildOrderingPolicy()
  {
    return childOrderingPolicy;
  }


  /**
   * Sets the policy used to order the children of a node.
   * Two policies are possible:
   * <ul>
   * <li>CHILD_ORDERING_POLICY_COMPACT the default ordering policy, where the
   * children are sorted by their subtree weight and then taken alternately
   * from the lightest and the heaviest end.
   * <li>CHILD_ORDERING_POLICY_SYMMETRIC where the children are sorted by their
   * angle sum and arranged so that the largest ones end up in the middle.
   * </ul>
   * @param childOrderingPolicy  the specified child ordering policy. Possible values are
   * CHILD_ORDERING_POLICY_COMPACT and CHILD_ORDERING_POLICY_SYMMETRIC.
   * @see #CHILD_ORDERING_POLICY_COMPACT
   * @see #CHILD_ORDERING_POLICY_SYMMETRIC
   */
  public void setChildOrderingPolicy(byte childOrderingPolicy)
  {
    this.childOrderingPolicy = childOrderingPolicy;
  }


  /**
   * Gets the minimal node distance that is being used for the layout algorithm.
   * @return The minimal node distance that is being used for the layout algorithm.
   * @see #setMinimalNodeDistance
   */
  public int getMinimalNodeDistance()
  {
    return minimalNodeDistance;
  }


  /**
   * Sets the minimal node distance that is used for the layout.
   * @param minDist the minimal distance to set.
   * @see #getMinimalNodeDistance
   */
  public void setMinimalNodeDistance(int minDist)
  {
    this.minimalNodeDistance = minDist;
  }


  /**
   * Tells whether the balloon layouter is in fromSketchMode.
   * See {@link #setFromSketchModeEnabled} for a description of what fromSketchMode means.
   * @return <b>true</b> if the balloon layouter is in fromSketchMode, <b>false</b> otherwise.
   * @see #setFromSketchModeEnabled
   */
  public boolean isFromSketchModeEnabled()
  {
    return fromSketchModeEnabled;
  }


  /**
   * If set to true, the children of each node are ordered by their
   * angle around the node in the current drawing.
   * Default is <b>false</b>.
   */
  public void setFromSketchModeEnabled(boolean enabled)
  {
    fromSketchModeEnabled = enabled;
  }


  /**
   * Sets the rootNodePolicy that is used to determine the center node of the tree.
   * Pick one of
   * <ul>
   *   <li><b>DIRECTED_ROOT</b>: uses <tt>Trees.getRoot(Graph)</tt>,</li>
   *   <li><b>CENTER_ROOT</b>: uses <tt>Trees.getCenterRoot(Graph)</tt>, or</li>
   *   <li><b>WEIGHTED_CENTER_ROOT</b>: uses <tt>Trees.getWeightedCenterNode(Graph)</tt>.</li>
   * </ul>
   * By default DIRECTED_ROOT is used.
   */
  public void setRootNodePolicy(byte rootNodePolicy)
  {
    this.rootNodePolicy = rootNodePolicy;
  }


  /**
   * Returns the policy for finding the tree root.
   * @return  the rootNodePolicy that is used to determine the center node of the tree.
   * @see #setRootNodePolicy(byte)
   */
  public byte getRootNodePolicy()
  {
    return rootNodePolicy;
  }


  /**
   * Sets a hint for preferred size of the span of a child subtree arrangement.
   * The layout may not be able to follow this constraint. By default set to 340.
   * Values are clamped to the range [1, 359].
   * @param preferredChildWedge the preferred wedge size for children layouts.
   * @see #setPreferredRootWedge
   */
  public void setPreferredChildWedge(int preferredChildWedge)
  {
    // Values are clamped to whole degrees from 1 to 359.
    if (preferredChildWedge < 1) {
      preferredChildWedge = 1;
    }
    if (preferredChildWedge > 359) {
      preferredChildWedge = 359;
    }
    this.preferredChildWedge = preferredChildWedge;
  }


  /**
   * Sets a hint for preferred size of the span of a root arrangement.
   * The layout may not be able to follow this constraint. By default set to 360.
   * Values are clamped to the range [1, 359].
   * @param preferredRootWedge the preferred wedge size for root layouts.
   * @see #setPreferredChildWedge(int)
   */
  public void setPreferredRootWedge(int preferredRootWedge)
  {
    if (preferredRootWedge < 1) {
      preferredRootWedge = 1;
    }
    if (preferredRootWedge > 359) {
      preferredRootWedge = 359;
    }
    this.preferredRootWedge = preferredRootWedge;
  }


  /**
   * Gets the preferred root arrangement span that is being used.
   * @return The preferred root arrangement span that is being used.
   * @see #setPreferredRootWedge
   */
  public int getPreferredRootWedge()
  {
    return (int) preferredRootWedge;
  }


  /**
   * Gets the preferred child arrangement span that is being used.
   * @return The preferred child arrangement span that is being used.
   * @see #setPreferredChildWedge
   */
  public int getPreferredChildWedge()
  {
    return (int) preferredChildWedge;
  }


  /**
   * Specifies whether this layout is supposed to allow overlaps. 
   * If overlaps are allowed, a smaller radius is assumed for each node.
   * By default overlaps are not allowed.
   */
  public void setAllowOverlaps(boolean allowOverlaps)
  {
    this.allowOverlaps = allowOverlaps;
  }


  /**
   * Returns whether overlaps are allowed.
   * @return true if overlaps are allowed.
   * @see #setAllowOverlaps
   */
  public boolean getAllowOverlaps()
  {
    return allowOverlaps;
  }


  /**
   * Sets the compactness factor to be used for tight layout. By default set to 0.5.
   * Factors <= 0 are reset to 0.05.
   * Values larger than 1.0 are reset to 1.0.
   *
   * @param factor which determines the importance of compactness vs. symmetry.
   */
  public void setCompactnessFactor(double factor)
  {
    // Zero or a negative factor would stop the distance growth in calcChildArrangement, so it is
    // replaced by 0.05.
    if (factor <= 0) {
      factor = 0.05d;
    }
    if (factor > 1) {
      factor = 1.0d;
    }
    this.compactnessFactor = factor;
  }


  /**
   * Returns the compactness factor which balances global symmetry with
   * local arrangement tightness. By default set to 0.5.
   *
   * @return  the compactness factor which balances global symmetry with
   * local arrangement tightness.
   */
  public double getCompactnessFactor()
  {
    return compactnessFactor;
  }


  /**
   * Sets the minimal edge length. By default set to 40.
   * @param minimalEdgeLength the length to set
   */
  public void setMinimalEdgeLength(int minimalEdgeLength)
  {
    this.minimalEdgeLength = (double)minimalEdgeLength;
  }


  /**
   * Returns the minimal edge length. By default 40.
   * @return the minimal edge length.
   */
  public int getMinimalEdgeLength()
  {
    return (int) minimalEdgeLength;
  }


  /**
   * Performs the balloon layout on the given tree.
   *
   * @param graph the graph to be layouted.
   * @throws WrongGraphStructure if the graph is not a tree.
   */
  public void doLayoutCore(LayoutGraph graph)
  {
    int checkFull = AbstractRotatableNodePlacer.z;
    // A tree is required because each non-root node has its parent read as its single predecessor.
    if (!Trees.isTree(graph)) {
      throw new WrongGraphStructure("Graph is not a tree");
    }

    this.graph = graph;
    subtreeWeightMap = graph.createNodeMap();
    final Node root = determineRoot();
    // Edges are turned to point away from the root. The edges that are returned are reversed again
    // at the end, so the graph keeps its original edge directions.
    final EdgeList directedEdges = Trees.directTree(graph, root);
    computeSubtreeWeight(root, subtreeWeightMap);

    // resets all path descriptors of edges (to straight lines).
    LayoutTool.resetPaths(graph);

    // setup data structures
    {
      nodeInfos = new NodeInfo[graph.nodeCount()];
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node child = nc.node();
        if (checkFull != 0) {
          break;
        }
        if (child != root) {
          Node parent = child.predecessors().node();
          // The starting distance from the parent is the minimal edge length plus the parent's
          // radius.
          setNodeInfo(child, new NodeInfo(minimalEdgeLength + getNodeRadius(parent)));
        } else {
          // The root has no parent. Its value is only the start of the distance bookkeeping for
          // the node.
          setNodeInfo(child, new NodeInfo(Math.max(minimalEdgeLength, minimalNodeDistance)));
        }
      }
    }

    arrangeSubtree(root);
    // The root is placed at the origin. Every other position is an offset from its parent's
    // center.
    graph.setCenter(root, 0.0d, 0.0d);

    // do the placement
    placeSubtree(root);

    while (directedEdges.isEmpty() == false) {
      Edge edge = directedEdges.popEdge();
      graph.reverseEdge(edge);
      if (checkFull != 0) {
        return;
      }
    }
    graph.disposeNodeMap(subtreeWeightMap);
  }


  private double computeSubtreeWeight(Node n, NodeMap weightMap)
  {
    final int checkNothing = AbstractRotatableNodePlacer.z;
    // The weight of a subtree is the sum of the node areas (width times height) of all nodes in
    // it.
    double subWeight = graph.getWidth(n) * graph.getHeight(n);
    for (Edge edge = n.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
      subWeight += computeSubtreeWeight(edge.target(), weightMap);
      if (checkNothing != 0) {
        return subWeight;
      }
    }
    weightMap.setDouble(n, subWeight);
    return subWeight;
  }


  /**
   * This layouter accepts all graphs that are trees.
   * @param graph the graph potentially to be layouted.
   * @return true if the graph is a tree, false otherwise.
   */
  public boolean canLayoutCore(LayoutGraph graph)
  {
    return Trees.isTree(graph);
  }


  /**
   * Returns the NodeInfo object associated with a node.
   * @return The parameters of the node arrangement layout of a node.
   */
  protected NodeInfo getInfo(Node node)
  {
    // Indexed by node index. The array is sized to the node count when the layout starts.
    return nodeInfos[node.index()];
  }


  protected Node determineRoot()
  {
    final Node theRoot;
    switch (rootNodePolicy) {
      case CENTER_ROOT:
        theRoot = Trees.getCenterRoot(graph);
        break;
      case WEIGHTED_CENTER_ROOT:
        theRoot = Trees.getWeightedCenterNode(graph);
        break;
      case DIRECTED_ROOT:
      default:
        theRoot = Trees.getRoot(graph);
    }
    return theRoot;
  }


  /**
   * Computes the angles of the children of a node, enlarging their distances
   * until they fit into the preferred wedge, distributes the remaining space
   * among them and finally sorts the children.
   */
  protected void calcChildArrangement(Node node)
  {
    final int checkAbort = AbstractRotatableNodePlacer.z;
    final double pa = getPreferredChildWedge(node);
    double realAngles = 0;
    mainloop:
    while (true) {
      realAngles = calcAngles(node);
      // Children are moved outward until their combined tangent angles fit the preferred wedge.
      // Each round multiplies every child distance by 1 + compactnessFactor, e.g. 40 becomes 60 at
      // the default 0.5, which narrows the angles seen from the parent.
      if (realAngles <= pa) {
        break;
      }
      for (NodeCursor cursor = node.successors(); cursor.ok(); cursor.next()) {
        Node child = cursor.node();
        NodeInfo info = getInfo(child);

        info.dist *= 1.0d + compactnessFactor;

        if (checkAbort != 0) {
          break mainloop;
        }
      }
    }
    //here we distribute the extra to the nodes
    double mittelWedge = (pa - realAngles) / (2 * node.outDegree());
    double bugAngles = 0.0;
    for (NodeCursor cursor = node.successors(); cursor.ok(); cursor.next()) {
      NodeInfo info2 = getInfo(cursor.node());
      info2.upperAngle += mittelWedge;
      info2.lowerAngle += mittelWedge;

      bugAngles += info2.upperAngle + info2.lowerAngle;
      if (checkAbort != 0) {
        return;
      }
    }

    // Sorting comes after the angles are final, because the angle-sum comparators read them.
    sortChildNodes(node);
  }


  /**
   * Sorts the children of a node: by their angle in the current drawing if
   * from sketch mode is enabled, by the comparator if one is set, and
   * according to the child ordering policy otherwise.
   * @see #setChildOrderingPolicy(byte)
   */
  protected void sortChildNodes(Node node)
  {
    if (fromSketchModeEnabled) {
      sortChildrenByAngle(node);
      return;
    }
    if (comparator != null) {
      node.sortOutEdges(comparator);
      return;
    }
    if (childOrderingPolicy == CHILD_ORDERING_POLICY_COMPACT) {
      sortChildrenByWeight(node);
      return;
    }
    sortChildrenAlternating(node);

  }


  static double angle(YPoint p1, YPoint p2)
  {
    return Math.atan2(p2.y - p1.y, p2.x - p1.x);
  }


  /**
   * If fromSketchModeEnabled this method is called to
   * sort edges by their angles and use order of children
   * from the current drawing
   */
  private void sortChildrenByAngle(final Node node)
  {
    final LayoutGraph graph = (LayoutGraph) node.getGraph();
    final YPoint cp = graph.getCenter(node);
    // The root has no parent, so Math.PI is used as the reference direction for it.
    final YPoint parentCenter = ((node.inDegree() > 0) ? graph.getCenter(node.firstInEdge().source()) : null);
    final double rootAngle = ((parentCenter == null) ? Math.PI : angle(cp, parentCenter));
    node.sortOutEdges(new Comparator()
    {
      public int compare(Object edge1, Object edge2)
      {
        YPoint p1 = graph.getCenter(((Edge) edge1).target());
        YPoint p2 = graph.getCenter(((Edge) edge2).target());
        double alpha1 = angle(cp, p1);
        // Angles below the reference direction are shifted by a full turn, so children are ordered
        // starting from the parent's direction around the node.
        if (alpha1 < rootAngle) {
          alpha1 = alpha1 + 2 * Math.PI;
        }
        double alpha2 = angle(cp, p2);
        if (alpha2 < rootAngle) {
          alpha2 = alpha2 + 2 * Math.PI;
        }
        // The result is reversed: larger angles sort first.
        return ((alpha1 < alpha2) ? 1 : ((alpha1 > alpha2) ? -1 : 0));
      }
    });
  }


  /**
   * Sorts the children of a node by subtree weight and angle sum and
   * takes them alternately from both ends of the sorted order.
   */
  private void sortChildrenByWeight(Node root)
  {
    final int checkNothing = AbstractRotatableNodePlacer.z;
    Edge childEdges[] = new Edge[root.outDegree()];
    {
      int index = 0;
      for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next(), index++) {
        childEdges[index] = ec.edge();
        if (checkNothing != 0) {
          break;
        }
      }
    }
    Comparators.sort(childEdges, new WeightedAngleSumComparator());

    int ii = 0;
    for (; ii < childEdges.length; ii++) {
      // All child edges are hidden first so that unhiding them in a chosen order sets the out-edge
      // order.
      graph.hide(childEdges[ii]);
      if (checkNothing != 0) {
        break;
      }
    }
    ii = 0;
    // Hidden edges are restored alternately from the light end and the heavy end of the sorted
    // order. Unhiding re-appends each edge, so the out-edge order becomes 0, n-1, 1, n-2, and so
    // on. The loop stops where the two ends meet, and an odd middle element is restored only once.
    for (; ii < childEdges.length; ii++) {
      int ij = childEdges.length - 1 - ii;
      if (ij < ii) {
        break;
      }
      graph.unhide(childEdges[ii]);
      if (ij == ii) {
        break;
      }
      graph.unhide(childEdges[ij]);
      if (checkNothing != 0) {
        break;
      }
    }
  }


  /**
   * Sorts the children of a node by angle sum and arranges them so that
   * the largest ones are in the middle.
   */
  private void sortChildrenAlternating(Node root)
  {
    final int checkNothing = AbstractRotatableNodePlacer.z;
    Edge childEdges[] = new Edge[root.outDegree()];
    {
      int index = 0;
      for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next(), index++) {
        childEdges[index] = ec.edge();
        if (checkNothing != 0) {
          break;
        }
      }
    }

    Comparators.sort(childEdges, new AngleSumComparator());

    int ii = 0;
    for (; ii < childEdges.length; ii++) {
      graph.hide(childEdges[ii]);
      if (checkNothing != 0) {
        break;
      }
    }
    // The even-indexed edges of the ascending order are restored first, followed by the
    // odd-indexed ones from the top down. The largest angle sums therefore meet in the middle,
    // e.g. 0, 2, 4, 5, 3, 1 for six children.
    for (ii = 0; ii < childEdges.length; ii = ii + 2) {
      graph.unhide(childEdges[ii]);
      if (checkNothing != 0) {
        break;
      }
    }
    ii = childEdges.length - 1;
    // Starts from the highest odd index.
    if (ii % 2 == 0) {
      --ii;
    }
    while (ii > 0) {
      graph.unhide(childEdges[ii]);
      if (checkNothing != 0) {
        break;
      }
      ii = ii - 2;
    }
  }


  /**
   * Returns the preferred wedge angle for the children of the given node:
   * the root wedge for a node without parent, at most 180 degrees for a
   * node with two children, and the child wedge otherwise.
   */
  protected double getPreferredChildWedge(Node node)
  {
    if (node.inDegree() == 0) {
      return preferredRootWedge;
    }
    // A node with exactly two children is limited to at most 180 degrees for their wedge.
    if (node.outDegree() == 2) {
      return Math.min(180d, preferredChildWedge);
    }
    return preferredChildWedge;
  }


  /**
   * Computes the upper and lower tangent angles of the hull of each child
   * as seen from the given node.
   *
   * @return the sum of the upper and lower angles of all children in degrees
   */
  protected double calcAngles(Node node)
  {
    final int checkNothing = AbstractRotatableNodePlacer.z;
    double tan = 0;
    double ttan = 0;
    double sum = 0;
    double a = getNodeRadius(node);
    for (EdgeCursor cursor = node.outEdges(); cursor.ok(); cursor.next()) {
      //test upper tangent
      NodeInfo cinfo = getInfo(cursor.edge().target());
      // The child's reference point lies at (-dist, offsetY) in the hull's coordinates. Tangent
      // slopes are measured from there.
      double a2 = -cinfo.dist;
      double b2 = cinfo.offsetY;
      YList chull = cinfo.hull;
      tan = 0.0d;
      ttan = tan + 1.0d;
      if (checkNothing != 0) {
        return ttan;
      }
      ListCell actualCell = chull.firstCell();
      YPoint a1P = (YPoint) actualCell.getInfo();
      // Walks the hull backwards from its first cell for as long as the edge slope is still below
      // the slope of the line from the reference point, so the walk stops at the upper tangent
      // point.
      while (ttan > tan) {
        ListCell nextCell = chull.cyclicPred(actualCell);
        YPoint nextPoint = (YPoint) nextCell.getInfo();
        tan = (nextPoint.getY() - a1P.getY()) / (nextPoint.getX() - a1P.getX());
        ttan = (a1P.getY() - b2) / (a1P.getX() - a2);
        actualCell = nextCell;
        a1P = (YPoint) actualCell.getInfo();
        if (checkNothing != 0) {
          break;
        }
      }
      double upperTan = ttan;
      tan = 0.0d;
      ttan = tan - 1.0d;
      {
        actualCell = chull.firstCell();
        double x = ((YPoint) actualCell.getInfo()).getX();
        // Skips hull points that share the first point's x value, so the lower walk starts at the
        // last point of that vertical run.
        while (((YPoint) actualCell.succ().getInfo()).getX() == x) {
          actualCell = actualCell.succ();
          if (checkNothing != 0) {
            break;
          }
        }
      }

      //test lower tangent
      a1P = (YPoint) actualCell.getInfo();
      // Mirrors the upper walk, going forward around the hull to find the lower tangent point.
      while (ttan < tan) {
        ListCell nextCell = chull.cyclicSucc(actualCell);
        YPoint nextPoint = (YPoint) nextCell.getInfo();
        tan = (nextPoint.getY() - a1P.getY()) / (nextPoint.getX() - a1P.getX());
        ttan = (a1P.getY() - b2) / (a1P.getX() - a2);
        actualCell = nextCell;
        a1P = (YPoint) actualCell.getInfo();
        if (checkNothing != 0) {
          break;
        }
      }
      // The upper slope is negated so that both angles come out as positive degrees on their own
      // side of the axis.
      cinfo.upperAngle = Geom.toDegrees(-Math.atan(upperTan));
      cinfo.lowerAngle = Geom.toDegrees(Math.atan(ttan));
      sum = sum + cinfo.upperAngle + cinfo.lowerAngle;
      if (checkNothing != 0) {
        break;
      }
    }
    return sum;
  }


  void setNodeInfo(Node node, NodeInfo info)
  {
    nodeInfos[node.index()] = info;
  }


  void computeLeafShape(Node leaf)
  {
    NodeInfo linfo = getInfo(leaf);
    YList hull = new YList();
    // The leaf's hull is a square of side twice the radius, with its corner at the origin and its
    // center at (r, r).
    double sq = 2 * getNodeRadius(leaf);

    hull.add(new YPoint(0, 0));
    hull.add(new YPoint(0, sq));
    hull.add(new YPoint(sq, sq));
    hull.add(new YPoint(sq, 0));

    linfo.hull = hull;
    linfo.offsetX = sq / 2.0d;
    linfo.offsetY = sq / 2.0d;
  }


  void computeSubtreeShape(Node node)
  {
    final int checkNothing = AbstractRotatableNodePlacer.z;
    if (node.outDegree() == 0) {
      computeLeafShape(node);
      if (checkNothing == 0) {
        return;
      }
    }

    NodeInfo info = getInfo(node);
    double radius = getNodeRadius(node);
    YList hull = new YList();
    // The node itself contributes a square of radius r around its center. The child hulls are
    // joined to it before the convex hull is taken.
    hull.add(new YPoint(-radius, -radius));
    hull.add(new YPoint(-radius, radius));
    hull.add(new YPoint(radius, -radius));
    hull.add(new YPoint(radius, radius));

    for (NodeCursor cursor = node.successors(); cursor.ok(); cursor.next()) {
      NodeInfo cinfo = getInfo(cursor.node());
      hull.splice(cinfo.hull);
      if (checkNothing != 0) {
        break;
      }
    }

    hull = Geom.calcConvexHull(hull);

    double x1 = Double.MAX_VALUE;
    double y1 = Double.MAX_VALUE;
    double x2 = -Double.MAX_VALUE;
    double y2 = -Double.MAX_VALUE;

    for (YCursor cursor = hull.cursor(); cursor.ok(); cursor.next()) {
      YPoint p = (YPoint) cursor.current();
      if (p.getX() < x1) {
        x1 = p.getX();
      }
      if (p.getX() > x2) {
        x2 = p.getX();
      }
      if (p.getY() < y1) {
        y1 = p.getY();
      }
      if (p.getY() > y2) {
        y2 = p.getY();
      }
    }
    //shift polygon so that its bounding box starts at the origin
    {
      YList shiftHull = new YList();
      for (YCursor cursor = hull.cursor(); cursor.ok(); cursor.next()) {
        YPoint p = (YPoint) cursor.current();
        // Shifts the hull so its bounding box starts at the origin. The negated minimum is stored
        // as the offset that leads back to the node's center.
        shiftHull.add(new YPoint(p.getX() - x1, p.getY() - y1));
        if (checkNothing != 0) {
          break;
        }
      }
      info.hull = shiftHull;
      info.offsetX = -x1;
    }
    info.offsetY = -y1;
  }


  /**
   * Recursively arranges the subtree rooted at the given node in coordinates
   * relative to that node.
   */
  void arrangeSubtree(Node node)
  {
    final int checkNothing = AbstractRotatableNodePlacer.z;
    if (node.outDegree() == 0) {
      computeSubtreeShape(node);
      if (checkNothing == 0) {
        return;
      }
    }
    for (NodeCursor cursor = node.successors(); cursor.ok(); cursor.next()) {
      Node child = cursor.node();
      arrangeSubtree(child);
      if (checkNothing != 0) {
        break;
      }
    }
    calcChildArrangement(node);
    // arrange children on the wedge
    double radianAngleSum = 0;
    for (NodeCursor cursor = node.successors(); cursor.ok(); cursor.next()) {
      Node child = cursor.node();
      NodeInfo cinfo = getInfo(child);
      // rotate the child's hull into its position within the wedge
      double teta = 180d - (360d - getPreferredChildWedge(node)) / 2d - radianAngleSum - (cinfo.lowerAngle + cinfo.gapAngle);
      radianAngleSum += cinfo.getAngleSum();
      double radian = Geom.toRadians(teta);

      double s = Math.sin(radian);
      double c = Math.cos(radian);
      if (checkNothing != 0) {
        return;
      }
      ListCell ll = cinfo.hull.firstCell();
      YPoint p1 = null;
      while (ll != null) {
        p1 = (YPoint) ll.getInfo();
        double x1 = p1.getX() + cinfo.dist;
        double y1 = p1.getY() - cinfo.offsetY;
        // Translate the hull point so the child's center lies at distance dist along the x axis,
        // then rotate it by teta about the parent's center.
        p1 = new YPoint(x1 * c - y1 * s, x1 * s + y1 * c);
        ll.setInfo(p1);
        ll = ll.succ();
        if (checkNothing != 0) {
          break;
        }
      }
      double x1 = 0;
      double y1 = 0;
      // The child's center moves dist along the x axis and is then rotated by teta. This offset is
      // what placeSubtree adds to the parent's center.
      double x0 = cinfo.offsetX + cinfo.dist;
      x1 = x0 * c;
      y1 = x0 * s;
      cinfo.offsetX = x1;
      cinfo.offsetY = y1;
    }
    // Recomputes this node's hull from the rotated child hulls, so the parent sees the whole
    // subtree as one shape.
    computeSubtreeShape(node);
  }


  /**
   * Recursively sets the centers of the children of the given node,
   * rotating their offsets according to the direction from the parent.
   *
   * @param node the node whose children are placed.
   */
  void placeSubtree(Node node)
  {
    final int checkNothing = AbstractRotatableNodePlacer.z;
    YPoint center = graph.getCenter(node);
    //calc angle axis around which to rotate
    double alpha = 0.0d;
    if (node.inDegree() > 0) {
      Node parent = node.predecessors().node();
      YPoint parentCenter = graph.getCenter(parent);
      double x = parentCenter.getX() - center.getX();
      double y = parentCenter.getY() - center.getY();
      // The angle from this node to its parent, turned by half a circle. Children are rotated by
      // it so the subtree points away from the parent.
      alpha = Math.atan2(y, x) + Math.PI;
    }
    for (NodeCursor cursor = node.successors(); cursor.ok(); cursor.next()) {
      Node child = cursor.node();
      NodeInfo cinfo = getInfo(child);
      // Zero means no rotation is needed, either because the node is the root or because its
      // parent lies exactly in the negative x direction.
      if (alpha != 0d) {
        double c = Math.cos(alpha);
        double s = Math.sin(alpha);
        double x = cinfo.offsetX;
        double y = cinfo.offsetY;
        double cox2 = x * c - s * y;
        double coy2 = x * s + c * y;
        cinfo.offsetX = cox2;
        cinfo.offsetY = coy2;
      }
      graph.setCenter(child, center.getX() + cinfo.offsetX, center.getY() + cinfo.offsetY);
      placeSubtree(child);
      if (checkNothing != 0) {
        break;
      }
    }
  }


  double getNodeRadius(Node node)
  {
    if (allowOverlaps) {
      // With overlaps allowed, the radius is half of the mean side length. Otherwise it is the
      // half-diagonal of the node's bounding square. Both add half the minimal node distance.
      return (graph.getWidth(node) + graph.getHeight(node)) / 4.0d + 0.5d * minimalNodeDistance;
    }
    double dim = Math.max(graph.getWidth(node), graph.getHeight(node)) / 2.0d;
    // roughly sqrt(2) so that the circle encloses the node's bounding square
    return 1.41d * dim + 0.5d * minimalNodeDistance;
  }


  void printDebugInfo(Graph g, Object title, EdgeMap eAngles, NodeMap nAngles)
  {
    final int checkNothing = AbstractRotatableNodePlacer.z;
    D.bug(title);
    D.bug("nodes: " + g.nodeCount());
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      D.bug(n + " inAngle: " + nAngles.get(n));
      for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
        Edge ed = ec.edge();
        Node n2 = ed.target();
        D.bug(" >edge to " + n2 + " outAngle: " + eAngles.get(ed));
        if (checkNothing != 0) {
          break;
        }
      }
      if (checkNothing != 0) {
        break;
      }
    }
  }


  /**
   * Orders child edges by the subtree weight of their targets.
   * Weights that differ by no more than a fixed tolerance are
   * compared by the angle sum of the targets instead.
   */
  class WeightedAngleSumComparator implements Comparator, Comparators.PartialOrder
  {
    public int compare(Object obj, Object obj1)
    {
      Node bro1 = ((Edge) obj).target();
      Node bro2 = ((Edge) obj1).target();
      double weight1 = subtreeWeightMap.getDouble(bro1);
      double weight2 = subtreeWeightMap.getDouble(bro2);
      // Weights within comparisonTolerance of each other count as equal, and the angle sum decides
      // between them instead.
      if (weight1 > weight2 + comparisonTolerance) {
        return 1;
      }
      if (weight1 + comparisonTolerance < weight2) {
        return -1;
      }

      double sector1 = getInfo(bro1).getAngleSum();
      double sector2 = getInfo(bro2).getAngleSum();
      return Comparators.compare(sector1, sector2);
    }
  }


  /**
   * Orders child edges by the angle sum of their targets.
   */
  class AngleSumComparator implements Comparator
  {
    public int compare(Object obj, Object obj1)
    {
      return Comparators.compare(
              getInfo(((Edge) obj).target()).getAngleSum(),
              getInfo(((Edge) obj1).target()).getAngleSum());
    }
  }


  /**
   * Holds the layout data of a node: the hull of its subtree, its angles,
   * its distance to the parent and its offset.
   */
  static public class NodeInfo
  {
    YList hull;
    public double upperAngle;
    public double lowerAngle;
    public double gapAngle;
    public double dist;
    double offsetX, offsetY;


    NodeInfo(double distance)
    {
      dist = distance;
      hull = new YList();
    }


    /**
     * The total angle a child occupies around its parent: upper, lower and gap.
     */
    public double getAngleSum()
    {
      return upperAngle + lowerAngle + gapAngle;
    }
  }


}
