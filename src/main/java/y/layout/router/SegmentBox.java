package y.layout.router;

import java.awt.geom.Rectangle2D;

/**
 * Orthogonal segment, kept as the degenerate box spanned by its two end points.
 */
class SegmentBox extends Rectangle2D.Double {
  /**
   * Creates the segment from (x1, y1) to (x2, y2); the end points may come in either order.
   */
  SegmentBox(double x1, double y1, double x2, double y2) {
    // Example: (5, 2) to (1, 2) gives x 1, width 4 and height 0.
    super(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
  }
}
