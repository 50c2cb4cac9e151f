/*
 * Lays out a grouped graph one group at a time. Each group node with its own layouter gets a pass
 * in which only its content is visible, and its layouter arranges that content. The group is then
 * sized to the result, and a final pass arranges the top level. Before each pass, edges that cross
 * into an already laid-out group are moved onto the group node. They get port candidates built
 * from where the group's inner paths leave their nodes, and after the pass they are moved back.
 * When all passes are done, each group's content is shifted by how far the group moved since its
 * own pass, and edges between passes whose ends no longer touch their nodes get their paths reset.
 * All working state lives in fields that doLayout creates in a fixed order and disposes at the
 * end, so the private helpers are only valid during one doLayout call.
 */
package y.layout.grouping;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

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
import y.geom.LineSegment;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.layout.AbstractLayoutStage;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.NodeLayout;
import y.layout.PortCandidate;
import y.layout.PortCandidateSet;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;
import y.util.DataProviderAdapter;
import y.util.GraphHider;
import y.util.Maps;

/**
 * A layout stage that recursively lays out a grouped graph, starting with the
 * innermost group nodes.
 * <p>
 * The content of a group node is arranged with the layouter registered for it
 * with the {@link #GROUP_NODE_LAYOUTER_DPKEY} data provider key. If no such
 * data provider is registered, the core layouter is used for every group node.
 * Group nodes whose registered layouter is <code>null</code> are arranged
 * together with the content of their parent. The top level of the graph is
 * arranged with the core layouter.
 * </p>
 */
public class RecursiveGroupLayouter extends AbstractLayoutStage
{

  /**
   * Data provider key for layouter instances to be used for group nodes.
   * Key domain: {@link y.base.Node} objects which are group nodes. Value range:
   * {@link y.layout.Layouter} instances and <code>null</code>.
   */
  public static final Object GROUP_NODE_LAYOUTER_DPKEY =
      "y.layout.grouping.RecursiveGroupLayouter.GROUP_NODE_LAYOUTER_DPKEY";

  /**
   * A layouter implementation that performs no operation.
   */
  public static final Layouter NULL_LAYOUTER = new NoOpLayouter();


  /**
   * The graph of the current doLayout call; every helper reads and changes it, including hiding
   * nodes and edges and re-pointing edge ends.
   */
  private LayoutGraph layoutGraph;
  // group node -> location of the group node right after its own layout
  private NodeMap nodeOffsets;

  // edges that have already been shifted together with their group
  private EdgeMap edgeMoved;
  // node -> NodeSideIntersections
  private NodeMap nodeSideLists;
  /**
   * When true, an edge end that has no candidate list gets generated candidates on all four sides
   * of its node (see edgePortCandidatesAt), instead of having no candidates at that end.
   */
  private boolean autoAssignPortCandidates = false;
  /**
   * The GROUP_NODE_LAYOUTER_DPKEY provider found on the input graph, or null. While it is null,
   * every layoutable group counts as having its own layouter and uses the core layouter. The
   * provider is taken off the graph for the run and put back at the end.
   */
  private DataProvider groupLayouters;
  /**
   * Read by doLayout to decide whether node centers are saved up front and restored before each
   * pass.
   */
  private boolean considerSketch = false;
  /**
   * Read by isLayoutableGroup; when false, a group node without children is handled like an
   * ordinary node in every pass.
   */
  private boolean considerEmptyGroups = true;

  /**
   * May be null. In that case a group node keeps whatever size and location it had after its pass,
   * and is only unhidden.
   */
  private GroupBoundsCalculator groupBoundsCalculator;
  /**
   * Slack used by isPointOnLayout, so an end point lying up to 0.1 outside a node's border still
   * counts as touching the node.
   */
  private static final double boundsTolerance = 0.1;

  /**
   * The grouping providers found on the input graph, saved by detachGroupingProviders and put back
   * by reattachGroupingProviders. nodeIds is also used during passes, to give ids to nodes and to
   * groups laid out with their parent.
   */
  private DataProvider nodeIds,parentNodeIds,groupProvider;
  /**
   * Holds centers only when considerSketch is on; otherwise it stays empty and restoreGroupCenters
   * finds nothing to restore.
   */
  private NodeMap nodeCenters;

  //saves the original source/target node of edges that have been rerouted
  private Map sourceRerouteNodes;
  /**
   * Edge to its original target node, filled when assignNodePortCandidates moves the target end
   * onto a group node; restoreRerouteEdges reads it to move the end back.
   */
  private Map targetRerouteNodes;

  /**
   * Relative end points of edges with a strong port constraint, taken before any pass and written
   * back by restoreEdgeConstraintPoints once all passes are done.
   */
  private Map sourcePointRels;
  private Map targetPointRels;

  /**
   * Port constraint providers of the input graph. They are removed while the passes run, so the
   * inner layouters see port candidates only, and they are put back by disposeEdgePortCandidates.
   */
  private DataProvider sourcePortConstraints;
  private DataProvider targetPortConstraints;
  /**
   * Candidate list providers of the input graph; disposeEdgePortCandidates re-registers them, or
   * removes the keys if these were null.
   */
  private DataProvider sourcePortCandidates;
  private DataProvider targetPortCandidates;

  // the original port candidate lists of the edges
  private EdgeMap sourceCandidateLists;
  /**
   * Independent YList copies, used as templates when expanding candidates. They stay untouched
   * when the lists in sourceEdgeCandidates and targetEdgeCandidates are replaced per pass.
   */
  private EdgeMap targetCandidateLists;

  // port candidate lists registered at the graph during the layout
  private EdgeMap sourceEdgeCandidates;
  /**
   * assignNodePortCandidates overwrites the entry of a rerouted edge with the expanded candidates
   * at the group it now ends at.
   */
  private EdgeMap targetEdgeCandidates;

  // NodeMap node -> Integer (#in + #out edges of the node)
  private NodeMap nodeDegrees;

  // NodeMap node -> NodePortCandidates
  private NodeMap nodePortResults;
  /**
   * Group node to the PortCandidateSet of that group. It is registered under
   * PortCandidateSet.NODE_DP_KEY only if the input graph had no provider there.
   */
  private NodeMap nodePortCandidateSets;

  /**
   * Base cost of generated candidates, and the extra cost of every generated candidate that is not
   * the middle one on its side.
   */
  private static final double unitCost = 1.0;
  /**
   * Added to a generated candidate that lies within alignmentTolerance of a recorded path exit on
   * the same side.
   */
  private static final double overlapPenalty = 10.0;
  /**
   * Half-width of the open interval used by isWithinTolerance, both for skipping path exits and
   * for detecting overlaps.
   */
  private static final double alignmentTolerance = 2.0;

  /**
   * Creates a new <code>RecursiveGroupLayouter</code>.
   */
  public RecursiveGroupLayouter ()
  {
    // With no core layouter, the top level and every group without a provided layouter keep their
    // positions; group bounds are still computed.
    this(null, new MinimumSizeGroupBoundsCalculator());
  }

  /**
   * Creates a new <code>RecursiveGroupLayouter</code> with the given
   * layouter.
   *
   * @param layouter the {@link y.layout.Layouter} to be used to layout this
   *    graph
   */
  public RecursiveGroupLayouter (final Layouter layouter)
  {
    this(layouter, new MinimumSizeGroupBoundsCalculator());
  }

  /**
   * Creates a new <code>RecursiveGroupLayouter</code> with the given
   * layouter and the given group node bounds calculator to determine sizes
   * of group nodes.
   *
   * @param layouter            the {@link y.layout.Layouter} to be used to
   *    layout this graph
   * @param groupBoundsCalculator the bounds calculator for a group node
   */
  public RecursiveGroupLayouter (final Layouter layouter, final GroupBoundsCalculator groupBoundsCalculator)
  {
    // The core layouter is stored by AbstractLayoutStage and returned by getCoreLayouter, which
    // layouterFor falls back to.
    setCoreLayouter(layouter);
    this.groupBoundsCalculator = groupBoundsCalculator;
  }

  /**
   * Whether the original node centers are restored before the content of a
   * group node is laid out. Disabled by default.
   */
  public boolean isConsiderSketchEnabled ()
  {
    // When enabled, all centers are saved before the first pass. Before each pass, the centers of
    // the nodes in that pass are put back, so every layouter starts from the input positions.
    return considerSketch;
  }

  /**
   * @see #isConsiderSketchEnabled()
   */
  public void setConsiderSketchEnabled (final boolean considerSketch)
  {
    this.considerSketch = considerSketch;
  }

  /**
   * Whether port candidates should be created even if no {@link
   * y.layout.PortCandidate PortCandidates} have been specified. If
   * <code>false</code>, ports are assigned only if it is
   * specified in the input graph.
   */
  public boolean isAutoAssignPortCandidatesEnabled ()
  {
    return autoAssignPortCandidates;
  }

  /**
   * @see #isAutoAssignPortCandidatesEnabled()
   */
  public void setAutoAssignPortCandidatesEnabled (final boolean autoAssignCandidates)
  {
    this.autoAssignPortCandidates = autoAssignCandidates;
  }

  /**
   * Whether empty groups should be treated as normal group
   * nodes. If set to <code>false</code>, they are treated
   * as regular nodes (no own layouter will be applied, no
   * children, no bounds calculation), otherwise as groups.
   * activated by default.
   */
  public boolean isConsiderEmptyGroupsEnabled ()
  {
    return considerEmptyGroups;
  }

  /**
   * @see #isConsiderEmptyGroupsEnabled()
   */
  public void setConsiderEmptyGroupsEnabled (final boolean considerEmptyGroups)
  {
    this.considerEmptyGroups = considerEmptyGroups;
  }

  /**
   * Checks whether the specified graph can be processed by this layout
   * algorithm.
   *
   * @return <code>true</code> if {@link #doLayout}
   *    can be called with the specified graph as argument
   *    <code>false</code> otherwise
   * @see #doLayout
   */
  public boolean canLayout (final LayoutGraph graph)
  {
    // Only checks for a graph; a null core layouter is accepted, and then only provided group
    // layouters do anything.
    return graph != null;
  }

  /**
   * Precondition: group is a group node
   */
  private boolean hasOwnLayouter (final Node group)
  {
    // With a provider, only groups mapped to a non-null layouter count. A group mapped to null is
    // arranged as part of its parent's pass; NULL_LAYOUTER is non-null, so it keeps a pass of its
    // own.
    return groupLayouters != null ? groupLayouters.get(group) != null : true;
  }

  /**
   * Restores the saved centers of the nodes inside the given group, not their sizes.
   */
  private void restoreGroupCenters (final Node group, final Grouping grouping)
  {
    // Walks the content depth-first with a stack. It descends only into groups laid out with the
    // parent, because content of groups with their own layouter was placed in an earlier pass.
    boolean fastExit = Grouping.z;

    // Nodes without a saved center, which is every node when considerSketch is off, keep their
    // current center.
    NodeList stack = new NodeList (grouping.getChildren (group));
    while (!stack.isEmpty ())
    {
      Node node = stack.popNode ();
      if (isLayoutableGroup (node, grouping) && !hasOwnLayouter (node))
      {
        stack.addAll (grouping.getChildren(node));
      }
      YPoint center = (YPoint)nodeCenters.get(node);
      if (center != null)
      {
        layoutGraph.setCenter(node, center);
        if (fastExit)
        {
          return;
        }
      }
    }
  }

  /**
   * A group node counts as a group here only if empty groups are considered or it has children.
   * For example, a childless group with considerEmptyGroups false is placed like any other node
   * and gets no pass or bounds.
   */
  private boolean isLayoutableGroup (final Node node, final Grouping grouping)
  {
    return grouping.isGroupNode (node) &&
        (isConsiderEmptyGroupsEnabled () || grouping.hasChildren (node));
  }

  /**
   * Assigns group memberships of all nodes in the graph. For each node a group
   * node is assigned to which the node belongs (either top-level group is represented by the root, or an
   * inner group).
   *
   * @param groupNode precondition: group node
   * @param registry a node map to keep track off group membership
   * @param mark an identity to mark the group
   */
  private void assignGroupMembership (final Node groupNode,
                                      final Object mark,
                                      final NodeMap registry,
                                      final Grouping grouping)
  {
    // Marks every node with the group whose pass places it. Example: root > A (own layouter) > B
    // (mapped to null) > c gives A the root mark, B the mark A, and c the mark A, because B passes
    // A's mark on.
    boolean fastExit = Grouping.z;

    // Recursion covers every descendant, so each node gets exactly one mark per call from the
    // root.
    for (NodeCursor nc = grouping.getChildren(groupNode).nodes(); nc.ok(); nc.next())
    {
      Node node = nc.node ();
      registry.set (node, mark);
      if (isLayoutableGroup (node, grouping))
      {
        if (hasOwnLayouter (node)) // updates the mark since group is top-level for inner layout
        {
          assignGroupMembership (node, node, registry, grouping);
          if (fastExit)
          {
            assignGroupMembership (node, mark, registry, grouping);
          }
        }
        else // else node has same top level group node as groupNode
        {
          assignGroupMembership (node, mark, registry, grouping);
        }
      }
      if (fastExit)
      {
        return;
      }
    }
  }

  /**
   * A null node stands for the top level and yields the core layouter. For a group, the provided
   * value is returned and may be null, in which case the group gets no layout pass.
   */
  private Layouter layouterFor (final Node node)
  {
    return groupLayouters != null && node != null ?
        (Layouter)groupLayouters.get(node) : getCoreLayouter ();
  }

  /**
   * Collects each edge's candidates at both ends through PortCandidateSupport and registers them
   * as the candidate list providers for the passes. It then removes the port constraint providers.
   * initPortProviders must have run first, because the providers it saved are how these are put
   * back later.
   */
  private void initEdgePortCandidates ()
  {
    boolean fastExit = Grouping.z;

    sourceCandidateLists = layoutGraph.createEdgeMap ();
    targetCandidateLists = layoutGraph.createEdgeMap ();
    sourceEdgeCandidates = layoutGraph.createEdgeMap ();
    targetEdgeCandidates = layoutGraph.createEdgeMap ();

    collect:
    {
      for (EdgeCursor ec = layoutGraph.edges (); ec.ok (); ec.next ())
      {
        Edge e = ec.edge ();
        Collection sourceList = PortCandidateSupport.getCandidates (layoutGraph, e, true);
        sourceList = PortCandidateSupport.getCandidatesOrConstraint (layoutGraph, e, sourceList, true);
        Collection targetList = PortCandidateSupport.getCandidates (layoutGraph, e, false);
        targetList = PortCandidateSupport.getCandidatesOrConstraint (layoutGraph, e, targetList, false);

        if (fastExit)
        {
          break collect;
        }

        // self loops get port candidate lists at both ends
        if (e.isSelfLoop ())
        {
          if (sourceList == null || sourceList.isEmpty ())
          {
            sourceList = new ArrayList (1);
          }
          if (targetList == null || targetList.isEmpty ())
          {
            targetList = new ArrayList (1);
          }
          PortCandidateSupport.fillSelfLoopCandidates (layoutGraph, e, sourceList, targetList);
        }

        // A null list stays null here, and such an edge end has no copy in sourceCandidateLists or
        // targetCandidateLists.
        sourceEdgeCandidates.set (e, sourceList);
        targetEdgeCandidates.set (e, targetList);


        if (sourceList != null)
        {
          sourceCandidateLists.set (e, new YList (sourceList));
        }
        if (targetList != null)
        {
          targetCandidateLists.set (e, new YList (targetList));
        }
      }

      layoutGraph.addDataProvider (PortCandidate.SOURCE_PCLIST_DPKEY, sourceEdgeCandidates);
      layoutGraph.addDataProvider (PortCandidate.TARGET_PCLIST_DPKEY, targetEdgeCandidates);
    }


    // Removing the constraint keys only when a provider existed keeps the later re-registration
    // symmetric.
    if (sourcePortConstraints != null)
    {
      layoutGraph.removeDataProvider (PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
    }
    if (targetPortConstraints != null)
    {
      layoutGraph.removeDataProvider (PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
    }
  }

  /**
   * Undoes initEdgePortCandidates: original list providers go back, or their keys are cleared if
   * there were none; the temporary maps are freed; and saved constraint providers are
   * re-registered.
   */
  private void disposeEdgePortCandidates ()
  {
    boolean fastExit = Grouping.z;

    if (sourcePortCandidates != null)
    {
      layoutGraph.addDataProvider (PortCandidate.SOURCE_PCLIST_DPKEY, sourcePortCandidates);
      if (fastExit)
      {
        layoutGraph.removeDataProvider (PortCandidate.SOURCE_PCLIST_DPKEY);
      }
    }
    else
    {
      layoutGraph.removeDataProvider (PortCandidate.SOURCE_PCLIST_DPKEY);
    }
    layoutGraph.disposeEdgeMap (sourceEdgeCandidates);

    if (targetPortCandidates != null)
    {
      layoutGraph.addDataProvider (PortCandidate.TARGET_PCLIST_DPKEY, targetPortCandidates);
      if (fastExit)
      {
        layoutGraph.removeDataProvider (PortCandidate.TARGET_PCLIST_DPKEY);
      }
    }
    else
    {
      layoutGraph.removeDataProvider (PortCandidate.TARGET_PCLIST_DPKEY);
    }
    layoutGraph.disposeEdgeMap (targetEdgeCandidates);

    if (sourcePortConstraints != null)
    {
      layoutGraph.addDataProvider (PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, sourcePortConstraints);
    }
    if (targetPortConstraints != null)
    {
      layoutGraph.addDataProvider (PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, targetPortConstraints);
    }

    layoutGraph.disposeEdgeMap (sourceCandidateLists);
    layoutGraph.disposeEdgeMap (targetCandidateLists);
  }

  /**
   * Lays out the content of the group nodes from the innermost groups
   * outwards and finally the top level of the graph with the
   * {@link #getCoreLayouter() core} layouter. Group nodes can have their
   * own layouter, see {@link #GROUP_NODE_LAYOUTER_DPKEY}.
   *
   * @param graph  the layout graph to be layouted
   * @see #GROUP_NODE_LAYOUTER_DPKEY
   */
  public void doLayout (final LayoutGraph graph)
  {
    boolean fastExit = Grouping.z;
    // All helpers below read this field, so it must be set before anything else.
    layoutGraph = graph;
    // An ungrouped graph skips straight to the plain core layout at the end of the method.
    if (Grouping.isGrouped (layoutGraph))
    {
      // The provider is taken off the graph so inner layouters run without it; it is re-added
      // after all passes.
      groupLayouters = layoutGraph.getDataProvider (GROUP_NODE_LAYOUTER_DPKEY);
      if (groupLayouters != null)
      {
        layoutGraph.removeDataProvider (GROUP_NODE_LAYOUTER_DPKEY);
      }

      // Every node gets empty side lists up front, because restoreRerouteEdges adds to them and
      // the candidate generators read them without null checks.
      nodeSideLists = layoutGraph.createNodeMap ();

      for(NodeCursor nc=layoutGraph.nodes();nc.ok();nc.next()) {
        nodeSideLists.set(nc.node(), new NodeSideIntersections());
        if(fastExit) {
          return;
        }
        if (fastExit) {
          break;
        }
      }
      Grouping grouping = new Grouping (layoutGraph);

      // Must precede saveEdgeConstraintPoints and initEdgePortCandidates, which use the maps and
      // providers it sets.
      initPortProviders ();


      nodeOffsets = layoutGraph.createNodeMap ();
      NodeMap groupMap = layoutGraph.createNodeMap ();
      // A fresh object stands for the top level, so the top level can never be confused with any
      // group node in groupMap.
      Object mark = new Object ();
      assignGroupMembership (grouping.getRoot (), mark, groupMap, grouping);

      // Controls which nodes are visible in each pass; everything is unhidden again by
      // restoreVisibility.
      NodeVisibilityScope visScope = new NodeVisibilityScope (layoutGraph, grouping);

      nodeCenters = layoutGraph.createNodeMap ();
      if (considerSketch)
      {
        // save node centers to restore them before each inner layout
        saveNodeCenters ();
      }

      // detach the original grouping providers
      detachGroupingProviders ();

      // Taken before any pass and before the constraint providers are removed, because later steps
      // read those providers through the saved fields.
      saveEdgeConstraintPoints ();
      initEdgePortCandidates ();

      // Degrees are taken once, while nothing is hidden or rerouted yet, and they size the rows of
      // generated candidates.
      nodeDegrees = layoutGraph.createNodeMap ();
      nodePortResults = layoutGraph.createNodeMap ();
      // initialize port candidate generation
      degrees:
      {
        for (NodeCursor nc = layoutGraph.nodes (); nc.ok (); nc.next ())
        {
          Node v = nc.node ();
          nodeDegrees.setInt (v, v.degree ());
          nodePortResults.set (v, new NodePortCandidates ());
          if (fastExit)
          {
            break degrees;
          }
        }


        nodePortCandidateSets = layoutGraph.createNodeMap ();
      }
      // A candidate set provider from the input is kept as is; only when none exists does this
      // run's map get registered, and it is removed again at the end.
      DataProvider oldPortCandidateSets = layoutGraph.getDataProvider (PortCandidateSet.NODE_DP_KEY);
      if (oldPortCandidateSets == null)
      {
        layoutGraph.addDataProvider (PortCandidateSet.NODE_DP_KEY, nodePortCandidateSets);
      }

      // Marks edges already shifted by shiftGroupChildren so an edge reached from both ends moves
      // only once.
      edgeMoved = layoutGraph.createEdgeMap ();
      // Walks the root's descendants from the last list cell to the first. Every group with its
      // own layouter gets a pass in which only its content is visible.
      for (ListCell lc = grouping.getDescendants (grouping.getRoot ()).lastCell (); lc != null; lc = lc.pred ())
      {
        Node node = (Node)lc.getInfo ();
        if (fastExit)
        {
          break;
        }
        if (isLayoutableGroup (node , grouping) && hasOwnLayouter (node))
        {
          Layouter actualLayouter = layouterFor (node);
          // The group node itself stays hidden during the pass of its content and is unhidden
          // below.
          visScope.revealForLayout (node);
          if (actualLayouter != null)
          {
            // Edges crossing into inner groups already laid out are moved onto those group nodes
            // before the layouter runs.
            assignNodePortCandidates(grouping);
            if (considerSketch)
            {
              restoreGroupCenters (node, grouping);
            }
            // The grouping providers are rebuilt for each pass, covering only groups laid out with
            // the current content, and are cleared right after.
            attachGroupingProviders (grouping);
            actualLayouter.doLayout (layoutGraph);
            clearGroupingProviders ();
          }

          // Bounds are computed from the children as they lie after the pass; the group node is
          // then unhidden and given that size and location.
          if (groupBoundsCalculator != null)
          {
            // adjust bounds according to the requirements of the bounds calculator...
            Rectangle2D requiredBounds = groupBoundsCalculator.calculateBounds (layoutGraph, node, grouping.getChildren (node));

            layoutGraph.unhide (node);
            layoutGraph.setSize (node, requiredBounds.getWidth (), requiredBounds.getHeight ());
            layoutGraph.setLocation (node, requiredBounds.getX (), requiredBounds.getY ());
            if(fastExit) {
              layoutGraph.unhide(node);
            }

          }
          else
          {
            layoutGraph.unhide (node);
          }

          // The stored top-left corner is the reference for how far the group later moves.
          // Restoring rerouted edges must follow, so their paths are converted back while the
          // offsets are known.
          if (actualLayouter != null)
          {
            // remember the group's position to shift its content later
            NodeLayout groupLayout = layoutGraph.getNodeLayout (node);
            nodeOffsets.set (node, new Point2D.Double (groupLayout.getX (), groupLayout.getY ()));
            // move rerouted edges back to their original end nodes
            restoreRerouteEdges(grouping);
          }

        }
      }

      // layouterFor(null) is the core layouter, used for the top-level pass.
      Layouter topLevelLayouter = layouterFor (null);
      visScope.revealForLayout (grouping.getRoot ());
      if (topLevelLayouter != null)
      {
        assignNodePortCandidates (grouping);
        if (considerSketch)
        {
          restoreGroupCenters (grouping.getRoot (), grouping);
        }
        attachGroupingProviders (grouping);
        topLevelLayouter.doLayout (layoutGraph);
        clearGroupingProviders ();
        restoreRerouteEdges(grouping);
      }
      // Every node and edge hidden by the passes is visible again from here on.
      visScope.restoreVisibility ();


      // shift the content of all groups to their final positions
      if (topLevelLayouter != null)
      {
        // children are shifted when their direct parent is shifted
        shiftGroupChildren (grouping, grouping.getRoot (), 0, 0);
      }
      // Edge and port state is undone in this order: candidate providers and constraint providers
      // first, then the constraint points, then the grouping providers, and last the inter-group
      // routing, which reads the final node boxes.
      layoutGraph.disposeEdgeMap (edgeMoved);
      edgeMoved = null;

      disposeEdgePortCandidates ();
      restoreEdgeConstraintPoints ();
      // re-attach the original grouping providers
      reattachGroupingProviders ();

      // route edges that span group bounds
      routeInterEdges(layoutGraph, collectInterGroupEdges (groupMap));

      // Only this run's own registration is removed; an input provider under this key stays.
      if (oldPortCandidateSets == null)
      {
        layoutGraph.removeDataProvider (PortCandidateSet.NODE_DP_KEY);
      }
      if (groupLayouters != null)
      {
        layoutGraph.addDataProvider (GROUP_NODE_LAYOUTER_DPKEY, groupLayouters);
      }
      layoutGraph.disposeNodeMap (nodeCenters);
      layoutGraph.disposeNodeMap (nodeDegrees);
      layoutGraph.disposeNodeMap (nodePortResults);
      layoutGraph.disposeNodeMap (nodePortCandidateSets);

      layoutGraph.disposeNodeMap (groupMap);
      layoutGraph.disposeNodeMap (nodeSideLists);
      // clean up data structures
      layoutGraph.disposeNodeMap (nodeOffsets);
      nodeOffsets = null;

      grouping.dispose ();
      // A grouped graph returns here, so the core layouter is not run again over the finished
      // result.
      if (!fastExit)
      {
        return;
      }
    }
    // Reached for ungrouped graphs: a single plain layout with the core layouter, if one is set.
    Layouter actualCoreLayouter = getCoreLayouter ();
    if (actualCoreLayouter != null)
    {
      actualCoreLayouter.doLayout (layoutGraph);
    }
  }


  /**
   * Compares the membership marks by identity. In the example at assignGroupMembership, an edge
   * from c to A crosses passes (marks A and root) and is collected, while an edge from B to c is
   * not.
   */
  private EdgeList collectInterGroupEdges (final DataProvider groupMap)
  {
    boolean fastExit = Grouping.z;

    // list of edges whose end nodes belong to different groups
    EdgeList interGroupEdges = new EdgeList ();

    for (EdgeCursor ec = layoutGraph.edges (); ec.ok (); ec.next ())
    {
      Edge edge = ec.edge ();
      if (groupMap.get (edge.source ()) != groupMap.get (edge.target ()))
      {
        interGroupEdges.add (edge);
      }
      if (fastExit)
      {
        break;
      }
    }

    return interGroupEdges;
  }

  /**
   * For each given edge, if either absolute end point lies outside its node's box (with
   * tolerance), the path is reset with LayoutTool.resetPath. Edges whose ends still touch their
   * nodes keep their routes. Subclasses can override this to route these edges differently.
   */
  protected void routeInterEdges (final LayoutGraph lg, final EdgeList edges)
  {
    boolean fastExit = Grouping.z;

    for (EdgeCursor ec = edges.edges (); ec.ok (); ec.next ())
    {
      Edge edge = ec.edge ();
      final NodeLayout sl = lg.getNodeLayout (edge.source ());
      final NodeLayout tl = lg.getNodeLayout (edge.target ());
      final YPoint s = lg.getSourcePointAbs (edge);
      final YPoint t = lg.getTargetPointAbs (edge);
      if (!isPointOnLayout (sl, s) || !isPointOnLayout (tl, t))
      {
        LayoutTool.resetPath (lg, edge);
      }
      if (fastExit)
      {
        break;
      }
    }
  }

  /**
   * Strict inequalities widened by boundsTolerance. Example: a node at x=10 with width 20 accepts
   * p.x strictly between 9.9 and 30.1.
   */
  private static boolean isPointOnLayout (final NodeLayout nl, final YPoint p)
  {
    return nl.getX () - boundsTolerance < p.x &&
        nl.getX () + nl.getWidth () + boundsTolerance > p.x &&
        nl.getY () - boundsTolerance < p.y &&
        nl.getY () + nl.getHeight () + boundsTolerance > p.y;
  }


  /**
   * Moves each child by the given shift and recurses into child groups. A group that had its own
   * pass hands its children the distance it moved since that pass. Example: group G stored at
   * (20,30) after its pass and now at (100,50) shifts its children by (80,20). A group without a
   * pass passes the incoming shift on.
   */
  private void shiftGroupChildren (final Grouping grouping, final Node group, final double shiftX, final double shiftY)
  {
    boolean fastExit = Grouping.z;

    for (ListCell lc = grouping.getChildren (group).firstCell (); lc != null; lc = lc.succ ())
    {
      Node child = (Node)lc.getInfo ();
      NodeLayout childLayout = layoutGraph.getNodeLayout (child);
      // The child moves first, so the location read for its own children's shift already includes
      // this move.
      childLayout.setLocation (childLayout.getX () + shiftX, childLayout.getY () + shiftY);
      // first shift direct edges from child
      for (EdgeCursor ec = child.edges (); ec.ok (); ec.next ())
      {
        Edge edge = ec.edge ();
        // The edgeMoved check keeps an edge that is reachable from both of its ends from being
        // shifted twice.
        if (!edgeMoved.getBool (edge))
        {
          Node opposite = edge.opposite (child);
          Node parent = grouping.getParent (opposite);
          // Bends are shifted when the opposite end is also a child of group, or when grouping
          // finds a representative of it under the child's parent.
          if (parent == group || grouping.getRepresentative (opposite, grouping.getParent (child)) != null)
          {
            shiftEdgeBends (edge, shiftX, shiftY);
            edgeMoved.setBool (edge, true);
          }
        }
        if (fastExit)
        {
          break;
        }
      }
      // Edges crossing the child group's border are shifted only if grouping finds no
      // representative of either end under the other end's parent.
      if (fastExit || isLayoutableGroup (child, grouping))
      {
        // next shift direct edges into child
        for (EdgeCursor ec = grouping.getEdgesGoingIn (child).edges (); ec.ok (); ec.next ())
        {
          Edge edge = ec.edge ();
          if (!edgeMoved.getBool (edge))
          {
            Node src = edge.source ();
            Node tgt = edge.target ();
            Node srcP = grouping.getRepresentative (src, grouping.getParent (tgt));
            Node tgtP = grouping.getRepresentative (tgt, grouping.getParent (src));
            if (srcP == null && tgtP == null)
            {
              shiftEdgeBends (edge, shiftX, shiftY);
              edgeMoved.setBool (edge, true);
            }
          }
          if (fastExit)
          {
            break;
          }
        }
        //  and direct edges out of child
        for (EdgeCursor ec = grouping.getEdgesGoingOut (child).edges (); ec.ok (); ec.next ())
        {
          Edge edge = ec.edge ();
          if (!edgeMoved.getBool (edge))
          {
            Node src = edge.source ();
            Node tgt = edge.target ();
            Node srcP = grouping.getRepresentative (src, grouping.getParent (tgt));
            Node tgtP = grouping.getRepresentative (tgt, grouping.getParent (src));
            if (srcP == null && tgtP == null)
            {
              shiftEdgeBends (edge, shiftX, shiftY);
              edgeMoved.setBool (edge, true);
            }
          }
          if (fastExit)
          {
            break;
          }
        }

        // A null offset means the child had no layout pass of its own, or its offset was already
        // used.
        Point2D.Double offset = (Point2D.Double)nodeOffsets.get (child);

        // determine deltas for the children of the group node
        if (offset != null)
        {
          shiftGroupChildren (grouping, child,
                              childLayout.getX () - offset.x,
                              childLayout.getY () - offset.y);
        } // groups without an own layout pass on the current shift
        else
        {
          shiftGroupChildren (grouping, child, shiftX, shiftY);
          if (fastExit)
          {
            shiftGroupChildren (grouping, child,
                                childLayout.getX () - offset.x,
                                childLayout.getY () - offset.y);
          }
        }
        // set offset to null in order to know whether shifts need to be accumulated.
        nodeOffsets.set (child, null);

      }
      if (fastExit)
      {
        break;
      }
    }
  }

  /**
   * Only the bend points are moved; the end points are relative to their nodes and move with them.
   */
  private void shiftEdgeBends (final Edge edge, final double shiftX, final double shiftY)
  {
    boolean fastExit = Grouping.z;

    EdgeLayout el = layoutGraph.getEdgeLayout (edge);
    for (int idx = 0; idx < el.pointCount (); ++idx)
    {
      YPoint p = el.getPoint (idx);
      el.setPoint (idx, p.x + shiftX, p.y + shiftY);
      if (fastExit)
      {
        break;
      }
    }
  }


  /**
   * @return  the algorithm encapsulation for the computation of
   *          bounding boxes for group nodes.
   */
  public GroupBoundsCalculator getGroupBoundsCalculator ()
  {
    return groupBoundsCalculator;
  }

  /**
   * Sets the calculator instance to use for the computation of
   * bounding boxes for group nodes.
   */
  public void setGroupBoundsCalculator (final GroupBoundsCalculator groupBoundsCalculator)
  {
    this.groupBoundsCalculator = groupBoundsCalculator;
  }


  /**
   * Saves the centers of all nodes.
   */
  private void saveNodeCenters ()
  {
    // Stores getCenter for every node, hidden or not, since nothing is hidden yet when this runs.
    boolean fastExit = Grouping.z;

    for (NodeCursor nc = layoutGraph.nodes (); nc.ok (); nc.next ())
    {
      Node node = nc.node ();
      nodeCenters.set (node, layoutGraph.getCenter (node));
      if (fastExit)
      {
        break;
      }
    }
  }

  /**
   * With all three keys removed, inner layouters see a flat graph unless attachGroupingProviders
   * adds a view for the current pass.
   */
  private void detachGroupingProviders ()
  {
    groupProvider = layoutGraph.getDataProvider (GroupingKeys.GROUP_DPKEY);
    nodeIds = layoutGraph.getDataProvider (GroupingKeys.NODE_ID_DPKEY);
    parentNodeIds = layoutGraph.getDataProvider (GroupingKeys.PARENT_NODE_ID_DPKEY);
    layoutGraph.removeDataProvider (GroupingKeys.GROUP_DPKEY);
    layoutGraph.removeDataProvider (GroupingKeys.NODE_ID_DPKEY);
    layoutGraph.removeDataProvider (GroupingKeys.PARENT_NODE_ID_DPKEY);
  }

  /**
   * The group key is the indicator: attachGroupingProviders registers all three keys together or
   * none.
   */
  private void clearGroupingProviders ()
  {
    if (layoutGraph.getDataProvider (GroupingKeys.GROUP_DPKEY) != null)
    {
      layoutGraph.removeDataProvider (GroupingKeys.GROUP_DPKEY);
      layoutGraph.removeDataProvider (GroupingKeys.NODE_ID_DPKEY);
      layoutGraph.removeDataProvider (GroupingKeys.PARENT_NODE_ID_DPKEY);
    }
  }

  /**
   * Attaches a new set of grouping-related providers to the graph.
   *
   * @param grouping the providers are generated from this Grouping instance
   */
  private void attachGroupingProviders (final Grouping grouping)
  {
    // Builds grouping data only for groups laid out together with the current pass's content. Each
    // such group is marked as a group, and each of its children gets the group's id as its parent
    // id. If no such group is visible, no keys are registered and the layouter sees a flat graph.
    boolean fastExit = Grouping.z;

    NodeMap groupMap = Maps.createHashedNodeMap ();

    NodeMap nodeIds2ParentIds = Maps.createHashedNodeMap ();

    boolean groupsExist = false;
    // layoutGraph.nodes() covers only visible nodes, so the view matches the current pass.
    for (NodeCursor nc = layoutGraph.nodes (); nc.ok (); nc.next ())
    {
      Node node = nc.node ();
      if (isLayoutableGroup (node, grouping))
      {
        if (!hasOwnLayouter (node)) // group is laid out together with its parent's content
        {
          groupsExist = true;

          groupMap.setBool (node, true);

          for (NodeCursor nc2 = grouping.getChildren (node).nodes (); nc2.ok (); nc2.next ())
          {
            nodeIds2ParentIds.set (nc2.node (), nodeIds.get (node));
            if (fastExit)
            {
              break;
            }
          }
        }
      }
      if (fastExit)
      {
        break;
      }
    }

    if (groupsExist)
    {
      layoutGraph.addDataProvider (GroupingKeys.GROUP_DPKEY, groupMap);
      layoutGraph.addDataProvider (GroupingKeys.PARENT_NODE_ID_DPKEY, nodeIds2ParentIds);
      // Node ids come from the saved input provider, read each time one is requested.
      layoutGraph.addDataProvider (GroupingKeys.NODE_ID_DPKEY, new DataProviderAdapter ()
      {
        public Object get (final Object dataHolder)
        {
          return nodeIds.get (dataHolder);
        }
      });
    }
  }

  private void reattachGroupingProviders ()
  {
    // Runs after the passes, so the final result carries the same grouping providers as the input.
    layoutGraph.addDataProvider (GroupingKeys.GROUP_DPKEY, groupProvider);
    layoutGraph.addDataProvider (GroupingKeys.NODE_ID_DPKEY, nodeIds);
    layoutGraph.addDataProvider (GroupingKeys.PARENT_NODE_ID_DPKEY, parentNodeIds);
  }


  /**
   * Only strong constraints are recorded; weak ones let the layout move the end point freely.
   */
  private void saveEdgeConstraintPoints ()
  {
    boolean fastExit = Grouping.z;

    for (EdgeCursor ec = layoutGraph.edges (); ec.ok (); ec.next ())
    {
      Edge edge = ec.edge ();
      if (sourcePortConstraints != null && isStrongConstraint (edge, sourcePortConstraints))
      {
        sourcePointRels.put (edge, layoutGraph.getSourcePointRel (edge));
      }
      if (targetPortConstraints != null && isStrongConstraint (edge, targetPortConstraints))
      {
        targetPointRels.put (edge, layoutGraph.getTargetPointRel (edge));
      }
      if (fastExit)
      {
        return;
      }
    }
  }

  /**
   * An end point is written back only when its current relative point differs from the saved one.
   */
  private void restoreEdgeConstraintPoints ()
  {
    boolean fastExit = Grouping.z;

    for (EdgeCursor ec = layoutGraph.edges (); ec.ok (); ec.next ())
    {
      Edge edge = ec.edge ();
      YPoint sp = (YPoint)sourcePointRels.get (edge);
      if (sp != null && layoutGraph.getSourcePointRel (edge).compareTo (sp) != 0)
      {
        layoutGraph.setSourcePointRel (edge, sp);
      }
      YPoint tp = (YPoint)targetPointRels.get (edge);
      if (tp != null && layoutGraph.getTargetPointRel (edge).compareTo (tp) != 0)
      {
        layoutGraph.setTargetPointRel (edge, tp);
      }
      if (fastExit)
      {
        break;
      }
    }
  }


  /**
   * Fresh maps are created on each run. The four providers are read while they are still
   * registered, before initEdgePortCandidates removes the constraint keys.
   */
  private void initPortProviders ()
  {
    sourceRerouteNodes = new HashMap ();
    targetRerouteNodes = new HashMap ();
    sourcePointRels = new HashMap ();
    targetPointRels = new HashMap ();

    sourcePortConstraints = layoutGraph.getDataProvider (PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
    targetPortConstraints = layoutGraph.getDataProvider (PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
    sourcePortCandidates = layoutGraph.getDataProvider (PortCandidate.SOURCE_PCLIST_DPKEY);
    targetPortCandidates = layoutGraph.getDataProvider (PortCandidate.TARGET_PCLIST_DPKEY);
  }


  /**
   * A fixed template becomes one candidate at its offset plus nodeCenter. A free template becomes,
   * for each direction it allows, a row of generated candidates along that side of the end node.
   * The template's cost is the base cost of each generated candidate. nodeCenter is the inner
   * node's center relative to the group center.
   */
  private YList expandPortCandidate (final PortCandidate candidate, final YPoint nodeCenter, final Edge edge, final boolean atSourceNode)
  {
    boolean fastExit = Grouping.z;

    YList expandedCandidates = new YList ();

    if (candidate.isFixed ())
    {
      expandedCandidates.add (PortCandidate.createCandidate (candidate.getXOffset () + nodeCenter.x, candidate.getYOffset () + nodeCenter.y, candidate.getDirection (), candidate.getCost ()));
      if (!fastExit)
      {
        return expandedCandidates;
      }
    }

    final Node node = atSourceNode ? edge.source () : edge.target ();

    // Recorded path exits of this node; the generators raise the cost of candidates that lie close
    // to them.
    final NodeSideIntersections sides = (NodeSideIntersections)nodeSideLists.get (node);

    // directions: 1 = north, 2 = south, 8 = west, 4 = east
    if (candidate.isInDirection (1))
    {
      expandedCandidates.addAll (createNorthCandidates (edge, atSourceNode, nodeCenter, candidate.getCost (), sides.north));
    }
    if (candidate.isInDirection (2))
    {
      expandedCandidates.addAll (createSouthCandidates (edge, atSourceNode, nodeCenter, candidate.getCost (), sides.south));
    }
    if (candidate.isInDirection (8))
    {
      expandedCandidates.addAll (createWestCandidates (edge, atSourceNode, nodeCenter, candidate.getCost (), sides.west));
    }
    if (candidate.isInDirection (4))
    {
      expandedCandidates.addAll (createEastCandidates (edge, atSourceNode, nodeCenter, candidate.getCost (), sides.east));
    }

    return expandedCandidates;
  }

  /**
   * Gets the list of port candidates of the given edge at the specified node,
   * or <code>null</code> if the edge does not end at the node or has no candidates there.
   */
  private YList edgePortCandidatesAt (final Node port, final Edge edge, final YPoint portCenter)
  {
    boolean fastExit = Grouping.z;

    if (edge.target () == port)
    {
      // ...process target-only port candidate list...
      YList epcandidates = (YList)targetCandidateLists.get (edge);

      if (epcandidates == null || epcandidates.isEmpty ())
      {
        if (autoAssignPortCandidates)
        {
          return createPortCandidates (edge, false, portCenter, unitCost);
        }
        else
        {
          return null;
        }
      }

      YList result = new YList ();
      for (YCursor yc = epcandidates.cursor (); yc.ok (); yc.next ())
      {
        PortCandidate candidateTemplate = (PortCandidate)yc.current ();

        result.splice (expandPortCandidate (candidateTemplate, portCenter, edge, false));
        if (fastExit)
        {
          break;
        }
      }
      return result;
    }
    else
    {
      if (edge.source () == port)
      {
        YList epcandidates = (YList)sourceCandidateLists.get (edge);
        // ...process source-only port candidate list...
        if (epcandidates == null || epcandidates.isEmpty ())
        {
          if (autoAssignPortCandidates)
          {
            return createPortCandidates (edge, true, portCenter, unitCost);
          }
          else
          {
            return null;
          }
        }

        YList result = new YList ();
        for (YCursor yc = epcandidates.cursor (); yc.ok (); yc.next ())
        {
          PortCandidate candidateTemplate = (PortCandidate)yc.current ();

          result.splice (expandPortCandidate (candidateTemplate, portCenter, edge, true));
          if (fastExit)
          {
            break;
          }
        }
        return result;
      }
      else
      {
        return null;
      }
    }
  }

  /**
   * Component-wise a minus b, returned as a new point.
   */
  private static YPoint subtractPoints (final YPoint a, final YPoint b)
  {
    return new YPoint (a.getX () - b.getX (), a.getY () - b.getY ());
  }

  /**
   * Skips leading segments lying wholly inside the node's box and takes the first one that reaches
   * outside. If that segment starts inside, the box side it crosses is checked in the order north,
   * south, west, east, and the first hit is recorded. Otherwise its start is classified by which
   * side it lies beyond. Points are stored relative to the node center. Example: a 40x20 box at
   * (0,0) with a segment from (20,10) to (20,-30) records north (0,-10).
   */
  private void collectPathSideHits (final YRectangle nodeBounds, final YPointPath path, final NodeSideIntersections sides)
  {
    boolean fastExit = Grouping.z;

    int idx = 0;
    LineSegment ls = path.getLineSegment (idx);
    while (idx < (path.length () - 1) && nodeBounds.contains (ls.getFirstEndPoint ()) && nodeBounds.contains (ls.getSecondEndPoint ()))
    {
      ls = path.getLineSegment (++idx);
      if (fastExit)
      {
        break;
      }
    }
    if (ls == null)
    {
      return;
    }

    final YPoint p = ls.getFirstEndPoint ();
    YPoint nl = nodeBounds.getLocation ();
    YPoint nc = new YPoint (nl.getX () + nodeBounds.getWidth () * .5, nl.getY () + nodeBounds.getHeight () * .5);


    if (nodeBounds.contains (p))
    {
      YPoint hp = LineSegment.getIntersection (ls, new LineSegment (nl, new YPoint (nl.x + nodeBounds.getWidth (), nl.y)));
      if (hp != null)
      {
        sides.north.add (subtractPoints (hp, nc));
        return;
      }
      hp = LineSegment.getIntersection (ls, new LineSegment (new YPoint (nl.x, nl.y + nodeBounds.getHeight ()), new YPoint (nl.x + nodeBounds.getWidth (), nl.y + nodeBounds.getHeight ())));
      if (hp != null)
      {
        sides.south.add (subtractPoints (hp, nc));
        return;
      }
      hp = LineSegment.getIntersection (ls, new LineSegment (new YPoint (nl.x, nl.y), new YPoint (nl.x, nl.y + nodeBounds.getHeight ())));
      if (hp != null)
      {
        sides.west.add (subtractPoints (hp, nc));
        return;
      }
      hp = LineSegment.getIntersection (ls, new LineSegment (new YPoint (nl.x + nodeBounds.getWidth (), nl.y), new YPoint (nl.x + nodeBounds.getWidth (), nl.y + nodeBounds.getHeight ())));
      if (hp != null)
      {
        sides.east.add (subtractPoints (hp, nc));
        return;
      }
    }

    // North is tested first, so a start point beyond a corner, such as above and to the left, is
    // filed as north.
    if (p.getY () <= nl.getY ())
    {
      sides.north.add (subtractPoints (p, nc));
      if (!fastExit)
      {
        return;
      }
    }
    if (p.getY () >= nl.getY () + nodeBounds.getHeight ())
    {
      sides.south.add (subtractPoints (p, nc));
      if (!fastExit)
      {
        return;
      }
    }
    if (p.getX () <= nl.getX ())
    {
      sides.west.add (subtractPoints (p, nc));
      if (!fastExit)
      {
        return;
      }
    }
    if (p.getX () >= nl.getX () + nodeBounds.getWidth ())
    {
      sides.east.add (subtractPoints (p, nc));
    }
  }

  /**
   * The target end uses the reversed path, so collectPathSideHits always starts at the node end of
   * the path.
   */
  private void addPathSideHits (final Edge edge, final boolean sourceAtNode, final YPointPath p)
  {
    final Node node = sourceAtNode ? edge.source () : edge.target ();

    final NodeSideIntersections sides = (NodeSideIntersections)nodeSideLists.get (node);

    YRectangle r = layoutGraph.getRectangle (node);
    YPointPath path = sourceAtNode ? p : p.createReverse ();
    collectPathSideHits (r, path, sides);
  }

  /**
   * Open interval: with a=10, b counts as aligned only strictly between 8 and 12.
   */
  private boolean isWithinTolerance (final double a, final double b)
  {
    return (a + alignmentTolerance) > b && (a - alignmentTolerance) < b;
  }

  /**
   * The row size is the end node's degree rounded up to an odd count, so there is a middle slot.
   * Example: degree 4 gives 5 slots; on a width of 60, dutyWidth is 10 and the x offsets are -20,
   * -10, 0, 10 and 20. The middle slot keeps baseCost and the others add unitCost; a slot near a
   * recorded north exit adds overlapPenalty. Degree 0 gives one slot at the center.
   */
  private YList createNorthCandidates (final Edge edge, final boolean sourceAtEnd, final YPoint center, final double baseCost, final YList northIntersections)
  {
    boolean fastExit = Grouping.z;

    final NodePortCandidates out = sourceAtEnd ? (NodePortCandidates)nodePortResults.get (edge.source ()) : (NodePortCandidates)nodePortResults.get (edge.target ());

    YList northCandidates = new YList ();

    int amount;
    if (sourceAtEnd)
    {
      int deg = nodeDegrees.getInt (edge.source ());
      amount = deg % 2 == 0 ? deg + 1 : deg;
      if (fastExit)
      {
        deg = nodeDegrees.getInt (edge.target ());
        amount = deg % 2 == 0 ? deg + 1 : deg;
      }
    }
    else
    {
      int deg = nodeDegrees.getInt (edge.target ());
      amount = deg % 2 == 0 ? deg + 1 : deg;
    }

    YDimension size = sourceAtEnd ? layoutGraph.getSize (edge.source ()) : layoutGraph.getSize (edge.target ());

    YCursor northCursor = northIntersections.cursor ();
    // Double.MAX_VALUE stands for no more exits, so neither the skip loop nor the overlap test
    // fires.
    double nextCandidate = northCursor.ok () ? ((YPoint)northCursor.current ()).getX () : Double.MAX_VALUE;
    // assume rectangular node shape
    double halfHeight = size.getHeight () * .5;
    double halfWidth = size.getWidth () * .5;
    double dutyWidth = size.getWidth () / (amount + 1);

    int midIndex = (amount - 1) / 2;
    for (int i = 0; i < amount; i++)
    {
      double candidateLeft = -halfWidth + (i + 1) * dutyWidth;

      // The cursor moves only forward across the whole row, so each exit is compared with the
      // slots that come after it.
      while (candidateLeft > (nextCandidate + alignmentTolerance)) // skip segment intersection points that are left of the candidate
      {
        northCursor.next ();
        final boolean ok = northCursor.ok ();
        if (fastExit)
        {
          break;
        }
        nextCandidate = ok ? ((YPoint)northCursor.current ()).getX () : Double.MAX_VALUE;
        if (fastExit)
        {
          break;
        }
      }
      double cost = baseCost;

      // symmetric direction costs
      if (i != midIndex)
      {
        cost += unitCost;
      }

      // overlap with node side segment
      if (isWithinTolerance (candidateLeft, nextCandidate))
      {
        cost += overlapPenalty;
      }

      northCandidates.add (PortCandidate.createCandidate (candidateLeft + center.x, -halfHeight + center.y, 1, cost));
    }
    // The generated row is also kept per node and side; createPortCandidates reads it back through
    // allCandidates.
    if (out != null)
    {
      out.northCandidates = northCandidates;
    }
    return northCandidates;
  }

  /**
   * Same scheme as the north row, on the bottom side at +halfHeight, with direction 2 and exits
   * compared by x.
   */
  private YList createSouthCandidates (final Edge edge, final boolean sourceAtEnd, final YPoint center, final double baseCost, final YList southIntersections)
  {
    boolean fastExit = Grouping.z;

    final NodePortCandidates out = sourceAtEnd ? (NodePortCandidates)nodePortResults.get (edge.source ()) : (NodePortCandidates)nodePortResults.get (edge.target ());

    YList southCandidates = new YList ();

    int amount;

    if (sourceAtEnd)
    {
      int deg = nodeDegrees.getInt (edge.source ());
      amount = deg % 2 == 0 ? deg + 1 : deg;
      if (fastExit)
      {
        deg = nodeDegrees.getInt (edge.target ());
        amount = deg % 2 == 0 ? deg + 1 : deg;
      }
    }
    else
    {
      int deg = nodeDegrees.getInt (edge.target ());
      amount = deg % 2 == 0 ? deg + 1 : deg;
    }

    YDimension size = sourceAtEnd ? layoutGraph.getSize (edge.source ()) : layoutGraph.getSize (edge.target ());

    YCursor southCursor = southIntersections.cursor ();
    double nextCandidate = southCursor.ok () ? ((YPoint)southCursor.current ()).getX () : Double.MAX_VALUE;

    // assume rectangular node shape
    double halfHeight = size.getHeight () * .5;
    double halfWidth = size.getWidth () * .5;
    double dutyWidth = size.getWidth () / (amount + 1);

    int midIndex = (amount - 1) / 2;
    for (int i = 0; i < amount; i++)
    {
      double candidateLeft = -halfWidth + (i + 1) * dutyWidth;

      while (candidateLeft > (nextCandidate + alignmentTolerance)) // skip segment intersection points that are left of the candidate
      {
        southCursor.next ();
        final boolean ok = southCursor.ok ();
        if (fastExit)
        {
          break;
        }
        nextCandidate = ok ? ((YPoint)southCursor.current ()).getX () : Double.MAX_VALUE;
        if (fastExit)
        {
          break;
        }
      }
      double cost = baseCost;

      // symmetric direction costs
      if (i != midIndex)
      {
        cost += unitCost;
      }

      if (isWithinTolerance (candidateLeft, nextCandidate))
      {
        cost += overlapPenalty;
      }

      southCandidates.add (PortCandidate.createCandidate (candidateLeft + center.x, halfHeight + center.y, 2, cost));
    }
    if (out != null)
    {
      out.southCandidates = southCandidates;
    }
    return southCandidates;
  }


  /**
   * Same scheme, but the slots run down the left side at -halfWidth. Spacing uses the height and
   * exits are compared by y; direction 8.
   */
  private YList createWestCandidates (final Edge edge, final boolean sourceAtEnd, final YPoint center, final double baseCost, final YList westIntersections)
  {
    boolean fastExit = Grouping.z;

    final NodePortCandidates out = sourceAtEnd ? (NodePortCandidates)nodePortResults.get (edge.source ()) : (NodePortCandidates)nodePortResults.get (edge.target ());

    YList westCandidates = new YList ();

    int amount;

    if (sourceAtEnd)
    {
      int deg = nodeDegrees.getInt (edge.source ());
      amount = deg % 2 == 0 ? deg + 1 : deg;
      if (fastExit)
      {
        deg = nodeDegrees.getInt (edge.target ());
        amount = deg % 2 == 0 ? deg + 1 : deg;
      }
    }
    else
    {
      int deg = nodeDegrees.getInt (edge.target ());
      amount = deg % 2 == 0 ? deg + 1 : deg;
    }

    YDimension size = sourceAtEnd ? layoutGraph.getSize (edge.source ()) : layoutGraph.getSize (edge.target ());

    YCursor westCursor = westIntersections.cursor ();
    double nextCandidate = westCursor.ok () ? ((YPoint)westCursor.current ()).getY () : Double.MAX_VALUE;

    // assume rectangular node shape
    double halfHeight = size.getHeight () * .5;
    double halfWidth = size.getWidth () * .5;
    double dutyHeight = size.getHeight () / (amount + 1);

    int midIndex = (amount - 1) / 2;
    for (int i = 0; i < amount; i++)
    {
      double candidateTop = -halfHeight + (i + 1) * dutyHeight;

      while (candidateTop > (nextCandidate + alignmentTolerance)) // skip segment intersection points that lie above the candidate
      {
        westCursor.next ();
        final boolean ok = westCursor.ok ();
        if (fastExit)
        {
          break;
        }
        nextCandidate = ok ? ((YPoint)westCursor.current ()).getY () : Double.MAX_VALUE;
        if (fastExit)
        {
          break;
        }
      }
      double cost = baseCost;

      // symmetric direction costs
      if (i != midIndex)
      {
        cost += unitCost;
      }

      // overlap with node side segment
      if (isWithinTolerance (candidateTop, nextCandidate))
      {
        cost += overlapPenalty;
      }

      westCandidates.add (PortCandidate.createCandidate (-halfWidth + center.x, candidateTop + center.y, 8, cost));
    }
    if (out != null)
    {
      out.westCandidates = westCandidates;
    }
    return westCandidates;
  }


  /**
   * Same as the west row, on the right side at +halfWidth, with direction 4.
   */
  private YList createEastCandidates (final Edge edge, final boolean sourceAtEnd, final YPoint center, final double baseCost, final YList eastIntersections)
  {
    boolean fastExit = Grouping.z;

    final NodePortCandidates out = sourceAtEnd ? (NodePortCandidates)nodePortResults.get (edge.source ()) : (NodePortCandidates)nodePortResults.get (edge.target ());

    YList eastCandidates = new YList ();

    int amount;
    if (sourceAtEnd)
    {
      int deg = nodeDegrees.getInt (edge.source ());
      amount = deg % 2 == 0 ? deg + 1 : deg;
      if (fastExit)
      {
        deg = nodeDegrees.getInt (edge.target ());
        amount = deg % 2 == 0 ? deg + 1 : deg;
      }
    }
    else
    {
      int deg = nodeDegrees.getInt (edge.target ());
      amount = deg % 2 == 0 ? deg + 1 : deg;
    }

    YDimension size = sourceAtEnd ? layoutGraph.getSize (edge.source ()) : layoutGraph.getSize (edge.target ());

    YCursor eastCursor = eastIntersections.cursor ();
    double nextCandidate = eastCursor.ok () ? ((YPoint)eastCursor.current ()).getY () : Double.MAX_VALUE;
    // assume rectangular node shape

    double halfHeight = size.getHeight () * .5;
    double halfWidth = size.getWidth () * .5;
    double dutyHeight = size.getHeight () / (amount + 1);

    int midIndex = (amount - 1) / 2;

    for (int i = 0; i < amount; i++)
    {
      double candidateTop = -halfHeight + (i + 1) * dutyHeight;

      while (candidateTop > (nextCandidate + alignmentTolerance))
      {
        eastCursor.next ();
        final boolean ok = eastCursor.ok ();
        if (fastExit)
        {
          break;
        }
        nextCandidate = ok ? ((YPoint)eastCursor.current ()).getY () : Double.MAX_VALUE;
        if (fastExit)
        {
          break;
        }
      }
      double cost = baseCost;

      // symmetric direction costs
      if (i != midIndex)
      {
        cost += unitCost;
      }

      if (isWithinTolerance (candidateTop, nextCandidate))
      {
        cost += overlapPenalty;
      }
      eastCandidates.add (PortCandidate.createCandidate (halfWidth + center.x, candidateTop + center.y, 4, cost));
    }
    if (out != null)
    {
      out.eastCandidates = eastCandidates;
    }
    return eastCandidates;
  }

  /**
   * Generates all four rows for the end node and returns them joined in the order north, south,
   * west, east. With baseCost unitCost, middle slots cost 1 and the others cost 2, before any
   * overlap penalty.
   */
  private YList createPortCandidates (final Edge edge, final boolean sourceAtEnd, final YPoint center, final double baseCost)
  {
    final Node node = sourceAtEnd ? edge.source () : edge.target ();

    final NodeSideIntersections sides = (NodeSideIntersections)nodeSideLists.get (node);

    createNorthCandidates (edge, sourceAtEnd, center, baseCost, sides.north);

    createSouthCandidates (edge, sourceAtEnd, center, baseCost, sides.south);

    createWestCandidates (edge, sourceAtEnd, center, baseCost, sides.west);

    createEastCandidates (edge, sourceAtEnd, center, baseCost, sides.east);

    NodePortCandidates nodePortCandidates = sourceAtEnd ? (NodePortCandidates)nodePortResults.get (edge.source ()) : (NodePortCandidates)nodePortResults.get (edge.target ());
    return nodePortCandidates != null ? nodePortCandidates.allCandidates () : null;
  }

  /**
   * Evenly spaced candidates on all four sides of the group node itself, given as offsets from its
   * center. degree is rounded up to odd; for example, 2 crossing edges give 3 per side, or 12 in
   * total. These carry no explicit cost, unlike the expanded edge candidates added on top.
   */
  private PortCandidateSet createNodePortCandidates (final Node node, final int degree)
  {
    boolean fastExit = Grouping.z;

    PortCandidateSet pcs = new PortCandidateSet ();

    YDimension size = layoutGraph.getSize (node);

    int deg = degree % 2 == 0 ? degree + 1 : degree;

    double halfHeight = size.getHeight () * .5;
    double halfWidth = size.getWidth () * .5;

    double dutyWidth = size.getWidth () / (deg + 1);

    // assume rectangular shape
    int i = 0;
    while (i < deg)
    {
      final double candLeftTop = -halfWidth + (i + 1) * dutyWidth;
      pcs.add (PortCandidate.createCandidate (candLeftTop, -halfHeight, 1));
      pcs.add (PortCandidate.createCandidate (candLeftTop, halfHeight, 2));
      ++i;
      if (fastExit)
      {
        break;
      }
    }

    // assume rectangular shape
    double dutyHeight = size.getHeight () / (deg + 1);

    i = 0;
    while (i < deg)
    {
      final double candLeftTop = -halfHeight + (i + 1) * dutyHeight;
      pcs.add (PortCandidate.createCandidate (-halfWidth, candLeftTop, 8));
      if (fastExit)
      {
        return pcs;
      }
      pcs.add (PortCandidate.createCandidate (halfWidth, candLeftTop, 4));
      ++i;
      if (fastExit)
      {
        break;
      }
    }
    return pcs;
  }

  /**
   * Reroutes the edges that cross the bounds of group nodes with an own layouter
   * to these group nodes and assigns port candidates to the group nodes.
   */
  private void assignNodePortCandidates (final Grouping grouping)
  {
    // For each visible group that has its own layouter, which at this point shows as a single node
    // whose content is hidden, edges crossing its border are moved onto it. Each keeps a record of
    // its original end, and its inner end candidates become candidates at the group.
    boolean fastExit = Grouping.z;

    for (NodeCursor nc = layoutGraph.nodes (); nc.ok (); nc.next ())
    {
      Node node = nc.node ();
      YList candidates = new YList ();
      if (isLayoutableGroup (node, grouping) && hasOwnLayouter (node))
      {
        YPoint center = layoutGraph.getCenter (node);
        // Counts every crossing edge, including ones already ending at the group itself; this
        // count sizes the evenly spaced set.
        int nC = 0;

        // in edges
        for (EdgeCursor ecIn = grouping.getEdgesGoingIn (node).edges (); ecIn.ok (); ecIn.next ())
        {
          Edge ec = ecIn.edge ();
          ++nC;
          // Edges that already end at the group node need no rerouting.
          if (ec.target () != node)
          {
            YPoint tcenter = layoutGraph.getCenter (ec.target ());
            // location of the inner end node relative to the group center
            YPoint relPoint = new YPoint (tcenter.x - center.x, tcenter.y - center.y);

            // A visible outer end is kept. Otherwise the edge is rerouted only when the
            // representative of that end under the group's parent is visible in this pass.
            if (ec.source ().getGraph () != null)
            {
              targetRerouteNodes.put (ec, ec.target ());

              YPoint oldPoint = layoutGraph.getTargetPointAbs (ec);
              // Positions inside the group were fixed in its pass, so its content has since moved
              // with the group. The accumulated offsets of the groups between the inner node and
              // this group translate old coordinates to current ones.
              YPoint globalOffset = accumulatedOffset (grouping, ec.target (), node);
              // port candidates of the edge at the inner end node
              YList pclist = edgePortCandidatesAt (ec.target (), ec, YPoint.add (globalOffset, relPoint));

              if (pclist != null)
              {
                targetEdgeCandidates.set (ec, pclist);
                candidates.addAll (pclist);
              }
              // The end point is set after the edge is moved, because changing the edge's end also
              // changes which node its relative port refers to.
              reattachEdge (ec, ec.source (), node);
              layoutGraph.setTargetPointAbs (ec, new YPoint (oldPoint.x + globalOffset.x, oldPoint.y + globalOffset.y));

              // reattachEdge keeps a hidden edge hidden; here it is unhidden so the pass sees it.
              if (ec.getGraph () == null)
              {
                layoutGraph.unhide (ec);
              }
            }
            else
            {
              Node newNode = grouping.getRepresentative (ec.source (), grouping.getParent (node));
              if (newNode != null && newNode.getGraph () != null)
              {
                targetRerouteNodes.put (ec, ec.target ());

                YPoint oldPoint = layoutGraph.getTargetPointAbs (ec);
                YPoint globalOffset = accumulatedOffset (grouping, ec.target (), node);
                YList pclist = edgePortCandidatesAt (ec.target (), ec, YPoint.add (globalOffset, relPoint));

                if (pclist != null)
                {
                  targetEdgeCandidates.set (ec, pclist);
                  candidates.addAll (pclist);
                }

                reattachEdge (ec, ec.source (), node);
                layoutGraph.setTargetPointAbs (ec, new YPoint (oldPoint.x + globalOffset.x, oldPoint.y + globalOffset.y));
              }
            }
          }
          if (fastExit)
          {
            break;
          }
        }

        // out edges
        for (EdgeCursor ecOut = grouping.getEdgesGoingOut (node).edges (); ecOut.ok (); ecOut.next ())
        {
          Edge ec = ecOut.edge ();
          ++nC;
          if (ec.source () != node)
          {
            YPoint scenter = layoutGraph.getCenter (ec.source ());
            // location of the inner end node relative to the group center
            YPoint relPoint = new YPoint (scenter.x - center.x, scenter.y - center.y);

            if (ec.target ().getGraph () != null)
            {
              sourceRerouteNodes.put (ec, ec.source ());
              YPoint oldPoint = layoutGraph.getSourcePointAbs (ec);
              YPoint globalOffset = accumulatedOffset (grouping, ec.source (), node);
              YList pclist = edgePortCandidatesAt (ec.source (), ec, YPoint.add (globalOffset, relPoint));

              if (pclist != null)
              {
                sourceEdgeCandidates.set (ec, pclist);
                candidates.addAll (pclist);
              }

              reattachEdge (ec, node, ec.target ());
              layoutGraph.setSourcePointAbs (ec, new YPoint (oldPoint.x + globalOffset.x, oldPoint.y + globalOffset.y));
              if (ec.getGraph () == null)
              {
                layoutGraph.unhide (ec);
              }
            }
            else
            {
              Node newNode = grouping.getRepresentative (ec.target (), grouping.getParent (node));
              if (newNode != null && newNode.getGraph () != null)
              {
                sourceRerouteNodes.put (ec, ec.source ());

                // reroute edges, but save old points
                YPoint oldPoint = layoutGraph.getSourcePointAbs (ec);
                YPoint globalOffset = accumulatedOffset (grouping, ec.source (), node);
                YList pclist = edgePortCandidatesAt (ec.source (), ec, YPoint.add (globalOffset, relPoint));

                if (pclist != null)
                {
                  sourceEdgeCandidates.set (ec, pclist);
                  candidates.addAll (pclist);
                }
                reattachEdge (ec, node, ec.target ());
                layoutGraph.setSourcePointAbs (ec, new YPoint (oldPoint.x + globalOffset.x, oldPoint.y + globalOffset.y));
              }
            }
          }
          if (fastExit)
          {
            break;
          }
        }

        if (!candidates.isEmpty ())
        {
          PortCandidateSet pcs = createNodePortCandidates (node, nC);

          for (YCursor yc = candidates.cursor (); yc.ok (); yc.next ())
          {
            pcs.add ((PortCandidate)yc.current ());
            if (fastExit)
            {
              break;
            }
          }
          nodePortCandidateSets.set (node, pcs);
        }
      }
      if (fastExit)
      {
        break;
      }
    }
  }

  /**
   * changeEdge needs the edge and its current end nodes in the graph. Any of them that were hidden
   * are unhidden for the change and hidden again, so visibility is the same afterwards.
   */
  private void reattachEdge (final Edge edge, final Node src, final Node tgt)
  {
    boolean sourceHidden = false;
    Node origSource = edge.source ();
    if (origSource.getGraph () == null)
    {
      layoutGraph.unhide (origSource);
      sourceHidden = true;
    }

    boolean targetHidden = false;
    Node origTarget = edge.target ();
    if (origTarget.getGraph () == null)
    {
      layoutGraph.unhide (origTarget);
      targetHidden = true;
    }


    boolean edgeHidden = false;
    if (edge.getGraph () == null)
    {
      layoutGraph.unhide (edge);
      edgeHidden = true;
    }

    layoutGraph.changeEdge (edge, src, tgt);

    if (edgeHidden)
    {
      layoutGraph.hide (edge);
    }

    if (sourceHidden)
    {
      layoutGraph.hide (origSource);
    }

    if (targetHidden)
    {
      layoutGraph.hide (origTarget);
    }
  }

  /**
   * Returns a new path with offset subtracted from every point; a null offset gives an unchanged
   * copy.
   */
  private static YPointPath translatePath (final YPointPath path, final YPoint offset)
  {
    boolean fastExit = Grouping.z;

    YPoint o = offset != null ? offset : new YPoint (0, 0);

    YPoint[] points = new YPoint[path.length ()];
    int i = 0;
    for (YPointCursor pc = path.points (); pc.ok (); pc.next ())
    {
      final YPoint tmp = pc.point ();
      points[i++] = new YPoint (tmp.x - o.x, tmp.y - o.y);
      if (fastExit)
      {
        break;
      }
    }
    return new YPointPath (points);
  }

  /**
   * After a pass, moves every rerouted end back to its original inner node and converts the end
   * point and path back into the group's coordinates from its own pass. The converted path is
   * recorded as a side hit at the inner node. Edges that were not rerouted record their own paths
   * at their source and target nodes.
   */
  private void restoreRerouteEdges (final Grouping grouping)
  {
    boolean fastExit = Grouping.z;

    // A snapshot, because reattaching and hiding edges changes the graph's edge set during the
    // loop.
    EdgeList allEdges = new EdgeList (layoutGraph.edges ());

    for (EdgeCursor edges = allEdges.edges (); edges.ok (); edges.next ())
    {
      Edge ec = edges.edge ();
      Node oldNode = (Node)sourceRerouteNodes.get (ec);

      if (oldNode != null)
      {
        YPoint src = layoutGraph.getSourcePointAbs (ec);
        YPoint globalOffset = accumulatedOffset (grouping, oldNode, grouping.getParent (ec.source ()));

        // translated points
        YPointPath path = translatePath (layoutGraph.getPath (ec), globalOffset);

        reattachEdge (ec, oldNode, ec.target ());
        // don't forget to restore the expanded source point to its grouped position.
        layoutGraph.setSourcePointAbs (ec, new YPoint (src.x - globalOffset.x, src.y - globalOffset.y));
        // collect translated polylines in order to set/update intersections in side lists
        addPathSideHits (ec, true, path);

        // The restored edge ends at a node hidden in the current view, so it is hidden as well.
        if (ec.getGraph () != null)
        {
          layoutGraph.hide (ec);
          if (fastExit)
          {
            addPathSideHits (ec, true, translatePath (layoutGraph.getPath (ec), null));
          }
        }
      }
      else // collect port points
      {
        addPathSideHits (ec, true, translatePath (layoutGraph.getPath (ec), null));
      }
      if (fastExit)
      {
        break;
      }
    }

    for (EdgeCursor edges = allEdges.edges (); edges.ok (); edges.next ())
    {
      Edge ec = edges.edge ();
      Node oldNode = (Node)targetRerouteNodes.get (ec);

      if (oldNode != null)
      {
        YPoint tgt = layoutGraph.getTargetPointAbs (ec);
        YPoint globalOffset = accumulatedOffset (grouping, oldNode, grouping.getParent (ec.target ()));
        // translated points
        YPointPath path = translatePath (layoutGraph.getPath (ec), globalOffset);
        reattachEdge (ec, ec.source (), oldNode);

        layoutGraph.setTargetPointAbs (ec, new YPoint (tgt.x - globalOffset.x, tgt.y - globalOffset.y));
        // collect translated polylines in order to set/update intersections in side lists
        addPathSideHits (ec, false, path);

        if (ec.getGraph () != null)
        {
          layoutGraph.hide (ec);
          if (fastExit)
          {
            addPathSideHits (ec, false, translatePath (layoutGraph.getPath (ec), null));
          }
        }
      }
      else // collect port points
      {
        addPathSideHits (ec, false, translatePath (layoutGraph.getPath (ec), null));
      }
      if (fastExit)
      {
        break;
      }
    }
  }


  /**
   * An edge without a constraint counts as weak.
   */
  private boolean isStrongConstraint (final Edge edge, final DataProvider portConstraints)
  {
    PortConstraint pc = (PortConstraint)portConstraints.get (edge);
    return pc != null ? pc.isStrong () : false;
  }

  /**
   * Returns how far the given group node has moved since its own layout.
   */
  private YPoint nodeOffset (final Node node)
  {
    YPoint nodeCenter = null;
    NodeLayout nl = layoutGraph.getNodeLayout (node);


    if (nodeOffsets != null)
    {
      Point2D.Double nodeOff = (Point2D.Double)nodeOffsets.get (node);
      if (nodeOff != null)
      {
        nodeCenter = new YPoint (nl.getX () - nodeOff.x, nl.getY () - nodeOff.y);
      }
    }
    return nodeCenter != null ? nodeCenter : new YPoint ();
  }

  /**
   * Returns the sum of the offsets of the ancestors of the given node below the given limit node.
   */
  private YPoint accumulatedOffset (final Grouping grouping, final Node node, final Node limitNode)
  {
    boolean fastExit = Grouping.z;

    YPoint offset = new YPoint ();
    if (nodeOffsets != null)
    {
      Node actualNode = grouping.getParent (node);

      while (actualNode != null && actualNode != limitNode)
      {
        // accumulates the parent node and its ancestors relative offset/shift
        offset = YPoint.add (offset, nodeOffset (actualNode));
        actualNode = grouping.getParent (actualNode); // climb
        if (fastExit)
        {
          return offset;
        }
      }
    }
    return offset;
  }


  /*
   * Generated port candidates of a node, one list per side.
   */
  static class NodePortCandidates
  {
    /**
     * Each field holds the row most recently generated for that side of the node; later calls
     * replace it.
     */
    YList northCandidates = null;
    YList southCandidates = null;
    YList westCandidates = null;
    YList eastCandidates = null;

    /**
     * Joins the present rows into a new list in the order north, south, west, east; missing rows
     * are skipped.
     */
    public YList allCandidates ()
    {
      YList candidates = new YList ();
      if (northCandidates != null)
      {
        candidates.addAll (northCandidates);
      }
      if (southCandidates != null)
      {
        candidates.addAll (southCandidates);
      }
      if (westCandidates != null)
      {
        candidates.addAll (westCandidates);
      }
      if (eastCandidates != null)
      {
        candidates.addAll (eastCandidates);
      }
      return candidates;
    }
  }

  /*
   * Collection of polyline-side intersection info.
   */
  static class NodeSideIntersections
  {
    /**
     * Path exits per side, stored relative to the node center by collectPathSideHits and compared
     * by the matching row generator.
     */
    YList north = new YList (); // intersections on the node side
    YList south = new YList ();
    YList west = new YList ();
    YList east = new YList ();
  }


  /**
   * An internal utility class that generates temporary hidden views.
   */
  class NodeVisibilityScope
  {
    /**
     * Restricts visibility to one pass at a time through a GraphHider on the layout graph.
     */
    private Grouping grouping;
    private GraphHider hider;

    NodeVisibilityScope (final Graph g, final Grouping grouping)
    {
      this.grouping = grouping;
      this.hider = new GraphHider (g);
    }

    /**
     * Hides everything and then shows the content of groupNode. It descends into child groups laid
     * out together with it, but shows only the node of child groups that have their own layouter.
     * For a group that has its own layouter, or the top level, the method returns once the stack
     * is empty, so groupNode itself stays hidden.
     */
    public void revealForLayout (final Node groupNode)
    {
      boolean fastExit = Grouping.z;

      hider.hideAll ();
      if (groupNode == null || hasOwnLayouter (groupNode))
      {
        NodeList nec = new NodeList ();
        NodeList stack = new NodeList (grouping.getChildren (groupNode));

        while (true)
        {
          if (stack.isEmpty ())
          {
            return;
          }
          Node node = stack.popNode ();
          nec.add (node);
          if (isLayoutableGroup (node, grouping) && !hasOwnLayouter (node))
          {
            stack.addAll (grouping.getChildren (node));
          }
          hider.unhideNodes (nec, true);
          if (fastExit)
          {
            break;
          }
        }
      }
      // Reached only for a group laid out with its parent; then just that group node is shown.
      hider.unhideNode (groupNode, false);
    }

    public void restoreVisibility ()
    {
      // Brings back everything this scope's hider has hidden.
      hider.unhideAll ();
    }
  }


  /**
   * canLayout accepts any graph and doLayout leaves it as it is. Assigning it to a group keeps the
   * content's positions while the group still gets its own pass, bounds and port handling.
   */
  private static class NoOpLayouter implements Layouter
  {
    public boolean canLayout (final LayoutGraph graph)
    {
      return true;
    }

    public void doLayout (final LayoutGraph graph)
    {
      // do nothing...
    }
  }
}
