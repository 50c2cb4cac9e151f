package y.layout.partial;

import java.util.SortedSet;
import java.util.TreeSet;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.LineSegment;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.util.Maps;

/**
 * Finds the candidate segments for the center of a subgraph: the preferred
 * layer line of its rectangle and the lines through the placed nodes that a
 * breadth first search from the subgraph reaches first.
 */
class SegmentFinder {
  /**
   * Returns the candidate segments, ordered by
   * {@link CandidateSegments.CandidateSegment#ORDER}. The
   * horizontal line through the rectangle's preferred point has priority 0.
   * Every placed node reached by a breadth first search from
   * <code>subgraph</code> (through unplaced nodes only) adds a vertical
   * segment at its center x across the rectangle's height and, if its center
   * y lies within the rectangle, a horizontal one across the rectangle's
   * width; these get 1 plus their distance to <code>origin</code>.
   * @param nearestOnly if true, only the placed nodes at the smallest search
   * depth add segments.
   */
  SortedSet findSegments(LayoutGraph graph, NodeList placed, NodeList subgraph,
      Layerfinder.RectangleWithPreferredPoint rect, YPoint origin, boolean nearestOnly) {
    SortedSet result = new TreeSet(CandidateSegments.CandidateSegment.ORDER);
    double minX = rect.getX();
    double maxX = rect.getX() + rect.getWidth();
    double minY = rect.getY();
    double maxY = rect.getY() + rect.getHeight();
    double prefY = rect.getPrefferedPoint().getY();
    // Every other segment gets a priority of at least 1, so this line sorts first.
    result.add(new CandidateSegments.CandidateSegment(new YPoint(minX, prefY), new YPoint(maxX, prefY), 0));

    NodeMap isPlaced = Maps.createHashedNodeMap();
    for (NodeCursor nc = placed.nodes(); nc.ok(); nc.next()) {
      isPlaced.setBool(nc.node(), true);
    }
    NodeMap depth = Maps.createHashedNodeMap();
    NodeList queue = new NodeList();
    for (NodeCursor nc = subgraph.nodes(); nc.ok(); nc.next()) {
      // Subgraph nodes count as visited at depth 0, so the search never re-enters them.
      depth.set(nc.node(), new Integer(0));
      queue.add(nc.node());
    }
    NodeList reached = new NodeList();
    int nearest = Integer.MAX_VALUE;
    while (!queue.isEmpty()) {
      Node v = queue.popNode();
      int dv = ((Integer) depth.get(v)).intValue();
      // Nodes leave the queue in order of depth. Once dv reaches the nearest depth found, any
      // placed node found from here on would lie deeper.
      if (nearestOnly && dv >= nearest) {
        break;
      }
      for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        Node w = edge.opposite(v);
        // A depth entry doubles as the visited mark, so each node keeps the depth at which it was
        // first found.
        if (depth.get(w) != null) {
          continue;
        }
        depth.set(w, new Integer(dv + 1));
        // Placed nodes are recorded but not expanded, so the search runs through unplaced nodes
        // only.
        if (isPlaced.getBool(w)) {
          reached.add(w);
          nearest = Math.min(nearest, dv + 1);
        } else {
          queue.add(w);
        }
      }
    }

    for (NodeCursor nc = reached.nodes(); nc.ok(); nc.next()) {
      Node w = nc.node();
      if (nearestOnly && ((Integer) depth.get(w)).intValue() > nearest) {
        continue;
      }
      double x = graph.getCenterX(w);
      double y = graph.getCenterY(w);
      // A rectangle without height would give a vertical segment of zero length.
      if (maxY > minY) {
        add(result, new YPoint(x, minY), new YPoint(x, maxY), origin);
      }
      // The line at prefY is already in the set with priority 0.
      if (y >= minY && y <= maxY && y != prefY) {
        add(result, new YPoint(minX, y), new YPoint(maxX, y), origin);
      }
    }
    return result;
  }

  // adds the segment from p to q with priority 1 plus its distance to origin
  private static void add(SortedSet set, YPoint p, YPoint q, YPoint origin) {
    // The distance is truncated. A distance of 7.9 gives priority 8.
    int distance = (int) ComponentPlacer.distanceToSegment(new LineSegment(p, q), origin);
    set.add(new CandidateSegments.CandidateSegment(p, q, 1 + distance));
  }
}
