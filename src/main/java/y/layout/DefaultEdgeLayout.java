package y.layout;

import java.util.ArrayList;

import y.geom.YPoint;

/**
 * An EdgeLayout that keeps its bends in a list. Both ports start at the node centres.
 */
public class DefaultEdgeLayout implements EdgeLayout {
  /**
   * Bends in path order from source to target, each a YPoint.
   */
  private ArrayList points = new ArrayList();
  /**
   * Offsets of (0, 0) put both ports on the node centres.
   */
  private YPoint sourcePoint = new YPoint(0, 0);
  private YPoint targetPoint = new YPoint(0, 0);

  /**
   * Creates a straight edge between the node centres.
   */
  public DefaultEdgeLayout() {
  }

  /**
   * Creates a copy of the given layout: its bends and ports.
   */
  public DefaultEdgeLayout(EdgeLayout el) {
    // Keeps the point objects el returns and makes no new YPoint for them. The ports below are
    // taken the same way.
    for (int i = 0; i < el.pointCount(); i++) {
      points.add(el.getPoint(i));
    }
    sourcePoint = el.getSourcePoint();
    targetPoint = el.getTargetPoint();
  }

  /**
   * Returns the number of bends.
   */
  public int pointCount() {
    return points.size();
  }

  /**
   * Returns the bend at the given index.
   */
  public YPoint getPoint(int index) {
    return (YPoint) points.get(index);
  }

  /**
   * Moves the bend at the given index to (x, y).
   */
  public void setPoint(int index, double x, double y) {
    // A new YPoint replaces the old one, so a point got earlier from getPoint keeps its old
    // coordinates. The index must lie in 0..pointCount()-1, or ArrayList throws
    // IndexOutOfBoundsException.
    points.set(index, new YPoint(x, y));
  }

  /**
   * Appends a bend at (x, y).
   */
  public void addPoint(double x, double y) {
    points.add(new YPoint(x, y));
  }

  /**
   * Removes all bends.
   */
  public void clearPoints() {
    points.clear();
  }

  /**
   * Returns the source port as an offset from the source node's centre.
   */
  public YPoint getSourcePoint() {
    return sourcePoint;
  }

  /**
   * Returns the target port as an offset from the target node's centre.
   */
  public YPoint getTargetPoint() {
    return targetPoint;
  }

  /**
   * Sets the source port as an offset from the source node's centre.
   */
  public void setSourcePoint(YPoint p) {
    sourcePoint = p;
  }

  /**
   * Sets the target port as an offset from the target node's centre.
   */
  public void setTargetPoint(YPoint p) {
    targetPoint = p;
  }
}
