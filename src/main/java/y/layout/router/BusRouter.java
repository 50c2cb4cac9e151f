package y.layout.router;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YPoint;
import y.layout.LayoutGraph;

/**
 * Holds the helpers of bus routing: the point and value rounding shared by all bus helpers, the
 * grouping of edges into buses and the data of a bus group for the backbone router.
 */
public class BusRouter {
  /** Values are rounded to multiples of this precision before they are compared. */
  private static final double PRECISION = 1.0E-3;

  /**
   * Compares two values after rounding: -1, 0 or 1.
   */
  static int compareValues(double a, double b) {
    if (i(a, b)) {
      return 0;
    }
    return a < b ? -1 : 1;
  }

  /**
   * Same as {@link #compareValues(double, double)}.
   */
  static int h(double a, double b) {
    return compareValues(a, b);
  }

  /**
   * Returns whether the two values are equal after rounding.
   */
  static boolean i(double a, double b) {
    return round(a) == round(b);
  }

  /**
   * Returns the point with both coordinates rounded, so that nearly equal points become equal.
   */
  static YPoint normalizePoint(YPoint p) {
    return new YPoint(round(p.x), round(p.y));
  }

  /**
   * Same as {@link #normalizePoint(YPoint)}.
   */
  static YPoint c(YPoint p) {
    return normalizePoint(p);
  }

  /**
   * Returns a new array of the rounded points.
   */
  static YPoint[] c(YPoint[] points) {
    YPoint[] result = new YPoint[points.length];
    for (int k = 0; k < points.length; k++) {
      result[k] = normalizePoint(points[k]);
    }
    return result;
  }

  /**
   * Returns the coordinate of the point along a line: x for a horizontal line, else y.
   */
  static double getAxisCoordinate(YPoint p, boolean horizontal) {
    return horizontal ? p.x : p.y;
  }

  /**
   * Same as {@link #getAxisCoordinate(YPoint, boolean)}.
   */
  static double b(YPoint p, boolean horizontal) {
    return getAxisCoordinate(p, horizontal);
  }

  /**
   * Sets the flag of every edge of the list to true.
   */
  static void markEdges(EdgeMap map, EdgeList edges) {
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      map.setBool(ec.edge(), true);
    }
  }

  /**
   * Same as {@link #markEdges(EdgeMap, EdgeList)}.
   */
  static void b(EdgeMap map, EdgeList edges) {
    markEdges(map, edges);
  }

  /**
   * Returns the centre of the overlap of two boxes, or null if they do not overlap. With
   * inclusive set, boxes that only touch (as two crossing segments do) overlap too.
   */
  static Point2D calculateIntersection(Rectangle2D a, Rectangle2D b, boolean inclusive) {
    double minX = Math.max(a.getMinX(), b.getMinX());
    double maxX = Math.min(a.getMaxX(), b.getMaxX());
    double minY = Math.max(a.getMinY(), b.getMinY());
    double maxY = Math.min(a.getMaxY(), b.getMaxY());
    boolean overlap = inclusive ? minX <= maxX && minY <= maxY : minX < maxX && minY < maxY;
    if (!overlap) {
      return null;
    }
    return new Point2D.Double((minX + maxX) * 0.5, (minY + maxY) * 0.5);
  }

  /**
   * Returns the intersection point of two segments, or null; see
   * {@link #calculateIntersection(Rectangle2D, Rectangle2D, boolean)}.
   */
  static Point2D b(s a, s b, boolean inclusive) {
    return calculateIntersection(a, b, inclusive);
  }

  /**
   * Groups the edges into buses. Edges whose provider value is a {@link BusDescriptor} belong to
   * the bus of its id; the other edges form buses of the edges that share (rounded) end points,
   * bus edges (rather than hyper edges) if the provider's bool for the first edge is true.
   */
  static _e[] b(LayoutGraph graph, EdgeCursor edges, DataProvider isBusEdge) {
    Map busById = new HashMap();
    Map busByPoint = new HashMap();
    YList buses = new YList();
    for (edges.toFirst(); edges.ok(); edges.next()) {
      Edge edge = edges.edge();
      Object value = isBusEdge != null ? isBusEdge.get(edge) : null;
      if (value instanceof BusDescriptor) {
        BusDescriptor descriptor = (BusDescriptor) value;
        _e bus = (_e) busById.get(descriptor.getID());
        if (bus == null) {
          bus = new _e(graph, descriptor.getID(), descriptor.isBusEdge());
          busById.put(descriptor.getID(), bus);
          buses.add(bus);
        }
        bus.add(edge);
        continue;
      }
      YPoint sp = normalizePoint(graph.getSourcePointAbs(edge));
      YPoint tp = normalizePoint(graph.getTargetPointAbs(edge));
      _e bus = find((_e) busByPoint.get(sp));
      _e other = find((_e) busByPoint.get(tp));
      if (bus == null) {
        bus = other;
      } else if (other != null && other != bus) {
        bus.merge(other);
        buses.remove(other);
      }
      if (bus == null) {
        bus = new _e(graph, null, isBusEdge != null && isBusEdge.getBool(edge));
        buses.add(bus);
      }
      bus.add(edge);
      busByPoint.put(sp, bus);
      busByPoint.put(tp, bus);
    }
    _e[] result = new _e[buses.size()];
    int k = 0;
    for (ListCell cell = buses.firstCell(); cell != null; cell = cell.succ(), k++) {
      result[k] = (_e) cell.getInfo();
      if (result[k].id == null) {
        result[k].id = new Integer(k);
      }
    }
    return result;
  }

  private static _e find(_e bus) {
    while (bus != null && bus.mergedInto != null) {
      bus = bus.mergedInto;
    }
    return bus;
  }

  private static double round(double v) {
    // adding 0.0 turns -0.0 into 0.0
    return Math.rint(v / PRECISION) * PRECISION + 0.0;
  }

  /**
   * One bus: a set of edges of a layout graph and the descriptor of the bus.
   */
  static class _e {
    private final LayoutGraph graph;
    private final EdgeList edges = new EdgeList();
    private final EdgeList busEdges = new EdgeList();
    private final boolean busEdge;
    private Object id;
    private _e mergedInto;

    _e(LayoutGraph graph, Object id, boolean busEdge) {
      this.graph = graph;
      this.id = id;
      this.busEdge = busEdge;
    }

    private void add(Edge edge) {
      edges.add(edge);
      if (busEdge) {
        busEdges.add(edge);
      }
    }

    private void merge(_e other) {
      for (EdgeCursor ec = other.edges.edges(); ec.ok(); ec.next()) {
        add(ec.edge());
      }
      other.mergedInto = this;
    }

    /**
     * Returns a cursor over the edges of the bus.
     */
    EdgeCursor d() {
      return edges.edges();
    }

    /**
     * Returns the bus descriptor that the edges of a new representation of this bus get.
     */
    Object b() {
      return new BusDescriptor(id, busEdge, null, null);
    }

    /**
     * Returns the graph of the bus.
     */
    LayoutGraph j() {
      return graph;
    }

    /**
     * Returns a cursor over the edges whose paths are rebuilt on the bus.
     */
    EdgeCursor k() {
      return edges.edges();
    }

    /**
     * Returns the source end of the edge.
     */
    BusEnd c(Edge edge) {
      return new BusEnd(normalizePoint(graph.getSourcePointAbs(edge)));
    }

    /**
     * Returns the target end of the edge.
     */
    BusEnd d(Edge edge) {
      return new BusEnd(normalizePoint(graph.getTargetPointAbs(edge)));
    }

    /**
     * Returns the edges marked as bus edges (rather than hyper edges).
     */
    EdgeList g() {
      return busEdges;
    }
  }

  /**
   * End of a bus edge.
   */
  static class BusEnd {
    private final YPoint point;

    BusEnd(YPoint point) {
      this.point = point;
    }

    /**
     * Returns the (rounded) end point.
     */
    YPoint f() {
      return point;
    }
  }

  /**
   * Maximal run of collinear edges through a node.
   */
  static class _b {
    private final EdgeList edges = new EdgeList();
    private double min;
    private double max;

    /**
     * Collects the horizontal (or vertical) run of edges of the graph through the node.
     */
    static _b c(LayoutGraph graph, Node node, boolean horizontal) {
      _b chain = new _b();
      double at = getAxisCoordinate(graph.getCenter(node), horizontal);
      chain.min = at;
      chain.max = at;
      for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
        if (aligned(graph, ec.edge(), horizontal) && !chain.edges.contains(ec.edge())) {
          chain.walk(graph, node, ec.edge(), horizontal);
        }
      }
      return chain;
    }

    private static boolean aligned(LayoutGraph graph, Edge edge, boolean horizontal) {
      YPoint s = graph.getCenter(edge.source());
      YPoint t = graph.getCenter(edge.target());
      return horizontal ? i(s.y, t.y) : i(s.x, t.x);
    }

    private void walk(LayoutGraph graph, Node from, Edge edge, boolean horizontal) {
      Node prev = from;
      while (edge != null) {
        edges.add(edge);
        Node next = edge.opposite(prev);
        double nextAt = getAxisCoordinate(graph.getCenter(next), horizontal);
        double prevAt = getAxisCoordinate(graph.getCenter(prev), horizontal);
        min = Math.min(min, nextAt);
        max = Math.max(max, nextAt);
        Edge further = null;
        for (EdgeCursor ec = next.edges(); ec.ok(); ec.next()) {
          Edge candidate = ec.edge();
          if (candidate == edge || edges.contains(candidate) || !aligned(graph, candidate, horizontal)) {
            continue;
          }
          double at = getAxisCoordinate(graph.getCenter(candidate.opposite(next)), horizontal);
          // only a step in the same direction continues the run
          if ((at - nextAt) * (nextAt - prevAt) > 0) {
            further = candidate;
            break;
          }
        }
        prev = next;
        edge = further;
      }
    }

    /**
     * Returns the edges of the run.
     */
    EdgeList e() {
      return edges;
    }

    /**
     * Returns the length of the run.
     */
    double b() {
      return max - min;
    }
  }

  /**
   * The routes of one bus and the graph the backbone is routed in.
   */
  static class BusGroup {
    private final LayoutGraph graph;
    private final List routes = new YList();
    private final NodeMap portCandidateMap;

    /**
     * Creates a group without routes in the given graph.
     */
    BusGroup(LayoutGraph graph) {
      this.graph = graph;
      this.portCandidateMap = graph.createNodeMap();
    }

    /**
     * Returns the graph.
     */
    LayoutGraph getGraph() {
      return graph;
    }

    /**
     * Returns the (modifiable) list of {@link BusRoute}s.
     */
    List getRoutes() {
      return routes;
    }

    /**
     * Returns the map that holds the port candidate sets of the bus nodes.
     */
    NodeMap getPortCandidateMap() {
      return portCandidateMap;
    }
  }

  /**
   * A node to be connected to the backbone, with its candidate backbone edges (cheapest first
   * once sorted) and the point where it finally connects.
   */
  static class BusRoute {
    private final Node routeNode;
    private final Collection targetPortCandidates;
    private final boolean fixed;
    private final EdgeList edges = new EdgeList();
    private final EdgeList removed = new EdgeList();
    private YPoint connectionPoint;

    /**
     * Creates a route to the given node; the candidates (a collection of port candidates, may be
     * null) restrict where backbone edges enter it.
     */
    BusRoute(Node routeNode, Collection targetPortCandidates, boolean fixed) {
      this.routeNode = routeNode;
      this.targetPortCandidates = targetPortCandidates;
      this.fixed = fixed;
    }

    /**
     * Returns the node of the route.
     */
    Node getRouteNode() {
      return routeNode;
    }

    /**
     * Returns the port candidates at the route node, or null.
     */
    Collection getTargetPortCandidates() {
      return targetPortCandidates;
    }

    /**
     * Returns whether the route must keep its connection.
     */
    boolean isFixed() {
      return fixed;
    }

    /**
     * Appends a backbone edge and returns its cell.
     */
    ListCell addEdge(Edge edge) {
      return edges.addLast(edge);
    }

    /**
     * Removes the cell of an edge; the edge becomes a candidate.
     */
    void removeCell(ListCell cell) {
      removed.add(edges.removeCell(cell));
    }

    /**
     * Sorts the edges.
     */
    void sortEdges(Comparator comparator) {
      edges.sort(comparator);
    }

    /**
     * Returns the list of edges.
     */
    EdgeList getEdges() {
      return edges;
    }

    /**
     * Returns the first edge, or null.
     */
    Edge getFirstEdge() {
      return edges.firstEdge();
    }

    /**
     * Returns a cursor over the edges in the list.
     */
    EdgeCursor remainingEdges() {
      return edges.edges();
    }

    /**
     * Returns a cursor over the edges removed from the list.
     */
    EdgeCursor candidateEdges() {
      return removed.edges();
    }

    /**
     * Sets the point where the route meets the backbone.
     */
    void setConnectionPoint(YPoint point) {
      this.connectionPoint = point;
    }

    /**
     * Returns the point where the route meets the backbone, or null.
     */
    YPoint getConnectionPoint() {
      return connectionPoint;
    }
  }
}
