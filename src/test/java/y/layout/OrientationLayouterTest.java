/*
 * Tests how OrientationLayouter turns the drawing of a fixed top-to-bottom core: node centres,
 * bends, relative ports, node sizes and label boxes are changed on the way into the core and back
 * out of it. DownCore places b 100 below a with one bend and a port below a's centre, so each
 * expected value can be read as that drawing after the orientation's turn or mirror.
 */
package y.layout;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeMap;
import y.geom.OrientedRectangle;

public class OrientationLayouterTest {
  /** A top-to-bottom drawing: a above b, one bend, a source port below a. */
  static class DownCore implements Layouter {
    public boolean canLayout(LayoutGraph graph) {
      return true;
    }

    public void doLayout(LayoutGraph graph) {
      Node a = graph.firstNode();
      Edge e = graph.firstEdge();
      Node b = e.target();
      graph.setCenter(a, 10, 0);
      graph.setCenter(b, 10, 100);
      graph.getLayout(e).clearPoints();
      graph.getLayout(e).addPoint(60, 50);
      // Offset 15 below a's centre; a flip of y turns it into -15.
      graph.setSourcePointRel(e, new y.geom.YPoint(0, 15));
    }
  }

  /**
   * a is 30 wide and 60 high, so a turn that swaps the axes shows up in the sizes the core sees.
   */
  private static DefaultLayoutGraph graph() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = g.createNode();
    Node b = g.createNode();
    g.setSize(a, 30, 60);
    g.createEdge(a, b);
    return g;
  }

  @Test
  public void bottomToTopFlipsTheCoreResult() {
    DefaultLayoutGraph g = graph();
    OrientationLayouter ol = new OrientationLayouter((byte) 2);
    ol.setCoreLayouter(new DownCore());
    ol.doLayout(g);
    Node b = g.firstEdge().target();
    // Orientation 2 mirrors y: b's centre 10,100 and the bend's y of 50 come back negated, while x
    // stays.
    assertEquals(-100, g.getCenterY(b), 1e-9);
    assertEquals(10, g.getCenterX(b), 1e-9);
    assertEquals(-50, g.getLayout(g.firstEdge()).getPoint(0).y, 1e-9);
    assertEquals(-15, g.getSourcePointRel(g.firstEdge()).y, 1e-9);
  }

  @Test
  public void orientationsMirrorAndSizes() {
    // identity: the core's result stays
    DefaultLayoutGraph g = graph();
    OrientationLayouter ol = new OrientationLayouter((byte) 0);
    ol.setCoreLayouter(new DownCore());
    ol.doLayout(g);
    assertEquals(100, g.getCenterY(g.firstEdge().target()), 1e-9);

    // the mirror bit of the orientation also mirrors across the flow axis
    g = graph();
    ol = new OrientationLayouter((byte) 2);
    // Mask 4 adds a mirror of x on top of the flip of y, so b ends at -10,-100.
    ol.setMirrorMask(4);
    ol.setCoreLayouter(new DownCore());
    ol.doLayout(g);
    assertEquals(-10, g.getCenterX(g.firstEdge().target()), 1e-9);
    assertEquals(-100, g.getCenterY(g.firstEdge().target()), 1e-9);

    // left to right: flow along x, node sizes as given before and after the core
    g = graph();
    final double[] coreSize = new double[2];
    ol = new OrientationLayouter((byte) 3);
    ol.setCoreLayouter(new DownCore() {
      public void doLayout(LayoutGraph graph) {
        coreSize[0] = graph.getWidth(graph.firstNode());
        coreSize[1] = graph.getHeight(graph.firstNode());
        super.doLayout(graph);
      }
    });
    ol.doLayout(g);
    // Orientation 3 swaps the axes: the core sees a as 60 by 30, and b's core centre 10,100 comes
    // back as 100,10.
    assertEquals(60, coreSize[0], 1e-9);
    assertEquals(30, coreSize[1], 1e-9);
    assertEquals(30, g.getWidth(g.firstNode()), 1e-9);
    assertEquals(100, g.getCenterX(g.firstEdge().target()), 1e-9);
    assertEquals(10, g.getCenterY(g.firstEdge().target()), 1e-9);
  }

  @Test
  public void aCoreThatChangesNothingLeavesTheSketchAndLabelDataAsTheyWere() {
    DefaultLayoutGraph g = graph();
    Edge e = g.firstEdge();
    g.setCenter(e.target(), 70, 40);
    g.getLayout(e).addPoint(5, 80);
    NodeMap data = g.createNodeMap();
    LabelLayoutData label = new LabelLayoutData(new OrientedRectangle(0, 20, 40, 20), (byte) 0);
    data.set(g.firstNode(), new LabelLayoutData[] {label});
    g.addDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY, data);
    y.geom.YPoint center = label.getBounds().getCenter();
    final double[] seen = new double[2];
    // Orientation 1 maps b's sketch centre 70,40 to 40,-70 for the core: the old y becomes x and
    // the negated old x becomes y.
    OrientationLayouter ol = new OrientationLayouter((byte) 1);
    ol.setCoreLayouter(new Layouter() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }

      public void doLayout(LayoutGraph graph) {
        seen[0] = graph.getCenterX(graph.firstEdge().target());
        seen[1] = graph.getCenterY(graph.firstEdge().target());
      }
    });
    ol.doLayout(g);
    // the core saw the sketch turned into its top-to-bottom view
    assertEquals(40, seen[0], 1e-9);
    assertEquals(-70, seen[1], 1e-9);
    // Since the core moved nothing, turning back restores b's centre, the bend and the label box
    // exactly.
    assertEquals(70, g.getCenterX(e.target()), 1e-9);
    assertEquals(80, g.getLayout(e).getPoint(0).y, 1e-9);
    assertEquals(40, label.getBounds().getWidth(), 1e-9);
    assertEquals(center.x, label.getBounds().getCenter().x, 1e-9);
    assertEquals(center.y, label.getBounds().getCenter().y, 1e-9);
  }
}
