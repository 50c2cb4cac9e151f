package y.geom;

import y.base.YCursor;

/**
 * A cursor over line segments.
 */
public interface YLineSegmentCursor extends YCursor {
  /**
   * Returns the segment the cursor points to.
   */
  LineSegment lineSegment();
}
