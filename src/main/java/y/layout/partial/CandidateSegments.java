package y.layout.partial;

import java.util.Comparator;

import y.geom.YPoint;

/**
 * Holds the candidate segment type shared by the layer finder and the
 * component placer.
 */
class CandidateSegments {
  /**
   * A candidate segment for the center of a component, with a priority
   * (lower is better).
   */
  static class CandidateSegment extends ComponentPlacer.PrioritizedSegment {
    /**
     * Order of candidate segment sets: ascending priority, then horizontal
     * segments before vertical ones, then by end points, so that distinct
     * segments are never merged. Accepts every prioritized segment.
     */
    static final Comparator ORDER = new Comparator() {
      public int compare(Object o1, Object o2) {
        // Any other element type makes these casts throw ClassCastException, so a set using this
        // order may hold only prioritized segments.
        ComponentPlacer.PrioritizedSegment s1 = (ComponentPlacer.PrioritizedSegment) o1;
        ComponentPlacer.PrioritizedSegment s2 = (ComponentPlacer.PrioritizedSegment) o2;
        if (s1.getPriority() != s2.getPriority()) {
          return s1.getPriority() < s2.getPriority() ? -1 : 1;
        }
        // When priorities tie, a horizontal segment sorts first.
        if (s1.isHorizontal() != s2.isHorizontal()) {
          return s1.isHorizontal() ? -1 : 1;
        }
        int c = s1.getFirstEndPoint().compareTo(s2.getFirstEndPoint());
        if (c != 0) {
          return c;
        }
        // Zero only when priority, direction and both end points all agree; a sorted set keeps
        // just one of such segments.
        return s1.getSecondEndPoint().compareTo(s2.getSecondEndPoint());
      }
    };

    /**
     * Creates a segment from <code>start</code> to <code>end</code> with the
     * given priority.
     */
    CandidateSegment(YPoint start, YPoint end, int priority) {
      super(start, end, priority);
    }
  }
}
