package y.layout.labeling;

import y.base.DataProvider;
import y.base.EdgeCursor;
import y.base.NodeCursor;
import y.base.YCursor;
import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.AbstractLayoutStage;
import y.layout.EdgeLabelCandidate;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelModel;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.NodeLabelCandidate;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelModel;

/**
 * A layout stage that places node and edge labels after its core layouter (if any) has run. For
 * each label in turn, node labels first, it takes the candidate positions of the label's model
 * and preferred placement and picks the one whose box overlaps the fewest nodes and already placed
 * labels; among those it takes the one nearest the label's current box. The chosen model parameter
 * is written back to the label.
 * <p>
 * By default all labels are placed. If a data provider is registered under
 * {@link #SELECTED_LABELS_DPKEY}, only the labels (label layouts) for which it returns true are
 * placed; the others keep their place and count as placed.
 */
public class GreedyLabeling extends AbstractLayoutStage {
  /**
   * Key of a data provider that tells for each node and edge label layout whether it is placed.
   */
  public static final Object SELECTED_LABELS_DPKEY = "y.layout.labeling.GreedyLabeling.SELECTED_LABELS_DPKEY";

  /**
   * Null uses each label's own model.
   */
  private NodeLabelModel nodeCandidateModel;
  private EdgeLabelModel edgeCandidateModel;
  private boolean fillMode;
  private boolean anchorVertical;

  /**
   * Creates the stage without a core layouter.
   */
  public GreedyLabeling() {
  }

  /**
   * Creates the stage with the given core layouter.
   */
  public GreedyLabeling(Layouter coreLayouter) {
    super(coreLayouter);
  }

  /**
   * Sets a model whose candidates replace those of each node label's own model; they are mapped
   * onto the label's model. Null (the default) uses the label's model.
   */
  public void setNodeCandidateModel(NodeLabelModel model) {
    this.nodeCandidateModel = model;
  }

  /**
   * Sets a model whose candidates replace those of each edge label's own model; they are mapped
   * onto the label's model. Null (the default) uses the label's model.
   */
  public void setEdgeCandidateModel(EdgeLabelModel model) {
    this.edgeCandidateModel = model;
  }

  /**
   * Sets whether each label's current position is its only candidate. Default false.
   */
  public void setFillModeEnabled(boolean enabled) {
    this.fillMode = enabled;
  }

  /**
   * Sets whether the left and right of the preferred placement swap on edge segments that do not
   * run upwards. Default false.
   */
  public void setAnchorVerticalEnabled(boolean enabled) {
    this.anchorVertical = enabled;
  }

  /**
   * Returns true if there is no core or the core can lay out the graph.
   */
  public boolean canLayout(LayoutGraph graph) {
    return getCoreLayouter() == null || getCoreLayouter().canLayout(graph);
  }

  /**
   * Runs the core, then places the (selected) labels one after the other.
   */
  public void doLayout(LayoutGraph graph) {
    // The core runs first so the node boxes and edge paths are final before candidates are built.
    doLayoutCore(graph);

    DataProvider selection = graph.getDataProvider(SELECTED_LABELS_DPKEY);
    // The placed boxes are axis-parallel bounding boxes. Two tilted label boxes can count as
    // overlapping even when they do not touch.
    YList placed = new YList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // All nodes go in first, so every candidate is scored against every node.
      placed.add(graph.getRectangle(nc.node()));
    }
    // unselected labels stay where they are
    if (selection != null) {
      // Unselected labels are added before any placement, so selected labels avoid them whatever
      // the order.
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        NodeLabelLayout[] labels = graph.getLabelLayout(nc.node());
        for (int i = 0; i < labels.length; i++) {
          if (!selection.getBool(labels[i])) {
            placed.add(labels[i].getOrientedBox().getBoundingBox());
          }
        }
      }
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        EdgeLabelLayout[] labels = graph.getLabelLayout(ec.edge());
        for (int i = 0; i < labels.length; i++) {
          if (!selection.getBool(labels[i])) {
            placed.add(labels[i].getOrientedBox().getBoundingBox());
          }
        }
      }
    }

    // Node labels are placed before edge labels. A node label is never moved to avoid an edge
    // label placed later.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      NodeLabelLayout[] labels = graph.getLabelLayout(nc.node());
      for (int i = 0; i < labels.length; i++) {
        if (selection == null || selection.getBool(labels[i])) {
          YList candidates = LabelCandidateFactory.createNodeLabelCandidates(nc.node(), labels[i],
              nodeCandidateModel, fillMode, graph);
          NodeLabelCandidate best = (NodeLabelCandidate) selectCandidate(candidates, labels[i].getOrientedBox(), placed);
          // With no candidates the label keeps its parameter, and its box is not added, so later
          // labels do not avoid it.
          if (best != null) {
            labels[i].setModelParameter(best.getModelParameter());
            // The chosen box is added so later labels avoid it. The label's old box was never in
            // the list.
            placed.add(best.getBox().getBoundingBox());
          }
        }
      }
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      EdgeLabelLayout[] labels = graph.getLabelLayout(ec.edge());
      for (int i = 0; i < labels.length; i++) {
        if (selection == null || selection.getBool(labels[i])) {
          // anchorVertical affects edge labels only.
          YList candidates = LabelCandidateFactory.createEdgeLabelCandidates(ec.edge(), labels[i],
              edgeCandidateModel, fillMode, anchorVertical, graph);
          EdgeLabelCandidate best = (EdgeLabelCandidate) selectCandidate(candidates, labels[i].getOrientedBox(), placed);
          if (best != null) {
            labels[i].setModelParameter(best.getModelParameter());
            placed.add(best.getBox().getBoundingBox());
          }
        }
      }
    }
  }

  // the candidate that overlaps the fewest of the placed boxes, the one nearest the current box on
  // ties; null if there are no candidates
  private static Object selectCandidate(YList candidates, OrientedRectangle current, YList placed) {
    Object best = null;
    // Starting at the maximum values lets the first candidate always win.
    int bestOverlaps = Integer.MAX_VALUE;
    double bestDistance = Double.MAX_VALUE;
    YPoint c = current.getCenter();
    for (YCursor cc = candidates.cursor(); cc.ok(); cc.next()) {
      // Any candidate that is not a NodeLabelCandidate is cast as an EdgeLabelCandidate, and
      // another type throws ClassCastException.
      OrientedRectangle box = cc.current() instanceof NodeLabelCandidate
          ? ((NodeLabelCandidate) cc.current()).getBox() : ((EdgeLabelCandidate) cc.current()).getBox();
      YRectangle bounds = box.getBoundingBox();
      int overlaps = 0;
      for (YCursor pc = placed.cursor(); pc.ok(); pc.next()) {
        if (YRectangle.intersects(bounds, (YRectangle) pc.current())) {
          overlaps++;
        }
      }
      // This is the distance between centres, not between boxes.
      double distance = YPoint.distance(c, box.getCenter());
      // Candidate A (1 overlap, 10 away) loses to B (0 overlaps, 50 away). On a full tie the
      // earlier candidate stays, because both tests are strict.
      if (overlaps < bestOverlaps || (overlaps == bestOverlaps && distance < bestDistance)) {
        best = cc.current();
        bestOverlaps = overlaps;
        bestDistance = distance;
      }
    }
    return best;
  }
}
