package y.view;

import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * Measures how far apart a node box and a label box are.
 */
class OverlapMeter {
  private OverlapMeter() {
  }

  /**
   * Returns the gap between the two boxes: their distance when they are apart, else the
   * negative depth by which they overlap, the shortest move that would part them. Touching
   * boxes give 0.
   */
  static double getDistance(YRectangle node, OrientedRectangle label) {
    YPoint[] a = new YPoint[] {new YPoint(node.x, node.y), new YPoint(node.x + node.width, node.y),
        new YPoint(node.x + node.width, node.y + node.height), new YPoint(node.x, node.y + node.height)};
    YPoint[] b = OrientedRectangle.calcPoints(label);
    // Separating-axis test: for two rectangles, the two axes of the node and the two of the label
    // are the only candidate axes.
    double[][] axes = new double[][] {{1, 0}, {0, 1}, {label.getUpX(), label.getUpY()},
        {-label.getUpY(), label.getUpX()}};
    double depth = Double.MAX_VALUE;
    for (int i = 0; i < axes.length; i++) {
      double overlap = Math.min(max(a, axes[i]), max(b, axes[i])) - Math.max(min(a, axes[i]), min(b, axes[i]));
      // A gap on any one axis means the boxes are apart. Their distance is then the least
      // corner-to-side distance, checked in both directions.
      if (overlap < 0) {
        return Math.min(polygonDistance(a, b), polygonDistance(b, a));
      }
      // The smallest overlap over all axes is the depth. Example: x ranges 0 to 10 and 8 to 20
      // overlap by 2.
      depth = Math.min(depth, overlap);
    }
    return -depth;
  }

  private static double min(YPoint[] p, double[] axis) {
    double m = Double.MAX_VALUE;
    for (int i = 0; i < p.length; i++) {
      m = Math.min(m, p[i].x * axis[0] + p[i].y * axis[1]);
    }
    return m;
  }

  private static double max(YPoint[] p, double[] axis) {
    double m = -Double.MAX_VALUE;
    for (int i = 0; i < p.length; i++) {
      m = Math.max(m, p[i].x * axis[0] + p[i].y * axis[1]);
    }
    return m;
  }

  // the least distance from a corner of p to a side of q
  private static double polygonDistance(YPoint[] p, YPoint[] q) {
    double d = Double.MAX_VALUE;
    for (int i = 0; i < p.length; i++) {
      for (int j = 0; j < q.length; j++) {
        // (j + 1) % length joins the last corner back to the first.
        d = Math.min(d, segmentDistance(p[i], q[j], q[(j + 1) % q.length]));
      }
    }
    return d;
  }

  private static double segmentDistance(YPoint p, YPoint s, YPoint t) {
    double dx = t.x - s.x;
    double dy = t.y - s.y;
    double l = dx * dx + dy * dy;
    // u is clamped to 0..1 so that the nearest point stays on the side; a zero-length side falls
    // back to its start point.
    double u = l == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - s.x) * dx + (p.y - s.y) * dy) / l));
    return YPoint.distance(p.x, p.y, s.x + u * dx, s.y + u * dy);
  }
}
