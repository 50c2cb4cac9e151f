package layout.circular;

import y.geom.YRectangle;

/**
 * Helpers for axis-parallel rectangles used by the circular layouter.
 */
class RectangleUtils {
  private RectangleUtils() {
  }

  /**
   * Returns the euclidean gap between the two rectangles, or 0 if they touch or overlap.
   */
  static double distance(YRectangle r1, YRectangle r2) {
    // Each term is positive only when one box lies wholly beside the other; overlapping spans give
    // a negative value, which is clamped to 0. Example: x spans 0..10 and 15..20 give dx 5.
    double dx = Math.max(0, Math.max(r1.getX() - (r2.getX() + r2.getWidth()),
        r2.getX() - (r1.getX() + r1.getWidth())));
    double dy = Math.max(0, Math.max(r1.getY() - (r2.getY() + r2.getHeight()),
        r2.getY() - (r1.getY() + r1.getHeight())));
    return Math.sqrt(dx * dx + dy * dy);
  }

  /**
   * Returns the smallest rectangle that contains both rectangles; if the first one is null, the
   * second one is returned.
   */
  static YRectangle union(YRectangle r1, YRectangle r2) {
    // A null first rectangle starts a running union.
    if (r1 == null) {
      return r2;
    }
    double x1 = Math.min(r1.getX(), r2.getX());
    double y1 = Math.min(r1.getY(), r2.getY());
    double x2 = Math.max(r1.getX() + r1.getWidth(), r2.getX() + r2.getWidth());
    double y2 = Math.max(r1.getY() + r1.getHeight(), r2.getY() + r2.getHeight());
    return new YRectangle(x1, y1, x2 - x1, y2 - y1);
  }
}
