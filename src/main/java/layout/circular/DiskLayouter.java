package layout.circular;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;

/**
 * Arranges the nodes of a graph in a disk around the origin: an outer ring holding the cluster
 * nodes (at least three nodes if there are three), and inside it a centre slot and concentric
 * rings. Neighbouring slots are at least one slot size apart, the slot size being the largest
 * node diameter plus the minimal node distance. In organic mode each inner node takes the free
 * slot nearest to its placed neighbours, and slots are then swapped while that shortens the
 * edges; otherwise the inner slots are filled in cycle order.
 */
public class DiskLayouter extends SingleCycleLayouter {
  private boolean organic;
  private NodeList clusterNodes = new NodeList();
  private NodeList orderedNodes = new NodeList();

  /**
   * Creates a disk layouter.
   */
  public DiskLayouter() {
  }

  /**
   * Sets whether the inner nodes are placed near their neighbours.
   */
  public void setOrganic(boolean organic) {
    this.organic = organic;
  }

  /**
   * Sets the nodes that must lie on the outer ring, e.g. those with edges leaving the disk.
   * Nodes that are not in the laid out graph are ignored.
   */
  public void setClusterNodes(NodeList clusterNodes) {
    this.clusterNodes = clusterNodes;
  }

  /**
   * Returns the nodes of the last layout: the outer ring in circle order first, then the
   * inner nodes.
   */
  public NodeList getOrderedNodes() {
    return orderedNodes;
  }

  /**
   * Places the nodes of the graph in a disk around the origin; edges become straight.
   */
  public void doLayoutCore(LayoutGraph graph) {
    orderedNodes = new NodeList();
    int n = graph.nodeCount();
    if (n == 0) {
      return;
    }
    LayoutTool.resetPaths(graph);
    Node[] order = cycleOrder(graph);
    // The slot size is the minimal distance plus the largest node diameter.
    double slot = getMinimalNodeDistance();
    double maxRadius = 0;
    for (int i = 0; i < n; i++) {
      maxRadius = Math.max(maxRadius, nodeRadius(graph, order[i]));
    }
    slot += 2 * maxRadius;

    // outer ring: cluster nodes first in cycle order, then the other nodes
    NodeMap outer = graph.createNodeMap();
    int clusterCount = 0;
    if (clusterNodes != null) {
      for (NodeCursor nc = clusterNodes.nodes(); nc.ok(); nc.next()) {
        // Nodes outside the graph and duplicates in the list are skipped, so clusterCount counts
        // distinct nodes.
        if (graph.contains(nc.node()) && !outer.getBool(nc.node())) {
          outer.setBool(nc.node(), true);
          clusterCount++;
        }
      }
    }
    int rings = 1;
    int innerCapacity = 1;
    // capacity(1) is 6 and capacity(2) is 12. For n = 10 this yields two rings with seven inner
    // places, so the outer ring lies at 2 * slot.
    while (innerCapacity + capacity(rings) < n || capacity(rings) < clusterCount) {
      innerCapacity += capacity(rings);
      rings++;
    }
    // The outer ring takes everything that does not fit inside, all cluster nodes, and at least
    // three nodes when there are three. None of these exceeds capacity(rings).
    int outerCount = Math.max(Math.max(n - innerCapacity, clusterCount), Math.min(n, 3));
    for (int i = 0, count = clusterCount; i < n && count < outerCount; i++) {
      if (!outer.getBool(order[i])) {
        outer.setBool(order[i], true);
        count++;
      }
    }
    Node[] sorted = new Node[n];
    int outerIndex = 0;
    int innerIndex = outerCount;
    // This is a stable split, so both the outer ring and the inner nodes keep cycle order.
    for (int i = 0; i < n; i++) {
      if (outer.getBool(order[i])) {
        sorted[outerIndex++] = order[i];
      } else {
        sorted[innerIndex++] = order[i];
      }
    }
    graph.disposeNodeMap(outer);

    int innerCount = n - outerCount;
    double outerRadius = rings * slot;
    if (innerCount == 0) {
      // Without inner nodes the radius makes neighbours one slot apart, since chord = 2r
      // sin(pi/n). Six nodes give radius slot, and a single node sits at the origin.
      outerRadius = n > 1 ? slot / (2 * Math.sin(Math.PI / n)) : 0;
    }
    placeOnCircle(graph, sorted, 0, outerCount, outerRadius);
    YPoint[] slots = innerSlots(innerCount, slot);
    if (organic) {
      placeOrganic(graph, sorted, outerCount, slots);
    } else {
      for (int i = 0; i < innerCount; i++) {
        graph.setCenter(sorted[outerCount + i], slots[i]);
      }
    }
    for (int i = 0; i < n; i++) {
      orderedNodes.add(sorted[i]);
    }
  }

  // how many nodes fit on ring k (radius k * slot) with neighbours one slot apart
  private static int capacity(int k) {
    // The epsilon keeps an exact ratio, such as 6 for k = 1, from being rounded down to 5.
    return (int) Math.floor(Math.PI / Math.asin(1.0 / (2 * k)) + 1e-9);
  }

  // the centre, then full rings; the last ring used holds its nodes evenly spaced
  private YPoint[] innerSlots(int count, double slot) {
    YPoint[] slots = new YPoint[count];
    int i = 0;
    if (count > 0) {
      slots[i++] = new YPoint(0, 0);
    }
    for (int k = 1; i < count; k++) {
      // Inner nodes never exceed the inner capacity, so they stay at most rings - 1 slots out,
      // inside the outer ring.
      int onRing = Math.min(capacity(k), count - i);
      for (int j = 0; j < onRing; j++) {
        double a = 2 * Math.PI * j / onRing;
        slots[i++] = new YPoint(k * slot * Math.cos(a), k * slot * Math.sin(a));
      }
    }
    return slots;
  }

  // puts each inner node on the free slot nearest to its placed neighbours, then swaps slots
  // while that shortens the edges
  private void placeOrganic(LayoutGraph graph, Node[] sorted, int first, YPoint[] slots) {
    NodeMap placed = graph.createNodeMap();
    for (int i = 0; i < first; i++) {
      placed.setBool(sorted[i], true);
    }
    boolean[] used = new boolean[slots.length];
    for (int i = first; i < sorted.length; i++) {
      Node v = sorted[i];
      YPoint target = neighbourCentre(graph, v, placed);
      int best = -1;
      for (int s = 0; s < slots.length; s++) {
        // Slots go from the centre outward, so a node with no placed neighbour takes the innermost
        // free slot.
        if (!used[s] && (best < 0
            || target != null && YPoint.distance(target, slots[s]) < YPoint.distance(target, slots[best]))) {
          best = s;
        }
      }
      // There are exactly as many slots as inner nodes, so a free slot is always found.
      used[best] = true;
      graph.setCenter(v, slots[best]);
      placed.setBool(v, true);
    }
    graph.disposeNodeMap(placed);
    boolean improved = true;
    // At most 10 passes of pairwise swaps, and outer nodes never move.
    for (int round = 0; improved && round < 10; round++) {
      improved = false;
      for (int i = first; i < sorted.length; i++) {
        for (int j = i + 1; j < sorted.length; j++) {
          YPoint pi = graph.getCenter(sorted[i]);
          YPoint pj = graph.getCenter(sorted[j]);
          double before = edgeLength(graph, sorted[i]) + edgeLength(graph, sorted[j]);
          graph.setCenter(sorted[i], pj);
          graph.setCenter(sorted[j], pi);
          // The tolerance keeps rounding noise from counting as an improvement and swapping pairs
          // back and forth.
          if (edgeLength(graph, sorted[i]) + edgeLength(graph, sorted[j]) < before - 1e-6) {
            improved = true;
          } else {
            graph.setCenter(sorted[i], pi);
            graph.setCenter(sorted[j], pj);
          }
        }
      }
    }
  }

  // the mean centre of the placed neighbours of v, or null if none is placed
  private static YPoint neighbourCentre(LayoutGraph graph, Node v, NodeMap placed) {
    double x = 0;
    double y = 0;
    int count = 0;
    for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
      Node w = ec.edge().opposite(v);
      if (placed.getBool(w)) {
        x += graph.getCenterX(w);
        y += graph.getCenterY(w);
        count++;
      }
    }
    return count == 0 ? null : new YPoint(x / count, y / count);
  }

  // the total length of the edges at v
  private static double edgeLength(LayoutGraph graph, Node v) {
    double sum = 0;
    for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      sum += YPoint.distance(graph.getCenter(v), graph.getCenter(e.opposite(v)));
    }
    return sum;
  }
}
