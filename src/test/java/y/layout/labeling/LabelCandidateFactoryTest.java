package y.layout.labeling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YCursor;
import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.EdgeLabelCandidate;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelLayoutImpl;
import y.layout.EdgeLabelModel;
import y.layout.EdgeLayout;
import y.layout.FreeEdgeLabelModel;
import y.layout.FreeNodeLabelModel;
import y.layout.NodeLabelCandidate;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelLayoutImpl;
import y.layout.NodeLabelModel;
import y.layout.NodeLayout;
import y.layout.RotatedDiscreteEdgeLabelModel;
import y.util.DataProviderAdapter;
import y.view.EdgeLabel;
import y.view.EdgeRealizer;
import y.view.Graph2D;

/**
 * Tests the candidate boxes produced for node and edge labels, and the greedy labeling that places
 * labels on them.
 */
public class LabelCandidateFactoryTest {
  DefaultLayoutGraph graph = new DefaultLayoutGraph();
  Node s;
  Edge e;

  /** Node s: 30x30 at the origin; edge s -> t (30x30 at 200,200) with a bend at (215,15). */
  void buildGraph() {
    s = graph.createNode();
    graph.setSize(s, 30, 30);
    Node t = graph.createNode();
    graph.setSize(t, 30, 30);
    graph.setLocation(t, 200, 200);
    e = graph.createEdge(s, t);
    YList points = new YList();
    points.add(new y.geom.YPoint(215, 15));
    graph.setPoints(e, points);
  }

  static NodeLabelLayoutImpl nodeLabel(NodeLabelModel model) {
    NodeLabelLayoutImpl label = new NodeLabelLayoutImpl();
    label.setLabelModel(model);
    // The anchor (0,10) is the lower-left corner, so the bounds run from (0,0) to (20,10). The
    // fill-mode tests without a model expect this stored box back.
    label.setOrientedBox(new OrientedRectangle(0, 10, 20, 10));
    return label;
  }

  static EdgeLabelLayoutImpl edgeLabel(EdgeLabelModel model, int placement) {
    EdgeLabelLayoutImpl label = new EdgeLabelLayoutImpl();
    label.setEdgeLabelModel(model);
    label.setPreferredPlacement((byte) placement);
    label.setOrientedBox(new OrientedRectangle(0, 10, 20, 10));
    return label;
  }

  static YRectangle box(Object candidate) {
    OrientedRectangle r = candidate instanceof NodeLabelCandidate
        ? ((NodeLabelCandidate) candidate).getBox() : ((EdgeLabelCandidate) candidate).getBox();
    return r.getBoundingBox();
  }

  /** A node model with one fixed place, its bottom 5 above the node; it cannot reproduce free boxes. */
  static class AboveModel implements NodeLabelModel {
    public Object getDefaultParameter() {
      return "above";
    }

    public Object createModelParameter(OrientedRectangle box, NodeLayout node) {
      return "above";
    }

    public OrientedRectangle getLabelPlacement(YDimension size, NodeLayout node, Object param) {
      // The anchor is the lower-left corner, so for s at the origin a 20x10 label gets bounds
      // (0,-15,20,10).
      return new OrientedRectangle(node.getX(), node.getY() - 5, size.width, size.height);
    }

    public YList getLabelCandidates(NodeLabelLayout label, NodeLayout node) {
      YList list = new YList();
      list.add(new NodeLabelCandidate(getLabelPlacement(label.getOrientedBox().getSize(), node, "above"), "above", label, false));
      return list;
    }
  }

  @Test
  public void createsCandidatesAroundNodeAndAlongBentEdge() {
    buildGraph();
    // free model: 3 rows left and right, 3 columns above and below, 4 away from the node
    YList c = LabelCandidateFactory.createNodeLabelCandidates(s, nodeLabel(new FreeNodeLabelModel()), null, false, graph);
    // The count is 3 places on each of the 4 sides. Index 0 lies left at x -24 (4 + 20 left of the
    // node). Index 5 lies right at x 34 (30 + 4) with y 20 (bottom-aligned). Index 6 lies above at
    // y -14 (4 + 10 above the node). Index 11 lies below at y 34.
    assertEquals(12, c.size());
    assertEquals(new YRectangle(-24, 0, 20, 10), box(c.get(0)));
    assertEquals(new YRectangle(34, 20, 20, 10), box(c.get(5)));
    assertEquals(new YRectangle(-20, -14, 20, 10), box(c.get(6)));
    assertEquals(new YRectangle(30, 34, 20, 10), box(c.get(11)));
    // fill mode: only the current placement (default parameter: centred on the node)
    c = LabelCandidateFactory.createNodeLabelCandidates(s, nodeLabel(new FreeNodeLabelModel()), null, true, graph);
    assertEquals(1, c.size());
    // The centred box is at ((30-20)/2, (30-10)/2) = (5, 10).
    assertEquals(new YRectangle(5, 10, 20, 10), box(c.get(0)));

    // placement 8: only centred samples, 9 on the 185 long horizontal segment, 15 on the vertical
    c = LabelCandidateFactory.createEdgeLabelCandidates(e, edgeLabel(new FreeEdgeLabelModel(), 8), null, false, false, graph);
    assertEquals(24, c.size());
    for (YCursor cur = c.cursor(); cur.ok(); cur.next()) {
      YRectangle r = box(cur.current());
      // The box is 20x10, so a box centred on the horizontal segment has y + 5 = 15, and one
      // centred on the vertical segment has x + 10 = 215.
      assertTrue(r.y + 5 == 15 || r.x + 10 == 215);
    }
    // placement 16 (left of travel): above the rightward segment, right of the downward one;
    // anchorVertical swaps it for these top-down segments to the other side
    for (int k = 0; k < 2; k++) {
      c = LabelCandidateFactory.createEdgeLabelCandidates(e, edgeLabel(new FreeEdgeLabelModel(), 16), null, false, k == 1, graph);
      // The count doubles the 24 centred samples.
      assertEquals(48, c.size());
      for (int i = 0; i < c.size(); i++) {
        // the first 18 (two passes of 9) belong to the horizontal segment
        YRectangle r = box(c.get(i));
        boolean left = i < 18 ? r.y + r.height < 15 : r.x > 215;
        // Without anchorVertical every candidate lies on the left side; with it, none does.
        assertEquals(k == 0, left);
      }
    }
    // low bit 1: only samples within 100 of the source node
    c = LabelCandidateFactory.createEdgeLabelCandidates(e, edgeLabel(new FreeEdgeLabelModel(), 8 | 1), null, false, false, graph);
    // Only 5 of the 24 centred samples remain.
    assertEquals(5, c.size());
    for (YCursor cur = c.cursor(); cur.ok(); cur.next()) {
      assertTrue(LabelGeometry.distance(graph.getRectangle(s), box(cur.current())) < 100);
    }
  }

  @Test
  public void rectangleDistance() {
    YRectangle r = new YRectangle(0, 0, 10, 10);
    assertEquals(0, LabelGeometry.distance(r, new YRectangle(5, 5, 10, 10)), 0);
    assertEquals(0, LabelGeometry.distance(r, new YRectangle(10, 0, 10, 10)), 0);
    assertEquals(5, LabelGeometry.distance(r, new YRectangle(0, 15, 10, 10)), 1e-9);
    // The gap is 3 in x and 4 in y, so the distance is 5.
    assertEquals(5, LabelGeometry.distance(new YRectangle(13, 14, 2, 2), r), 1e-9);
  }

  @Test
  public void modelsThatCannotPlaceFreelySupplyOrMapCandidates() {
    buildGraph();
    // a fixed node model supplies its own candidate; with a free control model the 12 free
    // candidates are all mapped back onto its one place
    AboveModel above = new AboveModel();
    YList c = LabelCandidateFactory.createNodeLabelCandidates(s, nodeLabel(above), null, false, graph);
    assertEquals(1, c.size());
    assertEquals(new YRectangle(0, -15, 20, 10), box(c.get(0)));
    // The free control model yields its 12 boxes, and each one maps to the single place the fixed
    // model supports.
    c = LabelCandidateFactory.createNodeLabelCandidates(s, nodeLabel(above), new FreeNodeLabelModel(), false, graph);
    assertEquals(12, c.size());
    for (YCursor cur = c.cursor(); cur.ok(); cur.next()) {
      assertEquals(new YRectangle(0, -15, 20, 10), box(cur.current()));
    }

    // a discrete edge model supplies its candidates; with a free control model the control's
    // path samples (same placement bits) are snapped to the discrete positions
    RotatedDiscreteEdgeLabelModel discrete = new RotatedDiscreteEdgeLabelModel(2 | 16 | 128);
    EdgeLabelLayoutImpl label = edgeLabel(discrete, 8);
    c = LabelCandidateFactory.createEdgeLabelCandidates(e, label, null, false, false, graph);
    YList own = discrete.getLabelCandidates(label, graph.getEdgeLayout(e), graph.getNodeLayout(s), graph.getNodeLayout(e.target()));
    // The factory returns the model's own candidates, in the model's order.
    assertEquals(3, c.size());
    java.util.Set positions = new java.util.HashSet();
    for (int i = 0; i < 3; i++) {
      assertEquals(box(own.get(i)), box(c.get(i)));
      positions.add(box(own.get(i)));
    }
    c = LabelCandidateFactory.createEdgeLabelCandidates(e, label, new FreeEdgeLabelModel(), false, false, graph);
    // This count matches the 24 centred samples of a free model with placement 8.
    assertEquals(24, c.size());
    for (YCursor cur = c.cursor(); cur.ok(); cur.next()) {
      assertTrue(positions.contains(box(cur.current())));
    }
    // mask 0 allows all nine positions, in the model's own candidates as in the mapped ones
    RotatedDiscreteEdgeLabelModel all = new RotatedDiscreteEdgeLabelModel(0);
    assertEquals(9, LabelCandidateFactory.createEdgeLabelCandidates(e, edgeLabel(all, 8), null, false, false, graph).size());

    // a model whose parameters cannot be created from boxes counts as unable to fit
    final EdgeLabelCandidate fixed = new EdgeLabelCandidate(new OrientedRectangle(1, 2, 3, 4), null, null);
    EdgeLabelModel unsupported = new EdgeLabelModel() {
      public Object getDefaultParameter() {
        return "p";
      }

      public OrientedRectangle getLabelPlacement(YDimension size, EdgeLayout el, NodeLayout src, NodeLayout tgt, Object p) {
        return new OrientedRectangle(0, 0, size.width, size.height);
      }

      public Object createModelParameter(OrientedRectangle box, EdgeLayout el, NodeLayout src, NodeLayout tgt) {
        // createModelParameter throws, so the factory cannot map boxes and falls back to the
        // model's own list.
        throw new UnsupportedOperationException();
      }

      public YList getLabelCandidates(EdgeLabelLayout l, EdgeLayout el, NodeLayout src, NodeLayout tgt) {
        YList list = new YList();
        list.add(fixed);
        return list;
      }
    };
    c = LabelCandidateFactory.createEdgeLabelCandidates(e, edgeLabel(unsupported, 0), null, false, false, graph);
    assertEquals(1, c.size());
    // The candidate is returned as the same object.
    assertTrue(c.get(0) == fixed);
  }

  @Test
  public void labelWithoutModelKeepsItsStoredBoxInFillMode() {
    buildGraph();
    // A label with a parameter but no model keeps its stored box in fill mode.
    NodeLabelLayoutImpl label = nodeLabel(null);
    label.setModelParameter("any");
    YList c = LabelCandidateFactory.createNodeLabelCandidates(s, label, null, true, graph);
    assertEquals(1, c.size());
    assertEquals(new YRectangle(0, 0, 20, 10), box(c.get(0)));
  }

  @Test
  public void labelsWithoutModelAndParameterGetGeometricCandidates() {
    buildGraph();
    YList c = LabelCandidateFactory.createNodeLabelCandidates(s, nodeLabel(null), null, true, graph);
    assertEquals(1, c.size());
    assertEquals(new YRectangle(0, 0, 20, 10), box(c.get(0)));
    // the same 12 places around the node as with a free model
    c = LabelCandidateFactory.createNodeLabelCandidates(s, nodeLabel(null), null, false, graph);
    assertEquals(12, c.size());
    assertEquals(new YRectangle(-24, 0, 20, 10), box(c.get(0)));
    c = LabelCandidateFactory.createEdgeLabelCandidates(e, edgeLabel(null, 8), null, false, false, graph);
    assertEquals(24, c.size());
  }

  // GreedyLabeling, the stage that places labels on these candidates

  /**
   * Six 30x30 nodes in two rows (x 0, 120, 240; y 0, 80) with straight edges along the rows and
   * down the columns; every node and edge has a label in its default place.
   */
  static Graph2D labelledGrid() {
    Graph2D g = new Graph2D();
    Node[] v = new Node[6];
    for (int i = 0; i < 6; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
      // Nodes are laid out three per row, 120 apart in x and 80 apart in y; for example node 4 is
      // at (120,80).
      g.setLocation(v[i], 120 * (i % 3), 80 * (i / 3));
      g.getRealizer(v[i]).setLabelText("Node " + i);
    }
    // The edges run 0-1, 1-2, 3-4 and 4-5 along the rows, and 0-3, 1-4 and 2-5 down the columns.
    int[][] ends = {{0, 1}, {1, 2}, {0, 3}, {1, 4}, {2, 5}, {3, 4}, {4, 5}};
    for (int i = 0; i < ends.length; i++) {
      EdgeRealizer r = g.getRealizer(g.createEdge(v[ends[i][0]], v[ends[i][1]]));
      EdgeLabel label = r.createEdgeLabel();
      label.setText("edge " + i);
      r.addLabel(label);
    }
    return g;
  }

  static List labels(Graph2D g) {
    List labels = new ArrayList();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      labels.addAll(Arrays.asList(g.getLabelLayout(nc.node())));
    }
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      labels.addAll(Arrays.asList(g.getLabelLayout(ec.edge())));
    }
    return labels;
  }

  static YRectangle labelBox(Object label) {
    return label instanceof NodeLabelLayout ? ((NodeLabelLayout) label).getBox() : ((EdgeLabelLayout) label).getBox();
  }

  static Object param(Object label) {
    return label instanceof NodeLabelLayout ? ((NodeLabelLayout) label).getModelParameter()
        : ((EdgeLabelLayout) label).getModelParameter();
  }

  /** The number of nodes and other labels the label's box overlaps. */
  static int overlaps(Graph2D g, List labels, Object label) {
    int n = 0;
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      if (YRectangle.intersects(labelBox(label), g.getRectangle(nc.node()))) {
        n++;
      }
    }
    for (int i = 0; i < labels.size(); i++) {
      // A label is never counted against itself.
      if (labels.get(i) != label && YRectangle.intersects(labelBox(label), labelBox(labels.get(i)))) {
        n++;
      }
    }
    return n;
  }

  /**
   * Overlaps between two labels are counted once from each side, so they count twice.
   */
  static int overlaps(Graph2D g) {
    List labels = labels(g);
    int n = 0;
    for (int i = 0; i < labels.size(); i++) {
      n += overlaps(g, labels, labels.get(i));
    }
    return n;
  }

  @Test
  public void greedyLabelingMovesLabelsOffNodesAndEachOtherNearTheirOwners() {
    Graph2D g = labelledGrid();
    // by default every node label lies on its node
    assertEquals(6, overlaps(g));
    new GreedyLabeling().doLayout(g);
    assertEquals(0, overlaps(g));
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      // Node labels end at most 4 away from their node, the gap used by the candidates around a
      // node.
      assertTrue(LabelGeometry.distance(g.getRectangle(nc.node()), g.getLabelLayout(nc.node())[0].getBox()) <= 4 + 1e-9);
    }
    // an edge label lies at most the far pass (41) off its straight edge
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      YPoint s = g.getSourcePointAbs(ec.edge());
      YPoint t = g.getTargetPointAbs(ec.edge());
      // A straight edge becomes a rectangle of zero width or height.
      YRectangle line = new YRectangle(Math.min(s.x, t.x), Math.min(s.y, t.y), Math.abs(t.x - s.x), Math.abs(t.y - s.y));
      assertTrue(LabelGeometry.distance(line, g.getLabelLayout(ec.edge())[0].getBox()) <= 41 + 1e-9);
    }
  }

  @Test
  public void greedyLabelingPutsEdgeLabelsOnTheirPreferredSide() {
    // 16: left of the direction of travel, 32: right of it (y pointing down)
    for (int placement = 16; placement <= 32; placement += 16) {
      Graph2D g = labelledGrid();
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        ((EdgeLabel) g.getLabelLayout(ec.edge())[0]).setPreferredPlacement((byte) placement);
      }
      new GreedyLabeling().doLayout(g);
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        YPoint s = g.getSourcePointAbs(ec.edge());
        YPoint t = g.getTargetPointAbs(ec.edge());
        YPoint c = g.getLabelLayout(ec.edge())[0].getOrientedBox().getCenter();
        // This is the z component of (t-s)×(c-s). With y pointing down, a negative value means
        // left of travel; for example, a label above a rightward edge gives -1.
        double cross = (t.x - s.x) * (c.y - s.y) - (t.y - s.y) * (c.x - s.x);
        assertTrue(placement == 16 ? cross < 0 : cross > 0);
      }
    }
  }

  @Test
  public void greedyLabelingPlacesOnlySelectedLabelsAroundTheOthers() {
    Graph2D g = labelledGrid();
    final List labels = labels(g);
    // only the labels of the lower nodes; the edge labels in the middle of the vertical edges
    // stay where the place above those nodes would overlap them
    final List selected = labels.subList(3, 6);
    g.addDataProvider(GreedyLabeling.SELECTED_LABELS_DPKEY, new DataProviderAdapter() {
      public boolean getBool(Object label) {
        return selected.contains(label);
      }
    });
    // The parameters are recorded before the layout so that the comparison below can tell which
    // labels were placed again.
    Object[] params = new Object[labels.size()];
    for (int i = 0; i < labels.size(); i++) {
      params[i] = param(labels.get(i));
    }
    new GreedyLabeling().doLayout(g);
    for (int i = 0; i < labels.size(); i++) {
      // The comparison is by identity: exactly the selected labels receive a new parameter object.
      assertEquals(selected.contains(labels.get(i)), param(labels.get(i)) != params[i]);
    }
    for (int i = 0; i < selected.size(); i++) {
      assertEquals(0, overlaps(g, labels, selected.get(i)));
    }
  }
}
