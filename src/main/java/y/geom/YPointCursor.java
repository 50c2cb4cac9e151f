package y.geom;

import y.base.YCursor;

/**
 * A cursor over points.
 */
public interface YPointCursor extends YCursor {
  /**
   * Returns the point the cursor points to.
   */
  YPoint point();
}
