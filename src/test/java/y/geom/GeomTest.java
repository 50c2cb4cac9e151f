/*
 * Pins down the sign, orientation and placement conventions of the geometry classes with small
 * cases whose answers can be checked by hand: orientation and in-circle signs, segment and line
 * crossings, vector angles, convex hull order, rotated rectangles, circle cuts, border line
 * distances and the box-pair sweep. Each test builds its own values and shares no state, and
 * coordinates are compared through assertPoint within EPS.
 */
package y.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import y.base.YList;

/**
 * Geometry rules the layout and label code rests on.
 */
public class GeomTest {

  /**
   * Tolerance for computed coordinates and angles; asserts that need an exact value pass 0
   * instead.
   */
  private static final double EPS = 1e-9;

  /**
   * Checks x and y separately, so a point reached by arithmetic, such as a centre through a square
   * root, still matches.
   */
  private static void assertPoint(double x, double y, YPoint p) {
    assertEquals(x, p.x, EPS);
    assertEquals(y, p.y, EPS);
  }

  @Test
  public void orientationAndCircleSigns() {
    YPoint a = new YPoint(0, 0);
    YPoint b = new YPoint(1, 0);
    YPoint c = new YPoint(0, 1);
    // The cross product of b - a = (1,0) and c - a = (0,1) is 1*1 - 0*0 = 1, so the turn a, b, c
    // gives 1 and swapping b and c gives -1.
    assertEquals(1, Geom.orientation(a, b, c));
    assertEquals(-1, Geom.orientation(a, c, b));
    assertTrue(Geom.leftTurn(a, b, c));
    assertTrue(Geom.collinear(a, b, new YPoint(5, 0)));
    // The circle through a, b and c has centre (0.5,0.5) and radius about 0.707; (0.4,0.4) lies
    // 0.14 from the centre (positive), (2,2) lies 2.12 away (negative) and (1,1) lies exactly on
    // it (zero).
    assertTrue(Geom.sideOfCircle(a, b, c, new YPoint(0.4, 0.4)) > 0);
    assertTrue(Geom.sideOfCircle(a, b, c, new YPoint(2, 2)) < 0);
    assertEquals(0, Geom.sideOfCircle(a, b, c, new YPoint(1, 1)), EPS);
  }

  @Test
  public void segmentIntersectionAndLineCrossing() {
    LineSegment h = new LineSegment(new YPoint(0, 5), new YPoint(10, 5));
    assertPoint(3, 5, LineSegment.getIntersection(h,
        new LineSegment(new YPoint(3, 0), new YPoint(3, 10))));
    // touching at an end point counts
    assertPoint(10, 5, LineSegment.getIntersection(h,
        new LineSegment(new YPoint(10, 5), new YPoint(12, 0))));
    // The line x = 11 would cross y = 5, but only beyond h's end at x = 10, so the segments do not
    // meet.
    assertNull(LineSegment.getIntersection(h,
        new LineSegment(new YPoint(11, 0), new YPoint(11, 10))));
    assertNull(LineSegment.getIntersection(h,
        new LineSegment(new YPoint(0, 6), new YPoint(10, 6))));
    assertTrue(h.contains(new YPoint(4, 5)));
    assertFalse(h.contains(new YPoint(11, 5)));
    // This rectangle spans x 9 to 14 and y 0 to 5, so h's stretch from x 9 to 10 runs along its
    // lower border and counts; the second one starts at x 11, past h's end.
    assertTrue(h.intersects(new YRectangle(9, 0, 5, 5)));
    assertFalse(h.intersects(new YRectangle(11, 0, 5, 10)));

    AffineLine diagonal = new AffineLine(new YPoint(0, 0), new YVector(1, 1));
    assertPoint(2, 2, AffineLine.getCrossing(diagonal,
        new AffineLine(new YPoint(2, 7), new YVector(0, 1))));
    // Direction (-2,-2) is parallel to (1,1) and the line is offset by 1, so there is no crossing.
    assertNull(AffineLine.getCrossing(diagonal,
        new AffineLine(new YPoint(0, 1), new YVector(-2, -2))));
    // As an unbounded line, h is y = 5, which meets the diagonal at (5,5).
    assertPoint(5, 5, AffineLine.getCrossing(diagonal, h.toAffineLine()));
  }

  @Test
  public void vectorConventions() {
    // The vector from two points is the first minus the second: (3-1, 4-1) = (2,3).
    YVector v = new YVector(new YPoint(3, 4), new YPoint(1, 1));
    assertEquals(2, v.getX(), EPS);
    assertEquals(3, v.getY(), EPS);
    YVector o = YVector.orthoNormal(new YVector(2, 0));
    assertEquals(0, o.getX(), EPS);
    assertEquals(1, o.getY(), EPS);
    // measured from the first to the second vector, clockwise on the screen, in [0, 2*PI)
    assertEquals(Math.PI / 2, YVector.angle(new YVector(0, -1), new YVector(1, 0)), EPS);
    // (0,1) points down on the screen, and turning clockwise from down to right takes three
    // quarters of a turn.
    assertEquals(3 * Math.PI / 2, YVector.angle(new YVector(0, 1), new YVector(1, 0)), EPS);
  }

  @Test
  public void convexHullStartsLeftmostAndGoesUpTheLeftSide() {
    YList pts = new YList();
    // Seven points: the four corners of a 2 by 2 square, (2,2) given twice, the inner point (1,1)
    // and (1,0) on the bottom side.
    double[] xy = {2, 0, 2, 2, 0, 0, 0, 2, 1, 1, 1, 0, 2, 2};
    for (int i = 0; i < xy.length; i += 2) {
      pts.add(new YPoint(xy[i], xy[i + 1]));
    }
    // The hull is copied into an ArrayList so equality is checked in order; duplicate, interior
    // and collinear points are absent.
    List hull = new ArrayList(Geom.calcConvexHull(pts));
    assertEquals(Arrays.asList(new YPoint[]{new YPoint(0, 0), new YPoint(0, 2),
        new YPoint(2, 2), new YPoint(2, 0)}), hull);
    // Computing the hull leaves the input list with all seven points.
    assertEquals(7, pts.size());
  }

  @Test
  public void orientedRectangleRotated() {
    OrientedRectangle upright = new OrientedRectangle(0, 10, 4, 2);
    // With the default up vector the anchor (0,10) is the lower left corner, so the 4 by 2 box
    // spans y 8 to 10 and its centre is (2,9).
    assertPoint(2, 9, upright.getCenter());
    assertEquals(new YRectangle(0, 8, 4, 2), upright.getBoundingBox());

    // up vector (-1,0): the width runs upwards on the screen from the anchor
    OrientedRectangle r = new OrientedRectangle(10, 10, 4, 2, -2, 0);
    assertEquals(Math.PI / 2, r.getAngle(), EPS);
    // From the anchor the corners go 2 along the up vector to (8,10), then 4 across to (8,6) and
    // back to (10,6).
    YPoint[] c = OrientedRectangle.calcPoints(r);
    assertPoint(10, 10, c[0]);
    assertPoint(8, 10, c[1]);
    assertPoint(8, 6, c[2]);
    assertPoint(10, 6, c[3]);
    assertPoint(9, 8, r.getCenter());
    // setCenter keeps the anchor's offset from the centre, (10-9, 10-8) = (1,2), so centre (0,0)
    // gives anchor (1,2); the next line puts r back.
    r.setCenter(0, 0);
    assertPoint(1, 2, r.getAnchor());
    r.setCenter(9, 8);

    OrientedRectangle s = new OrientedRectangle(upright);
    s.setAngle(Math.PI / 2);
    assertEquals(-1, s.getUpX(), EPS);
    assertEquals(0, s.getUpY(), EPS);
    s.setCenter(9, 8);
    // Rotated to PI/2 and centred at (9,8), the copy covers exactly the corners of r.
    assertTrue(OrientedRectangle.contains(r, s, EPS));
    // Moved 0.5 in x the copy sticks out 0.5 beyond r, so a tolerance of 0.1 fails and 0.5 passes.
    assertFalse(OrientedRectangle.contains(r, s.getMovedInstance(0.5, 0), 0.1));
    assertTrue(OrientedRectangle.contains(r, s.getMovedInstance(0.5, 0), 0.5));

    assertTrue(OrientedRectangle.intersects(r,
        new LineSegment(new YPoint(0, 7), new YPoint(20, 7)), 0));
    // r spans x 8 to 10 and y 6 to 10; the line x = 11 passes 1 away, so it only counts with a
    // tolerance of 1.
    assertFalse(OrientedRectangle.intersects(r,
        new LineSegment(new YPoint(11, 0), new YPoint(11, 20)), 0));
    assertTrue(OrientedRectangle.intersects(r,
        new LineSegment(new YPoint(11, 0), new YPoint(11, 20)), 1));
    assertTrue(OrientedRectangle.intersects(r, new YRectangle(9.5, 5, 3, 3), 0));
    // This rectangle starts at x 11, 1 from r, which a tolerance of 0.5 does not bridge.
    assertFalse(OrientedRectangle.intersects(r, new YRectangle(11, 5, 3, 3), 0.5));

    // a 45 degree box: its bounding box touches the YRectangle, the box itself does not
    OrientedRectangle d = new OrientedRectangle(0, 0, 2, 2, 1, 1);
    YRectangle bb = d.getBoundingBox();
    // The test rectangle overlaps only the far corner of the bounding box by 0.2, where the
    // rotated box leaves empty space.
    assertFalse(OrientedRectangle.intersects(d,
        new YRectangle(bb.x + bb.width - 0.2, bb.y + bb.height - 0.2, 1, 1), 0));
  }

  @Test
  public void circleThroughThreePointsAndItsCuts() {
    // The three points lie 5 from the origin, which gives the centre and radius.
    YCircle c = new YCircle(new YPoint(0, 5), new YPoint(5, 0), new YPoint(0, -5));
    assertPoint(0, 0, c.getCenter());
    assertEquals(5, c.getRadius(), EPS);
    // getXCut takes a y value and returns the two points on that horizontal line in increasing x:
    // 3-4-5 triangles give (-4,3) and (4,3).
    YPoint[] h = c.getXCut(3);
    assertPoint(-4, 3, h[0]);
    assertPoint(4, 3, h[1]);
    // getYCut takes an x value and returns the points on that vertical line in increasing y.
    YPoint[] v = c.getYCut(-4);
    assertPoint(-4, -3, v[0]);
    assertPoint(-4, 3, v[1]);
    // x = 5 touches the circle in one point; y = 6 misses it and yields null.
    assertEquals(1, c.getYCut(5).length);
    assertNull(c.getXCut(6));
  }

  @Test
  public void borderLineDistanceOverSharedRange() {
    BorderLine up = new BorderLine();
    up.setMaxValue(0, 10, 5);
    up.setMaxValue(5, 20, 3);
    // After these calls up is 5 on [0,8], 9 on [8,12] and 3 on [12,20]; a later, lower value does
    // not lower an earlier segment.
    up.setMaxValue(8, 12, 9);
    BorderLine down = new BorderLine();
    down.setMaxValue(10, 30, 12);
    // shared range [10,20]: up is 9 on [10,12], 3 on [12,20]
    assertEquals(3, up.getDistanceTo(down), EPS);
    // Measured the other way, the distance is the smallest up minus down over the shared range: 3
    // - 12 = -9 on [12,20].
    assertEquals(-9, down.getDistanceTo(up), EPS);
    // The copy is independent: raising up afterwards leaves the copy's distance at 3.
    BorderLine copy = up.createCopy(false, false);
    up.setMaxValue(0, 30, 100);
    assertEquals(3, copy.getDistanceTo(down), EPS);
    // An empty border line shares no range with down, which yields Double.MAX_VALUE.
    assertEquals(Double.MAX_VALUE, new BorderLine().getDistanceTo(down), 0);
  }

  @Test
  public void intersectionAlgorithmReportsBoxPairs() {
    YList objects = new YList();
    objects.add(new YRectangle(0, 0, 10, 10));
    objects.add(new LineSegment(new YPoint(10, 5), new YPoint(20, 5)));
    objects.add(new YRectangle(30, 30, 1, 1));
    final List pairs = new ArrayList();
    // The segment touches the first rectangle's right side at (10,5) and the small rectangle lies
    // far off, so the handler runs once, with the two objects in list order.
    IntersectionAlgorithm.intersect(objects, new IntersectionAlgorithm.IntersectionHandler() {
      public void checkIntersection(Object a, Object b) {
        pairs.add(a);
        pairs.add(b);
      }
    });
    assertEquals(Arrays.asList(new Object[]{objects.get(0), objects.get(1)}), pairs);
  }
}
