package y.view;

import java.awt.geom.Point2D;

/**
 * A per-thread holder of scratch objects that the path helpers reuse instead of allocating
 * new ones on every call.
 */
final class c {
  private static final ThreadLocal HOLDERS = new ThreadLocal() {
    protected Object initialValue() {
      return new c();
    }
  };

  /**
   * A scratch point; its content is only valid until the next use by the same thread.
   */
  final Point2D.Double d = new Point2D.Double();

  private c() {
  }

  /**
   * Returns the holder of the calling thread.
   */
  static c b() {
    return (c) HOLDERS.get();
  }
}
