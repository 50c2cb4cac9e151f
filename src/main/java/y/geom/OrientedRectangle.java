package y.geom;

/**
 * A rectangle that may be rotated. It is given by its anchor, its size and its up vector.
 * <p>
 * Seen in the frame of the up vector, the box lies above and to the right of the anchor: the
 * anchor is the lower-left corner, the height runs along the up vector and the width along the
 * direction to the right of it, (-upY, upX). The default up vector (0,-1) points up on the
 * screen (y axis pointing down), so the box of <code>new OrientedRectangle(x, y, w, h)</code>
 * covers [x, x+w] x [y-h, y]. The angle is the rotation of the up vector away from (0,-1),
 * counterclockwise on the screen: angle PI/2 gives the up vector (-1,0).
 */
public class OrientedRectangle {

  private double anchorX;
  private double anchorY;
  private double width;
  private double height;
  private double upX;
  private double upY;

  /**
   * Creates an upright rectangle with the given anchor and size.
   */
  public OrientedRectangle(double anchorX, double anchorY, double width, double height) {
    // The up vector (0,-1) gives angle 0.
    this(anchorX, anchorY, width, height, 0, -1);
  }

  /**
   * Creates a rectangle with the given anchor, size and up vector; the up vector is normalized.
   */
  public OrientedRectangle(double anchorX, double anchorY, double width, double height,
      double upX, double upY) {
    this.anchorX = anchorX;
    this.anchorY = anchorY;
    this.width = width;
    this.height = height;
    // A zero up vector gives NaN components here, because 0/0 is NaN.
    setUpVector(upX, upY);
  }

  /**
   * Creates an upright rectangle with the given anchor and size.
   */
  public OrientedRectangle(YPoint anchor, YDimension size) {
    this(anchor.x, anchor.y, size.width, size.height);
  }

  /**
   * Creates a copy of the given rectangle.
   */
  public OrientedRectangle(OrientedRectangle r) {
    this.anchorX = r.anchorX;
    this.anchorY = r.anchorY;
    this.width = r.width;
    this.height = r.height;
    this.upX = r.upX;
    this.upY = r.upY;
  }

  /**
   * Returns the anchor, the lower-left corner in the frame of the up vector.
   */
  public YPoint getAnchor() {
    return new YPoint(anchorX, anchorY);
  }

  /**
   * Returns the x coordinate of the anchor.
   */
  public double getAnchorX() {
    return anchorX;
  }

  /**
   * Returns the y coordinate of the anchor.
   */
  public double getAnchorY() {
    return anchorY;
  }

  /**
   * Moves the rectangle so that its anchor is p.
   */
  public void setAnchor(YPoint p) {
    anchorX = p.x;
    anchorY = p.y;
  }

  /**
   * Returns the width, the extent perpendicular to the up vector.
   */
  public double getWidth() {
    return width;
  }

  /**
   * Returns the height, the extent along the up vector.
   */
  public double getHeight() {
    return height;
  }

  /**
   * Returns width and height.
   */
  public YDimension getSize() {
    return new YDimension(width, height);
  }

  /**
   * Sets width and height; the anchor stays.
   */
  public void setSize(YDimension size) {
    width = size.width;
    height = size.height;
  }

  /**
   * Returns the x component of the (unit) up vector.
   */
  public double getUpX() {
    return upX;
  }

  /**
   * Returns the y component of the (unit) up vector.
   */
  public double getUpY() {
    return upY;
  }

  /**
   * Sets the up vector, normalized to length 1; the anchor stays.
   */
  public void setUpVector(double upX, double upY) {
    double l = Math.sqrt(upX * upX + upY * upY);
    this.upX = upX / l;
    this.upY = upY / l;
  }

  /**
   * Returns the rotation angle in radians, in [0, 2*PI); see the class comment.
   */
  public double getAngle() {
    // The up vector (0,-1) gives atan2(0,1) = 0, and (-1,0) gives atan2(1,0) = PI/2.
    double a = Math.atan2(-upX, -upY);
    // atan2 returns (-PI,PI], which this shifts into [0,2*PI).
    if (a < 0) a += 2 * Math.PI;
    return a;
  }

  /**
   * Sets the up vector to (-sin(angle), -cos(angle)); the anchor stays.
   */
  public void setAngle(double angle) {
    // (sin, cos) already has length 1, so no normalizing is needed.
    upX = -Math.sin(angle);
    upY = -Math.cos(angle);
  }

  /**
   * Returns the center of the box.
   */
  public YPoint getCenter() {
    // The center is the anchor plus half the height along up and half the width along (-upY,upX).
    // For anchor (0,0), width 4, height 2 and up (0,-1) it is (2,-1).
    return new YPoint(anchorX + upX * height * 0.5 - upY * width * 0.5,
        anchorY + upY * height * 0.5 + upX * width * 0.5);
  }

  /**
   * Moves the rectangle so that its center is p.
   */
  public void setCenter(YPoint p) {
    setCenter(p.x, p.y);
  }

  /**
   * Moves the rectangle so that its center is (x,y).
   */
  public void setCenter(double x, double y) {
    // This inverts getCenter, so the size and the up vector stay the same.
    anchorX = x - upX * height * 0.5 + upY * width * 0.5;
    anchorY = y - upY * height * 0.5 - upX * width * 0.5;
  }

  /**
   * Moves the rectangle by (dx,dy).
   */
  public void moveBy(double dx, double dy) {
    anchorX += dx;
    anchorY += dy;
  }

  /**
   * Returns a copy moved by (dx,dy).
   */
  public OrientedRectangle getMovedInstance(double dx, double dy) {
    // The copy constructor takes the up vector as it is, without normalizing it again.
    OrientedRectangle r = new OrientedRectangle(this);
    r.moveBy(dx, dy);
    return r;
  }

  /**
   * Returns the smallest axis-parallel rectangle that contains the box.
   */
  public YRectangle getBoundingBox() {
    YPoint[] c = calcPoints(this);
    double minX = c[0].x;
    double minY = c[0].y;
    double maxX = minX;
    double maxY = minY;
    for (int i = 1; i < 4; i++) {
      minX = Math.min(minX, c[i].x);
      minY = Math.min(minY, c[i].y);
      maxX = Math.max(maxX, c[i].x);
      maxY = Math.max(maxY, c[i].y);
    }
    return new YRectangle(minX, minY, maxX - minX, maxY - minY);
  }

  /**
   * Returns the four corners, going around the box: the anchor (lower left), upper left, upper
   * right and lower right, in the frame of the up vector.
   */
  public static YPoint[] calcPoints(OrientedRectangle r) {
    // h is the height edge along up and w is the width edge along (-upY,upX); the corners are the
    // anchor plus sums of them.
    double hx = r.upX * r.height;
    double hy = r.upY * r.height;
    double wx = -r.upY * r.width;
    double wy = r.upX * r.width;
    return new YPoint[]{
        new YPoint(r.anchorX, r.anchorY),
        new YPoint(r.anchorX + hx, r.anchorY + hy),
        new YPoint(r.anchorX + hx + wx, r.anchorY + hy + wy),
        new YPoint(r.anchorX + wx, r.anchorY + wy)};
  }

  /**
   * Tests whether all corners of inner lie in outer enlarged by eps on every side.
   */
  public static boolean contains(OrientedRectangle outer, OrientedRectangle inner, double eps) {
    YPoint[] c = calcPoints(inner);
    for (int i = 0; i < 4; i++) {
      // In the frame of outer the box is [0,width] x [0,height], so eps can be added on each side
      // directly.
      double u = outer.toU(c[i].x, c[i].y);
      double v = outer.toV(c[i].x, c[i].y);
      if (u < -eps || u > outer.width + eps || v < -eps || v > outer.height + eps) {
        return false;
      }
    }
    return true;
  }

  /**
   * Tests whether the segment meets the box enlarged by eps on every side.
   */
  public static boolean intersects(OrientedRectangle r, LineSegment s, double eps) {
    // the segment in the frame of the box, clipped against the enlarged box
    YPoint a = s.getFirstEndPoint();
    YPoint b = s.getSecondEndPoint();
    // toU and toV only rotate and move, so distances and eps are the same in both frames.
    LineSegment local = new LineSegment(new YPoint(r.toU(a.x, a.y), r.toV(a.x, a.y)),
        new YPoint(r.toU(b.x, b.y), r.toV(b.x, b.y)));
    return local.intersects(new YRectangle(-eps, -eps, r.width + 2 * eps, r.height + 2 * eps));
  }

  /**
   * Tests whether the rectangle meets the box enlarged by eps on every side.
   */
  public static boolean intersects(OrientedRectangle r, YRectangle rect, double eps) {
    // separating axes: the axes of the box and the coordinate axes
    YRectangle bb = r.getBoundingBox();
    // The first separating axes are the coordinate axes, tested through the bounding box of r
    // enlarged by eps.
    if (bb.x + bb.width + eps < rect.x || bb.x - eps > rect.x + rect.width
        || bb.y + bb.height + eps < rect.y || bb.y - eps > rect.y + rect.height) {
      return false;
    }
    // These are the four corners of rect, projected below onto the axes of r.
    double[] xs = {rect.x, rect.x + rect.width, rect.x + rect.width, rect.x};
    double[] ys = {rect.y, rect.y, rect.y + rect.height, rect.y + rect.height};
    double minU = Double.MAX_VALUE;
    double maxU = -Double.MAX_VALUE;
    double minV = Double.MAX_VALUE;
    double maxV = -Double.MAX_VALUE;
    for (int i = 0; i < 4; i++) {
      double u = r.toU(xs[i], ys[i]);
      double v = r.toV(xs[i], ys[i]);
      minU = Math.min(minU, u);
      maxU = Math.max(maxU, u);
      minV = Math.min(minV, v);
      maxV = Math.max(maxV, v);
    }
    // The axes of r are the last ones; if rect overlaps r on all four axes, the two boxes meet.
    return maxU >= -eps && minU <= r.width + eps && maxV >= -eps && minV <= r.height + eps;
  }

  /**
   * Coordinate of (x,y) along the width direction, measured from the anchor.
   */
  private double toU(double x, double y) {
    // u is the dot product of (p - anchor) with (-upY,upX); it is a distance only while the up
    // vector has length 1.
    return (x - anchorX) * -upY + (y - anchorY) * upX;
  }

  /**
   * Coordinate of (x,y) along the up vector, measured from the anchor.
   */
  private double toV(double x, double y) {
    // v is the dot product of (p - anchor) with the up vector.
    return (x - anchorX) * upX + (y - anchorY) * upY;
  }

  /**
   * Returns anchor, size and up vector as text.
   */
  public String toString() {
    return "anchor=(" + anchorX + "," + anchorY + ") size=[" + width + "," + height
        + "] up=(" + upX + "," + upY + ")";
  }
}
