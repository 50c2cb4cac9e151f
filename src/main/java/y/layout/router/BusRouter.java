package y.layout.router;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.PortCandidate;
import y.layout.PortConstraint;
import y.util.GraphHider;

/**
 * Layout stage that routes the edges of each bus orthogonally over a shared backbone. After its
 * core layouter (if any) has run, the edges that have a {@link BusDescriptor} under
 * {@link #EDGE_DESCRIPTOR_DPKEY} are routed, bus by bus (the edges with the same descriptor id);
 * all other edges keep their paths. Per bus, a horizontal and a vertical backbone line are placed
 * among the end nodes, clear of all nodes; the backbone router connects each end node to the
 * cheapest line and keeps the lines that serve enough end nodes; each edge then runs from its
 * source over the backbone to its target, so that the edges of one bus share their segments. An
 * edge that does not reach the backbone, as in a bus whose end nodes all share one centre, is
 * routed on its own by an orthogonal edge router.
 * Also holds the helpers of bus routing: the point and value rounding shared by all bus helpers,
 * the grouping of edges into buses and the data of a bus group for the backbone router.
 */
public class BusRouter extends AbstractLayoutStage {
  /**
   * Key of the edge data provider that holds the {@link BusDescriptor} of each bus edge.
   */
  public static final Object EDGE_DESCRIPTOR_DPKEY = "y.layout.router.BusRouter.EDGE_DESCRIPTOR_DPKEY";

  /** Values are rounded to multiples of this precision before they are compared. */
  private static final double PRECISION = 1.0E-3;
  /** Half the thickness of a backbone line. */
  private static final double HALF_WIDTH = 1.0;

  /**
   * This router supplies the minimum distance for placeLine and is handed to each BackboneRouter.
   */
  private final OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
  private double bendCost;
  private int minBackboneDegree;
  private double penalty;

  /**
   * Creates a bus router without a core layouter.
   */
  public BusRouter() {
  }

  /**
   * Returns the cost per bend of a connection to the backbone (default 0).
   */
  public double getBendCost() {
    return bendCost;
  }

  /**
   * Sets the cost per bend of a connection to the backbone.
   */
  public void setBendCost(double bendCost) {
    this.bendCost = bendCost;
  }

  /**
   * Returns how many end nodes a backbone line must serve to be kept (default 0); one line is
   * always kept.
   */
  public int getMinBackboneDegree() {
    return minBackboneDegree;
  }

  /**
   * Sets how many end nodes a backbone line must serve to be kept.
   */
  public void setMinBackboneDegree(int minBackboneDegree) {
    this.minBackboneDegree = minBackboneDegree;
  }

  /**
   * Returns the cost added to a connection to a backbone line that lies beside the end nodes
   * rather than among them (default 0).
   */
  public double getPenalty() {
    return penalty;
  }

  /**
   * Sets the cost added to a connection to a backbone line that lies beside the end nodes.
   */
  public void setPenalty(double penalty) {
    this.penalty = penalty;
  }

  /**
   * Returns true.
   */
  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  /**
   * Runs the core layouter, then routes the edges of each bus.
   */
  public void doLayout(LayoutGraph graph) {
    doLayoutCore(graph);
    DataProvider busDP = graph.getDataProvider(EDGE_DESCRIPTOR_DPKEY);
    if (busDP == null) {
      return;
    }
    EdgeList busEdges = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      // A self-loop is left out, because both of its ends are the same node.
      if (busDP.get(ec.edge()) instanceof BusDescriptor && !ec.edge().isSelfLoop()) {
        busEdges.add(ec.edge());
      }
    }
    Bus[] buses = createBuses(graph, busEdges.edges(), busDP);
    // the old paths of the bus edges cost no crossings, the paths of the buses routed before do
    GraphHider hider = new GraphHider(graph);
    // Hidden edges do not appear in graph.edges(), so the edge snapshot in routeBus leaves them
    // out.
    hider.hide(busEdges);
    // These carry over from bus to bus: the lines already placed, and per node the mask of sides
    // already entered. Buses routed earlier therefore get the first choice.
    YList usedLines = new YList();
    Map usedSides = new HashMap();
    for (int k = 0; k < buses.length; k++) {
      routeBus(graph, buses[k], hider, usedLines, usedSides);
    }
    // This restores whatever is still hidden, such as edges of a bus left unrouted.
    hider.unhideAll();
  }

  /**
   * Routes the edges of one bus: places the backbone lines, lets the backbone router connect the
   * end nodes to them and rebuilds the edge paths on the resulting tree. The bus enters its end
   * nodes only at sides that earlier buses do not use, as long as there are such sides.
   */
  private void routeBus(LayoutGraph graph, Bus bus, GraphHider hider, YList usedLines, Map usedSides) {
    BusGroup group = new BusGroup(graph);
    Map routeByNode = new HashMap();
    // The extremes start outside any value, so the first centre sets all four.
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    for (EdgeCursor ec = bus.edges(); ec.ok(); ec.next()) {
      Node[] ends = {ec.edge().source(), ec.edge().target()};
      for (int k = 0; k < 2; k++) {
        // An end node shared by several edges of the bus gets exactly one route.
        if (routeByNode.containsKey(ends[k])) {
          continue;
        }
        // On the first bus at a node, usedSides has no entry, so freeSides gives null and no
        // restriction applies.
        BusRoute route = new BusRoute(ends[k], freeSides((Integer) usedSides.get(ends[k])), false);
        routeByNode.put(ends[k], route);
        group.getRoutes().add(route);
        YPoint c = graph.getCenter(ends[k]);
        minX = Math.min(minX, c.x);
        minY = Math.min(minY, c.y);
        maxX = Math.max(maxX, c.x);
        maxY = Math.max(maxY, c.y);
      }
    }
    // both lines are placed before either becomes a node, so that they may cross
    Rectangle2D hLine = maxX > minX ? placeLine(graph, true, minX, maxX, (minY + maxY) * 0.5, usedLines) : null;
    Rectangle2D vLine = maxY > minY ? placeLine(graph, false, minY, maxY, (minX + maxX) * 0.5, usedLines) : null;
    List busNodes = new YList();
    NodeList tempNodes = new NodeList();
    Rectangle2D[] lines = {hLine, vLine};
    for (int k = 0; k < 2; k++) {
      if (lines[k] == null) {
        continue;
      }
      // This temporary node stands for the line while the backbone router runs, and it is removed
      // at the end.
      Node node = graph.createNode();
      graph.setSize(node, lines[k].getWidth(), lines[k].getHeight());
      graph.setLocation(node, lines[k].getX(), lines[k].getY());
      tempNodes.add(node);
      double at = getCoordinate(lines[k], k == 0);
      // placeLine may have moved the line out of the span of the centres. Connections to such a
      // line pay the penalty.
      boolean beside = k == 0 ? at < minY || at > maxY : at < minX || at > maxX;
      busNodes.add(new BusNode(node, lines[k], k == 0, beside));
    }
    if (busNodes.isEmpty()) {
      // all end nodes share one centre, so there is no backbone
      graph.disposeNodeMap(group.getPortCandidateMap());
      // The edges are copied into a list, because routeAlone takes an EdgeList.
      EdgeList edges = new EdgeList(bus.edges());
      for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
        hider.unhideEdge(ec.edge());
      }
      routeAlone(graph, edges);
      return;
    }
    // This snapshot lets the edges added by the backbone router be told apart from the old ones
    // afterwards.
    Set oldEdges = new HashSet();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      oldEdges.add(ec.edge());
    }

    BackboneRouter backboneRouter = new BackboneRouter(router);
    backboneRouter.setBendCost(bendCost);
    backboneRouter.setMinBackboneDegree(minBackboneDegree);
    backboneRouter.setPenalty(penalty);
    // The nodes the backbone router creates are temporary as well.
    tempNodes.addAll(backboneRouter.routeBackbone(group, busNodes));
    graph.disposeNodeMap(group.getPortCandidateMap());
    for (Iterator it = busNodes.iterator(); it.hasNext(); ) {
      // These lines are recorded so that later buses do not run along them.
      usedLines.add(((BusNode) it.next()).getBounds());
    }
    for (Iterator it = group.getRoutes().iterator(); it.hasNext(); ) {
      BusRoute route = (BusRoute) it.next();
      Integer sides = (Integer) usedSides.get(route.getRouteNode());
      int side = side(graph, route.getRouteNode(), route.getConnectionPoint());
      // The side this bus entered is added to the node's mask, so later buses avoid it. Once all
      // four sides are set (mask 15), freeSides lifts the restriction again.
      usedSides.put(route.getRouteNode(), new Integer(side | (sides != null ? sides.intValue() : 0)));
    }

    // the backbone and the connections to it make up the tree the bus edges run on
    EdgeList backbone = new EdgeList();
    // The new edges are the backbone and the connections to it.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (!oldEdges.contains(ec.edge())) {
        backbone.add(ec.edge());
      }
    }
    for (EdgeCursor ec = bus.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      hider.unhideEdge(edge);
      // This lookup needs a route for every end node. The loop above made one for both ends of
      // every bus edge.
      graph.setSourcePointAbs(edge, ((BusRoute) routeByNode.get(edge.source())).getConnectionPoint());
      graph.setTargetPointAbs(edge, ((BusRoute) routeByNode.get(edge.target())).getConnectionPoint());
    }
    // Edges that could not be laid onto the backbone are returned here and routed on their own
    // below.
    EdgeList unconnected = BusRepresentations.buildSubgraphFromEdges(bus, backbone, null);
    for (EdgeCursor ec = backbone.edges(); ec.ok(); ec.next()) {
      // The tree edges are removed before the temporary nodes.
      graph.removeEdge(ec.edge());
    }
    for (NodeCursor nc = tempNodes.nodes(); nc.ok(); nc.next()) {
      // The check keeps a node that is already gone from being removed twice.
      if (graph.contains(nc.node())) {
        graph.removeNode(nc.node());
      }
    }
    routeAlone(graph, unconnected);
  }

  /**
   * Routes the given bus edges, which do not reach a backbone, each on its own with an orthogonal
   * edge router.
   */
  private static void routeAlone(LayoutGraph graph, EdgeList edges) {
    // An empty list creates no map and runs no router.
    if (edges.isEmpty()) {
      return;
    }
    // A fresh key object cannot clash with another data provider key of the graph.
    Object key = new Object();
    EdgeMap selected = graph.createEdgeMap();
    markEdges(selected, edges);
    graph.addDataProvider(key, selected);
    OrthogonalEdgeRouter single = new OrthogonalEdgeRouter();
    single.setSphereOfAction((byte) 2);
    single.setSelectedEdgesDpKey(key);
    single.doLayout(graph);
    // The provider is removed and the map disposed, so the graph keeps neither.
    graph.removeDataProvider(key);
    graph.disposeEdgeMap(selected);
  }

  /**
   * Returns the box of a horizontal (or vertical) backbone line from lo to hi that keeps the
   * minimum distance of the router from all nodes and from the parallel lines of earlier buses, as
   * near to the coordinate mid as it can.
   */
  private Rectangle2D placeLine(LayoutGraph graph, boolean horizontal, double lo, double hi, double mid,
      YList usedLines) {
    // d is the clearance from a line's centre: the router's minimum distance plus half the line's
    // thickness.
    double d = router.getMinimumDistance() + HALF_WIDTH;
    YList obstacles = new YList();
    // lines of earlier buses may be crossed, but not run along
    for (Iterator it = usedLines.iterator(); it.hasNext(); ) {
      Rectangle2D line = (Rectangle2D) it.next();
      // By operator precedence this reads (width > height) == horizontal, so only lines of the
      // same direction block.
      if (line.getWidth() > line.getHeight() == horizontal) {
        obstacles.add(line);
      }
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      obstacles.add(new Rectangle2D.Double(graph.getX(v), graph.getY(v), graph.getWidth(v), graph.getHeight(v)));
    }
    YList candidates = new YList();
    candidates.add(new Double(mid));
    for (Iterator it = obstacles.iterator(); it.hasNext(); ) {
      Rectangle2D box = (Rectangle2D) it.next();
      // These candidates lie just outside each obstacle. With a minimum distance of 10, d is 11.
      // For an obstacle top at y 100, the candidate is 78, and the widened line spans 66 to 90,
      // leaving exactly the gap of 10.
      candidates.add(new Double((horizontal ? box.getMinY() : box.getMinX()) - 2 * d));
      candidates.add(new Double((horizontal ? box.getMaxY() : box.getMaxX()) + 2 * d));
    }
    // the outermost candidate is always free
    Rectangle2D best = null;
    for (Iterator it = candidates.iterator(); it.hasNext(); ) {
      double at = ((Double) it.next()).doubleValue();
      // Only a candidate strictly nearer to mid replaces best. On a tie, the earlier candidate
      // stays.
      if (best != null && Math.abs(at - mid) >= Math.abs(getCoordinate(best, horizontal) - mid)) {
        continue;
      }
      Rectangle2D line = horizontal ? new Rectangle2D.Double(lo, at - HALF_WIDTH, hi - lo, 2 * HALF_WIDTH)
          : new Rectangle2D.Double(at - HALF_WIDTH, lo, 2 * HALF_WIDTH, hi - lo);
      Rectangle2D wide = new Rectangle2D.Double(line.getX() - d, line.getY() - d, line.getWidth() + 2 * d,
          line.getHeight() + 2 * d);
      boolean free = true;
      // Rectangle2D.intersects is false for boxes that only touch, so a gap of exactly the minimum
      // distance counts as free.
      for (Iterator ot = obstacles.iterator(); ot.hasNext() && free; ) {
        free = !wide.intersects((Rectangle2D) ot.next());
      }
      if (free) {
        best = line;
      }
    }
    return best;
  }

  /**
   * Returns port candidates for the sides not in the given mask of directions, or null if all or
   * none are in it.
   */
  private static Collection freeSides(Integer used) {
    // null means no restriction: either the node has no used sides yet, or all four bits are set.
    if (used == null || used.intValue() == 15) {
      return null;
    }
    YList candidates = new YList();
    // The loop tries the bits 1, 2, 4 and 8, the same bits the masks are built from with side().
    for (int direction = 1; direction <= 8; direction <<= 1) {
      if ((used.intValue() & direction) == 0) {
        candidates.add(PortCandidate.createCandidate(direction));
      }
    }
    return candidates;
  }

  /**
   * Returns the direction of the side of the node box that the point lies on:
   * {@link PortConstraint#NORTH}, {@link PortConstraint#SOUTH}, {@link PortConstraint#EAST} or
   * {@link PortConstraint#WEST}.
   */
  private static int side(LayoutGraph graph, Node node, YPoint p) {
    // Top is tested before bottom, so a corner counts as north or south. Any point on none of the
    // top, bottom or right edge counts as west.
    if (equalsRounded(p.y, graph.getY(node))) {
      return PortConstraint.NORTH;
    }
    if (equalsRounded(p.y, graph.getY(node) + graph.getHeight(node))) {
      return PortConstraint.SOUTH;
    }
    return equalsRounded(p.x, graph.getX(node) + graph.getWidth(node)) ? PortConstraint.EAST : PortConstraint.WEST;
  }

  private static double getCoordinate(Rectangle2D line, boolean horizontal) {
    return horizontal ? line.getCenterY() : line.getCenterX();
  }

  /**
   * Compares two values after rounding: -1, 0 or 1.
   */
  static int compareValues(double a, double b) {
    // Values equal after rounding compare as 0, even when the raw values differ.
    if (equalsRounded(a, b)) {
      return 0;
    }
    return a < b ? -1 : 1;
  }

  /**
   * Returns whether the two values are equal after rounding.
   */
  static boolean equalsRounded(double a, double b) {
    return round(a) == round(b);
  }

  /**
   * Returns the point with both coordinates rounded, so that nearly equal points become equal.
   */
  static YPoint normalizePoint(YPoint p) {
    return new YPoint(round(p.x), round(p.y));
  }

  /**
   * Returns a new array of the rounded points.
   */
  static YPoint[] normalizePoints(YPoint[] points) {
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
   * Sets the flag of every edge of the list to true.
   */
  static void markEdges(EdgeMap map, EdgeList edges) {
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      map.setBool(ec.edge(), true);
    }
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
   * Groups the edges into buses. Edges whose provider value is a {@link BusDescriptor} belong to
   * the bus of its id; the other edges form buses of the edges that share (rounded) end points,
   * bus edges (rather than hyper edges) if the provider's bool for the first edge is true.
   */
  static Bus[] createBuses(LayoutGraph graph, EdgeCursor edges, DataProvider isBusEdge) {
    Map busById = new HashMap();
    Map busByPoint = new HashMap();
    YList buses = new YList();
    // toFirst rewinds the cursor, so a cursor that has already moved still yields every edge.
    for (edges.toFirst(); edges.ok(); edges.next()) {
      Edge edge = edges.edge();
      Object value = isBusEdge != null ? isBusEdge.get(edge) : null;
      if (value instanceof BusDescriptor) {
        BusDescriptor descriptor = (BusDescriptor) value;
        // The first edge of a bus id fixes the kind of that bus.
        Bus bus = (Bus) busById.get(descriptor.getID());
        if (bus == null) {
          bus = new Bus(graph, descriptor.getID(), descriptor.isBusEdge());
          busById.put(descriptor.getID(), bus);
          buses.add(bus);
        }
        bus.add(edge);
        continue;
      }
      YPoint sp = normalizePoint(graph.getSourcePointAbs(edge));
      YPoint tp = normalizePoint(graph.getTargetPointAbs(edge));
      // busByPoint may still map a point to a bus that was merged away. find follows mergedInto to
      // the bus that survived.
      Bus bus = find((Bus) busByPoint.get(sp));
      Bus other = find((Bus) busByPoint.get(tp));
      if (bus == null) {
        bus = other;
      } else if (other != null && other != bus) {
        // The edges of other are added under this bus's kind. Other leaves the list, and the map
        // entries still pointing at it are resolved through find.
        bus.merge(other);
        buses.remove(other);
      }
      if (bus == null) {
        bus = new Bus(graph, null, isBusEdge != null && isBusEdge.getBool(edge));
        buses.add(bus);
      }
      bus.add(edge);
      busByPoint.put(sp, bus);
      busByPoint.put(tp, bus);
    }
    Bus[] result = new Bus[buses.size()];
    int k = 0;
    // k counts every bus in the list. An unnamed bus in third place gets the id Integer(2).
    for (ListCell cell = buses.firstCell(); cell != null; cell = cell.succ(), k++) {
      result[k] = (Bus) cell.getInfo();
      if (result[k].id == null) {
        result[k].id = new Integer(k);
      }
    }
    return result;
  }

  private static Bus find(Bus bus) {
    while (bus != null && bus.mergedInto != null) {
      bus = bus.mergedInto;
    }
    return bus;
  }

  /**
   * This rounds to the nearest multiple of PRECISION: 2.00049 becomes 2.0 and 2.0006 becomes
   * 2.001. The results are compared with == and, inside points, used as map keys.
   */
  private static double round(double v) {
    // adding 0.0 turns -0.0 into 0.0
    return Math.rint(v / PRECISION) * PRECISION + 0.0;
  }

  /**
   * One bus: a set of edges of a layout graph and the descriptor of the bus.
   */
  static class Bus {
    private final LayoutGraph graph;
    private final EdgeList edges = new EdgeList();
    private final EdgeList busEdges = new EdgeList();
    private final boolean busEdge;
    private Object id;
    /**
     * A non-null value marks a bus absorbed by merge. find walks the chain to the bus that
     * survived.
     */
    private Bus mergedInto;

    Bus(LayoutGraph graph, Object id, boolean busEdge) {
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

    /**
     * add files the edges under this bus's own kind, whatever the kind of other was.
     */
    private void merge(Bus other) {
      for (EdgeCursor ec = other.edges.edges(); ec.ok(); ec.next()) {
        add(ec.edge());
      }
      other.mergedInto = this;
    }

    /**
     * Returns a cursor over the edges of the bus.
     */
    EdgeCursor edges() {
      return edges.edges();
    }

    /**
     * Returns the bus descriptor that the edges of a new representation of this bus get.
     */
    Object createDescriptor() {
      return new BusDescriptor(id, busEdge, null, null);
    }

    /**
     * Returns the graph of the bus.
     */
    LayoutGraph getGraph() {
      return graph;
    }

    /**
     * Returns the source end of the edge.
     */
    BusEnd getSourceEnd(Edge edge) {
      return new BusEnd(normalizePoint(graph.getSourcePointAbs(edge)));
    }

    /**
     * Returns the target end of the edge.
     */
    BusEnd getTargetEnd(Edge edge) {
      return new BusEnd(normalizePoint(graph.getTargetPointAbs(edge)));
    }

    /**
     * Returns the edges marked as bus edges (rather than hyper edges).
     */
    EdgeList getBusEdges() {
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
    YPoint getPoint() {
      return point;
    }
  }

  /**
   * Maximal run of collinear edges through a node.
   */
  static class CollinearChain {
    private final EdgeList edges = new EdgeList();
    private double min;
    private double max;

    /**
     * Collects the horizontal (or vertical) run of edges of the graph through the node.
     */
    static CollinearChain collect(LayoutGraph graph, Node node, boolean horizontal) {
      CollinearChain chain = new CollinearChain();
      // min and max start at the node itself, so a node without aligned edges gives length 0.
      double at = getAxisCoordinate(graph.getCenter(node), horizontal);
      chain.min = at;
      chain.max = at;
      for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
        // Each aligned edge not yet collected starts a walk in its own direction. The walks in
        // both directions together cover the run through the node.
        if (aligned(graph, ec.edge(), horizontal) && !chain.edges.contains(ec.edge())) {
          chain.walk(graph, node, ec.edge(), horizontal);
        }
      }
      return chain;
    }

    private static boolean aligned(LayoutGraph graph, Edge edge, boolean horizontal) {
      YPoint s = graph.getCenter(edge.source());
      YPoint t = graph.getCenter(edge.target());
      return horizontal ? equalsRounded(s.y, t.y) : equalsRounded(s.x, t.x);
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
    EdgeList getEdges() {
      return edges;
    }

    /**
     * Returns the length of the run.
     */
    double getLength() {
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
      // The map is created on the graph. Whoever uses the group must dispose it, as routeBus does
      // on both paths.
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
    /**
     * This stays null until the backbone router sets it. routeBus then uses it as the end point of
     * the bus edges.
     */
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
      // The returned cell lets removeCell take the edge out later without a search.
      return edges.addLast(edge);
    }

    /**
     * Removes the cell of an edge; the edge becomes a candidate.
     */
    void removeCell(ListCell cell) {
      // Removed edges are kept, and candidateEdges returns them.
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
