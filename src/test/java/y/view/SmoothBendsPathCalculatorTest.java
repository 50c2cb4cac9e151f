package y.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import y.base.Node;

/**
 * Smoothed edge paths and the path helpers behind them.
 */
public class SmoothBendsPathCalculatorTest {

  // source 60x40 at the origin, target 30x30 centred at (200,200), bends (30,100) and (200,100)
  private static GenericEdgeRealizer edge(boolean smooth) {
    Graph2D g = new Graph2D();
    NodeRealizer s = new GenericNodeRealizer();
    s.setSize(60, 40);
    Node v = g.createNode(s);
    Node w = g.createNode();
    g.getRealizer(w).setCenter(200, 200);
    GenericEdgeRealizer r = (GenericEdgeRealizer) g.getRealizer(g.createEdge(v, w));
    if (smooth) {
      r.setPathCalculator(new SmoothBendsPathCalculator(r.getPathCalculator()));
    }
    r.addPoint(30, 100);
    r.addPoint(200, 100);
    return r;
  }

  /**
   * Only the first coordinate pair of each segment is kept, which is the end point for moveTo and
   * lineTo.
   */
  private static List points(GeneralPath p) {
    List l = new ArrayList();
    float[] c = new float[6];
    for (PathIterator pi = p.getPathIterator(null); !pi.isDone(); pi.next()) {
      pi.currentSegment(c);
      l.add(new Point2D.Double(c[0], c[1]));
    }
    return l;
  }

  private static void assertPoint(double x, double y, Object p) {
    assertEquals(x, ((Point2D) p).getX(), 1e-3);
    assertEquals(y, ((Point2D) p).getY(), 1e-3);
  }

  @Test
  public void twoBendsAreRoundedBetweenTheNodeBorders() {
    List pts = points(edge(true).getPath());
    // From the centre (30,20) straight down to the bend (30,100), the path leaves the source at
    // (30,40).
    assertPoint(30, 40, pts.get(0));
    assertPoint(200, 185, pts.get(pts.size() - 1));
    // the corners are cut by curves, written as short lines that miss the bends
    assertTrue(pts.size() > 6);
    for (int i = 0; i < pts.size(); i++) {
      assertTrue(((Point2D) pts.get(i)).distance(30, 100) > 1);
      assertTrue(((Point2D) pts.get(i)).distance(200, 100) > 1);
    }
    assertTrue(pts.contains(new Point2D.Double(32.5, 97.5)));
  }

  @Test
  public void innerPathArrowsAndPathHelpers() {
    // the inner calculator alone runs straight through the bends
    List straight = points(edge(false).getPath());
    // Border point, both bends and border point.
    assertEquals(4, straight.size());
    assertPoint(30, 100, straight.get(1));
    // a target arrow leaves its length free at the end, for smoothed paths too
    GenericEdgeRealizer r = edge(true);
    r.setTargetArrow(Arrow.STANDARD);
    List pts = points(r.getPath());
    // The arrow leaves its length free: 185 - 10 = 175.
    assertPoint(200, 175, pts.get(pts.size() - 1));
    // without bends nothing is smoothed
    r.clearPoints();
    r.getSourceRealizer().setCenter(200, 0);
    pts = points(r.getPath());
    assertEquals(2, pts.size());
    // The source is now centred at (200,0) and is 40 high, so the path leaves at y = 20.
    assertPoint(200, 20, pts.get(0));
    try {
      // A null inner calculator makes calculatePath throw.
      new SmoothBendsPathCalculator(null).calculatePath(r, r.bends, new GeneralPath(), new Point2D.Double(),
          new Point2D.Double());
      fail();
    } catch (IllegalStateException expected) {
    }

    // arc path: the circle through the source centre with the first bend opposite, cut where it
    // leaves the source
    r = edge(false);
    GeneralPath arc = new GeneralPath();
    Point2D.Double sp = new Point2D.Double();
    PathSmoother.buildArcPath(r, arc, sp, new Point2D.Double());
    pts = points(arc);
    assertPoint(sp.x, sp.y, pts.get(0));
    assertEquals(0, sp.x, 1e-3);
    for (int i = 0; i < pts.size(); i++) {
      // Source centre (30,20) and bend (30,100) lie opposite each other on a circle of radius 40
      // around (30,60).
      assertEquals(40, ((Point2D) pts.get(i)).distance(30, 60), 0.5);
    }
    // reversing, and the segment test against a rectangle
    List rev = points(PathSmoother.reversePath(r.getPath()));
    // The reversed path starts at the target end.
    assertPoint(200, 185, rev.get(0));
    assertPoint(30, 40, rev.get(3));
    Rectangle2D box = new Rectangle2D.Double(0, 0, 10, 10);
    // The segment from (-5,5) to (15,6) crosses the box; the one from (-5,20) to (15,21) runs
    // below it.
    assertTrue(PathSmoother.segmentIntersectsRect(box, -5, 5, 15, 6));
    assertFalse(PathSmoother.segmentIntersectsRect(box, -5, 20, 15, 21));
  }
}
