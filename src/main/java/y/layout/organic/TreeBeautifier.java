package y.layout.organic;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.tree.BalloonLayouter;
import y.util.GraphHider;

/**
 * Lays out the tree parts of a graph apart from the rest. {@link #prepare()} hides the trees
 * hanging at the graph's other nodes (found by stripping leaves; each connected component keeps
 * at least one node), so that a layouter sees only the rest. {@link #finish()} shows them again
 * and lays each one out as a balloon around the node it hangs at, turned away from that node's
 * other neighbours.
 */
public class TreeBeautifier {
  private LayoutGraph graph;
  private GraphHider hider;
  // the nodes that have tree parts, and for each node the list of the nodes of its tree part
  private NodeList roots;
  private NodeMap parts;

  /**
   * Creates a beautifier for the given graph; the graph is not changed here.
   */
  public TreeBeautifier(LayoutGraph graph) {
    this.graph = graph;
  }

  /**
   * Finds the tree parts of the graph and hides them.
   */
  public void prepare() {
    // The arrays are indexed by node index, so the graph must not change between reading N() and
    // the loop.
    int[] degree = new int[graph.N()];
    boolean[] stripped = new boolean[graph.N()];
    Node[] parent = new Node[graph.N()];
    NodeList leaves = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      degree[v.index()] = v.degree();
      // Only degree-1 nodes start the stripping, so isolated nodes are never stripped.
      if (v.degree() == 1) {
        leaves.add(v);
      }
    }
    NodeList order = new NodeList();
    while (!leaves.isEmpty()) {
      Node v = leaves.popNode();
      // This skips stale entries. In a two-node component a is stripped first, b's degree drops to
      // 0, and b is skipped and stays as the root.
      if (degree[v.index()] != 1) {
        continue;
      }
      // the single edge to a node that is not stripped yet leads to the parent
      for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
        // parent ends up pointing to a node that was unstripped at that time. Each chain therefore
        // leads to later-stripped nodes and ends at an unstripped one.
        Node u = ec.edge().opposite(v);
        if (!stripped[u.index()]) {
          parent[v.index()] = u;
          // A neighbour left with one edge becomes a leaf, so stripping climbs whole chains.
          if (--degree[u.index()] == 1) {
            leaves.add(u);
          }
          break;
        }
      }
      // Degree 0 makes any later pop of this node skip it.
      degree[v.index()] = 0;
      stripped[v.index()] = true;
      order.add(v);
    }

    roots = new NodeList();
    parts = graph.createNodeMap();
    // the root of a stripped node is the first node that is not stripped on its parent chain
    for (NodeCursor nc = order.nodes(); nc.ok(); nc.next()) {
      // order lists the nodes in stripping order. Every root is unstripped, so it is never itself
      // in a part.
      Node root = nc.node();
      while (stripped[root.index()]) {
        root = parent[root.index()];
      }
      NodeList part = (NodeList) parts.get(root);
      if (part == null) {
        part = new NodeList();
        parts.set(root, part);
        roots.add(root);
      }
      part.add(nc.node());
    }
    // The roots and the rest of the graph stay visible.
    hider = new GraphHider(graph);
    hider.hide(order);
  }

  /**
   * Shows the tree parts again and lays each one out around its root, which keeps its place.
   */
  public void finish() {
    // Calling finish without prepare, or a second time, does nothing.
    if (hider == null) {
      return;
    }
    hider.unhideAll();
    for (NodeCursor nc = roots.nodes(); nc.ok(); nc.next()) {
      layoutPart(nc.node(), (NodeList) parts.get(nc.node()));
    }
    graph.disposeNodeMap(parts);
    hider = null;
  }

  private void layoutPart(final Node root, NodeList part) {
    YPoint center = graph.getCenter(root);
    // direction away from the root's neighbours outside the part
    double dx = 0;
    // The sum points from the outside neighbours toward the root. One neighbour 100 to the left
    // gives dx 100, dy 0, angle 0, so the tree grows to +x.
    double dy = 0;
    for (EdgeCursor ec = root.edges(); ec.ok(); ec.next()) {
      Node u = ec.edge().opposite(root);
      // u != root skips self-loops, and neighbours inside the part are not counted.
      if (u != root && !part.contains(u)) {
        dx += center.x - graph.getCenterX(u);
        dy += center.y - graph.getCenterY(u);
      }
    }
    // No outside neighbours, or offsets that cancel (such as one neighbour at -10 and one at +10
    // on x), give a full circle at angle 0.
    boolean free = dx == 0 && dy == 0;
    double angle = free ? 0 : Math.atan2(dy, dx);

    // A separate hider leaves only the part and its root visible to the balloon; its unhideAll
    // restores just what it hid.
    GraphHider others = new GraphHider(graph);
    NodeMap inPart = graph.createNodeMap();
    inPart.setBool(root, true);
    for (NodeCursor nc = part.nodes(); nc.ok(); nc.next()) {
      inPart.setBool(nc.node(), true);
    }
    NodeList hidden = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (!inPart.getBool(nc.node())) {
        hidden.add(nc.node());
      }
    }
    graph.disposeNodeMap(inPart);
    others.hide(hidden);
    // the part with its root is a tree except for self loops of the root
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      // BalloonLayouter expects a tree here.
      Edge e = ec.edge();
      if (e.isSelfLoop()) {
        others.hide(e);
      }
    }

    BalloonLayouter balloon = new BalloonLayouter() {
      protected Node determineRoot() {
        return root;
      }
    };
    // the children of the root are spread around the +x axis, then turned by angle
    balloon.setPreferredRootWedge(free ? 360 : 180);
    // The balloon is laid out on the reduced graph only.
    balloon.doLayoutCore(graph);
    double cos = Math.cos(angle);
    double sin = Math.sin(angle);
    for (NodeCursor nc = part.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      // The offsets from the root are turned by angle around the root's old centre. At 90 degrees
      // an offset of (50, 0) becomes (0, 50).
      double x = graph.getCenterX(v) - graph.getCenterX(root);
      double y = graph.getCenterY(v) - graph.getCenterY(root);
      graph.setCenter(v, center.x + x * cos - y * sin, center.y + x * sin + y * cos);
    }
    // The root goes back to its old centre even if the balloon moved it.
    graph.setCenter(root, center.x, center.y);
    others.unhideAll();
  }
}
