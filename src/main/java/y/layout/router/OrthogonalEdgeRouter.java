package y.layout.router;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.PortCandidate;
import y.layout.PortCandidateSet;
import y.layout.router.ChannelRegion.RegionSegment;
import y.util.Comparators;

/**
 * Layout stage that routes edges orthogonally around the node boxes. After its core layouter (if
 * any) has run, each edge in its sphere of action gets a path of horizontal and vertical
 * segments that keeps {@link #getMinimumDistance()} away from the other nodes. The path is the
 * cheapest one on the grid of lines through the node centres and the node borders widened by
 * the minimum distance (A* search); its cost is its length, plus 10 per bend, plus
 * {@link #getCrossingCost()} times 50 per crossing with the path of an edge that is not routed
 * (or already routed), and twice that per grid segment that runs along (a part of) the path of
 * an edge that is not routed, the stubs between the ports and the grid included. A crossing with
 * a group border traced by a
 * {@link GroupNodeRouterStage} stand-in node costs {@link #getCrossingCost()} times the half
 * perimeter of the graph, so edges leave groups only where they must. Nodes that overlap an
 * end node are no obstacles for its edges. Port candidates registered for edges under
 * {@link PortCandidate#SOURCE_PCLIST_DPKEY} and {@link PortCandidate#TARGET_PCLIST_DPKEY}
 * (collections of PortCandidate), or else the candidates of the node's set under
 * {@link PortCandidateSet#NODE_DP_KEY} (capacities are not counted), restrict the sides (and,
 * for fixed candidates, the points) where the edge leaves and enters its nodes; without them an
 * edge may leave and enter at any grid line across a side. An edge without any path on the grid
 * gets a path with one bend between the node centres. Finally, the segments of routed edges that
 * share a grid line are spread apart in their channel, at least the minimum distance where there
 * is room, but never closer to a node box or group border than the minimum distance (or than
 * their line, where that is nearer); a first or last segment takes its port along with it on its
 * node side, unless the port is fixed.
 */
public class OrthogonalEdgeRouter extends AbstractLayoutStage {
  /** Debug flag read by the routing helpers; it stays false. */
  public static boolean breakFlag;

  /**
   * Cost of one bend in path length units.
   */
  private static final double BEND_COST = 10.0;
  /**
   * Cost of one crossing per unit of crossing cost; running along a kept path costs twice this per
   * grid segment.
   */
  private static final double CROSSING_UNIT = 50.0;
  private static final double EPS = 1.0E-6;
  /**
   * Directions of travel on the grid: UP goes to a smaller y, LEFT to a smaller x.
   */
  private static final int UP = 0;
  private static final int DOWN = 1;
  private static final int RIGHT = 2;
  private static final int LEFT = 3;

  private byte sphereOfAction;
  private Object selectedEdgesDpKey = "y.layout.router.OrthogonalEdgeRouter.SELECTED_EDGES";
  private Object selectedNodesDpKey = "y.layout.router.OrthogonalEdgeRouter.SELECTED_NODES";
  private double crossingCost = 1.0;
  private int minimumDistance = 5;
  private boolean localCrossingMinimization = true;

  // grid of one run
  private LayoutGraph graph;
  private double[] xs;
  private double[] ys;
  private int nx;
  private int ny;
  /**
   * Cells are indexed c = i * ny + j, with i the index in xs and j the index in ys. hBlock[c] and
   * hCross[c] belong to the segment from (i, j) to (i + 1, j); vBlock[c] and vCross[c] belong to
   * the segment from (i, j) to (i, j + 1).
   */
  private int[] pointBlock;
  private int[] hBlock;
  private int[] vBlock;
  private double[] hCross;
  private double[] vCross;
  private double borderPenalty;
  // search state of one run, reset after each edge
  private double[] dist;
  private int[] pred;
  private boolean[] closed;
  private int[] touched = new int[256];
  private int touchedCount;
  /**
   * -1 for an unmarked cell, else the outward direction of the node side the port cell faces.
   */
  private int[] startSide;
  private int[] endSide;
  private double[] startCost;
  private double[] endCost;
  private YList portCells = new YList();
  private double[][] endBoxes;

  /**
   * Creates a router without a core layouter that routes all edges.
   */
  public OrthogonalEdgeRouter() {
  }

  /**
   * Returns the cost factor of a crossing with a path that is kept (default 1).
   */
  public double getCrossingCost() {
    return crossingCost;
  }

  /**
   * Sets the cost factor of a crossing with a path that is kept; 0 lets paths cross freely.
   */
  public void setCrossingCost(double crossingCost) {
    this.crossingCost = crossingCost;
  }

  /**
   * Returns the minimum distance between a path and a node that is not one of its ends, and
   * between parallel segments of routed edges in one channel (default 5).
   */
  public int getMinimumDistance() {
    return minimumDistance;
  }

  /**
   * Sets the minimum distance; see {@link #getMinimumDistance()}.
   */
  public void setMinimumDistance(int minimumDistance) {
    this.minimumDistance = minimumDistance;
  }

  /**
   * Returns which edges are routed: 0 all, 2 those marked true by the provider under
   * {@link #getSelectedEdgesDpKey()}, 4 those at a node marked true by the provider under
   * {@link #getSelectedNodesDpKey()}.
   */
  public byte getSphereOfAction() {
    return sphereOfAction;
  }

  /**
   * Sets which edges are routed; see {@link #getSphereOfAction()}.
   */
  public void setSphereOfAction(byte sphereOfAction) {
    this.sphereOfAction = sphereOfAction;
  }

  /**
   * Returns the key of the edge provider that selects the edges for sphere of action 2.
   */
  public Object getSelectedEdgesDpKey() {
    return selectedEdgesDpKey;
  }

  /**
   * Sets the key of the edge provider that selects the edges for sphere of action 2.
   */
  public void setSelectedEdgesDpKey(Object key) {
    this.selectedEdgesDpKey = key;
  }

  /**
   * Returns the key of the node provider that selects the nodes for sphere of action 4.
   */
  public Object getSelectedNodesDpKey() {
    return selectedNodesDpKey;
  }

  /**
   * Sets the key of the node provider that selects the nodes for sphere of action 4.
   */
  public void setSelectedNodesDpKey(Object key) {
    this.selectedNodesDpKey = key;
  }

  /**
   * Sets whether parallel segments of routed edges in one channel are ordered so that their
   * paths cross each other the fewest times where they turn (default true); else they are
   * ordered by edge index.
   */
  public void setLocalCrossingMinimizationEnabled(boolean enabled) {
    this.localCrossingMinimization = enabled;
  }

  /**
   * Returns true.
   */
  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  /**
   * Runs the core layouter, then routes the edges in the sphere of action.
   */
  public void doLayout(LayoutGraph graph) {
    doLayoutCore(graph);
    EdgeList selected = new EdgeList();
    EdgeList fixed = new EdgeList();
    DataProvider edgeDP = graph.getDataProvider(selectedEdgesDpKey);
    DataProvider nodeDP = graph.getDataProvider(selectedNodesDpKey);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      boolean route;
      // Any value other than 2 or 4 routes all edges.
      if (sphereOfAction == 2) {
        route = edgeDP != null && edgeDP.getBool(e);
      } else if (sphereOfAction == 4) {
        route = nodeDP != null && (nodeDP.getBool(e.source()) || nodeDP.getBool(e.target()));
      } else {
        route = true;
      }
      if (route) {
        selected.add(e);
      } else {
        fixed.add(e);
      }
    }
    // Without edges to route, no grid is built and every path stays as it is.
    if (selected.isEmpty()) {
      return;
    }
    this.graph = graph;
    buildGrid(selected, fixed);
    DataProvider borderDP = graph.getDataProvider(GroupNodeRouterStage.groupBorderNodeDpKey);
    for (EdgeCursor ec = fixed.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      boolean border = isBorderNode(borderDP, e.source());
      addCrossings(graph.getPathList(e), border ? borderPenalty : crossingCost * CROSSING_UNIT);
      if (!border) {
        addOverlaps(graph.getPathList(e), 2 * crossingCost * CROSSING_UNIT);
      }
    }
    for (EdgeCursor ec = selected.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (e.isSelfLoop()) {
        routeSelfLoop(e);
      } else {
        routeEdge(e);
      }
      // Each routed path is charged before the next edge is routed, so later edges avoid crossing
      // earlier ones and the result depends on edge order. Routed paths get no overlap charge,
      // since shared lines are spread apart afterwards.
      addCrossings(graph.getPathList(e), crossingCost * CROSSING_UNIT);
    }
    // Horizontal segments are spread first. Moving them changes only the y of neighbouring
    // vertical segments, so the vertical pass still finds those segments on their x lines.
    spreadSegments(selected, false);
    spreadSegments(selected, true);
    this.graph = null;
    xs = ys = null;
    pointBlock = hBlock = vBlock = null;
    hCross = vCross = null;
    dist = null;
    pred = startSide = endSide = null;
    closed = null;
    startCost = endCost = null;
  }

  private boolean isBorderNode(DataProvider borderDP, Node v) {
    return borderDP != null && borderDP.getBool(v);
  }

  /**
   * Collects the grid lines and counts for every grid point and grid segment how many widened
   * node boxes cover it.
   */
  private void buildGrid(EdgeList selected, EdgeList fixed) {
    DataProvider borderDP = graph.getDataProvider(GroupNodeRouterStage.groupBorderNodeDpKey);
    double d = minimumDistance;
    // Three x values and three y values per node: both widened borders and the centre.
    double[] xl = new double[3 * graph.N() + 64];
    double[] yl = new double[xl.length];
    int n = 0;
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      double x = graph.getX(v);
      double y = graph.getY(v);
      double w = graph.getWidth(v);
      double h = graph.getHeight(v);
      minX = Math.min(minX, x);
      minY = Math.min(minY, y);
      maxX = Math.max(maxX, x + w);
      maxY = Math.max(maxY, y + h);
      if (isBorderNode(borderDP, v)) {
        continue;
      }
      double[] cx = {x - d, x + w * 0.5, x + w + d};
      double[] cy = {y - d, y + h * 0.5, y + h + d};
      for (int k = 0; k < 3; k++) {
        xl[n] = cx[k];
        yl[n] = cy[k];
        n++;
      }
    }
    YList extraX = new YList();
    YList extraY = new YList();
    for (EdgeCursor ec = fixed.edges(); ec.ok(); ec.next()) {
      for (Iterator it = graph.getPathList(ec.edge()).iterator(); it.hasNext(); ) {
        YPoint p = (YPoint) it.next();
        minX = Math.min(minX, p.x);
        minY = Math.min(minY, p.y);
        maxX = Math.max(maxX, p.x);
        maxY = Math.max(maxY, p.y);
      }
    }
    // fixed port candidates need their own grid lines
    for (EdgeCursor ec = selected.edges(); ec.ok(); ec.next()) {
      addCandidateLines(ec.edge(), true, extraX, extraY);
      addCandidateLines(ec.edge(), false, extraX, extraY);
    }
    // Example: with nodes and kept paths spanning 100 by 50 and a minimum distance of 5, the
    // penalty is crossingCost * (100 + 50 + 20) = 170 per border crossing. That is more than any
    // detour of half the perimeter, so a path crosses a border only when no route avoids it.
    borderPenalty = crossingCost * ((maxX - minX) + (maxY - minY) + 4 * d);
    // Two extra lines at twice the minimum distance outside everything let paths run around all
    // nodes and kept paths.
    xs = toGrid(xl, n, extraX, minX - 2 * d, maxX + 2 * d);
    ys = toGrid(yl, n, extraY, minY - 2 * d, maxY + 2 * d);
    nx = xs.length;
    ny = ys.length;
    pointBlock = new int[nx * ny];
    hBlock = new int[nx * ny];
    vBlock = new int[nx * ny];
    hCross = new double[nx * ny];
    vCross = new double[nx * ny];
    dist = new double[nx * ny * 4 + 1];
    pred = new int[dist.length];
    closed = new boolean[dist.length];
    Arrays.fill(dist, Double.MAX_VALUE);
    Arrays.fill(pred, -1);
    startSide = new int[nx * ny];
    endSide = new int[nx * ny];
    Arrays.fill(startSide, -1);
    Arrays.fill(endSide, -1);
    startCost = new double[nx * ny];
    endCost = new double[nx * ny];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (!isBorderNode(borderDP, nc.node())) {
        cover(nc.node(), d, 1);
      }
    }
  }

  private void addCandidateLines(Edge e, boolean source, YList extraX, YList extraY) {
    Collection candidates = candidates(e, source);
    if (candidates == null) {
      return;
    }
    Node v = source ? e.source() : e.target();
    for (Iterator it = candidates.iterator(); it.hasNext(); ) {
      PortCandidate pc = (PortCandidate) it.next();
      if (pc.isFixed()) {
        extraX.add(new Double(graph.getCenterX(v) + pc.getXOffset()));
        extraY.add(new Double(graph.getCenterY(v) + pc.getYOffset()));
      }
    }
  }

  private static double[] toGrid(double[] values, int n, YList extra, double min, double max) {
    double[] all = new double[n + extra.size() + 2];
    System.arraycopy(values, 0, all, 0, n);
    int k = n;
    for (Iterator it = extra.iterator(); it.hasNext(); ) {
      all[k++] = ((Double) it.next()).doubleValue();
    }
    all[k++] = min;
    all[k++] = max;
    Arrays.sort(all);
    int m = 0;
    for (int i = 0; i < all.length; i++) {
      // Values within EPS are merged, keeping the smallest, so nearly equal node borders share one
      // grid line.
      if (m == 0 || all[i] - all[m - 1] > EPS) {
        all[m++] = all[i];
      }
    }
    double[] result = new double[m];
    System.arraycopy(all, 0, result, 0, m);
    return result;
  }

  /**
   * Adds delta to the cover counts of the grid points and segments strictly inside the box of
   * the node widened by the given margin.
   */
  private void cover(Node v, double margin, int delta) {
    double x1 = graph.getX(v) - margin;
    double y1 = graph.getY(v) - margin;
    double x2 = graph.getX(v) + graph.getWidth(v) + margin;
    double y2 = graph.getY(v) + graph.getHeight(v) + margin;
    int i1 = index(xs, x1);
    int i2 = index(xs, x2);
    int j1 = index(ys, y1);
    int j2 = index(ys, y2);
    for (int i = i1; i <= i2; i++) {
      for (int j = j1; j <= j2; j++) {
        // Points exactly on the widened border stay free, which lets paths run at exactly the
        // minimum distance from a node.
        boolean inX = xs[i] > x1 + EPS && xs[i] < x2 - EPS;
        boolean inY = ys[j] > y1 + EPS && ys[j] < y2 - EPS;
        int c = i * ny + j;
        if (inX && inY) {
          pointBlock[c] += delta;
        }
        // segment to the right neighbour: its middle is inside
        if (inY && i < i2 && xs[i] >= x1 - EPS && xs[i + 1] <= x2 + EPS) {
          hBlock[c] += delta;
        }
        if (inX && j < j2 && ys[j] >= y1 - EPS && ys[j + 1] <= y2 + EPS) {
          vBlock[c] += delta;
        }
      }
    }
  }

  /**
   * Returns the index of the grid value nearest to v.
   */
  private static int index(double[] values, double v) {
    int k = Arrays.binarySearch(values, v);
    if (k >= 0) {
      return k;
    }
    k = -k - 1;
    if (k == 0) {
      return 0;
    }
    if (k == values.length) {
      return values.length - 1;
    }
    // On a tie, the lower index is used.
    return v - values[k - 1] <= values[k] - v ? k - 1 : k;
  }

  /**
   * Adds the penalty to the grid segments crossed by the segments of the given path.
   */
  private void addCrossings(YList path, double penalty) {
    YPoint prev = null;
    for (Iterator it = path.iterator(); it.hasNext(); ) {
      YPoint p = (YPoint) it.next();
      if (prev != null) {
        addCrossings(prev, p, penalty);
      }
      prev = p;
    }
  }

  private void addCrossings(YPoint a, YPoint b, double penalty) {
    // horizontal grid segments (xs[i]..xs[i+1] at ys[j]) crossed by a-b
    if (Math.abs(a.y - b.y) > EPS) {
      double lo = Math.min(a.y, b.y);
      double hi = Math.max(a.y, b.y);
      for (int j = 0; j < ny; j++) {
        double y = ys[j];
        // The range is half-open, so a path vertex on a grid line is charged to only one of its
        // two path segments.
        if (y < lo || y >= hi) {
          continue;
        }
        // This is where the path segment meets the grid line; lowerIndex finds the grid segment
        // that contains that point.
        double x = a.x + (y - a.y) * (b.x - a.x) / (b.y - a.y);
        int i = lowerIndex(xs, x);
        if (i >= 0 && i < nx - 1) {
          hCross[i * ny + j] += penalty;
        }
      }
    }
    if (Math.abs(a.x - b.x) > EPS) {
      double lo = Math.min(a.x, b.x);
      double hi = Math.max(a.x, b.x);
      for (int i = 0; i < nx; i++) {
        double x = xs[i];
        if (x < lo || x >= hi) {
          continue;
        }
        double y = a.y + (x - a.x) * (b.y - a.y) / (b.x - a.x);
        int j = lowerIndex(ys, y);
        if (j >= 0 && j < ny - 1) {
          vCross[i * ny + j] += penalty;
        }
      }
    }
  }

  /**
   * Adds the penalty to the grid segments that the horizontal and vertical segments of the given
   * path run along, also where they share only a part of the grid segment.
   */
  private void addOverlaps(YList path, double penalty) {
    YPoint prev = null;
    for (Iterator it = path.iterator(); it.hasNext(); ) {
      YPoint p = (YPoint) it.next();
      boolean h = prev != null && Math.abs(prev.y - p.y) <= EPS;
      if (h || prev != null && Math.abs(prev.x - p.x) <= EPS) {
        double[] line = h ? ys : xs;
        double[] span = h ? xs : ys;
        double at = h ? p.y : p.x;
        double lo = h ? Math.min(prev.x, p.x) : Math.min(prev.y, p.y);
        double hi = h ? Math.max(prev.x, p.x) : Math.max(prev.y, p.y);
        int j = index(line, at);
        // The condition on line[j] never changes inside the loop. A path segment not lying on a
        // grid line therefore adds nothing.
        for (int i = 0; Math.abs(line[j] - at) <= EPS && i + 1 < span.length; i++) {
          if (span[i] < hi - EPS && span[i + 1] > lo + EPS) {
            (h ? hCross : vCross)[h ? i * ny + j : j * ny + i] += penalty;
          }
        }
      }
      prev = p;
    }
  }

  /**
   * Returns the largest k with values[k] <= v, or -1.
   */
  private static int lowerIndex(double[] values, double v) {
    int k = Arrays.binarySearch(values, v);
    return k >= 0 ? k : -k - 2;
  }

  /**
   * Routes one edge on the grid and writes its path.
   */
  private void routeEdge(Edge e) {
    Node s = e.source();
    Node t = e.target();
    double d = minimumDistance;
    DataProvider borderDP = graph.getDataProvider(GroupNodeRouterStage.groupBorderNodeDpKey);
    // When the end nodes overlap each other, neither box is kept as an obstacle, since any port
    // cell would lie inside one of them.
    boolean nested = overlap(s, t);
    // other nodes overlapping an end are no obstacles; the ends block only their own boxes
    endBoxes = nested ? new double[0][] : new double[][] {box(s), box(t)};
    YList ignored = new YList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      if (isBorderNode(borderDP, v)) {
        continue;
      }
      if (v == s || v == t || overlap(v, s) || overlap(v, t)) {
        ignored.add(v);
        cover(v, d, -1);
      }
    }
    YPoint[] path = search(e, s, t);
    for (Iterator it = ignored.iterator(); it.hasNext(); ) {
      cover((Node) it.next(), d, 1);
    }
    if (path == null) {
      YPoint sc = graph.getCenter(s);
      YPoint tc = graph.getCenter(t);
      // Fallback path: vertical from the source centre, then horizontal to the target centre.
      path = new YPoint[] {sc, new YPoint(sc.x, tc.y), tc};
    }
    writePath(e, path);
  }

  private double[] box(Node v) {
    return new double[] {graph.getX(v), graph.getY(v), graph.getX(v) + graph.getWidth(v),
        graph.getY(v) + graph.getHeight(v)};
  }

  /**
   * Returns the box of the group border that the self-loop of a {@link GroupNodeRouterStage}
   * stand-in node traces, or null if it has none.
   */
  private double[] borderBox(Node v) {
    if (v.firstOutEdge() == null) {
      return null;
    }
    double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    for (Iterator it = graph.getPathList(v.firstOutEdge()).iterator(); it.hasNext(); ) {
      YPoint p = (YPoint) it.next();
      b[0] = Math.min(b[0], p.x);
      b[1] = Math.min(b[1], p.y);
      b[2] = Math.max(b[2], p.x);
      b[3] = Math.max(b[3], p.y);
    }
    return b;
  }

  /**
   * Tells whether the grid point, or the segment from it to the other grid point, enters the
   * inside of an end node box.
   */
  private boolean inEndBox(double x1, double y1, double x2, double y2) {
    for (int k = 0; k < endBoxes.length; k++) {
      double[] b = endBoxes[k];
      // Rejects a point or segment whose extent overlaps the interior of an end box.
      if (Math.max(x1, x2) > b[0] + EPS && Math.min(x1, x2) < b[2] - EPS && Math.max(y1, y2) > b[1] + EPS
          && Math.min(y1, y2) < b[3] - EPS) {
        return true;
      }
      // A single point is fully handled by the test above.
      if (x1 == x2 && y1 == y2) {
        continue;
      }
      // a segment along the axis through the box is inside even where its ends are not
      if (x1 == x2 ? x1 > b[0] + EPS && x1 < b[2] - EPS && Math.min(y1, y2) < b[3] - EPS
          && Math.max(y1, y2) > b[1] + EPS
          : y1 > b[1] + EPS && y1 < b[3] - EPS && Math.min(x1, x2) < b[2] - EPS && Math.max(x1, x2) > b[0] + EPS) {
        return true;
      }
    }
    return false;
  }

  private boolean overlap(Node a, Node b) {
    return graph.getX(a) < graph.getX(b) + graph.getWidth(b) && graph.getX(b) < graph.getX(a) + graph.getWidth(a)
        && graph.getY(a) < graph.getY(b) + graph.getHeight(b) && graph.getY(b) < graph.getY(a) + graph.getHeight(a);
  }

  /**
   * A* search over (grid point, direction) states from the ports of the source to the ports of
   * the target; the estimate is the rectilinear distance to the widened target box. Returns the
   * path from the source port to the target port, or null.
   */
  private YPoint[] search(Edge e, Node s, Node t) {
    int cells = nx * ny;
    // The goal is one extra state after all cell-direction states (index cells * 4, which is why
    // dist has one spare entry). Every target port cell leads into it, so the search stops at the
    // cheapest target port, whichever it is.
    int goal = cells * 4;
    Heap heap = new Heap();
    markPorts(e, s, true, startSide, startCost);
    markPorts(e, t, false, endSide, endCost);
    double d = minimumDistance;
    double tx1 = graph.getX(t) - d;
    double ty1 = graph.getY(t) - d;
    double tx2 = graph.getX(t) + graph.getWidth(t) + d;
    double ty2 = graph.getY(t) + graph.getHeight(t) + d;
    for (Iterator it = portCells.iterator(); it.hasNext(); ) {
      int c = ((Integer) it.next()).intValue();
      if (startSide[c] >= 0) {
        int state = c * 4 + startSide[c];
        double cost = d + startCost[c];
        if (cost < dist[state]) {
          setDist(state, cost, -1);
          heap.add(state, cost + estimate(c, tx1, ty1, tx2, ty2));
        }
      }
    }
    while (!heap.isEmpty()) {
      int state = heap.pop();
      if (closed[state]) {
        continue;
      }
      closed[state] = true;
      if (state == goal) {
        break;
      }
      double cost = dist[state];
      int c = state / 4;
      int dir = state % 4;
      int i = c / ny;
      int j = c % ny;
      // A target port cell leads to the goal unless the path arrives moving away from the node
      // (dir == endSide), which would need a U-turn. Arriving in the inward direction costs no
      // bend; arriving sideways costs one bend. The stub into the node is counted as the minimum
      // distance, the same as at the start.
      if (endSide[c] >= 0) {
        int in = opposite(endSide[c]);
        if (dir != endSide[c]) {
          double total = cost + d + endCost[c] + (dir == in ? 0 : BEND_COST);
          if (total < dist[goal]) {
            setDist(goal, total, state);
            heap.add(goal, total);
          }
        }
      }
      for (int nd = 0; nd < 4; nd++) {
        // Reversing is never allowed; it would only retrace the segment just used.
        if (nd == opposite(dir)) {
          continue;
        }
        int ni = i;
        int nj = j;
        int seg;
        // A grid segment is stored at its upper or left end cell, so UP and LEFT index the
        // neighbour cell and DOWN and RIGHT index the current cell.
        if (nd == UP) {
          nj = j - 1;
          seg = i * ny + nj;
        } else if (nd == DOWN) {
          nj = j + 1;
          seg = c;
        } else if (nd == RIGHT) {
          ni = i + 1;
          seg = c;
        } else {
          ni = i - 1;
          seg = ni * ny + j;
        }
        if (ni < 0 || nj < 0 || ni >= nx || nj >= ny) {
          continue;
        }
        int nc = ni * ny + nj;
        boolean vertical = nd == UP || nd == DOWN;
        if (pointBlock[nc] > 0 || (vertical ? vBlock[seg] : hBlock[seg]) > 0
            || inEndBox(xs[i], ys[j], xs[ni], ys[nj])) {
          continue;
        }
        double cross = vertical ? vCross[seg] : hCross[seg];
        double len = vertical ? Math.abs(ys[nj] - ys[j]) : Math.abs(xs[ni] - xs[i]);
        double ncost = cost + len + (nd == dir ? 0 : BEND_COST) + cross;
        int nstate = nc * 4 + nd;
        if (!closed[nstate] && ncost < dist[nstate]) {
          setDist(nstate, ncost, state);
          heap.add(nstate, ncost + estimate(nc, tx1, ty1, tx2, ty2));
        }
      }
    }
    YPoint[] result = null;
    if (pred[goal] >= 0) {
      YList cellsOnPath = new YList();
      for (int state = pred[goal]; state >= 0; state = pred[state]) {
        cellsOnPath.addFirst(new Integer(state / 4));
      }
      int first = ((Integer) cellsOnPath.first()).intValue();
      int last = ((Integer) cellsOnPath.last()).intValue();
      YList points = new YList();
      points.add(portPoint(s, first, startSide[first]));
      for (Iterator it = cellsOnPath.iterator(); it.hasNext(); ) {
        int c = ((Integer) it.next()).intValue();
        points.add(new YPoint(xs[c / ny], ys[c % ny]));
      }
      points.add(portPoint(t, last, endSide[last]));
      result = (YPoint[]) points.toArray(new YPoint[points.size()]);
    }
    // reset the search state for the next edge
    for (int k = 0; k < touchedCount; k++) {
      dist[touched[k]] = Double.MAX_VALUE;
      pred[touched[k]] = -1;
      closed[touched[k]] = false;
    }
    touchedCount = 0;
    for (Iterator it = portCells.iterator(); it.hasNext(); ) {
      int c = ((Integer) it.next()).intValue();
      startSide[c] = -1;
      endSide[c] = -1;
    }
    portCells.clear();
    return result;
  }

  private void setDist(int state, double cost, int from) {
    // MAX_VALUE marks a state not yet touched in this search. It is recorded the first time it is
    // set, the goal included. The touched array doubles when full.
    if (dist[state] == Double.MAX_VALUE) {
      if (touchedCount == touched.length) {
        int[] more = new int[touchedCount * 2];
        System.arraycopy(touched, 0, more, 0, touchedCount);
        touched = more;
      }
      touched[touchedCount++] = state;
    }
    dist[state] = cost;
    pred[state] = from;
  }

  /**
   * Returns the rectilinear distance from the grid point to the box.
   */
  private double estimate(int c, double x1, double y1, double x2, double y2) {
    double x = xs[c / ny];
    double y = ys[c % ny];
    return Math.max(0, Math.max(x1 - x, x - x2)) + Math.max(0, Math.max(y1 - y, y - y2));
  }

  private static int opposite(int dir) {
    return dir == UP ? DOWN : dir == DOWN ? UP : dir == RIGHT ? LEFT : RIGHT;
  }

  /**
   * Returns the point on the node border that the grid point of a port faces.
   */
  private YPoint portPoint(Node v, int c, int side) {
    double x = xs[c / ny];
    double y = ys[c % ny];
    if (side == UP) {
      return new YPoint(x, graph.getY(v));
    } else if (side == DOWN) {
      return new YPoint(x, graph.getY(v) + graph.getHeight(v));
    } else if (side == LEFT) {
      return new YPoint(graph.getX(v), y);
    }
    return new YPoint(graph.getX(v) + graph.getWidth(v), y);
  }

  /**
   * Marks the grid points at the minimum distance in front of the node sides where the edge may
   * leave (source) or enter (target) the node, with the side (as outward direction) and cost: that
   * of the port candidate plus that of the stub between the grid point and the side.
   */
  private void markPorts(Edge e, Node v, boolean source, int[] side, double[] cost) {
    Collection candidates = candidates(e, source);
    if (candidates == null || candidates.isEmpty()) {
      for (int dir = 0; dir < 4; dir++) {
        markSide(v, dir, Double.NaN, 0, side, cost);
      }
      return;
    }
    for (Iterator it = candidates.iterator(); it.hasNext(); ) {
      PortCandidate pc = (PortCandidate) it.next();
      int[] dirs = {UP, DOWN, RIGHT, LEFT};
      int[] bits = {1, 2, 4, 8};
      for (int k = 0; k < 4; k++) {
        if ((pc.getDirection() & bits[k]) != 0) {
          double at = Double.NaN;
          if (pc.isFixed()) {
            at = dirs[k] == UP || dirs[k] == DOWN ? graph.getCenterX(v) + pc.getXOffset()
                : graph.getCenterY(v) + pc.getYOffset();
          }
          markSide(v, dirs[k], at, pc.getCost(), side, cost);
        }
      }
    }
  }

  /**
   * Returns the port candidates of the edge at the given end, else those of the set of its node
   * (capacities are not counted), or null.
   */
  private Collection candidates(Edge e, boolean source) {
    DataProvider dp = graph.getDataProvider(source ? PortCandidate.SOURCE_PCLIST_DPKEY
        : PortCandidate.TARGET_PCLIST_DPKEY);
    Collection candidates = dp != null ? (Collection) dp.get(e) : null;
    if (candidates == null || candidates.isEmpty()) {
      DataProvider nodeDP = graph.getDataProvider(PortCandidateSet.NODE_DP_KEY);
      Node v = source ? e.source() : e.target();
      PortCandidateSet set = nodeDP != null ? (PortCandidateSet) nodeDP.get(v) : null;
      candidates = set != null ? set.getCandidates() : candidates;
    }
    return candidates;
  }

  private void markSide(Node v, int dir, double at, double portCost, int[] side, double[] cost) {
    double d = minimumDistance;
    double x1 = graph.getX(v);
    double y1 = graph.getY(v);
    double x2 = x1 + graph.getWidth(v);
    double y2 = y1 + graph.getHeight(v);
    boolean horizontalSide = dir == UP || dir == DOWN;
    double[] along = horizontalSide ? xs : ys;
    double lo = horizontalSide ? x1 : y1;
    double hi = horizontalSide ? x2 : y2;
    double centre = (lo + hi) * 0.5;
    int line = dir == UP ? index(ys, y1 - d) : dir == DOWN ? index(ys, y2 + d)
        : dir == LEFT ? index(xs, x1 - d) : index(xs, x2 + d);
    for (int k = 0; k < along.length; k++) {
      double a = along[k];
      // Without a fixed point, any grid line strictly inside the side counts, and so does the
      // centre line, so a side of zero length still gets a port.
      boolean ok = Double.isNaN(at) ? (a > lo + EPS && a < hi - EPS) || Math.abs(a - centre) <= EPS
          : Math.abs(a - at) <= EPS;
      if (!ok) {
        continue;
      }
      int c = horizontalSide ? k * ny + line : line * ny + k;
      // A cell covered by another node's widened box, or inside an end box, cannot hold a port.
      if (pointBlock[c] > 0 || inEndBox(xs[c / ny], ys[c % ny], xs[c / ny], ys[c % ny])) {
        continue;
      }
      // A cell is listed once even if it is marked as both a start and an end, because the reset
      // walks portCells.
      if (startSide[c] < 0 && endSide[c] < 0) {
        portCells.add(new Integer(c));
      }
      double total = portCost + stubCost(c, dir, dir == UP ? y1 : dir == DOWN ? y2 : dir == LEFT ? x1 : x2);
      // Where several candidates or sides share a cell, the cheapest one wins.
      if (side[c] < 0 || total < cost[c]) {
        side[c] = dir;
        cost[c] = total;
      }
    }
  }

  /**
   * Returns the crossing and overlap costs of the grid segments that the stub from the grid point
   * of a port to the node side at the given coordinate runs along.
   */
  private double stubCost(int c, int dir, double sideAt) {
    boolean vertical = dir == UP || dir == DOWN;
    // Steps from the port cell toward the node: +1 row for UP, -1 row for DOWN, +1 column for
    // LEFT, -1 column for RIGHT. Every grid segment that starts before the side is charged,
    // including the one that reaches past it.
    int next = dir == UP ? 1 : dir == DOWN ? -1 : dir == LEFT ? ny : -ny;
    double cost = 0;
    for (int k = c; ; k += next) {
      double at = vertical ? ys[k % ny] : xs[k / ny];
      if (dir == UP || dir == LEFT ? at >= sideAt - EPS : at <= sideAt + EPS) {
        return cost;
      }
      cost += (vertical ? vCross : hCross)[Math.min(k, k + next)];
    }
  }

  /**
   * Writes the path (first and last point are the ports) without collinear points.
   */
  private void writePath(Edge e, YPoint[] path) {
    YList points = new YList();
    for (int k = 0; k < path.length; k++) {
      YPoint p = path[k];
      if (!points.isEmpty() && ((YPoint) points.last()).equals(p)) {
        continue;
      }
      // A middle point is dropped when it is collinear with its neighbours, so only bends remain.
      if (points.size() >= 2) {
        YPoint a = (YPoint) points.get(points.size() - 2);
        YPoint b = (YPoint) points.last();
        boolean collinear = (Math.abs(a.x - b.x) <= EPS && Math.abs(b.x - p.x) <= EPS)
            || (Math.abs(a.y - b.y) <= EPS && Math.abs(b.y - p.y) <= EPS);
        if (collinear) {
          points.popLast();
        }
      }
      points.add(p);
    }
    // A path that shrank to one point gets that point twice, so it still has a source and a target
    // port.
    if (points.size() == 1) {
      points.add(points.first());
    }
    graph.setPath(e, points);
  }

  /**
   * Spreads the horizontal (or vertical) segments of the routed edges that share a grid line.
   * The overlapping segments on one line (first and last ones only where their port is not fixed)
   * form a channel region that reaches across to the nearest node boxes and group borders, but not
   * past the node side of a first or last segment; regions on other lines whose spans overlap are
   * its neighbours, and each keeps to its half of the space between them. The segments of a
   * region keep the minimum distance from the node boxes and group borders (or the distance of the
   * line, if that is less) and get coordinates the minimum distance apart and from the other ends
   * of that space around the line; where it is too narrow, they come closer to each other, never
   * to the boxes. They are ordered so that the paths cross each other the fewest times where they
   * turn if local crossing minimization is enabled (else by edge index), or in reverse order
   * where fewer of their ends then run onto a crossing segment of another edge.
   */
  private void spreadSegments(EdgeList routed, boolean vertical) {
    double[] coords = vertical ? xs : ys;
    RouterNode[] lines = new RouterNode[coords.length];
    NodeDataMap onLine = new NodeDataMap();
    NodeDataMap lineRegions = new NodeDataMap();
    for (int j = 0; j < lines.length; j++) {
      lines[j] = new RouterNode();
      onLine.put(lines[j], new YList());
      lineRegions.put(lines[j], new YList());
    }
    YList crossing = new YList();
    for (EdgeCursor ec = routed.edges(); ec.ok(); ec.next()) {
      if (ec.edge().isSelfLoop()) {
        continue;
      }
      YPoint[] p = graph.getPath(ec.edge()).toArray();
      for (int k = 0; k + 1 < p.length; k++) {
        // Segments across the lines of this pass are kept as blocked entries for the regions.
        if (vertical ? p[k].x != p[k + 1].x : p[k].y != p[k + 1].y) {
          crossing.add(toSegment(ec.edge(), p[k], p[k + 1], !vertical));
        } else if ((k > 0 || movablePort(ec.edge(), true))
            && (k + 2 < p.length || movablePort(ec.edge(), false))) {
          RegionSegment rs = toSegment(ec.edge(), p[k], p[k + 1], vertical);
          ((YList) onLine.get(lines[index(coords, rs.coord)])).add(rs);
        }
      }
    }
    // per line, segments whose spans overlap form one region
    for (int j = 0; j < lines.length; j++) {
      YList raw = (YList) onLine.get(lines[j]);
      raw.sort(new Comparator() {
        public int compare(Object o1, Object o2) {
          return Comparators.compare(((RegionSegment) o1).fromCoord, ((RegionSegment) o2).fromCoord);
        }
      });
      YList cluster = new YList();
      double to = 0;
      for (Iterator it = raw.iterator(); ; ) {
        RegionSegment rs = it.hasNext() ? (RegionSegment) it.next() : null;
        // Segments are sorted by start. A segment starting at or past the reach of the current
        // cluster begins a new region, so segments that only touch end to end are kept apart.
        if (!cluster.isEmpty() && (rs == null || rs.fromCoord >= to - EPS)) {
          ((YList) lineRegions.get(lines[j])).add(createRegion(cluster, to, vertical, crossing));
          cluster = new YList();
        }
        if (rs == null) {
          break;
        }
        to = cluster.isEmpty() ? rs.toCoord : Math.max(to, rs.toCoord);
        cluster.add(rs);
      }
    }
    for (int j = 0; j < lines.length; j++) {
      for (Iterator it = ((YList) lineRegions.get(lines[j])).iterator(); it.hasNext(); ) {
        ChannelRegion r = (ChannelRegion) it.next();
        // Regions on lower lines within this region's bounds whose spans overlap it are its
        // neighbours. Each keeps to its half of the gap; for lines at 20 and 40, the upper
        // region's saved low and the lower region's saved high both become 30.
        for (int k = j - 1; k >= 0 && coords[k] >= r.getLow() - EPS; k--) {
          for (Iterator it2 = ((YList) lineRegions.get(lines[k])).iterator(); it2.hasNext(); ) {
            ChannelRegion q = (ChannelRegion) it2.next();
            if (q.getStart() < r.getEnd() - EPS && q.getEnd() > r.getStart() + EPS) {
              r.addNeighbor(true, q);
              q.addNeighbor(false, r);
              r.setSavedLow(Math.max(r.getSavedLow(), (coords[j] + coords[k]) * 0.5));
              q.setSavedHigh(Math.min(q.getSavedHigh(), (coords[j] + coords[k]) * 0.5));
            }
          }
        }
      }
    }
    for (int j = 0; j < lines.length; j++) {
      for (Iterator it = ((YList) lineRegions.get(lines[j])).iterator(); it.hasNext(); ) {
        spread((ChannelRegion) it.next(), coords[j], vertical);
      }
    }
  }

  /**
   * Tells whether the port at the given end of the edge may move along its node side: the edge
   * has no fixed port candidate there.
   */
  private boolean movablePort(Edge e, boolean source) {
    Collection candidates = candidates(e, source);
    if (candidates != null) {
      for (Iterator it = candidates.iterator(); it.hasNext(); ) {
        if (((PortCandidate) it.next()).isFixed()) {
          return false;
        }
      }
    }
    return true;
  }

  private static RegionSegment toSegment(Edge e, YPoint a, YPoint b, boolean vertical) {
    return vertical ? new RegionSegment(e, a.x, a.y, b.y) : new RegionSegment(e, a.y, a.x, b.x);
  }

  /**
   * Creates the region of the given overlapping segments on one line, with the crossing segments
   * of the routed edges as blocked segments. Its bounds are the nearest node boxes and group
   * borders (traced by {@link GroupNodeRouterStage} stand-in nodes) beside the segments, or the
   * border of a group around them, if any; its saved bounds start as its bounds and keep the ports
   * of first and last segments on the sides of their nodes.
   */
  private ChannelRegion createRegion(YList cluster, double to, final boolean vertical, YList crossing) {
    double coord = ((RegionSegment) cluster.first()).coord;
    double from = ((RegionSegment) cluster.first()).fromCoord;
    double low = -Double.MAX_VALUE;
    double high = Double.MAX_VALUE;
    DataProvider borderDP = graph.getDataProvider(GroupNodeRouterStage.groupBorderNodeDpKey);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      double[] b = isBorderNode(borderDP, nc.node()) ? borderBox(nc.node()) : box(nc.node());
      if (b == null) {
        continue;
      }
      double s1 = (vertical ? b[1] : b[0]) - minimumDistance;
      double s2 = (vertical ? b[3] : b[2]) + minimumDistance;
      double c1 = vertical ? b[0] : b[1];
      double c2 = vertical ? b[2] : b[3];
      // A node bounds the region only if its span, widened by the minimum distance, overlaps the
      // segments' span.
      if (s1 >= to - EPS || s2 <= from + EPS) {
        continue;
      }
      // A box wholly on one side of the line bounds the region on that side. An ordinary node
      // straddling the line bounds nothing.
      if (c2 <= coord + EPS) {
        low = Math.max(low, c2);
      } else if (c1 >= coord - EPS) {
        high = Math.min(high, c1);
      } else if (isBorderNode(borderDP, nc.node())) {
        // the segments run inside the group, so its border bounds them on both sides
        low = Math.max(low, c1);
        high = Math.min(high, c2);
      }
    }
    ChannelRegion region = vertical ? new ChannelRegion(low, from, high, to, true)
        : new ChannelRegion(from, low, to, high, false);
    region.saveBounds(true);
    region.saveBounds(false);
    // an end segment keeps its port on the side of its node
    for (Iterator it = cluster.iterator(); it.hasNext(); ) {
      RegionSegment rs = (RegionSegment) it.next();
      YPoint[] p = graph.getPath(rs.edge).toArray();
      int k = find(p, rs, coord, vertical);
      for (int m = 0; m < 2; m++) {
        // k == 0 is a source-end segment, and k + 2 == p.length is a target-end segment. Either
        // one keeps its port within its node's extent.
        if (m == 0 ? k == 0 : k + 2 == p.length) {
          double[] b = box(m == 0 ? rs.edge.source() : rs.edge.target());
          region.setSavedLow(Math.max(region.getSavedLow(), vertical ? b[0] : b[1]));
          region.setSavedHigh(Math.min(region.getSavedHigh(), vertical ? b[2] : b[3]));
        }
      }
    }
    YList sorted = new YList(cluster);
    sorted.sort(new Comparator() {
      public int compare(Object o1, Object o2) {
        RegionSegment a = (RegionSegment) o1;
        RegionSegment b = (RegionSegment) o2;
        // a sorts before b when placing a lower gives fewer turn crossings; ties fall back to edge
        // index.
        int c = localCrossingMinimization ? crossings(a, b, vertical) - crossings(b, a, vertical) : 0;
        return c != 0 ? c : a.edge.index() - b.edge.index();
      }
    });
    for (Iterator it = sorted.iterator(); it.hasNext(); ) {
      RegionSegment rs = (RegionSegment) it.next();
      region.addSegment(rs.edge, rs.coord, rs.fromCoord, rs.toCoord);
    }
    for (Iterator it = crossing.iterator(); it.hasNext(); ) {
      region.removeSegmentEntry((RegionSegment) it.next());
    }
    return region;
  }

  /**
   * Returns how many crossings the ends of the two segments make if a lies on a lower coordinate
   * than b: ends of a where its path turns toward higher coordinates inside the span of b, and
   * ends of b where it turns toward lower ones inside the span of a.
   */
  private int crossings(RegionSegment a, RegionSegment b, boolean vertical) {
    return turns(a, b, 1, vertical) + turns(b, a, -1, vertical);
  }

  private int turns(RegionSegment a, RegionSegment b, int side, boolean vertical) {
    YPoint[] p = graph.getPath(a.edge).toArray();
    int k = find(p, a, a.coord, vertical);
    int count = 0;
    for (int m = 0; m < 2; m++) {
      if (m == 0 ? k == 0 : k + 2 == p.length) {
        // An end at a port does not turn, so it is never counted.
        continue; // a port does not turn
      }
      YPoint end = p[k + m];
      YPoint next = p[m == 0 ? k - 1 : k + 2];
      double at = vertical ? end.y : end.x;
      double turn = vertical ? next.x - end.x : next.y - end.y;
      // side 1 counts turns toward higher coordinates; side -1 counts turns toward lower ones.
      if (turn * side > 0 && at > b.fromCoord + EPS && at < b.toCoord - EPS) {
        count++;
      }
    }
    return count;
  }

  /**
   * Returns the index of the first point of the path segment at the given coordinate with the
   * span of the region segment.
   */
  private static int find(YPoint[] p, RegionSegment rs, double coord, boolean vertical) {
    for (int k = 0; k + 1 < p.length; k++) {
      RegionSegment s = toSegment(rs.edge, p[k], p[k + 1], vertical);
      // Exact comparison works because the region segments were built from these same path points.
      if (s.coord == coord && s.fromCoord == rs.fromCoord && s.toCoord == rs.toCoord
          && (vertical ? p[k].x == p[k + 1].x : p[k].y == p[k + 1].y)) {
        return k;
      }
    }
    return -1;
  }

  /**
   * Moves the segments of the region onto estimated coordinates the minimum distance apart (closer
   * where the region is too narrow, but not closer to its bounding boxes), in region order
   * (estimates true) or reversed (false), and writes the paths.
   */
  private void spread(ChannelRegion region, double coord, boolean vertical) {
    YList segments = new YList();
    for (YCursor c = region.segmentCursor(); c.ok(); c.next()) {
      segments.add(c.current());
    }
    int n = segments.size();
    if (region.countDistinctCoords(null, null) >= n) {
      return;
    }
    // the minimum distance from the boxes that bound the region is kept (or the distance of the
    // line, if less); a saved bound inside that space is kept at an inset where there is room
    double hardLow = Math.min(region.getLow() + minimumDistance, coord);
    double hardHigh = Math.max(region.getHigh() - minimumDistance, coord);
    // A saved bound inside the hard space also keeps an inset from it, up to the minimum distance,
    // where there is room.
    int insetLow = region.getSavedLow() > hardLow ? 1 : 0;
    int insetHigh = region.getSavedHigh() < hardHigh ? 1 : 0;
    double low = Math.max(region.getSavedLow(), hardLow);
    double high = Math.min(region.getSavedHigh(), hardHigh);
    double room = high - low;
    double inset = Math.min(minimumDistance, room / (n - 1 + insetLow + insetHigh));
    double step = Math.min(minimumDistance, (room - (insetLow + insetHigh) * inset) / (n - 1));
    // Centred on the line, then shifted so the run stays inside low and high, respecting the
    // insets.
    double start = Math.min(Math.max(coord - step * (n - 1) * 0.5, low + insetLow * inset),
        high - insetHigh * inset - step * (n - 1));
    int[] blocked = new int[2];
    for (int k = 0; k < n; k++) {
      RegionSegment rs = (RegionSegment) segments.get(k);
      for (int d = 0; d < 2; d++) {
        // d == 0 places segments in region order and d == 1 in reverse. The ends landing on a
        // blocked segment are counted for each order.
        double at = start + (d == 0 ? k : n - 1 - k) * step;
        region.addEstimatedCoord(at, rs.toCoord - rs.fromCoord, d == 0);
        if (region.isBlocked(at, rs.fromCoord, rs.edge) || region.isBlocked(at, rs.toCoord, rs.edge)) {
          blocked[d]++;
        }
      }
    }
    // The order with fewer blocked ends is used; a tie keeps region order.
    YList estimates = region.getEstimatedCoords(blocked[0] <= blocked[1]);
    for (int k = 0; k < n; k++) {
      RegionSegment rs = (RegionSegment) segments.get(k);
      region.moveSegment(rs, ((ChannelRegion.EstimatedCoord) estimates.get(k)).coord);
      YPoint[] p = graph.getPath(rs.edge).toArray();
      int i = find(p, rs, coord, vertical);
      // Both points of the segment move to the new coordinate. If the segment is not found (i ==
      // -1), the path is written unchanged.
      for (int m = i; i >= 0 && m <= i + 1; m++) {
        p[m] = vertical ? new YPoint(rs.coord, p[m].y) : new YPoint(p[m].x, rs.coord);
      }
      writePath(rs.edge, p);
    }
  }

  /**
   * Routes a self-loop around the upper right corner of its node.
   */
  private void routeSelfLoop(Edge e) {
    Node v = e.source();
    // At least 2, even when the minimum distance is 0; with the default of 5 the loop keeps 10
    // away from the node.
    double d = Math.max(minimumDistance, 1) * 2;
    double x2 = graph.getX(v) + graph.getWidth(v);
    double y1 = graph.getY(v);
    double cx = graph.getCenterX(v);
    double cy = graph.getCenterY(v);
    YList points = new YList();
    points.add(new YPoint(x2, cy));
    points.add(new YPoint(x2 + d, cy));
    points.add(new YPoint(x2 + d, y1 - d));
    points.add(new YPoint(cx, y1 - d));
    points.add(new YPoint(cx, y1));
    graph.setPath(e, points);
  }

  /**
   * Binary min-heap of (state, key) entries; entries of closed states are skipped by the caller.
   */
  private static class Heap {
    private int[] states = new int[64];
    private double[] keys = new double[64];
    private int size;

    boolean isEmpty() {
      return size == 0;
    }

    void add(int state, double key) {
      if (size == states.length) {
        int[] ns = new int[size * 2];
        double[] nk = new double[size * 2];
        System.arraycopy(states, 0, ns, 0, size);
        System.arraycopy(keys, 0, nk, 0, size);
        states = ns;
        keys = nk;
      }
      int k = size++;
      while (k > 0) {
        int p = (k - 1) / 2;
        // Sift-up. An equal key stops the sift, so an entry never moves above an existing entry
        // with the same key.
        if (keys[p] <= key) {
          break;
        }
        states[k] = states[p];
        keys[k] = keys[p];
        k = p;
      }
      states[k] = state;
      keys[k] = key;
    }

    int pop() {
      int result = states[0];
      // The last entry replaces the root and sifts down. The caller checks isEmpty first, since
      // pop on an empty heap is not guarded.
      size--;
      int state = states[size];
      double key = keys[size];
      int k = 0;
      while (true) {
        int c = 2 * k + 1;
        if (c >= size) {
          break;
        }
        if (c + 1 < size && keys[c + 1] < keys[c]) {
          c++;
        }
        if (keys[c] >= key) {
          break;
        }
        states[k] = states[c];
        keys[k] = keys[c];
        k = c;
      }
      states[k] = state;
      keys[k] = key;
      return result;
    }
  }
}
