/*
 * Fixes the edge rules of YRectangle: a point on the left or top border is inside and one on the
 * right or bottom border is not, rectangles that only share a border do not intersect, and a
 * rectangle is its own bounding box.
 */
package y.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The value rectangle: half-open containment, strict intersection, its own bounding box.
 */
public class YRectangleTest {

  @Test
  public void containsExcludesRightAndBottomBorder() {
    YRectangle r = new YRectangle(new YPoint(0, 0), new YDimension(10, 10));
    assertTrue(r.contains(new YPoint(0, 0)));
    assertTrue(r.contains(9.9, 9.9));
    assertFalse(r.contains(10, 0));
    assertFalse(r.contains(0, 10));
    // With true as the last argument the far corner (10,10) counts as inside.
    assertTrue(YRectangle.contains(0, 0, 10, 10, 10, 10, true));
    assertTrue(r.contains(new YRectangle(1, 1, 5, 5)));
    // Because the right and bottom borders are excluded, r does not contain itself.
    assertFalse(r.contains(r));
    assertEquals(new YPoint(0, 0), r.getLocation());
  }

  @Test
  public void intersectsIsStrictAndBoundingBoxIsTheRectangle() {
    YRectangle a = new YRectangle(0, 0, 10, 10);
    assertTrue(YRectangle.intersects(a, new YRectangle(9, 9, 5, 5)));
    assertFalse(YRectangle.intersects(a, new YRectangle(10, 0, 5, 5)));
    assertSame(a, a.getBoundingBox());
    assertEquals(new YRectangle(0, 0, 10, 10), a);
    // With equal x, y and width, the smaller height orders first.
    assertTrue(a.compareTo(new YRectangle(0, 0, 10, 11)) < 0);
  }
}
