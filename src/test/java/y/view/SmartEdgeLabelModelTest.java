package y.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.event.MouseEvent;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.layout.EdgeLabelCandidate;

/**
 * The smart edge label model on an edge with two bends: parameters from boxes and back,
 * candidates and the move-label helper.
 */
public class SmartEdgeLabelModelTest {
  /**
   * Every label box in these tests is 40 by 20.
   */
  private static final YDimension SIZE = new YDimension(40, 20);

  // source centred at (0,0), bends (0,100) and (200,100), target centred at (200,200)
  private static EdgeRealizer bentEdge(Graph2D g) {
    Node s = g.createNode();
    g.getRealizer(s).setCenter(0, 0);
    Node t = g.createNode();
    g.getRealizer(t).setCenter(200, 200);
    Edge e = g.createEdge(s, t);
    EdgeRealizer r = g.getRealizer(e);
    r.addPoint(0, 100);
    r.addPoint(200, 100);
    return r;
  }

  private static OrientedRectangle boxAt(double cx, double cy) {
    OrientedRectangle r = new OrientedRectangle(0, 0, SIZE.width, SIZE.height);
    r.setCenter(cx, cy);
    return r;
  }

  private static OrientedRectangle place(SmartEdgeLabelModel m, EdgeRealizer r, Object p) {
    return m.getLabelPlacement(SIZE, r, r.getSourceRealizer(), r.getTargetRealizer(), p);
  }

  private static void assertCenter(double x, double y, OrientedRectangle r) {
    assertEquals(x, r.getCenter().x, 1e-6);
    assertEquals(y, r.getCenter().y, 1e-6);
  }

  @Test
  public void boxToParameterToBoxOnBentEdge() {
    EdgeRealizer r = bentEdge(new Graph2D());
    SmartEdgeLabelModel m = new SmartEdgeLabelModel();
    SmartEdgeLabelModel.ModelParameter p = (SmartEdgeLabelModel.ModelParameter)
        m.createModelParameter(boxAt(100, 80), r, r.getSourceRealizer(), r.getTargetRealizer());
    assertEquals(1, p.getSegment());
    assertEquals(0.5, p.getRatio(), 1e-9);
    assertEquals(10, p.getDistance(), 1e-9);
    assertCenter(100, 80, place(m, r, p));
    // the parameter follows the edge: moving the middle segment down moves the label with it
    r.setPoint(0, 0, 140);
    r.setPoint(1, 200, 140);
    assertCenter(100, 120, place(m, r, p));
  }

  @Test
  public void leftAndRightLabelsKeepTheirSideAtEveryDistanceAndSegment() {
    EdgeRealizer r = bentEdge(new Graph2D());
    SmartEdgeLabelModel m = new SmartEdgeLabelModel();
    double[][] path = {{0, 0}, {0, 100}, {200, 100}, {200, 200}};
    byte[] sides = {SmartEdgeLabelModel.ModelParameter.LEFT, SmartEdgeLabelModel.ModelParameter.RIGHT};
    // Distances 5 to 40 in steps of 5, both sides, each segment, at ratios 0, 0.5 and 1.
    for (int d = 5; d <= 40; d += 5) {
      for (int k = 0; k < 2; k++) {
        for (int seg = 0; seg < 3; seg++) {
          for (int i = 0; i <= 2; i++) {
            YPoint c = place(m, r, new SmartEdgeLabelModel.ModelParameter(seg, i * 0.5, d, false, sides[k], 0)).getCenter();
            double[] p = path[seg], q = path[seg + 1];
            // on the screen (y pointing down) a positive cross product lies right of the segment
            double cross = (q[0] - p[0]) * (c.y - p[1]) - (q[1] - p[1]) * (c.x - p[0]);
            // k == 0 is LEFT, which must give a negative cross product.
            assertTrue("distance " + d + ", segment " + seg + ", ratio " + i * 0.5 + ": " + c, k == 0 ? cross < 0 : cross > 0);
          }
        }
      }
    }
  }

  @Test
  public void relativeDiscreteAndCandidateParameters() {
    Graph2D g = new Graph2D();
    EdgeRealizer r = bentEdge(g);
    SmartEdgeLabelModel m = new SmartEdgeLabelModel();
    // a box before the start of a segment gets a negative ratio, an absolute offset
    SmartEdgeLabelModel.ModelParameter rel = (SmartEdgeLabelModel.ModelParameter)
        m.createRelativeModelParameter(boxAt(-20, 20), r, r.getSourceRealizer(), r.getTargetRealizer());
    assertTrue(rel.getRatio() < 0);
    assertCenter(-20, 20, place(m, r, rel));
    // every discrete position comes back from its own box; target positions sit at the last segment
    for (int pos = SmartEdgeLabelModel.POSITION_SOURCE_CENTER; pos <= SmartEdgeLabelModel.POSITION_RIGHT; pos++) {
      OrientedRectangle b = place(m, r, m.createDiscreteModelParameter(pos));
      YPoint c = b.getCenter();
      assertCenter(c.x, c.y, place(m, r, m.createModelParameter(b, r, r.getSourceRealizer(), r.getTargetRealizer())));
    }
    assertCenter(200, 170, place(m, r, m.createDiscreteModelParameter(SmartEdgeLabelModel.POSITION_TARGET_CENTER)));

    // candidates: centre, left and right passes over the start, middle and end of 3 segments
    EdgeLabel label = new EdgeLabel();
    label.setText("label");
    r.addLabel(label);
    // 27 = 3 segments x 3 points along each (start, middle, end) x 3 passes (centre, left, right).
    assertEquals(27, m.getLabelCandidates(label, r, r.getSourceRealizer(), r.getTargetRealizer()).size());
    // Candidates take the size of the label's own box.
    assertEquals(label.getOrientedBox().getSize(),
        ((EdgeLabelCandidate) m.getLabelCandidates(label, r, r.getSourceRealizer(), r.getTargetRealizer()).first()).getBox().getSize());

    try {
      // A NaN width is rejected.
      m.createModelParameter(new OrientedRectangle(0, 0, Double.NaN, 10), r, r.getSourceRealizer(), r.getTargetRealizer());
      fail();
    } catch (IllegalArgumentException expected) {
    }
    try {
      // Anything but a ModelParameter is rejected.
      SmartEdgeLabelModel.getAngle("no parameter");
      fail();
    } catch (IllegalArgumentException expected) {
    }

    // dragging the label in a view: the model's helper gives it the parameter nearest the dropped box
    Graph2DView view = new Graph2DView(g);
    MoveLabelMode mode = new MoveLabelMode(view);
    // The label starts in the box centred at (100,80), above segment 1.
    label.setModelParameter(m.createModelParameter(boxAt(100, 80), r, r.getSourceRealizer(), r.getTargetRealizer()));
    YPoint c = label.getOrientedBox().getCenter();
    mode.mousePressed(mouse(view, MouseEvent.MOUSE_PRESSED, c.x, c.y));
    mode.mouseDragged(mouse(view, MouseEvent.MOUSE_DRAGGED, c.x + 30, c.y + 40));
    mode.mouseReleased(mouse(view, MouseEvent.MOUSE_RELEASED, c.x + 30, c.y + 40));
    SmartEdgeLabelModel.ModelParameter moved = (SmartEdgeLabelModel.ModelParameter) label.getModelParameter();
    // it follows the mouse along the segment and snaps to the distance 10 below it, right of the edge
    assertEquals(SmartEdgeLabelModel.ModelParameter.RIGHT, moved.getPosition());
    assertEquals(c.x + 30, label.getOrientedBox().getCenter().x, 1e-6);
    // Dragged 40 down, the centre is at y 120, so the top edge at 110 sits 10 below the segment at
    // y = 100.
    assertEquals(110, label.getBox().getY(), 1e-6);
  }

  private static MouseEvent mouse(Graph2DView view, int id, double x, double y) {
    // World coordinates are turned into view coordinates; no modifiers, one click.
    return new MouseEvent(view, id, 0L, 0, view.toViewCoordX(x), view.toViewCoordY(y), 1, false);
  }

  @Test
  public void staleSegmentBeyondThePathIsClamped() {
    EdgeRealizer r = bentEdge(new Graph2D());
    SmartEdgeLabelModel m = new SmartEdgeLabelModel();
    // a parameter past the end of the last segment, kept after the bends are removed
    SmartEdgeLabelModel.ModelParameter p =
        new SmartEdgeLabelModel.ModelParameter(2, 1.5, 10, false, SmartEdgeLabelModel.ModelParameter.RIGHT, 0);
    // Without bends the edge has one segment, so index 2 no longer exists.
    r.clearPoints();
    OrientedRectangle box = place(m, r, p);
    // The parameter built from the clamped box has to reproduce that box.
    SmartEdgeLabelModel.ModelParameter q = m.createEdgeModelParameter(box, r, p, (byte) 0);
    assertCenter(box.getCenter().x, box.getCenter().y, place(m, r, q));
  }
}
