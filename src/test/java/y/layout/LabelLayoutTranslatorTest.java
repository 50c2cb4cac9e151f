/*
 * Tests LabelLayoutTranslator, which wraps a core layouter. Before the core runs, it puts
 * LabelLayoutData arrays for edges, and on request for nodes, under the LabelLayoutKeys.
 * Afterwards it writes the moved boxes back as label model parameters, then removes its providers
 * or puts back the ones the caller had. BoxModel makes the parameter the box itself, so the
 * written-back parameter shows exactly where the core left the box. LabeledGraph gives one edge a
 * single label, and LabelMovingCore moves that label's box by 100 in x.
 */
package y.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import y.base.DataProvider;
import y.base.Edge;
import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;

public class LabelLayoutTranslatorTest {
  /** A model whose parameter is the box itself. */
  static class BoxModel implements EdgeLabelModel {
    public Object getDefaultParameter() {
      return null;
    }

    public Object createModelParameter(OrientedRectangle box, EdgeLayout edge, NodeLayout source, NodeLayout target) {
      // Returning the box unchanged means that, after write-back, getModelParameter is the very
      // box the core produced.
      return box;
    }

    public OrientedRectangle getLabelPlacement(YDimension size, EdgeLayout edge, NodeLayout source, NodeLayout target,
                                               Object param) {
      // The inverse of createModelParameter: the parameter is the placement.
      return (OrientedRectangle) param;
    }

    public YList getLabelCandidates(EdgeLabelLayout label, EdgeLayout edge, NodeLayout source, NodeLayout target) {
      return new YList();
    }
  }

  /** A graph whose first edge has one label. */
  static class LabeledGraph extends DefaultLayoutGraph {
    EdgeLabelLayoutImpl label = new EdgeLabelLayoutImpl();
    Edge labeled;

    public EdgeLabelLayout[] getLabelLayout(Edge e) {
      // Only the edge stored in labeled gets the label; every other edge falls back to the graph's
      // own answer.
      return e == labeled ? new EdgeLabelLayout[] {label} : super.getLabelLayout(e);
    }
  }

  /** Moves the box of every edge label by (100, 0). */
  static class LabelMovingCore implements Layouter {
    /**
     * Kept so the test can read the data the core received.
     */
    LabelLayoutData seen;

    public boolean canLayout(LayoutGraph graph) {
      return true;
    }

    public void doLayout(LayoutGraph graph) {
      DataProvider dp = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
      // The graph has one edge, so the first edge is the labeled one, and data[0] is its only
      // label.
      LabelLayoutData[] data = (LabelLayoutData[]) dp.get(graph.firstEdge());
      seen = data[0];
      seen.setBounds(seen.getBounds().getMovedInstance(100, 0));
    }
  }

  private static LabeledGraph graph() {
    LabeledGraph g = new LabeledGraph();
    g.labeled = g.createEdge(g.createNode(), g.createNode());
    g.label.setEdgeLabelModel(new BoxModel());
    // Anchor (10, 20), 30 wide and 10 high.
    g.label.setOrientedBox(new OrientedRectangle(10, 20, 30, 10));
    g.label.setPreferredPlacement((byte) 0x11);
    return g;
  }

  @Test
  public void labelDataIsRegisteredAndWrittenBack() {
    LabeledGraph g = graph();
    LabelMovingCore core = new LabelMovingCore();
    LabelLayoutTranslator llt = new LabelLayoutTranslator();
    llt.setCoreLayouter(core);
    llt.doLayout(g);

    assertEquals(0x11, core.seen.getPreferredPlacement());
    OrientedRectangle param = (OrientedRectangle) g.label.getModelParameter();
    assertEquals(110, param.getAnchorX(), 1e-9);
    assertEquals(20, param.getAnchorY(), 1e-9);
    // The graph had neither provider before the run, so both are gone afterwards.
    assertNull(g.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY));
    assertNull(g.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY));
  }

  @Test
  public void switchesAndProvidersOfTheCaller() {
    // without write-back the label keeps its parameter
    LabeledGraph g = graph();
    Object before = g.label.getModelParameter();
    LabelLayoutTranslator llt = new LabelLayoutTranslator();
    llt.setWriteBackEdgeLabelsEnabled(false);
    llt.setCoreLayouter(new LabelMovingCore());
    llt.doLayout(g);
    // assertSame shows that not even an equal copy was written; the parameter object is the old
    // one.
    assertSame(before, g.label.getModelParameter());

    // node labels are registered only on request; a provider of the caller is put back
    DataProvider own = new y.util.DataProviderAdapter();
    g.addDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY, own);
    final Object[] nodeData = new Object[1];
    llt = new LabelLayoutTranslator();
    // Edge labels are off, so the caller's edge provider above is left in place.
    llt.setTranslateEdgeLabelsEnabled(false);
    llt.setTranslateNodeLabelsEnabled(true);
    llt.setCoreLayouter(new Layouter() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }

      public void doLayout(LayoutGraph graph) {
        nodeData[0] = graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY).get(graph.firstNode());
      }
    });
    llt.doLayout(g);
    assertNotNull(nodeData[0]);
    // The node has no labels, yet it still gets an array, only of length zero.
    assertEquals(0, ((LabelLayoutData[]) nodeData[0]).length);
    assertSame(own, g.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY));
  }
}
