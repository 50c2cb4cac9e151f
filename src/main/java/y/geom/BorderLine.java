package y.geom;

import java.util.ArrayList;

/**
 * A border along one axis, given piecewise: disjoint intervals [from,to] of the axis, each with
 * a constant value. Outside the intervals the border is undefined. A new border line is empty.
 */
public class BorderLine {

  /**
   * The segments as double[]{from, to, value}, sorted by from and disjoint.
   */
  private ArrayList segments = new ArrayList();

  /**
   * Creates an empty border line.
   */
  public BorderLine() {
  }

  /**
   * Raises the border on [from,to] to at least v: values below v become v, values above v stay,
   * and undefined parts of [from,to] get v. An empty interval (from &gt;= to) changes nothing.
   */
  public void setMaxValue(double from, double to, double v) {
    // An empty or reversed interval returns before anything is rebuilt, so the segments stay as
    // they are.
    if (from >= to) return;
    ArrayList result = new ArrayList();
    double pos = from;
    for (int i = 0; i < segments.size(); i++) {
      double[] s = (double[]) segments.get(i);
      // Segments that only touch [from,to] at an end count as not overlapping and are kept whole.
      if (s[1] <= from || s[0] >= to) {
        // no overlap: keep, but first fill the gap before it if it lies in [from,to]
        if (s[0] >= to && pos < to) {
          add(result, pos, to, v);
          pos = to;
        }
        // The same array goes into the new list, so a later merge in add can extend it in place.
        result.add(s);
        continue;
      }
      // The part of s left of from keeps its old value.
      if (s[0] < from) add(result, s[0], from, s[2]);
      double a = Math.max(s[0], from);
      double b = Math.min(s[1], to);
      // The gap between the end of the previous overlap and this segment was undefined, so it gets
      // v.
      if (pos < a) add(result, pos, a, v);
      // For example, with [0,10]:5, setMaxValue(2,4,7) gives [0,2]:5, [2,4]:7, [4,10]:5.
      add(result, a, b, Math.max(s[2], v));
      pos = b;
      // The part of s right of to keeps its old value.
      if (s[1] > to) add(result, to, s[1], s[2]);
    }
    // This fills what is left after the last overlap, or all of [from,to] if nothing overlapped.
    if (pos < to) add(result, pos, to, v);
    segments = result;
  }

  /**
   * Returns the smallest difference other(x) - this(x) over the intervals where both borders
   * are defined (intervals that only touch do not count), or Double.MAX_VALUE if there are none.
   */
  public double getDistanceTo(BorderLine other) {
    double min = Double.MAX_VALUE;
    for (int i = 0; i < segments.size(); i++) {
      double[] s = (double[]) segments.get(i);
      for (int j = 0; j < other.segments.size(); j++) {
        double[] t = (double[]) other.segments.get(j);
        // The strict test leaves out pairs that share only an end point.
        if (Math.max(s[0], t[0]) < Math.min(s[1], t[1])) {
          min = Math.min(min, t[2] - s[2]);
        }
      }
    }
    // This stays Double.MAX_VALUE when no pair overlaps, including when either line is empty.
    return min;
  }

  /**
   * Returns a copy. If negateValues is set, the values of the copy are negated; if mirrorAxis is
   * set, the intervals of the copy are mirrored at the origin of the axis.
   */
  public BorderLine createCopy(boolean negateValues, boolean mirrorAxis) {
    BorderLine copy = new BorderLine();
    for (int i = 0; i < segments.size(); i++) {
      double[] s = (double[]) segments.get(i);
      // [from,to] mirrors to [-to,-from], so from stays below to.
      double[] c = mirrorAxis
          ? new double[]{-s[1], -s[0], s[2]}
          : new double[]{s[0], s[1], s[2]};
      if (negateValues) c[2] = -c[2];
      if (mirrorAxis) {
        // Mirroring reverses the order, so each segment is inserted at the front to keep the list
        // sorted by from.
        copy.segments.add(0, c);
      } else {
        copy.segments.add(c);
      }
    }
    return copy;
  }

  /**
   * Appends a segment, merging it with the last one if they join with the same value.
   */
  private static void add(ArrayList list, double from, double to, double v) {
    if (!list.isEmpty()) {
      double[] last = (double[]) list.get(list.size() - 1);
      // Merging needs exact equality of the end and the value; segments that differ by rounding
      // stay apart.
      if (last[1] == from && last[2] == v) {
        last[1] = to;
        return;
      }
    }
    list.add(new double[]{from, to, v});
  }

  /**
   * Returns the segments as "[from,to]:value" items.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < segments.size(); i++) {
      double[] s = (double[]) segments.get(i);
      sb.append('[').append(s[0]).append(',').append(s[1]).append("]:").append(s[2]).append(' ');
    }
    return sb.toString();
  }
}
