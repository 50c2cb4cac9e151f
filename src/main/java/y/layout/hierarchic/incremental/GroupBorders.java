package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.HashMap;

import y.geom.BorderLine;

/**
 * The borders between two neighbouring layers during node placement: the upper line bounds what
 * lies above, the lower line what lies below, and for each group the horizontal span of its border
 * and the coordinate recorded for it.
 */
class GroupBorders {
  private final BorderLine upper = new BorderLine();
  /**
   * Not final because moveLowerLine replaces it; a line fetched from getLowerLine before a move no
   * longer reflects the spans.
   */
  private BorderLine lower = new BorderLine();

  /**
   * Maps a group info to double[]{from, to, value}.
   */
  private final HashMap spans = new HashMap();

  /**
   * The spans put into the lower line, as double[]{from, to, value}, to rebuild it when it moves.
   */
  private final ArrayList lowerSpans = new ArrayList();
  /**
   * The total amount the lower line was moved. The stored spans keep their unshifted values, and
   * the shift is added whenever they are read.
   */
  private double shift;

  /**
   * Returns the upper border line.
   */
  BorderLine getUpperLine() {
    return upper;
  }

  /**
   * Returns the lower border line.
   */
  BorderLine getLowerLine() {
    return lower;
  }

  /**
   * Records the span [from, to] and the coordinate of the border of a group, and raises the lower
   * line there to the coordinate.
   */
  void recordBorder(GroupInfo group, double from, double to, double value) {
    spans.put(group, new double[]{from, to, value});
    lowerSpans.add(new double[]{from, to, value});
    // The shift is added so a border recorded after a move lands as far down as the earlier ones.
    // With shift 10, a value of 5 raises the line to 15, and getCoordinate returns 15.
    lower.setMaxValue(from, to, value + shift);
  }

  /**
   * Returns whether a border was recorded for the group.
   */
  boolean hasBorder(GroupInfo group) {
    return spans.containsKey(group);
  }

  /**
   * Returns the coordinate recorded for the group's border.
   */
  double getCoordinate(GroupInfo group) {
    // Throws if no border was recorded for the group, so check hasBorder first.
    return ((double[]) spans.get(group))[2] + shift;
  }

  /**
   * Returns the horizontal span of the group's border.
   */
  Span getSpan(GroupInfo group) {
    double[] s = (double[]) spans.get(group);
    return new Span(s[0], s[1]);
  }

  /**
   * Moves the lower line (and the recorded coordinates) further down by the given amount.
   */
  void moveLowerLine(double amount) {
    shift += amount;
    // The line is built anew from lowerSpans, so each span carries the current shift exactly once
    // instead of adding shifts on top of earlier ones.
    lower = new BorderLine();
    for (int k = 0; k < lowerSpans.size(); k++) {
      double[] s = (double[]) lowerSpans.get(k);
      lower.setMaxValue(s[0], s[1], s[2] + shift);
    }
  }

  /**
   * A range [from, to] of the axis of the border lines.
   */
  static class Span {
    /**
     * The start of the range.
     */
    double from;

    /**
     * The end of the range.
     */
    double to;

    Span(double from, double to) {
      this.from = from;
      this.to = to;
    }
  }
}
