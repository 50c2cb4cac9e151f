package y.layout.hierarchic.incremental;

import java.util.Comparator;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;
import y.util.Comparators;

/**
 * Orders the edges at a node by the position of their other end and by the side of their ports.
 * A port direction is -forward for a west port, none for a north or south port, forward for an
 * east port and -2 (undefined) for an edge without a port constraint. An edge whose port lies on
 * the far side of its node (a source port at the north, a target port at the south) gets weight 1.
 */
public class EdgeSwitchContext {
  /**
   * The arrays are kept by reference, so the comparators see position changes made after create.
   */
  private final int[] nodeLayerIndex;
  private final int[] nodePositions;
  private final byte[] sourceDirections;
  private final byte[] targetDirections;

  private EdgeSwitchContext(int[] nodeLayerIndex, int[] nodePositions, byte[] sourceDirections,
      byte[] targetDirections) {
    this.nodeLayerIndex = nodeLayerIndex;
    this.nodePositions = nodePositions;
    this.sourceDirections = sourceDirections;
    this.targetDirections = targetDirections;
  }

  /**
   * Fills the direction and weight arrays of all edges from their port constraints and returns a
   * context whose comparators read the given (live) position arrays. A negative layer index marks a
   * same-layer dummy node.
   */
  public static EdgeSwitchContext create(LayoutGraph graph, Layers layers, LayoutDataProvider ldp,
      int[] nodeLayerIndex, int[] nodePositions, byte[] sourceDirections, int[] sourceWeights,
      byte[] targetDirections, int[] targetWeights, byte forward, byte none) {
    // All edge arrays are indexed by edge index and need an entry for every edge of the graph.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      EdgeData ed = ldp.getEdgeData(e);
      // An edge without layout data is treated as having no port constraints.
      PortConstraint spc = ed == null ? null : ed.getSPC();
      PortConstraint tpc = ed == null ? null : ed.getTPC();
      int i = e.index();
      sourceDirections[i] = direction(spc, forward, none);
      targetDirections[i] = direction(tpc, forward, none);
      sourceWeights[i] = spc != null && spc.isAtNorth() ? 1 : 0;
      targetWeights[i] = tpc != null && tpc.isAtSouth() ? 1 : 0;
    }
    return new EdgeSwitchContext(nodeLayerIndex, nodePositions, sourceDirections, targetDirections);
  }

  private static byte direction(PortConstraint pc, byte forward, byte none) {
    // An any-side constraint is treated like no constraint.
    if (pc == null || pc.isAtAnySide()) {
      return -2;
    }
    if (pc.isAtEast()) {
      return forward;
    }
    if (pc.isAtWest()) {
      // West mirrors east. Example: with forward 1, east gives 1 and west -1.
      return (byte) -forward;
    }
    // North and south both give the value none.
    return none;
  }

  /**
   * Returns the comparator for the in-edges of a node (<code>true</code>, a
   * {@link TargetSideComparator}) or for its out-edges (a {@link SourceSideComparator}).
   */
  public Comparator comparatorFor(boolean inEdges) {
    // Each call returns a new comparator without a fallback.
    return inEdges ? (Comparator) new TargetSideComparator() : new SourceSideComparator();
  }

  /**
   * Returns a comparator for the out-edges (<code>true</code>) or the in-edges of a node that puts the
   * port side first and the position of the other end second.
   */
  public Comparator createSourceComparator(boolean outEdges) {
    return outEdges ? (Comparator) new SourceSideComparator() : new TargetSideComparator();
  }

  /**
   * Returns a comparator for the out-edges (<code>true</code>) or the in-edges of a node.
   */
  public Comparator createTargetComparator(boolean outEdges) {
    return outEdges ? (Comparator) new SourceSideComparator() : new TargetSideComparator();
  }

  /** Returns the position of the node; a same-layer dummy takes the position of its other neighbour. */
  int position(Node node, Node from) {
    // A same-layer dummy takes its other neighbour's position, so edges through it sort like
    // direct edges.
    if (nodeLayerIndex[node.index()] < 0) {
      for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
        Node o = ec.edge().opposite(node);
        // from is the node whose edges are being sorted; skipping it picks the dummy's other end.
        // A dummy without another neighbour falls back to its own position.
        if (o != from) {
          return nodePositions[o.index()];
        }
      }
    }
    return nodePositions[node.index()];
  }

  /**
   * Example: with forward 1 and none 0, west (-1) sorts before undefined and north or south (0),
   * which sort before east (1).
   */
  private static int compareSide(byte d1, byte d2) {
    // undefined directions sort as "no direction"
    return Comparators.compare(d1 == -2 ? 0 : d1, d2 == -2 ? 0 : d2);
  }

  /**
   * Orders the in-edges of a node: by the target port side, then by the position of the source, then
   * by the fallback comparator.
   */
  public class TargetSideComparator implements Comparator {
    /**
     * Null means ties stay at 0.
     */
    private Comparator fallback;

    /** Compares two in-edges of one node. */
    public int compare(Object o1, Object o2) {
      Edge e1 = (Edge) o1;
      Edge e2 = (Edge) o2;
      int r = compareSide(targetDirections[e1.index()], targetDirections[e2.index()]);
      if (r == 0) {
        // Ties on the side are broken by where the source stands; for a same-layer dummy this is
        // its neighbour other than this edge's target.
        r = Comparators.compare(position(e1.source(), e1.target()), position(e2.source(), e2.target()));
      }
      // Without a fallback, fully tied edges compare as 0 and keep their order only in a stable
      // sort.
      if (r == 0 && fallback != null) {
        r = fallback.compare(o1, o2);
      }
      return r;
    }

    /** Returns the comparator for ties, or <code>null</code>. */
    public Comparator getFallbackComparator() {
      return fallback;
    }

    /** Sets the comparator for ties. */
    public void setFallbackComparator(Comparator fallback) {
      this.fallback = fallback;
    }
  }

  /**
   * Orders the out-edges of a node: by the source port side, then by the position of the target, then
   * by the fallback comparator.
   */
  public class SourceSideComparator implements Comparator {
    private Comparator fallback;

    /** Compares two out-edges of one node. */
    public int compare(Object o1, Object o2) {
      Edge e1 = (Edge) o1;
      Edge e2 = (Edge) o2;
      int r = compareSide(sourceDirections[e1.index()], sourceDirections[e2.index()]);
      if (r == 0) {
        // Mirrors the in-edge case: the target's position, seen from this edge's source.
        r = Comparators.compare(position(e1.target(), e1.source()), position(e2.target(), e2.source()));
      }
      if (r == 0 && fallback != null) {
        r = fallback.compare(o1, o2);
      }
      return r;
    }

    /** Returns the comparator for ties, or <code>null</code>. */
    public Comparator getFallbackComparator() {
      return fallback;
    }

    /** Sets the comparator for ties. */
    public void setFallbackComparator(Comparator fallback) {
      this.fallback = fallback;
    }
  }

  /**
   * Orders edges by their direction byte (the array is indexed by edge index).
   */
  public static class EdgeComparator implements Comparator {
    private final byte[] directions;

    /** Creates a comparator over the given directions. */
    public EdgeComparator(byte[] directions) {
      this.directions = directions;
    }

    /** Compares the directions of two edges. */
    public int compare(Object o1, Object o2) {
      // Compares the raw bytes; -2 is not mapped to 0 here, unlike in the side comparators.
      return Comparators.compare(directions[((Edge) o1).index()], directions[((Edge) o2).index()]);
    }
  }

  /**
   * Orders nodes by their swim lane index (the array is indexed by node index).
   */
  public static class SwimLaneComparator implements Comparator {
    private final int[] laneIndices;

    /** Creates a comparator over the given lane indices. */
    public SwimLaneComparator(int[] laneIndices) {
      this.laneIndices = laneIndices;
    }

    /** Compares the lanes of two nodes. */
    public int compare(Object o1, Object o2) {
      return Comparators.compare(laneIndices[((Node) o1).index()], laneIndices[((Node) o2).index()]);
    }
  }
}
