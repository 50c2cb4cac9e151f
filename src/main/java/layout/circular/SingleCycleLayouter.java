package layout.circular;

import java.util.Arrays;
import java.util.Comparator;

import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;

/**
 * Places all nodes of a graph on one circle centred at the origin. Node k of the cycle order
 * gets the angle offset + initial + k * 2PI / n; the radius is chosen so that neighbours on the
 * circle keep the minimal node distance. The cycle order follows the edges (depth first), or,
 * in from-sketch mode, the angles of the nodes around their barycentre.
 */
public class SingleCycleLayouter extends CanonicMultiStageLayouter {
  private double minimalNodeDistance = 20;
  private boolean fromSketchMode;
  private double offsetAngle;
  private double initialAngle;

  /**
   * Creates a single cycle layouter.
   */
  public SingleCycleLayouter() {
  }

  /**
   * Sets whether the cycle order is taken from the current drawing.
   */
  public void setFromSketchModeEnabled(boolean fromSketchMode) {
    this.fromSketchMode = fromSketchMode;
  }

  /**
   * Returns the minimal distance kept between the boxes of the nodes; 20 by default.
   */
  public double getMinimalNodeDistance() {
    return minimalNodeDistance;
  }

  /**
   * Sets the angle in radians by which the whole cycle is turned.
   */
  public void setOffsetAngle(double offsetAngle) {
    this.offsetAngle = offsetAngle;
  }

  /**
   * Sets the angle in radians of the first node, added to the offset angle.
   */
  public void setInitialAngle(double initialAngle) {
    this.initialAngle = initialAngle;
  }

  /**
   * Returns true: every graph can be laid out.
   */
  public boolean canLayoutCore(LayoutGraph graph) {
    return true;
  }

  /**
   * Places the nodes of the graph on a circle around the origin; edges become straight.
   */
  public void doLayoutCore(LayoutGraph graph) {
    if (graph.nodeCount() == 0) {
      return;
    }
    LayoutTool.resetPaths(graph);
    Node[] order = cycleOrder(graph);
    // With a single node the radius stays 0 and the node lands on the origin.
    double radius = 0;
    if (order.length > 1) {
      // Neighbours are 2PI/n apart, so their centres are 2 * radius * sin(PI/n) apart, and this
      // must cover both node radii plus the minimal distance. Example: n = 4, node radii 10,
      // distance 20: gap 40, radius 40 / (2 * 0.707) = 28.3.
      double sin = Math.sin(Math.PI / order.length);
      for (int i = 0; i < order.length; i++) {
        double gap = nodeRadius(graph, order[i]) + nodeRadius(graph, order[(i + 1) % order.length])
            + minimalNodeDistance;
        radius = Math.max(radius, gap / (2 * sin));
      }
    }
    placeOnCircle(graph, order, 0, order.length, radius);
  }

  /**
   * Sets the centres of the given nodes evenly on the circle around the origin, starting at the
   * offset plus the initial angle.
   */
  void placeOnCircle(LayoutGraph graph, Node[] nodes, int from, int to, double radius) {
    double step = 2 * Math.PI / (to - from);
    for (int k = from; k < to; k++) {
      // Angles count from index from, so a sub-range also starts at offset plus initial angle.
      double a = offsetAngle + initialAngle + (k - from) * step;
      graph.setCenter(nodes[k], radius * Math.cos(a), radius * Math.sin(a));
    }
  }

  /**
   * Returns the radius of the circle around a node's box.
   */
  static double nodeRadius(LayoutGraph graph, Node v) {
    double w = graph.getWidth(v);
    double h = graph.getHeight(v);
    // Half the box diagonal, so the circle encloses the whole box; a 30 x 40 box gives 25.
    return 0.5 * Math.sqrt(w * w + h * h);
  }

  /**
   * Returns the nodes in cycle order: by angle around their barycentre in from-sketch mode,
   * otherwise in depth first order over the edges in both directions, preferring the neighbour
   * with the fewest unvisited neighbours.
   */
  Node[] cycleOrder(final LayoutGraph graph) {
    Node[] order = new Node[graph.nodeCount()];
    if (fromSketchMode) {
      double cx = 0;
      double cy = 0;
      int i = 0;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next(), i++) {
        order[i] = nc.node();
        cx += graph.getCenterX(nc.node()) / order.length;
        cy += graph.getCenterY(nc.node()) / order.length;
      }
      final double x = cx;
      final double y = cy;
      Arrays.sort(order, new Comparator() {
        public int compare(Object o1, Object o2) {
          Node v1 = (Node) o1;
          Node v2 = (Node) o2;
          // atan2 gives angles in (-PI, PI], so the order starts just past the negative x
          // direction and runs by rising angle. A node on the barycentre gets angle 0, and equal
          // angles keep graph order because the sort is stable.
          double a1 = Math.atan2(graph.getCenterY(v1) - y, graph.getCenterX(v1) - x);
          double a2 = Math.atan2(graph.getCenterY(v2) - y, graph.getCenterX(v2) - x);
          return a1 < a2 ? -1 : (a1 > a2 ? 1 : 0);
        }
      });
      return order;
    }
    NodeMap visited = graph.createNodeMap();
    int count = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (visited.getBool(nc.node())) {
        continue;
      }
      // depth first, going on to the neighbour with the fewest unvisited neighbours
      NodeList path = new NodeList(nc.node());
      visited.setBool(nc.node(), true);
      order[count++] = nc.node();
      while (!path.isEmpty()) {
        Node next = null;
        int best = Integer.MAX_VALUE;
        // path is a stack whose top is firstNode; on equal counts the first edge found wins.
        for (EdgeCursor ec = path.firstNode().edges(); ec.ok(); ec.next()) {
          Node w = ec.edge().opposite(path.firstNode());
          int free = unvisitedNeighbours(w, visited);
          if (!visited.getBool(w) && free < best) {
            next = w;
            best = free;
          }
        }
        // With no unvisited neighbour left, the search backtracks. Nodes of other components start
        // a new path from the outer loop, so every node enters order exactly once.
        if (next == null) {
          path.popNode();
        } else {
          visited.setBool(next, true);
          order[count++] = next;
          path.push(next);
        }
      }
    }
    graph.disposeNodeMap(visited);
    return order;
  }

  private static int unvisitedNeighbours(Node v, NodeMap visited) {
    int count = 0;
    for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
      if (!visited.getBool(ec.edge().opposite(v))) {
        count++;
      }
    }
    return count;
  }
}
