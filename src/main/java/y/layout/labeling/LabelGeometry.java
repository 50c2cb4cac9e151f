package y.layout.labeling;

import y.geom.YRectangle;

/**
 * Geometric helpers for label placement.
 */
class LabelGeometry {

  private LabelGeometry() {
  }

  /**
   * Returns the Euclidean distance between the two axis-parallel rectangles, i.e. the length of
   * the shortest segment joining them; 0 if they touch or overlap.
   */
  static double distance(YRectangle r1, YRectangle r2) {
    // A gap is 0 when the ranges overlap. x 0..10 against 13..20 and y 0..10 against 14..20 give
    // dx 3, dy 4, distance 5.
    double dx = Math.max(0, Math.max(r1.x - (r2.x + r2.width), r2.x - (r1.x + r1.width)));
    double dy = Math.max(0, Math.max(r1.y - (r2.y + r2.height), r2.y - (r1.y + r1.height)));
    return Math.sqrt(dx * dx + dy * dy);
  }
}
