package y.geom;

import y.base.YList;

/**
 * Finds the pairs of plane objects whose bounding boxes meet.
 */
public class IntersectionAlgorithm {

  private IntersectionAlgorithm() {
  }

  /**
   * Receives the pairs found by {@link IntersectionAlgorithm#intersect(YList, IntersectionHandler)}.
   */
  public interface IntersectionHandler {
    /**
     * Called once for each pair of objects whose bounding boxes meet.
     */
    void checkIntersection(Object a, Object b);
  }

  /**
   * Calls the handler once for every pair of PlaneObjects in the list whose bounding boxes
   * have a point in common (touching borders count), the earlier object of the list first.
   */
  public static void intersect(YList objects, IntersectionHandler handler) {
    // Each bounding box is computed once rather than per pair; an element that is not a
    // PlaneObject throws ClassCastException here.
    Object[] o = objects.toArray();
    YRectangle[] r = new YRectangle[o.length];
    for (int i = 0; i < o.length; i++) {
      r[i] = ((PlaneObject) o[i]).getBoundingBox();
    }
    for (int i = 0; i < o.length; i++) {
      // Starting at i+1 reports each pair once, with the earlier object first; the cost grows with
      // the square of the count.
      for (int j = i + 1; j < o.length; j++) {
        YRectangle a = r[i];
        YRectangle b = r[j];
        // The tests use <=, so boxes that only touch, and boxes of zero width or height, count as
        // meeting.
        if (a.x <= b.x + b.width && b.x <= a.x + a.width
            && a.y <= b.y + b.height && b.y <= a.y + a.height) {
          handler.checkIntersection(o[i], o[j]);
        }
      }
    }
  }
}
