package y.layout.hierarchic;

import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.hierarchic.incremental.AsIsSequencer;
import y.layout.hierarchic.incremental.DefaultDrawingDistanceCalculator;
import y.layout.hierarchic.incremental.DefaultLayerSequencer;
import y.layout.hierarchic.incremental.EdgeLayoutDescriptor;
import y.layout.hierarchic.incremental.HierarchicLayouter;
import y.layout.hierarchic.incremental.NodeLayoutDescriptor;
import y.layout.hierarchic.incremental.NodePlacer;
import y.layout.hierarchic.incremental.SequenceConstraintFactory;

/**
 * Lays out a graph in layers from top to bottom, edges pointing down (except the reversed edges of
 * cycles), with few crossings. In layout mode 1 (from scratch) the layers are ordered anew; in mode 0
 * (incremental) the order of the nodes in the layers follows the current drawing.
 */
public class IncrementalHierarchicLayouter implements Layouter {
  /**
   * Key of a node data provider with incremental hints: in mode 0 the nodes with a hint (a value other
   * than null) are inserted into the layers of the others, which keep the order of their sketch.
   */
  public static final Object INCREMENTAL_HINTS_DPKEY = "y.layout.hierarchic.IncrementalHierarchicLayouter.INCREMENTAL_HINTS_DPKEY";

  /** Key of a node data provider that gives the swim lane (a SwimLaneDescriptor) of each node. */
  public static final Object SWIMLANE_DESCRIPTOR_DPKEY = "y.layout.hierarchic.IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY";

  /** Key of an edge data provider with an int priority; edges of higher priority are drawn straight. */
  public static final Object CRITICAL_EDGE_DPKEY = "y.layout.hierarchic.IncrementalHierarchicLayouter.CRITICAL_EDGE_DPKEY";

  /**
   * Key of a node data provider of {@link y.layout.hierarchic.incremental.IntValueHolder}s (for
   * example an {@link y.layout.hierarchic.incremental.IntValueHolderAdapter}): the layout writes the
   * index of each node's layer into them, 0 for the top layer.
   */
  public static final Object LAYER_VALUE_HOLDER_DPKEY = "y.layout.hierarchic.IncrementalHierarchicLayouter.LAYER_VALUE_HOLDER_DPKEY";

  /**
   * One core is kept for the layouter's lifetime; all settings are forwarded to it and survive
   * between calls to doLayout.
   */
  private final HierarchicLayouter core = new HierarchicLayouter();
  /**
   * Kept in a field so the node distance can be set on it later; the constructor installs it in
   * the core.
   */
  private final DefaultDrawingDistanceCalculator distances = new DefaultDrawingDistanceCalculator();
  /**
   * Any value other than 0 counts as from scratch in doLayout.
   */
  private byte layoutMode = 1;
  /**
   * Off by default, so doLayout switches node labels off for the run unless this is enabled.
   */
  private boolean considerNodeLabels;

  /** Creates a layouter in mode 1 (from scratch). */
  public IncrementalHierarchicLayouter() {
    core.setDrawingDistanceCalculator(distances);
    // The core reads swim lanes from the provider registered under this class's key.
    core.setSwimLaneKey(SWIMLANE_DESCRIPTOR_DPKEY);
  }

  /** Returns the descriptor used for every edge. */
  public EdgeLayoutDescriptor getEdgeLayoutDescriptor() {
    return core.getEdgeLayoutDescriptor();
  }

  /** Returns the descriptor used for every node. */
  public NodeLayoutDescriptor getNodeLayoutDescriptor() {
    return core.getNodeLayoutDescriptor();
  }

  /** Returns the strategy that assigns the coordinates, a SimplexNodePlacer unless set otherwise. */
  public NodePlacer getNodePlacer() {
    return core.getNodePlacer();
  }

  /** Sets the strategy that assigns the coordinates. */
  public void setNodePlacer(NodePlacer nodePlacer) {
    core.setNodePlacer(nodePlacer);
  }

  /** Sets the layout mode: 0 incremental (keeps the order of the drawing), 1 from scratch. */
  public void setLayoutMode(byte mode) {
    this.layoutMode = mode;
  }

  /** Sets whether edges are routed with horizontal and vertical segments only. */
  public void setOrthogonallyRouted(boolean orthogonal) {
    // Changes the one shared descriptor, so it applies to every edge.
    getEdgeLayoutDescriptor().setOrthogonallyRouted(orthogonal);
  }

  /** Sets the minimum distance between two nodes of a layer. */
  public void setNodeToNodeDistance(double distance) {
    distances.setNode2NodeDistance(distance);
  }

  /**
   * Sets whether node labels take part in the distances between the nodes of a layer (as the label
   * mode of the node layout descriptor allows); off, they are left out.
   */
  public void setConsiderNodeLabelsEnabled(boolean enabled) {
    this.considerNodeLabels = enabled;
  }

  /**
   * Sets whether edge labels are placed as part of the layout: each gets room beside its edge in the
   * gap below the edge's upper end, clear of the nodes and the other labels.
   */
  public void setIntegratedEdgeLabelingEnabled(boolean enabled) {
    core.setIntegratedEdgeLabelingEnabled(enabled);
  }

  /**
   * Returns a factory whose constraints on the order within a layer the next layouts of this graph
   * honour, until it is disposed.
   */
  public SequenceConstraintFactory createSequenceConstraintFactory(LayoutGraph graph) {
    return HierarchicLayouter.createSequenceConstraintFactory(graph);
  }

  /** Returns true: every graph can be laid out. */
  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  /** Lays out the graph; in mode 0 the nodes marked under {@link #INCREMENTAL_HINTS_DPKEY} are inserted. */
  public void doLayout(LayoutGraph graph) {
    // The sequencer and the hints key are set anew on each call, so a mode change takes effect on
    // the next layout.
    core.setSequencer(layoutMode == 0 ? (y.layout.hierarchic.incremental.Sequencer) new AsIsSequencer()
        : new DefaultLayerSequencer());
    // In mode 1 no hints key is set, so hints are ignored.
    core.setIncrementalHintsKey(layoutMode == 0 ? INCREMENTAL_HINTS_DPKEY : null);
    NodeLayoutDescriptor descriptor = core.getNodeLayoutDescriptor();
    // The descriptor's own label mode is saved so that switching labels off lasts only for this
    // run.
    byte labelMode = descriptor.getNodeLabelMode();
    if (!considerNodeLabels) {
      descriptor.setNodeLabelMode(NodeLayoutDescriptor.NODE_LABEL_MODE_NEVER);
    }
    // The finally block restores the label mode even if the core throws, so a failed run does not
    // leave labels switched off for later ones.
    try {
      core.doLayout(graph);
    } finally {
      descriptor.setNodeLabelMode(labelMode);
    }
  }
}
