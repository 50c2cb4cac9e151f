package y.geom;

/**
 * An immutable polyline given by its points.
 */
public class YPointPath {

  private final YPoint[] points;

  /**
   * Creates a path through the given points; the array is copied.
   */
  public YPointPath(YPoint[] points) {
    // The clone is shallow, so the YPoint objects are shared; changes to the caller's array do not
    // reach the path.
    this.points = points.clone();
  }

  /**
   * Returns the number of points.
   */
  public int length() {
    return points.length;
  }

  /**
   * Returns the first point, or null if the path is empty.
   */
  public YPoint getFirst() {
    return points.length == 0 ? null : points[0];
  }

  /**
   * Returns the last point, or null if the path is empty.
   */
  public YPoint getLast() {
    return points.length == 0 ? null : points[points.length - 1];
  }

  /**
   * Returns the segment from point i to point i+1, or null if there is no such segment.
   */
  public LineSegment getLineSegment(int i) {
    // The last point has no successor, so a path with fewer than two points never returns a
    // segment.
    if (i < 0 || i + 1 >= points.length) return null;
    return new LineSegment(points[i], points[i + 1]);
  }

  /**
   * Returns a copy of the points.
   */
  public YPoint[] toArray() {
    // The caller gets a copy, so it cannot change the path's array.
    return points.clone();
  }

  /**
   * Returns the sum of the segment lengths.
   */
  public double calculateLength() {
    double l = 0;
    for (int i = 1; i < points.length; i++) {
      l += YPoint.distance(points[i - 1], points[i]);
    }
    return l;
  }

  /**
   * Returns the path with the points in reverse order.
   */
  public YPointPath createReverse() {
    YPoint[] r = new YPoint[points.length];
    for (int i = 0; i < r.length; i++) {
      r[i] = points[points.length - 1 - i];
    }
    // The constructor copies this array once more.
    return new YPointPath(r);
  }

  /**
   * Returns a cursor over the points, first to last.
   */
  public YPointCursor points() {
    return new YPointCursor() {
      private int i;

      public boolean ok() {
        // current() and point() past the end throw ArrayIndexOutOfBoundsException.
        return i < points.length;
      }

      public void next() {
        i++;
      }

      public Object current() {
        return points[i];
      }

      public YPoint point() {
        return points[i];
      }
    };
  }

  /**
   * Returns a cursor over the segments between consecutive points, first to last.
   */
  public YLineSegmentCursor lineSegments() {
    return new YLineSegmentCursor() {
      private int i;

      public boolean ok() {
        // n points give n-1 segments, and none for fewer than two points.
        return i + 1 < points.length;
      }

      public void next() {
        i++;
      }

      public Object current() {
        return lineSegment();
      }

      public LineSegment lineSegment() {
        // Each call makes a new LineSegment.
        return new LineSegment(points[i], points[i + 1]);
      }
    };
  }

  /**
   * Returns the points as "[p0, p1, ...]".
   */
  public String toString() {
    return java.util.Arrays.asList(points).toString();
  }
}
