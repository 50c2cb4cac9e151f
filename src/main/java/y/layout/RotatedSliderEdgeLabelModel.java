package y.layout;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YPointPath;

/**
 * An edge label model that slides the label along a segment of the edge path (clipped at the node
 * boxes). Mode 0 centres the label on the edge, mode 1 puts it on either side and mode 2 on one
 * side only, at the set distance. With auto rotation the label turns with its segment; the angle
 * (radians) is added to that.
 */
public class RotatedSliderEdgeLabelModel implements EdgeLabelModel {
  /**
   * Five ratios give five candidates per segment, or ten in mode 1. Ratio 1 on one segment and
   * ratio 0 on the next share a point.
   */
  private static final double[] RATIOS = {0, 0.25, 0.5, 0.75, 1};

  private byte mode;
  private double distance;
  private boolean autoRotation;
  private double angle;
  private boolean distanceRelativeToEdge;

  /**
   * Creates a model of the given mode: 0 centre, 1 both sides, 2 one side.
   */
  public RotatedSliderEdgeLabelModel(byte mode) {
    this.mode = mode;
  }

  /**
   * Sets the gap between the edge and the label in the side modes.
   */
  public void setDistance(double distance) {
    this.distance = distance;
  }

  /**
   * Sets whether the label turns with its segment.
   */
  public void setAutoRotationEnabled(boolean enabled) {
    this.autoRotation = enabled;
  }

  /**
   * Sets the label's rotation in radians, added to the segment's when auto rotation is on.
   */
  public void setAngle(double angle) {
    this.angle = angle;
  }

  /**
   * Sets whether the sides are left and right of the edge's direction (true) or above and below
   * it on the screen (false).
   */
  public void setDistanceRelativeToEdge(boolean relative) {
    this.distanceRelativeToEdge = relative;
  }

  /**
   * Returns the middle of the first segment on the default side.
   */
  public Object getDefaultParameter() {
    return new ModelParameter(0, 0.5, false);
  }

  /**
   * Returns the parameter for the point of the path nearest to the box's centre, on the side the
   * centre lies on.
   */
  public Object createModelParameter(OrientedRectangle box, EdgeLayout edge, NodeLayout source, NodeLayout target) {
    YPoint[] path = path(edge, source, target);
    YPoint c = box.getCenter();
    int bestSegment = 0;
    double bestRatio = 0;
    double bestDist = Double.MAX_VALUE;
    for (int i = 0; i + 1 < path.length; i++) {
      double dx = path[i + 1].x - path[i].x;
      double dy = path[i + 1].y - path[i].y;
      double len2 = dx * dx + dy * dy;
      // Projection of the centre onto the segment, clamped to [0, 1]; a segment of zero length
      // uses its start.
      double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((c.x - path[i].x) * dx + (c.y - path[i].y) * dy) / len2));
      double dist = YPoint.distance(c.x, c.y, path[i].x + t * dx, path[i].y + t * dy);
      // Strict comparison keeps the first of equally near segments.
      if (dist < bestDist) {
        bestDist = dist;
        bestSegment = i;
        bestRatio = t;
      }
    }
    boolean inverted = false;
    // Only mode 1 records a side. Mode 2 always uses the default side, and mode 0 puts the label
    // on the edge.
    if (mode == 1) {
      YPoint a = path[bestSegment];
      YPoint b = path[bestSegment + 1];
      double[] n = normal(a, b, distanceRelativeToEdge);
      double qx = a.x + bestRatio * (b.x - a.x);
      double qy = a.y + bestRatio * (b.y - a.y);
      // A negative projection onto the default normal means the centre lies on the other side.
      inverted = (c.x - qx) * n[0] + (c.y - qy) * n[1] < 0;
    }
    return new ModelParameter(bestSegment, bestRatio, inverted);
  }

  /**
   * Returns the box of the given size placed by the parameter. A negative segment counts from the
   * end; segments out of range are clamped.
   */
  public OrientedRectangle getLabelPlacement(YDimension size, EdgeLayout edge, NodeLayout source, NodeLayout target, Object param) {
    ModelParameter p = (ModelParameter) param;
    YPoint[] path = path(edge, source, target);
    int segments = path.length - 1;
    // -1 is the last segment: 4 points give 3 segments, so -1 becomes 2.
    int seg = p.segment < 0 ? segments + p.segment : p.segment;
    // path() returns at least two points, so there is at least one segment and the clamp bounds
    // are valid.
    seg = Math.max(0, Math.min(segments - 1, seg));
    YPoint a = path[seg];
    YPoint b = path[seg + 1];
    OrientedRectangle r = orient(size, a, b, autoRotation, angle);
    double cx = a.x + p.ratio * (b.x - a.x);
    double cy = a.y + p.ratio * (b.y - a.y);
    if (mode != 0) {
      double[] n = normal(a, b, distanceRelativeToEdge);
      // The side flag only counts in mode 1; mode 2 ignores it.
      double sign = mode == 1 && p.invertingSign ? -1 : 1;
      // Half the box's extent along the normal is added, so distance is the gap from the edge to
      // the box.
      double offset = distance + extent(r, n[0], n[1]);
      cx += sign * n[0] * offset;
      cy += sign * n[1] * offset;
    }
    r.setCenter(cx, cy);
    return r;
  }

  /**
   * Returns candidates at five ratios on every segment, on both sides in mode 1.
   */
  public YList getLabelCandidates(EdgeLabelLayout label, EdgeLayout edge, NodeLayout source, NodeLayout target) {
    YList result = new YList();
    YDimension size = label.getOrientedBox().getSize();
    int segments = path(edge, source, target).length - 1;
    for (int i = 0; i < segments; i++) {
      for (int j = 0; j < RATIOS.length; j++) {
        for (int side = 0; side < (mode == 1 ? 2 : 1); side++) {
          ModelParameter p = new ModelParameter(i, RATIOS[j], side == 1);
          result.add(new EdgeLabelCandidate(getLabelPlacement(size, edge, source, target, p), p, label, false));
        }
      }
    }
    return result;
  }

  /**
   * The absolute edge path clipped at the node boxes; when nothing is left, the two absolute
   * ports.
   */
  static YPoint[] path(EdgeLayout edge, NodeLayout source, NodeLayout target) {
    YPointPath clipped = LayoutTool.getEdgeClippedOnBB(edge, source, target, 0);
    if (clipped.length() >= 2) {
      return clipped.toArray();
    }
    // The fallback uses the node centre plus the relative port offset. A node at (10,20) of size
    // 40x30 with port (5,0) gives (35,35).
    return new YPoint[]{
        new YPoint(source.getX() + source.getWidth() / 2 + edge.getSourcePoint().x,
            source.getY() + source.getHeight() / 2 + edge.getSourcePoint().y),
        new YPoint(target.getX() + target.getWidth() / 2 + edge.getTargetPoint().x,
            target.getY() + target.getHeight() / 2 + edge.getTargetPoint().y)};
  }

  /**
   * Returns the unit direction from a to b, (1,0) when they coincide.
   */
  static double[] direction(YPoint a, YPoint b) {
    double dx = b.x - a.x;
    double dy = b.y - a.y;
    double len = Math.sqrt(dx * dx + dy * dy);
    // The fallback (1,0) avoids a division by zero for coinciding points.
    return len == 0 ? new double[]{1, 0} : new double[]{dx / len, dy / len};
  }

  /**
   * Returns the unit normal of the default side: left of the direction a to b (relative), or
   * else the one pointing up on the screen (left for vertical segments).
   */
  static double[] normal(YPoint a, YPoint b, boolean relative) {
    double[] d = direction(a, b);
    // (dy, -dx) is the left side of the direction in y-down screen coordinates; (1,0) gives
    // (0,-1).
    double nx = d[1];
    double ny = -d[0];
    // Flipped so that ny <= 0, and nx <= 0 when ny is 0. Direction (0,1) gives (1,0), which flips
    // to (-1,0).
    if (!relative && (ny > 0 || (ny == 0 && nx > 0))) {
      nx = -nx;
      ny = -ny;
    }
    return new double[]{nx, ny};
  }

  /**
   * Returns a box of the given size, turned along a to b (read left to right, or upward) when
   * auto rotation is on, then turned by angle.
   */
  static OrientedRectangle orient(YDimension size, YPoint a, YPoint b, boolean autoRotation, double angle) {
    OrientedRectangle r = new OrientedRectangle(0, 0, size.width, size.height);
    if (autoRotation) {
      double[] d = direction(a, b);
      // The direction is turned to point right, or up when vertical, so the text never reads
      // upside down.
      if (d[0] < 0 || (d[0] == 0 && d[1] > 0)) {
        d[0] = -d[0];
        d[1] = -d[1];
      }
      r.setUpVector(d[1], -d[0]);
    }
    // The angle is added after the auto rotation, and also when auto rotation is off.
    r.setAngle(r.getAngle() + angle);
    return r;
  }

  /**
   * Returns half the extent of the box along the unit vector (nx, ny).
   */
  static double extent(OrientedRectangle r, double nx, double ny) {
    // Projections of n on the box's up and width axes weight height and width. A 40x20 box gives
    // 10 with n along up and 20 with n across it.
    double up = Math.abs(nx * r.getUpX() + ny * r.getUpY());
    double right = Math.abs(-nx * r.getUpY() + ny * r.getUpX());
    return (up * r.getHeight() + right * r.getWidth()) / 2;
  }

  /**
   * A position on the path: the segment, the ratio along it, and whether the label is on the
   * other side.
   */
  public static class ModelParameter {
    private int segment;
    private double ratio;
    private boolean invertingSign;

    /**
     * Creates a parameter for the given segment, ratio and side.
     */
    public ModelParameter(int segment, double ratio, boolean invertingSign) {
      this.segment = segment;
      this.ratio = ratio;
      this.invertingSign = invertingSign;
    }
  }
}
