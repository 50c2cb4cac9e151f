package y.layout.grouping;

import java.util.ArrayList;
import java.util.Collection;

import y.base.DataProvider;
import y.base.Edge;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.PortCandidate;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;

/**
 * Port candidate helpers of {@link RecursiveGroupLayouter}: the candidates of an edge end, read
 * from the graph's providers.
 */
class PortCandidateSupport {
  /** All four sides as candidate direction bits. */
  private static final int ALL_SIDES = PortConstraint.NORTH | PortConstraint.SOUTH | PortConstraint.EAST | PortConstraint.WEST;

  /**
   * Returns the port candidates of the edge at its source (or target) from
   * {@link PortCandidate#SOURCE_PCLIST_DPKEY} ({@link PortCandidate#TARGET_PCLIST_DPKEY}), or
   * null if there is no such provider or no list for the edge.
   */
  static Collection getCandidates(LayoutGraph graph, Edge e, boolean atSource) {
    // The provider is expected to hold Collections; any other value type fails the cast.
    DataProvider dp = graph.getDataProvider(atSource ? PortCandidate.SOURCE_PCLIST_DPKEY : PortCandidate.TARGET_PCLIST_DPKEY);
    return dp == null ? null : (Collection) dp.get(e);
  }

  /**
   * Returns the candidate list to use for the edge end. The stage removes the port constraint
   * providers for its whole run, so the constraint of an end without candidates is turned into a
   * candidate here (strong: fixed at the current port offset; weak: free on its side). A non-empty
   * list, or an end without a constraint or with a weak any-side constraint, keeps the given list.
   */
  static Collection getCandidatesOrConstraint(LayoutGraph graph, Edge e, Collection list, boolean atSource) {
    // A non-empty candidate list always wins over a port constraint.
    if (list != null && !list.isEmpty()) {
      return list;
    }
    DataProvider dp = graph.getDataProvider(atSource ? PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY : PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
    PortConstraint pc = dp == null ? null : (PortConstraint) dp.get(e);
    // A weak any-side constraint restricts nothing, so no candidate is made and the given list,
    // null or empty, is returned unchanged.
    if (pc == null || (pc.isAtAnySide() && !pc.isStrong())) {
      return list;
    }
    // A strong any-side constraint becomes a candidate allowed on all four sides.
    int side = pc.isAtAnySide() ? ALL_SIDES : pc.getSide();
    Collection result = new ArrayList(1);
    if (pc.isStrong()) {
      // The strong candidate keeps the port at its current offset relative to the node.
      YPoint p = atSource ? graph.getSourcePointRel(e) : graph.getTargetPointRel(e);
      result.add(PortCandidate.createCandidate(p.x, p.y, side));
    } else {
      result.add(PortCandidate.createCandidate(side));
    }
    return result;
  }

  /**
   * Fills the empty candidate lists of a self loop: an empty end gets the candidates of the other
   * end, so both ends may share a side; if both are empty, each gets a free candidate on every side.
   * Non-empty lists are not changed.
   */
  static void fillSelfLoopCandidates(LayoutGraph graph, Edge e, Collection sourceList, Collection targetList) {
    // Both lists are changed in place, so the caller must pass mutable lists. With both empty,
    // each end may use any side independently.
    if (sourceList.isEmpty() && targetList.isEmpty()) {
      sourceList.add(PortCandidate.createCandidate(ALL_SIDES));
      targetList.add(PortCandidate.createCandidate(ALL_SIDES));
    } else if (sourceList.isEmpty()) {
      // addAll copies the references, so both lists then hold the same candidate objects.
      sourceList.addAll(targetList);
    } else if (targetList.isEmpty()) {
      targetList.addAll(sourceList);
    }
  }
}
