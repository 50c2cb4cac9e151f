package y.layout.orthogonal;

import java.util.HashMap;
import java.util.Map;

import y.algo.NodeOrders;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.layout.CanonicMultiStageLayouter;
import y.layout.ComponentLayouter;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LabelLayoutTranslator;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.OrientationLayouter;
import y.layout.PortConstraintKeys;
import y.layout.RemoveColinearBendsStage;
import y.layout.grouping.GroupNodeHider;
import y.layout.orthogonal.g.EdgeEndDescriptor;
import y.layout.orthogonal.g.OrthogonalCore;
import y.util.GraphHider;
import y.util.Maps;
import y.util.Tuple;

/**
 * Layouter that produces directed orthogonal layouts.
 * 
 * <h2>Edge groups</h2>
 * <p>
 * If source or target group id data providers
 * ({@link PortConstraintKeys#SOURCE_GROUPID_KEY},
 * {@link PortConstraintKeys#TARGET_GROUPID_KEY}) are present, edges with the
 * same group id at the same node are treated as a group.
 * </p>
 * <h2>Directed edges</h2>
 * <p>
 * Edges that are marked by the {@link #DIRECTED_EDGE_DPKEY}
 * data provider are processed specially.
 * </p>
 * <h2>Integrated label placement</h2>
 * <p>
 * Edge labels can be considered by the orthogonal core, see
 * {@link #setIntegratedEdgeLabelingEnabled(boolean)}.
 * </p>
 * <h2>Configuration</h2>
 * <dl>
 * <dt>{@link #setIntegratedEdgeLabelingEnabled(boolean)}</dt>
 * <dd>Use labeling cues as part of the graph processing.</dd>
 * <dt>{@link #setUsePostprocessing(boolean)}</dt>
 * <dd>Enables the postprocessing stage.</dd>
 * <dt>{@link #setUseSketchDrawing(boolean)}</dt>
 * <dd>Enables sketch drawing.</dd>
 * <dt>{@link y.layout.orthogonal.EdgeLayoutDescriptor}</dt>
 * <dd>Settings for the edges.</dd>
 * </dl>
 */
public class DirectedOrthogonalLayouter extends CanonicMultiStageLayouter {

  //~ Static fields/initializers -----------------------------------------------

  /**
   * Edge DataProvider key to register an {@link EdgeLayoutDescriptor} for
   * each edge.
   */
  public static final Object EDGE_LAYOUT_DESCRIPTOR_DPKEY =
      OrthogonalLayouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY;

  /**
   * Datakey which marks edges as directed edges.
   * If this key maps for an edge to a bool with value
   * <code>true</code> that edge will be treated as a directed edge.
   */
  public static final Object DIRECTED_EDGE_DPKEY = "#DIRECTED_EDGE_DPKEY";

  //~ Instance fields ----------------------------------------------------------

  private int grid = 20;
  private EdgeLayoutDescriptor edgeLayoutDescriptor;
  private boolean useSketchDrawing;
  private boolean usePostprocessing = true;
  private boolean integratedEdgeLabelingEnabled = false;
  private boolean considerNodeLabels = false;
  private LayoutStage labelTranslator;

  //~ Constructors -------------------------------------------------------------

  /**
   * Initializes a new instance of the <code>DirectedOrthogonalLayouter</code>
   * class.
   */
  public DirectedOrthogonalLayouter() {
    // The translator is created once and reused whenever a labeling option turns the label stage
    // on.
    this.labelTranslator = new LabelLayoutTranslator();
    setParallelEdgeLayouterEnabled(false);
    setSelfLoopLayouterEnabled(false);
    LayoutStage groupNodeHider = getGroupNodeHider();
    if (groupNodeHider instanceof GroupNodeHider) {
      ((GroupNodeHider)groupNodeHider).setHidingEmptyGroupNodes(false);
    }
  }

  //~ Methods ------------------------------------------------------------------

  protected EdgeLayoutDescriptor createEdgeLayoutDescriptor() {
    return new EdgeLayoutDescriptor();
  }

  /**
   * Returns the edge layout descriptor that is used by this layouter.
   * It is used for all edges that have no descriptor of their own.
   * @see #setEdgeLayoutDescriptor(EdgeLayoutDescriptor)
   */
  public EdgeLayoutDescriptor getEdgeLayoutDescriptor() {
    // The default is created lazily through the overridable factory method.
    if (edgeLayoutDescriptor == null) {
      edgeLayoutDescriptor = createEdgeLayoutDescriptor();
    }
    return edgeLayoutDescriptor;
  }

  /**
   * Sets the edge layout descriptor that is used by this layouter.
   * It is used for all edges that have no descriptor of their own.
   */
  public void setEdgeLayoutDescriptor(EdgeLayoutDescriptor ed) {
    if (ed == null) {
      throw new NullPointerException();
    }
    this.edgeLayoutDescriptor = ed;
  }

  /**
   * Convenience method which sets whether node labels should be considered
   * during the processing.
   */
  public void setConsiderNodeLabelsEnabled(boolean b) {
    // The label stage is rebuilt from both flags, so turning this off can also disable the stage
    // if edge labeling is off.
    this.considerNodeLabels = b;
    // update label stage
    setIntegratedEdgeLabelingEnabled(integratedEdgeLabelingEnabled);
  }

  public boolean isConsiderNodeLabelsEnabled() {
    LayoutStage labelLayouter = getLabelLayouter();
    // This reports the translator's setting, not the field. It throws if another label layouter
    // replaced the translator while the flag is set.
    if (labelLayouter instanceof LabelLayoutTranslator) {
      LabelLayoutTranslator tlt = (LabelLayoutTranslator)labelLayouter;
      return tlt.isTranslateNodeLabelsEnabled();
    } else if (considerNodeLabels) {
      throw new IllegalStateException("No LabelLayoutTranslator registered");
    } else {
      return false;
    }
  }

  /**
   * Convenience method which sets up a {@link LabelLayoutTranslator} as the
   * label layout stage.
   * 
   * If this setting is enabled the edge labels are translated and written
   * back by the translator, so they are considered as part of the underlying
   * grid processing.
   */
  public void setIntegratedEdgeLabelingEnabled(boolean b) {
    this.integratedEdgeLabelingEnabled = b;
    if (this.integratedEdgeLabelingEnabled || this.considerNodeLabels) {
      // Enabling either option replaces any label layouter set by the caller.
      setLabelLayouter(labelTranslator);
      LayoutStage labelLayouter = getLabelLayouter();
      if (labelLayouter instanceof LabelLayoutTranslator) {
        LabelLayoutTranslator tlt = (LabelLayoutTranslator)labelLayouter;
        tlt.setTranslateEdgeLabelsEnabled(integratedEdgeLabelingEnabled);
        tlt.setWriteBackEdgeLabelsEnabled(integratedEdgeLabelingEnabled);
        tlt.setTranslateNodeLabelsEnabled(considerNodeLabels);
      }
      setLabelLayouterEnabled(true);
    } else {
      // The label layouter stays registered but disabled.
      setLabelLayouterEnabled(false);
    }
  }

  /**
   * This is true if the edge labeling will be considered as part of the
   * underlying orthogonal routing process.
   */
  public boolean isIntegratedEdgeLabelingEnabled() {
    LayoutStage labelLayouter = getLabelLayouter();
    if (labelLayouter instanceof LabelLayoutTranslator) {
      LabelLayoutTranslator tlt = (LabelLayoutTranslator)labelLayouter;
      return tlt.isTranslateEdgeLabelsEnabled() 
          && tlt.isWriteBackEdgeLabelsEnabled();
    } else if (integratedEdgeLabelingEnabled) {
      throw new IllegalStateException("No LabelLayoutTranslator registered");
    } else {
      return false;
    }
  }

  /**
   * Returns the grid spacing used by the layout.
   */
  public int getGrid() {
    return grid;
  }

  /**
   * Sets the grid spacing used by the layout.
   */
  public void setGrid(int grid) {
    this.grid = grid;
  }

  /**
   * Returns whether sketch drawing is used. The default value is
   * <code>false</code>.
   */
  public boolean getUseSketchDrawing() {
    return useSketchDrawing;
  }

  /**
   * Sets whether sketch drawing is used. The default value is
   * <code>false</code>.
   */
  public void setUseSketchDrawing(boolean useSketchDrawing) {
    this.useSketchDrawing = useSketchDrawing;
  }

  /**
   * This property determines whether postprocessing is enabled.
   * The default is true.
   */
  public boolean isUsePostprocessing() {
    return usePostprocessing;
  }

  public void setUsePostprocessing(boolean usePostprocessing) {
    this.usePostprocessing = usePostprocessing;
  }

  /**
   * Lays out the specified graph.
   *
   * @param graph The graph to be laid out.
   */
  public void doLayout(LayoutGraph graph) {
    // Throws ClassCastException if the component layouter was replaced by something that is not a
    // ComponentLayouter. The grid is pushed on every run so later setGrid calls take effect.
    ComponentLayouter cl = (ComponentLayouter)getComponentLayouter();
    cl.setGridSpacing(getGrid());
    super.doLayout(graph);
  }

  private EdgeLayoutDescriptor lookupEdgeLayoutDescriptor(
      DataProvider elddp, Edge e) {
    // A missing provider or a null entry both fall back to the shared default descriptor.
    if (elddp == null || elddp.get(e) == null) {
      return getEdgeLayoutDescriptor();
    } else {
      return (EdgeLayoutDescriptor)elddp.get(e);
    }
  }

  /**
   * Performs the directed orthogonal layout with the options as they are
   * currently set.
   */
  protected void doLayoutCore(LayoutGraph graph) {
    EdgeMap souEds = graph.createEdgeMap();
    EdgeMap tarEds = graph.createEdgeMap();

    DataProvider origEdgeDescDP = 
        graph.getDataProvider(EDGE_LAYOUT_DESCRIPTOR_DPKEY);

    // DP to collect the desc copies
    EdgeMap desc2copyDP = Maps.createHashedEdgeMap();

    // copy the descriptor DP to customize it
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      EdgeLayoutDescriptor d = lookupEdgeLayoutDescriptor(origEdgeDescDP, e);
      // Each edge is given its own createCopy() result because reverseEdges swaps segment lengths
      // on whatever this map holds; a descriptor object shared by two edges would be swapped twice
      // and come back unchanged, and the caller's descriptors would be altered.
      desc2copyDP.set(e, d.createCopy());
    }

    // set copy of descriptor
    graph.addDataProvider(EDGE_LAYOUT_DESCRIPTOR_DPKEY, desc2copyDP);

    // When source grouping dominates, all edges are reversed so that source groups become target
    // groups. Group keys, label placements and segment lengths are swapped to match, and all of it
    // is undone after the core has run.
    boolean isTargetDominant = isTargetGroupingDominant(graph);
    if (!isTargetDominant) {
      // Reversal comes before setEdgeDescriptors so that the group providers read there are
      // already the swapped ones.
      reverseEdges(graph);
    }

    // temporarily set up some descriptors for the segments
    setEdgeDescriptors(graph, souEds, tarEds);
    resolveFlowDirections(graph, souEds, tarEds);

    resolveSecondaryDirections(graph, souEds, tarEds);

    graph.addDataProvider(EdgeEndDescriptor.SOURCE_DPKEY, souEds);
    graph.addDataProvider(EdgeEndDescriptor.TARGET_DPKEY, tarEds);

    // configure the orthogonal core
    OrthogonalCore orth = new OrthogonalCore();
    // set the edge layout descriptor on the orth core. 
    orth.setEdgeLayoutDescriptor(getEdgeLayoutDescriptor());
    // Labeling in the core depends on the presence of the label providers, not on the labeling
    // flags of this class.
    orth.setNodeLabelingEnabled(
        graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY) != null);
    orth.setEdgeLabelingEnabled(
        graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY) != null);
    orth.setPortStyle((short)0);

    if (usePostprocessing) {
      orth.b((short)2);
      if (EdgeLayoutDescriptor.z) {
        orth.b((short)3);
      }
    } else {
      orth.b((short)3);
    }
    orth.setDirected(true);
    orth.setSketchMode(getUseSketchDrawing());
    orth.setGrid(getGrid());

    // The orientation depends on whether the edges were reversed above.
    if (isTargetDominant) {
      OrientationLayouter ol =
          new OrientationLayouter((byte)2);
      ol.setCoreLayouter(orth);
      ol.doLayout(graph);
    } else {
      OrientationLayouter ol =
          new OrientationLayouter((byte)0);
      ol.setCoreLayouter(orth);
      ol.doLayout(graph);
    }

    // These edge maps were created on the graph and must be disposed after their providers are
    // removed.
    graph.removeDataProvider(EdgeEndDescriptor.SOURCE_DPKEY);
    graph.disposeEdgeMap(souEds);
    graph.removeDataProvider(EdgeEndDescriptor.TARGET_DPKEY);
    graph.disposeEdgeMap(tarEds);

    // This must run before the original descriptor provider is reinstalled, so the second
    // segment-length swap hits the per-edge copies and not the caller's descriptors.
    if (!isTargetDominant) {
      reverseEdges(graph);
    }

    // reinstall the original edge descriptor DP
    if (origEdgeDescDP != null) {
      graph.addDataProvider(EDGE_LAYOUT_DESCRIPTOR_DPKEY, origEdgeDescDP);
      if (EdgeLayoutDescriptor.z) {
        graph.removeDataProvider(EDGE_LAYOUT_DESCRIPTOR_DPKEY);
      }
    } else {
      graph.removeDataProvider(EDGE_LAYOUT_DESCRIPTOR_DPKEY);
    }

    // now we need to get rid of colinear bends
    RemoveColinearBendsStage rcb = new RemoveColinearBendsStage();
    // Runs after the second reversal, on the final paths.
    rcb.doLayout(graph);

    if (Graph.z) {
      EdgeLayoutDescriptor.z = !EdgeLayoutDescriptor.z;
    }
  }

  // reverses all edges together with their paths and label placements, and
  // swaps the group constraints and the first/last segment lengths
  void reverseEdges(LayoutGraph graph) {
    final DataProvider edgeLabels = 
        graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();

      YList path = graph.getPathList(e);
      // The path is read before reversing and then reversed, so its points run from the new source
      // to the new target.
      graph.reverseEdge(e);
      path.reverse();
      graph.setPath(e, path);

      if (edgeLabels != null) {
        LabelLayoutData[] lldata =
            (LabelLayoutData[])edgeLabels.get(e);
        if (lldata != null) {
          for (int i = 0, len = lldata.length; i < len; i++) {
            LabelLayoutData lld = lldata[i];
            // correct label locations: swap 1 and 2 in the lower three bits,
            // and 16 and 32 in the next three bits
            int rf = lld.getPreferredPlacement() & 0x07;
            rf = (rf == 1) 
                ? 2 
                : (rf == 2)
                ? 1 
                : rf;
            int bf = lld.getPreferredPlacement() & 0x38;
            bf = (bf == 16) 
                ? 32 
                : (bf == 32) 
                ? 16 
                : bf;
            // Only the low six bits survive. For example, 0x11 (1 | 16) becomes 0x22 (2 | 32),
            // while 0x0B keeps rf 3 and bf 8 unchanged.
            lld.setPreferredPlacement((byte)(rf | bf));
          }
        }
      }
    }

    // we also need to swap source and target group constraints
    DataProvider tmpDP =
        graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
    // A missing provider on one side becomes a missing provider on the other.
    graph.addDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY,
        graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY));
    graph.addDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY, tmpDP);

    // swap the first and last segment lengths of the descriptors
    DataProvider elddp = graph.getDataProvider(EDGE_LAYOUT_DESCRIPTOR_DPKEY);
    // The descriptor provider must be registered here; doLayoutCore always installs the per-edge
    // copies before calling this.
    for (EdgeCursor ecu = graph.edges(); ecu.ok(); ecu.next()) {
      EdgeLayoutDescriptor eld = (EdgeLayoutDescriptor)elddp.get(ecu.edge());
      if (eld != null) {
        swapSegmentLengths(eld);
      }
    }
  }

  private static void swapSegmentLengths(EdgeLayoutDescriptor eld) {
    final double tmp = eld.getMinimumFirstSegmentLength();
    eld.setMinimumFirstSegmentLength(eld.getMinimumLastSegmentLength());
    eld.setMinimumLastSegmentLength(tmp);
  }

  // among the edges whose descriptors have isDirected() set, the back
  // edges of a DFS get copies of their descriptors with unit weights
  void resolveFlowDirections(
      LayoutGraph graph, EdgeMap souEds, EdgeMap tarEds) {
    boolean whatever;

    // Only edges with a directed descriptor at either end stay visible for the DFS.
    GraphHider hider = new GraphHider(graph);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      EdgeEndDescriptor sef = (EdgeEndDescriptor)souEds.get(ec.edge());
      EdgeEndDescriptor tef = (EdgeEndDescriptor)tarEds.get(ec.edge());
      whatever = false;
      if (sef.isDirected() || tef.isDirected()) {
        whatever = true;
      }
      if (!whatever) {
        hider.hide(ec.edge());
      }
    }

    // Hiding removes edges only, so the node count and node indices used for ordn still cover
    // every node.
    final int cnt = graph.N();
    int[] ordn = new int[cnt];
    NodeOrders.dfsCompletion(graph, ordn);

    final Map map = new HashMap();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // The source finishes before its target in DFS completion order.
      if (ordn[e.source().index()] < ordn[e.target().index()]) {
        // this is a backpointer
        EdgeEndDescriptor sef = (EdgeEndDescriptor)souEds.get(ec.edge());
        // Keyed by descriptor object, so a descriptor shared by several edges or by both ends of
        // one edge gets exactly one replacement. Non-directed ends are left as they are.
        EdgeEndDescriptor nsef = (EdgeEndDescriptor)map.get(sef);
        if (nsef == null && sef.isDirected()) {
          nsef = new EdgeEndDescriptor(sef.getDirection(),
              sef.getBundleMode(), (short)1, false,
              (short)1);
          map.put(sef, nsef);
        }
        sef = (EdgeEndDescriptor)tarEds.get(ec.edge());
        nsef = (EdgeEndDescriptor)map.get(sef);
        if (nsef == null && sef.isDirected()) {
          nsef = new EdgeEndDescriptor(sef.getDirection(),
              sef.getBundleMode(), (short)1, false,
              (short)1);
          map.put(sef, nsef);
        }
      }
    }
    // Replacement is by descriptor, not by edge. Every visible edge holding a mapped descriptor is
    // switched, including edges that are not back edges but share it.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      EdgeEndDescriptor sef = (EdgeEndDescriptor)souEds.get(e);
      if (sef != null && map.containsKey(sef)) {
        souEds.set(e, (EdgeEndDescriptor)map.get(sef));
      }
      sef = (EdgeEndDescriptor)tarEds.get(e);
      if (sef != null && map.containsKey(sef)) {
        tarEds.set(e, (EdgeEndDescriptor)map.get(sef));
      }
    }
    hider.unhideAll();
  }

  // among the edges whose descriptors have isTargetGroup() set, all edges
  // except the first edge entering each node get copies of their descriptors
  void resolveSecondaryDirections(
      LayoutGraph graph, EdgeMap souEds, EdgeMap tarEds) {
    // resolve the secondary directions; only hide edges
    // which have no flow
    boolean t;

    GraphHider hider = new GraphHider(graph);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      EdgeEndDescriptor sef = (EdgeEndDescriptor)souEds.get(ec.edge());
      EdgeEndDescriptor tef = (EdgeEndDescriptor)tarEds.get(ec.edge());
      t = false;
      if (sef.isTargetGroup() || tef.isTargetGroup()) {
        t = true;
      }
      if (!t) {
        hider.hide(ec.edge());
      }
    }

    final int cnt = graph.edgeCount();
    // Sized from the edge count with the edges above already hidden.
    final EdgeMap edgesMap = Maps.createIndexEdgeMap(new boolean[cnt]);

    final NodeMap nodesMap =
        Maps.createIndexNodeMap(new boolean[graph.nodeCount()]);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();

      // The first visible edge entering each target is marked, in edge-cursor order and regardless
      // of group id.
      if (!nodesMap.getBool(e.target())) {
        edgesMap.setBool(e, true);
        nodesMap.setBool(e.target(), true);
      }
    }

    final Map map = new HashMap();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      t = edgesMap.getBool(ec.edge());
      if (!t) {
        EdgeEndDescriptor sef = (EdgeEndDescriptor)souEds.get(ec.edge());
        EdgeEndDescriptor osef = sef;
        EdgeEndDescriptor tsef = (EdgeEndDescriptor)map.get(osef);
        // The copy keeps direction, bundle mode and weight and only clears the target-group flag.
        // Source-group descriptors never pass this test.
        if (tsef == null && osef.isTargetGroup()) {
          tsef = new EdgeEndDescriptor(sef.getDirection(),
              sef.getBundleMode(), sef.getWeight(), false, (short)1);
          map.put(osef, tsef);
        }
        sef = (EdgeEndDescriptor)tarEds.get(ec.edge());
        osef = sef;
        tsef = (EdgeEndDescriptor)map.get(osef);
        if (tsef == null && osef.isTargetGroup()) {
          tsef = new EdgeEndDescriptor(sef.getDirection(),
              sef.getBundleMode(), sef.getWeight(), false, (short)1);
          map.put(osef, tsef);
        }
      }
    }

    // Replacement is by descriptor. Every visible edge holding a mapped descriptor is switched,
    // whether or not it was the edge marked first at its target.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      EdgeEndDescriptor sef = (EdgeEndDescriptor)souEds.get(e);
      if (sef != null && map.containsKey(sef)) {
        souEds.set(e, (EdgeEndDescriptor)map.get(sef));
      }
      sef = (EdgeEndDescriptor)tarEds.get(e);
      if (sef != null && map.containsKey(sef)) {
        tarEds.set(e, (EdgeEndDescriptor)map.get(sef));
      }
    }

    hider.unhideAll();
  }

  /**
   * Sets up the initial segment descriptors for all edges.
   * Directed edges and edge groups are taken into consideration.
   */
  private void setEdgeDescriptors(
      LayoutGraph graph, EdgeMap souEds, EdgeMap tarEds) {

    final DataProvider dedge = graph.getDataProvider(DIRECTED_EDGE_DPKEY);
    final DataProvider sgroups = 
        graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
    final DataProvider tgroups = 
        graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);

    EdgeCursor ec;
    short where;
    short bf;
    short weight;
    short secondaryWeight;
    for (ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      // Both ends start out sharing one descriptor object; a group constraint may later replace
      // one end.
      if (dedge != null && dedge.getBool(e)) {
        where = 1;
        bf = 2;
        weight = 2;
        secondaryWeight = 1;
        final EdgeEndDescriptor sef = new EdgeEndDescriptor(where, bf, weight,
            false, secondaryWeight);
        souEds.set(e, sef);
        tarEds.set(e, sef);
      } else {
        where = 0;
        bf = 2;
        weight = 1;
        secondaryWeight = 1;
        final EdgeEndDescriptor sef = new EdgeEndDescriptor(where, bf, weight,
            false, secondaryWeight);
        souEds.set(e, sef);
        tarEds.set(e, sef);
      }
    }

    // Source groups are applied before target groups. Each call writes only its own end map.
    applyGroupConstraints(graph, sgroups, true, dedge, souEds);
    applyGroupConstraints(graph, tgroups, false, dedge, tarEds);
  }

  /**
   * Determine the dominant grouping for this graph, i.e which grouping is
   * applied to more edges than the other.
   * 
   * If this method returns <code>true</code>, target grouping will probably
   * influence the graph layout more than source grouping. 
   */
  private boolean isTargetGroupingDominant(LayoutGraph graph) {
    DataProvider srcGroupDp =
        graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY); 
    DataProvider tarGroupDp =
        graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);

    // With no source provider this returns true even if there is no target provider either.
    if (srcGroupDp == null) {
      return true;
    } else if (tarGroupDp == null) {
      return false;
    }
    int srcGroupCount = 0;
    int tarGroupCount = 0;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Object groupId = srcGroupDp.get(e);
      if (groupId != null) {
        srcGroupCount++;
      }
      groupId = tarGroupDp.get(e);
      if (groupId != null) {
        tarGroupCount++;
      }
    }
    // Ties count as target dominant. For example, 3 source ids and 3 target ids give true and no
    // reversal.
    return tarGroupCount >= srcGroupCount;
  }

  // assigns a shared descriptor to each group of more than one edge with
  // the same group id at the same node
  private void applyGroupConstraints(Graph graph, 
      DataProvider groupDp,
      boolean applyToSource,
      DataProvider dedge, // may be null
      EdgeMap souEds) {
    if (groupDp == null) {
      return;
    }
    // Groups are also kept in a list so that they are visited in first-seen order rather than in
    // HashMap order.
    final YList allEcs = new YList();
    final Map tuple2edges = new HashMap();
    Object oid = null;
    EdgeCursor ec = null;

    // collect all edges with a group id; the edges are collected in a
    // HashMap keyed by the group id and the node at the grouped end, where
    // an EdgeList is put for each such key
    for (ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      // The key combines group id and grouped-end node, so the same id at two different nodes
      // forms two groups.
      oid = groupDp.get(e);
      if (oid != null) {
        final Tuple tu =
            new Tuple(groupDp.get(e), applyToSource ? e.source() : e.target());
        // also distinguish accoring to group ID
        EdgeList lec = (EdgeList)tuple2edges.get(tu);
        // and put accordingly
        if (lec == null) {
          lec = new EdgeList(e);
          tuple2edges.put(tu, lec);
          allEcs.add(lec);
        } else {
          lec.add(e);
        }
      }
    }

    // traverse the collected groups and set connection details
    for (YCursor yc = allEcs.cursor(); yc.ok(); yc.next()) {
      final EdgeList lec = (EdgeList)yc.current();
      // A group of one edge keeps the default descriptors from setEdgeDescriptors.
      if (lec.size() > 1) {
        boolean flow = false;
        EdgeCursor ec2;
        for (ec2 = lec.edges(); ec2.ok(); ec2.next()) {
          // check whether the group contains a directed edge
          if (dedge != null && dedge.getBool(ec2.edge())) {
            flow = true;
            break;
          }
        }
        // A single directed member makes the whole group use the directed settings. All members
        // share one descriptor object, which the later resolve steps rely on when they replace by
        // descriptor.
        final short wh = flow ? (short)1 : (short)0;
        final short bf = 1;
        final short weight = flow ? (short)2 : (short)1;
        final short secondaryWeight = 1;
        final EdgeEndDescriptor s =
            new EdgeEndDescriptor(wh, bf, weight, !applyToSource, secondaryWeight);
        for (ec2 = lec.edges(); ec2.ok(); ec2.next()) {
          final Edge e = ec2.edge();
          souEds.set(e, s);
        }
      }
    }
  }

  protected boolean canLayoutCore(LayoutGraph graph) {
    // Every graph is accepted; no precondition is checked here.
    return true;
  }
}
