package y.layout;

import y.geom.YPoint;

/**
 * The path of an edge: its bends in absolute coordinates, and its source and target ports as
 * offsets from the centres of the end nodes.
 */
public interface EdgeLayout {
  /**
   * Returns the number of bends.
   */
  int pointCount();

  /**
   * Returns the bend at the given index.
   */
  YPoint getPoint(int index);

  /**
   * Moves the bend at the given index to (x, y).
   */
  void setPoint(int index, double x, double y);

  /**
   * Appends a bend at (x, y).
   */
  void addPoint(double x, double y);

  /**
   * Removes all bends.
   */
  void clearPoints();

  /**
   * Returns the source port as an offset from the source node's centre.
   */
  YPoint getSourcePoint();

  /**
   * Returns the target port as an offset from the target node's centre.
   */
  YPoint getTargetPoint();

  /**
   * Sets the source port as an offset from the source node's centre.
   */
  void setSourcePoint(YPoint p);

  /**
   * Sets the target port as an offset from the target node's centre.
   */
  void setTargetPoint(YPoint p);
}
