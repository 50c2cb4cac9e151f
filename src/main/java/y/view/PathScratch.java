package y.view;

import java.awt.geom.Point2D;

/**
 * A per-thread holder of scratch objects that the path helpers reuse instead of allocating
 * new ones on every call.
 */
final class PathScratch {
  /**
   * Each thread gets its own holder, so helpers on different threads never share a point.
   */
  private static final ThreadLocal HOLDERS = new ThreadLocal() {
    protected Object initialValue() {
      return new PathScratch();
    }
  };

  /**
   * A scratch point; its content is only valid until the next use by the same thread.
   */
  final Point2D.Double point = new Point2D.Double();

  private PathScratch() {
  }

  /**
   * Returns the holder of the calling thread.
   */
  static PathScratch get() {
    return (PathScratch) HOLDERS.get();
  }
}
