package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.base.Edge;

/**
 * Places parallel segments (the channel parts of edges) side by side. Each segment covers a range
 * between two values; segments whose ranges overlap get different coordinates, stacked away from
 * the base in the direction given when the segment is created. Short segments are placed nearest
 * to the base, so they nest inside longer ones.
 */
public class ClusterBorder {
  private double offset;
  private boolean enabled;
  /**
   * NaN until set; finish treats it as 0.
   */
  private double base = Double.NaN;
  private final List segments = new ArrayList();
  /**
   * One entry per edge: creating a second segment for the same edge replaces it here, but the
   * first stays in the list and is still placed.
   */
  private final Map segmentOf = new HashMap();

  /** Sets the distance between the base and the first track. */
  public void setOffset(double offset) {
    this.offset = offset;
  }

  /** Enables or disables the placement; a disabled border places every segment at the base. */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /** Sets the base coordinate; <code>NaN</code> means 0. */
  public void setBase(double base) {
    this.base = base;
  }

  /**
   * Creates the segment of an edge covering the range from <code>from</code> to <code>to</code>;
   * <code>positive</code> tells whether it is stacked towards larger coordinates.
   */
  public Segment createSegment(Edge edge, double thickness, double leftExtent, double rightExtent,
      double from, boolean positive, double to, boolean toPositive) {
    Segment s = new Segment();
    s.edge = edge;
    s.thickness = thickness;
    s.leftExtent = leftExtent;
    s.rightExtent = rightExtent;
    // The range is stored in order, so from and to may be given either way round.
    s.low = Math.min(from, to);
    s.high = Math.max(from, to);
    s.positive = positive;
    segments.add(s);
    segmentOf.put(edge, s);
    return s;
  }

  /** Returns the segment of an edge, or <code>null</code>. */
  public Segment getSegment(Edge edge) {
    return (Segment) segmentOf.get(edge);
  }

  /** Returns the coordinate computed for the segment of an edge (NaN if there is none). */
  public double getBendCoordinate(Edge edge) {
    Segment s = getSegment(edge);
    return s == null ? Double.NaN : s.coordinate;
  }

  /** Computes the coordinates of all segments. */
  public void finish() {
    double b = Double.isNaN(base) ? 0 : base;
    List sorted = new ArrayList(segments);
    // Short segments are placed first, so longer overlapping ones are pushed beyond them.
    // Collections.sort is stable, so equal lengths keep creation order.
    Collections.sort(sorted, new Comparator() {
      public int compare(Object o1, Object o2) {
        Segment s1 = (Segment) o1;
        Segment s2 = (Segment) o2;
        return Double.compare(s1.high - s1.low, s2.high - s2.low);
      }
    });
    List placed = new ArrayList();
    for (int i = 0; i < sorted.size(); i++) {
      Segment s = (Segment) sorted.get(i);
      double sign = s.positive ? 1 : -1;
      // the distance from the base: after the first track, beyond every overlapping placed segment
      double dist = enabled ? offset + (s.positive ? s.leftExtent : s.rightExtent) : 0;
      if (enabled) {
        for (int j = 0; j < placed.size(); j++) {
          Segment p = (Segment) placed.get(j);
          // Only segments on the same side whose closed ranges overlap push this one out; ranges
          // that just touch count as overlapping.
          if (p.positive == s.positive && p.low <= s.high && s.low <= p.high) {
            // The placed segment's distance from the base, positive on its own side.
            double pd = (p.coordinate - b) * sign;
            // Example: a placed overlapping segment 10 from the base with thickness 2 and extents
            // 3 and 4 puts this one at least 19 out.
            dist = Math.max(dist, pd + p.thickness + p.leftExtent + p.rightExtent);
          }
        }
      }
      s.coordinate = b + sign * dist;
      // The bounds only move a segment further out; the sentinel values mean no bound. Later
      // segments stack against the clamped coordinate.
      if (s.positive && s.maxBound != -Double.MAX_VALUE) {
        s.coordinate = Math.max(s.coordinate, s.maxBound);
      } else if (!s.positive && s.minBound != Double.MAX_VALUE) {
        s.coordinate = Math.min(s.coordinate, s.minBound);
      }
      placed.add(s);
    }
  }

  /**
   * The segment of one edge.
   */
  public static class Segment {
    /** The lowest allowed coordinate of a segment stacked towards smaller coordinates. */
    public double minBound = Double.MAX_VALUE;
    /** The highest required coordinate of a segment stacked towards larger coordinates. */
    public double maxBound = -Double.MAX_VALUE;
    /** The computed coordinate (NaN before {@link ClusterBorder#finish()}). */
    public double coordinate = Double.NaN;
    /** The room needed on the side of smaller coordinates. */
    public double leftExtent;
    /** The room needed on the side of larger coordinates. */
    public double rightExtent;
    Edge edge;
    double thickness;
    double low;
    double high;
    boolean positive;
  }
}
