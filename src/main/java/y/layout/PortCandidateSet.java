package y.layout;

import java.util.ArrayList;
import java.util.List;

/**
 * The ports a node offers: PortCandidates, each usable by a limited number of edges.
 */
public class PortCandidateSet {
  /**
   * Node to its PortCandidateSet.
   */
  public static final Object NODE_DP_KEY = "y.layout.PortCandidateSet.NODE_DP_KEY";

  /**
   * Parallel lists: capacities.get(i) belongs to candidates.get(i); add grows both together and
   * does not check for duplicates.
   */
  private ArrayList candidates = new ArrayList();
  private ArrayList capacities = new ArrayList();

  /**
   * Creates an empty set.
   */
  public PortCandidateSet() {
  }

  /**
   * Adds a candidate that any number of edges may use.
   */
  public void add(PortCandidate candidate) {
    // Integer.MAX_VALUE stands for no limit.
    add(candidate, Integer.MAX_VALUE);
  }

  /**
   * Returns the candidates in the order they were added.
   */
  public List getCandidates() {
    // The internal list itself, not a copy.
    return candidates;
  }

  /**
   * Adds a candidate that at most capacity edges may use.
   */
  public void add(PortCandidate candidate, int capacity) {
    candidates.add(candidate);
    capacities.add(new Integer(capacity));
  }
}
